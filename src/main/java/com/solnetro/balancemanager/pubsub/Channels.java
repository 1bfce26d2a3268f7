/*
 * Redis pub/sub channel names shared by the publisher and subscriber; the balance sync channel's
 * wire name is EmptyLeaseChannel.
 */
package com.solnetro.balancemanager.pubsub;

public class Channels {
    public static final String BALANCE_SYNC_CHANNEL = "EmptyLeaseChannel";
    public static final String BALANCE_FREEZE_CHANNEL = "BalanceFreezeChannel";
    public static final String ACCOUNT_VALIDATION_CHANNEL = "AccountValidationChannel";
}
