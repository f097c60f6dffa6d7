#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt2 into the resource package Robolectric loads.
# Every resource keeps the id the committed R.java gives it (aapt2 --stable-ids).
set -euo pipefail
cd "$(dirname "$0")"
out=${1:-target}; framework=${2:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out/aapt"
# Style names are written with '_' for '.' in R.java: take the real names from res/values.
styles=$(grep -ho '<style name="[^"]*"' src/main/res/values*/*.xml 2>/dev/null | sed 's/<style name="//;s/"//' || true)
awk -v styles="$styles" '
  BEGIN { n = split(styles, s, "\n"); for (i = 1; i <= n; i++) { k = s[i]; gsub(/\./, "_", k); real[k] = s[i] } }
  /public static final class [a-z]+ \{/ { type = $5; next }
  type != "styleable" && /public static final int [A-Za-z0-9_]+=0x/ {
    split($5, kv, "="); name = kv[1]; sub(/;.*/, "", kv[2])
    if (type == "style" && name in real) name = real[name]
    print "com.app.downloadmanager:" type "/" name " = " kv[2]
  }' src/main/java/com/app/downloadmanager/R.java > "$out/aapt/stable-ids.txt"
rm -f "$out/aapt/compiled.zip"
aapt2 compile --dir src/main/res -o "$out/aapt/compiled.zip"
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --stable-ids "$out/aapt/stable-ids.txt" -A src/main/assets --auto-add-overlay \
  --java "$out/aapt/java" "$out/aapt/compiled.zip"
