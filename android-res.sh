#!/usr/bin/env bash
# Called by the pom (generate-sources) from target/: unpacks the AARs that copy-dependencies put in aar/,
# merges their classes into classes/ (Maven puts no AAR on a class path), and has Debian's aapt make R
# for the app and for every library with resources, plus the resources apk that Robolectric loads.
set -e
framework_res=$1
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes generated-sources/r
res=()
pkgs=
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes -x 'META-INF/*'; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$framework_res" --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
