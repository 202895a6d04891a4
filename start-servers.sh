#!/usr/bin/env bash
# Installs what is absent and starts the two servers the library talks to, both on 127.0.0.1 only:
# etcd (Debian's etcd-server) with its v2 API on, and PostgreSQL (Debian's postgresql), whose
# login postgres gets the password postgres for TCP logins. Run as root; a running server is left as is.
set -euo pipefail

missing=()
command -v etcd >/dev/null || missing+=(etcd-server)
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v curl >/dev/null || missing+=(curl)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

if ! curl -sf http://127.0.0.1:2379/version >/dev/null; then
  data=$(mktemp -d /tmp/etcd.XXXXXX)
  ETCD_UNSUPPORTED_ARCH=arm64 nohup etcd --enable-v2=true --data-dir "$data" \
    --listen-client-urls http://127.0.0.1:2379 --advertise-client-urls http://127.0.0.1:2379 \
    --listen-peer-urls http://127.0.0.1:2380 --initial-advertise-peer-urls http://127.0.0.1:2380 \
    --initial-cluster default=http://127.0.0.1:2380 >"$data.log" 2>&1 &
  for _ in $(seq 50); do curl -sf http://127.0.0.1:2379/version >/dev/null && break; sleep 0.2; done
  curl -sf http://127.0.0.1:2379/version >/dev/null || { cat "$data.log"; exit 1; }
fi

read -r version cluster port status <<<"$(pg_lsclusters -h | awk 'NR == 1 { print $1, $2, $3, $4 }')"
if [ "$status" != online ]; then
  echo "listen_addresses = '127.0.0.1'" >"/etc/postgresql/$version/$cluster/conf.d/listen.conf"
  pg_ctlcluster "$version" "$cluster" start
fi
runuser -u postgres -- psql -q -p "$port" -c "ALTER USER postgres PASSWORD 'postgres'"
echo "etcd on http://127.0.0.1:2379, PostgreSQL $version on 127.0.0.1:$port (postgres/postgres)"
