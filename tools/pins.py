#!/usr/bin/env python3
"""Writes Gradle-like version pins (highest version wins) into pom.xml between
<!-- pins: begin --> and <!-- pins: end -->. Maven takes the nearest version and
AndroidX POMs use exact ranges, so without pins the class path mixes versions or
does not resolve. Run after changing dependencies, then run tools/aar-jars.sh."""
import re, subprocess, sys, os, glob
POM = sys.argv[1] if len(sys.argv) > 1 else 'pom.xml'
TREE = 'target/pins-tree.txt'
ALIGN = ['androidx.lifecycle:lifecycle-', 'androidx.savedstate:savedstate', 'androidx.activity:activity', 'org.jetbrains.kotlinx:kotlinx-coroutines-',
         'androidx.compose.ui:ui', 'androidx.compose.runtime:runtime', 'androidx.compose.foundation:foundation', 'androidx.compose.animation:animation']
KEEP = {'org.jetbrains.kotlin:kotlin-stdlib', 'org.robolectric:nativeruntime-dist-compat', 'org.robolectric:android-all'}
def vkey(v):
    return [(int(x), '') if x.isdigit() else (-1, x) for x in re.split(r'[.\-]', v)]
def served(g, a):
    vs = set()
    for f in glob.glob(os.path.expanduser(f"~/.m2/repository/{g.replace('.', '/')}/{a}/maven-metadata-*.xml")):
        vs |= set(re.findall(r'<version>([^<]+)</version>', open(f).read()))
    return sorted((v for v in vs if not re.search(r'alpha|beta|rc|dev', v, re.I)), key=vkey)
def read_pins():
    s = open(POM).read()
    body = re.search(r'<!-- pins: begin -->\n(.*?)\s*<!-- pins: end -->', s, re.S).group(1)
    pins = {}
    for m in re.finditer(r'<groupId>(.*?)</groupId><artifactId>(.*?)</artifactId><version>(.*?)</version>(?:<type>(.*?)</type>)?', body):
        pins[(m[1], m[2], m[4] or 'jar')] = m[3]
    return pins
def write_pins(pins):
    s = open(POM).read()
    lines = ''.join(f"      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{'' if t == 'jar' else '<type>' + t + '</type>'}</dependency>\n"
                    for (g, a, t), v in sorted(pins.items()))
    s = re.sub(r'(<!-- pins: begin -->\n).*?(\s*<!-- pins: end -->)', lambda m: m[1] + lines.rstrip('\n') + m[2], s, flags=re.S)
    open(POM, 'w').write(s)
pins = read_pins()
TMP = 'target/pins-pom.xml'   # the pom without the aar-as-jar extension, so that types show
for rnd in range(40):
    os.makedirs('target', exist_ok=True)
    open(TMP, 'w').write(re.sub(r'<extensions>.*?</extensions>', '', open(POM).read(), flags=re.S).replace('${project.basedir}', os.getcwd()))
    r = subprocess.run(['mvn', '-B', '-f', TMP, 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose', '-DoutputFile=' + os.path.abspath(TREE)], capture_output=True, text=True)
    out = r.stdout + r.stderr
    new = {}
    if 'BUILD SUCCESS' not in out:
        m = re.search(r'Could not resolve version conflict among \[(.*)\] -> \[Help', out)
        n = re.search(r'No versions available for ([\w.\-]+):([\w.\-]+):(jar|aar):\[([\w.\-]+)', out)
        if m:
            ends = [p.split(' -> ')[-1].strip() for p in re.split(r', (?=[\w.\-]+:[\w.\-]+:(?:jar|aar):)', m[1])]
            ends = [e.split(':', 3) for e in ends]
            v = max((e[3].strip('[]').split(',')[0] for e in ends), key=vkey)
            for g, a, t, _ in ends: new[(g, a, t)] = v
        elif n:
            g, a, t, v = n.groups()
            sv = [x for x in served(g, a) if vkey(x) >= vkey(v)]
            if not sv: sys.exit(f'nothing served at or above {g}:{a}:{v}: {served(g, a)}')
            new[(g, a, t)] = sv[0]
        else:
            print(out[-3000:]); sys.exit(1)
    else:
        seen = {}   # g:a -> set of versions ; types
        for line in open(TREE):
            for m in re.finditer(r'([\w.\-]+):([\w.\-]+):(jar|aar):([\w.\-]+):(compile|runtime|test|provided)', line):
                g, a, t, v, _ = m.groups()
                seen.setdefault((g, a), {'v': set(), 't': set()})
                seen[(g, a)]['v'].add(v); seen[(g, a)]['t'].add(t)
                c = re.search(r'omitted for conflict with ([\w.\-]+)', line)
                if c: seen[(g, a)]['v'].add(c[1])
                c = re.search(r'version managed from ([\w.\-]+)', line)
                if c and (g, a, t) not in pins: seen[(g, a)]['v'].add(c[1])
        # like Gradle's constraints: one version for each of these groups
        for grp in ALIGN:
            arts = [(g, a) for (g, a) in seen if g == grp.split(':')[0] and a.startswith(grp.split(':')[1])]
            if not arts: continue
            top = max((v for k in arts for v in seen[k]['v']), key=vkey)
            for k in arts: seen[k]['v'].add(top)
        for (g, a), d in seen.items():
            if f'{g}:{a}' in KEEP: continue
            if len(d['v']) > 1 or len(d['t']) > 1:
                v = max(d['v'], key=vkey)
                for t in d['t']:
                    if pins.get((g, a, t)) is None or vkey(pins[(g, a, t)]) < vkey(v):
                        new[(g, a, t)] = v
    new = {k: v for k, v in new.items() if pins.get(k) != v}
    if not new:
        print(f'pins: stable after {rnd} rounds, {len(pins)} pins'); break
    for k, v in new.items(): print('pin', ':'.join(k), v)
    pins.update(new); write_pins(pins)
