/*
 * Groups the Measure records of one test with its DeviceInfo, two ids that start at -1 until set,
 * and an object name.
 */
package com.soldarix.modbus.EM40XX;

import com.soldarix.DeviceInfo;

import java.util.ArrayList;

public class TestData {
	private DeviceInfo deviceInfo;
	
	private int id = -1;
	private int reportId = -1;
	private String objectName;

	private ArrayList<Measure> measureList = new ArrayList<Measure>();
	
	public TestData(DeviceInfo info) {
		deviceInfo = info;
	}
	
	public DeviceInfo info() {
		return deviceInfo;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setReportId(int id) {
		this.reportId = id;
	}
	
	public int getReportId() {
		return reportId;
	}
	
	public String getName() {
		return objectName;
	}
	
	public void setName(String name) {
		objectName = name;
	}
	
	public void addMeasure(Measure measure) {
		if (measure != null) 
			measureList.add(measure);
	}
	
	/**
	 * Replaces the stored list with the caller's list object instead of appending to it; a null
	 * argument leaves the current list in place.
	 */
	public void addMeasure(ArrayList<Measure> measureArray) {
		if (measureArray != null)
			measureList = measureArray;
	}
	
	public ArrayList<Measure> getMeasureAll() {
		return measureList;
	}
	
	/**
	 * Returns the most recently added element, or null when the list is empty.
	 */
	public Measure getMeasureLast() {
		if (measureList != null && measureList.size() > 0) {
			int last = measureList.size();
			return measureList.get(last - 1);
		}
		
		return null;
	}
}
