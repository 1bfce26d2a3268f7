/*
 * Gives the tests static helpers over the local Redis and the MariaDB pool behind DatabaseManager.
 * They reset and read an account's Redis hash and vbClientBalance row, run SQL, start and stop
 * BalanceManagers, poll with waitFor and capture log messages. start and stop watch the subscriber
 * count on the balance-sync channel, so a test publishes only once the new BalanceManager is
 * listening and moves on once a stopped one has left. Each Redis helper opens and closes its own
 * connection.
 */
package com.solnetro.balancemanager;

import com.solnetro.balancemanager.pubsub.Channels;
import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import redis.clients.jedis.Jedis;

/**
 * Test helpers over the local services that scripts/services.sh starts: the one-node Redis
 * Cluster on 127.0.0.1:7000 and MariaDB database test.
 */
public final class TestServices {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 7000;

    private TestServices() {
    }

    public static Jedis redis() {
        // Makes a new connection on each call; callers close it with try-with-resources.
        return new Jedis(HOST, PORT);
    }

    public static String leaseKey(long accountID) {
        // Key of the hash that holds the account's cbBalance and BM-ID fields.
        return "vbClientBalance:" + accountID;
    }

    /** Redis cbBalance of the account, null when there is none. */
    public static Double redisBalance(long accountID) {
        try (Jedis jedis = redis()) {
            String value = jedis.hget(leaseKey(accountID), "cbBalance");
            return value == null ? null : Double.valueOf(value);
        }
    }

    public static String bmIds(long accountID) {
        try (Jedis jedis = redis()) {
            // Colon-separated IDs of the BMs registered on the account, or null when the field is
            // absent; after a shutdown it can read "".
            return jedis.hget(leaseKey(accountID), BalanceManager.BM_ID_FIELD);
        }
    }

    /** Drops the account's Redis hash and sets its MariaDB row (none when balance is null). */
    public static void account(long accountID, Double balance, double credit, double threshold) throws Exception {
        try (Jedis jedis = redis()) {
            // Clears Redis first, so no old balance outlives the row change.
            jedis.del(leaseKey(accountID));
        }
        // The row is deleted even when a new one follows, so the insert never meets an existing
        // row for the account.
        sql("delete from vbClientBalance where cbAccountID = ?", accountID);
        if (balance != null) {
            sql("insert into vbClientBalance (cbAccountID, cbBalance, cbCreditLimit, cbThresholdAmount) values (?, ?, ?, ?)",
                    accountID, balance, credit, threshold);
        }
    }

    /** A MariaDB row and a Redis balance seeded from it through loadBalanceInRedis. */
    public static void seed(BalanceManager balanceManager, long accountID, double balance) throws Exception {
        // Credit and threshold are 0, so Redis gets exactly the given balance.
        account(accountID, balance, 0, 0);
        if (!balanceManager.loadBalanceInRedis(accountID)) {
            throw new IllegalStateException("Account not seeded: " + accountID);
        }
    }

    public static double mysqlColumn(long accountID, String column) throws Exception {
        // The connection is borrowed from the pool and handed back in finally, even when the query
        // throws.
        Connection connection = DatabaseManager.getInstance().getConnection();
        try (PreparedStatement ps = connection.prepareStatement(
                "select " + column + " from vbClientBalance where cbAccountID = ?")) {
            ps.setLong(1, accountID);
            var resultSet = ps.executeQuery();
            resultSet.next();
            return resultSet.getDouble(1);
        } finally {
            DatabaseManager.getInstance().freeConnection(connection);
        }
    }

    public static void sql(String statement, Object... values) throws Exception {
        Connection connection = DatabaseManager.getInstance().getConnection();
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } finally {
            DatabaseManager.getInstance().freeConnection(connection);
        }
    }

    private static long subscriberCount() {
        try (Jedis jedis = redis()) {
            // Number of listeners on the balance-sync channel; start and stop read it to tell when
            // a BalanceManager's subscriber has joined or left.
            return jedis.pubsubNumSub(Channels.BALANCE_SYNC_CHANNEL).get(Channels.BALANCE_SYNC_CHANNEL);
        }
    }

    /** Starts a BalanceManager and waits until its subscriber listens. */
    public static BalanceManager start(String identifier) throws Exception {
        // Counted before construction, so a rise shows the new subscriber; the result of waitFor
        // is ignored, so after 5 s this returns anyway.
        long before = subscriberCount();
        BalanceManager balanceManager = new BalanceManager(identifier, HOST, PORT, "", null);
        waitFor(() -> subscriberCount() > before, 5000);
        return balanceManager;
    }

    /** Shuts a BalanceManager down and waits until its subscriber has left. */
    public static void stop(BalanceManager balanceManager, boolean returnBalance) {
        // The reverse of start: waits up to 5 s for the count to drop after shutdown.
        long before = subscriberCount();
        balanceManager.onProcessShutdown(returnBalance);
        waitFor(() -> subscriberCount() < before, 5000);
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Polls every 50 ms.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Checks once more at the deadline, so a condition that became true during the last sleep
        // still counts.
        return condition.getAsBoolean();
    }

    /** Collects the messages logged to the named logger. */
    public static List<String> captureLog(String loggerName) {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Keeps only the formatted message text, in a list that tests can read while other threads
        // are logging.
        AbstractAppender appender = new AbstractAppender("capture-" + loggerName, null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                messages.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(loggerName);
        logger.addAppender(appender);
        // Level ALL sends messages of every level to the appender, whatever level the
        // configuration sets.
        logger.setLevel(org.apache.logging.log4j.Level.ALL);
        return messages;
    }
}
