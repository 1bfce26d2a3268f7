// Stand-in for the maker's TLV library, which is not available: type in 2 bytes, length in
// 2 bytes, then the value in length bytes.
package com.solnetro.utils.bytearray;

public class TLVUtils {

    public static int appendAttribute(byte[] data, int index, int type, long value, int length) {
        index = ByteArrayUtil.putValue(data, index, type, 2);
        index = ByteArrayUtil.putValue(data, index, length, 2);
        return ByteArrayUtil.putValue(data, index, value, length);
    }

    public static int appendAttribute(byte[] data, int index, int type, double value, int length) {
        return appendAttribute(data, index, type, Double.doubleToLongBits(value), length);
    }
}
