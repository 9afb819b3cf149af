#!/bin/sh
# Does here what Android's Gradle plugin does for the app: fetches the AndroidX and Cordova libraries that Capacitor
# uses (AARs, which Maven puts on no class path) without their clashing transitive versions, unpacks their classes into
# target/classes (test AARs into target/test-classes), and links every resource and asset with Debian's aapt into
# target/app.apk, with the R classes of Capacitor and each library. Robolectric reads that apk.
set -e
T=$PWD/target L=$T/libs C=node_modules/@capacitor/android/capacitor/src/main
[ -d $C ] || npm ci
mkdir -p $L $T/classes $T/test-classes/com/android/tools $T/assets
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
while read -r g a v t; do
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done <<EOF
androidx.activity activity 1.9.2
androidx.annotation annotation-experimental 1.4.1
androidx.appcompat appcompat 1.7.0
androidx.appcompat appcompat-resources 1.7.0
androidx.arch.core core-runtime 2.2.0
androidx.coordinatorlayout coordinatorlayout 1.2.0
androidx.core core 1.15.0
androidx.cursoradapter cursoradapter 1.0.0
androidx.customview customview 1.0.0
androidx.drawerlayout drawerlayout 1.0.0
androidx.emoji2 emoji2 1.3.0
androidx.emoji2 emoji2-views-helper 1.3.0
androidx.fragment fragment 1.8.4
androidx.interpolator interpolator 1.0.0
androidx.lifecycle lifecycle-livedata 2.6.2
androidx.lifecycle lifecycle-livedata-core 2.6.2
androidx.lifecycle lifecycle-process 2.6.2
androidx.lifecycle lifecycle-runtime 2.6.2
androidx.lifecycle lifecycle-viewmodel 2.6.2
androidx.lifecycle lifecycle-viewmodel-savedstate 2.6.2
androidx.loader loader 1.0.0
androidx.profileinstaller profileinstaller 1.3.1
androidx.savedstate savedstate 1.2.1
androidx.startup startup-runtime 1.1.1
androidx.tracing tracing 1.2.0
androidx.vectordrawable vectordrawable 1.1.0
androidx.vectordrawable vectordrawable-animated 1.1.0
androidx.versionedparcelable versionedparcelable 1.1.1
androidx.viewpager viewpager 1.0.0
androidx.webkit webkit 1.12.1
org.apache.cordova framework 10.1.1
androidx.test monitor 1.8.0
androidx.test.espresso espresso-idling-resource 3.7.0
androidx.annotation annotation-jvm 1.8.1 jar
androidx.arch.core core-common 2.2.0 jar
androidx.collection collection-jvm 1.4.2 jar
androidx.concurrent concurrent-futures 1.1.0 jar
androidx.lifecycle lifecycle-common 2.6.2 jar
androidx.resourceinspection resourceinspection-annotation 1.0.1 jar
com.google.guava listenablefuture 1.0 jar
org.jetbrains.kotlin kotlin-stdlib 1.8.22 jar
org.jetbrains.kotlinx kotlinx-coroutines-core-jvm 1.6.4 jar
org.jetbrains.kotlinx kotlinx-coroutines-android 1.6.4 jar
EOF
echo '</dependencies></project>'; } > $T/libs.xml
mvn -B -q -f $T/libs.xml dependency:copy-dependencies -DoutputDirectory=$L
for f in $L/*.jar; do unzip -qqo $f -x 'META-INF/*' -d $T/classes; done
S= P=
for f in $L/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qqo $f -d $d
  case $f in */monitor-*|*/espresso-*) o=test-classes;; *) o=classes;; esac
  unzip -qqo $d/classes.jar -x 'META-INF/*' -d $T/$o
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  S="$S -S $d/res"
  [ -f $d/res/values/values.xml ] || continue
  sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' $d/res/values/values.xml
done
cp -r src/main/assets/. $C/assets/. $T/assets/
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $C/res $S -A $T/assets -F $T/app.apk -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
echo android_resource_apk=$T/app.apk > $T/test-classes/com/android/tools/test_config.properties
