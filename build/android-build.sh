#!/usr/bin/env bash
# The Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# AAR classes onto the class paths, resources linked by aapt2 into the package Robolectric loads,
# R for the library packages, merged assets with opencc-js, and the stand-in site's certificate.
# Usage: android-build.sh GEN_DIR CLASSES_DIR TEST_CLASSES_DIR
set -euo pipefail
gen=$1 classes=$2 testClasses=$3
mkdir -p "$gen" "$classes" "$testClasses"
gen=$(cd "$gen" && pwd)

unpack() {  # unpack AAR $1 into $gen/aar-x, its jars into $2
    local name; name=$(basename "$1" .aar)
    local dir="$gen/aar-x/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

for aar in "$gen"/aars/*.aar; do unpack "$aar" "$classes"; done
for aar in "$gen"/test-aars/*.aar; do
    [ -f "$gen/aars/$(basename "$aar")" ] || unpack "$aar" "$testClasses"
done

# Merged assets: the app's own plus opencc-js (never committed).
rm -rf "$gen/assets"; mkdir -p "$gen/assets"
cp -r src/main/assets/. "$gen/assets/"
if [ ! -f "$gen/opencc/package/dist/umd/full.js" ]; then
    mkdir -p "$gen/opencc"
    (cd "$gen/opencc" && npm pack --silent opencc-js@1.0.5 >/dev/null && tar xzf opencc-js-1.0.5.tgz)
fi
cp "$gen/opencc/package/dist/umd/full.js" "$gen/assets/opencc-full.js"

# Resources: each library's res, then the app's, linked against the framework.
rm -rf "$gen/flat" "$gen/r"; mkdir -p "$gen/flat" "$gen/r"
links=() packages=()
for dir in "$gen"/aar-x/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    name=$(basename "$dir")
    aapt2 compile --dir "$dir/res" -o "$gen/flat/lib-$name.zip"
    links+=(-R "$gen/flat/lib-$name.zip")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" = androidx.fragment ] || [ "$pkg" = androidx.appcompat ] || packages+=("$pkg")
done
aapt2 compile --dir src/main/res -o "$gen/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$gen/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml "${links[@]}" -R "$gen/flat/app.zip" \
    --auto-add-overlay -A "$gen/assets" --java "$gen/r" \
    --custom-package androidx.appcompat --extra-packages "$extra"
# The committed R classes stand for these two packages.
rm -f "$gen/r/com/dorralor/app/R.java" "$gen/r/androidx/fragment/R.java"

mkdir -p "$testClasses/com/android/tools"
cat > "$testClasses/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$gen/assets
android_resource_apk=$gen/resources.ap_
android_custom_package=com.dorralor.app
EOF

# The stand-in site (stubs/): a certificate for the site's names, made here, and a hosts file that
# points those names at this machine.
hosts="www.readingapp.example m.readingapp.example readingapp.example"
mkdir -p "$gen/site"
echo "127.0.0.1 localhost $hosts" > "$gen/site/hosts"
if [ ! -f "$gen/site/trust.p12" ]; then
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=readingapp.example \
        -ext "SAN=dns:${hosts// /,dns:}" -keystore "$gen/site/site.p12" -storetype PKCS12 \
        -storepass standin -keypass standin -noprompt
    keytool -exportcert -rfc -alias site -keystore "$gen/site/site.p12" -storepass standin -file "$gen/site/site.crt"
    keytool -importcert -alias site -file "$gen/site/site.crt" -keystore "$gen/site/trust.p12" \
        -storetype PKCS12 -storepass standin -noprompt
fi
