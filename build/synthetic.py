#!/usr/bin/env python3
"""Writes the kotlinx.android.synthetic.main.<layout> packages: one extension property per view
id of each layout, on Activity and androidx Fragment, typed by the view's class; the View ones
stand in kotlinx.android.synthetic.main.<layout>.view, as the Kotlin Android Extensions keep them."""
import os, sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
PLAIN = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
         'TextureView': 'android.view', 'WebView': 'android.webkit'}

def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('include', 'merge', 'fragment', 'requestFocus', 'tag'):
        return 'android.view.View'
    return PLAIN.get(tag, 'android.widget') + '.' + tag

res, out = sys.argv[1], sys.argv[2]
layouts = os.path.join(res, 'layout')
for name in sorted(os.listdir(layouts)) if os.path.isdir(layouts) else []:
    if not name.endswith('.xml'):
        continue
    layout = name[:-4]
    ids = {}
    for el in ET.parse(os.path.join(layouts, name)).iter():
        ref = el.get(ANDROID + 'id', '')
        if ref.startswith('@+id/') or ref.startswith('@id/'):
            ids.setdefault(ref.split('/', 1)[1], view_class(el.tag))
    for sub, receivers in (('', [('android.app.Activity', ''), ('androidx.fragment.app.Fragment', 'requireView().')]),
                           ('.view', [('android.view.View', '')])):
        lines = ['@file:Suppress("unused")', 'package kotlinx.android.synthetic.main.' + layout + sub, '',
                 'import com.dalravik.bcut.down.R', '']
        for vid, cls in ids.items():
            for receiver, via in receivers:
                lines.append(f'val {receiver}.`{vid}`: {cls} get() = {via}findViewById(R.id.{vid})')
        folder = os.path.join(out, 'kotlinx', 'android', 'synthetic', 'main', layout, *sub.split('.')[1:])
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, 'Synthetic.kt'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
