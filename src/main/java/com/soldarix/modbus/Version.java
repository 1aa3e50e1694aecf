/*
 * Returns the library version as a fixed string.
 */
package com.soldarix.modbus;

public class Version {
    public static String get() {
        return "1.25.0";
    }
}
