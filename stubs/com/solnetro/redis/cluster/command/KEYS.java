// Stand-in for the maker's Redis Cluster command library, which is not available: runs KEYS on
// every master node of the cluster and joins the results.
package com.solnetro.redis.cluster.command;

import com.solnetro.redis.cluster.ClusterObserver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.Jedis;

public class KEYS {

    public static Set<String> execute(String pattern, ClusterObserver clusterObserver) {
        Set<String> keys = new HashSet<>();
        Map<String, ConnectionPool> nodes = clusterObserver.getClusterConnection().getClusterNodes();
        for (ConnectionPool pool : nodes.values()) {
            try (Jedis jedis = new Jedis(pool.getResource())) {
                if ("master".equals(String.valueOf(jedis.role().get(0)))) {
                    keys.addAll(jedis.keys(pattern));
                }
            }
        }
        return keys;
    }
}
