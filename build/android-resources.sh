#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AARs that Maven copied to target/aars
# and target/test-aars, puts their classes on the class paths, and has Debian's aapt make every R,
# the resource apk and the config that Robolectric reads.
# Usage: build/android-resources.sh <framework-res.apk>
set -eu
framework=$1
t=target
mkdir -p $t/unpacked $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=''
pkgs=''
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=$t/unpacked/$(basename "$a" .aar)
  rm -rf "$d"
  unzip -q -o "$a" -d "$d"
  case $a in
    $t/test-aars/*) out=$t/test-classes ;;
    *) out=$t/classes
       [ -d "$d/res" ] && res="$res -S $d/res"
       pkgs="$pkgs${pkgs:+:}$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)" ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $res -I "$framework" \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=belderen.controlbox.net\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
