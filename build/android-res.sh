#!/bin/bash
# Android resources without Gradle/SDK: unzips every AAR of target/aar-files to target/aars/NAME,
# rewrites aapt2-only syntax in their res/ for Debian's aapt v1 (API 29 framework-res), then runs
# aapt once over the app's res and all AAR res. Output: R.java for the app package and for every
# AAR package with resources (into SRC), target/resources.ap_ and target/AndroidManifest.xml.
# usage: android-res.sh TARGET_DIR MANIFEST APP_RES FRAMEWORK_APK SRC_OUT APP_PACKAGE [EXTRA_PACKAGES]
set -euo pipefail
T=$1 MANIFEST=$2 APP_RES=$3 FRAMEWORK=$4 SRC=$5 PKG=$6 EXTRA=${7:-}
cd "$T"; rm -rf aars; mkdir aars
trap 'rm -rf "$T/aar-files"' EXIT  # copy-dependencies never overwrites: start empty each build
# aapt v1 needs <manifest package=...> (AGP 7.3+ manifests leave it to build.gradle's namespace)
if grep -q 'package="' "$MANIFEST"; then cp "$MANIFEST" AndroidManifest.xml
else sed "0,/<manifest /s##<manifest package=\"$PKG\" #" "$MANIFEST" > AndroidManifest.xml; fi
S=(); P=($EXTRA)
for f in aar-files/*.aar; do
  d=aars/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  [ -d "$d/res" ] || continue
  # resources for API 30+ only (values-v31 etc.) may name attrs/colors framework-res 29 lacks
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  # aapt2-only syntax -> aapt v1: <id name=x/> shorthand; format= on a redeclared android: attr;
  # forward references "@id/x" to ids declared later (aapt v1 wants "@+id/x");
  # <dimen>30%</dimen> (material >= 1.6) -> fraction-typed dimen item;
  # android:lStar (API 31, core >= 1.7) is unknown to API-29 framework-res: drop it (R alias below)
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#"@id/#"@+id/#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  # <macro> (aapt2 only, material >= 1.7): expand every @macro/x reference, then drop the macros
  m=$(find "$d/res" -path "*/values*" -name "*.xml" -exec sed -n -E 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1([<"])|\2\\1|g#p' {} +)
  [ -z "$m" ] || find "$d/res" -name '*.xml' -exec sed -i -E -e "$m" -e '/<macro /d' {} +
  S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
A=(); [ -d "$(dirname "$APP_RES")/assets" ] && A=(-A "$(dirname "$APP_RES")/assets")  # the app's assets
aapt package -f -m --auto-add-overlay --no-version-vectors -M AndroidManifest.xml -I "$FRAMEWORK" "${A[@]}" \
  -S "$APP_RES" "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$SRC" -F resources.ap_
# core's code reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar's index
find "$SRC" -name R.java -exec sed -i -E \
  's#^( *)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
