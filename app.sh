#!/usr/bin/env bash
# bash app.sh test   builds the app, runs every test
# bash app.sh start  launches Main under Robolectric, prints its text and writes a screenshot
set -u
cd "$(dirname "$0")"
case "${1:-}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
  *)     echo "usage: bash app.sh test|start"; exit 2 ;;
esac
