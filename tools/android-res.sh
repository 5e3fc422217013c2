#!/bin/bash
# Does for Maven what the Android Gradle plugin would: puts AAR classes on the class path, compiles resources
# with aapt (v1) into R.java + resources.ap_, and writes the test_config.properties Robolectric reads.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs into
# target/aars/main (compile+runtime scope) and target/aars/test (all scopes).   Usage: android-res.sh BASEDIR [TARGETDIR]
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=${2:-$BASE/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # Debian: android-framework-res (API 29)
AAPT=${AAPT:-aapt}                                                                    # Debian: aapt (v1)
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets; [ -d "$ASSETS" ] || ASSETS=

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

U=$T/aar-unpacked
rm -rf "$U" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$U" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/android" \
         "$T/generated-test-resources/robolectric/com/android/tools"

# aapt v1 rejects a few things that aapt2-built AARs contain; fix them in the unpacked copy only.
sanitize() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;                # "Found tag id where item is expected"
    s{(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;         # "Attribute "android:alpha" has already been defined"
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]*")}{$1$2}g;
  '
  # "No resource found that matches the given name (at ... with value '@id/x')": aapt v1 wants the id created
  # (@+id) before it is referred to; aapt2 does not. Make every plain @id/ reference create it.
  find "$1" -name '*.xml' ! -path '*/values*' ! -path '*/raw*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

xjar() { # unzip a jar's classes (no META-INF) into $2; unzip exits 11 when the exclusion matched nothing
  local rc=0; unzip -qq -o "$1" -x 'META-INF/*' -d "$2" >/dev/null 2>&1 || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "unzip $1 failed ($rc)" >&2; exit 1; }
}

res_args=(); pkgs=()
unpack() { # $1 aar, $2 main|test
  local aar=$1 kind=$2 name d j
  name=$(basename "$aar" .aar); d=$U/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && xjar "$d/classes.jar" "$U/classes-$kind"
  for j in "$d"/libs/*.jar; do xjar "$j" "$U/classes-$kind"; done
  if [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -n "${NO_SANITIZE:-}" ] || sanitize "$d/res"
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}

# copy AAR classes into target/classes (main) and target/test-classes (test-only AARs, e.g. androidx.test:monitor);
# remove what the previous run copied first, so a version change leaves no stale classes behind.
place() { # $1 main|test, $2 destination
  local lst=$T/android/aar-classes-$1.lst
  if [ -f "$lst" ]; then (cd "$2" && xargs -r -d '\n' rm -f < "$lst"); fi
  mkdir -p "$U/classes-$1"
  (cd "$U/classes-$1" && find . -type f) > "$lst"
  cp -a "$U/classes-$1/." "$2/"
}

shopt -s nullglob
for aar in "$T"/aars/main/*.aar; do unpack "$aar" main; done
for aar in "$T"/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" test; done
place main "$T/classes"
place test "$T/test-classes"

extra=$(IFS=:; echo "${pkgs[*]}")
cmd=("$AAPT" package -f -m
  -M "$MANIFEST"
  -S "$APP_RES" "${res_args[@]}"
  ${ASSETS:+-A "$ASSETS"}
  --auto-add-overlay
  ${extra:+--extra-packages "$extra"}
  -I "$FRAMEWORK_RES"
  -J "$T/generated-sources/r"
  -F "$T/android/resources.ap_")
printf '%q ' "${cmd[@]}" > "$T/android/aapt-command.txt"
echo "android-res: aapt package with ${#pkgs[@]} AAR res dirs (command in target/android/aapt-command.txt)"
"${cmd[@]}"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$app_pkg
PROPS
