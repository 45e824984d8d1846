#!/usr/bin/env bash
# Stand-in for the app's own server: installs what stubs/start.sh needs, from Debian's packages
# (MariaDB, since the client's remote SQL is MySQL's, and Python 3 with PyMySQL).
set -euo pipefail
if [ -x /usr/sbin/mariadbd ] && /usr/bin/python3 -c 'import pymysql' 2>/dev/null; then
  exit 0
fi
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client python3 python3-pymysql
