#!/usr/bin/env bash
# Starts the app as its users do: the site server stand-in from stubs/, then the app's launcher
# activity in Robolectric (src/test/java/com/torrerel/app/AppLauncher.java).
# ./start-app.sh            the first screen (Login, with no saved session)
# ./start-app.sh demo       logs in to the site "demo" and shows the site's web screen
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/SiteServer.java &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlogin="${1:-}"
