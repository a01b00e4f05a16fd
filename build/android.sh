#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources.
# Takes the AARs that Maven copied to target/aar: puts their classes in target/classes, merges their
# assets, runs Debian's aapt over the app's and the AARs' resources (R classes for every package and
# target/resources.ap_), writes Robolectric's test_config.properties, makes the web service
# stand-in's key store, and copies the machine's OpenCV native library to target/native as
# libopencv_java4.so.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf $t/aar-x $t/assets $t/ids-res $t/generated-sources/r $t/native
mkdir -p $t/aar-x $t/assets $t/ids-res/values $t/generated-sources/r $t/classes $t/native \
    $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
    done
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither <id name=".."/>, nor a format on an android: attribute, nor android:lStar
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Every @+id/ of all layouts declared up front: material uses ids before it declares them
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $t/aar-x/*/res 2>/dev/null | sort -u \
        | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > $t/ids-res/values/ids.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -S $t/ids-res -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# core reads android:lStar (API 31, unknown to this framework-res) only on API 31 and later; its
# R field points at core's own lStar attribute instead
sed -i -E 's/^(\s*public static final int ColorStateListItem_)lStar( = [0-9]+;)/&\n\1android_lStar\2/' \
    $t/generated-sources/r/androidx/core/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$t/assets
android_custom_package=com.elvitec.lookspot
PROPS
# The key store of the account web service stand-in (stubs/), which the test JVM also trusts
if [ ! -f $t/ws-stub.p12 ]; then
    keytool -genkeypair -alias ws-stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $t/ws-stub.p12 \
        -storepass changeit -keypass changeit
fi
case "$(uname -m)" in
    aarch64|arm64) arch=ARMv8 ;;
    *) arch=x86_64 ;;
esac
unzip -qjo $t/native-jar/opencv-*.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d $t/native
mv $t/native/libopencv_java490.so $t/native/libopencv_java4.so
