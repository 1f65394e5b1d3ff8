#!/usr/bin/env bash
# Unpack the AARs Maven resolved, compile resources with Debian's aapt (R.java + resource apk),
# and point Robolectric at the result. Called by exec-maven-plugin in generate-sources.
# usage: android-res.sh BASEDIR BUILDDIR [EXTRA_R_PACKAGES colon-separated]
set -euo pipefail
B=$1; T=$2; EXTRA=${3:-}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
MANIFEST=$B/src/main/AndroidManifest.xml
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"; mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
pkgof() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
APP_PKG=$(pkgof "$MANIFEST")
# $1 = aar, $2 = where its classes go; prints the unpacked dir
unpack() {
  local d="$T/aar/$(basename "$1" .aar)" j
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d/cls"; done
  rm -rf "$d/cls/META-INF"; find "$d/cls" -name module-info.class -delete 2>/dev/null || true
  [ -d "$d/cls" ] && cp -r "$d/cls/." "$2/"
  echo "$d"
}
read -r -a MAIN <<< "$(tr ':' ' ' < "$T/aars-main.txt")"
read -r -a ALL <<< "$(tr ':' ' ' < "$T/aars-test.txt")"
RES=(-S "$B/src/main/res"); ASSETS=(); PKGS=()
[ -d "$B/src/main/assets" ] && ASSETS+=(-A "$B/src/main/assets")
for a in "${MAIN[@]}"; do               # main AARs: classes -> target/classes, res -> aapt (in pom order)
  d=$(unpack "$a" "$T/classes")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES+=(-S "$d/res")
  [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && ASSETS+=(-A "$d/assets")
  PKGS+=("$(pkgof "$d/AndroidManifest.xml")")
done
for a in "${ALL[@]}"; do                # test-only AARs (androidx.test:monitor, ...): classes -> target/test-classes
  [[ " ${MAIN[*]} " == *" $a "* ]] || unpack "$a" "$T/test-classes" >/dev/null
done
[ -n "$EXTRA" ] && PKGS+=(${EXTRA//:/ })
EXTRA_PKGS=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA_PKGS"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
