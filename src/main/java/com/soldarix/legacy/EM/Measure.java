/*
 * Holds one parsed test record as display-ready strings (configuration, frequency, electrode
 * distance, resistance, resistivity) plus a test number, a date and a storage id. Values arrive as
 * text already extracted by the parser and are mostly stored as given; only the print getters
 * reshape them.
 */
package com.soldarix.legacy.EM;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.Date;

public class Measure {

    /**
     * Indexes into FREQUENCIES_STR, so FREQUENCY_270Hz selects "270 Hz".
     */
    public static final int FREQUENCY_270Hz = 0;
    public static final int FREQUENCY_1470Hz = 1;

    public static final String[] FREQUENCIES_STR = {"270 Hz", "1470 Hz"};

    /**
     * Stays -1 until setObjectDataId assigns an id.
     */
    private int objectDataId = -1;

    private int testNumber;

    private Date date;

    private String config = "", frequency = "";
    private String distance = "";
    private String resistance = "", resistivity = "";

    public Measure() {
    }

    public void setObjectDataId(int testId) {
        this.objectDataId = testId;
    }

    public int getObjectDataId() {
        return this.objectDataId;
    }

    public String getTestConfig() {
        return this.config;
    }

    /**
     * A configuration starting with "4" also presets distance to "Rx" and frequency to the first
     * FREQUENCIES_STR entry, so any later setDistance or setHz call overwrites those defaults.
     */
    public void setTestConfig(String config) {
        this.config = config.trim();
        if(config.startsWith("4")){
            distance = "Rx";
            frequency = FREQUENCIES_STR[0];
        }
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getTestNumberAsString(){
        return ""+testNumber;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public String getDistanceAsString() {
        return this.distance;
    }

    public void setDistance(String distance) {
        this.distance = distance.trim();
    }

    public String getHzAsString() {
        return this.frequency;
    }

    public void setHz(String frequency) {
        this.frequency = frequency;
    }

    public void setResistivity(String resistivity) {
        this.resistivity = resistivity;
    }

    public String getResistivityAsString() {
        return resistivity;
    }

    /**
     * Swaps "Ohm" for the omega sign and collapses whitespace runs, so "12.5  kOhm" becomes "12.5
     * kΩ".
     */
    public String getResistivityAsStringToPrint(){
        return this.resistivity.replace("Ohm", "Ω").replaceAll("\\s+", " ");
    }

    public void setResistance(String resistance) {
        this.resistance = resistance;
    }

    public String getResistanceAsString() {
        return this.resistance;
    }

    public String getResistanceAsStringToPrint(){
        return this.resistance.replace("Ohm", "Ω").replaceAll("\\s+", " ");
    }

    public Date getDate(){
        return this.date;
    }

    /**
     * Both date getters pass the stored date unchanged, which is null until setDate is called.
     */
    public String getDateAsString(int dateStyle, int timeStyle){
        return MUtils.getFormattedDate(this.date, dateStyle, timeStyle);
    }

    public String getDateAsString(String dateFormat){
        return NumberParser.getDateTimeAsString(this.date, dateFormat);
    }

    public void setDate(Date date){
        this.date = date;
    }
}
