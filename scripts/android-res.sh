#!/usr/bin/env bash
# Build step run by Maven in generate-sources, after the AARs are copied to target/aars: unpacks
# each AAR's classes into target/classes (test-only AARs into target/test-classes), then links
# src/main/res with the AARs' res through Debian's aapt, which writes R for the app and for every
# library package, and target/climbpeak.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res/ids/values" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aars/main/*.aar; do
    dir="$T/aar-res/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        # aapt1 rejects three aapt2-era forms: <id name=..>, a format on a redeclared android:
        # attribute, and forward @id references (declared below in one extra values file).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    fi
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$T/test-classes"
    rm -rf "$tmp"
done

{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$T"/aar-res/*/res 2>/dev/null | sed 's#.*/##' | sort -u |
        sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$T/aar-res/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$T/aar-res/ids" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/climbpeak.ap_"
