/*
 * Holds ramp-mode settings as zero-initialised ints: target voltage, maximum current, duration,
 * and ramp-up and ramp-down rates. Voltage can be shown raw with " V" or in kV through
 * FormatData.kiloVolts. That method uses format2D below 10000 V and format1D at or above it, so
 * 9500 V and 12000 V go through different precisions. The duration goes through
 * NumberParser.getTimeFormattedString.
 */
package com.soldarix.modbus.HPXXKV;

import com.soldarix.modbus.NumberParser;

public class ParamRamp {

    private int volts = 0;
    private int maxAmps = 0;
    private int duration = 0;
    private int rampUpVolts = 0;
    private int rampDownVolts = 0;

    public int getVolts() {
        return volts;
    }

    public String getVoltsAsString() {
        return this.volts + " V";
    }

    public String getKiloVoltsAsString() {
        return FormatData.kiloVolts(volts);
    }

    public int getMaxAmps() {
        return maxAmps;
    }

    public String getMaxAmpsAsString(int maxDeviceVolts, int aCurrentRange) {
        return FormatData.ampsConfig(maxAmps, maxDeviceVolts, aCurrentRange);
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationAsString() {
        return NumberParser.getTimeFormattedString(duration);
    }

    public int getRampUpVolts() {
        return rampUpVolts;
    }

    /**
     * The rates are stored as plain ints and labelled as volts per second, with no conversion
     * applied.
     */
    public String getRampUpVoltsAsString() {
        return rampUpVolts + " V/s";
    }

    public int getRampDownVolts() {
        return rampDownVolts;
    }

    public String getRampDownVoltsAsString() {
        return rampDownVolts + " V/s";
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

    public void setRampUpVolts(int rampUpVolts) {
        this.rampUpVolts = rampUpVolts;
    }

    public void setRampDownVolts(int rampDownVolts) {
        this.rampDownVolts = rampDownVolts;
    }
}
