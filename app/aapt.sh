#!/usr/bin/env bash
# Makes R.java (the app's and each library's) and the resources apk with Debian's aapt.
set -euo pipefail
out=${1:-target}
aar=../libs/target/aar
mkdir -p "$out"/generated-sources/r
args=()
for d in "$aar"/*/res; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -J "$out"/generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -A ../src/main/assets "${args[@]}" --extra-packages "$(paste -sd: "$aar/packages.txt")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out"/resources.ap_
# Debian's framework (API 29) has no android:lStar, which unpack.sh takes out of androidx.core's
# ColorStateListItem: its R field then stands for the library's own lStar attribute.
find "$out"/generated-sources/r -name R.java -exec sed -i -E \
  's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +
