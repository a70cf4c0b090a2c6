#!/usr/bin/env bash
# Android build steps that Maven lacks, run in generate-sources with the target folder as $1:
# puts the AARs' classes on the class paths, makes R and the resource package with Debian's aapt,
# and tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar, destination
    local tmp; tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar/res"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    name=$(basename "$aar" .aar)
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        unzip -q -o "$aar" 'res/*' -d "$target/aar/res/$name"
        res_args+=(-S "$target/aar/res/$name/res")
    fi
    if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
        packages+=("$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    unpack_classes "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.prineren.splitcamera.main
PROPS
