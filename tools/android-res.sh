#!/usr/bin/env bash
# Build step, run by Maven (antrun) in generate-sources, after maven-dependency-plugin copied
# every AAR (transitively) to target/aars/ and the test-only ones to target/aars-test/.
#  - unpacks each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#    target/classes (test-only AARs: target/test-classes), so that they are on the class paths
#  - links the app's resources with those of every AAR and of @capacitor/android using Debian's
#    aapt (API 29 framework), producing
#   target/generated-sources/r/**/R.java   for the app package and every library package
#   target/app.ap_                          compiled resources + manifest + assets, for Robolectric
#   target/test-classes/com/android/tools/test_config.properties   (how Robolectric finds the above)
set -euo pipefail
base=$(cd "${1:?project basedir}" && pwd)
out=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
cap=$base/node_modules/@capacitor/android/capacitor/src/main

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$framework" ] || ! command -v unzip >/dev/null 2>&1; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "[android-res] installing Debian's aapt, android-framework-res and unzip"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  else
    echo "[android-res] missing tools: run 'apt-get install aapt android-framework-res unzip'" >&2
    exit 1
  fi
fi

unpack() { # $1 dir of .aar files, $2 class output dir
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$out/aar/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -Z1 "$j" | grep '^META-INF/.*\.kotlin_module$' >> "$out/aar-kotlin-modules.txt" || true
        unzip -qo "$j" -d "$2"
      fi
    done
  done
}
rm -rf "$out/aar" "$out/aar-kotlin-modules.txt"
unpack "$out/aars" "$out/classes"
unpack "$out/aars-test" "$out/test-classes"
# all classes.jar share one directory: two equal META-INF/*.kotlin_module names would hide one
# library's top-level Kotlin functions from kotlinc (none clash in this dependency set)
dups=$(sort "$out/aar-kotlin-modules.txt" | uniq -d)
if [ -n "$dups" ]; then echo "[android-res] WARNING: kotlin_module name clash: $dups" >&2; fi

manifest_pkg() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# aapt (v1, API 29) predates some things the (aapt2-built) AARs contain; patch the unpacked copies:
#  - <id name="x"/> is aapt2-only syntax: write <item type="id" name="x"/>
#  - framework attributes newer than API 29 (e.g. android:lStar, API 31, in androidx.core):
#    in a <declare-styleable>, <attr name="android:X"/> becomes a local attr "android_X", which keeps
#    the R.styleable.<Name>_android_X field that the library's code reads; a style
#    <item name="android:X"> line and an android:X="..." XML attribute are dropped.
aapt dump resources "$framework" \
  | sed -n 's/^ *spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$out/framework-attrs.txt"
shopt -s nullglob
values=("$out"/aar/*/res/values*/*.xml)
others=()
for f in "$out"/aar/*/res/*/*.xml; do case $f in */res/values*) ;; *) others+=("$f") ;; esac; done
if [ ${#values[@]} -gt 0 ]; then
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "${values[@]}"
fi
newer=$(cat "${values[@]}" "${others[@]}" /dev/null \
  | grep -ohE '(name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' \
  | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$out/framework-attrs.txt")
for a in $newer; do
  echo "[android-res] android:$a is newer than API 29: patched out of the AARs' resources"
  if [ ${#values[@]} -gt 0 ]; then
    sed -i -E -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>#g" \
      -e "/<item name=\"android:$a\"/d" "${values[@]}"
  fi
  if [ ${#others[@]} -gt 0 ]; then sed -i -E "s#[[:space:]]android:$a=\"[^\"]*\"##g" "${others[@]}"; fi
done

# -S order = precedence: the app, then Capacitor, then the AARs (alphabetically)
res_args=(-S "$base/src/main/res" -S "$cap/res")
pkgs=(com.getcapacitor.android)   # Capacitor's R package (its build.gradle namespace)
for d in "$out"/aar/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -s "$d/R.txt" ]; then pkgs+=("$(manifest_pkg "$d/AndroidManifest.xml")"); fi
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=$out/merged-assets
rm -rf "$assets" && mkdir -p "$assets"
cp -R "$cap/assets/." "$assets/"
if [ -d "$base/src/main/assets" ]; then cp -R "$base/src/main/assets/." "$assets/"; fi

# aapt (API 29) rejects foregroundServiceType values added later (health, API 34): it links a copy
# without that attribute. Robolectric reads the manifest itself (android_merged_manifest below).
mkdir -p "$out/aapt"
sed -E 's/[[:space:]]android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"

gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$out/aapt/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  -A "$assets" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/app.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=$(manifest_pkg "$base/src/main/AndroidManifest.xml")
PROPS
echo "[android-res] linked $((${#res_args[@]} / 2)) res dirs into target/app.ap_; R.java for the app and $extra"
