#!/bin/bash
# Part of the Maven build (generate-sources): compiles the videolib stand-in into the folder given,
# which surefire's java.library.path names. Needs gcc, pkg-config and FFmpeg's -dev packages.
set -e
out=$1
here=$(cd "$(dirname "$0")" && pwd)
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    "$here/videolib.c" -o "$out/libvideolib.so" \
    $(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)
