#!/bin/sh
# Starts the switch from the repository root: sets up the database (scripts/db.sh) with the
# example rows of db/example.sql, builds, and runs it with the iptables stand-ins of stubs/bin
# first on PATH. Arguments go to the switch ("-v" prints the version). The TERM signal
# (kill -TERM <pid>) shuts it down.
set -e
cd "$(dirname "$0")/.."
scripts/db.sh
mariadb itelswitch < db/example.sql
mvn -q -B compile
PATH="$PWD/stubs/bin:$PATH" exec java -cp "target/classes:target/lib/*" core.iTelSwitchApplication "$@"
