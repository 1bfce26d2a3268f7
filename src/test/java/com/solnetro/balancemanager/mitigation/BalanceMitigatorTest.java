/*
 * Builds a BalanceManager from a ClusterObserver and checks that only the account held by the
 * crashed BM is targeted, then that syncAllAccounts writes each account's Redis balance from its
 * row. All rows and all vbClientBalance hashes are cleared first, so the account list is exactly
 * 4501 to 4503.
 */
package com.solnetro.balancemanager.mitigation;

import static com.solnetro.balancemanager.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.db.BalanceTable;
import com.solnetro.redis.cluster.ClusterObserver;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * What BalanceMitigator.main runs: every account in MySQL (-1) or the accounts of a crashed BM,
 * fed to syncAllAccounts.
 */
class BalanceMitigatorTest {

    @Test
    void targetAccountsAreSyncedFromMysql() throws Exception {
        sql("delete from vbClientBalance");
        account(4501, 100.0, 10, 5);
        account(4502, 200.0, 0, 0);
        account(4503, 300.0, 0, 50);
        try (Jedis jedis = redis()) {
            jedis.keys("vbClientBalance:*").forEach(jedis::del);
            // Only 4501 is held by crashed_bm; live_bm holds 4502, and 4503 has no hash, so
            // neither is targeted.
            jedis.hset(leaseKey(4501), BalanceManager.BM_ID_FIELD, "crashed_bm");
            jedis.hset(leaseKey(4502), BalanceManager.BM_ID_FIELD, "live_bm");
        }
        BalanceManager bm = new BalanceManager("balance_mitigator", new ClusterObserver(HOST, PORT, "", 10));
        try {
            assertEquals(Set.of(4501L), new HashSet<>(bm.findTargetAccounts("crashed_bm")));
            assertEquals(Set.of(4501L, 4502L, 4503L), new HashSet<>(BalanceTable.getAllAccounts()));
            // Each Redis balance comes out as balance + credit - threshold: 100 + 10 - 5 = 105,
            // then 200, then 300 - 50 = 250, including 4503, which had no hash before.
            bm.syncAllAccounts(BalanceTable.getAllAccounts());
        } finally {
            bm.onProcessShutdown(false);
        }
        assertEquals(105, redisBalance(4501));
        assertEquals(200, redisBalance(4502));
        assertEquals(250, redisBalance(4503));
    }
}
