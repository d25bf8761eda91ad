#!/usr/bin/env bash
# The start: builds the app, starts the stand-in server and runs the app under Robolectric (the host),
# reading the Unity game's lines from standard input (see README). The server stops when the app ends.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
java stubs/server/StandInServer.java target/standin.p12 > target/stand-in-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.5; done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standin.p12 \
  -Djavax.net.ssl.trustStorePassword=standin -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.sydelix.g23002012.android.AppStart
