// Stand-in for the maker's byte array library, which is not available: big-endian integers of
// a given length, doubles as their IEEE bits.
package com.solnetro.utils.bytearray;

public class ByteArrayUtil {

    public static int putValue(byte[] data, int index, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            data[index + i] = (byte) value;
            value >>>= 8;
        }
        return index + length;
    }

    public static long getLongValue(byte[] data, int index, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[index + i] & 0xFF);
        }
        return value;
    }

    public static int getIntValue(byte[] data, int index, int length) {
        return (int) getLongValue(data, index, length);
    }

    public static double getDoubleValue(byte[] data, int index, int length) {
        return Double.longBitsToDouble(getLongValue(data, index, length));
    }
}
