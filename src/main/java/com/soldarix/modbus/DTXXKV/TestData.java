/*
 * Holds one stored test record: device identity, test number, date, glove data, report texts, GPS
 * fix, a filtered list of Measure samples and a result code that is also kept as a bit array.
 * Setters fill it field by field. addMeasure admits only samples whose elapsed total is at least
 * 10 and a multiple of 5, and collapses a repeat of the last elapsed value. setTestResult must run
 * before any status getter, because those getters read the bit array it builds.
 */
package com.soldarix.modbus.DTXXKV;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    /**
     * Codes returned by getPassFailResult; it can also return 3, the sum of WAIT and OVERRANGE,
     * when both bits are set.
     */
    public static final int STATS_OK = 0;
    public static final int STATS_WAIT = 1;
    public static final int STATS_OVERRANGE = 2;
    public static final int STATS_INVALID = 4;

    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";
    private String gloveSerial = "";

    /**
     * -1 marks id and the int fields below as not yet set.
     */
    private long id = -1;
    private int testNumber = -1;
    private int gloveClass = -1;
    private int testResult = -1;
    private int standardId = -1;
    private int testMode = -1;

    private Date date;
    private ArrayList<Measure> measures = new ArrayList<Measure>();
    private boolean isIncomplete = false;
    /**
     * Bits of testResult from MUtils.intToBitArray, padded to at least five entries; null until
     * setTestResult is called.
     */
    private boolean[] PASS_FAIL_RESULT;

    private double GpsLatitude = 0.0;
    private double GpsAltitude = 0.0;
    private double GpsLongitude = 0.0;
    private double GpsAcuraccy = 0.0;

    private final DeviceInfo deviceInfo;

    public TestData(DeviceInfo device) {

        this.deviceInfo = device;
    }

    /**
     * Builds its own DeviceInfo, taking the id from DeviceList.getIdByModel for the given model.
     */
    public TestData(String model, String serialNumber) {

        deviceInfo = new DeviceInfo(
                DeviceList.getIdByModel(model), model, serialNumber);
    }

    public void isIncomplete(boolean isIncomplete) {
        this.isIncomplete = isIncomplete;
    }

    public void setGloveSerial(String gloveSerial) {
        this.gloveSerial = gloveSerial;
    }

    public void setTestResult(int testResult) {

        this.testResult = testResult;
        PASS_FAIL_RESULT =  MUtils.intToBitArray(testResult);

        // pad to at least 5 status bits
        if (PASS_FAIL_RESULT.length < 5) {
            // Missing high entries stay false, so a result with fewer bits reads as those flags
            // cleared; getPassFailResult indexes up to 4 and relies on this.
            boolean[] padded = new boolean[5];
            for (int i = 0; i < PASS_FAIL_RESULT.length; i++) {
                padded[i] = PASS_FAIL_RESULT[i];
            }
            PASS_FAIL_RESULT = padded;
        }
    }

    public void setID(long id) {
        this.id = id;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void addMeasure(Measure measure) {

        // Samples are kept only at elapsed totals of 10, 15, 20 and so on: 12 or 5 is dropped, 15
        // is kept.
        int block = measure.getElapsedTotal();
        if (block >= 10 && block % 5 == 0) {

            if (measures.size() > 0) {

                int lastIdx = measures.size() - 1;

                int elapsedLast = measures.get(lastIdx).getElapsedTotal();
                // Only the last entry is compared, so a second sample at the same elapsed total
                // replaces the first (15 then 15 keeps the newer), while an earlier out-of-order
                // value is appended.
                if (measure.getElapsedTotal() == elapsedLast) {
                    measures.remove(lastIdx);
                }
                measures.add(measure);
            }
            else {
                measures.add(measure);
            }
        }
    }

    /**
     * Replaces the list with the caller's own instance and skips the elapsed-total filter; later
     * changes through either reference are seen by both.
     */
    public void addMeasure(ArrayList<Measure> measures) {
        this.measures = measures;
    }

    public void setTestMode(int testMode) {
        this.testMode = testMode;
    }

    public void setStandardId(int stdId) {
        this.standardId = stdId;
    }

    public void setGloveClass(int gloveClass) {
        this.gloveClass = gloveClass;
    }

    public void setReportTitle(String text) {
        this.reportTitle = text;
    }

    public void setReportDescription(String text) {
        this.reportDescription = text;
    }

    public void setReportConclusion(String text) {
        this.reportConclusion = text;
    }

    public void setGpsLatitude(double latitude) {
        this.GpsLatitude = latitude;
    }

    public void setGpsAltitude(double altitude) {
        this.GpsAltitude = altitude;
    }

    public void setGpsLongitude(double longitude) {
        this.GpsLongitude = longitude;
    }

    public void setGpsAcuraccy(double accuracy) {
        this.GpsAcuraccy = accuracy;
    }

    public DeviceInfo info() {
        return deviceInfo;
    }

    public boolean isComplete() {
        return !isIncomplete;
    }

    public boolean isIncomplete() {
        return isIncomplete;
    }

    public long getID() {
        return id;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getTestNumberAsString() {
        return "" + testNumber;
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString(String datePattern) {
        return NumberParser.getDateTimeAsString(date, datePattern);
    }

    public Measure getMeasureAt(int idx) {
        return measures.get(idx);
    }

    public Measure getMeasureLast() {
        // Throws IndexOutOfBoundsException on an empty list.
        return measures.get(measures.size() - 1);
    }

    public ArrayList<Measure> getMeasures() {
        // Returns the live list, not a copy.
        return measures;
    }

    public int getTestMode() {
        return testMode;
    }

    public int getStandardId() {
        return standardId;
    }

    public int getGloveClass() {
        return gloveClass;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public String getReportConclusion() {
        return reportConclusion;
    }

    public double getGpsLatitude() {
        return GpsLatitude;
    }

    public double getGpsAltitude() {
        return GpsAltitude;
    }

    public double getGpsLongitude() {
        return GpsLongitude;
    }

    public double getGpsAcuraccy() {
        return GpsAcuraccy;
    }

    public boolean getStatusSpark() {
        // Both status getters need setTestResult to have run; before that PASS_FAIL_RESULT is
        // null.
        return PASS_FAIL_RESULT[0];
    }

    public boolean getStatusOvercurrent() {
        return PASS_FAIL_RESULT[1];
    }

    public int getPassFailResult() {

        int result = STATS_OK;

        // Bit 4 takes priority over the rest, so with bits 2, 3 and 4 all set the result is
        // STATS_INVALID. Bits 2 and 3 together give 3, bit 2 alone gives STATS_WAIT, bit 3 alone
        // gives STATS_OVERRANGE, and none of them gives STATS_OK; bits 0 and 1 play no part.
        if (PASS_FAIL_RESULT[4]) {
            result = STATS_INVALID;
        }
        else if (PASS_FAIL_RESULT[2] && PASS_FAIL_RESULT[3]) {
            result = 3;
        }
        else if (PASS_FAIL_RESULT[2]) {
            result = STATS_WAIT;
        }
        else if (PASS_FAIL_RESULT[3]) {
            result = STATS_OVERRANGE;
        }
        return result;
    }

    public int getTestResult() {

        return testResult;
    }

    public String getGloveSerial() {
        return gloveSerial;
    }

    public void updateLastMeasument(Measure measure) {

        // On an empty list nothing is removed and the measure becomes the first entry; otherwise
        // it replaces the last one, without the filtering addMeasure applies.
        int idx = measures.size();
        if (idx > 0) {
            measures.remove(idx - 1);
        }
        measures.add(measure);
    }
}
