#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and runs aapt over the app's and the AARs'
# resources, making the R classes and the resource package Robolectric loads.
# Called by Maven (generate-sources) from the project folder; $1 is the framework-res.apk to link against.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-unpacked" "$t/generated-sources/r"

unpack() { # unpack AAR CLASSDIR: classes.jar and libs/*.jar go into CLASSDIR
  local aar=$1 dir=$t/aar-unpacked/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res=(-S src/main/res)
packages=com.fenmeren.shared
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=":$pkg"
done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/app.ap_" --extra-packages "$packages" "${res[@]}"

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=app.it.gizeta869
PROPS
