#!/usr/bin/env python3
"""Makes AAR res/ folders readable by Debian's aapt v1 (Android 10) with an API 29
framework-res.apk. Rewrites values*/*.xml under each folder given:
  <id name="x"/>            -> <item type="id" name="x"/>   (aapt2 shorthand)
  <macro name="m">v</macro> -> dropped, and @macro/m replaced by v everywhere in that folder
  <attr name="android:lStar"/> -> dropped (API 31; tools/gen.sh aliases it in R.java)
  the same <attr> twice in one <declare-styleable> -> once
  <attr format=".." name="android:x"/> -> <attr name="android:x"/>
  <dimen name="x">30%</dimen> -> <item name="x" type="dimen" format="fraction">30%</item>
  "@id/x" in layouts etc. -> "@+id/x"
  folders for API 30 and up (-v30 ... -v36): removed, as their android: attrs are unknown"""
import re, sys, glob, os, shutil
for res in sys.argv[1:]:
    for d in glob.glob(os.path.join(res, '*')):
        if re.search(r'-v(3\d|[4-9]\d)(-|$)', os.path.basename(d)):
            shutil.rmtree(d)
    files = glob.glob(os.path.join(res, '**', '*.xml'), recursive=True)
    macros = {}
    for f in files:
        if '/values' in f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
    for f in files:
        s = t = open(f, encoding='utf-8').read()
        if '/values' in f:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
            s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            def dedupe(m):
                seen = set()
                def one(a):
                    if a.group(1) in seen: return ''
                    seen.add(a.group(1)); return a.group(0)
                return re.sub(r'<attr name="([^"]+)"\s*/>', one, m.group(0))
            s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, s, flags=re.S)
        else:
            s = s.replace('"@id/', '"@+id/')   # aapt v1 wants ids declared before use
        if macros:
            # longest names first
            s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        if s != t:
            open(f, 'w', encoding='utf-8').write(s)
