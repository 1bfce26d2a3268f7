/*
 * Holds the outcome of a lease request as two public, mutable amounts: the lease allocated and the
 * local balance left. An instance is passed into LeaseDTO.getLease alongside its double result,
 * and being Serializable it can be sent or stored as bytes.
 */
package com.solnetro.balancemanager.lease;

import java.io.Serializable;

public class LeaseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public double allocatedLease;
    public double availableLocalBalance;

    /**
     * Starts both amounts at zero, so an unfilled response reads as nothing allocated.
     */
    public LeaseResponse() {
        this.allocatedLease = 0.0;
        this.availableLocalBalance = 0.0;
    }

    public LeaseResponse(double allocatedLease, double availableLocalBalance) {
        this.allocatedLease = allocatedLease;
        this.availableLocalBalance = availableLocalBalance;
    }

    @Override
    public String toString() {
        return "LeaseResponse{" +
                "allocatedLease=" + allocatedLease +
                ", availableLocalBalance=" + availableLocalBalance +
                '}';
    }
}
