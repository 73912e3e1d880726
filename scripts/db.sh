#!/bin/sh
# Installs and starts MariaDB when it is missing, creates the database and its user
# (config/database.cfg) and loads db/schema.sql. Used by test.sh and start.sh.
set -e
cd "$(dirname "$0")/.."

DB_NAME=itelswitch
DB_USER=itelswitch
DB_PASSWORD=itelswitch

if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && mariadbd-safe >/dev/null 2>&1 &)
	for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb <<SQL
create database if not exists $DB_NAME;
create user if not exists '$DB_USER'@'localhost' identified by '$DB_PASSWORD';
create user if not exists '$DB_USER'@'127.0.0.1' identified by '$DB_PASSWORD';
grant all on $DB_NAME.* to '$DB_USER'@'localhost';
grant all on $DB_NAME.* to '$DB_USER'@'127.0.0.1';
SQL
mariadb "$DB_NAME" < db/schema.sql
