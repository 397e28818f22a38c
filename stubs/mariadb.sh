#!/usr/bin/env bash
# Stand-in for the database that keeps the RDF models: installs MariaDB from Debian's packages if it is
# missing, starts it on localhost and runs rdf.sql (the database, its user, MDSYS.RDF_VALUE$ and the
# procedure that makes a model's tables). Run as root; safe to run again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if ! [ -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi
mariadb < "$here/rdf.sql"
