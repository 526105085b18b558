#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# makes R.java and the resource table with Debian's aapt, puts the AARs' classes where javac
# and Robolectric find them, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

unpack() { # unpack <aar> <classes dir>
    local dir=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit code 11: an empty jar (support-v4 only gathers the others)
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
}

res=()
packages=com.pelvevik.pyy.mododriverlibrary
for aar in $t/aar-files/*.aar; do
    unpack "$aar" $t/classes
    dir=$t/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
for aar in $t/test-aar-files/*.aar; do
    unpack "$aar" $t/test-classes
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
    > $t/test-classes/com/android/tools/test_config.properties
