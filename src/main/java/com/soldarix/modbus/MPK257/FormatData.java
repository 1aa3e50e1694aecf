/*
 * Turns instrument readings and setting codes into display text. Values are chosen by a range,
 * unit or format index, and labels are looked up in Protocol's tables. Four shared DecimalFormat
 * instances are set to round down, so shown digits are truncated, never rounded up. The subclass
 * in the MPK256 package reuses them through protected access. The simple* methods print with those
 * formats and parse the text back, giving numbers truncated to the same precision as the text.
 * Date and time helpers build a fresh SimpleDateFormat per call, while elapsed time uses one
 * shared instance.
 */
package com.soldarix.modbus.MPK257;

import com.soldarix.modbus.MUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatData {
    protected final static SimpleDateFormat time = new SimpleDateFormat("mm:ss");
    protected static DecimalFormat format0D = new DecimalFormat("0");
    protected static DecimalFormat format1D = new DecimalFormat("0.0");
    protected static DecimalFormat format2D = new DecimalFormat("0.00");
    protected static DecimalFormat format3D = new DecimalFormat("0.000");

    static {

        // UTC keeps the local zone offset out of elapsed-time text, since a zone with a half-hour
        // offset would otherwise shift the minutes. DOWN truncates toward zero, so 1.239 prints as
        // "1.23".
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        format0D.setRoundingMode(RoundingMode.DOWN);
        format1D.setRoundingMode(RoundingMode.DOWN);
        format2D.setRoundingMode(RoundingMode.DOWN);
        format3D.setRoundingMode(RoundingMode.DOWN);

    }

    /**
     * Treats the seconds as a time after the epoch and prints only minutes and seconds, so hours
     * are dropped. For example, 3725 s is 01:02:05, which prints "02:05".
     */
    public static String formatElapsedTime(short seconds) {
        Date date = new Date(seconds * 1000L);
        return time.format(date);
    }

    public static String getDateFormatted(Date date, int dateFormat, int timeFormat) {
        return MUtils.getFormattedDate(date, dateFormat, timeFormat);
    }

    public static String formatCurrent(int index, double current) {
        switch (index) {
            case 0:
                return format2D.format(current * 1000.0) + " mA";
            case 1:
                return format1D.format(current * 1000.0) + " mA";
            case 2:
                return format0D.format(current * 1000.0) + " mA";
            case 3:
                return format2D.format(current) + " A";
            case 4:
                return format2D.format(current) + " A";
            case 5:
                return format1D.format(current) + " A";
            default:
                return "";
        }
    }

    /**
     * Works like formatCurrent but returns the truncated number without a unit. For example, index
     * 0 with 0.0012345 A gives 1.2345, printed "1.23", returned as 1.23f. The comma is swapped for
     * a dot because Float.parseFloat needs a dot.
     */
    public static float simpleCurrent(int index, double current) {
        switch (index) {
            case 0:
                return Float.parseFloat(format2D.format(current * 1000.0).replace(",", "."));
            case 1:
                return Float.parseFloat(format1D.format(current * 1000.0).replace(",", "."));
            case 2:
                return Float.parseFloat(format0D.format(current * 1000.0).replace(",", "."));
            case 3:
                return Float.parseFloat(format2D.format(current).replace(",", "."));
            case 4:
                return Float.parseFloat(format2D.format(current).replace(",", "."));
            case 5:
                return Float.parseFloat(format1D.format(current).replace(",", "."));
            default:
                // unknown range: parsing the empty value raises NumberFormatException
                return Float.parseFloat("");
        }
    }

    public static String formatResistance(int index, double resistance) {
        String result = "";

        if (resistance < 0)
            return "- - -";

        // Used when the reading is at or above the range's limit or the index is unknown. A
        // negative reading never reaches here.
        result = "OVER";
        switch (index) {
            case 0:
                if (resistance < 200.0) {
                    result = format2D.format(resistance) + " Ω";
                } else if (resistance < 2200.0) {
                    result = format1D.format(resistance) + " Ω";
                }
                break;
            case 1:
                if (resistance < 22.0) {
                    result = format3D.format(resistance) + " Ω";
                }
                break;
            case 2:
                if (resistance < 0.2) {
                    result = format2D.format(resistance * 1000.0) + " mΩ";
                } else if (resistance < 2.2) {
                    result = format1D.format(resistance * 1000.0) + " mΩ";
                }
                break;
            case 3:
                if (resistance <= 0.22) {
                    result = format2D.format(resistance * 1000.0) + " mΩ";
                }
                break;
            case 4:
                if (resistance < 0.2) {
                    result = format2D.format(resistance * 1000.0) + " mΩ";
                } else if (resistance < 1.1) {
                    result = format1D.format(resistance * 1000) + " mΩ";
                }
                break;
            case 5:
                // Micro-ohms keep one decimal here. For example, 0.0015 Ω gives "1500.0 µΩ".
                if (resistance <= 0.0022) {
                    result = format1D.format(resistance * 1000000) + " µΩ";
                } else if (resistance <= 0.022) {
                    result = format3D.format(resistance * 1000) + " mΩ";
                } else if (resistance < 0.22) {
                    result = format2D.format(resistance * 1000) + " mΩ";
                }
                break;
        }

        return result;
    }

    /**
     * Returns ohms for ranges 0 and 1, milliohms for 2 to 4, and for range 5 micro-ohms up to
     * 0.0022 Ω and milliohms above that. There is no over-range cap. A negative value gives 0.0,
     * and an unknown index throws NumberFormatException on the empty string.
     */
    public static double simpleResistance(int index, double resistance) {
        String result = "";

        if (resistance < 0)
            return 0.0;

        switch (index) {
            case 0:
                result = format2D.format(resistance);
                break;
            case 1:
                result = format3D.format(resistance);
                break;
            case 2:
                result = format1D.format(resistance * 1000);
                break;
            case 3:
                result = format2D.format(resistance * 1000);
                break;
            case 4:
                result = format2D.format(resistance * 1000);
                break;
            case 5:
                if (resistance <= 0.0022) {
                    result = format1D.format(resistance * 1000000);
                } else if (resistance <= 0.022) {
                    result = format3D.format(resistance * 1000);
                } else {
                    result = format2D.format(resistance * 1000) + "";
                }
                break;
        }

        // Swaps a locale comma for the dot that Double.parseDouble expects. For example, range 0
        // with 12.345 Ω prints "12.34", which parses to 12.34.
        return  Double.parseDouble(result.replace(",", "."));
    }

    /**
     * Takes the temperature in degrees Celsius. Unit 0 prints Celsius, and unit 1 converts to
     * Fahrenheit by multiplying by 1.8 and adding 32, so 25.0 ℃ becomes "77.0 ℉". Readings above
     * Protocol.TEMP_MAX print as "> max", and the Fahrenheit limit is cut to an int. Negative
     * readings clamp to 0 ℃ or 32 ℉. Any other unit gives an empty string.
     */
    public static String formatTemperature(int tempUnit, double temperature) {
        switch (tempUnit) {
            case 0:
                if (temperature > Protocol.TEMP_MAX) {
                    return "> " + Protocol.TEMP_MAX + " ℃";
                } else if (temperature < 0) {
                    return "0 ℃";
                } else {
                    return format1D.format(temperature) + " ℃";
                }

            case 1:
                if (temperature > Protocol.TEMP_MAX) {
                    return "> " + (int) (Protocol.TEMP_MAX * 1.8 + 32) + " ℉";
                } else if (temperature < 0) {
                    return "32 ℉";
                } else {
                    return format1D.format(temperature * 1.8 + 32) + " ℉";
                }

            default:
                return "";
        }
    }

    /**
     * Below 1 V the value prints as whole millivolts, so 0.4567 V shows about "456 mV". From 1 V
     * up it prints volts with two truncated decimals.
     */
    public static String voltage(float voltage) {
        if (voltage < 1.0f)
            return format0D.format(voltage * 1000.0f) + " mV";

        return format2D.format(voltage) + " V";
    }

    /**
     * A null language throws NullPointerException at toLowerCase. Only the wait text is
     * translated, by prefix match. STATUS_NORMAL and unknown codes give an empty string.
     */
    public static String getStringStatus(int status, String localeLanguage) {
        localeLanguage = localeLanguage.toLowerCase();
        switch (status) {
            case Device.STATUS_OVER:
                return "OVER";
            case Device.STATUS_WAIT:
                if (localeLanguage.startsWith("pt")) {
                    return "Aguarde";
                } else if (localeLanguage.startsWith("es")) {
                    return "Aguardar";
                } else {
                    return "Wait";
                }
            case Device.STATUS_LOW:
                return "LOW";
            default:
                return "";
        }
    }

    /**
     * Protocol.TEMP_RANGE holds two labels per sensor type, so the index is type * 2 + range; type
     * 1 with range 0 reads entry 2. Only the upper bound is checked, so a negative index throws
     * instead of returning "Error".
     */
    public static String getStringTempRange(int type, int range) {
        int i = (type * 2) + range;
        if (i >= Protocol.TEMP_RANGE.length) {
            return "Error";
        }

        return  Protocol.TEMP_RANGE[i];
    }

    public static String[] getArrayTempRange(int type) {
        int i = (type * 2);

        // There is no bounds check here, so the type must satisfy type * 2 + 1 <
        // TEMP_RANGE.length, or an ArrayIndexOutOfBoundsException is thrown.
        return new String[] { Protocol.TEMP_RANGE[i], Protocol.TEMP_RANGE[i+1] };
    }

    /**
     * Returns Protocol's array itself, not a copy, so a caller writing to it changes the shared
     * labels.
     */
    public static String[] getStringCurrentRange() {
        return  Protocol.CURRENT_RANGE;
    }

    public static String getStringCurrentRange(int i) {
        if (i >= Protocol.CURRENT_RANGE.length) {
            return "";
        }

        return  Protocol.CURRENT_RANGE[i];
    }

    /**
     * Format 4 gives 24-hour time, and every other value gives 12-hour time with no AM/PM marker,
     * so 14:30 prints "02:30". The default time zone applies here, unlike the UTC elapsed-time
     * formatter.
     */
    public static String time(int format, Date date) {
        String timeFormat = "";
        switch (format) {
            case 4:
                timeFormat = "HH:mm";
                break;
            default:
                timeFormat ="hh:mm";
        }

        return new SimpleDateFormat(timeFormat, Locale.ENGLISH).format(date);
    }

    /**
     * Format 1 puts the month first and format 2 puts the day first. Any other value falls back to
     * year-month-day.
     */
    public static String date(int format, Date date) {
        String dateFormat = "";
        switch (format) {
            case 1:
                dateFormat = "MM/dd/yyyy";
                break;
            case 2:
                dateFormat = "dd/MM/yyyy";
                break;
            default:
                dateFormat = "yyyy-MM-dd";
                break;
        }

        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
    }

    /**
     * Codes 0 to 8 map to labels, and any other code returns an empty string.
     */
    public static String getStringMetal(int metal) {
        String metalName = "";

        switch (metal) {
            case 0:
                metalName = "Cu";
                break;
            case 1:
                metalName = "Al";
                break;
            case 2:
                metalName = "Au";
                break;
            case 3:
                metalName = "Fe";
                break;
            case 4:
                metalName = "Ni";
                break;
            case 5:
                metalName = "Pt";
                break;
            case 6:
                metalName = "Ag";
                break;
            case 7:
                metalName = "Zn";
                break;
            case 8:
                metalName = "Custom";
                break;
        }

        return metalName;
    }
}
