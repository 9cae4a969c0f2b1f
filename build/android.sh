#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): puts the AARs' classes into target/classes,
# writes each AAR package's R from its R.txt (ids only matter as unique view-tag keys at run time),
# makes the app's R and resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
T=$1; FW=$2; B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/aar-r" "$T/test-classes/com/android/tools"
: > "$T/aar-r.list"
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; fi
    done
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    out="$T/generated-sources/aar-r/$(echo "$pkg" | tr . /)"
    mkdir -p "$out" && echo "$pkg $d/R.txt $out/R.java" >> "$T/aar-r.list"
  fi
done
# One id per type and name across all packages, as a merged app build gives them.
awk '{
  pkg = $1; file = $2; out = $3; split("", body); types = ""
  while ((getline line < file) > 0) {
    split(line, a, " ")
    if (a[1] != "int" || a[2] == "styleable") continue
    key = a[2] "/" a[3]
    if (!(key in id)) id[key] = ++n
    if (!(a[2] in body)) types = types " " a[2]
    body[a[2]] = body[a[2]] "        public static final int " a[3] " = " (2113929216 + id[key]) ";\n"
  }
  close(file)
  printf "package %s;\n\npublic final class R {\n", pkg > out
  k = split(types, t, " ")
  for (i = 1; i <= k; i++) printf "    public static final class %s {\n%s    }\n", t[i], body[t[i]] > out
  print "}" > out
  close(out)
}' "$T/aar-r.list"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" \
  -A "$B/src/main/assets" -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages com.evrelio.amap:com.github.alrador.on_map -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
CFG
