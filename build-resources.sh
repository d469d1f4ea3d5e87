#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars (classes into target/classes,
# res/ beside them), then has aapt make R for the app and every AAR package, and the resource
# package that Robolectric loads (described in test_config.properties).
set -euo pipefail
framework=$1
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$target/classes" && jar xf "../../$dir/classes.jar")
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" \
    -F "$target/resources.ap_"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona
PROPS
