/*
 * Holds the ramp-mode settings, each zero until set: final voltage, test time and limit
 * resistance. Device.getLimitResistance reads the limit resistance when the operation mode is 3.
 */
package com.soldarix.modbus.MD15KVR;

public class ParamRamp {

	private int FINAL_VOLTAGE = 0;
	private int TEST_TIME = 0;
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

	public int getTEST_TIME() {
		return TEST_TIME;
	}

	public void setTEST_TIME(int testTime) {
		this.TEST_TIME = testTime;
	}

}
