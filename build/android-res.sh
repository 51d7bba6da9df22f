#!/usr/bin/env bash
# Android resource step of the Maven build (pom.xml runs it in generate-sources):
#  - unpacks each AAR dependency into $OUT/aar/{main,test}/<name>/ (classes.jar, res, manifest, R.txt);
#  - rewrites what Debian's aapt (v1, API 29 framework) cannot read in library resources;
#  - merges the library manifests into src/main/AndroidManifest.xml -> $OUT/AndroidManifest.xml;
#  - links src/main/res with the library resources into $OUT/resources.ap_ and writes the library
#    R classes to $OUT/generated-sources/aapt (the app's own R.java is the hand-written one).
set -euo pipefail
cd "$(dirname "$0")/.."
app_id=com.mia.english
gen="$OUT/generated-sources/aapt"

unpack() { # scope aar...
  local scope=$1 aar dir
  shift
  for aar in "$@"; do
    dir="$OUT/aar/$scope/$(basename "$aar" .aar)"
    [[ -f $dir/.done ]] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [[ -d $dir/res ]]; then
      # aapt v1 takes no <id> tag in library values, only <item type="id">.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
      # android:lStar is API 31; a local attr of the same field name keeps R.styleable intact.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    touch "$dir/.done"
  done
}
# shellcheck disable=SC2086
unpack main $MAIN_AARS
# shellcheck disable=SC2086
unpack test $TEST_AARS

libs=() res=() pkgs=()
for dir in "$OUT"/aar/main/* "$OUT"/aar/test/*; do
  [[ -f $dir/AndroidManifest.xml ]] && libs+=("$dir/AndroidManifest.xml")
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

manifest="$OUT/AndroidManifest.xml"
java -cp "$MERGER_CP" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs "$(IFS=:; echo "${libs[*]}")" --property PACKAGE=$app_id \
  --out "$manifest" --log WARNING

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$FRAMEWORK_RES" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$OUT/resources.ap_"
# The app's R stays the hand-written src/main/java/com/mia/english/R.java.
rm -f "$gen/com/mia/english/R.java"
