#!/usr/bin/env bash
# Makes the androidx AARs usable from plain Maven: explodes them, puts their classes on the
# class paths, runs Debian's aapt over the app's and the AARs' resources (one id space for every
# R class) and tells Robolectric where the resources apk and manifest are.
# Usage (from the pom): android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-exploded $out/generated-sources/r
mkdir -p $out/classes $out/test-classes $out/generated-sources/r

res_args=() packages=(io.velleren.proxy)
for scope in main test; do
  classes=$out/classes; [ $scope = test ] && classes=$out/test-classes
  for aar in $out/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar) dir=$out/aar-exploded/$scope/$name
    [ $scope = test ] && [ -f $out/aar/main/$name.aar ] && continue
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ $scope = main ] || continue
    if [ -d "$dir/res" ]; then
      # Debian's aapt (Android 10) knows neither <id name=".."/> nor the API 31 attribute lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=io.velleren.proxymanager
PROPS
