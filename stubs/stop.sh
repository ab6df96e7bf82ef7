#!/usr/bin/env bash
# Stand-in launcher: stops the stand-in servers (for eodhistoricaldata.com and the app backend)
# that stubs/start.sh started, by the pid in target/stubs/standin.pid; quiet when none runs.
cd "$(dirname "$0")/.."
PID_FILE=target/stubs/standin.pid
[ -f "$PID_FILE" ] || exit 0
pid=$(cat "$PID_FILE" 2>/dev/null || true)
# Only a live process that is our StandIn java is signalled (pids can be reused).
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q 'StandIn'; then
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null
fi
rm -f "$PID_FILE"
exit 0
