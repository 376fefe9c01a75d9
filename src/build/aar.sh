#!/bin/bash
# Maven puts no AAR on a class path: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes and links src/main/res with their
# resources into R (target/generated-sources/r) and target/resources.apk (for Robolectric).
set -e
cd "$(dirname "$0")/../.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    (cd target/classes && jar xf "../../$dir/classes.jar" && rm -rf META-INF)
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only as <item type="id">
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
