#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs are copied into target/aar/<name>.aar:
# puts each AAR's classes on the class path (test-only AARs on the test class path), mends a copy
# of each AAR's res for Debian's aapt, links it with the app's res against Debian's framework-res,
# writes R for the app and every library package with resources, and points Robolectric at the
# linked resources.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
test_only=" work-testing monitor espresso-idling-resource "
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"
sources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true)
  out="$target/classes"
  [[ $test_only == *" $name "* ]] && out="$target/test-classes"
  if [ -f "$dir/classes.jar" ]; then
    (cd "$out" && unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF')
  fi
  [[ $test_only == *" $name "* ]] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$target/aar-res/$name"
    cp -r "$dir/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    sources+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${sources[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixnomex.dipitous
PROPS
