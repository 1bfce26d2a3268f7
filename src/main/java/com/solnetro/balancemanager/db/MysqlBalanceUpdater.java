/*
 * A background thread that gathers billed amounts per account and applies them to the balance
 * table as relative SQL updates. Origin amounts are subtracted and terminating amounts added. Each
 * add call moves an in-memory projected balance at once and grows a pending per-account total. The
 * run loop repeatedly drains the pending maps, leaving frozen accounts pending, sends one batch
 * per map, and queues again any row that was not written. Once an hour it reloads the projection
 * from the table and reapplies what is still pending. shutDown ends the loop and flushes once.
 */
package com.solnetro.balancemanager.db;

import com.solnetro.balancemanager.BalanceManager;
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
	 * Pending amounts to subtract, not yet written. Every read-modify-write locks on this map
	 * itself.
	 */
	private final ConcurrentHashMap<Long, Double> orgClientBalanceMap         = new ConcurrentHashMap<>();
	/**
	 * Pending amounts to add, guarded the same way as the origin map.
	 */
	private final ConcurrentHashMap<Long, Double> terClientBalanceMap         = new ConcurrentHashMap<>();
	/**
	 * The table's available amount, adjusted by every pending amount. It is guarded by its own
	 * monitor, and an account it lacks reads as 0.
	 */
	private final ConcurrentHashMap<Long, Double> projectedBalance            = new ConcurrentHashMap<>();
	private final boolean redundancy;
	private final BalanceManager balanceManager;
	
	public MysqlBalanceUpdater(boolean redundancy, BalanceManager balanceManager) {
		super("MysqlBalanceUpdater");
		logger = LoggerFactory.getLogger(getName());
		this.redundancy = redundancy;
		this.balanceManager = balanceManager;
		// Loading here, before the thread starts, lets getMysqlBalance answer right away. If the
		// load fails, it is logged and the projection starts empty.
		BalanceTable.loadMysqlBalance(projectedBalance);
	}
	
	@Override
	public void run() {
		logger.info("Mysql balance updater started successfully..");
		// Scratch maps reused on every pass to avoid allocating new ones; each pass leaves them
		// empty.
		Map<Long, Double> copyMap = new HashMap<>();
		Map<Long, Double> failedMap = new HashMap<>();
		
		long mysqlBalanceLoadTime = System.currentTimeMillis();
		
		while (running) {
			// 3600000 ms is one hour.
			if ((System.currentTimeMillis() - mysqlBalanceLoadTime) > 3600000) {
				mysqlBalanceLoadTime = System.currentTimeMillis();
				// Holding this lock across the clear and the reload blocks the add methods and
				// getMysqlBalance, so no reader sees the emptied map.
				synchronized (projectedBalance) {
					projectedBalance.clear();
					BalanceTable.loadMysqlBalance(projectedBalance);
					// Entries are read with their values, so one that an immediate update takes out
					// meanwhile is either counted whole or skipped.
					for (Entry<Long, Double> orgBill : orgClientBalanceMap.entrySet()) {
						// The reload holds only table values, so amounts not yet written are
						// applied again: a table value of 100, 10 pending origin and 3 pending
						// terminating give 93.
						double oldValue = projectedBalance.getOrDefault(orgBill.getKey(), 0.0);
						projectedBalance.put(orgBill.getKey(), oldValue - orgBill.getValue());
					}
					for (Entry<Long, Double> terBill : terClientBalanceMap.entrySet()) {
						double oldValue = projectedBalance.getOrDefault(terBill.getKey(), 0.0);
						projectedBalance.put(terBill.getKey(), oldValue + terBill.getValue());
					}
				}
			}
			boolean balanceUpdated = false;
			try {
				balanceUpdated = updateMysqlBalanceForAllClient(copyMap, failedMap);
			} catch (Exception e) {
				// Once shutDown has cleared the flag, exceptions are no longer logged.
				if (running) {
					logger.error("Exception in MysqlBalanceUpdater", e);
				}
			}
			
			try {
				// With redundancy on, the loop sleeps 50 ms only when nothing was written and
				// otherwise loops at once. Without it, each pass sleeps 5 s. An interrupt only
				// cuts one sleep short; only the flag ends the loop.
				if (!balanceUpdated) {
					if (redundancy) {
						Thread.sleep(50);
					} else {
						Thread.sleep(5000);
					}
				} else if (!redundancy) {
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {
				// do nothing.
			}
		}
	}

	/**
	 * Synchronized on this, so shutDown's final flush waits for a pass already running. Origin
	 * amounts are written before terminating ones. It returns true if either batch ran without an
	 * exception.
	 */
	private synchronized boolean updateMysqlBalanceForAllClient(Map<Long, Double> copyMap, Map<Long, Double> failedMap) {
		boolean someBalanceUpdated = false;
		synchronized (orgClientBalanceMap) {
			if (!orgClientBalanceMap.isEmpty()) {
				// The drain runs under the map's lock, but the SQL runs after the lock is
				// released, so add calls are not held up by the database.
				moveUnfrozenAmounts(orgClientBalanceMap, copyMap, failedMap);
			}
		}
		if (!copyMap.isEmpty()) {
			if (updateMysqlBalance(copyMap, false)) {
				someBalanceUpdated = true;
			}
			copyMap.clear();
		}
		synchronized (terClientBalanceMap) {
			if (!terClientBalanceMap.isEmpty()) {
				moveUnfrozenAmounts(terClientBalanceMap, copyMap, failedMap);
			}
		}
		if (!copyMap.isEmpty()) {
			if (updateMysqlBalance(copyMap, true)) {
				someBalanceUpdated = true;
			}
			copyMap.clear();
		}
		return someBalanceUpdated;
	}

	/**
	 * Moves the amounts of unfrozen accounts into copyMap and leaves frozen ones in balanceMap, by
	 * clearing it and putting them back. The caller must hold balanceMap's lock, or an add made
	 * between the loop and the clear would be lost.
	 */
	private void moveUnfrozenAmounts(Map<Long, Double> balanceMap, Map<Long, Double> copyMap, Map<Long, Double> failedMap) {
		for (Entry<Long, Double> entry : balanceMap.entrySet()) {
			long clientAccountID = entry.getKey();
			double billedAmount = entry.getValue();
			if (balanceManager.isFrozen(clientAccountID)) {
				failedMap.put(clientAccountID, billedAmount);
				continue;
			}
			copyMap.put(clientAccountID, billedAmount);
		}
		balanceMap.clear();
		if (!failedMap.isEmpty()) {
			balanceMap.putAll(failedMap);
			failedMap.clear();
		}
	}

	private String getBalanceUpdateQuery(boolean isTerminatingBalanceUpdate) {
		if (isTerminatingBalanceUpdate) {
			// The updates are relative, so they change whatever the row currently holds instead of
			// writing a value computed here.
			return "update vbClientBalance set cbBalance = cbBalance + ? where cbAccountID = ?";
		} else {
			return "update vbClientBalance set cbBalance = cbBalance - ? where cbAccountID = ?";
		}
	}

	/**
	 * Sends every entry as one batch. It returns true whenever the batch ran without an exception,
	 * even if some rows updated nothing and were queued again. An empty map returns false without
	 * executing, and finally still frees the connection. sequenceOfExecution records the key order
	 * so each update count can be matched to its account.
	 */
	private boolean updateMysqlBalance(Map<Long, Double> balanceMap, boolean isTerBalance) {
		Connection con = null;
        PreparedStatement ps = null;
        ArrayList<Long> sequenceOfExecution = new ArrayList<>();
        boolean balanceUpdateSuccessFull = false;
        int[] result = null;
        try {
        	con = DatabaseManager.getInstance().getConnection();       
            ps = con.prepareStatement(getBalanceUpdateQuery(isTerBalance));
            for (Entry<Long, Double> entry : balanceMap.entrySet()) {
                long clientAccountID = entry.getKey();
                double billedAmount = entry.getValue();
                sequenceOfExecution.add(clientAccountID);
                ps.setDouble(1, billedAmount);
                ps.setLong(2, clientAccountID);
                ps.addBatch();
            }
            if(sequenceOfExecution.isEmpty()) return balanceUpdateSuccessFull;
            result = ps.executeBatch();
            ps.clearBatch();
            balanceUpdateSuccessFull = true;
            try {
            	for (int i=0;i<result.length;i++) {
            		// A count of 0 means no row matched that account. The amount goes back into
            		// the pending map and is tried again on the next pass.
            		if (result[i] == 0) {
            			long clientAccountID = sequenceOfExecution.get(i);
            			double billedAmount = balanceMap.get(clientAccountID);
            			logger.error("Failed to update mysql balance for accountID: {} billedAmount: {} terBalance: {}", clientAccountID, billedAmount, isTerBalance);
            			requeueBilledAmount(clientAccountID, billedAmount, isTerBalance);
            		}
            	}
            } catch (Exception e) {
            	logger.error("Exception while re-adding balance.", e);
            }
        } catch (Exception e) {
            logger.error("Mysql balance update failed with exception", e);
            // A failure queues again each amount whose row the batch did not write, and the method
            // returns false. Rows written before it failed stay written, so none is charged twice.
            if (result == null && e instanceof BatchUpdateException) {
            	// Depending on the driver, the counts cover every statement or only those before
            	// the failure. Positions past the array's end count as 0. The index follows the
            	// map's iteration order, which matches the batch because nothing changes the map
            	// in between.
            	result = ((BatchUpdateException) e).getUpdateCounts();
            }
            int index = 0;
            for (Entry<Long, Double> entry : balanceMap.entrySet()) {
                long clientAccountID = entry.getKey();
                double billedAmount = entry.getValue();
                int updateCount = (result != null && index < result.length) ? result[index] : 0;
                index++;
                // EXECUTE_FAILED is -3, and SUCCESS_NO_INFO (-2) counts as written: counts [1, -2,
                // -3] skip the first two accounts and queue the third again.
                if (updateCount != 0 && updateCount != Statement.EXECUTE_FAILED) {
                	continue;
                }
                logger.error("Failed to update mysql balance for accountID: {} billedAmount: {} terBalance: {}", clientAccountID, billedAmount, isTerBalance);
                requeueBilledAmount(clientAccountID, billedAmount, isTerBalance);
            }
        } finally {
            if (ps != null) {
                try {
                	ps.close();
                } catch (Exception e) {}
            }
            if (con != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(con);
                } catch (Exception e) {}
            }
        }
        return balanceUpdateSuccessFull;
	}

	/**
	 * Puts back an amount that did not reach the database. The projection already holds it, so it
	 * is not shifted again.
	 */
	private void requeueBilledAmount(long clientAccountID, double billedAmount, boolean isTerBalance) {
		ConcurrentHashMap<Long, Double> balanceMap = isTerBalance ? terClientBalanceMap : orgClientBalanceMap;
		synchronized (balanceMap) {
			// Adds to anything queued since the drain and rounds the sum: 2.5 pending plus 1.25
			// returned gives 3.75.
			balanceMap.merge(clientAccountID, billedAmount, (oldBill, bill) -> BalanceManager.doubleFormatter.formatDouble(oldBill + bill));
		}
	}

	/**
	 * A zero amount changes nothing. Otherwise the projection drops at once, for example 100 to 90
	 * for an amount of 10, and the pending total grows. The two locks are taken one after the
	 * other, so a reader may see the projection change before the pending map does. Only the
	 * pending total is rounded.
	 */
	public void addOrgBilledAmount(long orgClientID, double billedAmount) {
		if (billedAmount == 0) {
			return;
		}
		synchronized (projectedBalance) {
			double oldValue = projectedBalance.getOrDefault(orgClientID, 0.0);
			projectedBalance.put(orgClientID, oldValue - billedAmount);
		}
		double billTotal = billedAmount;
		synchronized (orgClientBalanceMap) {
			Double oldBill = orgClientBalanceMap.get(orgClientID);
			if (oldBill != null) {
				billTotal += oldBill;	
			} 
			orgClientBalanceMap.put(orgClientID, BalanceManager.doubleFormatter.formatDouble(billTotal));
		}
	}

	/**
	 * Returns the account's pending total including earlier unwritten amounts, before rounding, or
	 * 0 unchanged for a zero amount.
	 */
	public double addTerBilledAmount(long terClientID, double billedAmount) {
		if (billedAmount == 0) {
			return billedAmount;
		}
		synchronized (projectedBalance) {
			double oldValue = projectedBalance.getOrDefault(terClientID, 0.0);
			projectedBalance.put(terClientID, oldValue + billedAmount);
		}
		double billTotal = billedAmount;
		synchronized (terClientBalanceMap) {
			Double oldBill = terClientBalanceMap.get(terClientID);
			if (oldBill != null) {
				billTotal += oldBill;
			} 
			terClientBalanceMap.put(terClientID, BalanceManager.doubleFormatter.formatDouble(billTotal));
		}
		return billTotal;
	}

	/**
	 * Takes only the account's pending origin amount and writes it on the calling thread. It skips
	 * the frozen check and the terminating map. The result is not checked, and rows that fail are
	 * queued again by updateMysqlBalance.
	 */
	public void immediateDatabaseBalanceUpdate(long accountID) {
		logger.error("Update mysql balance immediately for accountID: {}", accountID);
		ConcurrentHashMap<Long, Double> map = new ConcurrentHashMap<>(); 
		synchronized (orgClientBalanceMap) {
			Double billedAmount = orgClientBalanceMap.get(accountID);	
			if (billedAmount != null) {
				map.put(accountID, billedAmount);
				orgClientBalanceMap.remove(accountID);
			} 
		}
		if (!map.isEmpty()) {
			updateMysqlBalance(map, false);
		}
		logger.error("Update mysql balance immediately for accountID: {} done", accountID);
	}

	/**
	 * Reads only the in-memory projection, with no database call. An unknown account gives 0, the
	 * same as a zero balance.
	 */
	public double getMysqlBalance(long accountID) {
		synchronized (projectedBalance) {
			return projectedBalance.getOrDefault(accountID, 0.0);
		}
	}

	/**
	 * Clears the flag, then flushes once on the caller's thread, waiting for any pass already
	 * running. It does not interrupt or join the thread, so the loop may finish one more pass
	 * after its sleep. Amounts of frozen accounts stay pending.
	 */
	public void shutDown() {
		running = false;
		updateMysqlBalanceForAllClient(new HashMap<>(), new HashMap<>());
		logger.warn("{} stopped successfully", getName());
	}
}
