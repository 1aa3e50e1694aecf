/*
 * Static helpers that format and parse the text shown for readings. They cover dates through one
 * shared SimpleDateFormat, integers with locale grouping and SI unit prefixes, ohm values, mm:ss
 * durations, and fixed decimal formats that truncate instead of rounding. Malformed text comes
 * back as -1, null or "err".
 */
package com.soldarix.modbus;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class NumberParser {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat();

    private static final DecimalFormat mmssFormat = new DecimalFormat("00");

    /**
     * Read once from the default locale; parseInt strips it, so "1.234" parses as 1234 where the
     * separator is '.' and as 1 where it is ','.
     */
    private static final char groupSeparator = ((DecimalFormat)NumberFormat.getInstance(Locale.getDefault())).getDecimalFormatSymbols().getGroupingSeparator();


    public static String getDateTimeAsString(Date date, String format) {
        dateFormat.applyPattern(format);
        // The pattern is applied even when date is null, and the shared formatter keeps it until
        // the next call.
        return date != null ? dateFormat.format(date) : "Err";
    }

    public static Date parseDateTime(String strDate, String strTime, String dateFormat, String timeFormat) {
        // The parameter dateFormat hides the static field, so the shared formatter is reached
        // through the class name.
        SimpleDateFormat formatter = NumberParser.dateFormat;
        formatter.applyPattern(dateFormat + " " + timeFormat);

        try {
            // Date and time are joined with one space, matching the combined pattern; a
            // ParseException yields null.
            return formatter.parse(strDate + " " + strTime);
        } catch (ParseException e) {
            return null;
        }
    }

    public static int parseInt(String strVal) {
        try {
            strVal = strVal.replace(NumberParser.groupSeparator + "", "");
            Pattern pattern = Pattern.compile("-?\\d+");
            Matcher matcher = pattern.matcher(strVal);

            if (matcher.find()) {
                // Takes the first run of digits, with an optional minus: "-12 V" gives -12. No
                // digits, or a run beyond int range, gives -1.
                return Integer.parseInt(matcher.group());
            }

        } catch (Exception e) {
            return -1;
        }

        return -1;
    }

    public static String parseIntUnity(String strNum) {
        try {
            strNum = strNum.replace(".", "")
                .replace(",", "")
                .replace("-", "")
                .replace("+", "");

            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(strNum);

            if (matcher.find()) {
                String regexMatch = matcher.group();
                // Removes every occurrence of the first digit run after dropping '.', ',', '-' and
                // '+': "1.5 kΩ" becomes "15 kΩ" and then "kΩ".
                return strNum.replace(regexMatch, "").trim();
            }

        } catch (NumberFormatException ignored) {}

        return "err";
    }

    public static long parseLongStringUnity(String strNum) {
        try {
            int numVal = parseInt(strNum);
            String numStrUnity = parseIntUnity(strNum);

            long unityValue;

            // Prefix letters are checked in the order T, G, M, k; any other unit text, "err"
            // included, multiplies by 1. "10 kΩ" gives 10000, "470 Ω" gives 470, and the int is
            // widened to long before multiplying.
            if (numStrUnity.contains("T")) unityValue = Units.TERA;
            else if (numStrUnity.contains("G")) unityValue = Units.GIGA;
            else if (numStrUnity.contains("M")) unityValue = Units.MEGA;
            else if (numStrUnity.contains("k")) unityValue = Units.KILO;
            else unityValue = 1;

            return numVal * unityValue;
        } catch (Exception ignored) { }

        return -1;
    }

    /**
     * Integer division truncates: 1500 gives "1 kΩ" and 2500000 gives "2 MΩ".
     */
    public static String getOhmFormattedString(long ohm) {
        if (ohm >= Units.TERA) {
            ohm /= Units.TERA;
            return ohm + " TΩ";
        } else if (ohm >= Units.GIGA) {
            ohm /= Units.GIGA;
            return ohm + " GΩ";
        } else if (ohm >= Units.MEGA) {
            ohm /= Units.MEGA;
            return ohm + " MΩ";
        } else if (ohm >= Units.KILO) {
            ohm /= Units.KILO;
            return ohm + " kΩ";
        } else {
            return ohm + " Ω";
        }
    }

    public static String getTimeFormattedString(int sec) {
        // 125 gives "02:05"; minutes are not capped, so 6000 gives "100:00".
        String strMM = "" +(sec / 60);
        String strSS = "" +(sec % 60);

        strMM = mmssFormat.format(Integer.parseInt(strMM));
        strSS = mmssFormat.format(Integer.parseInt(strSS));

        return strMM + ":" + strSS;
    }

    public static int parseTimeMMSS(String timeString) {
        try {
            timeString = timeString.replaceAll(" ", "");

            // "2:05" gives 125, ":30" gives 30, and "2:" gives 120 because split drops the
            // trailing empty part. "90" gives 90, and non-numeric text gives -1.
            if (timeString.contains(":")) {
                String[] timeSeparator = timeString.split(":");

                int minutes = timeSeparator[0].length() > 0 ? Integer.parseInt(timeSeparator[0]) : 0;
                int seconds = timeSeparator.length > 1 ? Integer.parseInt(timeSeparator[1]) : 0;

                return (60 * minutes) + seconds;
            } else {
                return Integer.parseInt(timeString.replace(":",""));
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static int parseTimeMin(String timeString) {
        int seconds = parseTimeMMSS(timeString);

        // Zero counts as invalid, so "0:00" gives -1; 125 seconds gives 2.
        if (seconds <= 0) {
            return -1;
        } else {
            return seconds / 60;
        }
    }

    public static int parseTimeSec(String timeString) {
        int seconds = parseTimeMMSS(timeString);

        // 125 seconds gives 5, while "2:00" gives 0.
        if (seconds <= 0) {
            return -1;
        } else {
            return seconds % 60;
        }
    }

    public static final DecimalFormat format0D = new DecimalFormat("0");
    public static final DecimalFormat format0or1D = new DecimalFormat("#.#");
    public static final DecimalFormat format1D = new DecimalFormat("0.0");
    public static final DecimalFormat format2D = new DecimalFormat("0.00");
    public static final DecimalFormat format3D = new DecimalFormat("0.000");

    static {
        // RoundingMode.DOWN truncates: format2D turns 1.239 into 1.23, and format0or1D turns 2.0
        // into 2 and 2.99 into 2.9. The decimal separator follows the default locale.
        format0D.setRoundingMode(RoundingMode.DOWN);
        format0or1D.setRoundingMode(RoundingMode.DOWN);
        format1D.setRoundingMode(RoundingMode.DOWN);
        format2D.setRoundingMode(RoundingMode.DOWN);
        format3D.setRoundingMode(RoundingMode.DOWN);
    }

    public static String getIndexAsString(double index) {
        // Values from 0 to just under 10000 are shown with two truncated decimals.
        return index >= 10000 || index < 0 ? "- - -" : format2D.format(index);
    }

    public static String getCapacitanceAsString(int capacitance) {
        // Valid range is 1 to 10000 nF: 999 gives "999 nF", 1500 gives "1.50 µF" and 10000 gives
        // "10.00 µF".
        if (capacitance > 10000 || capacitance <= 0) {
            return "- - -";
        } else {
            return (capacitance >= 1000 ?
                    format2D.format(capacitance / 1000.0) + " µF" : capacitance + " nF");
        }
    }
}
