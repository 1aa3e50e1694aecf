/*
 * Holds the SVT-mode settings, each zero until set: final voltage, step time, step voltage and
 * limit resistance. Device.getLimitResistance reads the limit resistance when the operation mode
 * is 2.
 */
package com.soldarix.modbus.MD15KVR;

public class ParamSVT {

	private int FINAL_VOLTAGE = 0;
	/**
	 * Step time and step voltage are stored as given, with no check against the final voltage.
	 */
	private int STEP_TIME = 0;
	private int STEP_VOLTAGE = 0;
	private double LIMIT_RESISTANCE = 0.0;

	// --- GET & SET -----------------------------------------------------------------------------

	public int getFINAL_VOLTAGE() {
		return FINAL_VOLTAGE;
	}

	public void setFINAL_VOLTAGE(int finalVoltage) {
		this.FINAL_VOLTAGE = finalVoltage;
	}

	public double getLIMIT_RESISTANCE() {
		return LIMIT_RESISTANCE;
	}

	public void setLIMIT_RESISTANCE(double limitResistance) {
		this.LIMIT_RESISTANCE = limitResistance;
	}

	public int getSTEP_TIME() {
		return STEP_TIME;
	}

	public void setSTEP_TIME(int stepTime) {
		this.STEP_TIME = stepTime;
	}

	public int getSTEP_VOLTAGE() {
		return STEP_VOLTAGE;
	}

	public void setSTEP_VOLTAGE(int stepVoltage) {
		this.STEP_VOLTAGE = stepVoltage;
	}

}
