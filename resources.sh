#!/usr/bin/env bash
# Does the part of Android's build that Maven can't, run by the pom from the project's root:
# unzips each AAR that the pom copied, puts its classes on the class path, makes R with Debian's
# aapt for the app and for each AAR whose classes read their own R, and hands the resource APK
# to Robolectric through test_config.properties.
set -euo pipefail
t=target
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [[ $aar == */aar-test/* ]]; then
        # Test-only AARs go to a folder that surefire adds to the test class path.
        unzip -qo "$dir/classes.jar" -d "$t/aar-test/classes" -x 'META-INF/*'
        continue
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.soltavan.packethandler
EOF
