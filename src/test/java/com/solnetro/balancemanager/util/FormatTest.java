/*
 * Pins the rounding of DoubleFormatter and DisplayFormat; assertEquals on doubles here demands
 * exact equality, with no tolerance.
 */
package com.solnetro.balancemanager.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FormatTest {

    @Test
    void doubleFormatterRoundsByItsMethod() {
        // With no method given, it rounds half up.
        DoubleFormatter halfUp = new DoubleFormatter(2);
        DoubleFormatter floor = new DoubleFormatter(2, DoubleFormatter.RoundingMethod.FLOOR);
        DoubleFormatter ceiling = new DoubleFormatter(2, DoubleFormatter.RoundingMethod.CEILING);
        assertEquals(1.23, halfUp.formatDouble(1.234));
        assertEquals(1.24, halfUp.formatDouble(1.236));
        assertEquals(-1.24, halfUp.formatDouble(-1.236));
        assertEquals(1.23, floor.formatDouble(1.236));
        assertEquals(1.24, ceiling.formatDouble(1.231));
        // CEILING must leave 1.2, already at two places, unchanged.
        assertEquals(1.2, ceiling.formatDouble(1.2));
    }

    @Test
    void displayFormatRoundsHalfUpAndLeavesZeroPointsAlone() {
        assertEquals(2.35, DisplayFormat.getRoundedDecimal(2.3456, 2));
        // Zero points returns the value unrounded.
        assertEquals(2.3456, DisplayFormat.getRoundedDecimal(2.3456, 0));
        // With no points argument six decimals are kept, so 0.1234567 gives 0.123457.
        assertEquals(0.123457, DisplayFormat.getRoundedDecimal(0.1234567));
    }
}
