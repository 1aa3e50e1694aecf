/*
 * Holds step-voltage settings: target voltage, maximum current, step time in seconds and step
 * voltage. The step voltage is stored in the stepVolt field and is reached through setStepVolts
 * and getStepVolts. getMaxAmpsAsString passes its maxOutVolts argument to ampsConfig as the range,
 * so that value is compared with 8 to choose between mA and µA.
 */
package com.soldarix.modbus.HPXXKV;

public class ParamSVT {

    private int volts = 0;
    private int maxAmps = 0;
    private int stepTime = 0;
    private int stepVolt = 0;

    public void setMaxAmps(int maxAmps) {
        this.maxAmps = maxAmps;
    }

    public int getMaxAmps() {
        return maxAmps;
    }

    public String getMaxAmpsAsString(int maxDeviceVolts, int maxOutVolts) {
        return FormatData.ampsConfig(maxAmps, maxDeviceVolts, maxOutVolts);
    }

    public void setStepTime(int stepTime) {
        this.stepTime = stepTime;
    }

    public int getStepTime() {
        return stepTime;
    }

    public String getStepTimeAsString() {
        return stepTime + " s";
    }

    public void setStepVolts(int stepVolts) {
        this.stepVolt = stepVolts;
    }

    public int getStepVolts() {
        return stepVolt;
    }

    public String getStepVoltsAsString() {
        return stepVolt + " V";
    }

    public void setVolts(int volts) {
        this.volts = volts;
    }

    public int getVolts() {
        return volts;
    }

    public String getVoltsAsString() {
        return volts + " V";
    }

    public String getKiloVoltsAsString() {
        return FormatData.kiloVolts(volts);
    }
}
