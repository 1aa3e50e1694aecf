/*
 * Holds the manual-mode test settings, each zero until set: a maximum voltage, two PI time values,
 * two DAI time values and a limit resistance. Device.getLimitResistance reads the limit resistance
 * from this object when the operation mode is 0.
 */
package com.soldarix.modbus.MD15KVR;

public class ParamManual {

	/**
	 * Setters store values as given, with no range checks.
	 */
	private int MAX_VOLTAGE = 0;
	private int PI_TIME_A = 0;
	private int PI_TIME_B = 0;
	private int DAI_TIME_A = 0;
	private int DAI_TIME_B = 0;
	private double LIMIT_RESISTANCE = 0.0;

	// --- GET & SET -----------------------------------------------------------------------------

	public int getMAX_VOLTAGE() {
		return MAX_VOLTAGE;
	}

	public void setMAX_VOLTAGE(int maxVoltage) {
		this.MAX_VOLTAGE = maxVoltage;
	}

	public double getLIMIT_RESISTANCE() {
		return LIMIT_RESISTANCE;
	}

	public void setLIMIT_RESISTANCE(double limitResistance) {
		this.LIMIT_RESISTANCE = limitResistance;
	}

	public int getPI_TIME_A() {
		return PI_TIME_A;
	}

	public void setPI_TIME_A(int piTimeA) {
		this.PI_TIME_A = piTimeA;
	}

	public int getPI_TIME_B() {
		return PI_TIME_B;
	}

	public void setPI_TIME_B(int piTimeB) {
		this.PI_TIME_B = piTimeB;
	}

	public int getDAI_TIME_A() {
		return DAI_TIME_A;
	}

	public void setDAI_TIME_A(int daiTimeA) {
		this.DAI_TIME_A = daiTimeA;
	}

	public int getDAI_TIME_B() {
		return DAI_TIME_B;
	}

	public void setDAI_TIME_B(int daiTimeB) {
		this.DAI_TIME_B = daiTimeB;
	}

}
