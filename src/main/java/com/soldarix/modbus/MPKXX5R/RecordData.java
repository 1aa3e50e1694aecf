/*
 * Holds one record: device identity, a GPS fix, report texts and an ordered list of TestData. The
 * last element of that list is the current test, and setDate, setMode, setTimerEnabled,
 * setBsgEnabled, setTimer and saveMeasurement all write into it. Each of those calls does nothing
 * until newTestData or addTestData has added a test. The record's date and time formats and its
 * device firmware are pushed into every TestData when it is added, when the list is replaced, and
 * when setDateTimeFormat runs, so each test formats dates the same way as its record.
 */
package com.soldarix.modbus.MPKXX5R;

import java.util.ArrayList;
import java.util.Date;

public class RecordData {

    /**
     * Starts at -1 from the constructor and keeps that value until setRecordId is called.
     */
    private int recordId;
    private int dateFormat;
    private int timeFormat;
    private Date lastChanged;

    private double longitude, latitude, altitude, accuracy;
    private String recordName, deviceModel, deviceSerial;
    private int deviceId, deviceVersionPreffix, deviceHardware, deviceFirmware;

    private String reportTitle, reportDescription, reportConclusion;
    private ArrayList<TestData> testDatas;

    public RecordData() {
        this.reportTitle = "";
        this.reportDescription = "";
        this.reportConclusion = "";
        this.recordId = -1;

        // These defaults match the ones in TestData's constructor, so a test gets the same formats
        // whether or not the record has pushed them yet.
        this.dateFormat = 0;
        this.timeFormat = 4;

        this.longitude = 0;
        this.latitude = 0;
        this.altitude = 0;
        this.accuracy = 0;

        this.testDatas = new ArrayList<>();

    }

    public void setDateTimeFormat(int dateFormat, int timeFormat) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        // Firmware is re-pushed here as well, so a value set through setDeviceFirmware reaches
        // tests already in the list only when this method or setTestDatas runs afterwards.
        if(testDatas != null && testDatas.size() > 0) {
            for(TestData testData : testDatas) {
                testData.setDateTimeFormat(dateFormat, timeFormat);
                testData.setFirmware(deviceFirmware);
            }
        }
    }

    public int getDateFormat() {
        return dateFormat;
    }
    public int getTimeFormat() {
        return timeFormat;
    }

    public void setLastChanged(Date lastChanged) {
        this.lastChanged = lastChanged;
    }
    public Date getLastChanged() {
        return this.lastChanged;
    }
    public String getLastChangedAsString() { return FormatData.getDateFormatted(this.lastChanged, this.dateFormat, this.timeFormat); }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
    public int getRecordId() {
        return this.recordId;
    }

    public void setGps(double longitude, double latitude, double altitude, double accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }
    public void setGpsLongitude(double longitude) {
        this.longitude = longitude;
    }
    public void setGpsLatitude(double latitude) {
        this.latitude = latitude;
    }
    public void setGpsAltitude(double altitude) {
        this.altitude = altitude;
    }
    public void setGpsAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getGpsLongitude() {
        return longitude;
    }
    public double getGpsLatitude() {
        return latitude;
    }
    /**
     * An accuracy of exactly 0.0 counts as no fix: all four AsString getters then return an empty
     * string. A latitude of 0.0 with accuracy 5.0 still prints as "0.0".
     */
    public String getGpsLongitudeAsString() {
        return accuracy != 0.0 ? longitude + "" : "";
    }
    public String getGpsLatitudeAsString() {
        return accuracy != 0.0 ? latitude + "" : "";
    }
    public double getGpsAltitude() {
        return altitude;
    }
    public double getGpsAccuracy() {
        return accuracy;
    }
    public String getGpsAltitudeAsString() {
        return accuracy != 0.0 ? String.format("%.1f m", altitude) : "";
    }
    public String getGpsAccuracyAsString() {
        // Uses the plus-minus sign and one decimal, so an accuracy of 4.0 renders as "± 4.0 m"
        // under a locale that uses a dot as the decimal separator.
        return accuracy != 0.0 ? String.format("\u00B1 %.1f m", accuracy) : "";
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceVersionPreffix() {
        return deviceVersionPreffix;
    }

    public void setDeviceVersionPreffix(int deviceVersionPreffix) {
        this.deviceVersionPreffix = deviceVersionPreffix;
    }

    public int getDeviceHardware() {
        return deviceHardware;
    }

    public void setDeviceHardware(int deviceHardware) {
        this.deviceHardware = deviceHardware;
    }

    public int getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(int deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    /**
     * Returns the live list rather than a copy, so elements added through it skip the format and
     * firmware push that addTestData does.
     */
    public ArrayList<TestData> getTestDatas() {
        return testDatas;
    }

    /**
     * Returns null when the list is empty. For a list of three tests, size 3 gives index 2.
     */
    public TestData getLatstTestData() {
        if(testDatas != null && testDatas.size() > 0) {
            int lastIndex = testDatas.size();
            return testDatas.get((lastIndex - 1));
        }
        return null;
    }

    /**
     * A null argument is ignored and the current list is kept. Otherwise the given list is adopted
     * by reference and every element receives this record's formats and firmware.
     */
    public void setTestDatas(ArrayList<TestData> testDatas) {
        if(testDatas != null) {
            this.testDatas = testDatas;
            for(TestData testData : testDatas) {
                testData.setDateTimeFormat(this.dateFormat, this.timeFormat);
                testData.setFirmware(this.deviceFirmware);
            }
        }
    }

    /**
     * Returns -1 when no test exists; otherwise it returns the test number of the current (last)
     * test.
     */
    public int getLastTestNumber() {
        int size = testDatas.size();
        if(size > 0) {
            return testDatas.get((size - 1)).getTestNumber();
        }
        return -1;
    }

    /**
     * The argument is dereferenced before it is added, so it must not be null. It is configured
     * first so that it is already formatted when it becomes the current test.
     */
    public void addTestData(TestData testData) {
        testData.setDateTimeFormat(this.dateFormat, this.timeFormat);
        testData.setFirmware(this.deviceFirmware);
        testDatas.add(testData);
    }

    /**
     * The created test goes to the end of the list, so it becomes the target of the setters and of
     * saveMeasurement below.
     */
    public void newTestData(int testNumber) {
        TestData testData = new TestData();
        testData.setTestNumber(testNumber);
        testData.setDateTimeFormat(this.dateFormat, this.timeFormat);
        testData.setFirmware(this.deviceFirmware);
        testDatas.add(testData);
    }

    public void setDate(Date date) {
        int size = testDatas.size();
        if(size > 0) {
            testDatas.get((size - 1)).setDate(date);
        }
    }

    public Date getLastTestDate() {
        int size = testDatas.size();
        if(size > 0) {
            return testDatas.get((size - 1)).getDate();
        }
        return null;
    }

    public void setMode(int mode) {
        int size = testDatas.size();
        if(size > 0) {
            testDatas.get((size - 1)).setMode(mode);
        }
    }

    public void setTimerEnabled(boolean timerEnabled) {
        int size = testDatas.size();
        if(size > 0) {
            testDatas.get((size - 1)).setTimerEnabled(timerEnabled);
        }
    }

    public void setBsgEnabled(boolean bsgEnabled) {
        int size = testDatas.size();
        if(size > 0) {
            testDatas.get((size - 1)).setBsgEnabled(bsgEnabled);
        }
    }

    public void setTimer(int timer) {
        int size = testDatas.size();
        if(size > 0) {
            testDatas.get((size - 1)).setTimer(timer);
        }
    }

    /**
     * The measurement is appended to the current test. If no test has been added yet, it is
     * silently dropped.
     */
    public void saveMeasurement(Measurement measurement) {
        int size = testDatas.size();
        if(size > 0) {
            testDatas.get((size - 1)).addMeasurement(measurement);
        }
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    public String getReportConclusion() {
        return reportConclusion;
    }

    public void setReportConclusion(String reportConclusion) {
        this.reportConclusion = reportConclusion;
    }

}
