/*
 * Holds one MD test: the device, test number, date, three indices, report texts and the list of
 * timed measures. Each index uses -1 to mean not set, checked by its has method. addMeasure keeps
 * only samples at 10 seconds or later on 5-second steps. A repeat of the last elapsed time
 * replaces that sample instead of being appended. updateLastMeasure replaces the last sample
 * whatever its time.
 */
package com.soldarix.legacy.MD;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    private final DeviceInfo deviceModel;

    private int testNumber;
    private int id;
    private Date date;
    /**
     * -1 marks an index as absent; hasDai, hasPi and hasSvt test for a value above -1.
     */
    private double dai = -1, pi = -1, svt = -1;
    private ArrayList<Measure> measures = new ArrayList<>();

    private String reportTitle = "", reportDescription = "", reportConclusion = "";

    public TestData(DeviceInfo info) {
        this.deviceModel = info;
    }

    /**
     * The device id is looked up from the model name through DeviceList.
     */
    public TestData(String model, String serialNumber) {
        deviceModel = new DeviceInfo(DeviceList.getIdByModel(model), model, serialNumber);
    }

    public DeviceInfo info() {
        return this.deviceModel;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public int getTestNumber() {
        return this.testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString(String format) {
        return NumberParser.getDateTimeAsString(date, format);
    }

    public void setDai(double dai) {
        this.dai = dai;
    }

    public double getDai() {
        return this.dai;
    }

    public boolean hasDai() {
        return dai > -1;
    }

    public String getDaiAsString() {
        return NumberParser.getIndexAsString(this.dai);
    }

    public void setPi(double pi) {
        this.pi = pi;
    }

    public double getPi() {
        return this.pi;
    }

    public boolean hasPi() {
        return pi > -1;
    }

    public String getPiAsString() {
        return NumberParser.getIndexAsString(this.pi);
    }

    public void setSvt(double svt) {
        this.svt = svt;
    }

    public double getSvt() {
        return this.svt;
    }

    public boolean hasSvt() {
        return svt > -1;
    }

    public String getSvtAsString() {
        return NumberParser.getIndexAsString(this.svt);
    }

    public void addMeasure(Measure measure) {
        // For example, 12 s is dropped and 15 s is kept. If the last stored sample is also at 15
        // s, it is removed first, so only the newest reading for that second remains. Only the
        // last entry is compared, so an earlier duplicate is not detected.
        if(measure.getElapsed() >= 10 && measure.getElapsed() % 5 == 0) {
            if(measures.size() > 0) {
                int last = measures.size() - 1;
                double lastSec = measures.get(last).getElapsed();
                if(measure.getElapsed() == lastSec) {
                    measures.remove(last);
                }
                measures.add(measure);
            }
            else {
                measures.add(measure);
            }
        }
    }

    /**
     * Stores the given list itself in place of the current one.
     */
    public void addMeasume(ArrayList<Measure> measure) {
        this.measures = measure;
    }

    /**
     * On an empty list this just appends.
     */
    public void updateLastMeasure(Measure measure) {
        int size = measures.size();
        if(size > 0) {
            measures.remove(size - 1);
        }
        measures.add(measure);
    }

    public ArrayList<Measure> getMeasure() {
        return this.measures;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public Measure getMeasureAt(int i) {
        return this.measures.get(i);
    }

    /**
     * Returns the first measure with exactly that elapsed second, or null if none matches.
     */
    public Measure getMeasureAtSec(int sec) {
        if(measures == null) {
            return null;
        }
        for(Measure m : measures) {
            if(m.getElapsed() == sec) {
                return m;
            }
        }
        return null;
    }

    /**
     * Throws on an empty list, unlike the EM TestData version, which returns null.
     */
    public Measure getMeasureLast() {
        return measures.get(measures.size() - 1);
    }

    public void setReportTitle(String text) {
        this.reportTitle = text;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportDescription(String text) {
        this.reportDescription = text;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public void setReportConclusion(String text) {
        this.reportConclusion = text;
    }

    public String getReportConclusion() {
        return reportConclusion;
    }
}
