package com.solnetro.balancemanager;

import static com.solnetro.balancemanager.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.balancemanager.lease.LeaseResponse;

import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class BillingTest {

    private static final long PASS = 15000;

    @Test
    void billedAmountsReachMysqlInBatches() throws Exception {
        account(4301, 100.0, 0, 0);
        account(4302, null, 0, 0);
        account(4303, 100.0, 0, 0);
        BalanceManager bm = start("billing_bm");
        assertThrows(UnsupportedOperationException.class, () -> bm.addOrgBilledAmount(4301, 1));
        bm.startMysqlBalanceUpdate(true, false);
        try {
            bm.addOrgBilledAmount(4301, 30);
            bm.addTerBilledAmount(4301, 12.5);
            bm.refundBalance(4301, 2.5);
            bm.addOrgBilledAmount(4302, 5);
            bm.processAccFreezeRequest(4303);
            bm.addOrgBilledAmount(4303, 10);
            assertTrue(waitFor(() -> mysql(4301, "cbBalance") == 85, PASS));

            // The account without a row keeps its amount queued until the row exists; the frozen
            // account's amount waits for the unfreeze.
            sql("insert into vbClientBalance (cbAccountID, cbBalance) values (?, ?)", 4302, 100.0);
            assertTrue(waitFor(() -> mysql(4302, "cbBalance") == 95, PASS));
            assertEquals(100, mysqlColumn(4303, "cbBalance"));
            bm.processAccUnfreezeRequest(4303);
            assertTrue(waitFor(() -> mysql(4303, "cbBalance") == 90, PASS));
        } finally {
            bm.addOrgBilledAmount(4303, 20);
            stop(bm, false);
        }
        assertEquals(70, mysqlColumn(4303, "cbBalance"));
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
            assertEquals(130, bm.getMysqlBalance(4305));
            assertTrue(bm.setMysqlBalance(4305, 200, 10));
            assertEquals(190, bm.getMysqlBalance(4305));

            account(4306, null, 0, 0);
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

    private static double mysql(long accountID, String column) {
        try {
            return mysqlColumn(accountID, column);
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
