/*
 * Holds three integer settings, voltage, maximum current and duration, each starting at zero and
 * stored exactly as given, with no range checks.
 */
package com.soldarix.modbus.HP60KV;

public class ParamAuto {

	private int voltage;
	private int maxCurrent;
	private int duration;
	
	public ParamAuto() {
		this.voltage = 0;
		this.maxCurrent = 0;
		this.duration = 0;
	}
	
	public int getMaxCurrent() {
		return this.maxCurrent;
	}
	
	public int getDuration() {
		return this.duration;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}

	public void setMaxCurrent(int maxCurrent) {
		this.maxCurrent = maxCurrent;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getVoltage() {
		return voltage;
	}
	
}
