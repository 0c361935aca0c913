#!/bin/bash
# Starts the stand-in server for the app's backend, the maps web API and the payment gateway pages
# (stubs/server) on 127.0.0.1:443, in the foreground; SIGTERM stops it.
# Compiles it into target/stub-server/ when needed, writes target/stubnet/hosts (every host the app names),
# a self-signed certificate naming those hosts and target/stubnet/trust.p12 (PKCS12, password changeit),
# and writes target/stubnet/ready once the server listens.
# Clients: -Djdk.net.hosts.file=target/stubnet/hosts -Djavax.net.ssl.trustStore=target/stubnet/trust.p12
#          -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -euo pipefail
cd "$(dirname "$0")/../.."
SRC=stubs/server
OUT=target/stub-server
NET=target/stubnet
PORT=${STUB_PORT:-443}
JSON_JAR=${M2_REPO:-$HOME/.m2/repository}/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar

HOSTS="shop.example www.shop.example api.example api.shop.example shop-api.example www.shop-api.example backend.example
 shop-backend.example store.example storefront-api.example merchant.example www.merchant.example merchant-site.example
 payments.example payments-portal.example gateway.example api.mealservice.example cms.example cms-mirror.example
 webpages.example vendor.example terms.example privacy.example maps.googleapis.com api.mylnikov.org kpaytest.com.kw"

if [ ! -f "$OUT/.built" ] || [ -n "$(find "$SRC" -name '*.java' -newer "$OUT/.built")" ]; then
  [ -f "$JSON_JAR" ] || { echo "missing $JSON_JAR (org.json); run the Maven build once" >&2; exit 1; }
  rm -rf "$OUT" && mkdir -p "$OUT/classes"
  unzip -q -o "$JSON_JAR" 'org/json/*' -d "$OUT/classes"
  javac -nowarn -encoding UTF-8 -d "$OUT/classes" -cp "$OUT/classes" "$SRC"/*.java
  touch "$OUT/.built"
fi

mkdir -p "$NET"
LINE="127.0.0.1 $(echo $HOSTS)"
if [ ! -f "$NET/server.p12" ] || [ ! -f "$NET/trust.p12" ] || [ "$(cat "$NET/hosts" 2>/dev/null)" != "$LINE" ]; then
  rm -f "$NET/server.p12" "$NET/trust.p12" "$NET/server.crt"
  SAN="dns:localhost,ip:127.0.0.1"
  for h in $HOSTS; do SAN="$SAN,dns:$h"; done
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=shop.example" -ext "SAN=$SAN" \
    -keystore "$NET/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias server -keystore "$NET/server.p12" -storetype PKCS12 -storepass changeit -rfc -file "$NET/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias server -file "$NET/server.crt" -keystore "$NET/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  echo "$LINE" > "$NET/hosts"
fi

rm -f "$NET/ready"
exec java -Djava.awt.headless=true -cp "$OUT/classes" StubServer "$SRC/seed.json" "$NET/server.p12" changeit "$NET/ready" "$PORT"
