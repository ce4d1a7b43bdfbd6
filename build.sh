#!/bin/sh
# One command from a clean checkout: install the Debian tools, prepare the AARs (mvn run 1), then build + Robolectric tests (mvn run 2).
set -eu
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
sh tools/prepare.sh
exec mvn -B test "$@"
