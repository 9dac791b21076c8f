#!/usr/bin/env bash
# Unpacks the AARs onto the class paths and links the Android resources with Debian's aapt:
# the resource APK that Robolectric loads (with the assets) and the R classes of the program,
# its sub-packages and the libraries. Called by pom.xml in generate-sources.
set -euo pipefail
target=$1 capacitor=$2 android_all=$3
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar gen=$target/generated-sources/r
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes" "$gen"

res_dirs=() packages=(com.getcapacitor.android)
unpack() { # $1 list file, $2 class output
  local list; list=$(cat "$1" 2>/dev/null || true)
  IFS=: read -ra aars <<< "$list"
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    local dir=$aar_dir/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      # aapt v1 does not read the <id name="x"/> shorthand.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
      touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && unzip -qo "$jar")
    done
    if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ]; then
      res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"

# Framework attrs that Debian's framework-res lacks, declared at their real ids in a small
# package named "android" that aapt takes as a second -I.
attrs=$target/android-attrs
if [ ! -f "$attrs.apk" ]; then
  rm -rf "$attrs" && mkdir -p "$attrs/res/values"
  aapt dump resources "$framework" | grep -oE 'android:\^?attr(-private)?/[A-Za-z0-9_]*' | sed 's#.*/##' | sort -u > "$attrs/known.txt"
  javap -cp "$android_all" -constants 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' > "$attrs/all.txt"
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    while read -r name id; do
      grep -qx "$name" "$attrs/known.txt" && continue
      hex=$(printf '0x%08x' "$id")
      case $hex in 0x0101*) ;; *) continue ;; esac
      echo "<attr name=\"$name\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/><public type=\"attr\" name=\"$name\" id=\"$hex\"/>"
    done < "$attrs/all.txt"
    echo '</resources>'
  } > "$attrs/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$attrs/AndroidManifest.xml"
  aapt package -f -x -M "$attrs/AndroidManifest.xml" -S "$attrs/res" -I "$framework" -F "$attrs.apk" >/dev/null 2>&1
fi

# Assets: the program's, and Capacitor's native-bridge.js.
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$root/src/main/assets/." "$target/assets/"
cp -r "$capacitor/assets/." "$target/assets/"

for p in appmanager assetguard devicebattery dualdisplay gamepadinput homelauncher linkdiscovery linktransport pagelifecycle safbridge securestore; do
  packages+=("com.velrelia.launcher.$p")
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res (API 29) lacks the foregroundServiceType value shortService (API 34): aapt links
# a copy without it; Robolectric reads the manifest itself.
mkdir -p "$target/aapt" && sed 's/ android:foregroundServiceType="shortService"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 24 --target-sdk-version 35 \
  -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" -S "$capacitor/res" "${res_dirs[@]}" \
  -A "$target/assets" -I "$framework" -I "$attrs.apk" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_" 2>&1 \
  | grep -v -e 'ResourceType W' -e 'Package not found for resource' -e '^warning: string' -e 'Found 0 custom asset file' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
