#!/usr/bin/env bash
# Android resource step for a Maven build (called by exec-maven-plugin in generate-sources).
#  - unpacks every AAR copied by dependency:copy-dependencies (target/aar-files/*.aar) into target/aars/<name>/
#  - copies the AARs' classes (classes.jar + libs/*.jar) into target/classes (compile + test class path)
#  - runs aapt: R.java for the library package and for every AAR package (--extra-packages),
#    plus a resource apk (library res + AAR res + assets) for Robolectric's binary resources mode
#  - writes com/android/tools/test_config.properties for Robolectric
# Usage: android-resources.sh <main-dir> <build-dir> <jar-tool> <framework-res.apk> <aapt>
# <main-dir> holds AndroidManifest.xml, res/ and assets/ (src/main).
set -euo pipefail
MAIN=$1 OUT=$2 JAR=$3 FW=$4 AAPT=$5

MANIFEST=$MAIN/AndroidManifest.xml
RES=$MAIN/res
ASSETS=$MAIN/assets
AAR_FILES=$OUT/aar-files        # main/ = compile-scope AARs, all/ = every AAR (test ones too)
AARS=$OUT/aars
RGEN=$OUT/generated-sources/aapt
TESTRES=$OUT/generated-test-resources/aapt
APK=$OUT/robolectric/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$AARS" "$OUT/aar-classes" "$RGEN"
mkdir -p "$AARS" "$OUT/aar-classes/main" "$OUT/aar-classes/test" "$RGEN" "$TESTRES/com/android/tools" \
         "$(dirname "$APK")" "$OUT/classes" "$OUT/test-classes"

res_args=()
pkgs=()
shopt -s nullglob
for aar in "$AAR_FILES"/all/*.aar; do
  name=$(basename "$aar" .aar)          # groupId.artifactId (artifactIds alone collide: core/lifecycle "runtime")
  dir=$AARS/$name
  mkdir -p "$dir"
  (cd "$dir" && "$JAR" xf "$aar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$AAR_FILES/main/$name.aar" ]; then kind=main; else kind=test; fi
  # R classes are generated for the packages of the main AARs (their code references <package>.R)
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')
  [ "$kind" = main ] && [ -n "$pkg" ] && pkgs+=("$pkg")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    (cd "$OUT/aar-classes/$kind" && "$JAR" xf "$j")
  done
done
rm -rf "$OUT/aar-classes/main/META-INF" "$OUT/aar-classes/test/META-INF"
# main AAR classes -> target/classes (compile + test class path; excluded from the jar by maven-jar-plugin)
cp -a "$OUT/aar-classes/main/." "$OUT/classes/"
# test-only AAR classes (androidx.test monitor, espresso idling resource) -> target/test-classes
cp -a "$OUT/aar-classes/test/." "$OUT/test-classes/"

extra=$(IFS=:; echo "${pkgs[*]}")
echo "[android-resources] AARs: ${#pkgs[@]}, extra R packages: $extra"

asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FW" -J "$RGEN" -F "$APK" \
  ${extra:+--extra-packages "$extra"}

cat > "$TESTRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$ASSETS
android_resource_apk=$APK
PROPS
echo "[android-resources] wrote $APK and test_config.properties"
