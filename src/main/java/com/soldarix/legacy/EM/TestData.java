/*
 * Groups the EM measurements taken for one named object, together with the device that produced
 * them. The record id and report id stay -1 until set. Single measures are appended, null ones
 * ignored, while the list overload replaces the stored list with the one passed in.
 */
package com.soldarix.legacy.EM;

import com.soldarix.DeviceInfo;

import java.util.ArrayList;

public class TestData {

    private int id = -1;
    private int reportId = -1;

    private String objectName;

    private DeviceInfo deviceInfo;
    private ArrayList<Measure> measureList = new ArrayList<Measure>();

    public TestData(DeviceInfo info) {
        this.deviceInfo = info;
    }

    public DeviceInfo info() {
        return deviceInfo;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setReportId(int reportId){
        this.reportId = reportId;
    }

    public int getReportId(){
        return this.reportId;
    }

    public String getName() {
        return objectName;
    }

    public void setName(String name) {
        this.objectName = name;
    }

    public void addMeasure(Measure measure) {
        if(measure != null) {
            measureList.add(measure);
        }
    }

    public void addMeasure(ArrayList<Measure> measureArray) {
        if(measureArray != null) {
            measureList = measureArray;
        }
    }

    /**
     * Returns the live list, so callers' changes affect this object.
     */
    public ArrayList<Measure> getMeasureAll() {
        return measureList;
    }

    /**
     * Returns null when the list is empty.
     */
    public Measure getMeasureLast() {
        if(measureList != null && measureList.size() > 0) {
            int size = measureList.size();
            return measureList.get(size - 1);
        }
        return null;
    }
}
