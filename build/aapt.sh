#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars (their classes into target/classes), then runs
# Debian's aapt (v1) over the app's manifest, res and assets with the AARs' res as overlays: writes
# R for the app and for each library package, the resource apk, and the test_config.properties
# through which Robolectric finds them.
set -euo pipefail
target=$1
framework=$2
main=$(cd "$(dirname "$0")/.." && pwd)/src/main
res=()
mkdir -p "$target/classes"
for file in "$target"/aars/*.aar; do
	dir=$target/aar/$(basename "$file" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$file" && cd "$target/classes" && jar xf "$dir/classes.jar")
	fi
done
packages=()
for aar in "$target"/aar/*/; do
	if [ -d "$aar/res" ]; then
		res+=(-S "$aar/res")
	fi
	if [ -s "$aar/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
	fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
	-A "$main/assets" -I "$framework" -J "$target/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
PROPS
