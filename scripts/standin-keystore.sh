#!/usr/bin/env bash
# Key store of the network stand-in (stubs/standin/HostsServer.java): one RSA key whose certificate
# names the outside hosts. The stand-in serves TLS with it, and the tests' JVM trusts it as
# javax.net.ssl.trustStore (password "standin"). Source this file and call standin_keystore, or run it.
standin_keystore() {
    local ks=${1:-target/standin.jks}
    [ -f "$ks" ] && return 0
    mkdir -p "$(dirname "$ks")"
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias standin \
        -dname "CN=standin hosts" \
        -ext SAN=dns:www.kalender-info.example,dns:data.kalender.example,dns:api.openweathermap.org,dns:play.google.com \
        -storetype JKS -keystore "$ks" -storepass standin -keypass standin
}
if [ "${BASH_SOURCE[0]}" = "$0" ]; then
    set -euo pipefail
    cd "$(dirname "$0")/.."
    standin_keystore "$@"
fi
