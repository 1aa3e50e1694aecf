/*
 * Holds one discharge sample made of an elapsed count and an amps value. Device.setIDD reads only
 * its elapsed value, to decide when to count a stored record.
 */
package com.soldarix.modbus.MD5KVR;

public class DielectricDischarge {
    private int elapsed;
    private double amps;

    public DielectricDischarge() {}

    public DielectricDischarge(int elapsed, double amps) {
        this.elapsed = elapsed;
        this.amps = amps;
    }

    public int getElapsed() {
        return elapsed;
    }

    public double getAmps() {
        return amps;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public void setAmps(double amps) {
        this.amps = amps;
    }
}
