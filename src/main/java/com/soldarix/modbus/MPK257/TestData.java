/*
 * Holds one recorded test: model and serial strings, test number, date, the device setup in effect
 * and an ordered list of measurements. Measurements can be appended one at a time, replaced as a
 * whole list, or have the newest one swapped out.
 */
package com.soldarix.modbus.MPK257;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    private int id;
    private short testNumber;
    private String model = "";
    private String serial = "";
    private Date date;
    private ArrayList<Measurement> measurements = new ArrayList<>();
    private Device setup;
    private short temperatureRange, metalType;

    public TestData(String model, String serial) {
        this.model = model;
        this.serial = serial;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setTestNumber(short testNumber) {
        this.testNumber = testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSetup(Device setup) {
        this.setup = setup;
    }

    public void addMeasument(Measurement measurement) {
        measurements.add(measurement);
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show up here and
     * the previous list is dropped.
     */
    public void addMeasument(ArrayList<Measurement> measurement) {
        this.measurements = measurement;
    }

    public int getID() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }

    public short getTestNumber() {
        return testNumber;
    }

    public Date getDate() {
        return date;
    }

    public Device getSetup() {
        return setup;
    }

    public Measurement getMeasurementAt(int index) {
        return measurements.get(index);
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, since the index becomes -1.
     */
    public Measurement getMeasurementLast() {
        return measurements.get(measurements.size()-1);
    }

    public int size() {
        return measurements.size();
    }

    public ArrayList<Measurement> getMeasurement() {
        return measurements;
    }

    /**
     * Replaces the newest measurement, or just adds it when the list is empty, so after the first
     * call repeated calls keep the count unchanged.
     */
    public void updateLastMeasument(Measurement measurement) {
        if(measurements.size() > 0) {
            measurements.remove(measurements.size() - 1);
        }
        measurements.add(measurement);
    }

}
