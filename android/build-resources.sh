#!/usr/bin/env bash
# Build step of pom.xml (generate-sources). Unpacks the classes of the AARs that
# maven-dependency-plugin copied (main ones into target/classes, test-only ones into
# target/test-classes), then runs Debian's aapt: R classes for the app and for every library
# package, and the resource apk that Robolectric reads through test_config.properties.
# Usage: build-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars/unpacked

if [ ! -e "$unpacked/.done" ]; then
    rm -rf "$unpacked"
    mkdir -p "$target/classes" "$target/test-classes"
    for scope in main test; do
        out=$target/classes
        [ "$scope" = test ] && out=$target/test-classes
        for aar in $(cd "$target/aars/$scope" && find . -name '*.aar' | sort); do
            # A test-scope AAR that the app itself uses is already in target/classes.
            [ "$scope" = test ] && [ -e "$target/aars/main/$aar" ] && continue
            dir=$unpacked/$scope/${aar%.aar}
            mkdir -p "$dir"
            unzip -qo "$target/aars/$scope/$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
            done
        done
    done
    touch "$unpacked/.done"
fi

res=(-S "$base/src/main/res")
packages=()
for manifest in $(find "$unpacked/main" -name AndroidManifest.xml -not -path '*/aapt/*' | sort); do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quanotro.yugiohprices
PROPERTIES
