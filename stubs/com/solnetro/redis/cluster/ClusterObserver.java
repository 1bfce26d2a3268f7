// Stand-in for the maker's Redis Cluster connection library, which is not available: hands out
// JedisCluster clients seeded with one host:port, over plain TCP or TLS with a keystore.
package com.solnetro.redis.cluster;

import com.solnetro.websocket.ssl.SSLConfiguration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Holds connectionCount JedisCluster clients and hands them out in turn. A JedisCluster is
 * thread safe and keeps a connection pool per node, so a client held by a blocking subscribe
 * never keeps another caller waiting; freeConnection has nothing to give back.
 */
public class ClusterObserver {

    private final Logger logger = LoggerFactory.getLogger(ClusterObserver.class);
    private final String host;
    private final int port;
    private final String password;
    private final int connectionCount;
    private final AtomicInteger next = new AtomicInteger();
    private SSLConfiguration sslConfiguration;
    private volatile JedisCluster[] clusters;

    public ClusterObserver(String host, int port, String password, int connectionCount) {
        this.host = host;
        this.port = port;
        this.password = (password == null || password.isEmpty()) ? null : password;
        this.connectionCount = Math.max(connectionCount, 1);
    }

    public void setSslConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }

    /**
     * Connects once; later calls keep the clients already connected.
     */
    public synchronized void loadClusterNodes() {
        if (clusters != null) {
            return;
        }
        DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder().password(password);
        if (sslConfiguration != null) {
            config.ssl(true).sslSocketFactory(createSslContext().getSocketFactory());
        }
        JedisCluster[] created = new JedisCluster[connectionCount];
        for (int i = 0; i < connectionCount; i++) {
            created[i] = new JedisCluster(Collections.singleton(new HostAndPort(host, port)), config.build());
        }
        clusters = created;
        logger.info("Connected to redis cluster {}:{} nodes: {}", host, port, created[0].getClusterNodes().keySet());
    }

    private SSLContext createSslContext() {
        try (InputStream in = new FileInputStream(sslConfiguration.getKeyStoreFilePath())) {
            String storePassword = sslConfiguration.getKeyStoreFilePassword();
            String keyPassword = sslConfiguration.getKeyStoreKeyPassword();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, keyPassword == null ? new char[0] : keyPassword.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("Can not load keystore: " + sslConfiguration.getKeyStoreFilePath(), e);
        }
    }

    public JedisCluster getClusterConnection() {
        JedisCluster[] current = clusters;
        if (current == null) {
            throw new IllegalStateException("Cluster nodes are not loaded");
        }
        return current[Math.floorMod(next.getAndIncrement(), current.length)];
    }

    public void freeConnection(JedisCluster jedisCluster) {
        // Clients are shared and stay open; null comes from callers whose get failed.
    }
}
