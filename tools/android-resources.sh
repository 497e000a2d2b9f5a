#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the support library AARs that maven-dependency-plugin
# copied, puts their classes on the main and test class paths, and makes R and the resource APK
# with Debian's aapt (apt-get install aapt android-framework-res).
set -e
target="$1"
cd "$target/.."
res=()
for kind in main test; do
    classes="$target/classes"
    [ "$kind" = test ] && classes="$target/test-classes"
    mkdir -p "$classes"
    for aar in "$target/aar/$kind"/*.aar; do
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
        [ "$kind" = main ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
mkdir -p "$target/generated-sources/r" "$target/android"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
