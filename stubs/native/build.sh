#!/usr/bin/env bash
# Builds the stand-in for the app's native AAC decoder (r3aacdecoder.c, on Debian's libfaad2) into
# target/native/libR3AACDecoder.so; the tests find it through -Djava.library.path (pom.xml).
set -euo pipefail
cd "$(dirname "$0")/../.."

if [ ! -f /usr/include/neaacdec.h ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq libfaad-dev
fi
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi

mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Wextra \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o target/native/libR3AACDecoder.so stubs/native/r3aacdecoder.c -lfaad
