/*
 * Carries the outcome of LeaseDTO.getLease back to the caller: the amount granted and the local
 * balance left afterwards. getLease fills both fields in place, so one instance is passed in and
 * read after the call; both default to zero.
 */
package com.solnetro.balancemanager;

import java.io.Serializable;

/**
 * A class to return back the response of the update down to the client
 * */
public class LeaseResponse implements Serializable{

    private static final long serialVersionUID = 1L;

    public double allocatedLease;
    public double availableLocalBalance;

    public LeaseResponse(){
        this.allocatedLease = 0d;
        this.availableLocalBalance = 0d;
    }

    public LeaseResponse(double allocatedLease, double availableLocalBalance){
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
