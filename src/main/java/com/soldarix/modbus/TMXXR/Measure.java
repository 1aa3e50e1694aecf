/*
 * Holds one measurement, filled either from a live status reply or from downloaded memory blocks.
 * Capacitance, inductance and resistance use -1 as "not measured", and the string getters print "-
 * - -" instead of a value depending on testMode and capacitance.
 */
package com.soldarix.modbus.TMXXR;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.io.File;
import java.util.Date;

/**
 * Dados de medição
 */
public class Measure {

	private Date date;
	private int testNumber;
	/**
	 * Left null until setImpedance is called.
	 */
	private Double impedance;

	private int capacitance = -1;
	private int inductance  = -1;
	private Double resistance = -1.0;
	/**
	 * Compared with Device.MODE_NORMAL and Device.MODE_COMPENSATION.
	 */
	private int testMode; //0: normal 1:compensação

	private int objectDataId = -1;
	private File audio;

	public void setObjectDataId(int v) { objectDataId = v; }
	public int getObjectDataId() 	   { return objectDataId; }

	public void setTestMode(int v) 	   { testMode = v; }
	public int getTestMode() 		   { return testMode; }

	public void setTestNumber(int v)   { testNumber = v; }
	public int getTestNumber() 		   { return testNumber; }
	public String getTestNumberAsString() 	   { return testNumber + ""; }

	public int getCapacitance() 	   		{ return capacitance; }
	public String getCapacitanceAsString()  { return FormatData.capacitance(capacitance); }

	public int getInductance() 	   { return inductance; }
	public String getInductanceAsString(){
		// Inductance is shown only for compensation tests.
		if (testMode != Device.MODE_COMPENSATION)
			return "- - -";

		return FormatData.inductance(inductance);
	}

	public double getImpedance() 	   { return impedance; }
	public String getImpedanceAsString()   { return FormatData.resistance(impedance); }

	public double getResistance() 	   { return resistance; }
	public String getResistanceAsString()  {
		// A resistance is shown only for a compensation test with a positive capacitance.
		if (testMode != Device.MODE_COMPENSATION || capacitance <= 0)
			return "- - -";

		return FormatData.resistance(resistance);
	}

	/**
	 * With compensation false, this delegates to the method above. With compensation true and no
	 * positive capacitance, it shows the impedance in place of the resistance.
	 */
	public String getResistanceAsString(boolean compensation) {
		if (!compensation) return getResistanceAsString();

		if (testMode != Device.MODE_COMPENSATION)
			return "- - -";

		if (capacitance <= 0)
			return FormatData.resistance(impedance);

		return FormatData.resistance(resistance);
	}

	public Date getDate() 	 			  { return date; }
	public String getDateAsString(int a, int b) { return MUtils.getFormattedDate(date, a, b); }
	public String getDateAsString(String a) { return NumberParser.getDateTimeAsString(date, a); }

	public void setCapacitance(int v) { capacitance = v; }
	public void setInductance(int v)  { inductance = v; }
	public void setImpedance(double v)   { impedance = v; }
	public void setResistance(double v)  { resistance = v; }

	public void setDate(Date v) 	  { date = v; }

	public File getAudio() 			  { return audio; }
	public void setAudio(File file)   { audio = file; }
}
