/*
 * Manages per-account balance leases for one balance manager instance, on top of a Redis cluster
 * and a MySQL-backed balance table. Callers take and return lease amounts through per-account
 * LeaseDTO objects. These sit in a static map shared by every instance in the JVM, while a
 * per-instance BalanceStatus tallies lease and bill debits and credits for later mismatch
 * detection. Pub/sub freeze requests put an account in a static mitigation map, and until an
 * unfreeze removes it, the account gets no new leases and accepts no returns. Mitigators
 * registered in another static map resync accounts, and onProcessShutdown stops the subscriber,
 * Redis caller, leases, MySQL updater and publisher in that order.
 */
package com.solnetro.balancemanager;

import com.solnetro.balancemanager.db.BalanceTable;
import com.solnetro.balancemanager.db.MysqlBalanceUpdater;
import com.solnetro.balancemanager.lease.LeaseDTO;
import com.solnetro.balancemanager.lease.LeaseResponse;
import com.solnetro.balancemanager.lease.RedisCallDTO;
import com.solnetro.balancemanager.lease.RedisCaller;
import com.solnetro.balancemanager.lease.RedisLoader;
import com.solnetro.balancemanager.lease.ShutdownCaller;
import com.solnetro.balancemanager.matching.BalanceStatus;
import com.solnetro.balancemanager.mitigation.Mitigator;
import com.solnetro.balancemanager.pubsub.Channels;
import com.solnetro.balancemanager.pubsub.PubSubPublisher;
import com.solnetro.balancemanager.pubsub.PubSubSubscriber;
import com.solnetro.balancemanager.util.LeaseDTOStatus;
import com.solnetro.redis.cluster.ClusterObserver;
import com.solnetro.redis.cluster.command.KEYS;
import com.solnetro.balancemanager.util.DoubleFormatter;
import com.solnetro.balancemanager.util.Functions;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class BalanceManager {

    public static final String APPLICATION_NAME = "BalanceManager";
    public static final String VERSION = "2.0.5";

    /**
     * Shared by all instances; detectBalanceMismatch runs each derived Redis amount through it
     * before storing it in a BalanceStatus.
     */
    public static final DoubleFormatter doubleFormatter = new DoubleFormatter(6);

    private final String identifier;
    /**
     * The leading and trailing .* let String.matches succeed when any of : - + \ * $ % ( ) appears
     * anywhere. For example, "bm:1" is rejected, while "bm.1" passes and is later stored as
     * "bm_1".
     */
    private final String bmIdentifierRegex = ".*[:\\-+\\\\*\\$%()]+.*";
    private final Logger logger;

    /**
     * Splits both Redis keys of the form "vbClientBalance:<id>" and the manager ID list stored
     * under BM_ID_FIELD, as findTargetAccounts does.
     */
    public static final String TOKENIZER = ":";
    public static final String BM_ID_FIELD = "cbBMIds";

    /**
     * Sizes the channels array that init fills slot by slot; a larger value would leave unassigned
     * null slots handed to the subscriber.
     */
    private static final int MAX_CHANNEL_COUNT = 3;

    /**
     * Pool size used by initLeaseDTO, syncAllAccounts and shutdownAllLeaseDTO; with more accounts
     * than threads, the extra tasks queue.
     */
    public final static int MAX_THREAD_COUNT = 20;
    public final static double MINIMUM_LEASE_CHUNK = 60;
    public final static double MAXIMUM_LEASE_CHUNK = 1000;
    public final static double MAXIMUM_LOCAL_BALANCE = 2000;
    public final static double LEASE_CHUNK_STEP = 20;
    public final static long TIME_TO_INCREASE_LEASE_CHUNK = 30000;
    public final static long TIME_TO_DECREASE_LEASE_CHUNK = 60000;
    public static final long WAIT_TIME_BEFORE_FULL_RELEASE = 10000;

    /**
     * Defaults are set in init: an available local balance at or below 20 is returned in full,
     * otherwise 75 percent is returned, as decided in returnLeaseOnRequest.
     */
    private double thresholdToReleaseFullAmount;
    private double percentageToRelease;

    private BalanceFreezer balanceFreezer;

    // Map to hold AccountIDs that are being synced (either freezed or unfreezed)
    // by mitigator
    private static final ConcurrentHashMap<Long, Long> mitigatoryAccountsMap = new ConcurrentHashMap<>();

    /**
     * Source of every JedisCluster connection used here; each connection borrowed in this class is
     * handed back through freeConnection.
     */
    private final ClusterObserver clusterObserver;

    // Map of AccountIDs with their corresponding LeaseInfo
    private static final ConcurrentHashMap<Long, LeaseDTO> accountIdLeaseDtoMap = new ConcurrentHashMap<>();

    private PubSubPublisher pubSubPublisher;
    private final PubSubSubscriber pubSubSubscriber;
    private String[] channels;

    private MysqlBalanceUpdater mysqlBalanceUpdater;

    // Mitigators currently running, keyed by accountID
    private static final ConcurrentHashMap<Long, Mitigator> ongoingSyncMap = new ConcurrentHashMap<>();

    private RedisCaller redisCaller;

    /**
     * While false, getLease hands out nothing, and returnLeaseOnRequest, freeze and unfreeze
     * handling all return early; init sets it to true.
     */
    private boolean enableRedisCall;

    /**
     * Entries are created lazily by computeIfAbsent, so any account touched by leasing, freezing
     * or billing gets a tally that detectBalanceMismatch later walks.
     */
    private final Map<Long, BalanceStatus> statusMap = new ConcurrentHashMap<>();

    /**
     * Both constructors call this after the cluster observer is ready and before the publisher and
     * subscriber are built, because the subscriber receives the channels array filled here.
     */
    private void init() {
        this.enableRedisCall = true;
        this.thresholdToReleaseFullAmount = 20;
        this.percentageToRelease = 75;
        this.balanceFreezer = null;

        this.channels = new String[MAX_CHANNEL_COUNT];
        this.channels[0] = Channels.BALANCE_SYNC_CHANNEL;
        this.channels[1] = Channels.BALANCE_FREEZE_CHANNEL;
        this.channels[2] = Channels.ACCOUNT_VALIDATION_CHANNEL;

        // RedisCaller is started here so saveRedisCall has a running target from construction
        // until onProcessShutdown clears it.
        this.redisCaller = new RedisCaller();
        this.redisCaller.start();
    }

    public BalanceManager(String identifier, String redisHost, int redisPort, String redisPass,
            SSLConfiguration sslConfiguration, int connectionCount)
            throws Exception {
        // Rejection happens before any cluster connection is created, so a bad identifier leaves
        // nothing running.
        if (identifier.matches(bmIdentifierRegex)) {
            throw new Exception(
                    "Balance Manager unique identifier. Can not contain these characters in the string : '-', '\\', '+', '*', ':', '$', '%', '(', ')' and can not be null or empty. Given identifier: " + identifier);
        }
        // Dots are replaced only after validation. For example, "node.a.1" becomes "node_a_1", the
        // name used for the logger and passed to the publisher.
        this.identifier = identifier.replaceAll("\\.", "_");
        this.logger = LoggerFactory.getLogger("BalanceManager[" + this.identifier + "]");
        this.clusterObserver = new ClusterObserver(redisHost, redisPort, redisPass, connectionCount);
        this.clusterObserver.setSslConfiguration(sslConfiguration);
        // The SSL configuration is set first so node discovery uses it.
        this.clusterObserver.loadClusterNodes();

        logger.debug("Redis connections initialized.");

        init();

        this.pubSubPublisher = new PubSubPublisher(this.identifier, this.clusterObserver);
        this.pubSubPublisher.start();
        // The subscriber runs on its own named thread and is given this instance, a cluster
        // connection and the three channels built in init.
        this.pubSubSubscriber = new PubSubSubscriber(this, this.clusterObserver.getClusterConnection(), this.channels);
        Thread thread = new Thread(this.pubSubSubscriber);
        thread.setName("PubSubSubscriber");
        thread.start();
    }

    public BalanceManager(String identifier, String redisHost, int redisPort, String redisPass,
            SSLConfiguration sslConfiguration)
            throws Exception {
        // Same as the full constructor with a connection count of 1.
        this(identifier, redisHost, redisPort, redisPass, sslConfiguration, 1);
    }

    /**
     * Uses the caller's observer as is; unlike the first constructor, it sets no SSL configuration
     * on it.
     */
    public BalanceManager(String identifier, ClusterObserver clusterObserver) throws Exception {
        if (identifier.matches(bmIdentifierRegex)) {
            throw new Exception(
                    "Balance Manager unique identifier. Can not contain these characters in the string : '-', '\\', '+', '*', ':', '$', '%', '(', ')' and can not be null or empty. Given identifier: " + identifier);
        }
        this.identifier = identifier.replaceAll("\\.", "_");
        this.logger = LoggerFactory.getLogger("BalanceManager[" + this.identifier + "]");
        this.clusterObserver = clusterObserver;
        this.clusterObserver.loadClusterNodes();

        logger.debug("Redis connections initialized.");

        init();

        this.pubSubPublisher = new PubSubPublisher(this.identifier, this.clusterObserver);
        this.pubSubPublisher.start();
        this.pubSubSubscriber = new PubSubSubscriber(this, this.clusterObserver.getClusterConnection(), this.channels);
        Thread thread = new Thread(this.pubSubSubscriber);
        thread.setName("PubSubSubscriber");
        thread.start();
    }

    // init accountIDLeaseInfoMap on startup
    public void initLeaseDTO(Collection<Long> clientIDs) {

        // Loads each client's LeaseDTO in parallel through RedisLoader and stores each non-null
        // result. A load that throws is logged and skipped, so startup continues with the
        // remaining clients.
        long start = System.currentTimeMillis();

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
        List<Future<LeaseDTO>> resultList = new ArrayList<>();

        // Holding the map lock until every future is read makes getLeaseDTO callers wait instead
        // of creating their own LeaseDTO for an account that is still loading.
        synchronized (accountIdLeaseDtoMap) {
            for (long clientID : clientIDs) {
                resultList.add(executorService.submit(new RedisLoader(clientID, this)));
            }

            for (Future<LeaseDTO> result : resultList) {
                try {
                    LeaseDTO leaseDTO = result.get();
                    if (leaseDTO == null) {
                        continue;
                    }
                    // Keyed by the loaded DTO's own account ID, so a client ID listed twice is
                    // loaded twice and the later future's result replaces the earlier one.
                    accountIdLeaseDtoMap.put(leaseDTO.getAccountId(), leaseDTO);
                }
                catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
        }
        // Called only after every future has been read, so no submitted load is still pending.
        executorService.shutdown();

        long end = System.currentTimeMillis();
        logger.info("Initialized: {} clients. Time required: {} ms", clientIDs.size(), (end - start));
    }

    public PubSubPublisher getPublisher() {
        return this.pubSubPublisher;
    }

    /**
     * loadBalanceInRedis treats a returned Double.MIN_VALUE as an unknown account.
     */
    public double getMysqlBalance(long accountId) {
        return BalanceTable.getMysqlBalance(accountId);
    }

    public boolean setMysqlBalance(long accountId, double balance, double credit) {
        return BalanceTable.setMysqlBalance(accountId, balance, credit);
    }

    /**
     * Defaults: partial grants allowed, exact amount not required.
     */
    public double getLease(long accountId, double leaseAmount, LeaseResponse response) {
        return getLease(accountId, leaseAmount, response, true, false);
    }

    public double getLease(long accountId, double leaseAmount, LeaseResponse response, boolean partialEnabled) {
        return getLease(accountId, leaseAmount, response, partialEnabled, false);
    }

    /**
     * Refuses in order: frozen account or disabled calls, then a non-positive ID, then a LeaseDTO
     * reporting an invalid account. Each refusal sets response.allocatedLease to 0 and returns 0.
     */
    public double getLease(long accountId, double leaseAmount, LeaseResponse response, boolean partialEnabled, boolean needExactAmount) {
        if (mitigatoryAccountsMap.get(accountId) != null || !this.enableRedisCall) {
            response.allocatedLease = 0;
            logger.warn("Lease is disabled for accountID: {} enableRedisCall: {}", accountId, this.enableRedisCall);
            return 0;
        }

        if (accountId <= 0) {
            logger.warn("Invalid accountID: {} amount: {} called from: {}", accountId, leaseAmount,
                    Functions.getStackTrace());
            response.allocatedLease = 0;
            return 0;
        }

        // getLeaseDTO creates and registers a LeaseDTO on first use, so even an ID that then fails
        // the validity check gets a map entry.
        LeaseDTO leaseDTO = getLeaseDTO(accountId);

        if (!leaseDTO.isValidAccountID()) {
            logger.warn("Unknown accountID: {} amount: {} called from: {}", accountId, leaseAmount,
                    Functions.getStackTrace());
            response.allocatedLease = 0;
            return 0;
        }

        double returnAmount = leaseDTO.getLease(leaseAmount, response, partialEnabled, needExactAmount);
        // Records only what was granted: asking for 100 and receiving 60 adds 60 to the lease
        // debit tally.
        BalanceStatus status = statusMap.computeIfAbsent(accountId, BalanceStatus::new);
        status.addLeaseDebit(returnAmount);
        return returnAmount;
    }

    /**
     * Unlike getLease, the ID check comes before the freeze check. Both rejections return 0 and
     * record nothing.
     */
    public double returnLease(long accountId, double leaseAmount) {
        if (accountId <= 0) {
            logger.warn("Invalid accountID: {} amount: {} called from: {}", accountId, leaseAmount,
                    Functions.getStackTrace());
            return 0;
        }

        if (mitigatoryAccountsMap.get(accountId) != null) {
            logger.warn("accountID: {} mitigation-status: {}. lease:{} return is suspended.", accountId, (mitigatoryAccountsMap.get(accountId) != null), leaseAmount);
            return 0;
        }

        // The credit is tallied before the amount reaches the LeaseDTO, and the method returns
        // whatever addLocalBalance yields.
        BalanceStatus status = statusMap.computeIfAbsent(accountId, BalanceStatus::new);
        status.addLeaseCredit(leaseAmount);

        LeaseDTO leaseDTO = getLeaseDTO(accountId);
        return leaseDTO.addLocalBalance(leaseAmount);
    }

    /**
     * True from a freeze request until an unfreeze request removes the entry; the map is static,
     * so the answer is the same for every instance in the JVM.
     */
    public boolean isFrozen(long accountID) {
        return mitigatoryAccountsMap.containsKey(accountID);
    }

    /**
     * The bill credit is recorded first. If the MySQL updater is not started, addTerBilledAmount
     * throws after tallying, and no lease is returned. If the account is frozen, the credit is
     * recorded but returnLease refuses the amount.
     */
    public void refundBalance(long accountID, double balance) {
        addTerBilledAmount(accountID, balance);
        returnLease(accountID, balance);
    }

    /**
     * Get-or-create under the map lock, so two threads asking for the same new account share one
     * instance. init runs before put, so lock-free readers using get see either nothing or an
     * initialized DTO.
     */
    public LeaseDTO getLeaseDTO(long accountID) {

        LeaseDTO leaseDTO;
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = accountIdLeaseDtoMap.get(accountID);
            if (leaseDTO == null) {
                leaseDTO = LeaseDTO.getInstance();
                leaseDTO.init(accountID, this);

                accountIdLeaseDtoMap.put(accountID, leaseDTO);
            }
        }
        return leaseDTO;
    }

    /**
     * Seeds field cbBalance of "vbClientBalance:<id>" from MySQL when the key is absent. Returns
     * true when the key exists, when it was seeded, or on any exception, and false only for an
     * unknown account.
     */
    public boolean loadBalanceInRedis(long accountId) {
        JedisCluster jedisCluster = null;
        String leaseKey = "vbClientBalance:" + accountId;
        try {
            jedisCluster = this.getClusterObserver().getClusterConnection();

            // Early return; the finally block still frees the connection.
            if (jedisCluster.exists(leaseKey)) {
                logger.warn("Balance key: {} already found in redis.", leaseKey);
                return true;
            }

            logger.info("Reading accountId: {} from database", accountId);
            double balance = getMysqlBalance(accountId);

            if (balance != Double.MIN_VALUE) {
                logger.info("Setting balance in redis: {}", balance);
                // exists and hincrByFloat are separate commands, so another instance can seed in
                // between. For example, with a balance of 50 already added by someone else, the
                // increment returns 100, so this instance's 50 is subtracted back, leaving 50.
                double remainingBalance = jedisCluster.hincrByFloat(leaseKey, "cbBalance", balance);
                logger.info("Available balance in redis: {}", remainingBalance);

                if (remainingBalance != balance) {
                    logger.warn("Someone else was also trying to set balance in redis.");
                    remainingBalance = jedisCluster.hincrByFloat(leaseKey, "cbBalance", -balance);
                    logger.warn("Returned back: {} available in redis: {}", -balance, remainingBalance);
                }
                // Published on both the seeded and backed-out paths, since the key holds the
                // balance either way.
                this.getPubSubPublisher().publishAccountValidationStatus(accountId, LeaseDTOStatus.Valid);
                return true;
            }
            else {
                logger.info("AccountID is setting as UNKNOWN accountID.");
                return false;
            }
        }
        catch (Exception e) {
            // no need to throw exception.
            logger.debug("Exception", e);
            // Any failure is logged only at debug level and reported as success.
            return true;
        }
        finally {
            this.getClusterObserver().freeConnection(jedisCluster);
        }
    }

    /**
     * Uses a plain map read rather than getLeaseDTO, so an account this instance never held is
     * ignored instead of being created.
     */
    public void returnLeaseOnRequest(long accountId, boolean returnFullAmount) {

        if (!this.enableRedisCall) {
            logger.debug("{} is not allowed to return balance to redis.", this.identifier);
            return;
        }

        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountId);

        if (leaseDTOToRelease == null || mitigatoryAccountsMap.get(accountId) != null) {
            if (leaseDTOToRelease != null) {
                logger.warn("Couldn't return lease to redis. accountID: {} accountFrozen: {}", accountId,
                        (mitigatoryAccountsMap.get(accountId) != null));
            }
            return;
        }
        // For example, with the threshold at 20, an available 15 is returned at 100 percent, while
        // an available 200 is returned at percentageToRelease, 75 percent by default.
        if (returnFullAmount || leaseDTOToRelease.getAvailableLocalBalance() <= thresholdToReleaseFullAmount) {
            leaseDTOToRelease.returnAvailableBalancePercentage(100);
        }
        else {
            leaseDTOToRelease.returnAvailableBalancePercentage(percentageToRelease);
        }
    }

    /**
     * The account is marked frozen before the lease lookup, so getLease and returnLease refuse it
     * even when this instance holds no LeaseDTO; in that case no acknowledgment or completion is
     * published.
     */
    public void processAccFreezeRequest(long accountId) {
        if (!this.enableRedisCall) {
            logger.debug("Ignoring freeze request for: {} from: {}", accountId, this.identifier);
            return;
        }
        logger.warn("Received account freeze request for accountID: {}", accountId);

        LeaseDTO leaseDTO = accountIdLeaseDtoMap.get(accountId);

        mitigatoryAccountsMap.put(accountId, accountId);

        if (leaseDTO == null) {
            logger.warn("No lease info present in: {} for accountID: {}", this.identifier, accountId);
            return;
        }

        // Steps after the acknowledgment: notify the optional freezer, return the whole local
        // balance, refresh the Redis amount, push to MySQL when the updater runs, then reset the
        // tally and announce completion.
        leaseDTO.setMitigationRunning(true);

        this.pubSubPublisher.ackFreezeRequest(accountId);

        if (balanceFreezer != null) {
            balanceFreezer.onAccFreeze(accountId);
        }

        leaseDTO.returnAvailableBalancePercentage(100);
        leaseDTO.updateAvailableRedisAmount();

        if (this.mysqlBalanceUpdater != null) {
            this.mysqlBalanceUpdater.immediateDatabaseBalanceUpdate(accountId);
        }

        // The tally is reset only after the local balance has been returned and the database
        // update requested.
        BalanceStatus status = statusMap.computeIfAbsent(accountId, BalanceStatus::new);
        status.reset();

        this.pubSubPublisher.publishCompletedFreeze(accountId);
    }

    /**
     * The frozen mark is removed first, so leasing resumes even when this instance has no
     * LeaseDTO; completion is published only when a DTO exists.
     */
    public void processAccUnfreezeRequest(long accountId) {
        if (!this.enableRedisCall) {
            logger.debug("Ignoring un-freeze request for: {} from: {}", accountId, this.identifier);
            return;
        }
        mitigatoryAccountsMap.remove(accountId);

        LeaseDTO leaseDTO = accountIdLeaseDtoMap.get(accountId);

        if (leaseDTO == null) {
            logger.warn("No lease info present in: {} for accountID: {}", this.identifier, accountId);
            return;
        }
        if (balanceFreezer != null) {
            balanceFreezer.onAccUnfreeze(accountId);
        }

        leaseDTO.setMitigationRunning(false);

        this.pubSubPublisher.publishCompletedUnfreeze(accountId);
    }

    /**
     * This method and the two below route replies from other balance managers to the mitigator
     * registered for the account. A reply arriving when nothing is registered is logged and
     * dropped.
     */
    public void processAccFreezeAck(long accountID, String balanceManagerID) {
        Mitigator mitigator = ongoingSyncMap.get(accountID);
        if (mitigator == null) {
            logger.warn("Could not retrieve mitigatorThread for account {}", accountID);
            return;
        }
        mitigator.addBMToACKSet(balanceManagerID);
    }

    public void processAccFreezeCompete(long accountID, String balanceManagerID) {
        Mitigator mitigator = ongoingSyncMap.get(accountID);
        if (mitigator == null) {
            logger.warn("Could not retrieve mitigatorThread for account {}", accountID);
            return;
        }
        mitigator.addBMToFrozenSet(balanceManagerID);
    }

    public void processAccUnFreezeCompete(long accountID, String balanceManagerID) {
        Mitigator mitigator = ongoingSyncMap.get(accountID);
        if (mitigator == null) {
            logger.warn("Could not retrieve mitigatorThread for account {}", accountID);
            return;
        }
        mitigator.addBMToUnfrozenSet(balanceManagerID);
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public ClusterObserver getClusterObserver() {
        return this.clusterObserver;
    }

    public double getThresholdToReleaseFullAmount() {
        return thresholdToReleaseFullAmount;
    }

    /**
     * Negative values are rejected and zero is accepted; with zero, only an available balance at
     * or below zero is returned in full.
     */
    public void setThresholdToReleaseFullAmount(double thresholdToReleaseFullAmount) {
        if (thresholdToReleaseFullAmount < 0) {
            logger.error("Trying to set thresholdToReleaseFullAmount to an invalid format. Setting it to {}",
                    this.thresholdToReleaseFullAmount);
            return;
        }
        this.thresholdToReleaseFullAmount = thresholdToReleaseFullAmount;
    }

    public double getPercentageToRelease() {
        return percentageToRelease;
    }

    /**
     * Accepts values greater than 0 and up to 100; anything else keeps the current value.
     */
    public void setPercentageToRelease(double percentageToRelease) {
        if (percentageToRelease > 100 || percentageToRelease <= 0) {
            logger.error("Trying to set percentageToRelease to an invalid format. Setting it to {}",
                    this.percentageToRelease);
            return;
        }
        this.percentageToRelease = percentageToRelease;
    }

    public PubSubPublisher getPubSubPublisher() {
        return this.pubSubPublisher;
    }

    public void setBalanceFreezer(BalanceFreezer balanceFreezer) {
        this.balanceFreezer = balanceFreezer;
    }

    // Periodic sync balance to mysql
    public void startMysqlBalanceUpdate(boolean start, boolean redundancy) {
        // Starting while running, or stopping while stopped, does nothing. The redundancy flag is
        // used only at creation, so changing it takes a stop followed by a start.
        if (start && this.mysqlBalanceUpdater == null) {
            this.mysqlBalanceUpdater = new MysqlBalanceUpdater(redundancy, this);
            this.mysqlBalanceUpdater.start();
        }
        else if (!start && this.mysqlBalanceUpdater != null) {
            this.mysqlBalanceUpdater.shutDown();
            this.mysqlBalanceUpdater = null;
        }
    }

    /**
     * The bill debit is tallied before the updater check, so the tally changes even when the call
     * then throws. A non-positive ID is only warned about and still forwarded.
     */
    public void addOrgBilledAmount(long orgClientID, double billedAmount)
            throws UnsupportedOperationException {

        BalanceStatus status = statusMap.computeIfAbsent(orgClientID, BalanceStatus::new);
        status.addBillDebit(billedAmount);

        if (this.mysqlBalanceUpdater == null) {
            throw new UnsupportedOperationException(
                    "Mysql balance update is not enabled for this balance manager");
        }
        if (orgClientID <= 0) {
            logger.warn("Adding org bill for client: {} amount: {} called from: {}", orgClientID, billedAmount,
                    Functions.getStackTrace());
        }
        // Forwarding under the lease map lock serializes billing with getBalanceToSync,
        // initLeaseDTO and the mismatch computation.
        synchronized (accountIdLeaseDtoMap) {
            this.mysqlBalanceUpdater.addOrgBilledAmount(orgClientID, billedAmount);
        }
    }

    /**
     * Mirror of addOrgBilledAmount, tallying a bill credit and returning the updater's result.
     */
    public double addTerBilledAmount(long terClientID, double billedAmount)
            throws UnsupportedOperationException {
        BalanceStatus status = statusMap.computeIfAbsent(terClientID, BalanceStatus::new);
        status.addBillCredit(billedAmount);

        if (this.mysqlBalanceUpdater == null) {
            throw new UnsupportedOperationException(
                    "Mysql balance update is not enabled for this balance manager");
        }
        if (terClientID <= 0) {
            logger.warn("Adding ter bill for client: {} amount: {} called from: {}", terClientID, billedAmount,
                    Functions.getStackTrace());
        }
        synchronized (accountIdLeaseDtoMap) {
            return this.mysqlBalanceUpdater.addTerBilledAmount(terClientID, billedAmount);
        }
    }

    public void getBalanceToSync(List<LeaseDTO> list, boolean syncAll) {
        synchronized (accountIdLeaseDtoMap) {
            for (LeaseDTO leaseDTO : accountIdLeaseDtoMap.values()) {
                // syncBalance() is evaluated first, so it is called on every DTO even when syncAll
                // is true.
                if (!leaseDTO.syncBalance() && !syncAll) {
                    continue;
                }
                list.add(leaseDTO);
            }
        }
    }

    /**
     * A live view of the static map's keys, reflecting accounts added later by any instance.
     */
    public Set<Long> getAllAccountID() {
        return accountIdLeaseDtoMap.keySet();
    }

    // mitigate possible balance mismatch
    public boolean mitigatePossibleBalanceMismatch(long accountID) {
        // Wraps syncAllAccounts for one ID. An exception, including the already-running case,
        // gives false, but a mitigator that merely returns false is only logged there, so this
        // still returns true.
        boolean isSuccessful = true;
        try {
            HashSet<Long> targetAccounts = new HashSet<>();
            targetAccounts.add(accountID);
            syncAllAccounts(targetAccounts);
        }
        catch (Exception exception) {
            isSuccessful = false;
            logger.error("Exception while resolving balance mismatch of account: {}", accountID, exception);
        }
        return isSuccessful;
    }

    /**
     * Runs one mitigator with the given balance and credit, waits for it, then always publishes an
     * unfreeze request and deregisters it. An account already registered makes this throw before
     * anything runs, and no unfreeze is published.
     */
    public boolean setBalance(long accountID, double balance, double credit) {

        logger.warn("Setting graceful balance {} for account id: {}", balance, accountID);

        // Registering is the check, so of two concurrent calls only one runs a mitigator.
        Mitigator mitigator = Mitigator.getInstance();
        mitigator.init(this, accountID, balance, credit);
        // Registering is the check; the losing caller's mitigator was initialized but is never
        // run.
        if (ongoingSyncMap.putIfAbsent(accountID, mitigator) != null) {
            throw new UnsupportedOperationException(
                    "May be mitigation process already running for account: " + accountID);
        }

        ExecutorService executorService = null;
        boolean result;

        try {
            executorService = Executors.newSingleThreadExecutor();
            Future<Boolean> future = executorService.submit(mitigator);
            // Blocks until the mitigator finishes; its failure or interruption is caught below and
            // turned into false.
            result = future.get();
        }
        catch (Exception e) {
            logger.error("Exception while setting balance: {} for accountID: {}", balance, accountID, e);
            // we need to make sure we unfreeze
            result = false;
        }

        // make sure that we shutdown service
        if (executorService != null) {
            executorService.shutdown();
        }
        
        // unfreeze
        this.pubSubPublisher.publishUnfreezeRequest(accountID);

        // Deregistering after the unfreeze request keeps the mitigator reachable by
        // processAccUnFreezeCompete for replies that arrive before this line.
        ongoingSyncMap.remove(accountID);

        return result;
    }

    /**
     * All mitigators are submitted first and then awaited, so accounts sync in parallel. A
     * duplicate id throws when it hits the running check the second time. An exception from a
     * mitigator surfaces from result.get() and leaves this method. Either way the mitigators
     * already launched run to their end and their accounts are deregistered before it leaves.
     */
    public void syncAllAccounts(Collection<Long> accountsToSync) throws Exception {

        logger.debug("Total accounts to sync " + accountsToSync.size());

        // An empty collection returns before any pool is created.
        if (accountsToSync.isEmpty()) {
            return;
        }

        // Accounts beyond the pool size wait in the executor queue.
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
        HashMap<Long, Future<Boolean>> resultSet = new HashMap<>();

        try {
            for (Long account : accountsToSync) {
                // first check; registering is the check, so two callers can not both pass it
                Mitigator mitigator = Mitigator.getInstance();
                mitigator.init(this, account, null, null);
                // A conflict leaves through finally, which only removes the accounts in resultSet,
                // so the other caller's registration for the conflicting account stays in place.
                if (ongoingSyncMap.putIfAbsent(account, mitigator) != null) {
                    throw new UnsupportedOperationException(
                            "May be mitigation process already running for account: " + account);
                }

                // we will first launch the requests
                Future<Boolean> result = executorService.submit(mitigator);
                resultSet.put(account, result);
            }

            // then we will check if things were done properly
            for (long accountID : resultSet.keySet()) {
                Future<Boolean> result = resultSet.get(accountID);
                // Futures are awaited in HashMap key order, not input order. A false result is
                // logged, not thrown.
                if (result.get()) {
                    logger.warn("Balance syncing successful for accountID: {}", accountID);
                }
                else {
                    logger.error("Balance syncing failed for accountID: {}", accountID);
                }
            }
        }
        finally {
            executorService.shutdown();
            // Waits without a practical limit, so deregistration happens only after every launched
            // mitigator has ended.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            resultSet.keySet().forEach(ongoingSyncMap::remove);
        }

        logger.info("All account balance synced finished.");
        // Reported on standard output as well as the log.
        System.out.println("All account balance synced finished.");
    }

    /**
     * Scans every balance key and reads each manager list in parallel, keeping accounts whose list
     * contains failedBMId. For example, key "vbClientBalance:42" with "bmA:bmB" and failedBMId
     * "bmB" yields 42. Returns null when no key matches, otherwise a possibly empty set.
     */
    public Collection<Long> findTargetAccounts(String failedBMId) throws Exception {

        String keyRegex = "vbClientBalance:*";
        logger.debug("Inside findTargetAccounts for {} failed BM ID: {}", keyRegex, failedBMId);
        // KEYS runs with the observer, and its pattern covers all client balance keys in the
        // cluster.
        Set<String> accountsPresentInCluster = KEYS.execute(keyRegex, this.clusterObserver);

        if (accountsPresentInCluster == null || accountsPresentInCluster.isEmpty()) {
            logger.debug("No target account with given regex");
            return null;
        }

        // Fifty threads, one task per key; each task borrows and frees its own connection.
        ExecutorService executorService = Executors.newFixedThreadPool(50);
        ArrayList<Future<Long>> resultSet = new ArrayList<>();

        for (String accountKey : accountsPresentInCluster) {
            if (accountKey == null || accountKey.isEmpty()) {
                // This is just a precautionary check.
                logger.warn("Found invalid key: {}", accountKey);
                continue;
            }
            Callable<Long> callable = () -> {
                JedisCluster jedisCluster = clusterObserver.getClusterConnection();
                String currentBMID;
                try {
                    currentBMID = jedisCluster.hget(accountKey, BM_ID_FIELD);
                }
                finally {
                    // The connection is freed right after the read, also when it fails.
                    this.clusterObserver.freeConnection(jedisCluster);
                }

                if (currentBMID == null || currentBMID.isEmpty()) {
                    logger.warn("Balance manager ID: {} is invalid for key: {}", currentBMID, accountKey);
                    return null;
                }

                String[] array = currentBMID.split(TOKENIZER);

                for (String bmID : array) {
                    // Tokens must match exactly, so "bm" does not match "bm_1".
                    if (bmID.equals(failedBMId)) {
                        String[] accountTokens = accountKey.split(TOKENIZER);
                        if (accountTokens.length < 2) {
                            logger.warn("Invalid redis key: {} split size: {}", accountKey, accountTokens.length);
                            return null;
                        }
                        // A non-numeric second key part throws NumberFormatException, which
                        // surfaces from future.get() and leaves the method.
                        return Long.parseLong(accountTokens[1]);
                    }
                }

                logger.debug("Redis key: {} allBalanceManager: {} not containing: {}", accountKey, currentBMID,
                        failedBMId);
                return null;
            };
            Future<Long> result = executorService.submit(callable);
            resultSet.add(result);
        }

        // A set, so an account is reported once even if reached twice.
        HashSet<Long> accounts = new HashSet<>();

        try {
            for (Future<Long> future : resultSet) {
                Long account = future.get();
                if (account == null) {
                    // Error is already reported
                    continue;
                }
                accounts.add(account);
            }
        }
        finally {
            // The pool is shut down even when a future throws.
            executorService.shutdown();
        }

        logger.debug("Found targetAccounts: {}", accounts);
        return accounts;
    }

    /**
     * Must not be called after onProcessShutdown, which sets redisCaller to null.
     */
    public void saveRedisCall(RedisCallDTO redisCallDTO) {
        this.redisCaller.savePendingCall(redisCallDTO);
    }

    public void setEnableRedisCall(boolean enableRedisCall) {
        this.enableRedisCall = enableRedisCall;
    }

    /**
     * Only updates a DTO that already exists; unlike getLeaseDTO, it creates none, so a status for
     * an account not yet loaded is logged and dropped.
     */
    public void changeLeaseDTOStatus(long accountID, LeaseDTOStatus status) {
        logger.info("Changing LeaseDTO AccountID:{} status: {}", accountID, status);
        boolean isLeaseDTOExist = false;
        synchronized (accountIdLeaseDtoMap) {
            LeaseDTO leaseDTO = accountIdLeaseDtoMap.get(accountID);
            if (leaseDTO != null) {
                leaseDTO.setAccountIDValidationStatus(status.value);
                isLeaseDTOExist = true;
            }
        }
        if (isLeaseDTOExist) {
            logger.info("LeaseDTO accountID:{} status: {} is updated.", accountID, status);
        }
        else {
            logger.info("LeaseDTO for accountID:{} is not initialized yet.", accountID);
        }
    }

    /**
     * Three passes: refresh Redis amounts outside the lock, compute the expected amounts and read
     * MySQL amounts under the lock, then warn about differences. Accounts known only from billing
     * get a LeaseDTO through getLeaseDTO.
     */
    public void detectBalanceMismatch() {

        for (BalanceStatus status : statusMap.values()) {
            LeaseDTO leaseDTO = getLeaseDTO(status.getAccountID());
            leaseDTO.updateAvailableRedisAmount();
        }

        synchronized (accountIdLeaseDtoMap) {
            long startTime = System.currentTimeMillis();
            // Expected = lease debit + bill credit − (lease credit + bill debit) + local + Redis
            // available. For example, 100 + 10 − (30 + 50) + 20 + 500 = 550.
            for (BalanceStatus status : statusMap.values()) {
                double redisAmount = status.getDebitAmountLease() + status.getCreditAmountBill() -
                        (status.getCreditAmountLease() + status.getDebitAmountBill());
                LeaseDTO leaseDTO = getLeaseDTO(status.getAccountID());
                redisAmount = redisAmount + leaseDTO.getAvailableLocalBalance() + leaseDTO.getAvailableRedisBalance();
                status.setRedisAmount(doubleFormatter.formatDouble(redisAmount));
            }

            // let's update sql balance now!
            updateMysqlBalance(statusMap);
            long endTime = System.currentTimeMillis();
            logger.warn("Balance mismatch detection time: {} ms", (endTime - startTime));
        }

        for (BalanceStatus status : statusMap.values()) {
            double diff = status.getMysqlAmount() - status.getRedisAmount();
            // A difference of 0.0001 or less counts as a match, which absorbs floating-point
            // rounding.
            if (Math.abs(diff) > 0.0001) {
                logger.warn("Found possible balance mismatch for client: {} amount: {} {}", status.getAccountID(), diff,
                        status);
            }
        }
    }

    /**
     * Requires the MySQL updater to be started, as detectBalanceMismatch relies on.
     */
    public void updateMysqlBalance(Map<Long, ? extends BalanceStatus> balanceMap) {
        for (BalanceStatus balanceStatus : balanceMap.values()) {
            balanceStatus.setMysqlAmount(this.mysqlBalanceUpdater.getMysqlBalance(balanceStatus.getAccountID()));
        }
    }

    /**
     * One ShutdownCaller per DTO; invokeAll blocks until all have finished.
     */
    private void shutdownAllLeaseDTO(boolean returnBalance) {
        long start = System.currentTimeMillis();

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
        List<ShutdownCaller> callerList = new ArrayList<>();

        // Holding the lock keeps DTOs from being added while the caller list is built and run.
        synchronized (accountIdLeaseDtoMap) {
            for (LeaseDTO dto : accountIdLeaseDtoMap.values()) {
                callerList.add(new ShutdownCaller(dto, returnBalance));
            }
            try {
                // On interruption, the error is logged and the pool is still shut down below.
                executorService.invokeAll(callerList);
            }
            catch (InterruptedException e) {
                logger.error("Exception", e);
            }
        }
        executorService.shutdown();

        long end = System.currentTimeMillis();
        logger.info("Closed: {} clients lease information. Time required: {} ms", callerList.size(), (end - start));
    }

    public void onProcessShutdown(boolean returnBalance) {
        try {
            // Unsubscribing first stops freeze and unfreeze messages from arriving while leases
            // are closed.
            this.pubSubSubscriber.unsubscribe();
        }
        catch (Exception e) {
            logger.error("Exception while unsubscribe", e);
        }

        // The null checks here and below let these steps be skipped on a repeated call.
        if (this.redisCaller != null) {
            this.redisCaller.shutDown();
            this.redisCaller = null;
        }

        // on shutdown, return lease back to redis
        shutdownAllLeaseDTO(returnBalance);

        // Sync all balance updates with mysql database
        if (this.mysqlBalanceUpdater != null) {
            // Stopped only after the leases have been shut down.
            this.mysqlBalanceUpdater.shutDown();
            this.mysqlBalanceUpdater = null;
        }

        // The publisher is stopped last; afterwards getPublisher and getPubSubPublisher return
        // null.
        if (this.pubSubPublisher != null) {
            this.pubSubPublisher.shutDown();
            this.pubSubPublisher = null;
        }
    }

}
