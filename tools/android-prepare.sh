#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, makes R.java and the resources APK with Debian's aapt, and writes the config that
# tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
# Classes left by an earlier build (Hilt's aggregated deps among them) would confuse kapt.
rm -rf "$T/aar-x" "$T/generated-sources" "$T/classes" "$T/test-classes" "$T/kaptStubs" "$T/kapt-classes"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # <aar> <classes dir>
  local d="$T/aar-x/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
rm -rf "$T"/classes/module-info.class "$T"/classes/META-INF/versions

# Library resources and the packages whose R classes the libraries load at run time.
res=(); pkgs=()
for a in "$T"/aars/main/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 doesn't know the <id name="x"/> tag.
  { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
  # android:lStar is API 31, past the API 29 framework-res.apk: androidx.core's styleable, which names
  # it, is the project's own class (src/main/java), so the generated one is dropped below anyway.
  sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml" 2>/dev/null || true
  res+=(-S "$d/res")
done
# Test resources (src/test/res) go in the same resources APK, after the app's own.
[ -d src/test/res ] && res+=(-S src/test/res)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.dorvivio.apptv$' | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# androidx.core.R$styleable is the project's own class (src/main/java): drop the generated one.
python3 - "$T/generated-sources/r/androidx/core/R.java" <<'PY'
import re, sys
p = sys.argv[1]; t = open(p).read()
open(p, "w").write(re.sub(r"public static final class styleable \{.*?\n    \};?\n", "", t, flags=re.S))
PY

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dorvivio.apptv
PROPS
