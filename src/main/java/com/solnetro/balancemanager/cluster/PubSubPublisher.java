/*
 * Publishes account events to other nodes as text of the form Type:accountId:identifier, where
 * identifier names this node. Empty-lease notices go to EmptyLeaseChannel; freeze acknowledgements
 * and freeze and unfreeze completions go to BalanceFreezeChannel. The receiver count returned by
 * publish is not read, and no exception is caught here.
 */
package com.solnetro.balancemanager.cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubPublisher{

    private final String identifier;
    private final Logger logger;
    private final JedisCluster jedisCluster;

    public PubSubPublisher(String identifier, JedisCluster jedisCluster) {
        this.identifier = identifier;
        logger = LoggerFactory.getLogger("PubSubPublisher["+ this.identifier+ "]");
        this.jedisCluster = jedisCluster;
    }

    public void publishEmptyLeaseStatus(long accountID){
        String message = "EmptyLease:" + accountID + ":" + identifier;
        jedisCluster.publish("EmptyLeaseChannel", message);
    }

    public void ackFreezeRequest(long accountID) {
        String message = "ACKFreezeRequest:" + accountID + ":" + identifier;
        jedisCluster.publish("BalanceFreezeChannel", message);
    }

    public void publishCompletedFreeze(long accountID) {
        String message = "FreezeRequestComplete:" + accountID + ":" + identifier;
        jedisCluster.publish("BalanceFreezeChannel", message);
    }

    public void publishCompletedUnfreeze(long accountID) {
        String message = "UnfreezeRequestComplete:" + accountID + ":" + identifier;
        jedisCluster.publish("BalanceFreezeChannel", message);
    }

}
