/*
 * Plain holder of a final voltage, a test time and a limit resistance, all zero until set.
 * getMaxVolts and getTimer read FINAL_VOLTAGE and TEST_TIME.
 */
package com.soldarix.modbus.MD5KVR;

public class ParamRamp
{
	private int FINAL_VOLTAGE = 0;
	private int TEST_TIME = 0;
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

	public int getTimer()
	{
		return TEST_TIME;
	}
	
	public void setTimer(int value)
	{
		TEST_TIME = value;
	}
}
