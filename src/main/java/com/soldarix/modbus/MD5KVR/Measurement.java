package com.soldarix.modbus.MD5KVR;

/**
 * One reading of a test: elapsed seconds, volts, ohms and amps.
 */
public class Measurement {

    private int elapsed;
    private int voltage;
    private double resistance;
    private double current;

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public double getResistance() {
        return resistance;
    }

    public void setResistance(double resistance) {
        this.resistance = resistance;
    }

    public void setCurrent(double current) {
        this.current = current;
    }
}
