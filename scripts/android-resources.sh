#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aars: their classes go to target/classes
# (Robolectric's androidx.test AARs to target/test-classes), their res folders and packages to aapt, which
# writes R for the app and every library package and the resource apk that Robolectric reads.
set -euo pipefail
framework_res=$1
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res_args=()
packages=()
for aar in $(find target/aars -name '*.aar' | sort); do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -q -o "$aar" -d "$dir"
    dest=target/classes
    case $aar in target/aars/androidx/*) dest=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ "$dest" = target/classes ] && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
