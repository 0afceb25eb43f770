#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Two jobs:
#  1. target/staged-src: a mirror (symlinks) of src/main/java without the files matched by
#     the patterns in staged-exclude.txt (one bash glob per line, relative to src/main/java,
#     ** allowed, # comments). Both kotlinc and javac compile this mirror.
#  2. R.java and target/resources.ap_ by Debian's aapt (v1), from src/main/res and the res/
#     of every AAR on the test class path (target/classpath.txt, written by
#     dependency:build-classpath; the AAR sits beside the jar that tools/aar-jars.sh made).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
EXCLUDE=${STAGED_EXCLUDE:-staged-exclude.txt}
# --- 1. staged sources
rm -rf $T/staged-src; mkdir -p $T/staged-src
shopt -s globstar nullglob extglob
declare -A skip=()
if [ -f "$EXCLUDE" ]; then
  while read -r pat; do
    pat=${pat%%#*}; pat=$(echo "$pat" | xargs); [ -n "$pat" ] || continue
    for f in src/main/java/$pat; do
      if [ -d "$f" ]; then for g in "$f"/**; do [ -f "$g" ] && skip[$g]=1; done; else skip[$f]=1; fi
    done
  done < "$EXCLUDE"
fi
n=0; k=0
while IFS= read -r -d '' f; do
  if [ -n "${skip[$f]:-}" ]; then k=$((k+1)); continue; fi
  rel=${f#src/main/java/}; mkdir -p "$T/staged-src/$(dirname "$rel")"
  ln -s "$PWD/$f" "$T/staged-src/$rel"; n=$((n+1))
done < <(find src/main/java -type f \( -name '*.kt' -o -name '*.java' \) -print0)
echo "gen: staged $n source files, excluded $k"
# --- 2. resources
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/generated-sources/r; mkdir -p $T/aar-res $T/generated-sources/r
resdirs=(-S src/main/res)
for jar in $(tr ':' ' ' < $T/classpath.txt); do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  d=$T/aar-res/$(basename "${jar%.jar}")
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
done
# the app's own R: in package app (the manifest package needs a dot, so it is app.probe)
R_PKG=app
python3 tools/fixres.py $T/aar-res/*/res   # aapt2-only syntax -> aapt v1
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resdirs[@]}" -I $FW \
  -J $T/generated-sources/r --custom-package $R_PKG --output-text-symbols $T -F $T/resources.ap_
# each AAR package gets an R with just the symbols of its own R.txt
python3 tools/rjava.py $T/R.txt $T/generated-sources/r $T/aar-res/*
# the app's R also stands in the other packages that the sources import it from, with the
# app's own symbols only (the names from src/main/res alone, the values from the full table)
own=$T/own-res; rm -rf $own; mkdir -p $own
python3 - src/main/res > $own/R.txt <<'PY'
import sys, os, re, glob
res = sys.argv[1]
for d in sorted(glob.glob(res + '/*')):
    kind = os.path.basename(d).split('-')[0]
    for f in sorted(glob.glob(d + '/*')):
        if kind == 'values':
            for t, n in re.findall(r'<(string|color|dimen|style|string-array|array|integer-array|plurals|bool|integer)\b[^>]*name="([^"]+)"', open(f).read()):
                print('int', {'string-array': 'array', 'integer-array': 'array'}.get(t, t), n.replace('.', '_'), '0')
        else:
            print('int', kind, os.path.basename(f).split('.')[0], '0')
            if kind == 'layout':
                for n in re.findall(r'@\+id/(\w+)', open(f).read()): print('int id', n, '0')
PY
for p in app.main main nl.fentevex.base nl.fentevex.vindicat resources app.res app.resources app.ui; do
  mkdir -p $own/pkgs/$p; cp $own/R.txt $own/pkgs/$p/
  echo "<manifest package=\"$p\"/>" > $own/pkgs/$p/AndroidManifest.xml
done
python3 tools/rjava.py $T/R.txt $T/generated-sources/r $own/pkgs/*
# where Robolectric finds the manifest and the resource table
mkdir -p $T/test-config/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(cd $T && pwd)/resources.ap_" $R_PKG > $T/test-config/com/android/tools/test_config.properties
echo "gen: aapt linked $(( ${#resdirs[@]} / 2 )) res folders; R.java for $(find $T/generated-sources/r -name R.java | wc -l) packages"
