#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs Maven copied, makes R and the packaged resources
# with aapt, and compiles the JNI stand-in of stubs/jni.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/native $T/test-aars/classes

res=(-S src/main/res)
pkgs=com.xindawn
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        (cd $T/classes && jar xf "../../$dir/classes.jar")
        for lib in "$dir"/libs/*.jar; do
            [ -f "$lib" ] && (cd $T/classes && jar xf "../../$lib")
        done
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done
for aar in $T/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    (cd $T/test-aars && jar xf "../../$aar" classes.jar && cd classes && jar xf ../classes.jar)
done

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets -I $FRAMEWORK --extra-packages "$pkgs" -F $T/resources.ap_

JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/jni/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
