#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it, and creates role mc / password mc
# and database mc when absent. Safe to run twice. Run as root.
set -euo pipefail

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

as_postgres() {
    runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"
}
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'mc'")" = 1 ] \
    || as_postgres "CREATE ROLE mc LOGIN PASSWORD 'mc'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'mc'")" = 1 ] \
    || as_postgres "CREATE DATABASE mc OWNER mc"
