#!/usr/bin/env bash
# Starts the extension in the agent stand-in against the F5 stand-in for one collection cycle.
# Run from anywhere after the README's build command; the extension folder is copied to
# target/extensions first, since a start stores the password back encrypted.
set -e
cd "$(dirname "$0")/.."
rm -rf target/extensions
mkdir -p target/extensions
cp -r F5LTMExtension target/extensions/
bundle=target/extensions/F5LTMExtension/bundle.properties
setting() { grep "^introscope.agent.f5.$1=" "$bundle" | cut -d= -f2-; }

mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"

java -cp "$cp" stubs.F5StandIn "$(setting port)" "$(setting user)" "$(setting password)" stubs/f5-data &
f5=$!
trap 'kill $f5' EXIT
until (echo > "/dev/tcp/localhost/$(setting port)") 2>/dev/null; do
    kill -0 $f5
    sleep 0.2
done
# the agent JVM trusts the F5 stand-in's certificate through its trust store
java -Djavax.net.ssl.trustStore=target/f5-stand-in.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
    -cp "$cp" stubs.AgentStandIn target/extensions com.ca.apm.extensions.f5.F5StatisticsCollectorInvoker 5
