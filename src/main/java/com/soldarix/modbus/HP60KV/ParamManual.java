/*
 * Holds a maximum voltage and a maximum current as plain ints, both zero until set, with no
 * validation.
 */
package com.soldarix.modbus.HP60KV;

public class ParamManual {

	private int maxVoltage;
	private int maxCurrent;
	
	public ParamManual() {
		maxVoltage = 0;
		maxCurrent = 0;
	}
	
	public int getMaxVoltage() {
		return maxVoltage;
	}
	
	public int getMaxCurrent() {
		return maxCurrent;
	}

	public void setMaxVoltage(int maxVoltage) {
		this.maxVoltage = maxVoltage;
	}

	public void setMaxCurrent(int maxCurrent) {
		this.maxCurrent = maxCurrent;
	}

}
