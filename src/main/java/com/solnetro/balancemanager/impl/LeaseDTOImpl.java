package com.solnetro.balancemanager.impl;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.RedundancyConstants;
import com.solnetro.balancemanager.lease.LeaseDTO;
import com.solnetro.balancemanager.lease.LeaseDTOConstants;
import com.solnetro.balancemanager.lease.LeaseResponse;
import com.solnetro.balancemanager.lease.RedisCallDTO;
import com.solnetro.balancemanager.lease.RedisCallType;
import com.solnetro.balancemanager.util.LuaScriptExecutor;
import com.solnetro.balancemanager.util.Functions;
import com.solnetro.utils.bytearray.ByteArrayUtil;
import com.solnetro.utils.bytearray.TLVUtils;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * This class will manage the local and redis balance for an account.
 * All balance and lease (in this case) are handle in here.
 *
 * Some operations are sync with redis balance (ie redisBalance transactions)
 * and some are with local balance (localBalanceTransaction)
 */
public class LeaseDTOImpl extends LeaseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    //Variables for balance handling in local
    private final transient Object localBalanceTransactionLock = new Object();
    /**
     * Lock order is always local then redis: getLease calls increaseRedis while holding
     * localBalanceTransactionLock, and no path here takes the local lock while holding this one.
     * Keep that order to avoid deadlock.
     */
    private final transient Object redisBalanceTransactionLock = new Object();

    /**
     * logger and balanceManager are transient, so Java serialization does not carry them. init
     * sets them.
     */
    private transient Logger logger;
    private long accountId;
    private transient BalanceManager balanceManager;
    private double availableLocalBalance;//Current balance has in local
    private double availableRedisBalance;//Current balance has in redis. This may not be the most recent value
    private boolean isFrozen;//No lease is given while my account is under mitigation
    /**
     * Time when redis balance was found insufficient. After that, leasing is
     * paused for 5 seconds before trying again
     */
    private long balanceZeroTime;
    /**
     * last time full balance was released from current balance manager
     */
    private long fullBalanceReleaseTime;
    /**
     * How much amount we will usually ask from redis per call. This amount may differ time to time.
     * If during short interval, client asks for lease, then this value will be bigger. After a long
     * time, this value can get a little smaller
     */
    private double leaseChunkAmount;
    /**
     * Starts at 0, so the first gap is the whole epoch time. That is at least 60000 ms, but the
     * chunk is already at its floor of 60, so nothing changes.
     */
    private long lastBalanceLeaseFromRedisTime;

    /**
     * This is a redis hash with fields cbBalance and cbBMIds.
     */
    private String leaseKey;//This key will contain the BMID , currentBalance

    private boolean isAddedBMId;//Whether BMid was inserted into redis
    private long localBalanceChangeTime;//When local balance was changed the last time(ms)
    private long localBalanceSyncTime;//Last time when balance was synced with BalanceCloser
    private long lastLeaseServedTime;//Last time a positive lease was granted, 0 if never
    private boolean validAccountID;//Cleared by an Invalid account validation status

    @Override
    public void init(long accountId, BalanceManager balanceManager) {
        init(accountId, 0, balanceManager);
    }

    @Override
    public void init(long accountId, double availableLocalBalance, BalanceManager balanceManager) {
        this.accountId = accountId;
        logger = LoggerFactory.getLogger("LeaseDTO[" + this.accountId + "]");
        this.balanceManager = balanceManager;

        balanceZeroTime = 0;
        this.availableLocalBalance = availableLocalBalance;
        localBalanceChangeTime = 0;
        localBalanceSyncTime = 0;

        fullBalanceReleaseTime = 0;
        isFrozen = false;
        lastBalanceLeaseFromRedisTime = 0;
        // Steps of 20 between 60 and 1000 keep the chunk in the range 60 to 1000.
        leaseChunkAmount = BalanceManager.MINIMUM_LEASE_CHUNK;
        leaseKey = "vbClientBalance:" + this.accountId;
        isAddedBMId = false;
        lastLeaseServedTime = 0;
        validAccountID = true;
    }

    /**
     *
     * @param lease
     * @param needExactAmount when local balance falls short, pull at least the shortfall from
     *                        redis instead of one chunk
     * @return: allocated lease amount, 0.0 if nothing could be allocated.
     * If partial lease is enabled, the remaining local balance may be allocated.
     * The lease will also be reported through response
     */
    @Override
    public double getLease(double lease, LeaseResponse response, boolean partialEnabled, boolean needExactAmount) {
        if (isFrozen) {
            if (response != null) {
                response.allocatedLease = 0.0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0.0;
        }

        // Checks below use the formatted value, so an amount that formats to 0 takes the zero
        // path.
        lease = BalanceManager.doubleFormatter.formatDouble(lease);
        if (lease == 0) {
            if (response != null) {
                response.allocatedLease = 0.0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0.0;
        }

        if (lease < 0) {
            logger.error("Negative lease: {} was asked from: {}", lease, Functions.getStackTrace());
            if (response != null) {
                response.allocatedLease = 0.0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0.0;
        }

        //If redis balance was found insufficient recently,
        //then we will deny all the requests for 5 seconds
        if (System.currentTimeMillis() - balanceZeroTime < 5000) {
            logger.warn("Insufficient balance in redis, leasing process paused for 5 seconds");
            if (response != null) {
                response.allocatedLease = 0.0;
                response.availableLocalBalance = availableLocalBalance;
            }
            return 0.0;
        }
        // The refill from redis runs inside this lock, so concurrent callers that find local
        // balance short do not each pull a chunk.
        synchronized (localBalanceTransactionLock) {
            if (availableLocalBalance >= lease) {
                //now we already have enough balance in local, no need to
                //get lease from redis
                availableLocalBalance -= lease;
                availableLocalBalance = BalanceManager.doubleFormatter.formatDouble(availableLocalBalance);
                localBalanceChangeTime = System.currentTimeMillis();
                lastLeaseServedTime = localBalanceChangeTime;
                if (response != null) {
                    response.allocatedLease = lease;
                    response.availableLocalBalance = availableLocalBalance;
                }
                return lease;
            }
            //Before querying redis, we will calculate a better lease chunk size
            long currentTime = System.currentTimeMillis();
            // The gap since the last redis pull tunes the chunk. Example: 10 s gives +20, 90 s
            // gives -20, and 45 s leaves it unchanged.
            adjustLeaseChunkAmount(currentTime - lastBalanceLeaseFromRedisTime);
            lastBalanceLeaseFromRedisTime = currentTime;
            double pullAmount = needExactAmount
                    ? Math.max(leaseChunkAmount, BalanceManager.doubleFormatter.formatDouble(lease - availableLocalBalance))
                    : leaseChunkAmount;
            try {
                //Either way, we need to query redis to deduct amount
                long start = System.currentTimeMillis();
                // A whole chunk (or, for an exact amount, at least the shortfall) is deducted, not
                // just the asked lease. The result is the redis balance after the deduction. If
                // the lease is bigger than the pull, local balance may still fall short and the
                // partial or zero branch below decides.
                double remainingBalance = increaseRedis(-pullAmount);
                currentTime = System.currentTimeMillis();
                logger.debug("Taken lease from redis: {} available in redis: {} time required: {} ms",
                        pullAmount, remainingBalance, (currentTime - start));
                if (remainingBalance >= 0.0) {//amount is asked in redis, now update local
                    availableLocalBalance += pullAmount;
                    availableLocalBalance = BalanceManager.doubleFormatter.formatDouble(availableLocalBalance);
                    localBalanceChangeTime = currentTime;
                } else if (-remainingBalance < pullAmount) {
                    double returnBalance = (-remainingBalance);//here we get extra amount we deducted from redis of that account
                    returnBalance = BalanceManager.doubleFormatter.formatDouble(returnBalance);
                    availableLocalBalance += pullAmount - returnBalance;
                    availableLocalBalance = BalanceManager.doubleFormatter.formatDouble(availableLocalBalance);
                    localBalanceChangeTime = currentTime;
                    logger.warn("Returned back negative lease {} and doing partial lease {} ",
                            returnBalance,
                            BalanceManager.doubleFormatter.formatDouble(pullAmount - returnBalance));
                    //Give the extra deducted amount back to redis
                    balanceManager.saveRedisCall(new RedisCallDTO(this, returnBalance));
                } else {//here remainingBalance is always negative
                    balanceManager.saveRedisCall(new RedisCallDTO(this, pullAmount));
                    //redis balance is exhausted, now we publish it through pub sub
                    balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(accountId);
                }
            } catch (Exception e) {
                logger.error("Exception", e);
                //don't do anything in this case
            }
            // currentTime here is the time after the redis call, or the time before it if the call
            // threw early.
            if (availableLocalBalance >= lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = BalanceManager.doubleFormatter.formatDouble(availableLocalBalance);
                localBalanceChangeTime = currentTime;
                if (response != null) {
                    response.allocatedLease = lease;
                    response.availableLocalBalance = availableLocalBalance;
                }
            }
            //partial amount will only be allocated if partialEnabled
            else if (partialEnabled && availableLocalBalance > 0.0) {
                lease = availableLocalBalance;
                availableLocalBalance = 0.0;
                localBalanceChangeTime = currentTime;
                balanceZeroTime = currentTime;
                if (response != null) {
                    response.allocatedLease = lease;
                    response.availableLocalBalance = availableLocalBalance;
                }
            } else {
                lease = 0.0;
                if (response != null) {
                    response.allocatedLease = lease;
                    // Local balance may still keep a positive amount smaller than the lease.
                    response.availableLocalBalance = availableLocalBalance;
                }

                //since, available balance in redis now has become zero, we mark balanceZeroTime
                //so that next time, when this method is called (i.e, trying to lease), it won't
                // do anything
                balanceZeroTime = currentTime;
            }
        }
        // This runs after every request that reached the lock, granted or not. It does not run
        // after the early returns for frozen, zero, negative or paused requests.
        if (!isAddedBMId) {
            //If we did not write BMid to redis, then we will create a redisCall to Insert
            //BMid into redis' lease key
            balanceManager.saveRedisCall(new RedisCallDTO(this, RedisCallType.INSERT_BM_ID));
            isAddedBMId = true;
        }
        if (lease > 0) {
            lastLeaseServedTime = System.currentTimeMillis();
        }
        return lease;
    }

    @Override
    protected void insertBMidIntoRedis() throws Exception {
        // Starts as null, so finally passes null when getting the connection fails.
        JedisCluster jedisCluster = null;
        try {
            long start = System.currentTimeMillis();
            logger.info("Trying to Insert BMid:{} to redis", balanceManager.getIdentifier());
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            LuaScriptExecutor.insertBMid(jedisCluster,
                    leaseKey, BalanceManager.BM_ID_FIELD, balanceManager.getIdentifier());
            logger.debug("Inserted BMid:{} time required: {}", balanceManager.getIdentifier(), (System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error("Exception while inserting BmId: {}", e);
            throw e;
        } finally {
            balanceManager.getClusterObserver().freeConnection(jedisCluster);//Make sure that the connection is returned back to the connection pool!!
        }
    }

    /**
     * @param amount: Can be positive or negative
     * If updating redis balance fails, for example with a terminated connection,
     * we read the balance from redis again to understand if the balance was
     * really changed or not.
     * @Return: available balance in redis
     */
    @Override
    protected double increaseRedisold(double amount) throws Exception {
        // On failure the balance is reread and compared with a fresh read taken just before the
        // call, not with the cached value, which other managers may have moved since. Example:
        // before 500, amount -100, reread 400 gives diff 100 >= 100, so the call is treated as
        // applied.
        synchronized (redisBalanceTransactionLock) {
            //redis balance right before this transaction
            double remainingBefore = getRedisBalance();
            amount = BalanceManager.doubleFormatter.formatDouble(amount);
            JedisCluster jedisCluster = null;
            try {
                jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
                availableRedisBalance = jedisCluster.hincrByFloat(leaseKey,//redis key
                        "cbBalance", amount);
                availableRedisBalance = BalanceManager.doubleFormatter.formatDouble(availableRedisBalance);
            } catch (Exception jce) {//JedisConnectionException
                logger.error("Exception while redis call", jce);
                logger.error("Trying to check if transaction was successful for amount: {}", amount);
                availableRedisBalance = getRedisBalance();
                double diff = remainingBefore - availableRedisBalance;
                logger.error("Before transaction: {} after transaction: {} diff: {}", remainingBefore, availableRedisBalance, diff);
                if (Math.abs(diff) >= Math.abs(amount)) {//If amount was deducted properly. We can relax
                    return availableRedisBalance;
                }
                //In other cases, we will rethrow the exception occurred.
                throw jce;
            } finally {
                balanceManager.getClusterObserver().freeConnection(jedisCluster);
            }
        }
        return availableRedisBalance;
    }

    @Override
    protected double increaseRedis(double amount) throws Exception {
        // This local copy is taken under the lock, so the caller gets this call's result even if
        // another thread updates the field afterwards.
        double availableRedisBalance;
        synchronized (redisBalanceTransactionLock) {
            String currentRedisBalance;
            JedisCluster jedisCluster = null;
            try {
                jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
                // The amount is sent as its Java string form. A null or empty reply counts as a
                // failure.
                currentRedisBalance = LuaScriptExecutor.incrementBalance(jedisCluster, leaseKey, "cbBalance", amount + "");
                if (currentRedisBalance == null || currentRedisBalance.isEmpty()) {
                    throw new RuntimeException("increment Balance operation is failed in redis for accountID: " + accountId + " key: " + leaseKey);
                }
                this.availableRedisBalance = BalanceManager.doubleFormatter.formatDouble(Double.valueOf(currentRedisBalance));
                availableRedisBalance = this.availableRedisBalance;
            } catch (Exception err) {//JedisConnectionException
                logger.error("Exception while redis call", err);
                //Anyway, we need to give up
                throw err;
            } finally {
                balanceManager.getClusterObserver().freeConnection(jedisCluster);
            }
        }
        return availableRedisBalance;
    }

    //Inner function, should not be used from outside
    private double getRedisBalance() {
        String balance = null;
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            balance = jedisCluster.hget(leaseKey, "cbBalance");
        } catch (Exception err) {
            logger.error("Error occourred while get redis balance: {}", err);
            throw err;
        } finally {
            balanceManager.getClusterObserver().freeConnection(jedisCluster);//Always make sure that the connection is returned
        }
        if (balance == null || balance.isEmpty()) {
            throw new RuntimeException("Balance not found in redis for accountID: " + accountId + " key: " + leaseKey);
        }
        return Double.parseDouble(balance);
    }

    /**
     * Lease could not be used. So is being returned
     *
     * @param extraLease : amount that will be added to the available balance
     * @return: availableLocalBalance after adding.
     * If the available amount becomes too big, half of it is returned to redis
     */
    @Override
    public double addLocalBalance(double extraLease) {
        // A zero return leaves the change time alone, so it does not trigger a sync.
        if (extraLease == 0.0) {
            //Avoid unnecessary work
            return availableLocalBalance;
        }
        // A negative amount is still applied. It is only logged.
        if (extraLease < 0) {
            logger.warn("Returning negative lease: {} calledFrom: {}", extraLease, Functions.getStackTrace());
        }
        synchronized (localBalanceTransactionLock) {
            availableLocalBalance += extraLease;
            availableLocalBalance = BalanceManager.doubleFormatter.formatDouble(availableLocalBalance);
        }
        logger.debug("Returned amount: {} availableLocalBalance: {}", extraLease, availableLocalBalance);
        localBalanceChangeTime = System.currentTimeMillis();
        //50 percent balance of current client should be returned back to redis if it
        //goes over a threshold value. like in this case more than 2000
        if (!isFrozen && availableLocalBalance > BalanceManager.MAXIMUM_LOCAL_BALANCE) {
            return returnAvailableBalancePercentage(50);
        }
        return availableLocalBalance;
    }

    /**
     * This function will return the given percentage of local balance to redis.
     *
     * @param percentage
     * @return availableLocalBalance
     */
    @Override
    public double returnAvailableBalancePercentage(double percentage) {
        if (availableLocalBalance == 0.0) {
            return availableLocalBalance;
        }
        // Only exactly 100 percent is throttled, to once per 10000 ms, unless frozen. The release
        // time is stamped before the redis call, so a failed release still counts.
        if (percentage == 100.0) {
            //Then we need to check the last return time. If last time
            //full balance was released, then too new amount can not
            //come, not more than once per 10 seconds

            //Unless we are frozen due to mitigation
            if (!isMitigationRunning() && System.currentTimeMillis() - fullBalanceReleaseTime <= BalanceManager.WAIT_TIME_BEFORE_FULL_RELEASE) {
                logger.debug("Balance release time is under threshold");
                return availableLocalBalance;
            }
            fullBalanceReleaseTime = System.currentTimeMillis();
        }
        //availableLocalBalance will be changed first with this amount without
        //query redis. because redis may take times due to race between multiple
        //threads updating redis, if  we waited till redis says the transaction is
        //successful. the failure odds will increase
        double releaseAmount;
        synchronized (localBalanceTransactionLock) {
            // Example: local balance 1234.5 at 50 percent releases 617.25.
            releaseAmount = availableLocalBalance * percentage / 100;
            releaseAmount = BalanceManager.doubleFormatter.formatDouble(releaseAmount);
            //Immediately update it, then we will try increase it in redis
            availableLocalBalance -= releaseAmount;
        }
        long startTime = System.currentTimeMillis();
        try {
            double availableAmountInRedis = increaseRedis(releaseAmount);
            long time = System.currentTimeMillis();

            localBalanceChangeTime = time;
            time = time - startTime;
            availableAmountInRedis = BalanceManager.doubleFormatter.formatDouble(availableAmountInRedis);
            logger.debug("Returned lease: {}, availableAmountInRedis: {}, availableLocalBalance: {} Time: {} ms",
                    releaseAmount, availableAmountInRedis, availableLocalBalance, time);
        } catch (Exception e) {
            logger.error("Exception", e);
            //Okay, lets increase local balance again as it was returned
            synchronized (localBalanceTransactionLock) {
                availableLocalBalance += releaseAmount;
                logger.debug("Failed to return redis, amount: {} availableLocalBalance: {}", releaseAmount, availableLocalBalance);
            }
        }
        return availableLocalBalance;
    }

    @Override
    public void updateAvailableRedisAmount() {
        synchronized (redisBalanceTransactionLock) {
            availableRedisBalance = getRedisBalance();
        }
    }

    /**
     * Lease chunk amount is the default lease amount we asked for each redis call
     * previously when we called this function,
     * If the new call is after 1 minute or more, then default chunk size will be decreased
     * If the new call is within 30 seconds, then default chunk size will be increased
     *
     * @param leaseTimeDelta
     */
    private void adjustLeaseChunkAmount(long leaseTimeDelta) {
        if (leaseTimeDelta >= BalanceManager.TIME_TO_DECREASE_LEASE_CHUNK && leaseChunkAmount > BalanceManager.MINIMUM_LEASE_CHUNK) {
            leaseChunkAmount -= BalanceManager.LEASE_CHUNK_STEP;
        } else if (leaseTimeDelta <= BalanceManager.TIME_TO_INCREASE_LEASE_CHUNK && leaseChunkAmount < BalanceManager.MAXIMUM_LEASE_CHUNK) {
            leaseChunkAmount += BalanceManager.LEASE_CHUNK_STEP;
        }
    }

    @Override
    public long getAccountId() {
        return accountId;
    }

    @Override
    public double getAvailableLocalBalance() {
        return availableLocalBalance;
    }

    @Override
    public double getAvailableRedisBalance() {
        return availableRedisBalance;
    }

    @Override
    public boolean isMitigationRunning() {
        return isFrozen;
    }

    @Override
    public void setMitigationRunning(boolean frozen) {
        isFrozen = frozen;
    }

    @Override
    public long getLastLeaseServedTime() {
        return lastLeaseServedTime;
    }

    @Override
    public boolean isValidAccountID() {
        return validAccountID;
    }

    @Override
    public void setAccountIDValidationStatus(boolean validAccountID) {
        this.validAccountID = validAccountID;
    }

    @Override
    public String toString() {
        return "LeaseDTO{" +
                "accountId=" + accountId +
                ", availableLocalBalance=" + availableLocalBalance +
                ", leaseChunkAmount=" + leaseChunkAmount +
                '}';
    }

    @Override
    public boolean syncBalance() {
        //If balance is changed after the last sync time, only then it is sensible to
        //do a sync
        return localBalanceSyncTime < localBalanceChangeTime;
    }

    @Override
    public long getLocalBalanceSyncTime() {
        return localBalanceSyncTime;
    }

    @Override
    public void setLocalBalanceSyncTime(long localBalanceSyncTime) {
        this.localBalanceSyncTime = localBalanceSyncTime;
    }

    @Override
    public int appendAttributes(byte[] data, int index) {
        // Layout is a 2 byte type (4), then a 2 byte length, then one TLV entry per declared field
        // type. The length counts only those entries, not the 4 header bytes.
        index = ByteArrayUtil.putValue(data, index, RedundancyConstants.OBJECT_TYPE_LEASE_DTO, 2);//Adding Type
        int indexOfLength = index;
        index += 2;//Adding length
        for (int type : LeaseDTOConstants.getDeclaredFields()) {
            index = appendAttribute(data, index, type);
        }
        //Putting total length
        ByteArrayUtil.putValue(data, indexOfLength, index - indexOfLength - 2, 2);//excluding 2 byte for length
        return index;
    }

    /**
     * Types 0, 1 and 2 are written as 8 byte values. Other types add nothing.
     */
    private int appendAttribute(byte[] data, int index, int type) {
        switch (type) {
            case LeaseDTOConstants.ACCOUNT_ID: {
                index = TLVUtils.appendAttribute(data, index, type, accountId, Long.BYTES);
                break;
            }
            case LeaseDTOConstants.SYNC_TIME: {
                index = TLVUtils.appendAttribute(data, index, type, localBalanceSyncTime, Long.BYTES);
                break;
            }
            case LeaseDTOConstants.AVAILABLE_LOCAL_BALANCE: {
                index = TLVUtils.appendAttribute(data, index, type, availableLocalBalance, Double.BYTES);
                break;
            }
        }
        return index;
    }

    @Override
    public void updateInformation(byte[] data, int offset, int length) {
        //No need to update accountId
        for (int index = offset; index < offset + length; index = parseAttribute(data, index)) ;
    }

    private int parseAttribute(byte[] data, int index) {
        int type = ByteArrayUtil.getIntValue(data, index, 2);
        index += 2;
        // The length both sets the decode width and advances the index, so unknown types are
        // skipped. Type 0 is read but ignored, so accountId is never overwritten.
        int length = ByteArrayUtil.getIntValue(data, index, 2);
        index += 2;
        switch (type) {
            case LeaseDTOConstants.ACCOUNT_ID: {
                //not needed
                break;
            }
            case LeaseDTOConstants.SYNC_TIME: {
                localBalanceSyncTime = ByteArrayUtil.getLongValue(data, index, length);
                break;
            }
            case LeaseDTOConstants.AVAILABLE_LOCAL_BALANCE: {
                availableLocalBalance = ByteArrayUtil.getDoubleValue(data, index, length);
                break;
            }
        }
        index += length;
        return index;
    }

    @Override
    public void onProcessShutdown(boolean returnBalance) {
        JedisCluster jedisCluster = null;
        try {
            if (returnBalance) {
                // Unfreezing and zeroing the release time make the 100 percent release pass both
                // the frozen check and the 10 s throttle.
                isFrozen = false;//We will get balance back
                fullBalanceReleaseTime = 0;
                returnAvailableBalancePercentage(100);// return full amount
            }
            //then remove the BMId from Redis so that others don't
            //get notified about me
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            LuaScriptExecutor.removeBMid(jedisCluster,
                    "vbClientBalance:" + getAccountId(), BalanceManager.BM_ID_FIELD, balanceManager.getIdentifier());

        } catch (Exception e) {
            logger.error("Exception while returning remaining balance amount: {}", availableLocalBalance, e);
        } finally {
            balanceManager.getClusterObserver().freeConnection(jedisCluster);
        }
    }
}
