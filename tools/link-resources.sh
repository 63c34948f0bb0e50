#!/usr/bin/env bash
# Unpacks the AARs and jars that Maven copied to <target>/libs, links src/main/res with the AARs'
# res through Debian's aapt 1 (writing com.w38s.R and each library's R), and tells Robolectric where
# the linked resources are. Called by the pom in generate-sources: bash tools/link-resources.sh <target>
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"

for lib in "$target"/libs/*.aar "$target"/libs/*.jar; do
    name=$(basename "$lib")
    dir="$target/aar/${name%.*}"
    [ -e "$dir/.done" ] && continue
    case "$name" in
    *.aar)
        mkdir -p "$dir"
        unzip -qo "$lib" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e '
                s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
                s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
                s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
            case "$name" in core-1.*)
                find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e \
                    's{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g' {} + ;;
            esac
        fi ;;
    *.jar)
        mkdir -p "$dir"
        unzip -qo "$lib" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ] ;;
    esac
    touch "$dir/.done"
done

mkdir -p "$target/test-classes"
for lib in "$target"/test-libs/*.aar; do
    [ -e "$target/libs/$(basename "$lib")" ] && continue
    unzip -p "$lib" classes.jar > "$target/test.jar" && unzip -qo "$target/test.jar" -d "$target/test-classes" -x 'META-INF/*'
done
rm -f "$target/test.jar"

args=() packages=()
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.w38s
EOF
