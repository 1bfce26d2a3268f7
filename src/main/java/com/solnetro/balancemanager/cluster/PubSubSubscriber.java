/*
 * Receives Redis pub/sub messages and turns them into BalanceManager calls. Each message is split
 * on colons: the first token picks the action, matched without regard to case, and the second is
 * parsed as the account id. EmptyLease, FreezeRequest and UnfreezeRequest are handled; any other
 * type, including the acknowledgements and completions PubSubPublisher sends, is ignored.
 * Subscribe and unsubscribe events are only logged.
 */
package com.solnetro.balancemanager.cluster;

import com.solnetro.balancemanager.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class PubSubSubscriber extends JedisPubSub {

    private final Logger logger;
    private final BalanceManager balanceManager;

    public PubSubSubscriber(BalanceManager balanceManager) {
        this.balanceManager = balanceManager;
        this.logger = LoggerFactory.getLogger("PubSubSubscriber["+ this.balanceManager.getIdentifier() +"]");
    }

    @Override
    public void onMessage(String channel, String message) {
        logger.debug("receive redis published message, channel {}, message {}", channel, message);
        // Long.parseLong throws on a non-numeric id, and a handled type with no second token fails
        // at tokens[1].
        String[] tokens = message.split(":");
        if(tokens[0].equalsIgnoreCase("EmptyLease")){
            balanceManager.returnLeaseOnRequest(Long.parseLong(tokens[1]), false);
        }else if(tokens[0].equalsIgnoreCase("FreezeRequest")){
            balanceManager.processAccFreezeRequest(Long.parseLong(tokens[1]));
        }else if(tokens[0].equalsIgnoreCase("UnfreezeRequest")){
            balanceManager.processAccUnfreezeRequest(Long.parseLong(tokens[1]));
        }
    }

    @Override
    public void onSubscribe(String channel, int subscribedChannels) {
        logger.debug("subscribe redis channel success, channel {}, subscribedChannels {}",
                channel, subscribedChannels);
    }

    @Override
    public void onUnsubscribe(String channel, int subscribedChannels) {
        logger.debug("unsubscribe redis channel, channel {}, subscribedChannels {}",
                channel, subscribedChannels);
    }
}
