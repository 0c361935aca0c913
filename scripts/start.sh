#!/usr/bin/env bash
# Starts the app as a phone does: the stand-in server, then the app hosted in Robolectric from its launcher (or the
# declared activity named as the first argument, e.g. .HomeActivity), then the user's steps, one per line, from
# standard input. Usage: bash scripts/start.sh [.Activity] < steps.txt
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile < /dev/null
rm -f target/stubnet/ready
bash stubs/server/run.sh < /dev/null > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 600); do [ -f target/stubnet/ready ] && break; sleep 0.2; done
[ -f target/stubnet/ready ] || { cat target/stub-server.log; exit 1; }
graphics=; [ "$(uname -m)" = x86_64 ] && graphics=-Drobolectric.graphicsMode=NATIVE
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" $graphics \
  -Djdk.net.hosts.file=target/stubnet/hosts -Djavax.net.ssl.trustStore=target/stubnet/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2" \
  -Dstart.activity="${1:-}" com.jalratix.shopnow.AppHost
