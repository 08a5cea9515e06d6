#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aar/main and target/aar/test: their
# classes go to target/classes (test-only AARs to target/test-classes), and one aapt run over the
# app's res and each AAR's res writes R for the app and for each AAR that has resources, plus
# target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar/unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/unpacked/$name"
  [ -d "$dir" ] && continue
  classes="$target/classes"
  case "$aar" in */test/*) classes="$target/test-classes" ;; esac
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short form <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
