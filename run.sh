#!/usr/bin/env bash
# Starts the program: the host runner plays a script of calls as Unity does (see README).
set -euo pipefail
script="$(cd "$(dirname "${1:?usage: ./run.sh SCRIPT [maven options]}")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")"
mvn -q test -pl 001_com -am -Dtest=HostRunner -Dsurefire.failIfNoSpecifiedTests=false -Dhost.script="$script" "${@:2}"
