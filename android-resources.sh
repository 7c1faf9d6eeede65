# Run by Maven (exec-maven-plugin) from the project's root: unpacks the AARs, links the app's and
# their resources with Debian's aapt into R.java and target/app.ap_, and points Robolectric at it.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/tmp
RES=""
PACKAGES=""
for aar in $T/aar/*.aar $T/test-aar/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir
    unzip -qo $aar -d $dir
    case $aar in
        $T/test-aar/*) classes=$T/test-classes ;;
        *) classes=$T/classes
           [ -d $dir/res ] && RES="$RES -S $dir/res"
           PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)" ;;
    esac
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $classes
done
aapt package -f -m --auto-add-overlay --extra-packages ${PACKAGES#:} \
    -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
