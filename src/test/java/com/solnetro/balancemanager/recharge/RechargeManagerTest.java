/*
 * Calls RechargeManager's increaseBalance and decreaseBalance on Redis next to a running
 * BalanceManager, which answers a negative result by handing back its local balance.
 */
package com.solnetro.balancemanager.recharge;

import static com.solnetro.balancemanager.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.lease.LeaseResponse;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RechargeManagerTest {

    @Test
    void rechargeMovesRedisBalanceAndReportsANegativeResult() throws Exception {
        RechargeManager rechargeManager = new RechargeManager(HOST, PORT, "", null);
        BalanceManager bm = start("recharge_bm");
        try {
            seed(bm, 4401, 100);
            // Both amounts are added: 100 + 10 + 5 = 115.
            assertEquals(115, rechargeManager.increaseBalance(4401, 10, 5));
            // Both amounts are taken off: 115 - 10 - 2.5 = 102.5.
            assertEquals(102.5, rechargeManager.decreaseBalance(4401, 10, 2.5));

            // The BalanceNegative message makes the BM give back all its local balance.
            assertEquals(10, bm.getLease(4401, 10, new LeaseResponse()));
            // The lease pulled 60 and left 42.5, so taking 200 gives 42.5 - 200 = -157.5; the BM's
            // 50 local then brings Redis to -107.5.
            assertEquals(-157.5, rechargeManager.decreaseBalance(4401, 200, 0));
            assertTrue(waitFor(() -> redisBalance(4401) == -107.5, 3000));

            account(4402, null, 0, 0);
            // With no MariaDB row, the recharge returns null and makes no hash.
            assertNull(rechargeManager.increaseBalance(4402, 10, 0));
            try (Jedis jedis = redis()) {
                assertFalse(jedis.exists(leaseKey(4402)));
            }
        } finally {
            stop(bm, false);
        }
    }
}
