/*
 * Holds five integer settings: voltage, maximum current, duration, and the ramp-up and ramp-down
 * voltages. Each starts at zero, and the setters store any int without checking its sign or how it
 * relates to the others.
 */
package com.soldarix.modbus.HP60KV;

public class ParamRamp {

	private int voltage;
	private int maxCurrent;
	private int duration;
	private int rampUpVoltage;
	private int rampDownVoltage;
	
	public ParamRamp() {
		this.voltage = 0;
		this.maxCurrent = 0;
		this.duration = 0;
		this.rampUpVoltage = 0;
		this.rampDownVoltage = 0;
	}
	
	public int getVoltage() {
		return voltage;
	}

	public int getMaxCurrent() {
		return maxCurrent;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getRampUpVoltage() {
		return rampUpVoltage;
	}
	
	public int getRampDownVoltage() {
		return rampDownVoltage;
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

	public void setRampUpVoltage(int rampUpVoltage) {
		this.rampUpVoltage = rampUpVoltage;
	}

	public void setRampDownVoltage(int rampDownVoltage) {
		this.rampDownVoltage = rampDownVoltage;
	}

}
