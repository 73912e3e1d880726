#!/bin/sh
# Builds the switch and runs its tests: sets up the database (scripts/db.sh), then runs "mvn -B test".
set -e
cd "$(dirname "$0")/.."
scripts/db.sh
mvn -B test "$@"
