#!/bin/bash
# Builds what is missing, then opens the Eclipse IDE workbench with the explorer plug-in on $DISPLAY.
# usage: host/run.sh [user] [extra workbench arguments...]
#   user: the stand-in server's user to start as (default alice; see stubs/data/seed.xml)
# Env: FRESH=1 starts from the seed data again; BACKGROUND=1 returns at once (pid in $RUN/app.pid);
#      RUN (default host/run) is the folder of the data, workspace and log; JAR the plug-in jar.
set -e
HOST=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$HOST"); cd "$HOST"
USER_NAME=${1:-alice}; shift || true
JAR=${JAR:-$ROOT/target/com.privavik.pulse2.tools.explorer.ui-1.0.0.jar}
RUN=${RUN:-$HOST/run}
[ -f "$JAR" ] || (cd "$ROOT" && mvn -B -q -DskipTests package)
[ -d bundles ] || mvn -B -q package
[ -f batik-wrap/target/org.apache.batik.css-1.17.0.jar ] || (cd batik-wrap && mvn -B -q package)
[ -f jxpath-wrap/target/org.apache.commons.jxpath-1.3.0.jar ] || (cd jxpath-wrap && mvn -B -q package)
mkdir -p "$RUN"
# the stand-in server writes its changes back to data.xml and the workspace keeps the plug-in's
# preferences; FRESH=1 starts again from the seed with a fresh workspace
if [ -n "$FRESH" ] || [ ! -f "$RUN/data.xml" ]; then
  cp "$ROOT/stubs/data/seed.xml" "$RUN/data.xml"
  ln -sfn "$ROOT/stubs/data/updatesites" "$RUN/updatesites"
  ln -sfn "$ROOT/stubs/data/pages" "$RUN/pages"
  rm -rf "$RUN/home" "$RUN/workspace"
fi
./gen-config.sh "$RUN/configuration" bundles/*.jar batik-wrap/target/org.apache.batik.css-1.17.0.jar \
    jxpath-wrap/target/org.apache.commons.jxpath-1.3.0.jar "$JAR" 2>/dev/null
export DISPLAY=${DISPLAY:-:99}
set -- java -Dosgi.framework=file:$HOST/bundles/org.eclipse.osgi-3.20.0.jar \
  -Dmaynstall.standin.data=$RUN/data.xml -Dmaynstall.user=$USER_NAME \
  -Dexplorer.home=$RUN/home -Dcom.privavik.pulse.client.server.connectivity.check.url=file:$RUN/data.xml \
  -jar bundles/org.eclipse.equinox.launcher-1.6.800.jar \
  -install "$RUN" -configuration "$RUN/configuration" -data "$RUN/workspace" \
  -consoleLog -nosplash -clearPersistedState "$@"
if [ -n "$BACKGROUND" ]; then
  "$@" > "$RUN/workbench.log" 2>&1 &
  echo $! > "$RUN/app.pid"
  echo "started pid $(cat "$RUN/app.pid"), log $RUN/workbench.log"
else
  exec "$@"
fi
