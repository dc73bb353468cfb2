#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks each AAR's classes.jar onto the class path,
# gathers the AARs' res/ folders, and lets Debian's aapt make R and the binary resource table.
# Args: AAR_DIR CLASSES TEST_CLASSES R_DIR FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 testclasses=$3 rdir=$4 framework=$5
target=$(dirname "$aars")
res="$target/aar-res"
rm -rf "$res" && mkdir -p "$res" "$classes" "$testclasses" "$rdir"
resargs=() pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  out=$classes
  [ "$name" = monitor ] && out=$testclasses
  tmp="$res/$name"
  mkdir -p "$tmp"
  unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$out"
  # constraintlayout's attrs clash with this aapt's framework table and nothing reads its R.
  if [ "$name" != monitor ] && [ "$name" != constraintlayout ] && [ -d "$tmp/res" ] && [ -n "$(find "$tmp/res" -type f | head -1)" ]; then
    # aapt 1 can't read <id name=".."/>; the same id as <item type="id"> links.
    # Nor android:lStar (API 31): the styleable keeps its own lStar, and R gets the android_ name for it below.
    find "$tmp/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]+)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    resargs+=(-S "$tmp/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
base=$(cd "$(dirname "$0")/.." && pwd)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$rdir" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
find "$rdir" -name R.java -exec sed -i -E 's#^( *public static (final )?int ColorStateListItem_)lStar( ?= ?[0-9]+;)#&\n\1android_lStar\3#' {} +
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solmerel.isle
PROPS
