/*
 * Plain holder of one voltage, a limit resistance in ohms, and A and B times for PI and DAI. Every
 * field starts at zero, and the setters store any value without checks.
 */
package com.soldarix.modbus.MD5KVR;

public class ParamManual
{
	private int MAX_VOLTAGE = 0;
	private int PI_TIME_A = 0;
	private int PI_TIME_B = 0;
	private int DAI_TIME_A = 0;
	private int DAI_TIME_B = 0;
	private double LIMIT_RESISTANCE = 0.0;
	
	/**
	 * Accessor names differ from field names: getMaxVolts reads MAX_VOLTAGE and getLimitOhms reads
	 * LIMIT_RESISTANCE.
	 */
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
