/*
 * Pairs a time in seconds with a current in amperes, and formats the current as nA, µA or mA.
 */
package com.soldarix.modbus.common;

import com.soldarix.modbus.NumberParser;

public class DielectricDischarge
{
    private int elapsed;        // sec
    private double amps;        // Amperes

    public DielectricDischarge()
    {}

    public DielectricDischarge(int elapsed, double amps)
    {
        this.elapsed = elapsed;
        this.amps = amps;
    }

    public int getElapsed()
    {
        return elapsed;
    }

    public String getElapsedAsString()
    {
        return NumberParser.getTimeFormattedString(elapsed);
    }
    
    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public double getAmps()
    {
        return amps;
    }

    public String getAmpsAsString()
    {
        // The bands are checked from smallest to largest, and each limit sits just below a
        // rounding edge, so a value is not shown as, say, 99.9 nA when it would round up to 100 in
        // a shorter format. For example, 2.5e-6 A fails the first two tests, passes the 9.91e-6
        // test, and is scaled by 1e6 to give 2.5 with format2D plus " µA". Anything from 990.1e-6
        // A upward falls through to mA.
        if (amps < 9.909999999999998e-08)     // < 99.1 nA
            return NumberParser.format1D.format((amps*1.0000000000000001E09))+" nA";
        else if (amps < 9.900999999999998e-07)     // < 990.1 nA
            return NumberParser.format0D.format((amps*1.0000000000000001E09))+" nA";
        else if (amps < 9.91e-6)     // < 9,91 uA
            return NumberParser.format2D.format((amps*1e6))+" µA";
        else if (amps < 99.91e-6)     // < 99,91 uA
            return NumberParser.format1D.format((amps*1e6))+" µA";
        else if (amps < 990.1e-6)     // < 990 uA
            return NumberParser.format0D.format((amps*1e6))+" µA";
        else
            return NumberParser.format2D.format((amps*1e3))+" mA";
    }

    public void setAmps(double amps) {
        this.amps = amps;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof DielectricDischarge))
            return false;

        DielectricDischarge dd = (DielectricDischarge) obj;

        // Current is compared with exact double equality, so values that differ only by rounding
        // count as different.
        if (this.elapsed != dd.elapsed || this.amps != dd.getAmps())
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 67 * hash + this.elapsed;
        // Folds the 64-bit pattern of the current into an int by XORing its high and low halves,
        // then mixes it with elapsed using the multiplier 67.
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.amps) ^ (Double.doubleToLongBits(this.amps) >>> 32));
        return hash;
    }

}
