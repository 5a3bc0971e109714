#!/bin/sh
# Starts the stand-in for the app's server (stubs/com/example/autonica/stubs/StandInServer.java)
# on 127.0.0.1. Usage: stubs/server.sh <content-folder> [port] [state-folder]
set -e
cd "$(dirname "$0")/.."
javac -d target/stand-in stubs/com/example/autonica/stubs/StandInServer.java
exec java -cp target/stand-in com.example.autonica.stubs.StandInServer "$@"
