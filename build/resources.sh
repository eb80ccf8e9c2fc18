#!/usr/bin/env bash
# Runs in generate-sources, after Maven has copied the AARs into target/aars (main) and
# target/test-aars (test only). Unpacks them, puts their classes on the class path, makes R and
# the resource table with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
fw=$(dpkg -L android-framework-res | grep 'framework-res\.apk$' | head -1)

# Each AAR into a folder of its own; its classes: main ones into target/classes,
# test-only ones into target/test-classes.
unjar() {
    mkdir -p "$2"
    for file in "$1"/*.aar; do
        aar=${file%.aar}/
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unjar "$t/aars" "$t/classes"
unjar "$t/test-aars" "$t/test-classes"

# AAR resources, fixed for the older aapt.
rm -rf "$t/aar-res" && mkdir -p "$t/aar-res"
res_args=() packages=()
for aar in "$t"/aars/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        cp -r "$aar/res" "$t/aar-res/$name"
        find "$t/aar-res/$name" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$t/aar-res/$name")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$fw" --extra-packages "$extra" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=store.tastyplay.stitchdesk
EOF
