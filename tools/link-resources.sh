#!/usr/bin/env bash
# Unpacks the AndroidX AARs (their classes into the build's classes folder) and links the app's and
# their resources with aapt, writing the R classes and the resource package Robolectric loads.
set -euo pipefail
base=$1; out=$2
mkdir -p "$out/classes" "$out/aar-x" "$out/generated-sources/r"
res=(-S "$base/src/main/res"); pkgs="com.ralnotor.troposphere.troponotes:com.ralnotor.troposphere.index:com.ralnotor.troposphere.brandheaderview:com.ralnotor.troposphere.indexsearchprovider"
for aar in "$out"/aar/*.aar; do
  x="$out/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
  fi
  if [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
    res+=(-S "$x/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$pkgs" -F "$out/troposphere.ap_"
