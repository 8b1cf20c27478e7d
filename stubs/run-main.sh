#!/usr/bin/env bash
# Start command: builds, then runs Client.main against the stand-in sites (stubs/StandInSites.java)
# inside a private network namespace, so no request can leave this machine.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
unshare -rn bash -c '
    set -eu
    ip link set lo up
    ip addr add 172.23.27.128/32 dev lo
    java stubs/StandInSites.java &
    trap "kill $!" EXIT
    for i in $(seq 100); do
        (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break
        sleep 0.2
    done
    java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/classpath.txt)" waf.net.http.Client
'
