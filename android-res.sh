#!/usr/bin/env bash
# Build step run by the pom: unpacks the support library's AARs (compile scope into
# target/classes, Robolectric's test-scope ones into target/test-classes), then has Debian's aapt
# make R and the resource apk that Robolectric reads, from the app's res and the AARs' res.
set -euo pipefail
t=target
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  done
done
res=()
for r in $t/aar/main/*/res; do
  [ -z "$(ls -A "$r")" ] || res+=(-S "$r")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J $t/generated-sources/r -F $t/resources.ap_
