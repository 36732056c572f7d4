#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res/ for aapt),
# then makes R (package ru.caldebex.game, plus an R for each library package that extends it)
# and target/resources.ap_, the resource apk Robolectric reads, with Debian's aapt.
set -euo pipefail
base=$1
t=$base/target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes"
res=()
pkgs=()
for aar in "$t"/aars/*/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  # unzip exits 1 on a warning only, such as an empty classes.jar.
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$t/classes" || [ $? -eq 1 ]; }; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt 1 rejects <id name=".."/>, a second format= on android: attrs and forward @id/ refs.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --custom-package ru.caldebex.game -F "$t/resources.ap_"
r=$gen/ru/caldebex/game/R.java
sed -i 's/public static final class/public static class/' "$r"
types=$(sed -n 's/.*public static class \([a-z_]*\).*/\1/p' "$r")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = ru.caldebex.game ] && continue
  mkdir -p "$gen/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for ty in $types; do echo "  public static class $ty extends ru.caldebex.game.R.$ty {}"; done
    echo "}"; } > "$gen/${p//.//}/R.java"
done
