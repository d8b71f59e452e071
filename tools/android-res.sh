#!/bin/sh
# Called by pom.xml (generate-sources): unpacks each AAR among the dependencies (classes.jar, libs/, res/,
# manifest), puts their classes on the class path, and runs Debian's aapt to make R and the resource package.
# Usage: android-res.sh BUILD_DIR CLASSES_DIR FRAMEWORK_RES DEPENDENCY_FILES(colon separated)
set -e
build=$1; classes=$2; framework=$3
for f in $(echo "$4" | tr ':' ' '); do
    case $f in *.aar)
        d=$build/aars/$(basename "$f" .aar)
        unzip -qqo "$f" 'assets/*' -d "$build" 2>/dev/null || true
        [ -d "$d" ] && continue
        mkdir -p "$d"
        unzip -qqo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' -d "$classes" 2>/dev/null || true; fi
        done
        # aapt 1 reads neither <id> nor a format on android: attributes in a styleable
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' {} +
        fi;;
    esac
done
res=''; packages=''
for d in "$build"/aars/*; do
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
    $([ -d "$build/assets" ] && echo "-A $build/assets") -I "$framework" -J "$build/generated-sources/r" -F "$build/resources.ap_" --extra-packages "${packages#:}"
