/*
 * Plain holder of a final voltage, a step voltage, a step time and a limit resistance, all zero
 * until set and stored unchecked. getMaxVolts reads FINAL_VOLTAGE, and the step accessors read
 * STEP_TIME and STEP_VOLTAGE.
 */
package com.soldarix.modbus.MD5KVR;

public class ParamSVT
{
	private int FINAL_VOLTAGE = 0;
	private int STEP_TIME = 0;
	private int STEP_VOLTAGE = 0;
	private double LIMIT_RESISTANCE = 0.0;
	
	public int getMaxVolts()
	{
		return FINAL_VOLTAGE;
	}
	
	public void setMaxVolts(int value)
	{
		FINAL_VOLTAGE = value;
	}
	
	public double getLimitOhms()
	{
		return LIMIT_RESISTANCE;
	}
	
	public void setLimitOhms(double value)
	{
		LIMIT_RESISTANCE = value;
	}

	public int getStepSeconds()
	{
		return STEP_TIME;
	}
	
	public void setStepSeconds(int value)
	{
		STEP_TIME = value;
	}
	
	public int getStepVolts()
	{
		return STEP_VOLTAGE;
	}
	
	public void setStepVolts(int value)
	{
		STEP_VOLTAGE = value;
	}
}
