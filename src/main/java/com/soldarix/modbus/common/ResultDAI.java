/*
 * Holds one index result with its two reference times in whole seconds, and formats each for
 * display.
 */
package com.soldarix.modbus.common;

import com.soldarix.modbus.NumberParser;

public class ResultDAI
{
    private int TIME_A = 0;      // sec, T1
    private int TIME_B = 0;      // sec, T2
    /**
     * -1 marks a result that has not been set yet; the time fields start at 0.
     */
    private double result = -1;

    public ResultDAI()
    {}

    public double getResult() {
        return result;
    }

    public String getResultAsString()
    {
        // NumberParser alone decides how the index value is rounded and shown.
        return NumberParser.getIndexAsString(result);
    }

    public void setResult(double result)
    {
        this.result = result;
    }

    public int getTimeA() {
        return TIME_A;
    }

    public String getTimeAString()
    {
        // Appends the unit to the raw count, so 60 gives "60 s".
        return TIME_A +" s";
    }


    public void setTimeA(int timeA)
    {
        this.TIME_A = timeA;
    }

    public int getTimeB() {
        return TIME_B;
    }

    public String getTimeBString()
    {
        return TIME_B +" s";
    }

    public void setTimeB(int timeB)
    {
        this.TIME_B = timeB;
    }
}
