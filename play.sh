#!/usr/bin/env bash
# Starts the game in MicroEmulator's window (needs an X display, e.g. `Xvfb :99 & export DISPLAY=:99`)
# with the phone stand-in and, beside it, the high-score server stand-in on this machine.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT="${HS_PORT:-8077}"
java -cp "$CP" standin.HighScoreServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main \
    --appclassloader system --impl standin.PhoneServices \
    --device org/microemu/device/default/phone.xml WappoJunior
