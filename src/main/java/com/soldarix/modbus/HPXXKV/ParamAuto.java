/*
 * Holds automatic-mode settings (voltage, maximum current and duration) as ints that start at
 * zero, with getters that format them. The current label comes from FormatData.ampsConfig: it uses
 * mA only when the device maximum is 60000 and the range argument is below 8, and µA otherwise.
 */
package com.soldarix.modbus.HPXXKV;

import com.soldarix.modbus.NumberParser;

public class ParamAuto {

    private int volts = 0;
    private int maxAmps = 0;
    private int duration = 0;

    public int getMaxAmps() {
        return maxAmps;
    }

    public String getMaxAmpsAsString(int maxDeviceVolts, int currentRange) {
        return FormatData.ampsConfig(maxAmps, maxDeviceVolts, currentRange);
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationAsString() {
        return NumberParser.getTimeFormattedString(duration);
    }

    public void setVolts(int volts) {
        this.volts = volts;
    }

    public void setMaxAmps(int maxAmps) {
        this.maxAmps = maxAmps;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getVolts() {
        return volts;
    }

    public String getVoltsAsString() {
        return this.volts + " V";
    }

    public String getKiloVoltsAsString() {
        return FormatData.kiloVolts(volts);
    }
}
