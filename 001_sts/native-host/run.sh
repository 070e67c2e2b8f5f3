#!/usr/bin/env bash
# Builds the native host example (target/emvelink-host) and runs one sale with it against the card
# reader stand-in, on the shipped 001_sts/properties with the reader's port pointed at the stand-in.
# Needs the Java build first (mvn -q compile: target/classes and target/classpath.txt).
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
libjvm=$(dirname "$(find "$jdk/lib" -name libjvm.so | head -1)")
gcc -o "$root/target/emvelink-host" "$root/001_sts/native-host/emvelink_host.c" \
  -I"$jdk/include" -I"$jdk/include/linux" -L"$libjvm" -ljvm -Wl,-rpath,"$libjvm"
cp="$root/target/classes:$(cat "$root/target/classpath.txt")"
out=$(mktemp)
java -cp "$cp" standin.cardreader.CardReaderStandIn 0 >"$out" 2>&1 &
reader=$!
trap 'kill "$reader" 2>/dev/null || true; rm -f "$out"' EXIT
for _ in $(seq 50); do grep -q 'stand-in on' "$out" && break; sleep 0.2; done
port=$(sed -n 's/.*stand-in on 127\.0\.0\.1:\([0-9]*\).*/\1/p' "$out")
[ -n "$port" ] || { cat "$out" >&2; exit 1; }
work="$root/target/native-host"
mkdir -p "$work" && cp -r "$root/001_sts/properties" "$work/"
sed -i "s/^smartCardReader\.IP\.port=.*/smartCardReader.IP.port=$port/" "$work/properties/terminal.properties"
cd "$work"
"$root/target/emvelink-host" "$cp" properties/terminal.properties
