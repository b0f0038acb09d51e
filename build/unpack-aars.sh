#!/usr/bin/env bash
# Build step run by exec-maven-plugin (generate-sources): Maven puts no AAR on a class path, so each
# AAR that maven-dependency-plugin copied to target/aars is unpacked here. Its classes go into
# target/classes; its res/ goes to aapt, which links it with the app's and Capacitor's resources into
# target/resources.ap_ (read by Robolectric) and writes the R classes to generated-sources/aapt.
# Argument: Capacitor's src/main folder (from node_modules).
set -euo pipefail
cap="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt" "$t/assets"

res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$t/classes"; fi
    if [ -d "$d/res" ]; then
        # This aapt rejects <id name="…"/> in res/values; <item type="id" …/> is the same resource.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# The bridge reads native-bridge.js from the assets at start.
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$t/assets/"; fi
cp "$cap/assets/native-bridge.js" "$t/assets/"

# --custom-package keeps aapt from writing a second kr.obvedor.memory10.R beside the committed one.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
    -m -J "$t/generated-sources/aapt" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
