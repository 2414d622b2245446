#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of every AAR in target/aar into target/classes,
# where javac and Robolectric see them, then packages the app's, Capacitor's and the AARs' resources with Debian's
# aapt into target/app.ap_ (Robolectric's resources) and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-res $t/assets $t/generated-sources/r
mkdir -p $t/aar-res $t/assets $t/generated-sources/r $t/classes
res=() pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar-res/$n
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d "$d/res" ] || continue
  # Three things in these res folders stop aapt of API 29; the copies are mended.
  [[ $n == core-splashscreen-* ]] && rm -rf "$d/res/values-v31"
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.ap_ --extra-packages $pkgs
