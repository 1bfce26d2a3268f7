/*
 * Declares a two-method callback contract; each method receives a long account ID and returns
 * nothing.
 */
package com.solnetro.balancemanager;

public interface BalanceFreezer {
    void onAccFreeze(long accountID);

    void onAccUnfreeze(long accountID);
}
