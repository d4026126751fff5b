#!/usr/bin/env bash
# Run by the build (initialize phase). Fetches the AndroidX AARs that MainActivity uses, merges
# their classes into target/classes (the compile and test class path), and links the app's res/ with theirs through
# Debian's aapt: R.java (target/android/gen), the resource package Robolectric loads, and the
# Robolectric test config pointing at both.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=$base/target/android
aars="activity/activity:1.8.2 annotation/annotation-experimental:1.4.0 appcompat/appcompat:1.7.0
appcompat/appcompat-resources:1.7.0 coordinatorlayout/coordinatorlayout:1.2.0 core/core:1.13.0
core/core-ktx:1.13.0 arch.core/core-runtime:2.2.0 core/core-splashscreen:1.0.1
cursoradapter/cursoradapter:1.0.0 customview/customview:1.0.0 drawerlayout/drawerlayout:1.0.0
emoji2/emoji2:1.2.0 emoji2/emoji2-views-helper:1.2.0 fragment/fragment:1.5.4
interpolator/interpolator:1.0.0 lifecycle/lifecycle-livedata:2.6.1 lifecycle/lifecycle-livedata-core:2.6.1
lifecycle/lifecycle-process:2.6.1 lifecycle/lifecycle-runtime:2.6.1 lifecycle/lifecycle-viewmodel:2.6.1
lifecycle/lifecycle-viewmodel-savedstate:2.6.1 loader/loader:1.0.0 profileinstaller/profileinstaller:1.3.1
savedstate/savedstate:1.2.1 startup/startup-runtime:1.1.1 tracing/tracing:1.0.0
vectordrawable/vectordrawable:1.1.0 vectordrawable/vectordrawable-animated:1.1.0
versionedparcelable/versionedparcelable:1.1.1 viewpager/viewpager:1.0.0 test/monitor:1.8.0"
jars="androidx.annotation/annotation:1.3.0 androidx.collection/collection:1.0.0
androidx.concurrent/concurrent-futures:1.0.0 androidx.arch.core/core-common:2.2.0
androidx.lifecycle/lifecycle-common:2.6.1 com.google.guava/listenablefuture:1.0
androidx.resourceinspection/resourceinspection-annotation:1.0.1"

if [ ! -d "$out/classes" ]; then
  rm -rf "$out/unpacked" && mkdir -p "$out/fetch" "$out/unpacked"
  dep() { echo "<dependency><groupId>${1%%/*}</groupId><artifactId>${1#*/}</artifactId><version>$2</version><type>$3</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; }
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    for c in $aars; do dep "androidx.${c%:*}" "${c##*:}" aar; done
    for c in $jars; do dep "${c%:*}" "${c##*:}" jar; done
    echo '</dependencies></project>'; } > "$out/fetch/pom.xml"
  mvn -B -q -f "$out/fetch/pom.xml" dependency:copy-dependencies -DoutputDirectory="$out/lib"
  for f in "$out"/lib/*.aar; do
    d=$out/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/unpacked" -x 'META-INF/*.MF'; done
  done
  for j in "$out"/lib/*.jar; do unzip -qo "$j" -d "$out/unpacked" -x 'META-INF/*.MF'; done
  mv "$out/unpacked" "$out/classes"
fi
mkdir -p target/classes && cp -a "$out/classes/." target/classes/

# aapt v1 wants <item type="id"> for aapt2's <id> tag, and knows no API-31 framework attributes.
rm -rf "$out/res" "$out/gen" && mkdir -p "$out/res" "$out/gen"
args=() pkgs=()
for d in "$out"/aar/*/; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  r=$out/res/$(basename "$d")
  cp -r "$d/res" "$r"
  rm -rf "$r"/values-v31
  find "$r" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
  args+=(-S "$r")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" -F "$out/resources.ap_"
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valmerix.china\n' \
  "$out/resources.ap_" "$base/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
