#!/bin/bash
# Builds the native libraries the app loads into OUTDIR: packet_parser (the JNI methods, on
# Debian's liblzo2), lzo-static (liblzo2 under the name the code loads) and stlport_shared (stand-in).
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
lzo=$(gcc -print-file-name=liblzo2.so)
case $lzo in /*) ;; *) lzo=$(ldconfig -p | awk '/liblzo2\.so\.2 /{print $NF; exit}') ;; esac
[ -f "$lzo" ] || { echo "liblzo2 not found: install liblzo2-dev" >&2; exit 1; }
mkdir -p "$out"
gcc -O2 -Wall -fPIC -shared -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libpacket_parser.so" "$src/packet_parser.c" -llzo2
gcc -O2 -fPIC -shared -o "$out/libstlport_shared.so" "$src/../../../stubs/native/stlport_shared.c"
ln -sf "$(readlink -f "$lzo")" "$out/liblzo-static.so"
