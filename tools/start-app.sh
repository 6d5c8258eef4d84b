#!/usr/bin/env bash
# The README's start command: runs the stand-ins from stubs/ on this machine, then the app under
# Robolectric (tools/launcher/.../AppLauncher.kt), which writes target/first-screen.png and prints the route it shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target && rm -f target/telemetry.jsonl
java stubs/ProviderStub.java 8081 stubs/data/playlist.m3u stubs/data/guide.xml demo demo > target/provider.log 2>&1 &
provider=$!
java stubs/TelemetryStub.java 8082 target/telemetry.jsonl > target/telemetry.log 2>&1 &
telemetry=$!
trap 'kill $provider $telemetry' EXIT
sleep 3
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapptv.provider=http://127.0.0.1:8081 -Dapptv.telemetry.url=http://127.0.0.1:8082/telemetry/report
echo "telemetry received: $(wc -l < target/telemetry.jsonl 2>/dev/null || echo 0) batch(es) in target/telemetry.jsonl"
