#!/bin/bash
# The Android part of the build, run by Maven before compiling:
# - unpacks each AAR that maven-dependency-plugin copied: its classes.jar onto the class path
#   (target/classes, or target/test-classes for test AARs), its res/ into the one resource table;
# - runs aapt over the app's res and every AAR's res: R.java for com.ralsadex.tv.plus and each
#   library package, the resource apk, and the test_config.properties that Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
robo="$target/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$gen" "$robo" "$target/classes" "$target/test-classes"
unpack() { # aar-files folder, unpack folder, class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$3"; fi
      # Debian's aapt (v1) reads <item type="id"> where newer libraries write <id>
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
      fi
    fi
  done
}
unpack "$target/aar-files/main" "$target/aar" "$target/classes"
unpack "$target/aar-files/test" "$target/aar-test" "$target/test-classes"
args=(-S "$base/src/main/res")
pkgs=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$robo/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralsadex.tv.plus
PROPS
