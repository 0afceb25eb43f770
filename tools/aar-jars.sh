#!/bin/bash
# Maven puts no AAR on a class path, and newer AndroidX POMs name AARs as plain jars.
# This makes both work: it installs into the local Maven repository (~/.m2/repository)
#  1. a tiny build extension (local:aar-as-jar:1) that maps dependency type "aar" to the
#     file extension "jar" and puts it on the class path;
#  2. for every AAR the build needs, its classes.jar as <artifactId>-<version>.jar,
#     marked as locally installed (the line "<file>>=" in _remote.repositories).
# Run it before any other mvn command (again after adding dependencies); it is idempotent.
set -euo pipefail
cd "$(dirname "$0")/.."
M2=${MAVEN_LOCAL_REPO:-$HOME/.m2/repository}
ext=$M2/local/aar-as-jar/1
if [ ! -f "$ext/aar-as-jar-1.jar" ]; then
  tmp=$(mktemp -d); mkdir -p "$tmp/META-INF/plexus" "$ext"
  cat > "$tmp/META-INF/plexus/components.xml" <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
  <role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><packaging>aar</packaging>
    <language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
  (cd "$tmp" && jar cf "$ext/aar-as-jar-1.jar" META-INF)
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aar-as-jar</artifactId><version>1</version></project>' > "$ext/aar-as-jar-1.pom"
  printf 'aar-as-jar-1.jar>=\naar-as-jar-1.pom>=\n' > "$ext/_remote.repositories"
  rm -rf "$tmp"
fi
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
for round in 1 2 3 4 5 6 7 8 9 10; do
  if out=$(mvn -B $DEP:resolve -DincludeScope=test 2>&1); then echo "aar-jars: all dependencies resolve"; exit 0; fi
  missing=$(echo "$out" | grep -E '^\[ERROR\]' | grep -oE '(could not be resolved: |Could not find artifact |Failure to find ).*' | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u)
  [ -n "$missing" ] || { echo "$out" | grep -E 'ERROR' | head -20; exit 1; }
  echo "aar-jars: round $round: $(echo "$missing" | wc -l) jars missing"
  # fetch the AARs in one go (a throw-away pom, no extension)
  tmp=$(mktemp -d)
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><dependencies>'
    for c in $missing; do IFS=: read -r g a t v <<< "$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
    echo '</dependencies></project>'; } > "$tmp/pom.xml"
  mvn -B -q -f "$tmp/pom.xml" $DEP:resolve > "$tmp/log" 2>&1 || { echo "aar-jars: these are neither jars nor AARs here:"; grep ERROR "$tmp/log" | head -5; exit 1; }
  rm -rf "$tmp"
  for c in $missing; do IFS=: read -r g a t v <<< "$c"
    d=$M2/${g//.//}/$a/$v; aar=$d/$a-$v.aar
    if unzip -l "$aar" classes.jar > /dev/null 2>&1; then unzip -p "$aar" classes.jar > "$d/$a-$v.jar"
    else (cd "$(mktemp -d)" && jar cf "$d/$a-$v.jar" .); fi   # AAR without classes
    echo "$a-$v.jar>=" >> "$d/_remote.repositories"; rm -f "$d/$a-$v.jar.lastUpdated"
  done
done
echo "aar-jars: gave up"; exit 1
