/*
 * Plain holder of a voltage, a test time, a limit resistance, and A and B times for PI and DAI.
 * All are zero until set, and the setters store values without range checks.
 */
package com.soldarix.modbus.MD5KVR;

public class ParamTimer
{
	private int MAX_VOLTAGE = 0;
	private int TEST_TIME = 0;
	private int PI_TIME_A = 0;
	private int PI_TIME_B = 0;
	private int DAI_TIME_A = 0;
	private int DAI_TIME_B = 0;
	private double LIMIT_RESISTANCE = 0.0;
	
	public int getMaxVolts()
	{
		return MAX_VOLTAGE;
	}
	
	public void setMaxVolts(int value)
	{
		MAX_VOLTAGE = value;
	}
	
	public double getLimitOhms()
	{
		return LIMIT_RESISTANCE;
	}
	
	public void setLimitOhms(double value)
	{
		LIMIT_RESISTANCE = value;
	}

	/**
	 * getTimer reads TEST_TIME. The other accessors follow the field names, except getMaxVolts and
	 * getLimitOhms, which read MAX_VOLTAGE and LIMIT_RESISTANCE.
	 */
	public int getTimer()
	{
		return TEST_TIME;
	}
	
	public void setTimer(int value)
	{
		TEST_TIME = value;
	}
	
	public int getPiTimeA()
	{
		return PI_TIME_A;
	}
	
	public void setPiTimeA(int value)
	{
		PI_TIME_A = value;
	}
	
	public int getPiTimeB()
	{
		return PI_TIME_B;
	}
	
	public void setPiTimeB(int value)
	{
		PI_TIME_B = value;
	}
	
	public int getDaiTimeA()
	{
		return DAI_TIME_A;
	}
	
	public void setDaiTimeA(int value)
	{
		DAI_TIME_A = value;
	}
	
	public int getDaiTimeB()
	{
		return DAI_TIME_B;
	}
	
	public void setDaiTimeB(int value)
	{
		DAI_TIME_B = value;
	}
}
