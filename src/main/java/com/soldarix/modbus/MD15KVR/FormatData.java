/*
 * Turns instrument readings into display strings with unit suffixes and parses some of those
 * strings back into numbers. The constructor builds the DecimalFormat instances that the format
 * methods share: format0D, format1D, format0or1D, format2D and format3D truncate, while the _L
 * variants keep default rounding. OVERRANGE, set to 15, caps resistance output at 15 TΩ and the
 * base-500 factor at 30. parseVoltage reads the grouping separator saved by the constructor.
 */
package com.soldarix.modbus.MD15KVR;

import com.soldarix.modbus.MUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatData {

	// --- FIELDS ------------------------------------------------------------------------------

	protected final SimpleDateFormat time = new SimpleDateFormat("mm:ss");

	private DecimalFormatSymbols symbols;
	protected DecimalFormat formatThousand;
	protected DecimalFormat format0D_L;
	protected DecimalFormat format0D;
	protected DecimalFormat format1D_L;
	protected DecimalFormat format1D;
	protected DecimalFormat format0or1D;
	protected DecimalFormat format2D_L;
	protected DecimalFormat format2D;
	protected DecimalFormat format3D;
	protected DecimalFormat formatElapsed;

	protected int OVERRANGE;

	// --- CONSTRUCTOR --------------------------------------------------------------------------

	public FormatData(){
		// The default-locale number format supplies the symbols; parseVoltage later reads only
		// their grouping separator.
		symbols = (formatThousand = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault())).getDecimalFormatSymbols();
		formatThousand.setDecimalFormatSymbols(symbols);

		format0D_L = new DecimalFormat("0");
		format0D = new DecimalFormat("0"); format0D.setRoundingMode(RoundingMode.DOWN);

		format1D_L = new DecimalFormat("0.0");
		format1D = new DecimalFormat("0.0"); format1D.setRoundingMode(RoundingMode.DOWN);

		format0or1D = new DecimalFormat("#.#"); format0or1D.setRoundingMode(RoundingMode.DOWN);

		format2D_L = new DecimalFormat("0.00");
		format2D = new DecimalFormat("0.00"); format2D.setRoundingMode(RoundingMode.DOWN);

		format3D = new DecimalFormat("0.000"); format3D.setRoundingMode(RoundingMode.DOWN);

		formatElapsed = new DecimalFormat("00");

		OVERRANGE = 15;

	}

	// --- FORMAT --------------------------------------------------------------------------------

	public String formatElapsedTime(int seconds) {
		// Minutes do not wrap at 60: 125 gives 02:05 and 6000 gives 100:00.
		int s = seconds % 60;
		int m = seconds / 60;
		String minutes = formatElapsed.format(m);
		String sec = formatElapsed.format(s);
		return minutes + ":" + sec;
	}

	public String formatVoltage(int voltage) {
		// Values are truncated, not rounded: 999 gives 999 V, 9999 gives 9.99 kV and 12345 gives
		// 12.3 kV, using the locale's decimal separator.
		if (voltage <= 999) {
			return format0D.format((double) voltage) + " V";
		} else if (voltage <= 9999) {
			return format2D.format(voltage / 1000.0) + " kV";
		} else {
			return format1D.format(voltage / 1000.0) + " kV";
		}
	}

	public int parseElapsed(String elapsed) {
		int seconds = 0;
		// Only NumberFormatException is caught, so non-numeric parts give 0, while text without a
		// colon throws ArrayIndexOutOfBoundsException. For example, 02:05 gives 125.
		try {
			String[] s = elapsed.split(":");
			seconds = Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
		} catch (NumberFormatException ignore) {}
		return seconds;
	}

	public int parseVoltage(String voltage) {
		// This is the inverse of formatVoltage. It strips unit letters, spaces and the grouping
		// separator, turns a comma into a point, and scales kV by 1000 with the int cast
		// truncating. For example, 5,00 kV gives 5000 where grouping is a point.
		boolean kilo = voltage.contains("kV");

		char group = symbols.getGroupingSeparator();
		// replaceAll takes a regex, so a point separator must be escaped or it would remove every
		// character.
		String regex = group == '.' ? "\\." : String.valueOf(group);

		voltage = voltage.replaceAll("kV", "");
		voltage = voltage.replaceAll("V", "");
		voltage = voltage.replaceAll(" ", "");
		voltage = voltage.replaceAll(regex, "");
		voltage = voltage.replaceAll(",", ".");

		if (kilo) {
			return (int) (Float.parseFloat(voltage) * 1000);
		} else {
			return Integer.parseInt(voltage);
		}
	}

	public int getBase500Factor(int base10, double deviceResistance) {
		// A factor is computed only when base10 is tiny against deviceResistance, a ratio just
		// under 1e-9; otherwise the method returns -1 and formatResistance falls back to the plain
		// resistance.
		if (base10 / deviceResistance < 9.999999999999999e-10) {
			int factor = base10 / 500;
			double remainder = base10 % 500;
			// The count of whole 500s is rounded up only when the remainder reaches 450, so 1480
			// gives 3 and 1400 gives 2. The result is then held between 1 and 30.
			factor = !(remainder / 500 >= 0.9) ? factor : factor + 1;
			if (factor > OVERRANGE * 2) {
				return (OVERRANGE * 2);
			} else if (factor < 1) {
				return 1;
			}
			return factor;
		}
		return -1;
	}

	public String formatResistance(int base500, double deviceResistance) {
		int factor = getBase500Factor(base500, deviceResistance);
		// Factor 1 reads as over 500 GΩ, and each further step adds 0.5 TΩ. Factor 3 prints > 1.5
		// TΩ, and factor 4 prints > 2 TΩ because #.# drops a zero fraction.
		if (factor > 0) {
			if (factor == 1) {
				return "> 500 G\u03A9";
			} else {
				return "> " + format0or1D.format(factor * 0.5) + " T\u03A9";
			}
		} else {
			return formatResistance(deviceResistance);
		}
	}

	public String formatResistance(double resistance) {
		// Band edges sit near each unit change rather than at it, and values are truncated. For
		// example, 999000 gives 0.99 MΩ, 2345678 gives 2.34 MΩ, and anything above 15e12 gives >
		// 15 TΩ.
		if (resistance <= 950000) {
			return format0D.format(resistance / 1e3) + " k\u03A9";
		} else if (resistance <= 10500000) {
			return format2D.format(resistance / 1e6) + " M\u03A9";
		} else if (resistance <= 105000000) {
			return format1D.format(resistance / 1e6) + " M\u03A9";
		} else if (resistance <= 1050000000) {
			return format0D.format(resistance / 1e6) + " M\u03A9";
		} else if (resistance <= 10500000000L) {
			return format2D.format(resistance / 1e9) + " G\u03A9";
		} else if (resistance <= 95000000000L) {
			return format1D.format(resistance / 1e9) + " G\u03A9";
		} else if (resistance <= 950000000000L) {
			return format0D.format(resistance / 1e9) + " G\u03A9";
		} else if (resistance <= (OVERRANGE * 1000000000000L)) {
			return format2D.format(resistance / 1e12) + " T\u03A9";
		}
		return "> " + OVERRANGE + " T\u03A9";
	}

	public String formatCurrent(double current) {
		// Amps are scaled to nA, µA or mA by band and truncated. Values under about 99 nA keep one
		// decimal, and larger nA values keep none.
		if (current < 9.909999999999998e-08) {
			return format1D.format(current * 1.0000000000000001E09) + " nA";
		} else if (current < 9.900999999999998e-07) {
			return format0D.format(current * 1.0000000000000001E09) + " nA";
		} else if (current < 9.91e-6) {
			return format2D.format(current * 1.0e6) + " \u00B5A";
		} else if (current < 99.91e-6) {
			return format1D.format(current * 1.0e6) + " \u00B5A";
		} else if (current < 990.1e-6){
			return format0D.format(current * 1.0e6) + " \u00B5A";
		} else {
			return format2D.format(current * 1.0e3) + " mA";
		}
	}

	public String formatMaxResistance(float resistance) {
		// Shows a whole number in the largest unit not above the value, truncated, so 2.5e9 gives
		// 2 GΩ.
		if (resistance < 1e6f) {
			return format0D.format(resistance / 1e3f) + " k\u03A9";
		} else if (resistance < 1e9f) {
			return format0D.format(resistance / 1e6f) + " M\u03A9";
		} else if (resistance < 1e12f) {
			return format0D.format(resistance / 1e9f) + " G\u03A9";
		}
		return format0D.format(resistance / 1e12f) + " T\u03A9";
	}

	public double parseMaxResistance(String maxResistance) {
		// Expects an integer, one space and a unit starting with k, M or G; anything else is read
		// as TΩ. The long multipliers make each product long, so 5 GΩ gives 5e9 without int
		// overflow.
		String[] params = maxResistance.split(" ");
		int resistance = Integer.parseInt(params[0]);
		double parsedMaxResistance;
		if (params[1].startsWith("k")) {
			parsedMaxResistance = resistance * 1000L;
		} else if (params[1].startsWith("M")) {
			parsedMaxResistance = resistance * 1000000L;
		} else if (params[1].startsWith("G")) {
			parsedMaxResistance = resistance * 1000000000L;
		} else {
			parsedMaxResistance = resistance * 1000000000000L;
		}
		return parsedMaxResistance;
	}

	public String formatIndexes(double index) {
		// Indexes from 0 up to but not including 10000 print with two truncated decimals; others
		// show - - -.
		if (index >= 10000 || index < 0) {
			return "- - -";
		}
		return format2D.format(index);
	}

	public String formatCapacitance(int capacitance) {
		// Only 1 to 10000 nF is shown; from 1000 up the value switches to µF, so 2500 gives 2.50
		// µF.
		if (capacitance <= 10000 && capacitance > 0) {
			if (capacitance >= 1000) {
				return format2D.format(capacitance / 1000.0) + " \u00B5F";
			} else {
				return capacitance + " nF";
			}
		}
		return "- - -";
	}

	public String getDateFormatted(Date date, int dateFormat, int timeFormat) {
		return MUtils.getFormattedDate(date, dateFormat, timeFormat);
	}

	public String time(int timeFormat, Date date) {
		// Format 4 gives a 24-hour clock; any other value gives a 12-hour clock with no AM/PM
		// marker.
		String pattern = "hh:mm";
		if (timeFormat == 4) {
			pattern = "HH:mm";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		return sdf.format(date);
	}

	public String date(int dateFormat, Date date) {
		String pattern;
		// Unknown formats, including 0, fall back to year-month-day.
		switch (dateFormat) {
			case 1: pattern = "MM/dd/yyyy"; break;
			case 2: pattern = "dd/MM/yyyy"; break;
			default: pattern = "yyyy-MM-dd";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		return sdf.format(date);
	}

}
