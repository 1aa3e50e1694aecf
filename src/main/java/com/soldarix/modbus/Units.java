/*
 * Unit symbols and SI multipliers, with getFactorAsString mapping a multiplier to the prefix text
 * shown before a unit.
 */
package com.soldarix.modbus;

@SuppressWarnings("WeakerAccess")
public class Units {
    public static final String SYMBOL_OHM = "Ω";
    public static final String SYMBOL_RHO = "ρ";
    public static final String SYMBOL_MICRO = "µ";

    public static final String SYMBOL_CELCIUS = "℃";
    public static final String SYMBOL_FAHRENHEIT = "℉";

    public static final long NONE = 1;
    public static final double MICRO = 0.000001;
    public static final double MILI = 0.001;
    public static final double NANO = 9.999999999999999e-10;
    public static final double PICO = 9.999999999999998e-13;

    public static final long KILO = 1000;
    public static final long MEGA = 1000000;
    public static final long GIGA = 1000000000;
    public static final long TERA = 1000000000000L;

    public static String getFactorAsString(double factor) {
        // Thresholds run from largest down and the first one reached wins: 1500 gives " k", 1
        // gives " " and 0.5 gives " m". Zero and negatives fall through to " p".
        if (factor >= TERA){
            return " T";
        }
        else if (factor >= GIGA){
            return " G";
        }
        else if (factor >= MEGA){
            return " M";
        }
        else if (factor >= KILO){
            return " k";
        }
        else if (factor >= NONE){
            return " ";
        }
        else if (factor >= MILI){
            return " m";
        }
        else if (factor >= MICRO){
            return " µ";
        }
        else if (factor >= NANO){
            return " n";
        }

        return " p";
    }
}
