#!/usr/bin/env bash
# Compiles the given test files and runs them under Robolectric, outside Maven:
#   build/ktest.sh [--main] src/test/kotlin/ch/renridex/drivehub/FooTest.kt [more test files]
# Uses the main classes of the last `mvn -B test-compile` (target/classes); with --main the main
# sources (less build-excludes.txt) are compiled afresh into a private folder first. Several runs
# may go at once: each has its own output folder (KTEST_OUT, default a new temporary folder).
set -euo pipefail
cd "$(dirname "$0")/.."
main=0
if [ "${1:-}" = "--main" ]; then main=1; shift; fi
OUT=${KTEST_OUT:-$(mktemp -d)}
mkdir -p "$OUT"
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
CP=$(tr ':' '\n' < target/cp.txt | grep '\.jar$' | tr '\n' ':')
MAIN=target/classes
if [ "$main" = 1 ]; then
  KCHECK_OUT="$OUT/main" build/kcheck.sh src/main/java
  MAIN="$OUT/main:target/classes"
fi
KCHECK_OUT="$OUT/test" KCHECK_CP="$MAIN:$CP" build/kcheck.sh src/test/kotlin/ch/renridex/drivehub/StartProgram.kt "$@"
classes=$(for f in "$@"; do case "$f" in *Test.kt) ;; *) continue ;; esac; sed -n 's/^package \(.*\)/\1/p' "$f" | head -1 | tr -d '\r' | sed "s/\$/.$(basename "$f" .kt)/"; done)
exec 9>/tmp/ktest.lock.$(( RANDOM % 3 ))
flock 9
java -Xmx3g ${KTEST_JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -cp "$OUT/test:$MAIN:src/test/resources:target/test-classes:$CP" \
  org.junit.runner.JUnitCore $classes
