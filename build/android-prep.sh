#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Called by exec-maven-plugin in generate-sources:
#   android-prep.sh <basedir> <target dir> <app package> [excluded source files]
# Needs: Debian's aapt + android-framework-res (apt-get install -y aapt android-framework-res), a JDK (jar).
# Input : <target>/aar/main/*.aar (compile+runtime AARs), <target>/aar/all/*.aar (also test-only AARs),
#         both copied there by maven-dependency-plugin copy-dependencies.
# Output: <target>/classes            <- classes.jar (+ libs/*.jar) of every main AAR
#         <target>/test-classes       <- classes.jar of every test-only AAR (androidx.test:monitor ...)
#         <target>/generated-sources/aapt/**/R.java   app R + one R per library package
#         <target>/aapt/resources.ap_ resource apk for Robolectric
#         <target>/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; EXCLUDED=${4:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

EXP=$OUT/aar/exploded
GEN=$OUT/generated-sources/aapt
rm -rf "$EXP" "$GEN" "$OUT/aapt"
mkdir -p "$EXP" "$GEN" "$OUT/aapt" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# unzip is much faster than one `jar` JVM per archive; jar (from the JDK) is the fallback
unpack() { # unpack <archive> <dest dir>
  if command -v unzip >/dev/null; then unzip -qqo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

res_args=()
pkgs=()
for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$EXP/$name
  mkdir -p "$dir"
  unpack "$aar" "$dir"
  if [ -f "$OUT/aar/main/$name.aar" ]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unpack "$j" "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  # the support library is there for Glide 3's classes only; its resources clash with androidx's
  case $name in support-*) rm -rf "$dir/res" "$dir/R.txt" ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know the <id name="x"/> short form that aapt2-built AARs use
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is newer than Debian's framework-res: a local attr keeps the R field name
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # a library whose R.txt is not empty reads <its package>.R at run time
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

# app res first: the first -S wins; library res dirs are overlays (--auto-add-overlay)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/aapt/resources.ap_"

# kotlin-android-extensions, rewritten for the unshaded compiler that kotlin-maven-plugin runs
T=$OUT/kotlin-tools
java -cp "$T/asm.jar:$T/asm-commons.jar:$T/asm-tree.jar" "$BASE/build/Unshade.java" \
  "$T/kotlin-android-extensions.jar" "$T/kotlin-android-extensions-unshaded.jar"

# the app's sources less the files not in the build yet
rm -rf "$OUT/app-src"; cp -r "$BASE/src/main/java" "$OUT/app-src"
for f in $EXCLUDED; do rm -f "$OUT/app-src/${PKG//.//}/$f"; done

# Robolectric's "build system API": read from the test class path
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/aapt/resources.ap_
android_custom_package=$PKG
EOF
echo "android-prep: $(ls "$OUT"/aar/all/*.aar | wc -l) AARs, R for $PKG + ${#pkgs[@]} library packages"
