#!/bin/bash
# Does for the build what Maven can't (see shared BUILD-NOTES): puts the AARs' classes on the class
# path, unpacks the page-indicator and pull-to-refresh apklibs, makes R and the resource package with
# aapt, and builds the stand-in native core libraries. Run by the pom in generate-sources; argument:
# framework-res.apk.
set -e
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar $T/aar-test-classes $T/vpi $T/ptr $T/generated-sources/r $T/aapt $T/native
mkdir -p $T/aar $T/aar-test-classes $T/classes $T/generated-sources/r $T/aapt $T/native

# unpack AAR $1 into $T/aar/<name>, then its classes into $2
unpack() {
	local d=$T/aar/$(basename "$1" .aar)
	unzip -qo "$1" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$2"
	done
	rm -rf "$2/META-INF"
}
for a in $(find $T/aars/main -name '*.aar'); do unpack "$a" $T/classes; done
for a in $(find $T/aars/test -name '*.aar'); do unpack "$a" $T/aar-test-classes; done

unzip -qo "$(find $T/aars/main -path '*viewpagerindicator*' -name '*.apklib')" -d $T/vpi
# its private method clashes with one that android-all exposes
sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' $T/vpi/src/com/viewpagerindicator/IcsLinearLayout.java
unzip -qo "$(find $T/aars/main -path '*pulltorefresh*' -name '*.apklib')" -d $T/ptr
# its web views use FloatMath, which android-all no longer has (the app uses the list and the grid)
rm $T/ptr/src/com/handmark/pulltorefresh/library/PullToRefreshWebView.java \
	$T/ptr/src/com/handmark/pulltorefresh/library/extras/PullToRefreshWebView2.java

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/vpi/res \
	-S $T/ptr/res -S $T/aar/support-compat-28.0.0/res -S $T/aar/support-media-compat-28.0.0/res \
	-S $T/aar/coordinatorlayout-28.0.0/res \
	--extra-packages com.viewpagerindicator:com.handmark.pulltorefresh.library:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
	-I "$1" -J $T/generated-sources/r -F $T/aapt/resources.ap_

for lib in AudioCoder VideoCoder AudioEngine RenvivoNetwork RenvivoCore; do
	gcc -shared -fPIC -o $T/native/lib$lib.so stubs/native/core.c
done
