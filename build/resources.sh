#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): unpacks the libraries that maven-dependency-plugin copied into
# target/libs, their classes into target/classes and each AAR into target/aar/<name>, then compiles
# the app's, Capacitor's and the AARs' resources with Debian's aapt against framework-res.apk into
# target/resources.ap_, with the R classes of Capacitor and each library package in target/gen.
# The committed R classes of com.dralerex.app and androidx.coordinatorlayout are kept
# (res/values/public.xml pins their ids).
set -euo pipefail
capacitor=$1
out=target
rm -rf "$out/aar" "$out/gen" "$out/lstar"
mkdir -p "$out/aar" "$out/gen" "$out/classes" "$out/lstar/res/values"
res=(-S src/main/res -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
for lib in "$out"/libs/*; do
  case $lib in
    *.jar) unzip -qo "$lib" -d "$out/classes" ;;
    *.aar)
      dir=$out/aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
      done
      if [ -d "$dir/res" ]; then
        # aapt1 can't read aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      fi ;;
  esac
done
# framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core declares: a second
# framework package declares it at its real id.
echo '<manifest package="android"/>' > "$out/lstar/AndroidManifest.xml"
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' \
  > "$out/lstar/res/values/values.xml"
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar.apk"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$out/lstar.apk" "${res[@]}" \
  -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$packages"
rm "$out/gen/com/dralerex/app/R.java" "$out/gen/androidx/coordinatorlayout/R.java"
