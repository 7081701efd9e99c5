#!/usr/bin/env bash
# Build step run by Maven in generate-sources. It unpacks the support library AARs that Maven
# copied to target/aar, puts their classes.jar on the class path (target/classes), runs Debian's
# aapt to make R (the app's and each library's) and the resource package, and writes the
# test_config.properties through which Robolectric finds that package and the manifest. It also
# makes the search API stand-in's key and the trust store that holds its certificate.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# AARs that only the tests use (Robolectric's androidx.test ones): their classes go on the test class path.
for aar in "$t"/test-aar/*.aar; do
  unzip -qo "$aar" classes.jar -d "$t/test-aar/$(basename "$aar" .aar)"
  unzip -qo "$t/test-aar/$(basename "$aar" .aar)/classes.jar" -d "$t/test-classes"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belletro.apps.unobreakingnewsds
EOF

if [ ! -f "$t/stub-trust.p12" ]; then
  keytool -genkeypair -alias searchapi -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.googleapis.com -ext SAN=dns:www.googleapis.com,dns:localhost \
    -keystore "$t/stub-server.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias searchapi -keystore "$t/stub-server.p12" -storepass changeit -file "$t/stub.crt"
  keytool -importcert -noprompt -alias searchapi -file "$t/stub.crt" \
    -keystore "$t/stub-trust.p12" -storetype PKCS12 -storepass changeit
fi
