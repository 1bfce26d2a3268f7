/*
 * Wraps one LeaseDTO's onProcessShutdown as a Callable, so shutdowns for many accounts can go to
 * an executor. It returns true once that call finishes, and any exception propagates to the
 * future.
 */
package com.solnetro.balancemanager.lease;

import java.util.concurrent.Callable;

public class ShutdownCaller implements Callable<Boolean> {

    private final LeaseDTO leaseDTO;
    private final boolean returnLease;

    public ShutdownCaller(LeaseDTO leaseDTO, boolean returnLease) {
        this.leaseDTO = leaseDTO;
        this.returnLease = returnLease;
    }

    @Override
    public Boolean call() throws Exception {
        leaseDTO.onProcessShutdown(returnLease);
        return true;
    }
}
