/*
 * Holds one stored test session: device identity, header fields, a measurement list, PI and SVT
 * values, pass/fail bits, report text and GPS coordinates. Protocol.Parse's memory-block parsers
 * fill the header, result, PI, SVT and pass/fail parts. addMeasure keeps only samples whose
 * elapsed value is a multiple of 5 from 10 upward. setTestResult must run before the status and
 * pass/fail getters, because they index the bit array it builds.
 */
package com.soldarix.modbus.HPXXKV;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

/**
 * Class serve to store info
 * from testing session
 */

public class TestData {

    /**
     * Status values for a measurement, where OK is zero and the others are distinct single bits.
     */
    public static final int STATS_OK = 0x00;       // 0
    public static final int STATS_WAIT = 0x01;     // 1
    public static final int STATS_OVERRANGE = 0x02;// 2
    public static final int STATS_INVALID = 0x04;  // 4
    public static final int ID_PI = 0x01;
    public static final int ID_SVT = 0x02;

    private final DeviceInfo deviceInfo;
    private int id;

    private int testNumber;
    private Date date;

    private int testResult;           // 000000xx
    /**
     * Stays null until setTestResult runs; getStatusSpark, getStatusOvercurrent and
     * getPassFailResult index it and throw NullPointerException before then.
     */
    private boolean[] PASS_FAIL_RESULT; // from hex to bit array

    private ArrayList<Measure> measures = new ArrayList<>();
    // header below ---------------
    private int mode;
    // end header -----------------
    // polarity data
    private double pi = -1;
    /**
     * PI and SVT stay at -1 until they are set from their memory blocks.
     */
    private double svt = -1;

    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    private double GpsLatitude = 0;
    private double GpsAltitude = 0;
    private double GpsLongitude = 0;
    private double GpsAcuraccy = 0;

    //--------------------------- CONSTRUCTOR ---------------------------

    public TestData(DeviceInfo info) {
        deviceInfo = info;
    }

    /**
     * Builds the DeviceInfo from the id that DeviceList maps the model to.
     */
    public TestData(String model, String serial) {
        int idAspect = DeviceList.getIdByModel(model);
        deviceInfo = new DeviceInfo(idAspect, model, serial);
    }

    //--------------------------- INPUT/OUTPUT --------------------------------

    public void setTestResult(int result) {
        testResult = result;
        PASS_FAIL_RESULT = MUtils.intToBitArray(testResult);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTestNumber(int number) {
        testNumber = number;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Keeps only samples with elapsed of at least 10 that fall on a multiple of 5, and a sample
     * matching the last stored elapsed replaces it. For example, 10 is added, a second 10 replaces
     * it, 12 is dropped and 15 is appended. Only the last entry is compared.
     */
    public void addMeasure(Measure measure) {

        if (measure.getElapsed() < 10) {
            return;
        }

        if (measure.getElapsed() % 5 == 0) {
            if (measures.size() > 0) {
                int last = measures.size() - 1;
                int elapsed = measures.get(last).getElapsed();
                if (measure.getElapsed() == elapsed) {
                    measures.remove(last);
                }
                measures.add(measure); // add or replace
            } else {
                measures.add(measure);
            }
        }
    }

    /**
     * Replaces the list reference with the caller's list, so later changes by either side are
     * shared and no filtering applies.
     */
    public void addMeasure(ArrayList<Measure> newMeasures) {
        measures = newMeasures;
    }

    public void setPI(double pi) {
        this.pi = pi;
    }

    public void setSVT(double svt) {
        this.svt = svt;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setReportTitle(String title) {
        this.reportTitle = title;
    }

    public void setReportDescription(String desc) {
        this.reportDescription = desc;
    }

    public void setReportConclusion(String conclusion) {
        this.reportConclusion = conclusion;
    }

    public void setGpsLatitude(double gpsLatitude) {
        this.GpsLatitude = gpsLatitude;
    }

    public void setGpsAltitude(double gpsLocate) {
        this.GpsAltitude = gpsLocate;
    }

    public void setGpsLongitude(double gpsLongitude) {
        this.GpsLongitude = gpsLongitude;
    }

    public void setGpsAcuraccy(double gpsAcuraccy) {
        this.GpsAcuraccy = gpsAcuraccy;
    }

    //--------------------------- GETTER --------------------------------------

    public int getId() {
        return id;
    }

    public DeviceInfo info() {
        return deviceInfo;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getTestNumberAsString() {
        return testNumber + "";
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString(String format) {
        return NumberParser.getDateTimeAsString(date, format);
    }

    /**
     * Throws IndexOutOfBoundsException when no measure has been stored.
     */
    public Measure getMeasureLast() {
        return measures.get(measures.size() - 1);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<Measure> getMeasure() {
        return measures;
    }

    public double getPI() {
        return pi;
    }

    public String getPIAsString() {
        return NumberParser.getIndexAsString(pi);
    }

    public double getSVT() {
        return svt;
    }

    public String getSVTAsString() {
        return NumberParser.getIndexAsString(svt);
    }

    public int getMode() {
        return mode;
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
        return PASS_FAIL_RESULT[0];
    }

    public boolean getStatusOvercurrent() {
        return PASS_FAIL_RESULT[1];
    }

    /**
     * Indexes 2 and 3 both set give 3, only 2 gives 1, only 3 gives 2, and neither gives 0.
     */
    public int getPassFailResult() {

        if (PASS_FAIL_RESULT[2] && PASS_FAIL_RESULT[3]) {
            return 3;
        } else if (PASS_FAIL_RESULT[2]) {
            return 1;
        } else if (PASS_FAIL_RESULT[3]) {
            return 2;
        } else {
            return 0;
        }
    }

    public int getTestResult() {
        return testResult;
    }

    /**
     * Replaces the last entry, or appends when the list is empty, without the elapsed filter that
     * addMeasure applies.
     */
    public void updateLastMeasume(Measure measure) {
        int size = measures.size();
        if (size > 0) {
            measures.remove(size - 1);
        }
        measures.add(measure);
    }

}
