/*
 * Runs a Redis cluster subscription on its own thread, since JedisCluster.subscribe blocks while
 * the subscription is open and hands each message to the given PubSubSubscriber. When subscribe
 * returns or throws, any error is logged and the thread ends without resubscribing.
 */
package com.solnetro.balancemanager.cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubListener extends Thread {

    private final Logger logger;

    private final PubSubSubscriber pubSubSubscriber;

    private final JedisCluster jedisCluster;

    private final String[] channels;

    public PubSubListener(String identifier, JedisCluster jedisCluster, PubSubSubscriber pubSubSubscriber, String[] channels) {
        super("PubSubListener[" + identifier + "]");
        this.logger = LoggerFactory.getLogger(getName());
        this.pubSubSubscriber = pubSubSubscriber;
        this.jedisCluster = jedisCluster;
        this.channels = channels;
    }

    @Override
    public void run() {
        logger.debug("Inside PubSubListener");
        try{
            jedisCluster.subscribe(pubSubSubscriber, channels);
        }catch (Exception e){
            logger.error("subscribe channel error", e);
        }
    }
}
