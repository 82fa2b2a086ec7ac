#!/usr/bin/env bash
# Puts the unpacked AARs (target/aar) to use: their classes into target/classes, their resources,
# with the app's, through Debian's aapt into R classes for every package and target/resources.ap_,
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
rm -rf $t/aar-res $t/aar-unpacked
res_args=() packages=()
for file in $t/aar/*.aar; do
  name=$(basename "$file" .aar) aar=$t/aar-unpacked/$name
  mkdir -p "$aar" && (cd "$aar" && jar xf "$OLDPWD/$file")
  [ -f "$aar/classes.jar" ] && (cd $t/classes && jar xf "$OLDPWD/$aar/classes.jar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ]; then
    mkdir -p $t/aar-res && cp -r "$aar/res" "$t/aar-res/$name"
    # Debian's aapt is older than these AARs: three rewrites make it accept their resources.
    find "$t/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    find "$t/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$t/aar-res/$name")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.webviewapp
PROPS
