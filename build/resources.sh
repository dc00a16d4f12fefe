#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aars and
# target/test-aars, links the app's and the libraries' resources with Debian's aapt, and writes
#   target/generated-sources/r      the R classes of the app and of every library with resources
#   target/resources.ap_            the resource APK that Robolectric reads
#   target/test-classes/com/android/tools/test_config.properties
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# Packages whose R class the first commit already holds under src/main/java/androidx/
committed_r=" androidx.lifecycle.ktx androidx.lifecycle.runtime androidx.lifecycle.viewmodel.ktx androidx.lifecycle.viewmodel.savedstate androidx.savedstate.ktx "

unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

unpack() {  # <aar> <class output>
  local aar=$1 out=$2 dir
  dir=$unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  return 0
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/test-classes"; done

resdirs=() packages=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] || continue
  # aapt2-only syntax that Debian's aapt does not read
  find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e \
    's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  resdirs+=(-S "$dir/res")
  pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
  case "$committed_r" in *" $pkg "*) continue ;; esac
  packages+=("$pkg")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=pl.norvevia.koios.koiosInspectionsPl
EOF
