#!/usr/bin/env bash
# Run by Maven before compiling: gets Capacitor from npm, unpacks the AARs in target/aar (classes to
# target/classes) and links all resources with aapt into target/resources.ap_ and the libraries' R.
set -euo pipefail
shopt -s nullglob
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        unzip -qo "$jar" -d target/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither API 31's android:lStar nor the <id name=…/> tag.
        values="$dir/res/values/values.xml"
        [ ! -f "$values" ] || sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$values"
        res+=(-S "$dir/res")
    fi
done
# The app's R is its own R.java, so aapt writes Capacitor's in its place.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.ap_
