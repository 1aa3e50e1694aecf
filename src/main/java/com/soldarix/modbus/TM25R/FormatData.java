/*
 * Turns instrument readings and timestamps into display strings. The number formats are built once
 * in the static block and shared by all calls, and the date helpers map numeric format codes to
 * SimpleDateFormat patterns.
 */
package com.soldarix.modbus.TM25R;

import com.soldarix.modbus.MUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatData {
    /*Auxiliary format*/
    protected static final DecimalFormat formatThousand;
    protected static final DecimalFormat format0D;
    protected static final DecimalFormat format1D;
    protected static final DecimalFormat format2D;
    protected static final DecimalFormat format3D;
    protected static final DecimalFormat formatElapsed;
    static {
        // Uses the grouping and decimal symbols of the default locale.
        formatThousand = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        formatThousand.setDecimalFormatSymbols(formatThousand.getDecimalFormatSymbols());

        format0D = new DecimalFormat("0");
        // DOWN truncates instead of rounding, for example format2D shows 12.349 as "12.34".
        format0D.setRoundingMode(RoundingMode.DOWN);

        format1D = new DecimalFormat("0.0");
        format1D.setRoundingMode(RoundingMode.DOWN);

        format2D = new DecimalFormat("0.00");
        format2D.setRoundingMode(RoundingMode.DOWN);

        format3D = new DecimalFormat("0.000");
        format3D.setRoundingMode(RoundingMode.DOWN);

        // Always two digits with a leading zero, for example 5 becomes "05".
        formatElapsed = new DecimalFormat("00");
    }

    /**
     * Worked examples: 305 gives "305 Ω", 250.7 gives "250 Ω", 45.68 gives "45.6 Ω", 3.149 gives
     * "3.14 Ω", and 310 or more gives "> 300 Ω".
     */
    public static String resistance(double rho) {
        String result;
        if(rho >= 310) result = "> 300";
        else if(rho >= 200) result = format0D.format(rho);  //200..310
        else if(rho >= 20) result = format1D.format(rho);   //20..200
        else result = format2D.format(rho);                 //0..20
        return result + " Ω";
    }

    /**
     * Zero or negative values give the placeholder, and the same holds in inductance.
     */
    public static String capacitance(int c){
        String measure = "- - -";
        if(c > 0)
            measure = c + " nF";
        return measure;
    }
    public static String inductance(int l){
        String measure = "- - -";
        if(l > 0)
            measure = l + " µH";
        return measure;
    }

    public static String dateTime(Date date, int formatDate, int formatTime) {
        return MUtils.getFormattedDate(date, formatDate, formatTime);
    }

    /**
     * The default label shares case 0, so any unknown code gives year-month-day; the English
     * locale keeps the digits independent of the device language.
     */
    public static String date(int dateFormat, Date date){
        String format;
        switch (dateFormat) {
            default:
            case 0: //YYYY-MM-DD
                format = "yyyy-MM-dd";
                break;
            case 1: //MM/DD/YYYY
                format = "MM/dd/yyyy";
                break;
            case 2: //DD/MM/YYYY
                format = "dd/MM/yyyy";
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Only code 4 gives 24-hour time; every other code gives 12-hour hh:mm with no AM/PM marker.
     */
    public static String time(int timeFormat, Date date){
        String format;
        switch (timeFormat) {
            default:
            case 0: //12 hours (hh:mm)
                format = "hh:mm";
                break;
            case 4: //24 hours (HH:mm)
                format = "HH:mm";
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdf.format(date);
    }
}
