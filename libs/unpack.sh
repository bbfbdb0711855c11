#!/usr/bin/env bash
# Unpacks each AAR in target/aars: classes into target/classes (packed into this module's jar),
# res and manifest into target/aar/<artifact>/ for aapt; writes target/aar/packages.txt, the
# packages whose R classes aapt generates.
set -euo pipefail
cd target
rm -rf aar && mkdir -p aar classes
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aar/$n" && unzip -q -o "$f" -d "aar/$n"
  # The sliding panel (library.aar) still names the old support library: its classes get the androidx names.
  if [ "$n" = library ]; then
    java -cp "tools/asm.jar:tools/asm-commons.jar" ../tools/Jetify.java "aar/$n/classes.jar" "aar/$n/jetified.jar"
    mv "aar/$n/jetified.jar" "aar/$n/classes.jar"
  fi
  for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d classes -x "META-INF/*" 2>/dev/null || true
    # Kotlin module files: kotlinc finds the libraries' top-level functions (fragment-ktx) through them.
    [ -f "$j" ] && unzip -qq -o "$j" 'META-INF/*.kotlin_module' -d classes 2>/dev/null || true
  done
  if [ -d "aar/$n/res" ] && [ -n "$(ls -A "aar/$n/res")" ]; then
    # Old aapt's terms: ids as items, no format on android: attributes, none newer than its
    # framework (lStar), ids made where used.
    sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' \
      -e 's/<attr name="android:lStar"\/>//g' \
      aar/"$n"/res/values*/*.xml 2>/dev/null || true
    sed -i 's/"@id\//"@+id\//g' aar/"$n"/res/layout*/*.xml 2>/dev/null || true
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1 >> aar/packages.txt
  else
    rm -rf "aar/$n/res"
  fi
done
