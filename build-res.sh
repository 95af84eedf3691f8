#!/usr/bin/env bash
# Unpacks the AAR libraries (classes into the class folders, res for aapt) and makes R.java and the
# resource table with Debian's aapt. Called by the pom in generate-sources: build-res.sh BASEDIR TARGET FRAMEWORK_RES
set -euo pipefail
base=$1; target=$2; framework=$3
unpacked=$target/aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=()
for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
