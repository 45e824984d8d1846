#!/usr/bin/env bash
# Stand-in for the app's own server: starts it on 127.0.0.1:$PSL_SERVER_PORT (default 8080) in the
# background and waits until it answers. Installs nothing (stubs/install.sh does): starts MariaDB if
# it is not running, creates the database and its user, loads stubs/schema.sql, then starts
# stubs/psl_server.py. Run as root (MariaDB's root account is reached through its unix socket).
# Settings (environment): PSL_SERVER_PORT, PSL_SERVER_KEY (the key the client encrypts with;
# default: the key the app's code is configured with), PSL_DB_NAME/PSL_DB_USER/PSL_DB_PASSWORD,
# PSL_FILES_DIR (uploaded images), PSL_SERVER_LOG.
set -euo pipefail
cd "$(dirname "$0")"

export PSL_SERVER_HOST=127.0.0.1
export PSL_SERVER_PORT="${PSL_SERVER_PORT:-8080}"
export PSL_SERVER_KEY="${PSL_SERVER_KEY-ENCRYPTION_KEY_PLACEHOLDER}"
export PSL_DB_NAME="${PSL_DB_NAME:-psl_stub}" PSL_DB_USER="${PSL_DB_USER:-psl_stub}"
export PSL_DB_PASSWORD="${PSL_DB_PASSWORD:-psl_stub}"
export PSL_FILES_DIR="${PSL_FILES_DIR:-/tmp/psl-stub-files}"
log="${PSL_SERVER_LOG:-/tmp/psl-stub-server.log}"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$PSL_SERVER_PORT") 2>/dev/null; }

# MariaDB
if ! mysqladmin --silent ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (setsid mysqld_safe >/dev/null 2>&1 < /dev/null &)
  for _ in $(seq 60); do mysqladmin --silent ping >/dev/null 2>&1 && break; sleep 0.5; done
  mysqladmin --silent ping >/dev/null
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$PSL_DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$PSL_DB_USER'@'localhost' IDENTIFIED BY '$PSL_DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$PSL_DB_NAME\`.* TO '$PSL_DB_USER'@'localhost';
SQL
mysql -uroot "$PSL_DB_NAME" < schema.sql

# The server (Debian's python3, which has python3-pymysql); MariaDB above is started even when it runs
if answers; then
  echo "psl server stub: something already answers on 127.0.0.1:$PSL_SERVER_PORT"
  exit 0
fi
mkdir -p "$PSL_FILES_DIR"
setsid /usr/bin/python3 psl_server.py >>"$log" 2>&1 < /dev/null &
echo $! > /tmp/psl-stub-server.pid
for _ in $(seq 100); do
  if answers; then echo "psl server stub: listening on 127.0.0.1:$PSL_SERVER_PORT (log: $log)"; exit 0; fi
  sleep 0.1
done
echo "psl server stub: did not start; see $log" >&2
exit 1
