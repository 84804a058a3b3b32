#!/usr/bin/env bash
# Unpacks the Support Library AARs that Maven copied into target/aars (classes into target/classes for
# main, target/test-classes for the test side) and runs Debian's aapt over our res with theirs: it makes R
# for the app and each library package, and target/resources.ap_ (with our assets) for Robolectric.
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 aar dir, $2 classes dir; an AAR that the main side has is left to it
	find "$1" -name '*.aar' | sort | while read -r aar; do
		[ "$1" != "$target/aars/main" ] && [ -f "$target/aars/main/${aar#$1/}" ] && continue
		dir="$target/aar/$(dirname "${aar#$1/}")"
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		fi
		mkdir -p "$2"
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			# exit 11: the jar holds nothing outside META-INF
			[ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
		done
		echo "$dir"
	done
}
main_aars=$(unpack "$target/aars/main" "$target/classes")
[ -d "$target/aars/test" ] && unpack "$target/aars/test" "$target/test-classes" >/dev/null
res_args=() packages=()
for dir in $main_aars; do
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
mkdir -p "$target/generated-sources/r" "$base/src/main/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
	-S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
	--extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
