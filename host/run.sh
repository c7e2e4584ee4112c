#!/bin/bash
# Builds what is missing, then opens the Eclipse IDE workbench with the explorer plug-in on $DISPLAY.
# usage: host/run.sh [user] [extra workbench arguments...]
#   user: the stand-in server's user to start as (default alice; see stubs/data/seed.xml)
# Env: FRESH=1 starts from the seed data again; BACKGROUND=1 returns at once (pid in host/run/app.pid).
set -e
HOST=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$HOST"); cd "$HOST"
USER_NAME=${1:-alice}; shift || true
JAR=$ROOT/target/com.privavik.pulse2.tools.explorer.ui-1.0.0.jar
[ -f "$JAR" ] || (cd "$ROOT" && mvn -B -q -DskipTests package)
[ -d bundles ] || mvn -B -q package
[ -f batik-wrap/target/org.apache.batik.css-1.17.0.jar ] || (cd batik-wrap && mvn -B -q package)
[ -f jxpath-wrap/target/org.apache.commons.jxpath-1.3.0.jar ] || (cd jxpath-wrap && mvn -B -q package)
mkdir -p run
# the stand-in server writes its changes back to run/data.xml; FRESH=1 starts again from the seed
if [ -n "$FRESH" ] || [ ! -f run/data.xml ]; then
  cp "$ROOT/stubs/data/seed.xml" run/data.xml
  ln -sfn "$ROOT/stubs/data/updatesites" run/updatesites
  ln -sfn "$ROOT/stubs/data/pages" run/pages
  rm -rf run/home
fi
./gen-config.sh run/configuration bundles/*.jar batik-wrap/target/org.apache.batik.css-1.17.0.jar \
    jxpath-wrap/target/org.apache.commons.jxpath-1.3.0.jar "$JAR" 2>/dev/null
export DISPLAY=${DISPLAY:-:99}
rm -rf run/workspace
set -- java -Dosgi.framework=file:$HOST/bundles/org.eclipse.osgi-3.20.0.jar \
  -Dmaynstall.standin.data=$HOST/run/data.xml -Dmaynstall.user=$USER_NAME \
  -Dexplorer.home=$HOST/run/home -Dcom.privavik.pulse.client.server.connectivity.check.url=file:$HOST/run/data.xml \
  -jar bundles/org.eclipse.equinox.launcher-1.6.800.jar \
  -install $HOST/run -configuration $HOST/run/configuration -data $HOST/run/workspace \
  -consoleLog -nosplash -clearPersistedState "$@"
if [ -n "$BACKGROUND" ]; then
  "$@" > run/workbench.log 2>&1 &
  echo $! > run/app.pid
  echo "started pid $(cat run/app.pid), log host/run/workbench.log"
else
  exec "$@"
fi
