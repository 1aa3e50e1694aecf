/*
 * Turns raw readings into display strings with units. Volts get one decimal; resistance and
 * resistivity get fewer decimals as the value grows, keeping about three significant digits.
 */
package com.soldarix.modbus.EM4050;

import com.soldarix.modbus.NumberParser;

public class FormatData {

    public static String volt(double value) {

        //[XXX.X]

        return NumberParser.format1D.format(value) + " V";
    }

    public static String resistance(double value, int status) {

        String display = "";

        // Overrange is tested before WAIT, so a measure flagged both shows as over 20 kΩ.
        // Otherwise 3450 gives 3.45 kΩ, 350 gives 350 Ω, 45.6 gives 45.6 Ω and 7.25 gives 7.25 Ω.
        if (value > 20000 || status == Measure.STATUS_OVERRANGE) {

            display = "> 20 k\u03A9";
        }
        else if (status == Measure.STATUS_WAIT) {

            display = "- - -";
        }
        else if (value >= 2000) {

            //[X.XX]
            display = NumberParser.format2D.format(value / 1000) + " k\u03A9";
        }
        else if (value >= 200) {

            //[XXX]
            display = NumberParser.format0D.format(value) + " \u03A9";
        }
        else if (value >= 20) {

            //[XX.X]
            display = NumberParser.format1D.format(value) + " \u03A9";
        }
        else {

            //[X.XX]
            display = NumberParser.format2D.format(value) + " \u03A9";
        }
        return display;
    }

    public static String resistivity(double value, int status) {

        String display = "";

        // Uses the same bands as resistance, but the overrange limit is 50000, so 30000 is shown
        // in kΩ.m instead of as overrange.
        if (value > 50000 || status == Measure.STATUS_OVERRANGE) {

            display = "> 50 k\u03A9.m";
        }
        else if (status == Measure.STATUS_WAIT) {

            display = "- - -";
        }
        else if (value >= 2000) {

            //[X.XX]
            display = NumberParser.format2D.format(value / 1000) + " k\u03A9.m";
        }
        else if (value >= 200) {

            //[XXX]
            display = NumberParser.format0D.format(value) + " \u03A9.m";
        }
        else if (value >= 20) {

            //[XX.X]
            display = NumberParser.format1D.format(value) + " \u03A9.m";
        }
        else {

            //[X.XX]
            display = NumberParser.format2D.format(value) + " \u03A9.m";
        }
        return display;
    }
}
