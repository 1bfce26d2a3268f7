/*
 * Abstract Callable<Boolean> whose concrete class is loaded once by name, through a Classloader
 * given two fixed strings, and kept as a Class. Every getInstance call makes a fresh object from
 * that Class by reflection. Callers set each object up through init and the three add methods.
 */
package com.solnetro.balancemanager.mitigation;

import com.solnetro.balancemanager.BalanceManager;

import java.util.concurrent.Callable;

import org.apache.log4j.Classloader;

public abstract class Mitigator implements Callable<Boolean> {

    private static Class<?> instance = null;

    public abstract void init(BalanceManager balanceManager, long accountID, Double balance, Double credit);

    public abstract void addBMToACKSet(String bmID);

    public abstract void addBMToFrozenSet(String bmID);

    public abstract void addBMToUnfrozenSet(String bmID);

    public static Mitigator getInstance() {
        // The check runs outside the lock; getClassReference repeats it under the class lock, so
        // racing first callers load the class once.
        if (instance == null) {
            getClassReference();
        }
        try {
            // Needs an accessible no-argument constructor. Reflection failures come back wrapped
            // in a RuntimeException.
            return (Mitigator) instance.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected static synchronized void getClassReference() {
        if (instance == null) {
            // A class that does not load is reported to the caller, not retried in a loop that
            // would hold the class lock; the next call tries again.
            try {
                ClassLoader loader = new Classloader("BalanceManager", "2.0.5");
                instance = loader.loadClass("com.solnetro.balancemanager.impl.MitigatorImpl");
            } catch (Exception err) {
                throw new IllegalStateException("Implementation class of Mitigator could not be loaded", err);
            }
        }
    }
}
