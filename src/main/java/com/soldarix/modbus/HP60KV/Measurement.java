/*
 * A plain holder: each setter stores its value unchanged and each getter returns it, with no check
 * or conversion, so units and ranges are whatever the caller stored.
 */
package com.soldarix.modbus.HP60KV;

/**
 * One reading of a test: elapsed and total seconds, volts, amps, ohms and the raw status register
 * whose bits FormatData reads.
 */
public class Measurement {

    private int elapsed;
    private int elapsedTotal;
    private int voltage;
    private double current;
    private double resistance;
    /**
     * Kept as a single int; the individual bits are not split out here.
     */
    private int stats;

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public int getElapsedTotal() {
        return elapsedTotal;
    }

    public void setElapsedTotal(int elapsedTotal) {
        this.elapsedTotal = elapsedTotal;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public double getResistance() {
        return resistance;
    }

    public void setResistance(double resistance) {
        this.resistance = resistance;
    }

    public int getStats() {
        return stats;
    }

    public void setStats(int stats) {
        this.stats = stats;
    }
}
