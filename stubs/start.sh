#!/usr/bin/env bash
# Starts GPSVario (target/GPSVario.jar, built by `mvn -B package`) in the phone's window, with the
# GPS receiver stand-in on BlueCove's emulated radio playing TRACK (default stubs/flight.nmea).
# Usage: stubs/start.sh [TRACK]   (under `xvfb-run -a` where there is no display)
set -euo pipefail
track=$(readlink -f "${1:-$(dirname "$0")/flight.nmea}")
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
java -cp "$cp" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true stubs/GpsReceiver.java "$track" > target/gps.log 2>&1 &
gps=$!
trap 'kill $gps' EXIT
until grep -qE '^[0-9A-F]{12}$' target/gps.log; do
  kill -0 $gps
  sleep 0.5
done
echo "GPS receiver: $(head -1 target/gps.log)"
java -cp "$cp" -Dbluecove.stack=emulator org.microemu.app.Main target/GPSVario.jar
