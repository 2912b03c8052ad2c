#!/bin/sh
# Run by exec-maven-plugin at generate-sources.
# target/aar/*.aar -> classes unpacked into target/classes; aapt v1 over app res + every AAR's res
# -> target/kompas.apk (for Robolectric) + library R classes compiled into target/classes.
set -e
cd "$(dirname "$0")"
T=target X=target/aar-x G=target/aapt-gen
rm -rf $X $G; mkdir -p $X $G $T/classes
RES= PKGS=
for a in $T/aar/*.aar; do
  d=$X/$(basename $a .aar)
  unzip -q -o $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi
  done
  if [ -d $d/res ]; then
    # aapt v1 (Android 10) reads neither <id name=".."/> nor android:lStar (API 31)
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar" *\/>/d' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s $d/R.txt ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/kompas.apk -J $G --extra-packages "${PKGS#:}"
rm $G/com/galretec/app/R.java   # keep the hand-written R.java; res/values/public.xml pins the same ids
javac -nowarn -d $T/classes $(find $G -name R.java)
