#!/usr/bin/env bash
# Called by pom.xml (generate-sources) after copy-dependencies has put the AARs in target/aar/<scope>.
# Unpacks each AAR's classes (test-scope ones into target/test-classes), links the app's, Capacitor's
# and the AARs' resources with aapt v1 into target/resources.ap_ and writes R for the library packages.
set -euo pipefail
fw=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/lstar $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/lstar/res/values $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); x=$t/aar-x/$name
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d $dest > /dev/null; done
  if [ -d "$x/res" ] && [ "$scope" != test ]; then
    # aapt v1 rejects <id name="x"/>: the long form means the same.
    find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$x/res")
    pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$pkg" = androidx.viewpager ] || pkgs+=("$pkg")
  fi
done
# framework-res.apk (API 29) lacks android:lStar (API 31), which androidx.core's styleables use.
cat > $t/lstar/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > $t/lstar/res/values/lstar.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw -I $t/lstar/lstar.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_ 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
