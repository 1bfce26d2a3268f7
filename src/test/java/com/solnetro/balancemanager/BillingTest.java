/*
 * Checks how billed, refunded and directly set amounts reach MariaDB through the updater that
 * startMysqlBalanceUpdate starts. The updater writes them in later passes, keeps queued any amount
 * it could not write, holds a frozen account's amount until the unfreeze, and writes what is left
 * on shutdown. The traced numbers show that an org amount is taken off cbBalance, while a ter
 * amount or a refund is added to it. Each test starts its own BalanceManager and uses account IDs
 * from 4301 to 4311.
 */
package com.solnetro.balancemanager;

import static com.solnetro.balancemanager.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.balancemanager.lease.LeaseResponse;
import com.solnetro.balancemanager.matching.BalanceStatus;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class BillingTest {

    /**
     * Milliseconds to poll for queued amounts to appear in MariaDB.
     */
    private static final long PASS = 15000;

    @Test
    void billedAmountsReachMysqlInBatches() throws Exception {
        account(4301, 100.0, 0, 0);
        account(4302, null, 0, 0);
        account(4303, 100.0, 0, 0);
        BalanceManager bm = start("billing_bm");
        List<String> log = captureLog("MysqlBalanceUpdater");
        // Billing is refused before startMysqlBalanceUpdate is called.
        assertThrows(UnsupportedOperationException.class, () -> bm.addOrgBilledAmount(4301, 1));
        bm.startMysqlBalanceUpdate(true, false);
        try {
            bm.addOrgBilledAmount(4301, 30);
            bm.addTerBilledAmount(4301, 12.5);
            bm.refundBalance(4301, 2.5);
            bm.addOrgBilledAmount(4302, 5);
            bm.processAccFreezeRequest(4303);
            bm.addOrgBilledAmount(4303, 10);
            // 100 - 30 + 12.5 + 2.5 = 85: the org amount is taken off, and the ter amount and the
            // refund are added.
            assertTrue(waitFor(() -> mysql(4301, "cbBalance") == 85, PASS));
            // 4302 has no row yet, so writing to it fails and is logged under MysqlBalanceUpdater.
            assertTrue(waitFor(() -> log.stream().anyMatch(m -> m.startsWith("Failed to update mysql balance for accountID: 4302 ")), PASS));

            // The account without a row keeps its amount queued until the row exists; the frozen
            // account's amount waits for the unfreeze.
            sql("insert into vbClientBalance (cbAccountID, cbBalance) values (?, ?)", 4302, 100.0);
            assertTrue(waitFor(() -> mysql(4302, "cbBalance") == 95, PASS));
            // Queued again on every pass, the amount still counts once in the projection.
            BalanceStatus projected = new BalanceStatus(4302);
            // Passing the account's BalanceStatus fills in its pending MySQL amount, which is -5
            // for the single bill of 5.
            bm.updateMysqlBalance(Map.of(4302L, projected));
            assertEquals(-5, projected.getMysqlAmount());
            // The frozen 4303 keeps its 10 queued, so MariaDB reads 100 until the unfreeze lets it
            // through as 90.
            assertEquals(100, mysqlColumn(4303, "cbBalance"));
            bm.processAccUnfreezeRequest(4303);
            assertTrue(waitFor(() -> mysql(4303, "cbBalance") == 90, PASS));
        } finally {
            // stop writes this last bill, so MariaDB reads 90 - 20 = 70 right after.
            bm.addOrgBilledAmount(4303, 20);
            stop(bm, false);
        }
        assertEquals(70, mysqlColumn(4303, "cbBalance"));
    }

    @Test
    void aBatchThatFailsPartWayQueuesAgainOnlyTheRowsItDidNotWrite() throws Exception {
        account(4308, 100.0, 0, 0);
        account(4309, 100.0, 0, 0);
        account(4310, 100.0, 0, 0);
        account(4311, 100.0, 0, 0);
        // The trigger makes MariaDB refuse every update to 4309 and 4311, so each updater's batch
        // fails part way through.
        sql("create or replace trigger refuse_bill before update on vbClientBalance for each row "
                + "if new.cbAccountID in (4309, 4311) then signal sqlstate '45000'; end if");
        BalanceManager bm = start("partial_bm");
        try {
            // Two updater classes are exercised, the one in the db package and the one in this
            // package; each shutDown writes what that updater holds.
            com.solnetro.balancemanager.db.MysqlBalanceUpdater updater =
                    new com.solnetro.balancemanager.db.MysqlBalanceUpdater(false, bm);
            updater.addOrgBilledAmount(4308, 10);
            updater.addOrgBilledAmount(4309, 10);
            updater.shutDown();
            MysqlBalanceUpdater olderUpdater = new MysqlBalanceUpdater(false, bm);
            olderUpdater.addTerBilledAmount(4310, 10);
            olderUpdater.addTerBilledAmount(4311, 10);
            olderUpdater.shutDown();
            // The rows that were not refused are written: 100 - 10 = 90 for the org bill and 100 +
            // 10 = 110 for the ter bill.
            assertEquals(90, mysqlColumn(4308, "cbBalance"));
            assertEquals(110, mysqlColumn(4310, "cbBalance"));

            sql("drop trigger refuse_bill");
            // With the trigger gone, the second shutDown writes only the refused rows, so 4308 and
            // 4310 are not billed twice.
            updater.shutDown();
            olderUpdater.shutDown();
            // Credit and threshold are both 0 here, so the read gives the bare 90.
            assertEquals(90, updater.getMysqlBalance(4309));
        } finally {
            sql("drop trigger if exists refuse_bill");
            stop(bm, false);
        }
        assertEquals(90, mysqlColumn(4308, "cbBalance"));
        assertEquals(90, mysqlColumn(4309, "cbBalance"));
        assertEquals(110, mysqlColumn(4310, "cbBalance"));
        assertEquals(110, mysqlColumn(4311, "cbBalance"));
    }

    @Test
    void freezeWritesThePendingOrgAmountAtOnce() throws Exception {
        BalanceManager bm = start("freeze_billing_bm");
        try {
            seed(bm, 4304, 100);
            bm.getLease(4304, 10, new LeaseResponse());
            bm.startMysqlBalanceUpdate(true, false);
            Thread.sleep(200);
            bm.addOrgBilledAmount(4304, 10);
            // Freezing writes the queued 10 at once: MariaDB holds 100 - 10 = 90 right after the
            // call, without waiting for a pass.
            bm.processAccFreezeRequest(4304);
            assertEquals(90, mysqlColumn(4304, "cbBalance"));
            bm.processAccUnfreezeRequest(4304);
        } finally {
            stop(bm, false);
        }
    }

    @Test
    void mysqlBalanceReadAndSetDirectly() throws Exception {
        BalanceManager bm = start("mysql_bm");
        try {
            account(4305, 100.0, 50, 20);
            // 100 + 50 - 20 = 130.
            assertEquals(130, bm.getMysqlBalance(4305));
            // Sets balance 200 and credit 10 while the threshold stays 20, so the read gives 200 +
            // 10 - 20 = 190.
            assertTrue(bm.setMysqlBalance(4305, 200, 10));
            assertEquals(190, bm.getMysqlBalance(4305));

            account(4306, null, 0, 0);
            // Without a row, the read gives Double.MIN_VALUE and the write reports false.
            assertEquals(Double.MIN_VALUE, bm.getMysqlBalance(4306));
            assertFalse(bm.setMysqlBalance(4306, 1, 1));
        } finally {
            stop(bm, false);
        }
    }

    @Test
    void detectBalanceMismatchLogsOnlyWhenMysqlDiffers() throws Exception {
        BalanceManager bm = start("detect_bm");
        List<String> log = captureLog("BalanceManager[detect_bm]");
        try {
            seed(bm, 4307, 1000);
            bm.startMysqlBalanceUpdate(true, false);
            bm.getLease(4307, 10, new LeaseResponse());
            bm.addOrgBilledAmount(4307, 10);
            // Redis 940 plus 50 local comes to 990, which is MariaDB's 1000 less the queued 10,
            // and no mismatch is logged; raising Redis by 5 below makes the logged amount -5.0.
            bm.detectBalanceMismatch();
            assertTrue(log.stream().noneMatch(m -> m.startsWith("Found possible balance mismatch for client: 4307 ")));

            try (Jedis jedis = redis()) {
                jedis.hincrByFloat(leaseKey(4307), "cbBalance", 5);
            }
            bm.detectBalanceMismatch();
            assertTrue(log.stream().anyMatch(m -> m.startsWith("Found possible balance mismatch for client: 4307 amount: -5.0")));
        } finally {
            stop(bm, false);
        }
    }

    /**
     * Returns NaN when the read throws, such as before the row exists, so waitFor keeps polling;
     * NaN equals no number, so the comparison stays false.
     */
    private static double mysql(long accountID, String column) {
        try {
            return mysqlColumn(accountID, column);
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
