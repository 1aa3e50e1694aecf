/*
 * Holds one set of test parameters plus lookup tables that the caller assigns, and turns them into
 * display text with its own FormatData. The four values start at -1 and the tables at null, so the
 * AsString methods need the matching tables set first.
 */
package com.soldarix.modbus.DT70KV;

import java.util.Map;

public class Settings {
    public int standard = -1;
    public int testClass = -1;
    public int maxAmp = -1;
    public int timer = -1;
    public Map<Integer, String> standardList;
    public Map<Integer, String> classList;
    public Map<Integer, Integer> timerStepList;
    public Map<Integer, int[]> voltsList;
    private final FormatData formatData = new FormatData();

    public Settings() {
    }

    public String maxAmpAsString() {
        return maxAmp + " " + Protocol.DEVICE_CURRENT_UNIT;
    }

    public String standardAsString() {
        return standard < standardList.size() ? standardList.get(standard) : "";
    }

    public String testClassAsString() {
        return classList.get(testClass);
    }

    public String timerAsString() {
        return formatData.elapsed(timer);
    }

    public int voltsTestClass() {
        // Returns 0 when standard or testClass lies past the table bounds; for voltsList {0: [a,
        // b]}, standard 0 and class 1 give b.
        if (standard < voltsList.size()) {
            if (testClass < voltsList.get(standard).length) {
                return voltsList.get(standard)[testClass];
            }
        }
        return 0;
    }

    public String voltsTestClassAsString() {
        int v = voltsTestClass();
        return formatData.volts(v);
    }

    public int timerStep() {
        return timerStepList.get(standard);
    }

    @Override
    public String toString() {
        String test = "[ " + standard + ", " + testClass + ", " + maxAmp + ", " + timer + " ]";
        return test;
    }
}
