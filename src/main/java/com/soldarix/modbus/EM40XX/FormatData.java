/*
 * Turns a value in ohms into display text, choosing the number of decimals and a k prefix by its
 * size, with a fixed "greater than" text at the top of each scale.
 */
package com.soldarix.modbus.EM40XX;

import com.soldarix.modbus.NumberParser;

public class FormatData {
    public static String resistance(final double ohms) {
        String ret;

        // For example 25000 gives "> 20 kΩ", 3500 gives "3.50 kΩ" in format2D, 350 gives "350 Ω"
        // and 35 gives one decimal.
        if (ohms >= 20000.0) {
            ret = "> " + "20 k\u03A9";
        } else if (ohms > 2000.0) {
            ret = NumberParser.format2D.format(ohms / 1000) + " k\u03A9";
        } else if (ohms > 200.0) {
            ret = NumberParser.format0D.format(ohms) + " \u03A9";
        } else if (ohms > 20.0) {
            ret = NumberParser.format1D.format(ohms) + " \u03A9";
        } else {
            ret = NumberParser.format2D.format(ohms) + " \u03A9";
        }

        return ret;
    }

    public static String resistivity(final double ohms) {
        String ret;

        // Same steps as resistance but with a 50 k ceiling and Ω.m units.
        if (ohms >= 50000.0) {
            ret = "> " + "50 k\u03A9.m";
        } else if (ohms > 2000.0) {
            ret = NumberParser.format2D.format(ohms / 1000) + " k\u03A9.m";
        } else if (ohms > 200.0) {
            ret = NumberParser.format0D.format(ohms) + " \u03A9.m";
        } else if (ohms > 20.0) {
            ret = NumberParser.format1D.format(ohms) + " \u03A9.m";
        } else {
            ret = NumberParser.format2D.format(ohms) + " \u03A9.m";
        }

        return ret;
    }
}
