#!/usr/bin/env bash
# Starts what the tests and programs need, and may be run again at any time: a one-node Redis
# Cluster on 127.0.0.1:7000 holding all slots, and MariaDB on 127.0.0.1:3306 with the
# vbClientBalance table in database test.
set -euo pipefail
cd "$(dirname "$0")/.."

REDIS_DIR=/tmp/balancemanager-redis-7000
if ! redis-cli -h 127.0.0.1 -p 7000 ping >/dev/null 2>&1; then
    rm -rf "$REDIS_DIR" && mkdir -p "$REDIS_DIR"
    redis-server --bind 127.0.0.1 --port 7000 --cluster-enabled yes \
        --cluster-config-file "$REDIS_DIR/nodes.conf" --cluster-announce-ip 127.0.0.1 --dir "$REDIS_DIR" \
        --save "" --appendonly no --daemonize yes --logfile "$REDIS_DIR/redis.log"
    for _ in $(seq 50); do
        redis-cli -h 127.0.0.1 -p 7000 ping >/dev/null 2>&1 && break
        sleep 0.2
    done
fi
if ! redis-cli -h 127.0.0.1 -p 7000 cluster info | grep -q 'cluster_slots_assigned:16384'; then
    redis-cli -h 127.0.0.1 -p 7000 cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 100); do
    redis-cli -h 127.0.0.1 -p 7000 cluster info | grep -q 'cluster_state:ok' && break
    sleep 0.2
done
redis-cli -h 127.0.0.1 -p 7000 cluster info | grep -q 'cluster_state:ok'

if ! mysqladmin -h 127.0.0.1 -P 3306 -u root ping >/dev/null 2>&1; then
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
    for _ in $(seq 60); do
        mysqladmin -h 127.0.0.1 -P 3306 -u root ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
# A fresh Debian install lets root in through the socket only; allow the empty password on TCP.
mariadb -h 127.0.0.1 -P 3306 -u root -e 'SELECT 1' >/dev/null 2>&1 ||
    mariadb -u root -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('') OR unix_socket"
mariadb -h 127.0.0.1 -P 3306 -u root -e 'CREATE DATABASE IF NOT EXISTS test'
mariadb -h 127.0.0.1 -P 3306 -u root test < src/main/resources/vbClientBalance.sql
echo "Redis Cluster on 127.0.0.1:7000 and MariaDB on 127.0.0.1:3306 are ready."
