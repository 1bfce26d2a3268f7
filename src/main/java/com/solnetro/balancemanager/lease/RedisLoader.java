/*
 * Builds and initialises one account's LeaseDTO as a Callable, so the work can be handed to an
 * executor. It gets a fresh implementation instance from LeaseDTO.getInstance and then calls init
 * with the account id and BalanceManager.
 */
package com.solnetro.balancemanager.lease;

import com.solnetro.balancemanager.BalanceManager;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLoader implements Callable<LeaseDTO> {

    private final Logger logger;
    private final long accountID;
    private final BalanceManager balanceManager;

    public RedisLoader(long accountID, BalanceManager balanceManager) {
        this.accountID = accountID;
        this.balanceManager = balanceManager;
        this.logger = LoggerFactory.getLogger("RedisLoader[" + accountID + "]");
    }

    @Override
    public LeaseDTO call() throws Exception {
        try {
            LeaseDTO leaseDTO = LeaseDTO.getInstance();
            leaseDTO.init(accountID, balanceManager);
            return leaseDTO;
        } catch (Exception e) {
            logger.error("Exception", e);
            return null;
        }
    }
}
