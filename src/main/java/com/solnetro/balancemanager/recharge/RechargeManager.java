/*
 * Applies signed changes to an account balance held in the Redis hash vbClientBalance:<accountID>,
 * field cbBalance, through a ClusterObserver connection. Both public methods add balance and
 * credit and pass the sum to hincrBalance, negated for decreases. That helper returns null when
 * the hash is absent, otherwise increments the field and publishes a negative-balance notice when
 * the result drops below zero.
 */
package com.solnetro.balancemanager.recharge;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.pubsub.Channels;
import com.solnetro.balancemanager.pubsub.MessageType;
import com.solnetro.redis.cluster.ClusterObserver;
import com.solnetro.websocket.ssl.SSLConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class RechargeManager
{
    private final Logger logger = LoggerFactory.getLogger(RechargeManager.class);

    private final ClusterObserver clusterObserver;

    /**
     * Builds its own ClusterObserver; loadClusterNodes runs only after the SSL configuration has
     * been set on it.
     */
    public RechargeManager(String redisClusterHostIp, int redisClusterHostPort, String clusterPassword, SSLConfiguration sslConfiguration)
    {
        clusterObserver = new ClusterObserver(redisClusterHostIp, redisClusterHostPort, clusterPassword,1);
        clusterObserver.setSslConfiguration(sslConfiguration);
        clusterObserver.loadClusterNodes();
    }

    /**
     * Uses the caller's observer as given, without loading cluster nodes here.
     */
    public RechargeManager(ClusterObserver clusterObserver)
    {
        this.clusterObserver = clusterObserver;
    }

    private Double hincrBalance(long accountID, double value)
    {
        value = BalanceManager.doubleFormatter.formatDouble(value);
        String leaseKey = "vbClientBalance:" + accountID;
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        // The connection goes back in finally, also when a Redis call throws.
        try
        {
            if(!jedisCluster.exists(leaseKey))
            {
                logger.debug("Lease key: {} not present in redis.", leaseKey);
                // Null, not zero, tells callers there was no balance entry to adjust.
                return null;
            }
            double remainingBalance = jedisCluster.hincrByFloat(leaseKey, "cbBalance", value);
            logger.debug("Increased balance for key: {} amount: {} remaining: {}", leaseKey, value, remainingBalance);

            // The increment is kept even when it goes negative; the notice is only sent
            // afterwards.
            if(remainingBalance < 0)
            {
                String message = MessageType.NEGATIVE_BALANCE_STATUS + ":" + accountID + ":" + "Recharge";
                jedisCluster.publish(Channels.BALANCE_SYNC_CHANNEL, message);
            }

            return remainingBalance;
        }
        finally
        {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public Double increaseBalance(long accountID, double balance, double credit)
    {
        return hincrBalance(accountID, balance + credit);
    }

    public Double decreaseBalance(long accountID, double balance, double credit)
    {
        // Example: balance 10 and credit 2.5 send -12.5 before formatting, so a stored 20 becomes
        // 7.5 and a stored 5 becomes -7.5, which triggers the notice.
        return hincrBalance(accountID, -(balance + credit));
    }
}
