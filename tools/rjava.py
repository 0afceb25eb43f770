#!/usr/bin/env python3
"""Writes R.java for each AAR package with only the symbols that AAR's R.txt lists, taking
the values from the app's R.txt (aapt --output-text-symbols). Usage: rjava.py APP_R_TXT OUT_DIR
AAR_DIR... (each AAR_DIR holds R.txt and AndroidManifest.xml). Far smaller than aapt's
--extra-packages, which copies every symbol into every package."""
import re, sys, os
app_r, out, aars = sys.argv[1], sys.argv[2], sys.argv[3:]
vals = {}
for line in open(app_r):
    m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
    if m: vals[(m[2], m[3])] = (m[1], m[4])
for d in aars:
    rtxt, man = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not os.path.exists(rtxt) or not os.path.exists(man): continue
    pkg = re.search(r'package="([^"]+)"', open(man).read())[1]
    types = {}
    for line in open(rtxt):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) ', line.strip() + ' ')
        if not m: continue
        t, n = m[2], m[3]
        v = vals.get((t, n)) or vals.get((t, n.replace('_android_lStar', '_lStar')))  # lStar: see fixres.py
        if v: types.setdefault(t, []).append((n, v))
    if not types: continue
    p = os.path.join(out, *pkg.split('.')); os.makedirs(p, exist_ok=True)
    with open(os.path.join(p, 'R.java'), 'w') as f:
        f.write(f'package {pkg};\n\npublic final class R {{\n')
        for t, items in sorted(types.items()):
            f.write(f'  public static final class {t} {{\n')
            for n, (jt, v) in items:
                f.write(f'    public static final {jt} {n} = {v.replace("{", "{").strip()};\n' if jt == 'int' else f'    public static final int[] {n} = {v};\n')
            f.write('  }\n')
        f.write('}\n')
