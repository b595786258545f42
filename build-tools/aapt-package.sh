#!/usr/bin/env bash
# Extracts the AARs, then compiles the app's resources plus every unpacked AAR's res/ with Debian's aapt (v10)
# against the API 29 framework-res.apk. Produces:
#   target/generated-sources/aapt/**/R.java   (app package + one R per library package)
#   target/resources.ap_                       (resource apk that Robolectric loads)
# Usage: aapt-package.sh <basedir> <builddir> <app-package>
set -euo pipefail
BASE="$1"; OUT="$2"; APP_PKG="$3"
AAPT="${AAPT:-aapt}"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

AARS="$OUT/aars"
GEN="$OUT/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN" "$AARS"

# 1. extract each AAR copied by maven-dependency-plugin (target/aar-files/*.aar) into target/aars/<name>/
for f in "$OUT"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$AARS/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # aapt 1 does not know the <id name=".."/> shorthand that newer AGP writes into values.xml
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
done

# Old com.android.support AARs (pulled in by ucrop) are class-path only: their attrs clash with
# androidx.appcompat's ("already defined with incompatible format").
SKIP_RES_RE='^(appcompat-v7|support-.*|animated-vector-drawable)-[0-9.]+$'

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d="${d%/}"
  [[ "$(basename "$d")" =~ $SKIP_RES_RE ]] && continue
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
# the project's own library packages whose R the code imports
pkgs+=(de.pelrivo.webapp.library com.pelrivo.automotiveutils de.pelrivo.chromecast)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${res_args[@]}" "${asset_args[@]}" \
  --custom-package "$APP_PKG" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

