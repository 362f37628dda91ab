#!/usr/bin/env bash
# Stand-in HTTPS set-up for stubs/standin/DownloadServer: on first run makes a self-signed key
# store (stubs/certs/server.p12, password changeit) for localhost and the relay's name
# www.relaybox.example with keytool, a JKS trust store holding its
# certificate (stubs/certs/truststore.jks) and that trust store's Base64
# (stubs/certs/truststore.b64), which the README's start command passes as paramTrustStore.
set -euo pipefail
cd "$(dirname "$0")"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p certs
if [ ! -f certs/server.p12 ]; then
	"$KEYTOOL" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,dns:www.relaybox.example,ip:127.0.0.1 -storetype PKCS12 -keystore certs/server.p12 -storepass changeit
	rm -f certs/truststore.jks certs/truststore.b64
fi
if [ ! -f certs/truststore.b64 ]; then
	"$KEYTOOL" -exportcert -alias server -keystore certs/server.p12 -storepass changeit -file certs/server.cer
	"$KEYTOOL" -importcert -noprompt -alias server -file certs/server.cer -storetype JKS \
		-keystore certs/truststore.jks -storepass changeit
	base64 -w0 certs/truststore.jks > certs/truststore.b64
fi
