#!/usr/bin/env bash
# Makes the certificate of the HTTPS stand-ins (stubs/server) and a trust store holding it, once.
# Usage: standin-cert.sh <build directory>
set -euo pipefail
DIR=$1/standin
KEYTOOL=keytool
NAMES=dns:api.themoviedb.org,dns:image.tmdb.org,dns:releases.example,dns:releases.updates.example,dns:vpn-profiles.example,dns:zaborona.help,dns:antizapret.prostovpn.org,dns:thepiratebay10.xyz,dns:metadata-proxy.example,dns:imagetmdb.com
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then KEYTOOL=$JAVA_HOME/bin/keytool; fi
[ -f "$DIR/trust.p12" ] && [ "$(cat "$DIR/names" 2>/dev/null)" = "$NAMES" ] && exit 0
rm -rf "$DIR"
mkdir -p "$DIR"
"$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=$NAMES \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass standin -keypass standin
"$KEYTOOL" -exportcert -alias standin -keystore "$DIR/server.p12" -storepass standin -file "$DIR/standin.cer"
"$KEYTOOL" -importcert -noprompt -alias standin -file "$DIR/standin.cer" \
  -keystore "$DIR/trust.p12" -storetype PKCS12 -storepass standin
echo "$NAMES" > "$DIR/names"
