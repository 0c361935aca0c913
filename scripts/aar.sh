#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, res/ for aapt)
# and runs Debian's aapt once to make R for the app and for each library that has resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; ex=$t/aar-x
rm -rf "$ex" $t/stubnet/ready; mkdir -p "$ex" $t/classes $t/test-classes $t/generated-sources/r
res=(); pk=()
for scope in main test; do
  for a in $t/aars/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=$ex/$(basename "$a" .aar); out=$t/classes; [ $scope = test ] && out=$t/test-classes
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*' 2>/dev/null; done
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
