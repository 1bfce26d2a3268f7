package com.solnetro.balancemanager.impl;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.db.BalanceTable;
import com.solnetro.balancemanager.mitigation.Mitigator;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * For each account, this class will handle mitigation
 */
public class MitigatorImpl extends Mitigator {
    private Logger logger;
    private long accountID;
    private BalanceManager balanceManager;

    // The sets are concurrent: the subscriber thread fills them while the mitigation thread reads
    // them.

    //balance managers from which ack message was received
    private Set<String> ackReceivedBalanceManagers;

    //balance managers that have frozen the account
    private Set<String> frozenBalanceManager;

    //balance managers that have unfrozen the account
    private Set<String> unfrozenBalanceManager;

    //balance managers actively enrolled to the account
    private Set<String> activeBalanceManagers;

    //freeze complete waiting count, in seconds
    private static final int MAX_WAIT_COUNT = 300;

    /**
     * A null balance means it is read from MySQL. Otherwise it is written there with credit.
     */
    private Double balance;
    private Double credit;

    @Override
    public void init(BalanceManager balanceManager, long accountID, Double balance, Double credit) {
        logger = LoggerFactory.getLogger("Mitigator[" + accountID + "]");
        this.accountID = accountID;
        this.balanceManager = balanceManager;
        this.ackReceivedBalanceManagers = ConcurrentHashMap.newKeySet();
        this.frozenBalanceManager = ConcurrentHashMap.newKeySet();
        this.unfrozenBalanceManager = ConcurrentHashMap.newKeySet();
        this.activeBalanceManagers = ConcurrentHashMap.newKeySet();
        this.balance = balance;
        this.credit = credit;
    }

    @Override
    public Boolean call() {
        logger.warn("Balance mitigation started for: {}", accountID);
        // The active set is fixed before broadcasting. If no BMids are found it stays empty.
        loadAllBalanceManagerIDs();
        //now lets broadcast the freeze request for this account
        //to all balance managers
        logger.warn("Broadcasting freeze request for account {}", accountID);
        balanceManager.getPublisher().publishFreezeRequest(accountID);
        int counter = 0;
        try {

            Thread.sleep(5000);
            //Here we are sleeping for 5 seconds
            //then the loop will be run till we receive all freeze complete messages or loop is running
            //for 5 min. Until a first ack arrives, equal (zero) counts do not end the wait.
            while (frozenBalanceManager.size() < activeBalanceManagers.size() - 1 &&  //active BM can be down too. so the ack will not be received from all
                    (ackReceivedBalanceManagers.isEmpty() || ackReceivedBalanceManagers.size() != frozenBalanceManager.size()) &&
                    counter < MAX_WAIT_COUNT) {
                // Each pass is 1 s, so the wait is at most about 5 min after the first 5 s.
                Thread.sleep(1000);
                counter++;
            }
        } catch (InterruptedException e) {
            logger.error("Error in MitigatorThread sleep while freezing accounts ", e);
        }
        // Only set sizes are compared. After removeAll, only the BMs that acked without freezing
        // remain.
        if (frozenBalanceManager.size() != ackReceivedBalanceManagers.size()) {
            ackReceivedBalanceManagers.removeAll(frozenBalanceManager);
            if (!ackReceivedBalanceManagers.isEmpty()) {
                logger.warn("{} sent ack message, but did not sent freeze complete message."
                        + "for account {}", ackReceivedBalanceManagers, accountID);
            }

            logger.error("Sync did not take place. Unfreezing the account {}", accountID);
            balanceManager.getPublisher().publishUnfreezeRequest(accountID);
            return false;
        }
        //receives ack, but no freeze complete from a balance manager
        //So this is a error case
        else if (counter >= MAX_WAIT_COUNT && frozenBalanceManager.size() < activeBalanceManagers.size() - 1) {
            ackReceivedBalanceManagers.removeAll(frozenBalanceManager);
            logger.warn("ACK received but, FREEZE_COMPLETE not received from these BMs: {} for account {}",
                    ackReceivedBalanceManagers, accountID);
            logger.error("Sync did not take place. Unfreezing the account {}", accountID);
            balanceManager.getPublisher().publishUnfreezeRequest(accountID);
            return false;
        }

        //now lets sync balance with mysql as nobody has any change pending for redis
        double balanceInDB;
        if (balance == null) {
            //No balance was given, so it will be read from database
            logger.warn("Reading accountID: {} from database", accountID);
            balanceInDB = balanceManager.getMysqlBalance(accountID);
        } else {
            //Balance was given, then we will use the given value
            balanceInDB = balance;
            // MySQL is written before redis. If it fails, the account is unfrozen and redis is
            // left untouched.
            boolean successful = BalanceTable.setMysqlBalance(accountID, balanceInDB, credit);
            if (!successful) {
                logger.error("Failed to update mysql balance for the account {}", accountID);
                balanceManager.getPublisher().publishUnfreezeRequest(accountID);
                return false;
            }
        }

        String leaseKey = "vbClientBalance:" + accountID;
        //now marking it in redis
        JedisCluster jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
        try {
            String currentRedisBalance = jedisCluster.hget(leaseKey, "cbBalance");
            jedisCluster.hset(leaseKey, "cbBalance", String.valueOf(balanceInDB));
            logger.warn("HSET balance to: {} value: {} old value: {}", leaseKey, balanceInDB, currentRedisBalance);
        } finally {
            balanceManager.getClusterObserver().freeConnection(jedisCluster);
        }
        //now lets unfreeze all the accounts
        balanceManager.getPublisher().publishUnfreezeRequest(accountID);
        logger.debug("Broadcasting unfreeze request for account {}", accountID);
        try {
            Thread.sleep(1000);
            counter = 0;
            // This waits at most 1 s plus 10 × 100 ms. Set equality is required, so an unfreeze
            // from an unexpected BM also keeps it waiting.
            while (!unfrozenBalanceManager.equals(frozenBalanceManager) && counter < 10) {
                Thread.sleep(100);
                counter += 1;
            }
        } catch (InterruptedException e) {
            logger.error("Error in MitigatorThread sleep while unfreezing accounts", e);
        }
        // A timeout is only logged. The call still returns true.
        if (counter >= 10 && !frozenBalanceManager.equals(unfrozenBalanceManager)) {
            //removing the acknowledgments of account because we want to see which ack is
            //still not unlocked after some time
            frozenBalanceManager.removeAll(unfrozenBalanceManager);
            logger.error("FREEZE_COMPLETE received but, UNFREEZE_COMPLETE not received from these BMs: " +
                            "{} for account {}",
                    frozenBalanceManager, accountID);
        }
        logger.debug("Sync done for account {}", accountID);
        return true;
    }

    private void addActiveBalanceManagerID(String bmID) {
        logger.warn("Found active balance manager: {}", bmID);
        this.activeBalanceManagers.add(bmID);
    }

    @Override
    public void addBMToACKSet(String bmID) {
        // The BM is added either way. Membership only decides whether to warn.
        if (activeBalanceManagers.contains(bmID)) {
            ackReceivedBalanceManagers.add(bmID);
        } else {
            this.ackReceivedBalanceManagers.add(bmID);
            logger.warn("Received ack message from: {} who is not in the target list", bmID);
        }
    }

    @Override
    public void addBMToFrozenSet(String bmID) {
        if (ackReceivedBalanceManagers.contains(bmID)) {
            frozenBalanceManager.add(bmID);
        } else {
            this.frozenBalanceManager.add(bmID);
            logger.warn("Received freeze complete message from: {} who is not in the target list", bmID);
        }
    }

    @Override
    public void addBMToUnfrozenSet(String bmID) {
        if (frozenBalanceManager.contains(bmID)) {
            unfrozenBalanceManager.add(bmID);
        } else {
            this.unfrozenBalanceManager.add(bmID);
            logger.warn("Received unfreeze complete message from: {} who is not in the target list", bmID);
        }
    }

    private void loadAllBalanceManagerIDs() {
        String accountKey = "vbClientBalance:" + accountID;
        JedisCluster jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
        String currentBMId;
        try {
            currentBMId = jedisCluster.hget(accountKey, BalanceManager.BM_ID_FIELD);
        } finally {
            balanceManager.getClusterObserver().freeConnection(jedisCluster);
        }
        if (currentBMId == null || currentBMId.isEmpty()) {
            logger.error("No active balance manager found for accountID: {}", accountID);
            return;
        }
        //currentBMId contains the balance manager ids separated by ':'
        String[] bmIdsArr = currentBMId.split(BalanceManager.TOKENIZER);
        for (String bmId : bmIdsArr) {
            addActiveBalanceManagerID(bmId);
        }
    }
}
