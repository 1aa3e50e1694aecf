/*
 * Holds one test record for a device: an id and report id that stay -1 until set, a name, the
 * DeviceInfo given at construction, and a growing list of Measure readings. Readings are added one
 * at a time or swapped in as a whole list, and the newest is read back from the end.
 */
package com.soldarix.modbus.TMXXR;

import com.soldarix.DeviceInfo;

import java.util.ArrayList;

public class TestData
{
    /**
     * Both ids start at -1, so a caller can tell that a value has not been assigned yet.
     */
    private int id = -1;
    private int reportId = -1;
    private String objectName;
    private ArrayList<Measure> measureList = new ArrayList<Measure>();
    private DeviceInfo deviceInfo;

    public TestData(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo info()
    {
        return this.deviceInfo;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
    
    public void setReportId(int reportId)
    {
        this.reportId = reportId;
    }

    public int getReportId()
    {
        return reportId;
    }

    public String getName()
    {
        return objectName;
    }

    public void setName(String objectName)
    {
        this.objectName = objectName;
    }

    public void addMeasure(Measure measure)
    {
        // A null reading is dropped silently, so the list never holds null entries added through
        // this method.
        if (measure != null)
            measureList.add(measure);
    }

    // Replaces the whole list rather than appending to it
    public void addMeasure(ArrayList<Measure> measureList)
    {
        // A null list is ignored, so the current list stays in place and never becomes null.
        if (measureList != null)
            this.measureList = measureList;
    }

    public ArrayList<Measure> getMeasureAll()
    {
        // Returns the live list, not a copy, so changes the caller makes to it also change this
        // record.
        return measureList;
    }

    public Measure getMeasureLast()
    {
        if (measureList != null && measureList.size() > 0)
        {
            // Size minus one is the last index: with three readings, get(2) returns the newest
            // one.
            int lastIndex = measureList.size();
            return measureList.get(lastIndex-1);
        }   else 
            return null;
    }

}
