/*
 * Holds one account's locally leased slice of a balance whose shared total lives in the Redis
 * cluster, in hash field cbBalance under key vbClientBalance:<accountId>. Callers draw from the
 * local slice with getLease; when the slice runs short, a chunk is taken from Redis with
 * hincrByFloat and any overdraw is given back. The chunk size is tuned by how often Redis is
 * asked. addLocalBalance and returnAvailableBalancePercentage move money back, pushing a share to
 * Redis when needed. After construction, every change to availableLocalBalance happens under
 * localBalanceTransactionLock; after deserialization, updateUnSyncedInformation must restore the
 * transient fields before use.
 */
package com.solnetro.balancemanager;

import com.solnetro.balancemanager.util.DoubleFormatter;
import com.solnetro.balancemanager.util.Functions;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * Class responsible to maintain lease for an account
 */

public class LeaseDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * One shared formatter; every balance value below is passed through formatDouble after each
     * arithmetic step.
     */
    private static final DoubleFormatter doubleFormatter = new DoubleFormatter(6);
    private transient Logger logger; //declared transient as logger is not serializable
    private final long accountId;
    private transient BalanceManager balanceManager; //declared transient as balanceManager object was not serializable
    /**
     * Part of the account's balance already taken out of Redis and held on this node; getLease
     * spends it before asking Redis.
     */
    private double availableLocalBalance;
    /**
     * While true, getLease hands out nothing and leaves the local slice untouched.
     */
    private boolean isFrozen;
    /**
     * balanceZeroTime marks when getLease last failed to cover a request in full and starts a
     * one-second pause; fullBalanceReleaseTime throttles 100 percent releases.
     */
    private long balanceZeroTime, fullBalanceReleaseTime;
    /**
     * Amount getLease pulls from Redis in one refill; it starts at MINIMUM_LEASE_CHUNK and moves
     * one LEASE_CHUNK_STEP at a time in adjustLeaseChunkAmount.
     */
    private double leaseChunkAmount;
    private transient Object localBalanceTransactionLock = new Object(); //declared transient as this object was not serializable
    /**
     * Time of the last request to Redis for a chunk; it starts at zero, so the first refill sees a
     * very large gap.
     */
    private long lastBalanceLeaseFromRedisTime;

    /**
     * Builds a fresh lease with zero local balance, then makes sure the account's Redis hash
     * exists, seeding it from the database if needed.
     */
    protected LeaseDTO(long accountId, BalanceManager balanceManager) {
        this(accountId, 0.0d, balanceManager);
        logger.debug("Calling loadLeaseInfoToClusterIfNotPresent");
        loadLeaseInfoToClusterIfNotPresent();
    }

    /**
     * Sets up state without touching Redis; balanceZeroTime starts at zero, so the one-second
     * pause in getLease does not apply to the first call.
     */
    protected LeaseDTO(long accountId, double availableLocalBalance, BalanceManager balanceManager) {
        this.accountId = accountId;
        this.logger = LoggerFactory.getLogger("LeaseDTO["+ this.accountId +"]");
        this.balanceManager = balanceManager;
        this.balanceZeroTime = 0L;
        this.availableLocalBalance = availableLocalBalance;
        this.fullBalanceReleaseTime = 0L;
        this.isFrozen = false;
        this.lastBalanceLeaseFromRedisTime = 0;
        this.leaseChunkAmount = BalanceManager.MINIMUM_LEASE_CHUNK;
    }

    /**
     * Seeds Redis when the key is absent: the database balance is added to cbBalance. The node
     * identifier is then passed to the BMIdInsertion Lua script whether or not seeding happened.
     * Failures are only logged at debug level, so a lease can exist with Redis unseeded.
     */
    private void loadLeaseInfoToClusterIfNotPresent() {
        double balance;
        double remainingBalance;
        String leaseKey = "vbClientBalance:" + accountId;
        JedisCluster jedisCluster;

        try{
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();

            if(!jedisCluster.exists(leaseKey)) {
                // first check for balance in DB and then check for BMId in redis
                try{
                    logger.debug("Reading accountId: {} from database", accountId);
                    balance = balanceManager.readFromDb(accountId);
                    leaseKey = "vbClientBalance:" + accountId;
                    if(balance != 0){
                        remainingBalance = jedisCluster.hincrByFloat(leaseKey, "cbBalance", balance);
                        // hincrByFloat returns the new total, so a mismatch means the field was
                        // filled by someone else after the exists check, and the increment is
                        // undone. Example: another node already stored 100, this call adds 100 and
                        // sees 200, then takes 100 back.
                        if (remainingBalance != balance) {
                            jedisCluster.hincrByFloat(leaseKey, "cbBalance", -balance);
                        }
                    } //balance 0 means nothing to set in redis
                }catch (Exception e) {
                    logger.debug("Exception", e);
                }
            }

            logger.debug("Trying to update BMId field");
            Functions.executeLuaScript("com.solnetro.balancemanager.util/BMIdInsertion.lua", jedisCluster, leaseKey, balanceManager.getIdentifier());
        }catch (Exception e) {
            logger.debug("Exception", e);
        }

    }

    /**
    * During low balance in redis what to return (amount allocated , balance remaining) api
    * */
    protected double getLease(double lease, LeaseResponse response, boolean partialEnabled){
        // Returns the amount granted and, when response is given, fills it with that amount and
        // the local balance left. Frozen, zero, negative or paused requests get 0 without taking
        // the lock; everything after those checks runs under localBalanceTransactionLock.
        double localBalanceLeaseChunk, remainingBalance;
        String leaseKey;
        JedisCluster jedisCluster;

        if(isFrozen){
            if(response != null){
                response.allocatedLease = 0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0;
        }

        // The checks below see the formatted value, so a request that formats to zero is answered
        // like a zero request.
        lease = doubleFormatter.formatDouble(lease);

        if(lease == 0){
            if(response != null){
                response.allocatedLease = 0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0;
        }
        if(lease < 0){
            logger.error("Negative lease: {} was asked from: {}", lease, Functions.getStackTrace());
            if(response != null){
                response.allocatedLease = 0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0;
        }

        // For one second after a request could not be met in full, every request gets 0 without
        // trying Redis again.
        if((System.currentTimeMillis() - balanceZeroTime) < 1000L){
            logger.warn("zero or negative balance has been detected, leasing process paused for 1 seconds");
            if(response != null){
                response.allocatedLease = 0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0;
        }

        //now the main logic starts
        synchronized (localBalanceTransactionLock) { // execute all the operations atomically at local level
            // Fast path: the local slice covers the request, so Redis is not touched.
            if (availableLocalBalance >= lease) { // if localBalance enough then deduct lease and return
                availableLocalBalance -= lease;
                availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance);

                if(response != null){
                    response.allocatedLease = lease;
                    response.availableLocalBalance = availableLocalBalance;
                }
                return lease;
            }

            //here availableLocalBalance < lease

            adjustLeaseChunkAmount(System.currentTimeMillis() - lastBalanceLeaseFromRedisTime);
            // The gap since the previous refill has just resized the chunk: a short gap grows it
            // and a long one shrinks it.
            lastBalanceLeaseFromRedisTime = System.currentTimeMillis();

            leaseKey = "vbClientBalance:" + accountId;
            try{

                jedisCluster = balanceManager.getClusterObserver().getClusterConnection();

                localBalanceLeaseChunk = leaseChunkAmount;
                // The whole chunk is taken from Redis first; the returned total shows whether the
                // shared balance could afford it.
                remainingBalance = jedisCluster.hincrByFloat(leaseKey, "cbBalance", -localBalanceLeaseChunk);
                remainingBalance = doubleFormatter.formatDouble(remainingBalance);

                logger.debug("Increase lease: {} result {}", localBalanceLeaseChunk, remainingBalance);
                // There are three outcomes: Redis stays at or above zero and the chunk is kept; it
                // goes negative by less than the chunk and only the covered part is kept; or it
                // was already empty and the whole chunk goes back.
                if (remainingBalance >= 0) {

                    //now add lease to local balance
                    availableLocalBalance += localBalanceLeaseChunk;
                    availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance);
                }else if(-remainingBalance < localBalanceLeaseChunk){
                    //do partial lease by returning negative amount

                    double returnBalance = -remainingBalance;
                    // Worked example: local 3, chunk 10, Redis held 4. Redis drops to -6, 6 is
                    // given back, and local ends at 7. A request of 5 is then met, leaving 2.
                    returnBalance = doubleFormatter.formatDouble(returnBalance);
                    // The whole chunk is held locally until Redis takes the extra back, so a
                    // failed give-back loses nothing.
                    availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance + localBalanceLeaseChunk);
                    jedisCluster.hincrByFloat(leaseKey, "cbBalance", returnBalance);
                    availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance - returnBalance);
                    logger.warn("Returned back negative lease {} and doing partial lease {} ", returnBalance, (localBalanceLeaseChunk-returnBalance));
                } else {

                    //return back the lease; it is held locally until Redis takes it back
                    availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance + localBalanceLeaseChunk);
                    // Redis had nothing to lend, for example 0 with chunk 10 gives -10, so all 10
                    // goes back and other nodes are told the account is empty.
                    remainingBalance = jedisCluster.hincrByFloat(leaseKey, "cbBalance", localBalanceLeaseChunk);
                    availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance - localBalanceLeaseChunk);
                    remainingBalance = doubleFormatter.formatDouble(remainingBalance);
                    logger.debug("Returned lease: {} result {}", localBalanceLeaseChunk, remainingBalance);

                    //as account is already empty publish it
                    balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(accountId);
                }
            }catch (Exception e){
                // A Redis failure is only logged; the check below then works with whatever local
                // balance is there.
                logger.error("Exception", e);
            }

            // Second attempt, using the refilled local slice.
            if (availableLocalBalance >= lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance);

                if(response != null){
                    response.allocatedLease = lease;
                    response.availableLocalBalance = availableLocalBalance;
                }

            } else { //no more sufficient balance is available
                // With partialEnabled, the whole remaining slice is granted instead; either way
                // balanceZeroTime starts the one-second pause. Example: lease 5 with local 3 after
                // the refill grants 3 and leaves local 0.
                if(partialEnabled && availableLocalBalance > 0.0d){
                    lease = availableLocalBalance;
                    availableLocalBalance = 0.0d;

                    balanceZeroTime = System.currentTimeMillis();
                    if(response != null){
                        response.allocatedLease = lease;
                        response.availableLocalBalance = availableLocalBalance;
                    }
                } else {
                    lease = 0.00d;

                    if(response != null){
                        response.allocatedLease = lease;
                        response.availableLocalBalance = availableLocalBalance;
                    }
                    balanceZeroTime = System.currentTimeMillis();
                }
            }
            return lease;
        }
    }

    /**
     * Puts unused lease back into the local slice and returns the new local balance. A negative
     * amount is logged but still added. Above MAXIMUM_LOCAL_BALANCE, half the slice is pushed to
     * Redis and the reduced balance is returned.
     */
    protected double addLocalBalance(double extraLease){

        //no need in these cases
        if(extraLease == 0.0d){
            return availableLocalBalance;
        }

        if(extraLease < 0.0d) {
            //code should not come here
            logger.warn("Returning negative lease: {} calledFrom: {}", extraLease, Functions.getStackTrace());
        }

        synchronized (localBalanceTransactionLock) {
            availableLocalBalance += extraLease;
            availableLocalBalance = doubleFormatter.formatDouble(availableLocalBalance);
            logger.debug("Returned lease: {} result {}", extraLease, availableLocalBalance);
        }

        if(availableLocalBalance > BalanceManager.MAXIMUM_LOCAL_BALANCE){
            return returnAvailableBalancePercentage(50);
        }

        return availableLocalBalance;
    }

    /**
     * Moves the given percentage of the local slice back to Redis and returns the local balance
     * afterwards. The share is removed under the lock before the Redis call, so other threads
     * cannot spend it meanwhile; if the call fails, it is added back. Example: local 80 with 50
     * sends 40 and leaves 40.
     */
    public double returnAvailableBalancePercentage(double percentage) {

        //guard clause
        if (availableLocalBalance <= 0.0d) {
            return availableLocalBalance;
        }

        // A full release is allowed at most once per WAIT_TIME_BEFORE_FULL_RELEASE; inside that
        // window nothing moves and the current balance is returned.
        if(percentage == 100) {
            if ((System.currentTimeMillis() - fullBalanceReleaseTime) <= BalanceManager.WAIT_TIME_BEFORE_FULL_RELEASE) {
                logger.debug("Balance release time is under threshold");
                return availableLocalBalance;
            }
            fullBalanceReleaseTime = System.currentTimeMillis();
        }

        double releaseAmount;
        synchronized (localBalanceTransactionLock) {
            releaseAmount = availableLocalBalance * percentage / 100.0d;
            availableLocalBalance -= releaseAmount;
        }

        String leaseKey = "vbClientBalance:" + accountId;
        double availableAmountInRedis;
        JedisCluster jedisCluster;
        long startTime = System.currentTimeMillis();
        //return to the redis
        try{
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            releaseAmount = doubleFormatter.formatDouble(releaseAmount);
            availableAmountInRedis = jedisCluster.hincrByFloat(leaseKey, "cbBalance", releaseAmount);
            long time = System.currentTimeMillis() - startTime;
            availableAmountInRedis = doubleFormatter.formatDouble(availableAmountInRedis);
            logger.debug("Returned lease: {}, availableAmountInRedis: {}, Time: {} ms", releaseAmount, availableAmountInRedis, time);
        }catch (Exception e){
            logger.error("Exception", e);
            // Redis did not take the amount, so it goes back to local balance.
            synchronized (localBalanceTransactionLock) {
                availableLocalBalance += releaseAmount;
            }
        }

        return availableLocalBalance;
    }

    /**
     * leaseTimeDelta is milliseconds since the last refill. A gap of at least
     * TIME_TO_DECREASE_LEASE_CHUNK shrinks the chunk by one step, and a gap of at most
     * TIME_TO_INCREASE_LEASE_CHUNK grows it by one step. No step down is taken at or below
     * MINIMUM_LEASE_CHUNK, and no step up at or above MAXIMUM_LEASE_CHUNK.
     */
    public void adjustLeaseChunkAmount(long leaseTimeDelta) {
        // Keep balance lease chunk in limits
        if (leaseTimeDelta >= BalanceManager.TIME_TO_DECREASE_LEASE_CHUNK && leaseChunkAmount > BalanceManager.MINIMUM_LEASE_CHUNK) {
            leaseChunkAmount -= BalanceManager.LEASE_CHUNK_STEP;
        } else if (leaseTimeDelta <= BalanceManager.TIME_TO_INCREASE_LEASE_CHUNK && leaseChunkAmount < BalanceManager.MAXIMUM_LEASE_CHUNK) {
            leaseChunkAmount += BalanceManager.LEASE_CHUNK_STEP;
        }
    }

    public long getAccountId(){
        return accountId;
    }

    public double getAvailableLocalBalance(){
        return availableLocalBalance;
    }

    public void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }

    @Override
    public String toString() {
        return "LeaseDTO{" +
                "accountId=" + accountId +
                ", availableLocalBalance=" + availableLocalBalance +
                ", leaseChunkAmount=" + leaseChunkAmount +
                '}';
    }

    /**
     * After deserialization, the transient logger, manager and lock are null because field
     * initializers do not run then. This restores each missing one, and it must run before
     * getLease or the release methods, which synchronize on the lock.
     */
    public void updateUnSyncedInformation(BalanceManager balanceManager){
        if(logger == null){
            logger = LoggerFactory.getLogger("LeaseDTO["+ accountId +"]");
        }

        if(this.balanceManager == null){
            this.balanceManager = balanceManager;
        }

        if(localBalanceTransactionLock == null){
            localBalanceTransactionLock = new Object();
        }
    }
}
