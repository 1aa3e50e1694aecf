/*
 * Holds one test record: the device info given at construction, an optional object name, the
 * storage and report ids, and the measures in the order they were added.
 */
package com.soldarix.modbus.EM4050;

import com.soldarix.DeviceInfo;

import java.util.ArrayList;

public class TestData
{
	/**
	 * -1 marks an id that has not been set yet.
	 */
	private int id = -1;
	private int reportId = -1;
	private DeviceInfo deviceInfo;
	private String objectName;
	private ArrayList<Measure> measureList = new ArrayList<Measure>();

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
	
	public void setReportId(int id)
	{
		reportId = id;
	}
	
	public int getReportId()
	{
		return reportId;
	}

	public String getName()
	{
		return objectName;
	}

	public void setName(String name)
	{
		this.objectName = name;
	}

	public void addMeasure(Measure measure)
	{
		if(measure == null)
			return;
		measureList.add(measure);
	}
	
	public void addMeasure(ArrayList<Measure> measureList)
	{
		if(measureList == null)
			return;
		// The given list replaces the current one instead of being appended, and later changes to
		// the caller's list show up here because no copy is made.
		this.measureList = measureList;
	}
	
	public ArrayList<Measure> getMeasureAll()
	{
		return measureList;
	}
	
	public Measure getMeasureLast()
	{
		if(measureList == null)
			return null;
		if(measureList.size() <= 0)
			return null;
		// The newest measure is the last one added; this returns null when the list is empty.
		return measureList.get(measureList.size() - 1);
	}
}
