/*
 * Holds one test measurement as text values tied to a fixed test number, filled through setters
 * after construction. Every text field starts as an empty string, not null, so toString and getAll
 * give blanks for unset values. getAll returns six values in the same order as toString, which
 * ReportPDF draws as one table row under its six column headings.
 */
package com.soldarix.bluelogg.devices.EM4050;

public class MeasureAndroid {

    /**
     * The only value fixed at construction; the others can change later.
     */
    private final int testNumber;
    private String objectName = "";
    private String audioPath = "";
    private String testDate = "";
    private String testType = "";
    private String distance = "";
    private String frequency = "";
    private String voltage = "";
    private String result = "";

    public MeasureAndroid(int testNumber) {
        this.testNumber = testNumber;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }
    
    public int getTestNumber() {
        return testNumber;
    }

    public void setTestDate(String _testDate) {
        this.testDate = _testDate;
    }

    public String getTestDate() {
        return testDate;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public String getTestType() {
        return testType;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }

    public void setFrequency(String freq) {
        this.frequency = freq;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Object name, audio path and voltage are left out. Example: test 3 with date "d", type
        // "t" and the rest unset gives "3 | d | t |  |  | ".
        return testNumber + " | " + testDate + " | " + testType + " | " + distance + " | " + frequency + " | " + result;
    }

    public String[] getAll() {
        // Appending "" turns the number into text, so 7 becomes "7". The order must stay in step
        // with the six column widths and headers in ReportPDF.
        return new String[]{testNumber + "", testDate, testType, distance, frequency, result};
    }

}
