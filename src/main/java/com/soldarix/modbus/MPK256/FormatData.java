/*
 * Formats current and resistance readings as text or truncated numbers, for a range index from 0
 * to 5, using the parent's shared DecimalFormat instances, which round down. formatCurrent matches
 * the parent's version. The two resistance methods differ from the parent in two ways: a reading
 * past its range's limit reads "overrange", and range 5 values up to 0.0022 Ω print as whole
 * micro-ohms. Other members, such as simpleCurrent and formatTemperature, come unchanged from the
 * parent.
 */
package com.soldarix.modbus.MPK256;

/**
 * Static methods here hide, not override, the parent's methods with the same signature. Which
 * version runs depends on the class named at the call site, so a call through
 * com.soldarix.modbus.MPK257.FormatData gets the parent's text.
 */
public class FormatData extends com.soldarix.modbus.MPK257.FormatData {
    /**
     * Ranges 0 to 2 are scaled to milliamps and ranges 3 to 5 stay in amps, with fewer decimals as
     * the range rises. For example, index 1 with 0.12345 A gives 123.45, which truncates to "123.4
     * mA". Any other index returns an empty string.
     */
    public static String formatCurrent(int index, double current) {
        switch (index) {
            case 0:
                return format2D.format(current * 1000.0) + " mA";
            case 1:
                return format1D.format(current * 1000.0) + " mA";
            case 2:
                return format0D.format(current * 1000.0) + " mA";
            case 3:
                return format2D.format(current) + " A";
            case 4:
                return format2D.format(current) + " A";
            case 5:
                return format1D.format(current) + " A";
            default:
                return "";
        }
    }

    public static String formatResistance(int index, double resistance) {
        String result = "";

        if (resistance < 0)
            return "- - -";

        // This text stays as the result when the reading is at or above its range's limit, and
        // also for an index outside 0 to 5, because the switch has no default branch. A negative
        // reading returns earlier.
        result = "overrange";
        switch (index) {
            case 0:
                if (resistance < 200.0) {
                    result = format2D.format(resistance) + " Ω";
                } else if (resistance < 2200.0) {
                    result = format1D.format(resistance) + " Ω";
                }
                break;
            case 1:
                if (resistance < 22.0) {
                    result = format3D.format(resistance) + " Ω";
                }
                break;
            case 2:
                if (resistance < 0.2) {
                    result = format2D.format(resistance * 1000.0) + " mΩ";
                } else if (resistance < 2.2) {
                    result = format1D.format(resistance * 1000.0) + " mΩ";
                }
                break;
            case 3:
                // Range 3 uses <= here, unlike its neighbours, so exactly 0.22 Ω still prints as
                // "220.00 mΩ".
                if (resistance <= 0.22) {
                    result = format2D.format(resistance * 1000.0) + " mΩ";
                }
                break;
            case 4:
                if (resistance < 0.2) {
                    result = format2D.format(resistance * 1000.0) + " mΩ";
                } else if (resistance < 1.1) {
                    result = format1D.format(resistance * 1000) + " mΩ";
                }
                break;
            case 5:
                // For example, 0.0015 Ω becomes 1500 µΩ with no decimals, and 0.01 Ω falls to the
                // next branch as "10.000 mΩ".
                if (resistance <= 0.0022) {
                    result = format0D.format(resistance * 1000000) + " µΩ";
                } else if (resistance <= 0.022) {
                    result = format3D.format(resistance * 1000) + " mΩ";
                } else if (resistance < 0.22) {
                    result = format2D.format(resistance * 1000) + " mΩ";
                }
                break;
        }

        return result;
    }

    /**
     * Prints the value with the range's pattern and parses it back, so the result is truncated to
     * that many decimals. For example, range 2 with 0.0012345 Ω gives 1.2345, printed "1.2",
     * returned as 1.2. An unknown index leaves the text empty, and parsing it throws
     * NumberFormatException.
     */
    public static double simpleResistance(int index, double resistance) {
        String result = "";

        if (resistance < 0)
            return 0.0;

        switch (index) {
            case 0:
                result = format2D.format(resistance);
                break;
            case 1:
                result = format3D.format(resistance);
                break;
            case 2:
                result = format1D.format(resistance * 1000);
                break;
            case 3:
                result = format2D.format(resistance * 1000);
                break;
            case 4:
                result = format2D.format(resistance * 1000);
                break;
            case 5:
                if (resistance <= 0.0022) {
                    result = format0D.format(resistance * 1000000);
                } else if (resistance <= 0.022) {
                    result = format3D.format(resistance * 1000);
                } else {
                    result = format2D.format(resistance * 1000) + "";
                }
                break;
        }

        // DecimalFormat uses the default locale's decimal separator, which may be a comma.
        // Double.parseDouble only accepts a dot.
        return  Double.parseDouble(result.replace(",", "."));
    }
}
