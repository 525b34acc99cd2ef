#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aars (their classes into target/classes), builds the C stand-ins of stubs/native, links
# the resources with Debian's aapt into target/resources.ap_ and the R classes, and tells
# Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/generated-assets

res_args=()
packages=tv.miroro.recordsdk
for aar in $T/aars/*.aar; do
	dir=$T/aar-x/$(basename "$aar" .aar)
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && { unzip -qo "$jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
		done
		touch "$dir"
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
		packages="$packages:$pkg"
	fi
done

# C stand-ins: stubs/native/<name>.c becomes lib<name>.so on java.library.path; csfun is packed
# into the assets, from where FuncSoManager copies and loads it.
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for src in stubs/native/*.c; do
	[ -f "$src" ] || continue
	name=$(basename "$src" .c)
	out=$T/native/lib$name.so
	[ "$name" = csfun ] && out=$T/generated-assets/lib$name.so
	if [ ! -f "$out" ] || [ "$src" -nt "$out" ]; then
		gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$out" "$src"
	fi
done

aapt package -f -m --auto-add-overlay --non-constant-id -0 so \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-A src/main/assets -A $T/generated-assets \
	-I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$packages" \
	-F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenranex.tcg
EOF
