/*
 * Holds one set of test parameters (standard, class, max amps and timer) together with lookup
 * tables that turn those numbers into display text, a test voltage and a timer step. The
 * constructor leaves the tables null, so they must be assigned before standardAsString,
 * testClassAsString, voltsTestClass or timerStep is called.
 */
package com.soldarix.modbus.DTXXKV;

import java.util.Map;

public class Settings
{
    public int standard;
    public int testClass;
    public int maxAmp;
    public int timer;

    public Map<Integer, String> standardList;
    public Map<Integer, String> classList;
    public Map<Integer, int[]> voltsList;
    public Map<Integer, Integer> timerStepList;

    public Settings()
    {
        standard = -1;
        testClass = -1;
        maxAmp = -1;
        timer = -1;
    }

    public String maxAmpAsString()
    {
        return maxAmp + " \u00B5A";
    }

    public String standardAsString()
    {
        return standard < standardList.size() ? standardList.get(standard) : "";
    }

    public String testClassAsString()
    {
        return classList.get(testClass);
    }

    public String timerAsString()
    {
        return FormatData.elapsed(timer);
    }

    /**
     * Returns 0 when the standard or class falls outside the tables; for example, testClass 3 with
     * a three-entry volts array gives 0.
     */
    public int voltsTestClass()
    {
        return standard < voltsList.size() && testClass < voltsList.get(standard).length ? voltsList.get(standard)[testClass] : 0;
    }

    public String voltsTestClassAsString()
    {
        return FormatData.volts(voltsTestClass());
    }

    /**
     * The result is unboxed from Integer, so a standard with no entry throws NullPointerException.
     */
    public int timerStep()
    {
        return timerStepList.get(standard);
    }

    @Override
    public String toString()
    {
        return "[ " + standard + ", " + testClass + ", " + maxAmp + ", " + timer + " ]";
    }
}
