package org.jalrenor.mc.jdbc.repositories;

import lombok.experimental.UtilityClass;

/**
 * Booleans are stored as integers.
 */
@UtilityClass
public class SqlTypeConverter {
    public static boolean parseBoolean(int value) {
        // Only 0 is false; any other value, such as 2 or -1, is true.
        return value != 0;
    }
}
