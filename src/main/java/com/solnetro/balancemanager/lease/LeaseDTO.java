package com.solnetro.balancemanager.lease;

import com.solnetro.balancemanager.BalanceManager;

import org.apache.log4j.Classloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class declares all the abstract methods required at vendor side to be implemented
 */
public abstract class LeaseDTO {

    /**
     * Implementation class shared by every getInstance call; it is set only inside
     * getClassReference, under the class lock.
     */
    private static Class<?> instance = null;

    public abstract void init(long accountId, BalanceManager balanceManager);

    public abstract void init(long accountId, double availableLocalBalance, BalanceManager balanceManager);

    public abstract double getLease(double lease, LeaseResponse response, boolean partialEnabled, boolean needExactAmount);

    protected abstract void insertBMidIntoRedis() throws Exception;

    protected abstract double increaseRedisold(double amount) throws Exception;

    protected abstract double increaseRedis(double amount) throws Exception;

    public abstract double addLocalBalance(double amount);

    public abstract double returnAvailableBalancePercentage(double percentage);

    public abstract void updateAvailableRedisAmount();

    public abstract long getAccountId();

    public abstract double getAvailableLocalBalance();

    public abstract double getAvailableRedisBalance();

    public abstract void setMitigationRunning(boolean running);

    public abstract boolean isMitigationRunning();

    public abstract boolean syncBalance();

    public abstract long getLocalBalanceSyncTime();

    public abstract void setLocalBalanceSyncTime(long syncTime);

    public abstract int appendAttributes(byte[] data, int index);

    public abstract void updateInformation(byte[] data, int offset, int length);
    
    public abstract long getLastLeaseServedTime();

    public abstract boolean isValidAccountID();

    public abstract void setAccountIDValidationStatus(boolean validAccountID);

    /**
     * This method is called when the process is going to shut down.
     */
    public abstract void onProcessShutdown(boolean returnLease);

    /**
     * Returns a new implementation object on every call, not a shared one, so the caller must init
     * it. Reflection failures come out as RuntimeException.
     */
    public static LeaseDTO getInstance() {
        if (instance == null) {
            getClassReference();
        }
        try {
            return (LeaseDTO) instance.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the implementation class at most once. The second null check inside the lock stops
     * threads that were waiting on it from loading again.
     */
    protected static synchronized void getClassReference() {
        if (instance == null) {

            final Logger logger = LoggerFactory.getLogger("AbstractClass-" + LeaseDTO.class.getSimpleName());
            logger.info("Application Name: {}, License Version: {}. Implementation class of LeaseDTO is loading...", "BalanceManager", "2.0.5");

            // A class that does not load is reported to the caller, not retried in a loop that
            // would hold the lock; the next call tries again.
            ClassLoader loader;
            try {
                loader = new Classloader("BalanceManager", "2.0.5");
                // The class name comes from this class's name: LeaseDTO gives
                // com.solnetro.balancemanager.impl.LeaseDTOImpl.
                instance = loader.loadClass("com.solnetro.balancemanager.impl." + LeaseDTO.class.getSimpleName() + "Impl");
            } catch (Exception e) {
                throw new IllegalStateException("Implementation class of LeaseDTO could not be loaded", e);
            }

            logger.info("Implementation class of LeaseDTO is loaded.");
        }
    }
}
