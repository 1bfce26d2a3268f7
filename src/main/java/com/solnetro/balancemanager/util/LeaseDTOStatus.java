/*
 * Two-state lease status whose constants each carry their matching boolean in value.
 */
package com.solnetro.balancemanager.util;

public enum LeaseDTOStatus
{
    Invalid(false),
    Valid(true);

    public boolean value;

    LeaseDTOStatus(boolean value)
    {
        this.value=value;
    }
}
