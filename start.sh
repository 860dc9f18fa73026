#!/usr/bin/env bash
# Builds PicoWeb, starts the proxy stand-in and opens PicoWeb in MicroEmulator's window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
java -Djava.awt.headless=true -cp target/stubs-classes com.weldatec.proxy.ProxyServer "$@" &
proxy=$!
trap 'kill $proxy' EXIT
java -cp "$(cat target/emulator.cp):target/stubs-classes" org.microemu.app.Main target/picoweb.jad
