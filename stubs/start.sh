#!/usr/bin/env bash
# Stand-in launcher: builds and starts the local replacement for the servers the app calls
# (eodhistoricaldata.com and the app's *.example backend, code in stubs/src) on 127.0.0.1:443
# (https, self-signed key) and 127.0.0.1:80 (http). Run from the project root: bash stubs/start.sh
# The app's JVM then needs:
#   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/stubs
HTTP_PORT=${STANDIN_HTTP_PORT:-80}
HTTPS_PORT=${STANDIN_HTTPS_PORT:-443}
PASS=changeit

open_port() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

mkdir -p "$OUT/classes"
[ -f "$OUT/standin.pid" ] && bash stubs/stop.sh
for p in "$HTTP_PORT" "$HTTPS_PORT"; do
  if open_port "$p"; then
    echo "start.sh: port $p is already in use (another stand-in? run tests under flock /tmp/privabex-tests.lock)" >&2
    exit 1
  fi
done

rm -rf "$OUT/classes"/*
javac --release 17 -d "$OUT/classes" stubs/src/*.java

# Keys: made only when missing (or when stubs/hosts changed since), valid for every host in stubs/hosts.
if [ ! -f "$OUT/standin.p12" ] || [ ! -f "$OUT/truststore.p12" ] || [ stubs/hosts -nt "$OUT/standin.p12" ]; then
  rm -f "$OUT/standin.p12" "$OUT/truststore.p12" "$OUT/standin.pem"
  san="dns:localhost,ip:127.0.0.1"
  for h in $(grep -v '^[[:space:]]*#' stubs/hosts | tr -s ' \t' '\n\n' | grep -vE '^(127\.|localhost$|$)' | sort -u); do
    san="$san,dns:$h"
  done
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=PrivaBex stand-in" \
    -ext "SAN=$san" -ext "BC:critical=ca:true" -keystore "$OUT/standin.p12" -storetype PKCS12 \
    -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  keytool -exportcert -rfc -alias standin -keystore "$OUT/standin.p12" -storetype PKCS12 -storepass "$PASS" \
    -file "$OUT/standin.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$OUT/standin.pem" -keystore "$OUT/truststore.p12" \
    -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi

nohup java -Dstandin.http="$HTTP_PORT" -Dstandin.https="$HTTPS_PORT" -Dstandin.keystore="$OUT/standin.p12" \
  -Dstandin.storepass="$PASS" -cp "$OUT/classes" StandIn > "$OUT/standin.log" 2>&1 &
echo $! > "$OUT/standin.pid"

for _ in $(seq 1 60); do
  if ! kill -0 "$(cat "$OUT/standin.pid")" 2>/dev/null; then
    echo "start.sh: the stand-in exited; log follows" >&2
    cat "$OUT/standin.log" >&2
    rm -f "$OUT/standin.pid"
    exit 1
  fi
  if open_port "$HTTP_PORT" && open_port "$HTTPS_PORT"; then
    echo "stand-in running (pid $(cat "$OUT/standin.pid")): https 127.0.0.1:$HTTPS_PORT, http 127.0.0.1:$HTTP_PORT, log $OUT/standin.log"
    exit 0
  fi
  sleep 0.5
done
echo "start.sh: the stand-in did not open ports $HTTPS_PORT and $HTTP_PORT within 30 s" >&2
bash stubs/stop.sh
exit 1
