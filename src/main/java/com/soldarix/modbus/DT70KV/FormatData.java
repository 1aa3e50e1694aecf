/*
 * Turns raw device numbers into display text: seconds into mm:ss, voltages into kV, currents into
 * microamps capped at Protocol.DEVICE_MAX_AMPS, and dates into fixed patterns. The decimal
 * formatters are built once in the constructor and shared by all calls. DecimalFormat is not
 * synchronized, so one instance used from several threads needs outside locking.
 */
package com.soldarix.modbus.DT70KV;

import com.soldarix.modbus.MUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatData {

    protected final SimpleDateFormat time = new SimpleDateFormat("mm:ss");
    protected final DecimalFormat formatThousand = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    protected final DecimalFormat format0D;
    protected final DecimalFormat format1D;
    protected final DecimalFormat format2D;
    protected final DecimalFormat format3D;
    protected final DecimalFormat formatElapsed;

    public FormatData() {
        DecimalFormatSymbols dfs = formatThousand.getDecimalFormatSymbols();
        formatThousand.setDecimalFormatSymbols(dfs);

        // Every decimal formatter truncates toward zero with RoundingMode.DOWN, so 1.239 at two
        // decimals prints 1.23.
        format0D = new DecimalFormat("0");
        format0D.setRoundingMode(RoundingMode.DOWN);

        format1D = new DecimalFormat("0.0");
        format1D.setRoundingMode(RoundingMode.DOWN);

        format2D = new DecimalFormat("0.00");
        format2D.setRoundingMode(RoundingMode.DOWN);

        format3D = new DecimalFormat("0.000");
        format3D.setRoundingMode(RoundingMode.DOWN);

        formatElapsed = new DecimalFormat("00");
    }

    // --------------------------------------------------------------
    // work on elapsed time
    // --------------------------------------------------------------

    public String elapsed(int param) {
        // Seconds split as 125 into mm 2 and ss 5, printed "02:05"; minutes never wrap into hours,
        // so 6000 prints "100:00".
        int ss = param % 60;
        int mm = param / 60;

        return formatElapsed.format(mm) + ":" + formatElapsed.format(ss);
    }

    // --------------------------------------------------------------
    // work on voltage
    // --------------------------------------------------------------

    public String volts(int param) {
        // 12345 divided by 1000 with one truncated decimal prints "12.3 kV".
        return format1D.format((double) param / 1000) + " kV";
    }

    public String volts(double param) {
        // Below 10000 two decimals are kept (9876 prints "9.87 kV"), otherwise one.
        if (param < 10000) {
            return format2D.format((double) param / 1000) + " kV";
        } else {
            return format1D.format((double) param / 1000) + " kV";
        }
    }

    public String dischargeVolts(double param) {
        return format2D.format((double) param / 1000) + " kV";
    }

    // --------------------------------------------------------------
    // work on current/amperage
    // --------------------------------------------------------------

    public String amps(int value) {
        // Input is already in microamps; above the limit the number is replaced, e.g. "> 500 µA"
        // with the default.
        if (value > Protocol.DEVICE_MAX_AMPS) {
            return "> " + Protocol.DEVICE_MAX_AMPS + " " + Protocol.DEVICE_CURRENT_UNIT;
        } else {
            return format0D.format(value) + " \u00b5A";
        }
    }

    public String amps(double value) {
        // Input in amperes is divided by 1e-06 before both the limit check and the format, so
        // 0.0006 A, about 600, prints "> 500 µA".
        if (value / 1e-06 > Protocol.DEVICE_MAX_AMPS) {
            return "> " + Protocol.DEVICE_MAX_AMPS + " " + Protocol.DEVICE_CURRENT_UNIT;
        } else {
            return format0D.format(value / 1e-06) + " \u00b5A";
        }
    }

    // --------------------------------------------------------------
    // work on date/time
    // --------------------------------------------------------------

    public String dateTime(Date date, int dateFormat, int timeFormat) {
        return MUtils.getFormattedDate(date, dateFormat, timeFormat);
    }

    public String time(int time_format, Date date) {
        String format;
        // Only 4 selects the 24-hour pattern; any other value gives 12-hour hh with no AM/PM
        // marker, so 15:30 prints "03:30".
        if (time_format == 4) {
            format = "HH:mm";
        } else {
            format = "hh:mm";
        }

        // A new SimpleDateFormat is made per call, so no formatter state is shared between calls;
        // the locale is fixed rather than taken from the default.
        SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.ENGLISH);
        return fmt.format(date);
    }

    public String date(int date_format, Date date) {
        String format;
        // 1 gives month first, 2 day first, and any other value year-month-day.
        if (date_format == 1) {
            format = "MM/dd/yyyy";
        } else if (date_format == 2) {
            format = "dd/MM/yyyy";
        } else {    // YYYY MM dd
            format = "yyyy-MM-dd";
        }

        SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.ENGLISH);
        return fmt.format(date);
    }

}
