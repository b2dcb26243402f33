#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources) after it has copied the AAR
# dependencies to target/aar/all (target/aar/main: those the app itself needs). It unpacks each AAR,
# puts the classes of its classes.jar on the compile class path (target/classes) or, for test-only
# AARs, on the test class path (target/test-classes), and runs Debian's aapt over the app's res/
# and the libraries' res/: R.java for the app and for every library with resources, the resource
# package that Robolectric loads, and test_config.properties that names it.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=()
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pribetec.scanner2018
EOF
