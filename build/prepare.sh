#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies src/main/java less the paths in
# build/excluded-sources.txt into target/psl-sources, makes R and the resource APK with
# Debian's aapt, and writes the test_config.properties Robolectric reads for them.
set -euo pipefail
target=${1:-target}
mkdir -p "$target" && target=$(cd "$target" && pwd)
src=src/main/java
out=$target/psl-sources
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out" && mkdir -p "$out" "$gen"
grep -v '^\s*\(#\|$\)' build/excluded-sources.txt | sed 's/\s*$//' | sort -u > "$target/excluded.lst" || true
(cd "$src" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$target/excluded.lst" > "$target/included.lst"
(cd "$src" && tar cf - -T "$target/included.lst") | (cd "$out" && tar xf -)

# Resources of the .aar libraries (unpacked by maven-dependency-plugin into target/aars)
res_args=(-S src/main/res)
extra=()
for file in "$target"/aar-files/*.aar; do
  [ -f "$file" ] || continue
  dir="$target/aars/$(basename "$file" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done
if [ -d "$target/aars" ]; then
  for aar in "$target"/aars/*/; do
    # the library's classes (classes.jar and the jars in its libs/) join target/classes, which both
    # compilers and the tests see
    if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.extracted" ]; then
      mkdir -p "$target/classes"
      for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
      done
      touch "$aar/.extracted"
    fi
    # the old support library's appcompat-v7 (under uCrop) defines attributes of androidx appcompat's
    # in other formats: its classes join, its res/ does not (uCrop's res/ finds the same names in androidx's)
    case "$aar" in
      */com.android.support.appcompat-v7/) ;;
      *) [ -d "$aar/res" ] && res_args+=(-S "$aar/res") ;;
    esac
    if [ -f "$aar/AndroidManifest.xml" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && extra+=("$pkg")
    fi
  done
fi
extra_args=()
[ ${#extra[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${assets_args[@]}" "${extra_args[@]}" -I "$framework" -F "$target/psl.ap_"

mkdir -p "$target/test-classes/com/android/tools"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/psl.ap_
android_custom_package=com.solbeVex.psl
PROPS
