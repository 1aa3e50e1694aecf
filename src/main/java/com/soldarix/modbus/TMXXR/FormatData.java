/*
 * Turns measurement values into display strings with units, using "- - -" when a value is absent.
 */
package com.soldarix.modbus.TMXXR;

import com.soldarix.modbus.NumberParser;

public class FormatData {
	
	public static String resistance(double resistance) {
		String value; 
		
		// For example, 250 uses format0D, 25 uses format1D and 5 uses format2D. Values from 310 up
		// show "> 300".
		if (resistance >= 310)
			value = "> 300"; 

		else if (resistance >= 200)
			value = NumberParser.format0D.format(resistance);
		
		else if (resistance >= 20)
			value = NumberParser.format1D.format(resistance);

		else
			value = NumberParser.format2D.format(resistance);
		 
		return value + " Ω";
	}

	public static String capacitance(int capacitance) {
		// Capacitance must be above zero to show, while an inductance of zero still shows.
		return capacitance > 0 ? capacitance + " nF" : "- - -";
	}

	public static String inductance(int inductance) {
		return inductance >= 0 ? inductance + " µH" : "- - -";
	}
}
