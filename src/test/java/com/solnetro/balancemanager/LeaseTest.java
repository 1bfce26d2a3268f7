/*
 * Checks getLease and returnLease on one shared BalanceManager, "lease_bm", against the live Redis
 * and MariaDB. Each test seeds its own account, from 4101 to 4110, with no credit or threshold, so
 * Redis starts at the plain MariaDB balance. A lease pulls a chunk from Redis into a local balance
 * and serves later leases from it, while returnLease or shutdown hands local balance back to
 * Redis.
 */
package com.solnetro.balancemanager;

import static com.solnetro.balancemanager.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.balancemanager.lease.LeaseDTO;
import com.solnetro.balancemanager.lease.LeaseResponse;
import com.solnetro.balancemanager.util.LeaseDTOStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class LeaseTest {

    private static BalanceManager bm;

    @BeforeAll
    static void startBalanceManager() throws Exception {
        bm = start("lease_bm");
    }

    @AfterAll
    static void stopBalanceManager() {
        stop(bm, false);
    }

    @Test
    void leasePullsOneChunkAndServesFromLocalBalance() throws Exception {
        seed(bm, 4101, 1000);
        LeaseResponse response = new LeaseResponse();
        // 10 from a seeded 1000 pulls 60: Redis falls to 940, and the 50 that stays local is
        // reported in the response.
        assertEquals(10, bm.getLease(4101, 10, response));
        assertEquals(940, redisBalance(4101));
        assertEquals(50, response.availableLocalBalance);

        // Served from the local 50 without touching Redis, which leaves 30.
        assertEquals(20, bm.getLease(4101, 20, response, false));
        assertEquals(940, redisBalance(4101));
        assertEquals(30, response.availableLocalBalance);
    }

    @Test
    void exactAmountPullsTheShortfallWhereOneChunkFallsShort() throws Exception {
        seed(bm, 4102, 1000);
        seed(bm, 4103, 1000);
        // 200 is more than one chunk of 60. Without the exact flag nothing is given, though the
        // chunk is still pulled (Redis 940); with the flag the whole 200 is pulled and given
        // (Redis 800).
        assertEquals(0, bm.getLease(4102, 200, new LeaseResponse(), false, false));
        assertEquals(940, redisBalance(4102));
        assertEquals(200, bm.getLease(4103, 200, new LeaseResponse(), false, true));
        assertEquals(800, redisBalance(4103));
    }

    @Test
    void partialLeaseGivesTheRestThenPausesForFiveSeconds() throws Exception {
        seed(bm, 4104, 100);
        // With only 100 in Redis, a lease of 80 gets 60 and Redis keeps 40; the next lease gives 0
        // and pulls nothing during the pause.
        assertEquals(60, bm.getLease(4104, 80, new LeaseResponse()));
        assertEquals(40, redisBalance(4104));
        assertEquals(0, bm.getLease(4104, 10, new LeaseResponse()));
        assertEquals(40, redisBalance(4104));
    }

    @Test
    void emptyRedisGivesThePullBackAndAsksOtherBmsForBalance() throws Exception {
        BalanceManager other = start("other_bm");
        try {
            seed(bm, 4105, 100);
            // This lease leaves Redis at 40 and 50 local before Redis is forced to -10.
            assertEquals(10, bm.getLease(4105, 10, new LeaseResponse()));
            try (Jedis jedis = redis()) {
                jedis.hset(leaseKey(4105), "cbBalance", "-10");
            }
            // The pull of 80 is given back, and the EmptyLease message makes the other BM return
            // 75 percent of the local 50.
            assertEquals(0, bm.getLease(4105, 60, new LeaseResponse(), false));
            // -10 + 37.5 = 27.5.
            assertTrue(waitFor(() -> redisBalance(4105) == 27.5, 3000));
        } finally {
            stop(other, false);
        }
    }

    @Test
    void refusalsReturnZero() throws Exception {
        seed(bm, 4106, 1000);
        LeaseResponse response = new LeaseResponse(5, 5);
        // Account 0, a negative or zero amount, disabled Redis calls, a frozen account and an
        // Invalid account each give 0, and the allocated lease of 5 in the response is reset to 0.
        assertEquals(0, bm.getLease(0, 10, response));
        assertEquals(0, response.allocatedLease);
        assertEquals(0, bm.getLease(4106, -5, response));
        assertEquals(0, bm.getLease(4106, 0, response));

        bm.setEnableRedisCall(false);
        try {
            assertEquals(0, bm.getLease(4106, 10, response));
        } finally {
            bm.setEnableRedisCall(true);
        }

        bm.processAccFreezeRequest(4106);
        assertTrue(bm.isFrozen(4106));
        assertEquals(0, bm.getLease(4106, 10, response));
        bm.processAccUnfreezeRequest(4106);

        bm.changeLeaseDTOStatus(4106, LeaseDTOStatus.Invalid);
        assertEquals(0, bm.getLease(4106, 10, response));
        bm.changeLeaseDTOStatus(4106, LeaseDTOStatus.Valid);

        // Redis is still at 1000, so none of the refusals pulled a chunk; once everything is
        // restored, a normal lease succeeds.
        assertEquals(1000, redisBalance(4106));
        assertEquals(10, bm.getLease(4106, 10, response));
    }

    @Test
    void accountWithoutRedisHashGetsNothingAndNoHash() throws Exception {
        account(4107, null, 0, 0);
        // With no row and no hash the lease gives 0, and after the 300 ms wait no hash has been
        // made.
        assertEquals(0, bm.getLease(4107, 10, new LeaseResponse()));
        Thread.sleep(300);
        try (Jedis jedis = redis()) {
            assertFalse(jedis.exists(leaseKey(4107)));
        }
    }

    @Test
    void returnLeaseAbove2000SendsHalfBackToRedis() throws Exception {
        seed(bm, 4108, 1000);
        bm.getLease(4108, 10, new LeaseResponse());
        // 50 local plus the 2000 returned is 2050; half of that, 1025, goes to Redis and is the
        // value returned.
        assertEquals(1025, bm.returnLease(4108, 2000));
        assertEquals(940 + 1025, redisBalance(4108));
        // The refund is refused; lease_bm never calls startMysqlBalanceUpdate.
        assertThrows(UnsupportedOperationException.class, () -> bm.refundBalance(4108, 1));
    }

    @Test
    void bmIdIsRegisteredAndRemovedOnShutdownWithLocalBalanceReturned() throws Exception {
        // "node.b" registers in the account's BM-ID field as "node_b".
        BalanceManager other = start("node.b");
        seed(other, 4109, 1000);
        assertEquals(10, other.getLease(4109, 10, new LeaseResponse()));
        assertTrue(waitFor(() -> "node_b".equals(bmIds(4109)), 3000));

        // Shutting down with returnBalance true clears node_b from the field and puts its 50 local
        // back: 940 + 50 = 990.
        stop(other, true);
        assertEquals("", bmIds(4109));
        assertEquals(990, redisBalance(4109));
    }

    @Test
    void leaseStateRoundTripsThroughBytes() throws Exception {
        seed(bm, 4110, 1000);
        bm.getLease(4110, 12.5, new LeaseResponse());
        LeaseDTO source = bm.getLeaseDTO(4110);
        source.setLocalBalanceSyncTime(123456789L);

        byte[] data = new byte[64];
        // appendAttributes returns the offset where its writing ended.
        int end = source.appendAttributes(data, 0);
        LeaseDTO copy = LeaseDTO.getInstance();
        copy.init(4110, bm);
        // Reads from offset 4 for end - 4 bytes, skipping the first four bytes written, and gets
        // 60 - 12.5 = 47.5 local and the sync time set above.
        copy.updateInformation(data, 4, end - 4);

        assertEquals(47.5, copy.getAvailableLocalBalance());
        assertEquals(123456789L, copy.getLocalBalanceSyncTime());
    }
}
