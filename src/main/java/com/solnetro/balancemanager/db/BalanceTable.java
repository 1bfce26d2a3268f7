/*
 * Static helpers that read and write rows of the client balance table over connections borrowed
 * from the shared DatabaseManager pool. The reads report an available amount, computed as balance
 * plus credit limit minus threshold, either for one account or for every account with a positive
 * ID. The single write overwrites balance and credit for one account and leaves the threshold
 * alone. Each method returns its connection to the pool in finally and logs exceptions instead of
 * throwing them, so on failure callers get a default value or a partial result.
 */
package com.solnetro.balancemanager.db;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceTable {
	public static final String CLIENT_BALANCE_TABLE  = "vbClientBalance";
	public static final String BALANCE_FIELD         = "cbBalance";
	private static final String CREDIT_FIELD          = "cbCreditLimit";
	private static final String THRESHOLD_FIELD       = "cbThresholdAmount";
	private static final String ACCOUNT_FIELD         = "cbAccountID";
	
	private static final Logger logger                = LoggerFactory.getLogger(BalanceTable.class);
	
	/**
	 * Returns balance + credit - threshold for the account; for example 100, 50 and 20 give 130.
	 * An exception leaves whatever balance held at that moment, which is 0 unless the row was
	 * already read.
	 */
	public static double getMysqlBalance(long accountID) {
		double balance = 0;
		Connection con  = null;
		Statement  stmt = null;
		ResultSet rst;
        try {
        	con  = DatabaseManager.getInstance().getConnection();
        	stmt = con.createStatement();
            rst = stmt.executeQuery("select " + BALANCE_FIELD + ", " + CREDIT_FIELD + ", " + THRESHOLD_FIELD + " from " + CLIENT_BALANCE_TABLE + " where " + ACCOUNT_FIELD + "=" + accountID + ";");
            if (rst.next()) {
            	balance = rst.getDouble(BALANCE_FIELD);
            	double credit = rst.getDouble(CREDIT_FIELD);
            	double threshold = rst.getDouble(THRESHOLD_FIELD);
            	logger.debug("balance: {} credit: {} threshold: {}", balance, credit, threshold);
            	balance = balance + credit - threshold;
            } else {
            	logger.warn("AccountID: {} is not found in mysql.", accountID);
            	// Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative
            	// marker, so a missing row cannot be told apart from a tiny positive amount by its
            	// sign.
            	balance = Double.MIN_VALUE;
            }
            rst.close();
        }  catch(Exception ex) {
        	logger.error("Got exception: ", ex);
        } finally {
        	try { if (stmt != null) {stmt.close();} } catch (Exception ex) {}
        	// The connection goes back to the pool through freeConnection rather than being
        	// closed.
        	if (con != null) {DatabaseManager.getInstance().freeConnection(con);}
        }
		return balance;
	}

	
	/**
	 * Writes absolute values, not deltas. It returns true only when exactly one row changed. Zero
	 * rows is logged and returns false, more than one row returns false without a log, and an
	 * exception also gives false.
	 */
	public static boolean setMysqlBalance(long accountID, double balance, double credit) {
		Connection con = null;
        PreparedStatement ps = null;
        boolean balanceUpdateSuccessFull = false;
        try {
        	con = DatabaseManager.getInstance().getConnection();
            ps = con.prepareStatement("update " + CLIENT_BALANCE_TABLE + " set " + BALANCE_FIELD + " = ?, " + CREDIT_FIELD + " = ? where " + ACCOUNT_FIELD + " = ?;");
            ps.setDouble(1, balance);
            ps.setDouble(2, credit);
            ps.setLong(3, accountID);
            int result = ps.executeUpdate();
            balanceUpdateSuccessFull = (result == 1);
            if (result == 0) {
            	logger.error("Failed to update mysql balance for accountID: {} billedAmount: {}", accountID, balance);
            }
        } catch (Exception e) {
            logger.error("Mysql balance update failed with exception", e);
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
	 * Fills the caller's map without clearing it first: put overwrites keys already present, and
	 * other keys stay. Each value is rounded by the shared doubleFormatter. On an exception the
	 * map keeps the rows added before it. Accounts with an ID of zero or below are skipped.
	 */
	public static void loadMysqlBalance(Map<Long, Double> balanceMap) {
		Connection con  = null;
		Statement  stmt = null;
		ResultSet rst;
        try {
        	con  = DatabaseManager.getInstance().getConnection();
        	stmt = con.createStatement();
            rst = stmt.executeQuery("select " + ACCOUNT_FIELD + ", " + BALANCE_FIELD + ", " + CREDIT_FIELD + ", "+ THRESHOLD_FIELD + " from " + CLIENT_BALANCE_TABLE + " where " + ACCOUNT_FIELD + " > 0;");
            while(rst.next()) {
            	long accountID    = rst.getLong(ACCOUNT_FIELD);
            	double balance    = rst.getDouble(BALANCE_FIELD);
            	double credit     = rst.getDouble(CREDIT_FIELD); 
            	double threshold  = rst.getDouble(THRESHOLD_FIELD);
            	balance = balance + credit - threshold;
            	balanceMap.put(accountID, BalanceManager.doubleFormatter.formatDouble(balance));
            }
        } catch(Exception ex) {
        	logger.error("Got exception: ", ex);
        } finally {
        	try {if (stmt != null) {stmt.close();}} catch (Exception ex) {}
        	if (con  != null) {DatabaseManager.getInstance().freeConnection(con);}
        }
	}

	/**
	 * Returns the IDs above zero in the order the result set yields them. An exception gives an
	 * empty list, or a partial one if it happens mid-read.
	 */
	public static List<Long> getAllAccounts() {
		List<Long> accounts = new ArrayList<>();
		Connection con  = null;
		Statement  stmt = null;
		ResultSet rst;
        try {
        	con  = DatabaseManager.getInstance().getConnection();
        	stmt = con.createStatement();
            rst = stmt.executeQuery("select " + ACCOUNT_FIELD + " from " + CLIENT_BALANCE_TABLE + " where " + ACCOUNT_FIELD + " > 0;");
            while(rst.next()) {
            	long accountID = rst.getLong(ACCOUNT_FIELD);
            	accounts.add(accountID);
            }
        } catch(Exception ex) {
        	logger.error("Got exception: ", ex);
        } finally {
        	try {if (stmt != null) {stmt.close();}} catch (Exception ex) {}
        	if (con  != null) {DatabaseManager.getInstance().freeConnection(con);}
        }
		return accounts;
	}

}
