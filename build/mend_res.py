#!/usr/bin/env python3
"""Makes a library's resources readable by Debian's aapt (v1): <id name="x"/> becomes an item of
type id, "@id/ in layouts becomes "@+id/, and format is dropped from <attr name="android:...">.
The old cropper AAR also ships its sample app's AppBaseTheme and AppTheme, which would replace
QMUI's AppBaseTheme under the app's theme: those two styles are dropped from it."""
import os, re, sys

for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if not name.endswith('.xml'):
            continue
        path = os.path.join(root, name)
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if os.path.basename(root).startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if os.path.basename(root).startswith('values'):
            new = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), new)
        if 'cropper' in sys.argv[1]:
            new = re.sub(r'<style name="App(Base)?Theme".*?</style>', '', new, flags=re.S)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
