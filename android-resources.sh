#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the androidx AARs that maven-dependency-plugin copied
# to target/aars (their classes into target/classes), makes R and the resources apk with Debian's
# aapt, and tells Robolectric where the manifest and that apk are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
res=()
rm -rf "$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# copy-dependencies never deletes: cleared here so that the next run copies only current AARs.
rm -rf "$target/aars"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.core:androidx.coordinatorlayout
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$root/src/main/AndroidManifest.xml" "$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
