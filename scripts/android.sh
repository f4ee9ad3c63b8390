#!/usr/bin/env bash
# Maven's generate-sources step: installs Capacitor from npm, merges the libraries that Maven copied
# into target/libs (and target/test-libs) into the class path, and links the app's, Capacitor's and
# the AARs' res/ with Debian's aapt into the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm install --no-audit --no-fund
t=$PWD/target
rm -rf $t/unpacked $t/assets $t/generated-r
mkdir -p $t/unpacked $t/classes $t/test-classes/com/android/tools $t/assets $t/generated-r
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android

unpack() { # $1: a jar or an AAR, $2: the classes folder it joins
  case $1 in *.jar) unzip -qo "$1" -d "$2"; return ;; esac
  local d=$t/unpacked/$(basename "$1" .aar) jar
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  [ -d "$d/res/values" ] || return 0
  # Debian's aapt (Android 10) reads neither <id> tags, android:lStar (API 31) nor -v30 folders.
  rm -rf "$d"/res/*-v3[0-9]*
  sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$d"/res/values/*.xml
  res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
}
for f in $t/libs/*; do unpack "$f" $t/classes; done
for f in $t/test-libs/*; do unpack "$f" $t/test-classes; done

cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $packages \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets -J $t/generated-r \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# The committed R.java is the app's R; public.xml pins its ids in the apk.
rm $t/generated-r/com/elbebex/community/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.elbebex.community
EOF
