#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpack the AARs, let Debian's aapt make R and
# target/resources.ap_, and write the kotlinx.android.synthetic packages from the layouts.
# aapt refuses the assets' Chinese file names, so they are stored (uncompressed, for openFd) into
# the resource package afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
packages=()
resdirs=()
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then python3 build/mend_res.py "$dir/res"; fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  pkg=$(python3 -c "import re,sys;print(re.search(r'package=\"([^\"]+)\"',open(sys.argv[1]).read()).group(1))" "$dir/AndroidManifest.xml")
  packages+=("$pkg")
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done
# The test libraries' AARs (Robolectric's androidx.test) only need their classes.
mkdir -p $T/test-classes
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  [ -f "$aar" ] && unzip -qo -p "$aar" classes.jar > $T/aar-test/classes.jar && unzip -qo $T/aar-test/classes.jar -d $T/test-classes
done
packages+=(rings.uwity.show)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ --extra-packages "$extra"
[ -d src/main/assets ] && python3 - <<'PY'
import os, zipfile
with zipfile.ZipFile('target/resources.ap_', 'a', zipfile.ZIP_STORED) as ap:
    for root, _, files in os.walk('src/main/assets'):
        for name in sorted(files):
            path = os.path.join(root, name)
            ap.write(path, 'assets/' + os.path.relpath(path, 'src/main/assets'))
PY
# R is compiled here, before kotlinc: Kotlin does not see the libraries' nested classes when their
# packages also stand in its Java sources.
find $T/generated-sources/r -name '*.java' > $T/r-sources.txt
javac -nowarn --release 17 -encoding UTF-8 -d $T/classes @$T/r-sources.txt
python3 build/synthetic.py src/main/res $T/generated-sources/synthetic
