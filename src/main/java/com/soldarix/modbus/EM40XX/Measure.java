/*
 * Holds one stored or live test result: its settings, date, a resistivity value, a scan value and
 * one value per fixed frequency. The text getters format these values through FormatData and the
 * Device constants. Device fills it from memory blocks and observers read it.
 */
package com.soldarix.modbus.EM40XX;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.Date;

@SuppressWarnings("unused")
public class Measure {
    private double ohmsResistivity, ohmsScan, ohms270Hz, ohms570Hz, ohms870Hz, ohms1170Hz, ohms1470Hz;
    /**
     * distance, hz, mode and objectDataId start at -1 to mean not set; getDistanceAsString shows a
     * negative distance as empty text and getHzAsString shows a negative hz as "Error".
     */
    private int distance = -1, hz = -1, testNumber, volts, mode = -1, objectDataId = -1;
    private Date date;

    public void setObjectDataId(int objectDataId) {
        this.objectDataId = objectDataId;
    }

    public int getObjectDataId() {
        return objectDataId;
    }

    public int getTestMode() {
        return mode;
    }

    /**
     * Resistivity mode forces hz to 0, so getHzAsString then gives the first frequency text
     * whatever hz was set before; setHz after this call still overrides it.
     */
    public void setTestMode(final int newValue) {
        mode = newValue;

        if (mode == Device.MODE_RESISTIVITY) {
            hz = 0x00;
        }
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getTestNumberAsString() {
        return "" + testNumber;
    }

    public void setTestNumber(final int newValue) {
        testNumber = newValue;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * For example -1 gives "", 0 gives "Rx" and 10 gives "10 m".
     */
    public String getDistanceAsString() {
        if (distance < 0) {
            return "";
        } else if (distance > 0) {
            return distance + " " + "m";
        } else {
            return "Rx";
        }
    }

    public void setDistance(final int newValue) {
        distance = newValue;
    }

    public int getVolts() {
        return volts;
    }

    public void setVolts(final int newValue) {
        volts = newValue;
    }

    public int getHz() {
        return hz;
    }

    public String getHzAsString() {
        // Valid indexes are 0 to 5; any other value gives "Error".
        if (hz < 0 || hz >= Device.FREQUENCIES_STR.length) {
            return "Error";
        }

        return Device.FREQUENCIES_STR[hz];
    }

    public void setHz(final int newValue) {
        hz = newValue;
    }

    public void setResistivity(final double newValue) {
        ohmsResistivity = newValue;
    }

    public double getResistivity() {
        return ohmsResistivity;
    }

    /**
     * Resistivity units are used only in resistivity mode with a positive distance; for example
     * resistivity mode at distance 0 is formatted as a plain resistance.
     */
    public String getResistivityAsString() {
        if (mode == Device.MODE_RESISTIVITY ) {
            if (distance > 0) {
                return FormatData.resistivity(ohmsResistivity);
            }
        }

        return FormatData.resistance(ohmsResistivity);
    }

    public void setResistanceScan(final double newValue) {
        ohmsScan = newValue;
    }

    public double getResistanceScan() {
        return ohmsScan;
    }

    /**
     * Uses the same mode and distance rule as getResistivityAsString.
     */
    public String getResistanceScanAsString() {
        if (mode == Device.MODE_RESISTIVITY) {
            if (distance > 0) {
                return FormatData.resistivity(ohmsScan);
            }
        }

        return FormatData.resistance(ohmsScan);
    }

    public void setResult270Hz(final double newValue) {
        ohms270Hz = newValue;
    }

    public double getResult270Hz() {
        return ohms270Hz;
    }

    /**
     * The per-frequency results are always formatted as resistance, whatever the mode.
     */
    public String getResult270HzAsString() {
        return FormatData.resistance(ohms270Hz);
    }

    public void setResult570Hz(final double newValue) {
        ohms570Hz = newValue;
    }

    public double getResult570Hz() {
        return ohms570Hz;
    }

    public String getResult570HzAsString() {
        return FormatData.resistance(ohms570Hz);
    }

    public void setResult870Hz(final double newValue) {
        ohms870Hz = newValue;
    }

    public double getResult870Hz() {
        return ohms870Hz;
    }

    public String getResult870HzAsString() {
        return FormatData.resistance(ohms870Hz);
    }

    public void setResult1170Hz(final double newValue) {
        ohms1170Hz = newValue;
    }

    public double getResult1170Hz() {
        return ohms1170Hz;
    }

    public String getResult1170HzAsString() {
        return FormatData.resistance(ohms1170Hz);
    }

    public void setResult1470Hz(final double newValue) {
        ohms1470Hz = newValue;
    }

    public double getResult1470Hz() {
        return ohms1470Hz;
    }

    public String getResult1470HzAsString() {
        return FormatData.resistance(ohms1470Hz);
    }

    public Date getDate() {
        return date;
    }

    /**
     * Both date texts pass a null date straight to the formatter in use.
     */
    public String getDateAsString(final int format, final int fullPartial) {
        return MUtils.getFormattedDate(date, format, fullPartial);
    }

    public String getDateAsString(String dateFormat) {
        return NumberParser.getDateTimeAsString(date, dateFormat);
    }

    public void setDate(final Date newValue) {
        date = newValue;
    }
}
