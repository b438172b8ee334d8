#!/bin/bash
# Start (README "Start"): stands in for a phone with the site behind it. Builds, starts the site, chat-room and
# RTMP (nginx) stand-ins on 127.0.0.1, runs the app on the phone stand-in in the foreground. Logs: target/run/.
set -e
cd "$(dirname "$0")/.."
free() { local p=$1; while (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null; do p=$((p + 1)); done; echo $p; }
SITE_PORT=$(free "${SITE_PORT:-8080}")
CHAT_PORT=$(free "${CHAT_PORT:-9090}")
RTMP_PORT=$(free "${RTMP_PORT:-1935}")

R=target/run
mkdir -p $R/nginx
echo "building (log: $R/build.log)"
{ mvn -q -B -DskipTests test-compile &&
	mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test; } >$R/build.log 2>&1 ||
	{ cat $R/build.log; exit 1; }
CP="target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar"
rm -f $R/chat.in
mkfifo $R/chat.in

pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait; rm -f $R/chat.in' EXIT
java -Djava.awt.headless=true -cp "$CP" standin.SiteServer $SITE_PORT $CHAT_PORT $RTMP_PORT >$R/site.log 2>&1 &
pids+=($!)
# read-write open keeps the pipe open between writers
java -cp "$CP" standin.ChatRoomServer $CHAT_PORT 0<>$R/chat.in >$R/chat.log 2>&1 &
pids+=($!)
sed "s/RTMP_PORT/$RTMP_PORT/" stubs/nginx/nginx.conf >$R/nginx/nginx.conf
nginx -p "$PWD/$R/nginx" -e stderr -c "$PWD/$R/nginx/nginx.conf" >$R/nginx.log 2>&1 &
pids+=($!)
for p in $SITE_PORT $CHAT_PORT $RTMP_PORT; do
	for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null && break; sleep 0.2; done
done
echo "site 127.0.0.1:$SITE_PORT, chat room :$CHAT_PORT, rtmp :$RTMP_PORT; logs in $R/ (site.log, chat.log, nginx.log);" \
	"chat room console: echo 'chat <roomid> <uid> <name> <text>' > $R/chat.in"

java -cp "$CP" -Dralvalor.api=http://127.0.0.1:$SITE_PORT/ -Dfir.server=http://127.0.0.1:$SITE_PORT/ \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$SITE_PORT -Djava.library.path=target/native \
	-Drobolectric.usePreinstrumentedJars=false -Djava.awt.headless=true --add-opens=java.base/java.io=ALL-UNNAMED \
	org.junit.runner.JUnitCore standin.Phone
