#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, and builds R and the resource apk
# with aapt. Main AAR classes go to target/classes, test AAR classes to target/test-classes.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
packages=()
res_dirs=()

for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$kind/*.aar; do
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
        if [ -d "$dir/res" ]; then
            # Library res is written for aapt2; aapt needs <item type="id"> and knows no android:lStar.
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res_dirs+=(-S "$dir/res")
        fi
    done
done

gen=$target/generated-sources
rm -rf "$gen/r" "$gen/lib-r" "$gen/aapt"
mkdir -p "$gen/aapt" "$gen/r/com/example" "$gen/lib-r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" -A src/main/assets \
    -J "$gen/aapt" -F "$target/resources.ap_" --extra-packages "$extra" \
    -S src/main/res "${res_dirs[@]}"
mv "$gen/aapt/com/example/R.java" "$gen/r/com/example/R.java"
cp -r "$gen/aapt/." "$gen/lib-r/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.example
PROPS
