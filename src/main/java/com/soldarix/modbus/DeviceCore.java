/*
 * Holds the state of a device model that observers can watch: its DeviceInfo, a communication
 * interface, an auto-connect flag, battery level, free memory, the device date and the settings
 * for date format, time format and language. The date and time getters apply a pattern to one
 * shared SimpleDateFormat and then format DATE, returning "Err" while DATE is null. TIME_FORMAT
 * stores a raw code, and getTimeFormatIndex turns it into an index into TIME_FORMATS.
 */
package com.soldarix.modbus;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;

public class DeviceCore extends Observable {

    /**
     * applyPattern and format run as two separate steps on this shared formatter, so concurrent
     * calls can apply each other's pattern.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat();

    /**
     * DATE_FORMAT indexes this array, and an index outside 0..2 throws
     * ArrayIndexOutOfBoundsException in the getters.
     */
    protected String[] DATE_FORMATS =
        {"yyyy-MM-dd","MM/dd/yyyy","dd/MM/yyyy"};

    protected String[] TIME_FORMATS =
        {"HH:mm","hh:mm aa"};

    protected int BATTERY_LEVEL = 0;

    protected int DATE_FORMAT = 0;

    /**
     * 4 selects the 24-hour pattern and any other code selects the 12-hour pattern.
     */
    protected int TIME_FORMAT = 4;

    protected int LANGUAGE = 0;

    protected int FREE_MEMORY = -1;

    public String getFreeMemory(){ return FREE_MEMORY+" %"; }

    private boolean AUTO_CONN_ENABLED;

    protected CommInterface comm;

    /**
     * Only stores the flag, and nothing in this class reads it.
     */
    public void setAutoConn(boolean autoConn){
        AUTO_CONN_ENABLED = autoConn;
    }

    public boolean getAutoConn(){
        return AUTO_CONN_ENABLED;
    }

    protected DeviceInfo deviceInfo;

    protected Date DATE;

    public DeviceCore(DeviceInfo deviceInfo){
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo info(){
        return deviceInfo;
    }

    public int getBatteryLevel(){ return BATTERY_LEVEL; }

    public Date getDate(){ return DATE; }

    public String getDateAsString(){
        this.dateFormat.applyPattern(DATE_FORMATS[DATE_FORMAT]);
        // Returns "Err" instead of throwing when DATE is unset.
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

    public String getDateFormatPattern(){
        return DATE_FORMATS[DATE_FORMAT];
    }

    public String getDateTimeFormatPattern(){
        // Example: DATE_FORMAT 2 with TIME_FORMAT 3 gives "dd/MM/yyyy hh:mm aa".
        return DATE_FORMATS[DATE_FORMAT] + " " +
            TIME_FORMATS[getTimeFormatIndex()];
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
        // Code 4 maps to index 0 and every other code maps to index 1.
        return TIME_FORMAT != 4 ? 1 : 0;
    }

    public void setTimeFormatIndex(int index){
        // Index 0 stores code 4, and any nonzero index stores code 3.
        TIME_FORMAT = (index != 0)
            ? 3 : 4;
    }

    public void setLanguage(int lang){
        // Stores any value without a range check.
        LANGUAGE = lang;
    }

    public int getLanguage(){
        return LANGUAGE;
    }

    /**
     * An empty hook with no behaviour in this class.
     */
    protected void switchId(int id){}
}
