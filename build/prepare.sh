#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs (classes onto the class path, res/ to aapt),
# builds the native libraries, and makes R plus the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/test-aar-classes $T/generated-sources/r $T/native
res_args=() packages=()
for aar in $T/aars/*.aar; do
  dir=${aar%.aar}
  [ "$aar" -nt "$dir" ] && { rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; }
  # androidx.test comes with Robolectric: its classes belong to the tests only
  case $(basename "$dir") in androidx.test.*) out=$T/test-aar-classes ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
bash src/main/c/build.sh $T/native
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I $FRAMEWORK --extra-packages "$extra" -F $T/resources.ap_
# Robolectric's binary resource mode reads the app from these
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.seldetec.vpn.seldetec
PROPS
