/*
 * Holds the last known state of an instrument: mode, battery, free memory, status bits, clock,
 * date and time format codes and the auto-connection flag. Every member is a plain getter or
 * setter with no checks, except that the status lookup supplies an empty bit array.
 */
package com.soldarix.modbus.TM25R;

import java.util.Date;

public class Device {
    private Date date;
    /**
     * The mode starts as ST_TEST_RUNNING, which is 0.
     */
    private int mode = ST_TEST_RUNNING, battery = 0, FREE_MEM = 0;
    /**
     * -1 means no format code has been received yet.
     */
    private int DATE_FORMAT = -1, TIME_FORMAT = -1;
    private boolean[] status;
    private long dateDiff = 0;
    private boolean AUTO_CONN = false;

    //Running situations
    public static final int ST_TEST_RUNNING = 0;        //Measurement in progress
    public static final int ST_CHECK_POLE = 1;          //Pole identification
    public static final int ST_PRINTER = 2;             //Printing
    public static final int ST_READY_TO_PRINT = 3;
    public static final int ST_IS_IMPEDANCE = 13;

    public void setFreeMemory(int num) { FREE_MEM = num; }
    public int getFreeMemory() { return FREE_MEM; }

    public void setAutoConnection(boolean autoCon) { AUTO_CONN = autoCon; }
    public boolean getAutoConnection() { return AUTO_CONN; }

    public void setStatus(boolean[] status) { this.status = status; }
    /**
     * With no status set, 16 false bits are created on first lookup, so any position from 0 to 15
     * reads false; a position outside the array throws.
     */
    public boolean getStatus(int position) {
        if(status == null)
            status = new boolean[16];
        return status[position];
    }

    public void setMode(int mode) { this.mode = mode; }
    public int getMode() { return mode; }

    public void setBattery(int value) { battery = value; }
    public int getBattery() { return battery; }

    public void setDate(Date date) { this.date = date; }
    public Date getDate() { return date; }

    public int getDateFormat() { return DATE_FORMAT; }
    public int getTimeFormat() { return TIME_FORMAT; }
    public void setDateFormat(int format) { DATE_FORMAT = format; }
    public void setTimeFormat(int format) { TIME_FORMAT = format; }
}
