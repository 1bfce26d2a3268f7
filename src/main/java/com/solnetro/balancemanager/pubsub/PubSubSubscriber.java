/*
 * Receives messages on the given Redis channels and turns each into a BalanceManager call. run
 * blocks inside subscribe on the calling thread until the subscription ends, so it needs its own
 * thread. onMessage splits each message on colons into type, account ID, sender ID and an optional
 * extra field, then dispatches by type. A malformed message or a failing handler is logged and
 * dropped without ending the subscription.
 */
package com.solnetro.balancemanager.pubsub;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.util.LeaseDTOStatus;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

public class PubSubSubscriber extends JedisPubSub implements Runnable{
    private final Logger logger;
    private final BalanceManager balanceManager;
    private final String[] channels;
    private final JedisCluster jedisCluster;

    public PubSubSubscriber(BalanceManager balanceManager, JedisCluster jedisCluster, String[] channels) {
        this.balanceManager = balanceManager;
        logger = LoggerFactory.getLogger("PubSubSubscriber[" + this.balanceManager.getIdentifier() + "]");
        this.jedisCluster = jedisCluster;
        this.channels = channels;
    }

    @Override
    public void run() {
        logger.debug("Subscribing to channels: {}", Arrays.toString(channels));
        try {
            // Blocks for the life of the subscription. A thrown error is logged and falls through
            // to the closing debug line, as a normal unsubscribe does.
            jedisCluster.subscribe(this, channels);
        } catch (Exception e) {
            logger.error("subscribe channel error", e);
        }
        logger.debug("Unsubscribed from channels: {}", Arrays.toString(channels));
    }

    @Override
    public void onMessage(String channel, String message) {
        try {
            logger.debug("receive redis published message, channel {}, message {}", channel, message);
            // "FreezeRequest:42:bm1" splits to FreezeRequest, 42 and bm1. An identifier or extra
            // field containing a colon shifts the later tokens.
            String[] tokens = message.split(":");
            if (tokens[0].equalsIgnoreCase(MessageType.LEASE_EMPTY_STATUS)) {
                // Only empty-lease messages are checked for this manager's own identifier; every
                // other type is handled even when this manager sent it.
                if(tokens.length > 2 && tokens[2].equals(balanceManager.getIdentifier())){
                    logger.debug("Received own message, so ignoring it. Message Type:{}", MessageType.LEASE_EMPTY_STATUS);
                    return;
                }
                // A lease never served, with served time 0, is returned with the flag true; any
                // other time passes false.
                long lastLeaseServedTime = balanceManager.getLeaseDTO(Long.parseLong(tokens[1])).getLastLeaseServedTime();
                balanceManager.returnLeaseOnRequest(Long.parseLong(tokens[1]), lastLeaseServedTime == 0);
            }else if(tokens[0].equalsIgnoreCase(MessageType.ACCOUNT_VALIDATION_STATUS)){
                // tokens[3] is the status the publisher appended. A missing field or an unknown
                // name throws, and the catch below logs it.
                balanceManager.changeLeaseDTOStatus(Long.parseLong(tokens[1]), LeaseDTOStatus.valueOf(tokens[3]));
            }else if(tokens[0].equalsIgnoreCase(MessageType.NEGATIVE_BALANCE_STATUS)){
                // A negative balance always returns the lease with the flag forced to true.
                balanceManager.returnLeaseOnRequest(Long.parseLong(tokens[1]), true);
            }else if(tokens[0].equalsIgnoreCase(MessageType.FREEZE_REQUEST)) {
                balanceManager.processAccFreezeRequest(Long.parseLong(tokens[1]));
            }else if (tokens[0].equalsIgnoreCase(MessageType.UNFREEZE_REQUEST)){
                balanceManager.processAccUnfreezeRequest(Long.parseLong(tokens[1]));
            }else if(tokens[0].equalsIgnoreCase(MessageType.ACK_FREEZE_REQUEST)){
                // tokens[2] is the sending manager's identifier, passed on so the manager knows
                // which peer acknowledged.
                balanceManager.processAccFreezeAck(Long.parseLong(tokens[1]),tokens[2]);
            }else if(tokens[0].equalsIgnoreCase(MessageType.FREEZE_COMPLETE)){
                balanceManager.processAccFreezeCompete(Long.parseLong(tokens[1]),tokens[2]);
            }else if(tokens[0].equalsIgnoreCase(MessageType.UNFREEZE_COMPLETE)){
                balanceManager.processAccUnFreezeCompete(Long.parseLong(tokens[1]),tokens[2]);
            }else {
                logger.debug("Received un-recognized message: {}", message);
            }
        } catch (Exception err) {
            logger.error("Failed to process received message: ", err);
        }
    }

    @Override
    public void onSubscribe(String channel, int subscribedChannels) {
        logger.debug("subscribe redis channel success, channel {}, subscribedChannels {}",channel, subscribedChannels);
    }

    @Override
    public void onUnsubscribe(String channel, int subscribedChannels) {
        logger.debug("unsubscribe redis channel, channel {}, subscribedChannels {}", channel, subscribedChannels);
    }
}
