/*
 * Turns raw readings into display strings: elapsed seconds to minutes and seconds, volts to
 * kilovolts, current to microamperes, and dates and times to fixed patterns. The shared number
 * formats are built once in the static block, and all but the elapsed one truncate instead of
 * rounding.
 */
package com.soldarix.modbus.DTXXKV;

import com.soldarix.modbus.MUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatData {
    protected static final SimpleDateFormat time = new SimpleDateFormat("mm:ss");

    protected static final DecimalFormat formatThousand = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    /**
     * Formats built from a pattern use the default locale's symbols, so the decimal separator can
     * be a comma.
     */
    protected static final DecimalFormat format0D, format1D, format2D, format3D, formatElapsed;

    static {
        formatThousand.setDecimalFormatSymbols(formatThousand.getDecimalFormatSymbols());

        format0D = new DecimalFormat("0");
        // DOWN truncates toward zero, so 12.99 through format1D gives 12.9, not 13.0.
        format0D.setRoundingMode(RoundingMode.DOWN);
        format1D = new DecimalFormat("0.0");
        format1D.setRoundingMode(RoundingMode.DOWN);
        format2D = new DecimalFormat("0.00");
        format2D.setRoundingMode(RoundingMode.DOWN);
        format3D = new DecimalFormat("0.000");
        format3D.setRoundingMode(RoundingMode.DOWN);
        formatElapsed = new DecimalFormat("00");
    }

    /**
     * For 125 this gives 2 minutes and 5 seconds, shown as 02:05; 6000 gives 100:00, since 00 only
     * sets a minimum of two digits.
     */
    public static String elapsed(int elapsedTotal) {
        int formatElapsedSeconds = elapsedTotal % 60;
        int formatElapsedMinutes = elapsedTotal / 60;

        return formatElapsed.format(formatElapsedMinutes) + ":" + formatElapsed.format(formatElapsedSeconds);
    }

    /**
     * Always one decimal: 12345 gives 12.3 kV.
     */
    public static String volts(int volts) {
        return format1D.format((double) volts / 1000.0) + " kV";
    }

    public static String volts(double volts) {
        // Below 10000 V two decimals are shown, so 9876 gives 9.87 kV; from 10000 one decimal, so
        // 12345 gives 12.3 kV.
        return volts < 10000 ? format2D.format(volts / 1000.0) + " kV"
                : format1D.format(volts / 1000.0) + " kV";
    }

    public static String dischargeVoltage(double v) {
        // At 100 V or below the text < 100 V is returned; above it, 150 gives 0.15 kV.
        return v > 100 ? format2D.format(v / 1000.0) + " kV" : "< 100 V";
    }

    /**
     * Takes microamperes as an int and compares them directly with Protocol.DEVICE_MAX_AMPS before
     * formatting.
     */
    public String amps(int ua) {
        return ua > Protocol.DEVICE_MAX_AMPS ? ("> " + Protocol.DEVICE_MAX_AMPS + " " + Protocol.DEVICE_CURRENT_UNIT)
                : format0D.format(ua) + " \u00b5A";
    }

    /**
     * For 0.0000123 A the division gives about 12.3, which format0D truncates to 12 µA.
     */
    public static String amps(double current) {
        // current is given in amperes and shown in microamperes
        return current > Protocol.DEVICE_MAX_AMPS ? ("> " + Protocol.DEVICE_MAX_AMPS + " " + Protocol.DEVICE_CURRENT_UNIT)
                : format0D.format(current / 1e-06) + " \u00b5A";
    }

    public String dateTime(Date date, int formatDateStyle, int formatTimeStyle) {
        return MUtils.getFormattedDate(date, formatDateStyle, formatTimeStyle);
    }

    public String time(int style, Date date) {
        String pattern;
        // Style 4 selects a 24-hour clock; any other style gives a 12-hour clock with no AM or PM
        // marker, so 15:30 shows as 03:30.
        switch (style) {
            case 4:
                pattern = "HH:mm";
                break;
            default:
                pattern = "hh:mm";
                break;
        }
        // A new formatter is created on each call instead of sharing one.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    public String date(int style, Date date) {
        String pattern;
        // Style 1 puts the month first, style 2 the day first, and any other value gives
        // year-month-day.
        switch (style) {
            case 1:
                pattern = "MM/dd/yyyy";
                break;
            case 2:
                pattern = "dd/MM/yyyy";
                break;
            default:
                pattern = "yyyy-MM-dd";
                break;
        }
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }
}
