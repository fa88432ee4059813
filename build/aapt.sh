#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AndroidX AARs that Maven copied, puts their classes on the
# class paths, and links the app's resources with theirs into target/resources.ap_ with Debian's aapt.
# Usage: aapt.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; fw=$3
aar=$target/aar; gen=$target/generated-sources/r
mkdir -p "$aar/x" "$target/classes" "$target/test-classes" "$gen"

# Unpack each AAR once; main AARs' classes go to target/classes, test-only ones' to target/test-classes.
for f in "$aar"/all/*.aar; do
  n=$(basename "$f" .aar); d=$aar/x/$n
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    # aapt v1 wants <item type="id"> where AAR values files have a bare <id>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  out=$target/test-classes; [ -f "$aar/main/$n.aar" ] && out=$target/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"; done
done

# core >= 1.9 declares android:lStar (API 31), which Debian's framework-res.apk lacks: a tiny second framework
# apk that declares it under its real id.
lstar=$aar/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$fw" -F "$lstar/lstar.apk"
fi

res=(-S "$base/src/main/res"); pkgs=()
for f in "$aar"/main/*.aar; do
  d=$aar/x/$(basename "$f" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" -I "$lstar/lstar.apk" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra" 2>&1 \
  | grep -v 'entry count inconsistent' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
# The app's own R.java is committed with its ids pinned by res/values/public.xml.
rm -f "$gen/hu/dradatec/app/R.java"
