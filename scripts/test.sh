#!/usr/bin/env bash
# Builds and starts the stand-in server (stubs/server), runs the app's tests against it, stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STANDIN_PORT:-8765}
mvn -B -q -f stubs/server/pom.xml package
log=stubs/server/target/standin.log
(cd stubs/server && exec java -jar target/standin.jar "$port" data) > "$log" 2>&1 &
pid=$!
trap 'kill $pid' EXIT
for _ in $(seq 1 120); do
    grep -q "Stand-in server ready" "$log" && break
    kill -0 $pid 2> /dev/null || { cat "$log"; exit 1; }
    sleep 0.5
done
mvn -B test -Dstandin.url="http://127.0.0.1:$port" "$@"
