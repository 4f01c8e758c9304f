#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt: R.java, and the resource package with the
# test_config.properties through which Robolectric finds it.
# usage: scripts/aapt.sh <project.basedir> <project.build.directory>
set -euo pipefail
base="$1"; out="$2"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || bash "$base/scripts/install-deps.sh"
mkdir -p "$out/generated-sources/aapt" "$out/generated-test-resources/aapt/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$base/AndroidManifest.xml" -S "$base/res" -I "$fw" \
  -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/generated-test-resources/aapt/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.lorlafen.app
PROPS
