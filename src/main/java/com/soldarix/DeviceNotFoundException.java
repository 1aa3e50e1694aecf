package com.soldarix;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class DeviceNotFoundException extends Exception
{
	//Constructor that accepts a message
	public DeviceNotFoundException(String message)
    {
		super(message);
	}
}
