#!/bin/bash
# Compiles the app's Android resources with Debian's aapt2 into target/resources.ap_ (read by Robolectric)
# and generates R.java for the app and for every library AAR whose resources are linked beside them.
# The AARs' classes.jar files are unpacked into target/classes, since Maven puts no AAR on a class path.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar" "$T/flat"
args=() ; pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar) ; dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$T/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    args+=(-R "$T/flat/$name.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest src/main/AndroidManifest.xml "${args[@]}" -R "$T/flat/app.zip" \
  ${extra:+--extra-packages "$extra"} \
  -A src/main/assets -I "$FRAMEWORK" \
  -o "$T/resources.ap_" --java "$T/generated-sources/r"
