#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied (target/aar-main, target/aar-test): their classes go to
# target/classes (test-only ones to target/aar-test-classes, which surefire adds to its class path), and Debian's aapt makes R for the app and for
# each library package from all res/ folders. Writes Robolectric's test_config.properties.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

unpack_classes() { # $1 jar, $2 destination
    unzip -q -o "$1" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
}

res_args=()
packages=()
for dir in main test; do
    [ -d "$target/aar-$dir" ] || continue
    dest="$target/classes"
    [ "$dir" = test ] && dest="$target/aar-test-classes"
    for aar in "$target/aar-$dir"/*.aar; do
        name=$(basename "$aar" .aar)
        # A test-scope copy of an AAR already on the main class path is not unpacked again.
        [ "$dir" = test ] && [ -f "$target/aar-main/$name.aar" ] && continue
        out="$target/aar/$name"
        rm -rf "$out" && mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unpack_classes "$jar" "$dest"
        done
        [ "$dir" = test ] && continue
        if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
            res_args+=(-S "$out/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
PROPS
