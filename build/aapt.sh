#!/usr/bin/env bash
# Unpacks each AAR of target/aars.txt into target/aar/<name>/ and its classes into target/aar-classes,
# then one aapt call makes the .ap_ that Robolectric reads, com.book.fiction.R and the R of every
# other package that the code or an AAR imports. Each AAR's res/ is copied with its <id name=".."/>
# lines rewritten to the <item type="id"> form that Debian's aapt 1 accepts.
set -euo pipefail
framework="$1"
t="${2:-target}"
mkdir -p "$t/aar" "$t/classes" "$t/aar-classes"
tr ':' '\n' < "$t/aars.txt" | while read -r f; do
  [ -n "$f" ] || continue
  name=$(basename "$f" .aar)
  d="$t/aar/$name"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -x "META-INF/MANIFEST.MF" "META-INF/*.SF" "META-INF/*.RSA" -d "$t/aar-classes"; fi
    done
  fi
done
# javac, the tests and ./start take them from target/classes; kotlinc from target/aar-classes (see pom.xml)
cp -r "$t/aar-classes/." "$t/classes/"
rm -rf "$t/aapt-res" "$t/generated-sources/r"
mkdir -p "$t/aapt-res" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=(com.sysato.comic com.bravovio.community com.bravovio.ad.admob com.sysato.tv.phonepaysdk)
for d in "$t"/aar/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$t/aapt-res/$name"
    find "$t/aapt-res/$name" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[^>]*>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$t/aapt-res/$name")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1 || true)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/app.ap_" --extra-packages "$extra"
