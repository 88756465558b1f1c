#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the AARs and jars that maven-dependency-plugin copied to
# target/aar onto the class path (target/classes), links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/app.apk (the resource apk Robolectric reads), writes
# their R classes (the app's R is src/main/java's R.java, kept in step by res/values/public.xml)
# and Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
res=(-S src/main/res -S $cap/res)
pkgs=()
mkdir -p $t/unpacked $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for f in $t/aar/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $t/classes; continue; fi
  d=$t/unpacked/$(basename "$f" .aar)
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
  if [ -d "$d"/res ]; then
    # aapt 10 knows neither <id name=".."/> nor android:lStar (API 31).
    grep -rlE '<id name=|android:lStar' "$d"/res | xargs -r sed -i -E 's|<id name="([^"]*)"/>|<item name="\1" type="id"/>|; /name="android:lStar"/d'
    res+=(-S "$d"/res)
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $cap/assets \
  -F $t/app.apk -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
