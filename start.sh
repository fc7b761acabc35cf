#!/usr/bin/env bash
# Starts the program here: the microphone stand-in, the processor stand-in on storage/ (playlists "interviews" and "lectures")
# at port ${PORT:-8080}, and the applet in the browser stand-in pointed at it.
set -e
cd "$(dirname "$0")"
bash stubs/microphone.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
mkdir -p storage/interviews storage/lectures
java="java --limit-modules java.se,jdk.httpserver -cp target/classes:target/test-classes:$(cat target/classpath)"
$java processor.ProcessorServer "${PORT:-8080}" storage &
trap 'kill $!' EXIT
sleep 1
$java browser.Browser "http://127.0.0.1:${PORT:-8080}/applet/" "http://127.0.0.1:${PORT:-8080}/processor"
