#!/usr/bin/env bash
# Stand-in database: starts PostgreSQL, installed if missing, with the login repo/repo.
set -e
command -v pg_ctlcluster >/dev/null || { apt-get update && apt-get install -y postgresql; }
v=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster $v main status >/dev/null || pg_ctlcluster --skip-systemctl-redirect $v main start
sql="runuser -u postgres -- psql -tAc"
$sql "SELECT 1 FROM pg_roles WHERE rolname = 'repo'" | grep -q 1 || $sql "CREATE ROLE repo LOGIN PASSWORD 'repo'"
