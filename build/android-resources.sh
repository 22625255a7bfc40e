#!/usr/bin/env bash
# Unpacks the AAR dependencies and runs aapt over the app's resources and theirs.
# Called by Maven (exec-maven-plugin, generate-sources) with the build folder as $1.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
    SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

unpack() { # $1 = folder of AARs, $2 = folder for their classes
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/exploded/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        echo "$dir"
    done
}

main_dirs=$(unpack "$target/aar/main" "$target/classes")
unpack "$target/aar/test" "$target/aar-test-classes" >/dev/null

res_args=(-S "$base/src/main/res")
packages=()
for dir in $main_dirs; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

mkdir -p "$target/generated-sources/r" "$target/aapt"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
