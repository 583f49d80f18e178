#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 with database test (tables from schema.sql) and user dao, password dao.
# Run as root; installs mariadb-server from Debian's packages when it is missing; harmless when the server is up.
set -e
cd "$(dirname "$0")/.."
[ -x /usr/sbin/mariadbd ] || { apt-get update; DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server; }
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadbd.log 2>&1 &
	for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "create database if not exists test;
create user if not exists 'dao'@'localhost' identified by 'dao';
create user if not exists 'dao'@'127.0.0.1' identified by 'dao';
grant all on test.* to 'dao'@'localhost';
grant all on test.* to 'dao'@'127.0.0.1';"
mariadb test < src/main/resources/schema.sql
