#!/usr/bin/env bash
# Starts the VLC web interface stand-in (stubs/vlcstandin) on a folder of generated media, then the
# app against it, run by Robolectric for RUN_SECONDS, printing what its screen shows.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080} PASSWORD=${PASSWORD:-secret} RUN_SECONDS=${RUN_SECONDS:-20}
mkdir -p target/media/Music
sox -n -r 8000 target/media/Music/tone.wav synth 30 sine 440
sox -n -r 8000 target/media/quiet.wav trim 0 45
mvn -B -q test-compile
mvn -B -q org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=vlcstandin.VlcWebInterface \
    -Dexec.args="$PORT $PASSWORD target/media target/media/Music/tone.wav target/media/quiet.wav" &
trap 'kill $!' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 1; done
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dvlc.port="$PORT" -Dvlc.password="$PASSWORD" -Dvlc.seconds="$RUN_SECONDS"
