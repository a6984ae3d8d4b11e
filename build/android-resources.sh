#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks each AAR's classes for javac and surefire,
# then runs aapt over the app's res/ and the AARs' res/ to make R and target/resources.ap_,
# and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/android-test-config/com/android/tools" "$T/assets"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aars/$n"
  case "$n" in monitor|espresso-*) d="$T/test-aars/$n";; esac  # brought by Robolectric: tests only
  [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
res_args=() packages="cn.lannedor.flygift:cn.lannedor.flygift.user"
for aar in "$T"/aars/*/; do
  [ -f "$aar/classes.jar" ] && (cd "$T/classes" && unzip -qo "../../$aar/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && (cd "$T/classes" && unzip -qo "../../$jar" -x 'META-INF/*'); done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$packages" \
  -F "$T/resources.ap_"
# a <permission> in the manifest makes aapt write a Manifest class in each package; the app has its own in this one
rm -f "$T/generated-sources/r/cn/lannedor/flygift/user/Manifest.java"
cat > "$T/android-test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
P
