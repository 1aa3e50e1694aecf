/*
 * Holds one test: its settings (mode, timer, two flags), a timestamp and an ordered list of
 * measurements. RecordData sets the date and time formats and the firmware from its own values.
 * testId and mode start at -1, and the formats start at the same defaults RecordData uses.
 */
package com.soldarix.modbus.MPKXX5R;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    private int testId, dateFormat, timeFormat, firmware;

    private int mode, timer;
    private Date date;
    private int testNumber;

    private boolean timerEnabled, bsgEnabled;
    private ArrayList<Measurement> measurements;

    public TestData() {
        this.testId = -1;

        this.mode = -1;
        this.dateFormat = 0;
        this.timeFormat = 4;
        this.firmware = 0;

        this.measurements = new ArrayList<>();
    }

    public void setDateTimeFormat(int dateFormat, int timeFormat) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }
    public int getDateFormat() {
        return dateFormat;
    }
    public int getTimeFormat() {
        return timeFormat;
    }
    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }
    public int getTestId() {
        return testId;
    }

    public Date getDate() {
        return date;
    }
    /**
     * Formats the stored date with whatever date and time formats were last set through
     * setDateTimeFormat.
     */
    public String getDateAsString() {
        return FormatData.getDateFormatted(this.date, this.dateFormat, this.timeFormat);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }
    public int getTimer() {
        return timer;
    }

    /**
     * Appends a seconds suffix to the raw value, so a timer of 30 renders as "30 s".
     */
    public String getTimerAsString() {
        return "" + timer + " s";
    }


    public void setTimer(int timer) {
        this.timer = timer;
    }

    public ArrayList<Measurement> getMeasurements() {
        return measurements;
    }

    /**
     * Callers must make sure at least one measurement exists. On an empty list the index is -1,
     * and ArrayList.get throws IndexOutOfBoundsException.
     */
    public Measurement getLastMeasurement() {
        int lastIndex = measurements.size();
        return measurements.get((lastIndex - 1));
    }

    /**
     * A null argument leaves the existing list in place. A non-null list is adopted by reference,
     * not copied.
     */
    public void setMeasurements(ArrayList<Measurement> measurements) {
        if(measurements != null) {
            this.measurements = measurements;
        }
    }

    public void addMeasurement(Measurement measurement) {
        measurements.add(measurement);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public boolean isBsgEnabled() {
        return bsgEnabled;
    }

    public void setBsgEnabled(boolean bsgEnabled) {
        this.bsgEnabled = bsgEnabled;
    }

}
