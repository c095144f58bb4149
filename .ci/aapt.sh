#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs, makes R and the resource apk with aapt,
# and tells Robolectric where they are.
set -e
t=$PWD/target; rm -rf "$t/aar-x" "$t/r"; mkdir -p "$t/classes" "$t/r" "$t/aar-x" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pk=()
for a in "$t"/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  out=$t/classes; [[ $a == */aar/test/* ]] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
