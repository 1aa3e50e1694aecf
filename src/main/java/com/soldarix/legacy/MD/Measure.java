/*
 * Holds one timed reading: elapsed seconds, applied volts, resistance in ohms and current in amps,
 * stored as doubles. Each field is set independently; the MD parser derives amps from volts
 * divided by ohms. The AsString getters scale each value to an SI prefix for display. equals
 * compares all four fields and hashCode uses elapsed and ohms, which equal objects always share.
 */
package com.soldarix.legacy.MD;

import com.soldarix.modbus.NumberParser;

public class Measure {

    private int elapsed;
    private double ohms;
    private double volts;
    private double amps;

    public Measure() {
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Converts minutes and seconds to total seconds, so (2, 30) stores 150.
     */
    public void setElapsed(int min, int sec) {
        this.elapsed = min * 60 + sec;
    }

    public int getElapsed() {
        return this.elapsed;
    }

    public String getElapsedAsString() {
        return NumberParser.getTimeFormattedString(elapsed);
    }

    public void setOhms(double ohms) {
        this.ohms = ohms;
    }

    public double getOhms() {
        return ohms;
    }

    /**
     * Divides by the largest prefix the value reaches and then picks a format by the scaled size.
     * For example, 2.5E9 becomes 2.5 G and, being under 10, goes through format2D. Values of 1000
     * or less get no prefix. Any exception while formatting falls back to "- - -".
     */
    public String getOhmsAsString() {
        try {
            double r = this.ohms;
            String u = "";
            if(r >= 1E12) {
                r /= 1E12;
                u = "T";
            }
            else if(r >= 1E09) {
                r /= 1E09;
                u = "G";
            }
            else if(r >= 1E06) {
                r /= 1E06;
                u = "M";
            }
            else if(r >= 1E03) {
                r /= 1E03;
                u = "k";
            }
            else if(r > 1E00) {

            }

            if(r >= 1E02)
                return NumberParser.format0D.format(r) + " " + u + "\u03A9";
            else if(r >= 1E01)
                return NumberParser.format1D.format(r) + " " + u + "\u03A9";
            else
                return NumberParser.format2D.format(r) + " " + u + "\u03A9";

        }
        catch(Exception e) {
        }
        return "- - -";
    }

    /**
     * True when the current is below about 1 nA or the resistance is at least 1E13 ohms. The
     * parser sets amps to 0 for infinite ohms, so OVRG and Undefined readings always count as over
     * range.
     */
    public boolean isOverrange() {
        return amps < 9.999999999999999e-10 || (ohms / 1E12) >= 10;
    }

    public void setVolts(double volts) {
        this.volts = volts;
    }

    public double getVolts() {
        return volts;
    }

    /**
     * Volts are shown in kilovolts, so 2500 is passed to format2D as 2.5 with " kV".
     */
    public String getVoltsAsString() {
        return NumberParser.format2D.format(volts / 1E03) + " kV";
    }

    public void setAmps(double amps) {
        this.amps = amps;
    }

    public double getAmps() {
        return amps;
    }

    /**
     * Picks the largest unit whose quotient is at least 1. In the µA band, values above 950 use
     * format2D, above 105 are truncated to an integer, above 10.5 use format1D, and the rest use
     * format2D. For example, 5E-7 A gives 500 in the nA band and prints as "500 nA". Zero or
     * values below the pA band give "0 nA".
     */
    public String getAmpsAsString() {
        try {
            double i = this.amps;
            if(i / 1E00 >= 1) {
                return NumberParser.format2D.format(this.amps) + " A";
            }
            else if(i / 1E-03 >= 1) {
                return NumberParser.format2D.format(this.amps / 1E-03) + " mA";
            }
            else if(i / 1E-06 >= 1) {
                if(i / 1E-06 > 950)
                    return NumberParser.format2D.format(this.amps / 1E-06) + " \u00B5A";
                else if(i / 1E-06 > 105)
                    return (int) (this.amps / 1E-06) + " \u00B5A";
                else if(i / 1E-06 > 10.5)
                    return NumberParser.format1D.format(this.amps / 1E-06) + " \u00B5A";
                return NumberParser.format2D.format(this.amps / 1E-06) + " \u00B5A";
            }
            else if(i / 9.999999999999999e-10 >= 1) {
                if(i / 9.999999999999999e-10 > 105)
                    return (int) (this.amps / 9.999999999999999e-10) + " nA";
                return NumberParser.format1D.format(this.amps / 9.999999999999999e-10) + " nA";
            }
            else if(i / 9.999999999999998e-13 >= 1) {
                return NumberParser.format2D.format(this.amps / 9.999999999999998e-13) + " pA";
            }
            return "0 nA";
        }
        catch(Exception e) {
        }
        return "- - -";
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        }

        if(!(obj instanceof Measure)) {
            return false;
        }

        Measure lhs = (Measure) obj;
        if(elapsed != lhs.elapsed) {
            return false;
        }
        if(ohms != lhs.getOhms()) {
            return false;
        }
        if(amps != lhs.getAmps()) {
            return false;
        }
        if(volts != lhs.getVolts()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + this.elapsed;
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.ohms) ^ (Double.doubleToLongBits(this.ohms) >>> 32));
        return hash;
    }
}
