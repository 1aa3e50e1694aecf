/*
 * Plain holder for one reading; no setter checks or converts its value, and every field starts at
 * zero.
 */
package com.soldarix.modbus.DT70KV;

public class Measurement {
    private int elapsedTotal;
    /**
     * Parse.statusMeasurement sets this from the ramp-elapsed field; memoryBlockMeasure leaves it
     * at zero.
     */
    private int elapsed;
    private int id;
    private int stats;
    private double volt;
    /**
     * Parse.statusMeasurement fills volt and this live current from floats, while
     * Parse.memoryBlockMeasure fills volt and the integer amps from stored integer records.
     */
    private double rtAmps;
    private int amps;

    public int getElapsedTotal() {
        return elapsedTotal;
    }

    public void setElapsedTotal(int elapsedTotal) {
        this.elapsedTotal = elapsedTotal;
    }

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStats() {
        return stats;
    }

    public void setStats(int stats) {
        this.stats = stats;
    }

    public double getVolt() {
        return volt;
    }

    public void setVolt(double volt) {
        this.volt = volt;
    }

    public double getAmpRT() {
        return rtAmps;
    }

    public void setAmpRT(double amps) {
        this.rtAmps = amps;
    }

    public int getAmp() {
        return amps;
    }

    public void setAmp(int amps) {
        this.amps = amps;
    }
}
