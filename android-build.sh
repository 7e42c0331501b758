#!/usr/bin/env bash
# Android's part of the Maven build, run by antrun in generate-sources:
# unpacks the AARs that dependency:copy-dependencies put into target/aar (main ones into
# target/classes, test ones into target/test-classes), links the resources with Debian's aapt
# into R classes and resources.ap_, and writes the test_config.properties that Robolectric reads.
# Arguments: Capacitor's src/main directory, the build directory (target).
set -euo pipefail
capacitor=$1
target=$2
app=$PWD/src/main
entpackt=$target/aar/entpackt
rm -rf "$entpackt" "$target/assets" "$target/generated-sources/r"
mkdir -p "$entpackt" "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"

ressourcen=(-S "$app/res" -S "$capacitor/res")
pakete=com.getcapacitor.android
for art in main test; do
    ziel=$target/classes
    [ "$art" = test ] && ziel=$target/test-classes
    for aar in "$target/aar/$art"/*.aar; do
        [ -e "$aar" ] || continue
        ordner=$entpackt/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$ordner"
        for jar in "$ordner"/classes.jar "$ordner"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$ziel" -x 'META-INF/*'
        done
        if [ "$art" = main ] && [ -d "$ordner/res" ]; then
            # aapt 1 (API 29) knows neither <id name="X"/> in values nor the attribute android:lStar.
            find "$ordner/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
            ressourcen+=(-S "$ordner/res")
            pakete+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ordner/AndroidManifest.xml" | head -n 1)
        fi
    done
done

cp -r "$capacitor/assets/." "$app/assets/." "$target/assets/"

aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" "${ressourcen[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pakete" \
    -J "$target/generated-sources/r" -A "$target/assets" -F "$target/resources.ap_"
# src/main/java/com/zenletra/app/R.java stays the app's only R.
rm -f "$target/generated-sources/r/com/zenletra/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenletra.app
EOF
