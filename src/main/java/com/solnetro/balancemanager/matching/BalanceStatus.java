/*
 * Accumulates one account's lease and bill debits and credits next to Redis and MySQL balance
 * amounts. The four adders sum into running totals, while the two store amounts are overwritten by
 * their setters. reset zeroes all six amounts and keeps accountID, so one instance can be reused
 * across rounds.
 */
package com.solnetro.balancemanager.matching;

public class BalanceStatus {

    private final long accountID;
    private double debitAmountLease;
    private double creditAmountLease;

    private double debitAmountBill;
    private double creditAmountBill;

    private double redisAmount;
    private double mysqlAmount;

    /**
     * Calls reset so that the starting state and the state after reuse are defined in one place.
     */
    public BalanceStatus(long accountID) {
        this.accountID = accountID;
        reset();
    }

    /**
     * The account id is final and is not touched here, so a reset instance still belongs to the
     * same account.
     */
    public void reset() {
        debitAmountLease = 0;
        creditAmountLease = 0;

        debitAmountBill = 0;
        creditAmountBill = 0;

        redisAmount = 0;
        mysqlAmount = 0;
    }

    public long getAccountID() {
        return accountID;
    }

    /**
     * Adds with +=, so addLeaseDebit(5) twice gives 10. A negative amount subtracts, since no sign
     * is checked.
     */
    public void addLeaseDebit(double amount) {
        debitAmountLease += amount;
    }

    public void addLeaseCredit(double amount) {
        creditAmountLease += amount;
    }

    public void addBillDebit(double amount) {
        debitAmountBill += amount;
    }

    public void addBillCredit(double amount) {
        creditAmountBill += amount;
    }

    public double getRedisAmount() {
        return redisAmount;
    }

    /**
     * Replaces rather than adds: setRedisAmount(5) and then setRedisAmount(3) leaves 3.
     */
    public void setRedisAmount(double totalRedisAmount) {
        this.redisAmount = totalRedisAmount;
    }

    public double getMysqlAmount() {
        return mysqlAmount;
    }

    public void setMysqlAmount(double availableInMysql) {
        this.mysqlAmount = availableInMysql;
    }

    public double getDebitAmountLease() {
        return debitAmountLease;
    }

    public double getCreditAmountLease() {
        return creditAmountLease;
    }

    public double getDebitAmountBill() {
        return debitAmountBill;
    }

    public double getCreditAmountBill() {
        return creditAmountBill;
    }

    @Override
    public String toString() {
        // Puts each field on its own tab-indented line for log output.
        final StringBuilder sb = new StringBuilder("{");

        sb.append("\n\taccountID=").append(accountID);
        sb.append("\n\tdebitAmountLease=").append(debitAmountLease);
        sb.append("\n\tcreditAmountLease=").append(creditAmountLease);

        sb.append("\n\tdebitAmountBill=").append(debitAmountBill);
        sb.append("\n\tcreditAmountBill=").append(creditAmountBill);

        sb.append("\n\tredisAmount=").append(redisAmount);
        sb.append("\n\tmysqlAmount=").append(mysqlAmount);

        sb.append("\n}");
        return sb.toString();
    }
}
