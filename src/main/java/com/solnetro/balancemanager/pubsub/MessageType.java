/*
 * Type tokens that open each published message, type:accountID:senderID with an optional fourth
 * field. The subscriber matches them case-insensitively to choose a BalanceManager handler.
 */
package com.solnetro.balancemanager.pubsub;

public class MessageType {
    public static final String LEASE_EMPTY_STATUS = "EmptyLease";
    public static final String ACCOUNT_VALIDATION_STATUS = "AccountValidationStatus";
    public static final String NEGATIVE_BALANCE_STATUS = "BalanceNegative";
    public static final String FREEZE_REQUEST = "FreezeRequest";
    public static final String UNFREEZE_REQUEST = "UnfreezeRequest";
    public static final String ACK_FREEZE_REQUEST = "ACKFreezeRequest";
    public static final String FREEZE_COMPLETE = "FreezeRequestComplete";
    public static final String UNFREEZE_COMPLETE = "UnfreezeRequestComplete";
}
