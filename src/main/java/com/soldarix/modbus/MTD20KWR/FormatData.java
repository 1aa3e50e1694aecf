/*
 * Turns raw voltage, resistance and resistivity readings into display strings with unit suffixes.
 * The number of decimals depends on magnitude, and the uncertainty codes 1 and 2 map to a
 * placeholder text and an over-range text.
 */
package com.soldarix.modbus.MTD20KWR;

import com.soldarix.modbus.NumberParser;

public class FormatData {
    public static String volt(double value) {
        return NumberParser.format1D.format(value) + " V";
    }

    /**
     * The over-range test runs first, so a value of 25000 with uncertainty 1 still gives "> 20 kΩ"
     * and not the placeholder. Only uncertainty values other than 1 and 2 reach the magnitude
     * bands.
     */
    public static String resistance(double value, int uncertainty) {
        if(value > 20000 || uncertainty == 2) {
            return "> 20 k\u03A9";
        }
        else {
            if(uncertainty == 1) {
                return "- - -";
            }
            else {
                // Magnitude bands work like this: 2500 becomes 2.5 and gets format2D with a kΩ
                // suffix, 350 gets format0D, 150 gets format1D and 5 gets format2D. All values
                // below 2000 keep the Ω suffix.
                if(value >= 2000) {
                    value = value/1000;
                    return NumberParser.format2D.format(value) + " k\u03A9";
                }
                else if(value >= 200) {
                    return NumberParser.format0D.format(value) + " \u03A9";
                }
                else if(value >= 20) {
                    return NumberParser.format1D.format(value) + " \u03A9";
                }
                else {
                    return NumberParser.format2D.format(value) + " \u03A9";
                }
            }
        }
    }

    public static String resistivity(double value, int uncertainty) {
        // Works like resistance, but the over-range limit is 50000 and every suffix gains ".m".
        // The magnitude bands for decimals are the same.
        if(value > 50000 || uncertainty == 2) {
            return "> 50 k\u03A9.m";
        }
        else {
            if(uncertainty == 1) {
                return "- - -";
            }
            else {
                if(value >= 2000) {
                    value = value/1000;
                    return NumberParser.format2D.format(value) + " k\u03A9.m";
                }
                else if(value >= 200) {
                    return NumberParser.format0D.format(value) + " \u03A9.m";
                }
                else if(value >= 20) {
                    return NumberParser.format1D.format(value) + " \u03A9.m";
                }
                else {
                    return NumberParser.format2D.format(value) + " \u03A9.m";
                }
            }
        }
    }
}
