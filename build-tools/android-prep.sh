#!/usr/bin/env bash
# Build step (run by pom.xml): unpacks the AARs Maven copied to target/aars, puts their classes on the
# class paths, makes their res/ linkable by Debian's aapt (v1), links every resource into one apk with
# R classes for the app and each library, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/app-src"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  dest=$T/classes
  case "$name" in monitor-*) dest=$T/test-classes ;; esac
  if [ -f "$x/classes.jar" ]; then
    unzip -q -o "$x/classes.jar" -x 'META-INF/*' 'module-info.class' -d "$dest" 2>/dev/null
    # Kotlin finds a library's top-level functions (core-ktx's toUri, ...) through its module file.
    unzip -q -o "$x/classes.jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    r=$T/aar-res/$name
    cp -r "$x/res" "$r"
    find "$r" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v([3-9][0-9]|[1-9][0-9]{2})(-.*)?$' -exec rm -rf {} +
    find "$r" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<macro /d' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    find "$r" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$r")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p src/main/assets
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/app.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# aapt v1 drops android:lStar, which androidx.core reads on API 31+: give its index under that name too.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | xargs -r sed -i -E \
  's#^(\s*public static final int )ColorStateListItem_lStar( ?= ?[0-9]+;)#&\n\1ColorStateListItem_android_lStar\2#'

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.myapplication
PROPS
