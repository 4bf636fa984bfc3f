#!/bin/sh
# Start or stop the stand-in server (stubs/server/server.py) in the background, with a pid file.
#   stubs/server/run.sh start [server.py options]   waits for its "ready" line, prints it
#   stubs/server/run.sh stop
# RUN_DIR (default target/stub-server) holds the pid file, the log, the certificate, the trust store and
# the record of beacons.
set -e
RUN_DIR=${RUN_DIR:-target/stub-server}
HERE=$(cd "$(dirname "$0")" && pwd)
PID=$RUN_DIR/server.pid
LOG=$RUN_DIR/server.log
case "$1" in
start)
	shift
	mkdir -p "$RUN_DIR"
	if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then
		echo "already running (pid $(cat "$PID"))"; exit 0
	fi
	python3 "$HERE/server.py" --run-dir "$RUN_DIR" "$@" >"$LOG" 2>&1 &
	echo $! >"$PID"
	for i in $(seq 1 100); do
		if grep -q '^ready' "$LOG"; then grep '^ready' "$LOG"; exit 0; fi
		if ! kill -0 "$(cat "$PID")" 2>/dev/null; then cat "$LOG"; rm -f "$PID"; exit 1; fi
		sleep 0.1
	done
	echo "server did not get ready; see $LOG"; exit 1
	;;
stop)
	if [ -f "$PID" ]; then
		kill "$(cat "$PID")" 2>/dev/null || true
		rm -f "$PID"
	fi
	;;
*)
	echo "usage: $0 start [options] | stop"; exit 2
	;;
esac
