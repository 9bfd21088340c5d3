#!/bin/bash
# Builds the stand-ins of the app's native libraries (stubs/native/<lib>/*.c, on Debian's
# libarchive) into TARGET/native/lib<name>.so, for System.loadLibrary under the JVM's
# java.library.path. "egg" (and alz) has no served reader: it is not built, and its wrapper keeps
# its own answer for a missing library.
# usage: native.sh BASEDIR TARGET_DIR
set -euo pipefail
B=$1 T=$2
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
for lib in 7za unrar-jni createzips NativeImageProcessor; do
  out="$T/native/lib$lib.so"
  src=("$B/stubs/native/$lib"/*.c)
  # rebuild only when a source is newer than the library
  if [ -f "$out" ] && [ -z "$(find "${src[@]}" "$B/stubs/native/common" -newer "$out")" ]; then continue; fi
  gcc -O2 -Wall -shared -fPIC -I"$J/include" -I"$J/include/linux" -o "$out" "${src[@]}" -larchive
done
