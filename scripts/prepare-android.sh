#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs and jars that the dependency plugin
# copied into target/aar (their classes into target/classes, the test ones into target/test-classes),
# makes R and the resource package with aapt, and writes the config through which Robolectric finds
# the app.
set -euo pipefail
shopt -s nullglob
base=$1
target=$base/target
if [ ! -f "$target/aar/.unpacked" ]; then
    for aar in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
        unzip -qo "$aar" -d "${aar%.aar}"
    done
    for jar in "$target"/aar/*.jar "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
        unzip -qo "$jar" -d "$target/classes"
    done
    for jar in "$target"/test-aar/*/classes.jar; do
        unzip -qo "$jar" -d "$target/test-classes"
    done
    touch "$target/aar/.unpacked"
fi

res=()
for lib in com.android.support.design com.android.support.appcompat-v7 com.android.support.cardview-v7 \
        com.android.support.recyclerview-v7 com.android.support.transition com.android.support.coordinatorlayout \
        com.android.support.support-compat de.hdodenhof.circleimageview com.google.android.gms.play-services-maps \
        com.google.android.gms.play-services-base com.google.android.gms.play-services-basement \
        com.google.firebase.firebase-messaging; do
    for dir in "$target"/aar/"$lib"-[0-9]*/res; do
        res+=(-S "$dir")
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:androidx.coordinatorlayout:androidx.core:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps:de.hdodenhof.circleimageview \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dradevel.driver\n' \
    "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
