package com.soldarix.modbus.MPKXX5R;

import com.soldarix.modbus.MUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Contains static methods for formatting data.
 */
public class FormatData {

    /**
     * These shared formatters keep internal state, so callers on several threads must serialize
     * their calls.
     */
    protected final static SimpleDateFormat time = new SimpleDateFormat("mm:ss");

    protected static final DecimalFormat format0D = new DecimalFormat("0");
    protected static final DecimalFormat format1D = new DecimalFormat("0.0");
    protected static final DecimalFormat format2D = new DecimalFormat("0.00");
    protected static final DecimalFormat format3D = new DecimalFormat("0.000");

    static {
        // elapsed seconds are a duration, so no local time zone offset may be applied
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Rounding is toward zero, not to nearest: 1.2349 Ω shows as "1.234 Ω" and 20.99 A as "20
        // A". The decimal separator follows the default locale.
        format0D.setRoundingMode(RoundingMode.DOWN);
        format1D.setRoundingMode(RoundingMode.DOWN);
        format2D.setRoundingMode(RoundingMode.DOWN);
        format3D.setRoundingMode(RoundingMode.DOWN);
    }

    /* ------------------------------------------------------------------------------------------ */

    /**
     * Converts <code>seconds</code> to string used on elapsed test.
     *
     * @param seconds seconds
     * @return time formated string
     */
    public static String elapsed(int seconds) {
        // The long factor keeps the millisecond product from overflowing int. Only minutes and
        // seconds are printed, so 125 gives "02:05", and 3725, which is over an hour, also gives
        // "02:05".
        Date date = new Date(seconds * 1000L);
        return time.format(date);
    }

    /**
     * Gets a formatted date and time string.
     *
     * @param date date to format
     * @param dateFormat date format style
     * @param timeFormat time format style
     * @return formatted date and time string
     */
    public static String getDateFormatted(Date date, int dateFormat, int timeFormat) {
        return MUtils.getFormattedDate(date, dateFormat, timeFormat);
    }

    /**
     * Converts <code>ohm</code> to string format.
     *
     * @param ohm ohm value
     * @return ohm formated string
     */
    public static String ohm(double ohm) {

        // A negative resistance shows as the "- - -" placeholder instead of a number.
        if (ohm < 0) {
            return "- - -";
        }

        // The unit follows magnitude: up to 0.002 Ω in µΩ with one decimal, up to 0.3 Ω in mΩ with
        // two, and above that in Ω with three. For example, 0.25 Ω gives "250.00 mΩ" and zero
        // gives "0.0 µΩ".
        if (ohm <= 0.002) {

            return format1D.format(ohm * 1000000) + " µΩ";

        } else if (ohm <= 0.3) {

            return format2D.format(ohm * 1000) + " mΩ";

        } else {

            return format3D.format(ohm) + " Ω";

        }

    }

    /**
     * Converts <code>amp</code> to string format.
     *
     * @param amp amp value
     * @return amp formated string
     */
    public static String amp(double amp) {

        // A negative current shows as zero rather than as a placeholder.
        if (amp < 0) {
            amp = 0;
        }

        // Up to 20 A keeps one decimal ("20.0 A"); above that decimals are dropped, so 20.5 gives
        // "20 A".
        if (amp <= 20) {

            return format1D.format(amp) + " A";

        } else {

            return format0D.format(amp) + " A";

        }

    }

    /**
     * Converts <code>amp</code> to string format.
     *
     * @param amp amp value
     * @return amp formated string
     */
    public static String clampAmp(double amp) {

        if (amp < 0) {
            amp = 0;
        }

        // Unlike amp(), this always uses one decimal, whatever the size.
        return format1D.format(amp) + " A";
    }

    /**
     * Converts <code>status</code> to local language string.
     *
     * @param status protocol status
     * @param lang local language
     * @return status in local language
     */
    public static String getStringStatus(int status, String lang) {

        // lang must not be null. Only the compact codes built in Protocol.Parse.testMeasurement
        // are translated: 1 wait, 2 over range, 4 low current. Any other code, including 0, gives
        // an empty string.
        lang = lang.toLowerCase();

        switch (status) {

            case 2:
                return "OVER";

            case 4:
                return "LOW";

            case 1:

                if (lang.startsWith("pt")) {
                    return "Aguarde";
                } else if (lang.startsWith("es")) {
                    return "Aguardar";
                } else {
                    return "Wait";
                }
        }

        return "";
    }

    /**
     * Converts <code>date</code> in formatted time string.
     *
     * @param format format style: 4 for "HH:mm", otherwise "hh:mm"
     * @param date the instance of date
     * @return settings time format
     */
    public static String time(int format, Date date) {

        // Any code other than 4 gives 12-hour "hh:mm" with no AM/PM marker, in the default time
        // zone.
        String timeFormat = "hh:mm";
        if (format == 4) {
            timeFormat = "HH:mm";
        }

        // A new formatter is built on each call, and the English locale keeps the output
        // independent of the device locale.
        return new SimpleDateFormat(timeFormat, Locale.ENGLISH).format(date);
    }

    /**
     * Converts <code>date</code> in formatted date string.
     *
     * @param format format style: 1 for "MM/dd/yyyy", 2 for "dd/MM/yyyy", otherwise
     * "yyyy-MM-dd"
     * @param date the instance of date
     * @return settings date format
     */
    public static String date(int format, Date date) {

        // Any code other than 1 or 2 falls back to year-month-day order.
        String dateFormat = "yyyy-MM-dd"; // default format style

        switch (format) {
            case 1:
                dateFormat = "MM/dd/yyyy";
                break;

            case 2:
                dateFormat = "dd/MM/yyyy";
                break;
        }

        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
    }

}
