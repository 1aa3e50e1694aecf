/*
 * Holds one resistance reading together with the test mode, electrode distance, rod depth, status
 * code and timestamp it was taken with, and turns these into display strings. Distance and
 * resistivity text show the placeholder "- - -" unless mode is 1 and the geometry values are
 * positive, so mode, distance and rod depth should be set before asking for text. Resistivity is
 * not stored but computed from ohms, distance and depth on every call to getRhoAsString.
 */
package com.soldarix.modbus.MTD20KWR;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.text.DecimalFormat;
import java.util.Date;

public class Measure {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_WAIT = 1;
    public static final int STATUS_OVERRANGE = 2;

    /**
     * Fixed value reported by getHz and getHzAsString; no setter changes it.
     */
    private final int HZ = 1470;
    private int objectDataId = -1, volts;
    private double ohms;
    private int testNumber;
    /**
     * -1 marks a value that has not been set; the text getters treat it like any other
     * non-positive value.
     */
    private int mode = -1, distance = -1;
    private int status = STATUS_NORMAL;
    private double rodDeep = -1;

    private final DecimalFormat deepFormat = new DecimalFormat("0.00");

    /*To associate the data with an object*/
    public void setObjectDataId(int objectDataId) { this.objectDataId = objectDataId; }
    public int getObjectDataId() { return this.objectDataId; }

    /*Test mode*/
    public int getTestMode() { return this.mode; }
    public void setTestMode(int mode) { this.mode = mode; }

    /*Test number*/
    public int getTestNumber() { return testNumber; }
    public String getTestNumberAsString() { return "" + testNumber; }
    public void setTestNumber(int testNumber) { this.testNumber = testNumber; }

    /*Distance (only used in test mode 1)*/
    public int getDistance() {
        if(mode != 1) return -1;
        else return this.distance;
    }

    /**
     * Example: mode 1 and distance 25 give "25 m", while distance 0 fits neither branch, so the
     * placeholder is kept and returned.
     */
    public String getDistanceAsString() {
        String distance = "- - -";
        if(mode != 1)
            return distance;
        if(this.distance < 0)
            return distance;
        else if(this.distance > 0)
            distance = this.distance + " m";
        return distance;
    }
    public void setDistance(int distance) { this.distance = distance; }

    /*Rod deep*/
    public double getRodDeep() { return this.rodDeep; }

    public String getRodDeepAsString() {
        // Zero, negative or the unset -1 depth gives the placeholder; otherwise the value is shown
        // with two decimals, for example 1.5 gives "1.50 m".
        if(this.rodDeep <= 0) return "- - -";
        else return deepFormat.format(this.rodDeep) + " m";
    }
    public void setRodDeep(double deep) { this.rodDeep = deep; }

    /*Volts*/
    public int getVolts() { return volts; }
    public void setVolts(int volts) { this.volts = volts; }

    /*Status*/
    public void setStatus(int status) { this.status = status; }
    public int getStatus() { return this.status; }
    public boolean isOverrange() { return this.status == STATUS_OVERRANGE; }

    /*Ohms*/
    public void setOhms(double ohms) { this.ohms = ohms; }
    public double getOhms() { return this.ohms; }
    public String getOhmsAsString() { return FormatData.resistance(this.ohms, this.status); }

    /*rho*/
    public String getRhoAsString() {
        // Reads the raw distance field, not getDistance, and needs mode 1 plus positive distance
        // and depth before calculating.
        if((mode != 1)||(distance <= 0)||(rodDeep <= 0))
            return "- - -";
        else
            return FormatData.resistivity(calcResistivity(this.ohms, this.distance, this.rodDeep), this.status);
    }
    /**
     * Worked example with ohms 1, distance a 10 and depth b 10: the denominator is 1 + 20/√500 −
     * 10/√200 ≈ 1 + 0.894 − 0.707 = 1.187, the numerator is 4π·10 ≈ 125.66, so the result is about
     * 105.9.
     */
    private double calcResistivity(double ohms, int distance, double deep) {
        return ((4 * Math.PI * distance) * ohms) / (((2 * distance) / Math.sqrt(Math.pow(distance, 2) + (4 * Math.pow(deep, 2)))) + 1 - (distance / Math.sqrt(Math.pow(distance, 2) + Math.pow(deep, 2))));

    }
    /**
     * Simpler form 2π·a·R, for example distance 10 and ohms 1 give about 62.83.
     */
    private double calcResistivity(double ohms, int distance) {
        return ohms * (2 * Math.PI * distance);
    }

    /*Date*/
    private Date date;
    public Date getDate() { return date; }
    /**
     * Both overloads format the same stored date, one by numeric format codes and one by a pattern
     * string.
     */
    public String getDateAsString(int dateFormat, int timeFormat) {
        return MUtils.getFormattedDate(date, dateFormat, timeFormat);
    }
    public String getDateAsString(String format) {
        return NumberParser.getDateTimeAsString(this.date, format);
    }
    public void setDate(Date date) { this.date = date; }

    /*Hz*/
    public int getHz() { return HZ; }
    public String getHzAsString() { return HZ + " Hz"; }
}
