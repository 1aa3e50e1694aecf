/*
 * Groups the measures of one tested object with its name, its own id, a report id and the
 * DeviceInfo passed to the constructor. Measures are appended in order, and getMeasureLast returns
 * the most recently added one.
 */
package com.soldarix.legacy.TM;

import com.soldarix.DeviceInfo;

import java.util.ArrayList;

public class TestData {

    /**
     * Both ids stay -1 until they are set.
     */
    private int id = -1;

    private int reportId = -1;

    private String objectName;

    private ArrayList<Measure> measureList = new ArrayList<>();

    private DeviceInfo deviceInfo;

    public TestData(DeviceInfo deviceInfo){
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo info(){
        return deviceInfo;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public int getReportId() {
        return reportId;
    }

    public String getName() {
        return objectName;
    }

    public void setName(String objectName) {
        this.objectName = objectName;
    }

    public void addMeasure(Measure measure){
        // A null measure is ignored rather than stored.
        if (measure != null)
            measureList.add(measure);
    }

    public void addMeasure(ArrayList<Measure> measureArray){
        // Replaces the whole list instead of appending to it, and keeps the caller's list object,
        // so later changes to that list show up here.
        if (measureArray != null)
            measureList = measureArray;
    }

    public ArrayList<Measure> getMeasureAll(){
        // Returns the live list, not a copy.
        return measureList;
    }

    public Measure getMeasureLast(){
        // Returns null when no measure has been added.
        if (measureList != null && measureList.size() > 0){
            return measureList.get(measureList.size()-1);
        }
        return null;
    }
}
