/*
 * Converts raw instrument numbers into display text with units (kV, µA or mA, kΩ up to TΩ), and
 * turns a resistance label back into ohms. Each unit choice is a chain of thresholds, and the
 * shared DecimalFormat fields cut digits instead of rounding them. Resistance status comes either
 * as a register, split into bits by MUtils.intToBitArray, or as a boolean array; a set wait,
 * overrange or invalid bit replaces the number. Current formatting depends on DEVICE_ID, set
 * through setDeviceId, and on the static Modbus.FIRMWARE_VERSION, so setDeviceId must run before
 * those methods for its rules to apply.
 */
package com.soldarix.modbus.HP60KV;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Modbus;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatData {
	
	private Device device = new Device();
	/**
	 * Starts at 0, so the device-specific branches in formatCurrentRT and formatCurrentConfig only
	 * apply after setDeviceId(60000).
	 */
	private int DEVICE_ID = 0;
	
	public void setDeviceId(int id){
		DEVICE_ID = id;
	}

	protected final SimpleDateFormat time = new SimpleDateFormat("mm:ss");
	/**
	 * thousand
	 **/
	protected final DecimalFormat formatThousand; // n
	/**
	 * 0 decimal places
	 **/
	protected final DecimalFormat format0D; // 0
	protected final DecimalFormat format1D; // 0,0
	/**
	 * 2 decimal places
	 **/
	protected final DecimalFormat format2D; // 0,00
	/**
	 * 3 decimal places
	 **/
	protected final DecimalFormat format3D; // 0,000
	/**
	 * elapsed time
	 **/
	protected final DecimalFormat formatElapsed; // 00
	
	public FormatData() {
		// Uses the JVM's default locale, so grouping and decimal separators follow that locale.
		formatThousand = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
		final DecimalFormatSymbols decimalFormatSymbols = formatThousand.getDecimalFormatSymbols();
		formatThousand.setDecimalFormatSymbols(decimalFormatSymbols);
		
		format0D = new DecimalFormat("0");
		// DOWN truncates toward zero, so 9.999 with two decimals shows 9.99, never 10.00; these
		// patterns also take the default locale's decimal separator.
		format0D.setRoundingMode(RoundingMode.DOWN);
		
		format1D = new DecimalFormat("0.0");
		format1D.setRoundingMode(RoundingMode.DOWN);
		
		format2D = new DecimalFormat("0.00");
		format2D.setRoundingMode(RoundingMode.DOWN);
		
		format3D = new DecimalFormat("0.000");
		format3D.setRoundingMode(RoundingMode.DOWN);
		
		// Pads to at least two digits, so 5 becomes "05".
		formatElapsed = new DecimalFormat("00");
	}

	public String formatElapsedTime(int s) {
		// Minutes are not folded into hours: 3725 s gives 62 and 5, shown as "62:05".
		int m = (s / 60);
		s %= 60;
		return formatElapsed.format(m) + ":" + formatElapsed.format(s);
	}

	/**
	 * @param voltage
	 *            formata o valor da tensão em milivolts => em kV com duas casas
	 *            decimais (abaixo de 10 kV) ou uma casa decimal.
	 **/
	public String formatVoltage(final int voltage) {
		// Below 10000 the value gets two decimals, otherwise one, both truncated: 9876 gives "9.87
		// kV" and 12345 gives "12.3 kV".
		if (voltage < 10000)
			return format2D.format((double) voltage / 1000d) + " kV";
		else
			return format1D.format((double) voltage / 1000d) + " kV";

	}

	/**
	 * @param targetVoltage
	 *            formata o valor da tensão em milivolts => em KV com duas casas
	 *            decimais.
	 **/
	public String dischargeVoltage(double targetVoltage) {
		// Always two truncated decimals, whatever the size: 15250 gives "15.25 kV".
		return format2D.format(targetVoltage / 1000.0d) + " kV";
	}

	/**
	 * 
	 * @param valorResistencia
	 *            : valor da resistência em Ohms
	 * @param flagsRegister
	 *            : Registrador de status de flags.
	 *            <ul>
	 *            <li>bit 3 = Esperar</li>
	 *            <li>bit 4 = Overrange</li>
	 *            <li>bit 5 = Inválido</li>
	 *            </ul>
	 * 
	 * @return Valor da resistência em unidade mais elevada (kohm, Mohm, Gohm) ou
	 *         string de inválido, overrange ou esperar.
	 **/
	public String formatResistance(double valorResistencia, int flagsRegister) {
		// The bits are copied into a fixed 16-slot array so indexes 3 to 5 can be read even when
		// the returned array is shorter; a longer one makes arraycopy throw.
		boolean flags[] = new boolean[16];
		boolean b[] = MUtils.intToBitArray(flagsRegister);
		System.arraycopy(b, 0, flags, 0, b.length);
		
		// The default stays when the overrange bit is set, and also when a valid value is 32 GΩ or
		// more, or NaN, which fails every comparison.
		String ret = "overrange";

		// Wait wins over overrange, which wins over invalid.
		if (flags[3]) {
			ret = "wait";
		} else if (!flags[4]) {
			if (flags[5]) {
				ret = "invalid";
			} else { // Resistencia válida.
				if (valorResistencia < 500000) {
					ret = "< 500 k\u03a9";
				} else if (valorResistencia < 1000000) {
					// Whole kilohms from 500 kΩ to under 1 MΩ: 750432 gives "750 kΩ".
					ret = format0D.format(valorResistencia / 1000d) + " k\u03a9";
				} else if (valorResistencia < 100000000) {
					// Two decimals from 1 MΩ to under 100 MΩ: 2345678 gives "2.34 MΩ".
					ret = format2D.format(valorResistencia / 1000000d) + " M\u03a9";
				} else if (valorResistencia < 1000000000) {
					ret = format1D.format(valorResistencia / 1000000d) + " M\u03a9";
				} else if (valorResistencia < 3.2E10) {
					ret = format2D.format(valorResistencia / 1000000000d) + " G\u03a9";
				}
			}
		}
		return ret;
	}

	public String formatResistance(double Value, boolean[] flags) {
		String ret = "overrange";
		
		// The length checks let a short array skip the flags it lacks instead of throwing; the
		// priority and ranges match the register overload.
		if (flags.length > 3 && flags[3]) {
			ret = "wait";
		} else if (flags.length > 4 && flags[4]) {
			ret = "overrange";
		} else if (flags.length > 5 && flags[5]) {
			ret = "invalid";
		} else if (Value < 500000) {
			ret = "< 500 k\u03a9";
		} else if (Value < 1000000) {
			ret = format0D.format(Value / 1000d) + " k\u03a9";
		} else if (Value < 100000000) {
			ret = format2D.format(Value / 1000000d) + " M\u03a9";
		} else if (Value < 1000000000) {
			ret = format1D.format(Value / 1000000d) + " M\u03a9";
		} else if (Value < 3.2E10) {
			ret = format2D.format(Value / 1000000000d) + " G\u03a9";
		}
		
		return ret;
	}
	
	/**
	 * @param valorResistencia
	 *            : valor da resistência em Ohms
	 * @param flagsRegister
	 *            : Registrador de status de flags.
	 *            <ul>
	 *            <li>bit 0 = Esperar</li>
	 *            <li>bit 1 = Overrange</li>
	 *            <li>bit 2 = Inválido</li>
	 *            </ul>
	 * 
	 * @return Valor da resistência em unidade mais elevada (kohm, Mohm, Gohm) ou
	 *         string de inválido, overrange ou esperar.
	 **/
	public String resistanceFromMemory(double valorResistencia, int flagsRegister) {
		boolean flags[] = new boolean[16];
		boolean b[] = MUtils.intToBitArray(flagsRegister);
		System.arraycopy(b, 0, flags, 0, b.length);
		String ret = "overrange";

		// Same decision tree as formatResistance(double, int), only with the three flags in the
		// lowest bits.
		if (flags[0]) {
			ret = "wait";
		} else if (!flags[1]) {
			if (flags[2]) { // flag de resistencia inválida.
				ret = "invalid";
			} else { // Resistencia válida.
				if (valorResistencia < 500000) {
					ret = "< 500 k\u03a9";
				} else if (valorResistencia < 1000000) {
					ret = format0D.format(valorResistencia / 1000) + " k\u03a9";
				} else if (valorResistencia < 100000000) {
					ret = format2D.format(valorResistencia / 1000000) + " M\u03a9";
				} else if (valorResistencia < 1000000000) {
					ret = format1D.format(valorResistencia / 1000000) + " M\u03a9";
				} else if (valorResistencia < 3.2E10) { // a partir de 32 G\u03a9 permanece "overrange"
					ret = format2D.format(valorResistencia / 1000000000) + " G\u03a9";
				}
			}
		}
		return ret;
	}

	public String formatResistance(double valorResistencia, int flagsRegister, String errorsMsg[]) {
		boolean flags[] = new boolean[16];
		boolean b[] = MUtils.intToBitArray(flagsRegister);
		System.arraycopy(b, 0, flags, 0, b.length);
		String ret = "";

		// errorsMsg needs at least three entries, in the order wait, overrange, invalid; only the
		// entry for a set flag is read.
		if (flags[3]) {
			ret = errorsMsg[0];//"wait";
		} else if (flags[4]) {
			ret = errorsMsg[1];//"overrange";
		} else if (flags[5]) {
			ret = errorsMsg[2];//"invalid";
		} else if (valorResistencia < 500000) { 
			ret = "< 500 k\u03a9";
		} else if (valorResistencia < 1000000) { 
			ret = format0D.format(valorResistencia / 1000d) + " k\u03a9";
		} else if (valorResistencia < 100000000) { // de 1 Mohm até 100 Mohm
			ret = format2D.format(valorResistencia / 1000000d) + " M\u03a9";
		} else if (valorResistencia < 1000000000) { // de 100 Mohm até 1 Gohm
			ret = format1D.format(valorResistencia / 1000000d) + " M\u03a9";
		} else if (valorResistencia < 3.2E10) {
			ret = format2D.format(valorResistencia / 1000000000d) + " G\u03a9";
		} else {
			// Values of 32 GΩ and above return this fixed text, not errorsMsg[1].
			ret = "overrange";
		}

		return ret;
	}

	public String formatCurrentRT(double current, int Range) {
		String ret = "";

		// Range-specific units apply only to device 60000 with Range below 12; all other cases
		// show milliamps with three decimals, the current being in amperes.
		if (Range < 12 && DEVICE_ID == 60000) {
			// Only ranges 7 and 8 have a floor: 0.00003 A gives "< 50 µA"; up to 0.95 mA shows
			// whole microamps, above it milliamps.
			if (Range <= 8 && Range >= 7) {
				if (current < 4.9999999999999996E-5) //< 50uA
					ret = "< 50 \u00b5A";
				else if (current <= 0.00095)
					ret = format0D.format(current / 0.000001) + " \u00b5A";
				else
					ret = format2D.format(current / 0.001) + " mA";
			} else if (Range <= 11 && Range >= 9 || Range <= 6 && Range >= 2) {
				// Ranges 2 to 6 and 9 to 11 have no floor and switch from microamps to milliamps
				// above 0.95 mA.
				if (current > 0.00095)
					ret = format2D.format(current / 0.001) + " mA";
				else
					ret = format0D.format(current / 0.000001) + " \u00b5A";
			} else {
				// Ranges 0, 1 and negatives always use milliamps with two decimals.
				ret = format2D.format(current / 0.001) + " mA";
			}

		} else {
			ret = format3D.format(current / 0.001) + " mA";
		}
		return ret;
		
	}

	public String formatCurrentConfig(int Value, int Range) {

		// FIRMWARE_VERSION is read from static state at call time; below 8 on device 60000 Value
		// is shown as is, otherwise it is divided by 1000, so 1500 gives "1.50 mA".
		if (Modbus.FIRMWARE_VERSION < 8 && DEVICE_ID == 60000)
			return Value + " mA";
		
		return format2D.format(Value / 1000d) + " mA";
	}

	public String formatMaxResistance(float valorRes) {
		String retorno = "";
		// Each unit shows a truncated whole number, so 2.5e6 gives "2 MΩ"; this "<number> <unit>"
		// form is what parseMaxResistance reads.
		if (valorRes < 1000000000) {
			if (valorRes < 1000000) { // menor que 1Mohm
				retorno = format0D.format(valorRes / 1000) + " k\u03a9";
			} else {
				retorno = format0D.format(valorRes / 1000000) + " M\u03a9";
			}

		} else if (valorRes < 1000000000000f) // Resistencia de maior ou igual a 1Gohm.
			retorno = format0D.format(valorRes / 1000000000) + " G\u03a9";
		else
			retorno = format0D.format(valorRes / 1000000000000f) + " T\u03a9";
		return retorno;
	}

	/**
	 * @return: valor, em ohm, da resistência.
	 **/
	public double parseMaxResistance(String value) {
		long fator = 0;
		// Needs an integer, one space, then the unit; without a space fac[1] throws, and a
		// non-integer number throws NumberFormatException.
		String fac[] = value.split(" ");
		long valor = Integer.parseInt(fac[0]);
		
		if (fac[1].startsWith("k")) {
			fator = (long) 1e3;
		} else if (fac[1].startsWith("M")) {
			fator = (long) 1e6;
		} else if (fac[1].startsWith("G")) {
			fator = (long) 1e9;
		} else {
			// Any unit not starting with k, M or G counts as tera: "2 MΩ" gives 2e6, "3 TΩ" gives
			// 3e12.
			fator = (long) 1e12;
		}

		// The product is computed in long before widening to double, so with the 1e12 factor a
		// number above about 9.2 million overflows.
		return valor * fator;

	}
	
	public String formatIndexes(double Value){
		// Negative values and those of 100000 or more show the " - - - " placeholder; the rest get
		// two truncated decimals.
		return (Value >= 100000 || Value < 0) ? " - - - " : format2D.format(Value);
	}
	
	public String getDateFormatted(Date date, int timeMode, int tipo) {
		return MUtils.getFormattedDate(date, timeMode, tipo);
	}	

	public String time(int version, Date d) {
		String a = "hh:mm";
		
		// Version 4 selects 24-hour time; any other version uses 12-hour time with no AM/PM
		// marker, so 13:05 and 01:05 both print "01:05".
		if(version == 4){
			a = "HH:mm";
		}
		
		return	new SimpleDateFormat(a, Locale.ENGLISH).format(d);
		
	}

	public String date(int version, Date d) {
		String Month = "yyyy-MM-dd";
		
		// Version 1 gives month/day/year, 2 gives day/month/year, and any other value keeps
		// year-month-day; the fixed locale keeps output from following the JVM default.
		switch(version)
		{
		case 1: 
			Month = "MM/dd/yyyy";
			break;
			
		case 2: 
			Month = "dd/MM/yyyy";
			break;
		}
		
		return	new SimpleDateFormat(Month, Locale.ENGLISH).format(d);
	}
}
