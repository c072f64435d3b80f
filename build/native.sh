#!/usr/bin/env bash
# Builds the stand-in for the native "tiles" library that CRenderEngine loads:
# stubs/native/tiles.c into <outdir>/libtiles.so, for the JVM that runs the tests.
# usage: bash build/native.sh <outdir>
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
# jni.h comes from the JDK: JAVA_HOME, or else (unset, or a JRE without headers) the JDK that
# javac belongs to.
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -e "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  "$base/stubs/native/tiles.c" -o "$out/libtiles.so" -lm
