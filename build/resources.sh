#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes where kotlinc, javac and surefire see them, and
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_,
# with the libraries' R classes in target/generated-sources/r. The checked-in R.java stays the
# app's R class; src/main/res/values/public.xml keeps its ids.
set -euo pipefail
aars=target/aar
gen=target/generated-sources/r
rm -rf "$gen" "$aars/unpacked"
mkdir -p "$gen" target/classes target/test-classes
res_args=()
packages=()
unpack() { # aar, folder its classes go to
    local dir="$aars/unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ] && [ "$2" = target/classes ]; then
        # aapt v1 reads neither <id name="x"/> in values files nor core's android:lStar attribute.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    fi
}
for aar in "$aars"/main/*.aar; do unpack "$aar" target/classes; done
for aar in "$aars"/test/*.aar; do [ -f "$aar" ] && unpack "$aar" target/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
rm -f "$gen/ru/brasaren/jacebook/app/R.java"
# ContextCompat reads ColorStateListItem_android_lStar, dropped above: give it lStar's index.
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs -r sed -i \
    's/^\(\s*public static final int \)ColorStateListItem_lStar\(\s*=\s*[0-9]*;\)/&\n\1ColorStateListItem_android_lStar\2/'
