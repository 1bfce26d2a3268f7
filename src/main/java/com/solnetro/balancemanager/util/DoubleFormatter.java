package com.solnetro.balancemanager.util;

public class DoubleFormatter {
    public enum RoundingMethod {
        HALF_UP,    // Rounds away from zero when the dropped part is at least half.
        CEILING,    // Always go for higher integer.
        FLOOR,      // Digits beyond the decimal place are dropped.
    }

    private final long multiplier;
    private final RoundingMethod roundingMethod;

    public DoubleFormatter(int decimalPlace) {
        this(decimalPlace, RoundingMethod.HALF_UP);
    }

    public DoubleFormatter(int decimalPlace, RoundingMethod rm) {
        this.roundingMethod = rm;
        // With decimalPlace 2 the multiplier is 100, so values are kept to hundredths.
        this.multiplier = (long) Math.pow(10, decimalPlace);
    }

    public Double formatDouble(Double d) {
        // With two places, 1.234 becomes 123.4: integer part 123, remainder 0.4. That gives 1.23
        // under HALF_UP and FLOOR, and 1.24 under CEILING.
        double multiplied = d * multiplier;
        long integer = (long) multiplied;
        double remainder = multiplied - integer;

        if (roundingMethod == RoundingMethod.HALF_UP) {
            // A negative value has a negative remainder: -1.236 gives -123 and -0.6, so -1.24.
            if (Math.abs(remainder) < 0.5) return ((double) integer) / multiplier;
            else return (integer + Math.signum(remainder)) / multiplier;
        } else if (roundingMethod == RoundingMethod.FLOOR) {
            return ((double) integer) / multiplier;
        } else {
            // Any nonzero remainder steps up one unit; an exact value keeps its digits.
            if (remainder > 0.0) return ((double) integer + 1) / multiplier;
            else return ((double) integer) / multiplier;
        }
    }
}
