#!/usr/bin/env bash
# Puts the support library's AARs to use: their classes go into target/classes, their resources
# are linked with the app's by Debian's aapt (R classes and target/resources.ap_). It also
# compiles the licence library's stand-in (stubs/JniNative.c) into target/native and makes the
# certificate of the Microsoft servers' stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-x
mkdir -p "$out" target/classes target/generated-sources/r target/native
res=()
pkgs=()
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$extra"
java_home=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o target/native/libJniNative.so stubs/JniNative.c
# The certificate of the Microsoft servers' stand-in (stubs/GraphServer.java), and a trust store
# holding it for the app's JVM.
if [ ! -f target/stub-trust.p12 ]; then
    rm -f target/stub-server.p12
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=graph.microsoft.com \
        -ext SAN=dns:graph.microsoft.com,dns:login.microsoftonline.com -storetype PKCS12 \
        -keystore target/stub-server.p12 -storepass changeit
    keytool -exportcert -alias stub -keystore target/stub-server.p12 -storepass changeit -file target/stub.cer
    keytool -importcert -noprompt -alias stub -file target/stub.cer -storetype PKCS12 \
        -keystore target/stub-trust.p12 -storepass changeit
fi
