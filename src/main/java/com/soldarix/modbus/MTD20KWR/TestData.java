/*
 * Groups the measurements taken for one named object with the device information they came from
 * and their record and report ids, where -1 means no id has been assigned yet.
 */
package com.soldarix.modbus.MTD20KWR;

import com.soldarix.DeviceInfo;

import java.util.ArrayList;

public class TestData {
    private final DeviceInfo deviceInfo;
    private int id = -1;
    private int reportId = -1;
    private String objectName;
    private ArrayList<Measure> measureList = new ArrayList<>();

    public TestData(DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; }
    public DeviceInfo info() { return this.deviceInfo; }
    public void setId(int id) { this.id = id; }
    public int getId() { return this.id; }
    public void setReportId(int reportId) { this.reportId = reportId; }
    public int getReportId() { return this.reportId; }
    public String getName() { return objectName; }
    public void setName(String name) { this.objectName = name; }
    public void addMeasure(Measure measure) { if(measure != null) measureList.add(measure); }
    /**
     * Replaces the whole list instead of appending, and keeps the given list by reference; null is
     * ignored.
     */
    public void addMeasure(ArrayList<Measure> measures) { if(measures != null) this.measureList = measures; }
    public ArrayList<Measure> getMeasureAll() { return this.measureList; }
    /**
     * Returns null when the list is empty.
     */
    public Measure getMeasureLast() {
        Measure result = null;
        if(measureList != null &&  !measureList.isEmpty()) {
            int idx = measureList.size() - 1;
            result = measureList.get(idx);
        }
        return result;
    }
}
