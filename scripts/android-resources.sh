#!/usr/bin/env bash
# Maven puts no AAR on a class path: this takes the classes and resources out of the AARs that
# the build copied to target/aars, then compiles the app's resources with the libraries' using
# Debian's aapt, giving R.java for the app and each library package and the resource APK that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # Library classes go beside the app's, test libraries' beside the tests'.
    classes=$t/classes
    [[ $aar == */test/* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
