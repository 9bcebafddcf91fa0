#!/usr/bin/env bash
# Puts each AAR's classes on the class path and links all resources with Debian's aapt2, giving the
# app's resources the ids in src/main/java/app/bip/pdd/R.java, which stays the app's R.
set -euo pipefail
t=$PWD/target
capacitor=$1  # Capacitor's src/main, from pom.xml
rm -rf "$t/aar" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/flat" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
libraries=() packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$t/aar/$name"
  unzip -qo "$t/aar/$name/classes.jar" -d "$t/classes" -x 'META-INF/*'
  packages+=:$(grep -o 'package="[^"]*"' "$t/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$t/aar/$name/res" ]; then
    aapt2 compile --dir "$t/aar/$name/res" -o "$t/flat/$name.zip"
    libraries+=(-R "$t/flat/$name.zip")
  fi
done
aapt2 compile --dir "$capacitor/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
# R.java's "public static int NAME = VALUE;" lines become "app.bip.pdd:TYPE/NAME = 0xVALUE".
awk '/static final class/ { type = $5 }
  /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
    printf "app.bip.pdd:%s/%s = 0x%08x\n", type, name, $6 }' src/main/java/app/bip/pdd/R.java > "$t/ids.txt"
aapt2 link -o "$t/resources.ap_" -I "$t/android.jar" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay -A src/main/assets -A "$capacitor/assets" --stable-ids "$t/ids.txt" \
  --java "$t/generated-sources/r" --extra-packages "$packages" \
  "${libraries[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip"
rm "$t/generated-sources/r/app/bip/pdd/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=app.bip.pdd
END
