/*
 * Current settings for the 30 kV model in microamps: 50 to 20000 in steps of 10, scaled by
 * 0.000001 and shown with the micro sign.
 */
package com.soldarix.modbus.HP30KV;

public class Protocol extends com.soldarix.modbus.HP60KV.Protocol {
	public static double DEVICE_CURRENT_FACTOR = 0.000001;
	public static int DEVICE_MIN_CURRENT = 50;
	public static int DEVICE_MAX_CURRENT = 20000;
	public static int DEVICE_STEP_CURRENT = 10;
	public static String DEVICE_CURRENT_UNIT = String.valueOf((char) 181) + "A";
	
	public static final int DEVICE_MAX_VOLTAGE = 30000;
}
