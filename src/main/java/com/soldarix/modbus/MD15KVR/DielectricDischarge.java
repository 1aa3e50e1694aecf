/*
 * Holds one dielectric-discharge sample, an elapsed count and a current in amps, set through the
 * two-argument constructor or the setters.
 */
package com.soldarix.modbus.MD15KVR;

public class DielectricDischarge {

	private int elapsed;
	private double amps;

	// --- CONSTRUCTOR ---------------------------------------------------------------------------

	public DielectricDischarge() {
	}

	/**
	 * Sets both fields at once; the no-argument form leaves them at zero.
	 */
	public DielectricDischarge(int elapsed, double amps) {
		this.elapsed = elapsed;
		this.amps = amps;
	}

	// --- GET & SET -----------------------------------------------------------------------------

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
