#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that copy-dependencies left in target/aars:
# their classes go into target/aar-classes and target/classes (Maven puts no AAR on a class path), their res/ into
# target/aar-res after three changes that Debian's aapt (API 29) needs. Then aapt makes R for the
# app and every library with resources, one set of ids, and target/resources.ap_ for Robolectric.
# Last, the sources less those named in build-excludes.txt are copied to target/src-included.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-classes" "$T/aar-res" "$T/generated-sources/r" "$T/src-included" "$T/aar-x"
mkdir -p "$T/classes" "$T/aar-classes" "$T/aar-res" "$T/generated-sources/r" "$T/aar-x" "$T/test-classes/com/android/tools"

extra_packages=()
res_args=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  mkdir -p "$x"
  unzip -qo "$aar" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$T/aar-classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
  done
  if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    r="$T/aar-res/$name"
    mkdir -p "$r"
    for d in "$x"/res/*/; do
      d=${d%/}; [ -d "$d" ] || continue
      b=$(basename "$d")
      # aapt knows API 29 at most: folders for v30 and later go.
      if [[ "$b" =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
      cp -r "$d" "$r/"
    done
    find "$r" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<item name="android:lStar"[^<]*</item>##g' \
      -e 's# android:lStar="[^"]*"##g' \
      -e 's#<attr name="android:lStar" */>##g'
    res_args+=(-S "$r")
    [ -n "$pkg" ] && extra_packages+=("$pkg")
  fi
done

cp -r "$T/aar-classes/." "$T/classes/"

extra=$(IFS=:; echo "${extra_packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  --extra-packages "$extra" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=ch.renridex.drivehub
EOF

cp -r src/main/java "$T/src-included"
{ grep -v '^\s*#' build-excludes.txt || true; } | sed 's/\s*#.*//' | while read -r f; do
  [ -n "$f" ] && rm -f "$T/src-included/${f#src/main/java/}"
done
exit 0
