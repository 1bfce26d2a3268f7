/*
 * Kinds of call RedisCaller's worker branches on for each queued item.
 */
package com.solnetro.balancemanager.lease;

public enum RedisCallType {
    UPDATE_BALANCE,
    INSERT_BM_ID
}
