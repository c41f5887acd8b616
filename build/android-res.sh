#!/usr/bin/env bash
# Resource step (run by Maven at initialize): unpacks the AARs copied to $T/aars, runs aapt over the app's and the
# AARs' res/, and writes tv.vhx.R (final constants), one R class per library package and $T/android/resources.ap_.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/android" "$T/classes" "$T/test-classes"

unpack() { # aar, class output folder
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars-test/*.aar; do
  [ -e "$a" ] && [ ! -e "$T/aars/$(basename "$a")" ] && unpack "$a" "$T/test-classes"
done

# kotlinc 1.9 can't read module files of metadata newer than 2.0 (room-rxjava2 2.8.x)
for m in "$T"/classes/META-INF/*.kotlin_module; do
  [ -f "$m" ] || continue
  read -r _ major minor _ < <(od -An -tu4 --endian=big -N16 "$m")
  if [ "$major" -gt 2 ] || { [ "$major" -eq 2 ] && [ "$minor" -gt 0 ]; }; then rm -f "$m"; fi
done

S=(-S src/main/res)
for r in "$T"/aar/*/res; do [ -n "$(ls -A "$r")" ] && S+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" \
  -J "$GEN" -F "$T/android/resources.ap_" --output-text-symbols "$T/android" "${S[@]}"

# library R classes: each AAR's symbols with the app's values
for d in "$T"/aar/*; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && [ "$p" != tv.vhx ] && cat "$d/R.txt" >> "$T/aar/$p.rtxt"
done
for f in "$T"/aar/*.rtxt; do
  [ -e "$f" ] || continue
  p=$(basename "$f" .rtxt); o=$GEN/${p//.//}; mkdir -p "$o"
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    { k = $2 " " $3; if (!(k in val) || seen[k]++) next
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
          print "}" }' "$T/android/R.txt" "$f" > "$o/R.java"
done
