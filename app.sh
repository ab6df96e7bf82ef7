#!/usr/bin/env bash
# bash app.sh test [maven args]  builds the app and runs every test, with the stand-ins serving
# bash app.sh start              launches Main under Robolectric, prints its text and writes a screenshot
set -u
cd "$(dirname "$0")"
case "${1:-}" in
  test)  shift; goals=(test "$@") ;;
  start) goals=(-q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false) ;;
  *)     echo "usage: bash app.sh test|start"; exit 2 ;;
esac
bash stubs/start.sh || exit 1
mvn -B "${goals[@]}"
rc=$?
bash stubs/stop.sh
exit $rc
