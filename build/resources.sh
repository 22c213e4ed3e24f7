#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, links the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_, generates R (app and libraries) and BuildConfig, and
# puts each AAR's classes on the class path by unpacking them into target/classes.
# Usage: build/resources.sh TARGET_DIR VERSION_CODE VERSION_NAME FRAMEWORK_RES
set -euo pipefail
target=$(realpath "$1") code=$2 name=$3 framework=$4
gen=$target/generated-sources/r
mkdir -p "$gen/com/dorbenia/webcloner" "$target/classes"
res=(-S src/main/res)
pkgs=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  # aapt v1 knows <item type="id"> but not the newer <id> tag some AARs use.
  [ -d "$aar/res" ] && find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # androidx.activity keeps its R in src/main/java; its ids are pinned in public.xml.
  [ -n "$pkg" ] && [ "$pkg" != androidx.activity ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  --version-code "$code" --version-name "$name" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
cat > "$gen/com/dorbenia/webcloner/BuildConfig.java" <<JAVA
package com.dorbenia.webcloner;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dorbenia.webcloner";
    public static final int VERSION_CODE = $code;
    public static final String VERSION_NAME = "$name";
}
JAVA
