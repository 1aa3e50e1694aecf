/*
 * Collects one recorded test for a device: its number, its date, the report texts and an ordered
 * list of Measure readings. The device is fixed at construction, either passed in or built from a
 * model name whose ID comes from DeviceList. addMeasure appends readings as they arrive. When two
 * consecutive readings share an elapsed time, only the newer one is kept. The report strings start
 * empty rather than null.
 */
package com.soldarix.legacy.MPKXX3x;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    private final DeviceInfo deviceModel;

    private int id;
    private int testNumber;
    private Date date;
    private ArrayList<Measure> measures;
    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    public TestData(DeviceInfo deviceModel) {
        this.measures = new ArrayList<Measure>();
        this.deviceModel = deviceModel;
    }

    public TestData(String modelName, String serialNumber) {
        this.measures = new ArrayList<Measure>();
        // The device ID is looked up from the model name; the serial number is stored as given.
        this.deviceModel = new DeviceInfo(DeviceList.getIdByModel(modelName), modelName, serialNumber);
    }

    public DeviceInfo info() {
        return deviceModel;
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

    public String getDateAsString(String pattern) {
        return NumberParser.getDateTimeAsString(date, pattern);
    }

    public void addMeasure(Measure m) {
        // Only the last entry is checked: readings at 10, 20, 20 leave [10, 20] holding the newer
        // 20, but 10, 20, 10 keeps all three.
        if (measures.size() > 0) {
            int iLast = measures.size() - 1;
            Measure cLast = measures.get(iLast);
            if (m.getElapsed() == cLast.getElapsed()) {
                measures.remove(iLast);
            }
            measures.add(m);
        } else {
            measures.add(m);
        }
    }
    
    public void addMeasume(ArrayList<Measure> list) {
        // Replaces the whole list with the caller's list object rather than appending, so later
        // addMeasure calls change that same object.
        this.measures = list;
    }
    
    public void updateLastMeasure(Measure m) {
        // Unlike addMeasure, this drops the last entry whatever its elapsed time; on an empty list
        // it only adds.
        int iLast = measures.size();
        if (iLast > 0) {
            measures.remove(iLast - 1);
        }
        measures.add(m);
    }

    public ArrayList<Measure> getMeasure() {
        // Returns the live list, so changes made through it affect this test.
        return measures;
    }

    public Measure getMeasureAt(int index) {
        return measures.get(index);
    }

    public Measure getMeasureLast() {
        // Throws IndexOutOfBoundsException when no reading has been added.
        return measures.get(measures.size() - 1);
    }

    /**
     * @param reportTitle the reportTitle to set
     */
    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    /**
     * @return the reportTitle
     */
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * @param reportDescription the reportDescription to set
     */
    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    /**
     * @return the reportDescription
     */
    public String getReportDescription() {
        return reportDescription;
    }

    /**
     * @param reportConclusion the reportConclusion to set
     */
    public void setReportConclusion(String reportConclusion) {
        this.reportConclusion = reportConclusion;
    }

    /**
     * @return the reportConclusion
     */
    public String getReportConclusion() {
        return reportConclusion;
    }
}
