#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar (the app's) and target/test-aar (the tests' own), puts their classes on the class
# paths and links the app's resources with theirs through Debian's aapt into target/app.apk,
# with R classes in target/generated-sources/r.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=
for aar in aar/*.aar test-aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    case $aar in aar/*) classes=classes ;; *) classes=test-classes ;; esac
    mkdir -p $classes
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $classes; fi
    if [ $classes = classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
mkdir -p generated-sources/r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "${packages#:}" -m -J generated-sources/r -F app.apk
