/*
 * Publishes lease and freeze messages for one manager, each formatted type:accountID:identifier.
 * Empty-lease and validation-status messages are queued and sent in order by the run loop on this
 * thread, so callers never wait on Redis. Each other publish method sends at once on the caller's
 * thread. Every send borrows a cluster connection from ClusterObserver and returns it in a finally
 * block. Queued messages go out only after start() has been called.
 */
package com.solnetro.balancemanager.pubsub;

import com.solnetro.balancemanager.util.LeaseDTOStatus;
import com.solnetro.redis.cluster.ClusterObserver;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubPublisher extends Thread {
    private final String identifier;
    private final ClusterObserver clusterObserver;
    private final Logger logger;
    // Volatile and true from the start, so a shutDown from another thread, even one before run,
    // is seen by run.
    private volatile boolean running = true;
    /**
     * Unbounded, so offer always succeeds and callers never block.
     */
    private final LinkedBlockingQueue<PublishMessage> pendingMessages;

    public PubSubPublisher(String identifier, ClusterObserver clusterObserver) {
        super("PubSubPublisher[" + identifier + "]");
        this.identifier = identifier;
        this.clusterObserver = clusterObserver;
        logger = LoggerFactory.getLogger(this.getName());
        this.pendingMessages = new LinkedBlockingQueue<>();
    }

    @Override
    public void run() {
        logger.info("{} started successfully.", this.getName());
        while (running) {
            try {
                // Blocks until a message arrives. An interrupt from shutDown makes it throw, and
                // the loop then exits on the cleared flag; messages still queued at that point are
                // never sent.
                PublishMessage message = pendingMessages.take();
                logger.info("Sending publish: {}", message);
                sendPublish(message);
            } catch (Exception e) {
                if (running) //skip this log if shutDown() interrupted the thread
                    logger.error("Exception while sending publish message", e);
            }
        }
    }

    private void sendPublish(PublishMessage publishMessage) {
        // For example account 42 from manager bm1 gives EmptyLease:42:bm1. Extra information adds
        // a fourth field only when it is non-null and non-empty.
        String message = publishMessage.getMessageType() + ":" + publishMessage.getAccountID() + ":" + identifier;
        message += (publishMessage.getAdditionalInformation() != null &&
                publishMessage.getAdditionalInformation().length() > 0) ? ":" + publishMessage.getAdditionalInformation() : "";

        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try {
            // The connection is freed even if publish throws. The run loop then logs the error and
            // moves on, so that message is lost.
            jedisCluster.publish(publishMessage.getChannel(), message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public void publishEmptyLeaseStatus(long accountID){
        PublishMessage publishMessage = new PublishMessage();
        publishMessage.setChannel(Channels.BALANCE_SYNC_CHANNEL);
        publishMessage.setMessageType(MessageType.LEASE_EMPTY_STATUS);
        publishMessage.setAccountID(accountID);
        pendingMessages.offer(publishMessage);
    }

    /**
     * Sent directly on the same channel as empty-lease messages; the subscriber answers it by
     * returning the lease with the flag forced to true.
     */
    public void publishNegativeRedisBalance(long accountID) {
        String message = MessageType.NEGATIVE_BALANCE_STATUS + ":" + accountID + ":" + identifier;
        logger.info("Sending NegativeRedisBalance publish: {}", message);
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try{
            jedisCluster.publish(Channels.BALANCE_SYNC_CHANNEL, message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public void publishAccountValidationStatus(long accountID, LeaseDTOStatus status){
        PublishMessage publishMessage = new PublishMessage();
        publishMessage.setChannel(Channels.ACCOUNT_VALIDATION_CHANNEL);
        publishMessage.setMessageType(MessageType.ACCOUNT_VALIDATION_STATUS);
        publishMessage.setAccountID(accountID);
        // String.valueOf writes "null" for a null status, so the fourth field is always there; the
        // subscriber then fails in LeaseDTOStatus.valueOf.
        publishMessage.setAdditionalInformation(String.valueOf(status));
        pendingMessages.offer(publishMessage);
    }

    public void ackFreezeRequest(long accountID) {
        String message = MessageType.ACK_FREEZE_REQUEST + ":" + accountID + ":" + identifier;
        logger.info("Sending ackFreezeRequest publish: {}", message);
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try{
            jedisCluster.publish(Channels.BALANCE_FREEZE_CHANNEL, message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public void publishCompletedFreeze(long accountID) {
        String message = MessageType.FREEZE_COMPLETE + ":" + accountID + ":" + identifier;
        logger.info("Sending freezeCompleted publish: {}", message);
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try{
            jedisCluster.publish(Channels.BALANCE_FREEZE_CHANNEL, message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public void publishCompletedUnfreeze(long accountID) {
        String message = MessageType.UNFREEZE_COMPLETE + ":" + accountID + ":" + identifier;
        logger.info("Sending unFreezeCompleted publish: {}", message);
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try{
            jedisCluster.publish(Channels.BALANCE_FREEZE_CHANNEL, message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public void publishFreezeRequest(long accountID) {
        String message = MessageType.FREEZE_REQUEST + ":" + accountID + ":" + identifier;
        logger.info("Sending freeze publish: {}", message);
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try{
            jedisCluster.publish(Channels.BALANCE_FREEZE_CHANNEL, message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    public void publishUnfreezeRequest(long accountID) {
        String message = MessageType.UNFREEZE_REQUEST + ":" + accountID + ":" + identifier;
        logger.info("Sending unFreeze publish: {}", message);
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        try {
            jedisCluster.publish(Channels.BALANCE_FREEZE_CHANNEL, message);
        } finally {
            clusterObserver.freeConnection(jedisCluster);
        }
    }

    /**
     * The flag is cleared before the interrupt so the exception from take is not logged as an
     * error. The method does not wait for run to finish, so the log line does not show the thread
     * has stopped.
     */
    public void shutDown() {
        running = false;
        this.interrupt();
        logger.warn("Shutting down: {} successful.", this.getName());
    }
}
