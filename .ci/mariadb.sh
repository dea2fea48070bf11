#!/usr/bin/env bash
# Installs and starts MariaDB on this machine, with the database and user the storage tests use.
set -euo pipefail
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  /etc/init.d/mariadb start >/dev/null
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS alignments_test;
CREATE USER IF NOT EXISTS 'alignments'@'localhost' IDENTIFIED BY 'alignments';
CREATE USER IF NOT EXISTS 'alignments'@'127.0.0.1' IDENTIFIED BY 'alignments';
GRANT ALL ON alignments_test.* TO 'alignments'@'localhost';
GRANT ALL ON alignments_test.* TO 'alignments'@'127.0.0.1';
SQL
