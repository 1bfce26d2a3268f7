package com.solnetro.balancemanager.lease;

import java.lang.reflect.Field;
import java.util.Arrays;

public class LeaseDTOConstants {

    public static final int ACCOUNT_ID = 0;
    public static final int SYNC_TIME = 1;
    public static final int AVAILABLE_LOCAL_BALANCE = 2;
    private static int[] fields = null;

    /**
     * Reads the static int constants by reflection, hence the null receiver; other fields, such as
     * the array or a synthetic one, are skipped wherever they stand. Built once; later calls return
     * the same array, so callers must not change it.
     */
    public static synchronized int[] getDeclaredFields() {
        if (fields == null) {
            Field[] intFields = Arrays.stream(LeaseDTOConstants.class.getDeclaredFields())
                    .filter(field -> field.getType() == int.class).toArray(Field[]::new);
            int length = intFields.length;

            fields = new int[length];
            for (int i = 0; i < length; i++) {
                try {
                    fields[i] = intFields[i].getInt(null);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return fields;
    }
}
