/*
 * Holds four integer settings: final volts, maximum current, step time and step volts. All start
 * at zero and the setters accept any int; nothing here keeps the step values positive or below the
 * final volts.
 */
package com.soldarix.modbus.HP60KV;

public class ParamSVT {

	private int finalVolts;
	private int maxCurrent;
	private int stepTime;
	private int stepVolts;
	
	public ParamSVT() {
		this.finalVolts = 0;
		this.maxCurrent = 0;
		this.stepTime = 0;
		this.stepVolts = 0;
	}

	public int getMaxCurrent() {
		return this.maxCurrent;
	}

	public int getStepTime() {
		return stepTime;
	}

	public void setStepTime(int stepTime) {
		this.stepTime = stepTime;
	}

	public int getStepVolts() {
		return stepVolts;
	}

	public void setStepVolts(int stepVolts) {
		this.stepVolts = stepVolts;
	}

	public void setFinalVolts(int finalVolts) {
		this.finalVolts = finalVolts;
	}

	public void setMaxCurrent(int maxCurrent) {
		this.maxCurrent = maxCurrent;
	}

	public int getFinalVolts() {
		return finalVolts;
	}
	
}
