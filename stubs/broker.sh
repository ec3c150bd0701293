#!/usr/bin/env bash
# Stand-in for Google Cloud IoT Core's MQTT bridge, which can't be had here: starts Debian's
# mosquitto in the background with a TLS listener on 127.0.0.1, port BROKER_PORT (8883 by default).
# It lets every client in and does not check the device's JWT. Once, it makes in stubs/run/
# (git-ignored) a self-signed certificate for localhost (server.crt, server.key) and the device's
# RSA key pair (device.key as PKCS#8 PEM, device.pub). A broker already running is left alone.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/run"
port="${BROKER_PORT:-8883}"
mkdir -p "$dir"
cd "$dir"
if [ ! -f server.crt ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
		-addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout server.key -out server.crt 2>/dev/null
fi
if [ ! -f device.key ]; then
	openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out device.key 2>/dev/null
	openssl pkey -in device.key -pubout -out device.pub
fi
running() {
	[ -f mosquitto.pid ] && kill -0 "$(cat mosquitto.pid)" 2>/dev/null
}
if running; then
	exit 0
fi
# Started as root, mosquitto would drop to the user mosquitto, which may not enter this folder.
cat > mosquitto.conf <<CONF
user root
pid_file $dir/mosquitto.pid
log_dest file $dir/mosquitto.log
listener $port 127.0.0.1
allow_anonymous true
certfile $dir/server.crt
keyfile $dir/server.key
CONF
mosquitto -d -c mosquitto.conf 2>>mosquitto.log
for _ in $(seq 50); do
	running && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
	sleep 0.1
done
echo "mosquitto did not start; see $dir/mosquitto.log" >&2
exit 1
