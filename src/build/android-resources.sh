#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, runs aapt (R.java + resource apk),
# and puts the AARs' classes where javac and surefire see them.
# Usage: android-resources.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip is much faster than one JVM per archive; fall back to the JDK's jar tool
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi
unpack() { rm -rf "$2"; mkdir -p "$2"; x "$1" "$2"; }          # $1 = aar, $2 = fresh dir
explode() { mkdir -p "$2"; x "$1" "$2"; rm -rf "$2/META-INF"; }  # $1 = jar, merged into $2

RES_ARGS=(); PKGS=()
for aar in "$OUT"/aar/main/*.aar; do
  d="$OUT/aar/unpacked/$(basename "$aar" .aar)"
  unpack "$aar" "$d"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && explode "$j" "$OUT/classes"; done
done
for aar in "$OUT"/aar/test/*.aar; do
  d="$OUT/aar/unpacked-test/$(basename "$aar" .aar)"
  unpack "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && explode "$j" "$OUT/aar-test-classes"; done
done

GEN="$OUT/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"
# the app keeps its own Manifest.java; aapt writes one too for the manifest's <permission>
rm -f "$GEN/com/dralania/ringtoneremix/Manifest.java"
