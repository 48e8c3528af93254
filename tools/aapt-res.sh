#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
# In : target/aar/{main,test}.txt  (AAR paths, written by dependency:build-classpath)
#      $1 = framework to link against (-I): Debian's framework-res.apk
# Out: target/classes/**            classes.jar (+ libs/*.jar) of every main AAR
#      target/test-classes/**       same for test-only AARs (androidx.test:monitor)
#      target/generated-sources/aapt/**/R.java   app package + every AAR package
#      target/aapt/resources.ap_    compiled resources and assets for Robolectric
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
FRAMEWORK=${1:?framework-res.apk path}
ROOT=$PWD T=$PWD/target
OUT=$T/aapt GEN=$T/generated-sources/aapt STAMP=$T/aapt/.stamp
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

# up to date? (warm builds)
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$T/aar/main.txt" "$T/aar/test.txt" "$0" -newer "$STAMP" | head -1)" ]; then
  exit 0
fi
rm -rf "$OUT" "$GEN" "$T/aar/x"; mkdir -p "$OUT/res" "$GEN" "$T/classes" "$T/test-classes"

unpack() { # $1 list file, $2 classes dest
  tr ':' '\n' < "$1" | while read -r a || [ -n "$a" ]; do
    [ -n "$a" ] || continue
    d=$T/aar/x/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    echo "$d"
  done
}
unpack "$T/aar/test.txt" "$T/test-classes" >/dev/null
mapfile -t dirs < <(unpack "$T/aar/main.txt" "$T/classes")

res_args=(-S "$ROOT/src/main/res") pkgs=()
for d in "${dirs[@]}"; do
  n=$(basename "$d")
  # an AAR's code reads <package>.R, so aapt must generate that R too
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$OUT/res/$n"
    # aapt v1 does not know the <id name=".."/> shorthand
    find "$OUT/res/$n" -path '*/values*' -name '*.xml' -exec \
      sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res_args+=(-S "$OUT/res/$n")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${#dirs[@]} AARs, R for $extra" > "$OUT/extra-packages.txt"

aapt package -f -m --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.suite3d.mirror.demo
EOP
touch "$STAMP"
