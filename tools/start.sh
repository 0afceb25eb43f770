#!/bin/bash
# Runs the app in Robolectric against the stub backend (stubs/); a driver reads commands on standard
# input and prints what the screen shows after each (see README). Build output goes to stderr.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-18080}
[ -f ~/.m2/repository/local/aar-as-jar/1/aar-as-jar-1.jar ] || bash tools/aar-jars.sh < /dev/null >&2
mvn -B -q -o test-compile < /dev/null >&2 2>&1 || mvn -B -q test-compile < /dev/null >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dstub.port=$port -Dapi.root=http://127.0.0.1:$port/ \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.driver.AppDriver
