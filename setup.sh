#!/usr/bin/env bash
# Prepares what the programs need on this machine (run as root, PostgreSQL answering on localhost:5432):
# the role utlf, the database repository with its schema, and the content store /UTLF.
set -euo pipefail
cd "$(dirname "$0")"
pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"; }
# user utlf connects with no password: trust on localhost
if ! psql -w -h 127.0.0.1 -U postgres -d postgres -qAtc 'SELECT 1' >/dev/null 2>&1 </dev/null; then
  hba=$(pg -c 'SHOW hba_file')
  sed -i '1i host all all 127.0.0.1/32 trust\nhost all all ::1/128 trust' "$hba"
  pg -c 'SELECT pg_reload_conf()' >/dev/null
fi
pg -c "DO \$\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'utlf') THEN CREATE ROLE utlf LOGIN; END IF; END\$\$"
[ "$(pg -c "SELECT 1 FROM pg_database WHERE datname = 'repository'")" = 1 ] || pg -c 'CREATE DATABASE repository OWNER utlf'
psql -w -h 127.0.0.1 -U utlf -d repository -v ON_ERROR_STOP=1 -q -f src/main/config/schema.sql
# the content store: /UTLF/content/00/00 ... FF/FF and the cache /UTLF/c-cache
mkdir -p /UTLF/c-cache
if [ ! -d /UTLF/content/FF/FF ]; then
  hex=$(printf '%02X ' $(seq 0 255))
  for a in $hex; do (cd /UTLF && mkdir -p $(printf "content/$a/%s " $hex)); done
fi
