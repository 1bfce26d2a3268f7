/*
 * A background thread collects pending billed amounts per account in two in-memory maps and
 * periodically writes them to the vbClientBalance table as batched relative updates. Amounts from
 * the org map are subtracted from the stored balance, and amounts from the ter map are added to
 * it. Callers queue amounts through addOrgBilledAmount and addTerBilledAmount, which merge each
 * new amount into any pending one for that account. Each pass drains both maps but holds back
 * accounts that BalanceManager reports as frozen. Amounts whose row was not updated are queued
 * again for a later pass.
 */
package com.solnetro.balancemanager;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlBalanceUpdater extends Thread {

    // Volatile and true from the start, so a shutDown from another thread, even one before run,
    // ends the loop.
    private volatile boolean running = true;
    private final Logger logger;

    /**
     * Pending amount per account, later subtracted from the stored balance. Writers and the drain
     * both lock this map object itself, so a read-add-put cannot interleave with the drain's clear
     * and lose an amount.
     */
    private final ConcurrentHashMap<Long, Double> orgClientBalanceMap = new ConcurrentHashMap<>();
    /**
     * Works like the org map, but these amounts are added to the stored balance.
     */
    private final ConcurrentHashMap<Long, Double> terClientBalanceMap = new ConcurrentHashMap<>();
    /**
     * When true, the loop polls every 50 ms while idle and starts the next pass at once after a
     * write. When false, it waits 5000 ms after every pass.
     */
    private final boolean redundancy;
    private final BalanceManager balanceManager;

    protected MysqlBalanceUpdater(final boolean redundancy, final BalanceManager balanceManager) {
        super("MysqlBalanceUpdater");
        this.logger = LoggerFactory.getLogger(getName());
        this.redundancy = redundancy;
        this.balanceManager = balanceManager;
    }

    @Override
    public void run() {
        logger.info("Mysql balance updater started successfully..");
        // Scratch maps reused on every pass; each drain leaves both of them empty.
        final Map<Long, Double> copyMap = new HashMap<>();
        final Map<Long, Double> failedMap = new HashMap<>();
        while (this.running) {
            boolean balanceUpdated = false;
            try {
                balanceUpdated = updateMysqlBalanceForAllClient(copyMap, failedMap);
            } catch (final Exception e) {
                if (this.running) {
                    logger.error("Exception in MysqlBalanceUpdater", e);
                }
            }
            try {
                // For example, with redundancy off the thread waits 5 s whether or not anything
                // was written; with redundancy on and a write done, it loops straight back to
                // drain more.
                if (!balanceUpdated) {
                    if (this.redundancy) {
                        Thread.sleep(50);
                        continue;
                    }
                    Thread.sleep(5000);
                    continue;
                }
                if (!this.redundancy) {
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                //safe to ignore
            }
        }
    }

    /**
     * The method lock keeps a shutDown flush and a loop pass from running at the same time.
     * Returns true if at least one batch reached its end.
     */
    private synchronized boolean updateMysqlBalanceForAllClient(final Map<Long, Double> copyMap,
            final Map<Long, Double> failedMap) {
        boolean someBalanceUpdated = false;
        // The map lock is held only while moving entries, so the database write does not block
        // callers that are adding amounts.
        synchronized (this.orgClientBalanceMap) {
            if (this.orgClientBalanceMap.size() > 0) {
                moveUnfrozenAmounts(this.orgClientBalanceMap, copyMap, failedMap);
            }
        }
        if (copyMap.size() > 0) {
            if (updateMysqlBalance(copyMap, false)) {
                someBalanceUpdated = true;
            }
            copyMap.clear();
        }
        synchronized (this.terClientBalanceMap) {
            if (this.terClientBalanceMap.size() > 0) {
                moveUnfrozenAmounts(this.terClientBalanceMap, copyMap, failedMap);
            }
        }
        if (copyMap.size() > 0) {
            if (updateMysqlBalance(copyMap, true)) {
                someBalanceUpdated = true;
            }
            copyMap.clear();
        }
        return someBalanceUpdated;
    }

    /**
     * The caller must hold balanceMap's lock, because clear and putAll would otherwise drop
     * amounts added in between. Frozen entries pass through failedMap and are put back, so
     * failedMap ends empty.
     */
    private void moveUnfrozenAmounts(final Map<Long, Double> balanceMap, final Map<Long, Double> copyMap,
            final Map<Long, Double> failedMap) {
        for (final Entry<Long, Double> entry : balanceMap.entrySet()) {
            final Long clientAccountID = entry.getKey();
            final Double billedAmount = entry.getValue();
            if (this.balanceManager.isFrozen(clientAccountID)) {
                failedMap.put(clientAccountID, billedAmount);
            } else {
                copyMap.put(clientAccountID, billedAmount);
            }
        }
        balanceMap.clear();
        // frozen accounts stay queued for a later run
        if (failedMap.size() > 0) {
            balanceMap.putAll(failedMap);
            failedMap.clear();
        }
    }

    /**
     * Org amounts debit the balance and ter amounts credit it; both statements bind the amount
     * first, then the account ID.
     */
    private String getBalanceUpdateQuery(final boolean isTerminatingBalanceUpdate) {
        if (isTerminatingBalanceUpdate) {
            return "update vbClientBalance set cbBalance = cbBalance + ? where cbAccountID = ?";
        } else {
            return "update vbClientBalance set cbBalance = cbBalance - ? where cbAccountID = ?";
        }
    }

    private boolean updateMysqlBalance(final Map<Long, Double> balanceMap, final boolean isTerBalance) {
        Connection con = null;
        PreparedStatement ps = null;
        // Records account IDs in batch order, so update count i can be traced back to its account.
        final ArrayList<Long> sequenceOfExecution = new ArrayList<>();
        boolean balanceUpdateSuccessFull = false;
        int[] result = null;
        try {
            con = DatabaseManager.getInstance().getConnection();
            ps = con.prepareStatement(getBalanceUpdateQuery(isTerBalance));

            for (final Entry<Long, Double> entry : balanceMap.entrySet()) {
                final Long clientAccountID = entry.getKey();
                final Double billedAmount = entry.getValue();
                sequenceOfExecution.add(clientAccountID);
                ps.setDouble(1, billedAmount);
                ps.setLong(2, clientAccountID);
                ps.addBatch();
            }
            // With an empty map no statement runs and the method returns false; the finally block
            // still closes the statement and frees the connection.
            if (sequenceOfExecution.size() == 0) {
                return false;
            }
            result = ps.executeBatch();
            ps.clearBatch();
            balanceUpdateSuccessFull = true;

            // re-queue amounts whose row was not updated
            try {
                for (int i = 0; i < result.length; i++) {
                    // A count of zero means no row matched that account ID. For example, a batch
                    // for accounts 7 and 9 that returns {1, 0} queues only account 9's amount
                    // again.
                    if (result[i] == 0) {
                        final Long clientAccountID = sequenceOfExecution.get(i);
                        final Double billedAmount = balanceMap.get(clientAccountID);
                        logger.error(
                                "Failed to update mysql balance for accountID: {} billedAmount: {} terBalance: {}",
                                clientAccountID, billedAmount, isTerBalance);
                        if (isTerBalance) {
                            addTerBilledAmount(clientAccountID, billedAmount);
                        } else {
                            addOrgBilledAmount(clientAccountID, billedAmount);
                        }
                    }
                }
            } catch (final Exception e) {
                logger.error("Exception while re-adding balance.", e);
            }
        } catch (final Exception e) {
            logger.error("Mysql balance update failed with exception", e);
            // Rows the batch wrote before it failed stay written; only the others are queued again.
            if (result == null && e instanceof BatchUpdateException) {
                // When the batch itself failed, the driver's partial counts show which statements
                // were processed before the failure.
                result = ((BatchUpdateException) e).getUpdateCounts();
            }
            int index = 0;
            for (final Entry<Long, Double> entry : balanceMap.entrySet()) {
                final Long clientAccountID = entry.getKey();
                final Double billedAmount = entry.getValue();
                // Entries past the end of the counts array are treated as unwritten, and so are
                // all entries when there are no counts. For example, counts {1, EXECUTE_FAILED}
                // for three entries re-queue the second and third. The index lines up because the
                // map is iterated in the same unchanged order as when the batch was built.
                final int updateCount = (result != null && index < result.length) ? result[index] : 0;
                index++;
                if (updateCount != 0 && updateCount != Statement.EXECUTE_FAILED) {
                    continue;
                }
                logger.error(
                        "Failed to update mysql balance for accountID: {} billedAmount: {} terBalance: {}",
                        clientAccountID, billedAmount, isTerBalance);
                if (isTerBalance) {
                    addTerBilledAmount(clientAccountID, billedAmount);
                } else {
                    addOrgBilledAmount(clientAccountID, billedAmount);
                }
            }

        } finally {
            // The statement is closed and the connection returned to DatabaseManager on every
            // path, including the early return; close errors are ignored.
            if (ps != null) {
                try {
                    ps.close();
                } catch (final Exception e) {
                }
            }
            if (con != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(con);
                } catch (final Exception e) {
                }
            }
        }
        // True only once executeBatch has returned; re-queued rows do not change this.
        return balanceUpdateSuccessFull;
    }

    /**
     * Zero amounts are skipped. The summed total is rounded by formatDouble before it is stored;
     * for example, a pending 1.25 plus 0.5 stores the formatted 1.75.
     */
    protected void addOrgBilledAmount(final long orgClientID, final double billedAmount) {
        if (billedAmount == 0) {
            return;
        }
        double billTotal = billedAmount;
        Double oldBill;
        synchronized (this.orgClientBalanceMap) {
            oldBill = this.orgClientBalanceMap.get(orgClientID);
            if (oldBill != null) {
                billTotal += oldBill;
            }
            this.orgClientBalanceMap.put(orgClientID, BalanceManager.doubleFormatter.formatDouble(billTotal));
        }
    }

    /**
     * Returns the unrounded sum, or the given amount unchanged when it is zero.
     */
    protected double addTerBilledAmount(final long terClientID, final double billedAmount) {
        if (billedAmount == 0) {
            return billedAmount;
        }
        double billTotal = billedAmount;
        Double oldBill;
        synchronized (this.terClientBalanceMap) {
            oldBill = this.terClientBalanceMap.get(terClientID);
            if (oldBill != null) {
                billTotal += oldBill;
            }
            this.terClientBalanceMap.put(terClientID, BalanceManager.doubleFormatter.formatDouble(billTotal));
        }
        return billTotal;
    }


    /**
     * Takes this account's pending org amount out under the lock and writes it on the caller's
     * thread. A failed write puts it back in the queue through updateMysqlBalance's re-queue
     * paths. Pending ter amounts are left for the loop.
     */
    protected void immediateDatabaseBalanceUpdate(final long accountID) {
        logger.error("Update mysql balance immediately for accountID: {}", accountID);
        final ConcurrentHashMap<Long, Double> map = new ConcurrentHashMap<>();
        Double billedAmount;
        synchronized (this.orgClientBalanceMap) {
            billedAmount = this.orgClientBalanceMap.get(accountID);
            if (billedAmount != null) {
                map.put(accountID, billedAmount);
                this.orgClientBalanceMap.remove(accountID);
            }
        }
        if (map.size() > 0) {
            updateMysqlBalance(map, false);
        }
        logger.error("Update mysql balance immediately for accountID: {} done", accountID);
    }

    /**
     * Clears the flag first so the loop exits after its current pass, then flushes on the calling
     * thread; the method lock waits for any pass in progress. The thread is not interrupted, so it
     * may sleep up to 5 s before it sees the flag.
     */
    protected void shutDown() {
        this.running = false;
        updateMysqlBalanceForAllClient(new HashMap<>(), new HashMap<>());
    }
}
