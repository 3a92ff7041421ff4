#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the Android libraries copied to target/aar, puts their
# classes on the class paths, compiles all resources with aapt into target/resources.ap_ and the
# R classes, and tells Robolectric where the resources, manifest and assets lie.
set -e
root=$(pwd)
cd target
rm -rf lib gen
mkdir -p lib gen classes test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
  d=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $d in lib/monitor-*|lib/espresso-*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# What aapt1 of Android 10 cannot read in these libraries' resources.
find lib -path '*/res/values*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find lib -path '*/res/layout*' -name '*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$root/src/main/assets" -S "$root/src/main/res" "${res[@]}" \
  -J gen -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.jalretix.naruto
PROPS
