#!/usr/bin/env bash
# Starts one program of the suite (see README.md):
#   run.sh server [port [version [seats]]]  the stand-in game server (default 9000, version 1.0, 2 seats a table)
#   run.sh platform [jad]                   the platform MIDlet in MicroEmulator's window (default jad/redwar.jad)
#   run.sh replay [jad]                     the replay viewer MIDlet in MicroEmulator's window
# Set HEADLESS=1 to run a MIDlet with MicroEmulator's headless host instead of the window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -o compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null 2>&1 \
  || mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
host=org.microemu.app.Main
[ "${HEADLESS:-}" = 1 ] && host=org.microemu.app.Headless
case "${1:-}" in
  server)   exec java -cp "$cp" server.StandInServer "${@:2}" ;;
  platform) exec java -cp "$cp" $host com.si.mng.framework.MNGMIDlet --propertiesjad "${2:-jad/redwar.jad}" ;;
  replay)   exec java -cp "$cp" $host jalrator.RedWarMIDlet --propertiesjad "${2:-jad/redwar.jad}" ;;
  *) sed -n '2,6p' "$0"; exit 2 ;;
esac
