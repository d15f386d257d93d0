#!/bin/bash
# Run by exec-maven-plugin in generate-sources (pom.xml), after dependency:build-classpath
# wrote target/aars.txt. Needs aapt and android-framework-res (apt-get install aapt android-framework-res)
# and $ANDROID_ALL, the android-all jar (set in pom.xml).
#  1. unpacks each AAR; its classes.jar goes into target/classes, which Maven puts on both the
#     compile and the test class path; its res/ is patched for aapt 1 (fix_res)
#  2. aapt: R.java for the app package and every library package, and the resource apk
#  3. com/android/tools/test_config.properties on the test class path, read by Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# Rewrites what newer AGP writes into AAR res and aapt 1 rejects.
fix_res() {
  local macros
  # <id name="x"/> (lifecycle, activity, savedstate); format= on an android: attr (constraintlayout);
  # a <dimen> holding a fraction (material >= 1.11)
  find "$1" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
    -e 's|<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
  # @id/x used before the @+id/x that declares it (material)
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  # aapt2's <macro name="m">?attr/x</macro> (material >= 1.9): inline each @macro/m, drop the definitions
  macros=$(find "$1" -path '*/values*/*.xml' -exec grep -ho '<macro name="[^"]*">[^<]*</macro>' {} + |
    sed 's|<macro name="\([^"]*\)">\([^<]*\)</macro>|s#@macro/\1([<"])#\2\\1#g|' || true)
  if [ -n "$macros" ]; then
    grep -rlZ -e '<macro ' -e '@macro/' "$1" | xargs -0 sed -i -E -e "$macros" -e 's|<macro name="[^"]*">[^<]*</macro>||g'
  fi
}

rm -rf $T/aar $T/fwstub $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/fwstub/res/values
res=(-S src/main/res) pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then fix_res "$d/res"; res+=(-S "$d/res"); fi
  pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
done

# framework-res.apk is API 29, but AAR res use newer framework resources (android:lStar in
# androidx.core >= 1.7, @android:color/system_* in material >= 1.6). A second "android" package
# (id 0x01), given to aapt after it, defines each SDK 35 attr and color that API 29 lacks, with
# its real id read from android-all's android.R.
aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' > $T/fwstub/api29.txt
for t in attr color; do
  javap -constants -cp "$ANDROID_ALL" "android.R\$$t" | sed -n "s/.*static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/$t \1 \2/p"
done | awk 'NR == FNR { have[$1] = 1; next }
  BEGIN { print "<resources>" } END { print "</resources>" }
  !have[$1 "/" $2] {
    if ($1 == "attr") printf "<attr name=\"%s\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>", $2
    else printf "<color name=\"%s\">#0000</color>", $2
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, $3 }' $T/fwstub/api29.txt - > $T/fwstub/res/values/public.xml
echo '<manifest package="android"/>' > $T/fwstub/AndroidManifest.xml
aapt package -f -x -M $T/fwstub/AndroidManifest.xml -S $T/fwstub/res -F $T/fwstub.apk

# The first -S wins: the app's res, then the AARs in Maven's resolution order.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW -I $T/fwstub.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_ \
  2> >(grep -v -e '^ResourceType W' -e 'Package not found for resource' >&2)

cat > $T/test-classes/com/android/tools/test_config.properties <<X
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
X
