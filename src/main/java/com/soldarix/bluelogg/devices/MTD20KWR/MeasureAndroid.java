/*
 * Plain holder for one saved measurement: a long test number, an int mode and text fields for
 * object, audio path, date, type, distance, rod depth, voltage, result and resistivity, each set
 * and read through a matching accessor. ReportPDF turns each instance into a table row through
 * getAll, whose five values line up with the report's five column headers.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

public class MeasureAndroid {

    //generic
    private long testNumber;
    private int mode;

    /**
     * Every string starts empty rather than null, so toString and getAll give blank cells for
     * unset values; null comes back only if a setter is passed null.
     */
    private String objectName = "", audioPath = "", testDate = "", testType = "", distance, deep, voltage, result, rho;

    public MeasureAndroid(long testNumber) {
        this.testNumber = testNumber;
        this.distance = "";
        this.deep = "";
        this.voltage = "";
        this.result = "";
        this.rho = "";
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        return this.objectName;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return this.audioPath;
    }

    public void setTestNumber(long testNumber) {
        this.testNumber = testNumber;
    }

    public long getTestNumber() {
        return this.testNumber;
    }

    public void setTestDate(String testDate) {
        this.testDate = testDate;
    }

    public String getTestDate() {
        return this.testDate;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public String getTestType() {
        return this.testType;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return this.distance;
    }

    public void setRodDeep(String deep) {
        this.deep = deep;
    }

    public String getRodDeep() {
        return this.deep;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getVoltage() {
        return this.voltage;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return this.result;
    }

    public void setRho(String rho) {
        this.rho = rho;
    }

    public String getRho() {
        return this.rho;
    }

    @Override
    public String toString() {
        // Object name, audio path, voltage and mode are left out; test 7 with only a date D set
        // prints "7 | D |  |  |  |  | ".
        return testNumber + " | " + testDate + " | " + testType + " | " + distance + " | " + deep + " | " + result + " | " + rho;
    }

    public String[] getAll() {
        // The order is date, type, distance, result, resistivity; rod depth and voltage are not
        // included, and a new array is built on each call.
        String[] strings = {testDate, testType, distance, result, rho};
        return strings;
    }
}
