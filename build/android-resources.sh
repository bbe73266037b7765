#!/usr/bin/env bash
# Build step run by maven-antrun-plugin in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (one folder per scope and artifact), puts their
# classes on the class path (target/classes, or target/test-classes for test scope) and makes the
# R classes of the app and of every library with Debian's aapt (v1) against framework-res.apk.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
res_dirs=(-S src/main/res)
packages=()
shopt -s nullglob
for archive in target/aar/*/*/*.aar; do
    dir=${archive%.aar}
    scope=$(basename "$(dirname "$(dirname "$archive")")")
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -q -o "$archive" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    rm -rf "$classes/module-info.class" "$classes/META-INF"
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know aapt2's <id name=.../> element
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_dirs[@]}" ${extra:+--extra-packages "$extra"} \
    -J target/generated-sources/r -F target/resources.ap_
