package com.solnetro.balancemanager.util;

import java.util.Locale;

public class DisplayFormat {

    /**
     * Shared by every caller of the one-argument overload; a value of 0 or less turns rounding
     * off.
     */
    private static int defaultDecimalPoint = 6;

    /**
     * Set default decimal point
     * @param defaultDecimalPoint - Default decimal point
     */
    public static void setDefaultDecimalPoint(int defaultDecimalPoint) {
        DisplayFormat.defaultDecimalPoint = defaultDecimalPoint;
    }

    /**
     * Get default decimal point
     * @return - Default decimal point
     */
    public static int getDefaultDecimalPoint() {
        return defaultDecimalPoint;
    }

    /**
     * get rounded decimal value by using default decimal point
     * @param value - Value
     * @return - Rounded decimal value by using default decimal point
     */
    public static double getRoundedDecimal(double value) { return getRoundedDecimal(value, defaultDecimalPoint); }

    /**
     * get rounded decimal value by using decimal point
     * @param value - Value
     * @param decimalPoints - Decimal point
     * @return - Rounded decimal value by using decimal point
     */
    public static double getRoundedDecimal(double value, int decimalPoints) {
        // Zero or negative points return the value unchanged, so 0 does not round to a whole
        // number.
        if (decimalPoints > 0) {
            // Locale-independent format so the result can be parsed back with a '.' separator
            // String.format rounds half up, so 2.3456 at 2 points gives "2.35", parsed back as
            // 2.35.
            return Double.parseDouble(String.format(Locale.ROOT, "%." + decimalPoints + "f", value));
        } else {
            return value;
        }
    }
}
