#!/bin/sh
# Builds the suite and plays it in MicroEmulator's window, with the resource-server stand-in
# serving target/served on 127.0.0.1:8765 in the background until the window is closed.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
java stubs/server/ResourceServer.java 8765 target/served &
server=$!
trap 'kill $server' EXIT
java -cp "$(cat target/emulator.classpath):target/game-wma.jar" org.microemu.app.Main target/local.jad
