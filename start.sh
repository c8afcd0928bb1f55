#!/usr/bin/env bash
# The start: runs AppActivity under Robolectric as Android launches it, with the stand-ins of stubs/,
# and plays the game's JS side from FILE (or standard input): one JSON message per line, as JS passes
# it to CySdk.eventMgr, or "wait <ms>".
# Usage: ./start.sh [--uri URI] [--ab STRATEGY_JSON] [--prefetch ZIP] [FILE|-]
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -f "$root/pom.xml" test-compile dependency:build-classpath \
  -Dmdep.outputFile="$root/target/start-classpath.txt" -Dmdep.includeScope=test </dev/null >&2
export PATH="$root/stubs/bin:$PATH" LOGCAT_BUFFER="$root/target/logcat.txt"
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/start-classpath.txt")" \
  standins.host.Start "$@"
