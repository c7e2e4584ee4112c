#!/bin/sh
# Stand-in for the Eclipse product that running an installed profile starts (the native Eclipse
# launcher and the platform behind it): a host program that is not rebuilt here. Installing a
# profile copies this script into the install folder as "launcher". Like the Eclipse launcher, it
# takes the launch arguments from the launcher configuration file beside it (its own name plus
# ".ini", e.g. launcher.ini; one argument per line) and then those on its command line. It prints the profile it belongs to,
# the profile's units and the arguments, and ends.

dir=$(cd "$(dirname "$0")" && pwd)
echo "launcher: started in $dir"

profile="$dir/profile.xml"
if [ -f "$profile" ]; then
	echo "profile: $(sed -n 's/.*<profile id="\([^"]*\)".*/\1/p' "$profile" | head -n 1)"
	grep '<unit ' "$profile" | while IFS= read -r line; do
		id=$(echo "$line" | sed 's/.* id="\([^"]*\)".*/\1/')
		version=$(echo "$line" | sed 's/.* version="\([^"]*\)".*/\1/')
		echo "unit: $id $version"
	done
else
	echo "profile: none"
fi

ini="$dir/$(basename "$0").ini"
if [ -f "$ini" ]; then
	while IFS= read -r argument || [ -n "$argument" ]; do
		if [ -n "$argument" ]; then
			echo "argument: $argument"
		fi
	done < "$ini"
fi
for argument in "$@"; do
	echo "argument: $argument"
done
