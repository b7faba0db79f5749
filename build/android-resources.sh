#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: picks the sources to compile,
# unpacks the AARs' classes, and runs aapt over the app's and the AARs' resources to make the
# libraries' R classes, the resource table Robolectric loads, and its test_config.properties.
# Usage: build/android-resources.sh <target dir>   (run from the project root)
set -euo pipefail
target=$1
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# Sources: src/main/java less the files named in build/excluded-sources.txt.
rm -rf "$target/main-src"
mkdir -p "$target/main-src"
sed 's|^|./br/com/torrevia/iptv/|' build/excluded-sources.txt > "$target/excluded-paths.txt"
tar -C src/main/java --anchored --exclude-from="$target/excluded-paths.txt" -cf - . | tar -C "$target/main-src" -xf -

unpack_classes() { # <aar> <classes dir>
    local tmp
    tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF'
    done
    rm -rf "$tmp"
}

mkdir -p "$target/classes" "$target/test-classes"
res_args=()
packages=()
rm -rf "$target/aar-res"
for aar in "$target"/aars/main/*/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$target/classes"
    dir="$target/aar-res/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# Test-only AARs go on the test class path alone.
for aar in "$target"/aars/all/*/*.aar; do
    [ -e "$target/aars/main/$(basename "$(dirname "$aar")")" ] || unpack_classes "$aar" "$target/test-classes"
done

# Two AAR resource forms that aapt v1 rejects.
find "$target/aar-res" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'

# Robolectric reads the manifest packed with the resources: the app's, plus the host activity that
# ui-test-manifest adds in a Gradle build, so compose tests can show a screen on its own.
mkdir -p "$target/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$target/test-manifest/AndroidManifest.xml"

gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m -J "$gen" -M "$target/test-manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -A src/main/assets \
    --auto-add-overlay -I "$framework" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java (with the ids that res/values/public.xml fixes) is the one compiled.
rm -f "$gen/br/com/torrevia/iptv/R.java"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=br.com.torrevia.iptv
EOF
