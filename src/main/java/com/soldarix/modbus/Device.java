/*
 * Base state for a device that observers can watch: version numbers, free memory, battery level,
 * the device date and the settings for date format, time format and language. The date and time
 * getters apply a pattern to one shared SimpleDateFormat before formatting DATE, so their calls
 * share that formatter's state. TIME_FORMAT holds a raw code that is mapped to and from a
 * two-entry index.
 */
package com.soldarix.modbus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;

public class Device extends Observable {

    /**
     * getVersion joins the prefix, hardware and firmware numbers, e.g. 1, 2 and 15 give "v1.2.15".
     * Before they are set it gives "v1.-1.-1".
     */
    protected int VERSION_PREFFIX = 1;

    protected int HARDWARE = -1;

    protected int FIRMWARE = -1;

    public int getFirmware() {
        return FIRMWARE;
    }

    public int getHardware() {
        return HARDWARE;
    }

    public int getVersionPreffix() {
        return VERSION_PREFFIX;
    }

    public String getVersion() {
        return "v" + VERSION_PREFFIX + "." +
                HARDWARE + "." +
                FIRMWARE;
    }

    protected int FREE_MEMORY = -1;

    /**
     * Gives "-1 %" while FREE_MEMORY is unset.
     */
    public String getFreeMemory(){ return FREE_MEMORY+" %"; }

    protected int MEMORY_MAP = -1;

    protected Date DATE;

    protected final SimpleDateFormat dateFormat = new SimpleDateFormat();

    /**
     * DATE_FORMAT indexes this array, so values outside 0..2 make the date getters throw
     * ArrayIndexOutOfBoundsException.
     */
    protected String[] DATE_FORMATS =
        {"yyyy-MM-dd","MM/dd/yyyy","dd/MM/yyyy"};

    protected String[] TIME_FORMATS =
        {"HH:mm","hh:mm aa"};

    protected int BATTERY_LEVEL = 0;

    protected int DATE_FORMAT = 0;

    /**
     * This is a code, not an index: 4 means the 24-hour pattern and any other value means the
     * 12-hour pattern.
     */
    protected int TIME_FORMAT = 4;

    protected int LANGUAGE = 0;

    public Date getDate(){ return DATE; }

    public String getDateAsString(){
        // The pattern is applied before the null check, and "Err" is returned while DATE is unset.
        this.dateFormat.applyPattern(DATE_FORMATS[DATE_FORMAT]);
        return (DATE != null)
                ? this.dateFormat.format(DATE) : "Err";
    }

    public String getTimeAsString(){
        this.dateFormat.applyPattern(TIME_FORMATS[getTimeFormatIndex()]);
        return (DATE != null)
                ? this.dateFormat.format(DATE) : "Err";
    }

    public void setDateFormat(int index){
        DATE_FORMAT = index;
    }

    public int getDateFormat(){
        return DATE_FORMAT;
    }

    public String getDateTimePattern(){
        return DATE_FORMATS[DATE_FORMAT] + " " +
            TIME_FORMATS[getTimeFormatIndex()];
    }

    public String getDateFormatPattern(){
        return DATE_FORMATS[DATE_FORMAT];
    }

    public void setTimeFormat(int timeformat){
        TIME_FORMAT = timeformat;
    }

    public int getTimeFormat(){
        return TIME_FORMAT;
    }

    public String getTimeFormatPattern(){
        return TIME_FORMATS[getTimeFormatIndex()];
    }

    public int getTimeFormatIndex(){
        // Example: code 4 gives index 0 ("HH:mm"), and code 3 or any other value gives index 1
        // ("hh:mm aa").
        return TIME_FORMAT != 4 ? 1 : 0;
    }

    public void setTimeFormatIndex(int index){
        // The reverse mapping: index 0 stores code 4, and any other index stores code 3.
        TIME_FORMAT = (index != 0)
            ? 3 : 4;
    }

    public void setLanguage(int lang){
        // Any value up to 2 is accepted, negatives included, and a larger value leaves LANGUAGE
        // unchanged.
        if(lang <= 2)
            LANGUAGE = lang;
    }

    public int getLanguage(){
        return LANGUAGE;
    }

    /**
     * An empty hook that does nothing in this class.
     */
    protected void switchId(int id){}
}
