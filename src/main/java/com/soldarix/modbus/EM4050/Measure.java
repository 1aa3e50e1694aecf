/*
 * Holds one reading (test number, mode, distance, voltage, frequency, status, resistance value and
 * date) and formats it for display. Distance counts only in resistivity mode. The resistance text
 * switches to the resistivity formatter only when that mode has a positive distance.
 */
package com.soldarix.modbus.EM4050;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.Date;

public class Measure {

    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_WAIT = 1;
    public static final int STATUS_OVERRANGE = 2;

    private int objectDataId = -1;
    /**
     * mode starts at -1, so getDistance returns -1 and the distance text stays empty until a mode
     * is set.
     */
    private int mode = -1;
    private int testNumber;
    private int distance = -1;
    private int volts;
    /**
     * Default used until setHz overrides it.
     */
    private int hz = 1470;
    private int status = STATUS_NORMAL;
    private double ohms;
    private Date date;

    public void setObjectDataId(int objectDataId) {
        this.objectDataId = objectDataId;
    }

    public int getObjectDataId() {
        return this.objectDataId;
    }

    public int getTestMode() {
        return this.mode;
    }

    public void setTestMode(int mode) {
        this.mode = mode;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getTestNumberAsString() {
        return "" + testNumber;
    }

    public void setTestNumber(int number) {
        this.testNumber = number;
    }

    public int getHz() {
        return hz;
    }

    public String getHzAsString() {
        return hz + " Hz";
    }

    public void setHz(int hz) {
        this.hz = hz;
    }

    public int getDistance() {

        // Any mode other than MODE_RESISTIVITY, including the unset -1, hides the stored distance.
        if (mode != Device.MODE_RESISTIVITY) {

            return -1;
        }
        return distance;
    }

    public String getDistanceAsString() {

        String result = "";

        // Outcome by case: a mode other than resistivity or a distance below 0 gives an empty
        // string, 0 gives Rx, and 5 gives 5 m.
        if (mode != Device.MODE_RESISTIVITY) {

            result = "";
        }
        else if (distance < 0) {

            result = "";
        }
        else if (distance > 0) {

            result = distance + " m";
        }
        else {

            result = "Rx";
        }

        return result;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getVolts() {
        return volts;
    }

    public void setVolts(int volts) {
        this.volts = volts;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isOverrange() {
        return status == STATUS_OVERRANGE;
    }

    public void setOhms(double value) {
        this.ohms = value;
    }

    public double getOhms() {
        return this.ohms;
    }

    public String getOhmsAsString() {

        String result;
        // Resistivity with distance 0 (the Rx case) falls back to the resistance formatter, so 300
        // ohms at distance 0 reads 300 Ω, while at distance 10 it reads 300 Ω.m.
        if (mode == Device.MODE_RESISTIVITY && distance > 0) {
            result = FormatData.resistivity(ohms, status);
        }
        else {
            result = FormatData.resistance(ohms, status);
        }
        return result;
    }

    public Date getDate() {
        return this.date;
    }

    public String getDateAsString(int dateStyle, int timeStyle) {
        return MUtils.getFormattedDate(date, dateStyle, timeStyle);
    }

    public String getDateAsString(String datePattern) {
        return NumberParser.getDateTimeAsString(date, datePattern);
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
