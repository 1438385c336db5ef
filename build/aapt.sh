#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar on the class path (their classes go into
# target/classes) and links the app's resources with theirs through Debian's aapt: R classes for
# the app and every library package go to target/generated-sources/r, the resources to target/app.ap_.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar-res"
if [ ! -f "$t/aar.stamp" ] || [ -n "$(find "$t/aar" -newer "$t/aar.stamp" -name '*.aar')" ]; then
    rm -rf "$t/aar-res" "$t/aar-x"
    mkdir -p "$t/aar-res"
    : > "$t/aar-packages"
    for aar in "$t"/aar/*.aar; do
        name=$(basename "$aar" .aar)
        x="$t/aar-x/$name"
        mkdir -p "$x"
        unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
        done
        if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
            cp -r "$x/res" "$t/aar-res/$name"
            # Debian's aapt (Android 10) does not know the short <id name="x"/> of newer AARs.
            { grep -rl '<id name=' "$t/aar-res/$name" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1 >> "$t/aar-packages"
        fi
    done
    rm -rf "$t/framework/res"
    mkdir -p "$t/framework/res"
    unzip -qo "$t/framework/framework.jar" resources.arsc AndroidManifest.xml -d "$t/framework/res"
    touch "$t/aar.stamp"
fi
res_args=()
for d in "$t"/aar-res/*/; do res_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -0 '' \
    --extra-packages "$(paste -sd: "$t/aar-packages")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$t/framework/res" -J "$t/generated-sources/r" -F "$t/app.ap_"
