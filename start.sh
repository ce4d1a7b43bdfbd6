#!/bin/sh
# Starts the app: the stub backend, then the launcher (Splashscreen) under Robolectric; prints the screen it reaches
# and, where Robolectric's native graphics run (x86_64), saves a PNG of it to target/screen.png.
set -eu
cd "$(dirname "$0")"
[ -f target/aar/aar-classes.jar ] || sh tools/prepare.sh
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec mvn -B -q test -Dtest=StartApp -Dgraphics.mode=$mode -Dsurefire.failIfNoSpecifiedTests=false
