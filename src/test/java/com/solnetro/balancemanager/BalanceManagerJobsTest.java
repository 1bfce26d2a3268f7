/*
 * Checks the background jobs of a running BalanceManager against the live Redis and MariaDB:
 * seeding, choosing accounts to sync, Pub/Sub messages on the balance-sync, validation and freeze
 * channels, setBalance with its freezer callbacks, mismatch mitigation and the lookup of a crashed
 * BM's accounts. Every test shares one BalanceManager started as "jobs.bm", so each test uses its
 * own account IDs, from 4201 to 4215, to keep its Redis and MariaDB state apart. Messages are
 * published straight to Redis, and any result that arrives on the subscriber thread is polled with
 * waitFor.
 */
package com.solnetro.balancemanager;

import static com.solnetro.balancemanager.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.balancemanager.lease.LeaseDTO;
import com.solnetro.balancemanager.lease.LeaseResponse;
import com.solnetro.balancemanager.pubsub.Channels;
import com.solnetro.balancemanager.util.LeaseDTOStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class BalanceManagerJobsTest {

    /**
     * Shared by all tests in the class; its identifier reads back as "jobs_bm", the name the
     * Pub/Sub messages below use to mark this BM as the sender.
     */
    private static BalanceManager bm;

    @BeforeAll
    static void startBalanceManager() throws Exception {
        bm = start("jobs.bm");
    }

    @AfterAll
    static void stopBalanceManager() {
        // Shut down without handing local balance back to Redis.
        stop(bm, false);
    }

    /**
     * Each message gets its own short-lived connection, separate from the ones the BalanceManager
     * holds.
     */
    private static void publish(String channel, String message) {
        try (Jedis jedis = redis()) {
            jedis.publish(channel, message);
        }
    }

    @Test
    void startChecksTheIdentifierAndStartsThePublisher() {
        // The constructor refuses an identifier containing a hyphen, while "jobs.bm" was accepted
        // and reads back with its dot turned into an underscore.
        Exception refused = assertThrows(Exception.class, () -> new BalanceManager("bm-1", HOST, PORT, "", null));
        assertTrue(refused.getMessage().endsWith("Given identifier: bm-1"));
        assertEquals("jobs_bm", bm.getIdentifier());
        assertTrue(bm.getPublisher().isAlive());
    }

    @Test
    void loadBalanceInRedisSeedsBalancePlusCreditLessThreshold() throws Exception {
        // A row with balance 100, credit 50 and threshold 20 gives a Redis balance of 100 + 50 -
        // 20 = 130; loading again sets the same 130 rather than adding to it.
        account(4201, 100.0, 50, 20);
        assertTrue(bm.loadBalanceInRedis(4201));
        assertEquals(130, redisBalance(4201));
        assertTrue(bm.loadBalanceInRedis(4201));
        assertEquals(130, redisBalance(4201));

        // With no MariaDB row, the load reports false and makes no Redis hash.
        account(4202, null, 0, 0);
        assertFalse(bm.loadBalanceInRedis(4202));
        assertNull(redisBalance(4202));
    }

    @Test
    void initLeaseDTOThenBalanceToSyncAndAccountIDs() throws Exception {
        seed(bm, 4203, 1000);
        // 4204 has no Redis hash, yet it still gets a lease record, so both IDs appear in
        // getAllAccountID.
        bm.initLeaseDTO(List.of(4203L, 4204L));
        assertTrue(bm.getAllAccountID().containsAll(Set.of(4203L, 4204L)));
        // Only this lease changes a local balance, so the unforced sync below lists 4203 and
        // leaves out the untouched 4204.
        bm.getLease(4203, 10, new LeaseResponse());

        List<LeaseDTO> changed = new ArrayList<>();
        bm.getBalanceToSync(changed, false);
        assertTrue(changed.contains(bm.getLeaseDTO(4203)));
        assertFalse(changed.contains(bm.getLeaseDTO(4204)));

        // A sync time one second ahead means 4203 is not yet due, so the unforced call skips it.
        bm.getLeaseDTO(4203).setLocalBalanceSyncTime(System.currentTimeMillis() + 1000);
        List<LeaseDTO> all = new ArrayList<>();
        bm.getBalanceToSync(all, false);
        assertFalse(all.contains(bm.getLeaseDTO(4203)));
        // The forced call adds every record to the same list, which still holds what the first
        // call put there, so containsAll is enough.
        bm.getBalanceToSync(all, true);
        assertTrue(all.containsAll(List.of(bm.getLeaseDTO(4203), bm.getLeaseDTO(4204))));
    }

    @Test
    void emptyLeaseFromAnotherBmReturnsLocalBalance() throws Exception {
        seed(bm, 4205, 1000);
        seed(bm, 4206, 1000);
        // A lease of 10 on a seeded 1000 pulls 60, which leaves Redis at 940 and 50 local;
        // returnLease gives 4206 100 local without any pull, so its Redis balance stays at 1000.
        bm.getLease(4205, 10, new LeaseResponse());
        bm.returnLease(4206, 100);

        // Own messages are ignored; the one after it shows the subscriber has passed it.
        publish(Channels.BALANCE_SYNC_CHANNEL, "EmptyLease:4205:jobs_bm");
        // 4206 never served a lease, so all of its 100 goes back: 1000 + 100 = 1100, while 4205
        // stays at 940.
        publish(Channels.BALANCE_SYNC_CHANNEL, "EmptyLease:4206:other_bm");
        assertTrue(waitFor(() -> redisBalance(4206) == 1100, 3000));
        assertEquals(940, redisBalance(4205));

        // 75 percent of 50 once a lease was served, then all once at or below the threshold.
        publish(Channels.BALANCE_SYNC_CHANNEL, "EmptyLease:4205:other_bm");
        // 75 percent of 50 is 37.5, so Redis goes from 940 to 977.5 and 12.5 stays local.
        assertTrue(waitFor(() -> redisBalance(4205) == 977.5, 3000));
        publish(Channels.BALANCE_SYNC_CHANNEL, "EmptyLease:4205:other_bm");
        // The 12.5 left is under the threshold of 20, so all of it goes back: 977.5 + 12.5 = 990.
        assertTrue(waitFor(() -> redisBalance(4205) == 990, 3000));

        seed(bm, 4207, 1000);
        bm.getLease(4207, 10, new LeaseResponse());
        // A BalanceNegative message returns the whole local 50, whatever the release percentage:
        // 940 + 50 = 990, and nothing stays available locally.
        publish(Channels.BALANCE_SYNC_CHANNEL, "BalanceNegative:4207:Recharge");
        assertTrue(waitFor(() -> redisBalance(4207) == 990, 3000));
        assertEquals(0, bm.getLeaseDTO(4207).getAvailableLocalBalance());
    }

    @Test
    void releaseSettingsKeepTheOldValueOnABadOne() {
        // A negative threshold is ignored, and the 20 used above stays.
        bm.setThresholdToReleaseFullAmount(-1);
        assertEquals(20, bm.getThresholdToReleaseFullAmount());
        // Neither 0 nor 101 is accepted as a percentage, so the 75 used above stays in force.
        bm.setPercentageToRelease(0);
        bm.setPercentageToRelease(101);
        assertEquals(75, bm.getPercentageToRelease());
    }

    @Test
    void accountValidationStatusOverPubSub() throws Exception {
        // Creates the lease record first and marks it Invalid; the wait after seeding shows that
        // seeding makes it valid again, on another thread.
        bm.getLeaseDTO(4208);
        bm.changeLeaseDTOStatus(4208, LeaseDTOStatus.Invalid);
        seed(bm, 4208, 1000);
        assertTrue(waitFor(() -> bm.getLeaseDTO(4208).isValidAccountID(), 3000));

        // An Invalid status from another BM blocks leasing on this one, so a lease of 10 gives 0
        // until the Valid message below.
        publish(Channels.ACCOUNT_VALIDATION_CHANNEL, "AccountValidationStatus:4208:other_bm:Invalid");
        assertTrue(waitFor(() -> !bm.getLeaseDTO(4208).isValidAccountID(), 3000));
        assertEquals(0, bm.getLease(4208, 10, new LeaseResponse()));

        publish(Channels.ACCOUNT_VALIDATION_CHANNEL, "AccountValidationStatus:4208:other_bm:Valid");
        assertTrue(waitFor(() -> bm.getLeaseDTO(4208).isValidAccountID(), 3000));
        assertEquals(10, bm.getLease(4208, 10, new LeaseResponse()));
    }

    @Test
    void setBalanceFreezesSetsMysqlAndRedisThenUnfreezes() throws Exception {
        seed(bm, 4209, 1000);
        bm.getLease(4209, 10, new LeaseResponse());
        // Waits until the lease has registered jobs_bm in the account's BM-ID field before the
        // balance is set.
        assertTrue(waitFor(() -> "jobs_bm".equals(bmIds(4209)), 3000));

        List<String> events = new CopyOnWriteArrayList<>();
        // Runs while the account is frozen: a lease there gets 0 and a nested setBalance on the
        // same account is refused with UnsupportedOperationException, and both outcomes are
        // recorded in events.
        bm.setBalanceFreezer(new BalanceFreezer() {
            @Override
            public void onAccFreeze(long accountID) {
                events.add("freeze:" + accountID + ":lease=" + bm.getLease(accountID, 1, new LeaseResponse()));
                try {
                    bm.setBalance(accountID, 1, 1);
                } catch (UnsupportedOperationException e) {
                    events.add("second refused");
                }
            }

            @Override
            public void onAccUnfreeze(long accountID) {
                events.add("unfreeze:" + accountID);
            }
        });
        try {
            // Credit 100 and balance 500 go to MariaDB, Redis ends at 500, and once the account is
            // unfrozen a lease of 10 is served again.
            assertTrue(bm.setBalance(4209, 500, 100));
            assertTrue(waitFor(() -> events.contains("unfreeze:4209"), 3000));
        } finally {
            // Removed in finally so the shared BalanceManager stops calling it in other tests.
            bm.setBalanceFreezer(null);
        }
        // The mitigator and setBalance each publish an unfreeze request.
        assertEquals(List.of("freeze:4209:lease=0.0", "second refused", "unfreeze:4209"), events.subList(0, 3));
        assertEquals(500, mysqlColumn(4209, "cbBalance"));
        assertEquals(100, mysqlColumn(4209, "cbCreditLimit"));
        assertEquals(500, redisBalance(4209));
        assertEquals(10, bm.getLease(4209, 10, new LeaseResponse()));
    }

    @Test
    void mitigatePossibleBalanceMismatchSetsRedisFromMysql() throws Exception {
        // Balance 300, credit 50 and threshold 10 give 340 from MariaDB, while Redis is first set
        // wrongly to 1.
        account(4210, 300.0, 50, 10);
        try (Jedis jedis = redis()) {
            jedis.hset(leaseKey(4210), "cbBalance", "1");
        }
        // The refused second entry leaves the account free for a later sync.
        assertThrows(UnsupportedOperationException.class, () -> bm.syncAllAccounts(List.of(4210L, 4210L)));
        assertEquals(340, redisBalance(4210));
        try (Jedis jedis = redis()) {
            jedis.hset(leaseKey(4210), "cbBalance", "1");
        }
        // After Redis is set wrong again, mitigation by itself restores the 340 from MariaDB.
        assertTrue(bm.mitigatePossibleBalanceMismatch(4210));
        assertEquals(340, redisBalance(4210));
    }

    @Test
    void syncWaitsForAFreezeThatCompletesAfterTheFirstFiveSeconds() throws Exception {
        // The BM-ID field names two BMs, slow_a and slow_b, and neither is running; only the
        // thread below answers the freeze, for slow_a, six seconds in.
        account(4215, 300.0, 0, 0);
        try (Jedis jedis = redis()) {
            jedis.hset(leaseKey(4215), "cbBalance", "1");
            jedis.hset(leaseKey(4215), BalanceManager.BM_ID_FIELD, "slow_a:slow_b");
        }
        List<Double> beforeFreeze = new CopyOnWriteArrayList<>();
        Thread slowBm = new Thread(() -> {
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                return;
            }
            // Redis still reads 1 at six seconds, which shows mitigation had not written before
            // the freeze completed.
            beforeFreeze.add(redisBalance(4215));
            publish(Channels.BALANCE_FREEZE_CHANNEL, "ACKFreezeRequest:4215:slow_a");
            publish(Channels.BALANCE_FREEZE_CHANNEL, "FreezeRequestComplete:4215:slow_a");
        });
        slowBm.start();
        // Blocks past the first five seconds until the freeze completes, then writes 300 from
        // MariaDB.
        assertTrue(bm.mitigatePossibleBalanceMismatch(4215));
        slowBm.join();
        assertEquals(List.of(1.0), beforeFreeze);
        assertEquals(300, redisBalance(4215));
    }

    @Test
    void findTargetAccountsOfACrashedBm() throws Exception {
        try (Jedis jedis = redis()) {
            // With every vbClientBalance hash deleted there is nothing to match, and the lookup
            // returns null rather than an empty list.
            jedis.keys("vbClientBalance:*").forEach(jedis::del);
            assertNull(bm.findTargetAccounts("crashed_bm"));

            // Whole colon-separated IDs are matched: "crashed_bm" on its own or after another ID
            // counts, "crashed_bm_2" does not, and a hash without the BM-ID field is skipped.
            jedis.hset(leaseKey(4211), BalanceManager.BM_ID_FIELD, "bmA:crashed_bm");
            jedis.hset(leaseKey(4212), BalanceManager.BM_ID_FIELD, "crashed_bm");
            jedis.hset(leaseKey(4213), BalanceManager.BM_ID_FIELD, "bmA:crashed_bm_2");
            jedis.hset(leaseKey(4214), "cbBalance", "5");
        }
        assertEquals(Set.of(4211L, 4212L), new HashSet<>(bm.findTargetAccounts("crashed_bm")));
    }
}
