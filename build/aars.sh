#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class path (their classes.jar and libs/*.jar
# unpacked into target/classes, test-scope ones into target/test-classes) and makes R for the app and
# each AAR with Debian's aapt, from the app's manifest and res/ and the AARs' res/.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=(); packages=com.zenrenex
for scope_dir in "$target"/aars/*/; do
  scope=$(basename "$scope_dir")
  classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -e "$out/.done" ]; then
      rm -rf "$out"; mkdir -p "$out"
      unzip -q -o "$aar" -d "$out"
      for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -e "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x "META-INF/*" || [ $? -eq 11 ]; }
      done
      touch "$out/.done"
    fi
    if [ "$scope" != test ] && [ -d "$out/res" ] && [ -n "$(find "$out/res" -type f | head -1)" ]; then
      res_args+=(-S "$out/res")
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)"
    fi
  done
done
# the AAR classes may have been unpacked before a clean compile: keep them when javac starts anew
app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
