#!/usr/bin/env bash
# Enlaza los recursos de la app con los de los AAR (aapt de Debian) en target/resources.ap_,
# genera las clases R de los AAR y desempaqueta sus classes.jar. Lo llama pom.xml.
set -euo pipefail
t=target
rm -rf $t/aar/x && mkdir -p $t/aar/x $t/generated-sources/aapt $t/classes $t/test-classes/com/android/tools
extra=() res=()
for aar in $t/aar/*/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar) && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$(dirname "$aar" | sed 's|/aar/|/|')"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt1 no acepta la forma corta <id name="x"/>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$d/res") extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/aapt -F $t/resources.ap_
# La R propia de la app es src/main/java/mx/fenleno/app/R.java.
rm -f $t/generated-sources/aapt/mx/fenleno/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=mx.fenleno.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
