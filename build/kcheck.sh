#!/usr/bin/env bash
# Compile-checks only the given Kotlin files or folders (with the generated R), outside Maven:
#   build/kcheck.sh src/main/java/ch/renridex/drivehub/domain [more files or folders]
# Needs one `mvn -B compile` (or generate-sources) first, for target/aar-classes and target/cp.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
M=~/.m2/repository/org/jetbrains
K=2.2.21
[ -f ~/.m2/repository/org/jetbrains/kotlin/kotlin-reflect/2.2.21/kotlin-reflect-2.2.21.jar ] || mvn -B -q dependency:get -Dartifact=org.jetbrains.kotlin:kotlin-reflect:2.2.21 >/dev/null
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
CP=${KCHECK_CP:-$(tr ':' '\n' < target/cp.txt | grep '\.jar$' | tr '\n' ':')target/aar-classes}
KC=$M/kotlin/kotlin-compiler-embeddable/$K/kotlin-compiler-embeddable-$K.jar:$M/kotlin/kotlin-stdlib/$K/kotlin-stdlib-$K.jar:$M/kotlin/kotlin-script-runtime/$K/kotlin-script-runtime-$K.jar:$M/kotlin/kotlin-reflect/$K/kotlin-reflect-$K.jar:$M/annotations/23.0.0/annotations-23.0.0.jar:$M/kotlin/kotlin-daemon-embeddable/$K/kotlin-daemon-embeddable-$K.jar:$M/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M/kotlinx/kotlinx-coroutines-core-jvm/1.10.1/kotlinx-coroutines-core-jvm-1.10.1.jar
# Folders are expanded to their .kt files; files named in build-excludes.txt (and in $KCHECK_EXCLUDES,
# a file of more paths) are left out.
EXCL=$(mktemp)
{ grep -v '^\s*#' build-excludes.txt || true; cat "${KCHECK_EXCLUDES:-/dev/null}"; } | sed 's/\s*#.*//' | grep . > "$EXCL" || true
FILES=$(find "$@" -name '*.kt' | sed 's#^\./##' | grep -vxFf "$EXCL" || true)
rm -f "$EXCL"
if [ -n "${KCHECK_OUT:-}" ]; then OUT=$KCHECK_OUT; mkdir -p "$OUT"; else OUT=$(mktemp -d); trap 'rm -rf "$OUT"' EXIT; fi
# At most three checks run at once (memory): each waits for a free slot.
exec 9>/tmp/kcheck.lock.$(( RANDOM % 3 ))
flock 9
java -Xmx3g -cp "$KC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -jvm-target 17 -no-stdlib -no-reflect \
  -Xplugin=$M/kotlin/kotlin-compose-compiler-plugin-embeddable/$K/kotlin-compose-compiler-plugin-embeddable-$K.jar \
  -Xplugin=$M/kotlin/kotlin-serialization-compiler-plugin-embeddable/$K/kotlin-serialization-compiler-plugin-embeddable-$K.jar \
  -classpath "$CP" -d "$OUT" target/generated-sources/r $FILES
