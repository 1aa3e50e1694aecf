/*
 * Holds the same HP60KV test record for a front end without Swing: measurements, PI/SVT
 * observables, report text, a snapshot of device settings and GPS fix values, along with fields
 * inherited from its parent. Measurements are appended, and an entry with the same elapsed time as
 * the last one replaces it. getOhmMap, getVoltMap and getAmpMap turn the list into series keyed by
 * elapsed time, in list order. Observers register for one value at a time through addObserver with
 * ID_PI or ID_SVT. setTestResult must be called before the status and pass/fail getters, which
 * index the bit array it builds.
 */
package com.soldarix.modbus.HP60KV;

import com.soldarix.modbus.DoubleObservable;
import com.soldarix.modbus.MUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;

/**
 * model, serial, testNumber, firmware and hardware are not declared here and come from
 * com.soldarix.modbus.TestData.
 */
public class TestDataAndroid extends com.soldarix.modbus.TestData {

    /**
     * addObserver switches on these ids to pick the PI or SVT holder.
     */
    public final static int ID_PI = 1;
    public final static int ID_SVT = 2;

    public final static int STATS_OK = 0;
    public final static int STATS_WAIT = 1;
    public final static int STATS_OVERRANGE = 2;
    public final static int STATS_INVALID = 4;

    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    /**
     * The field used by this class's getDate and setDate overrides.
     */
    private Date date;

    /**
     * Snapshot made by setDevice and null until it is called.
     */
    private Device device;

    private int id;
    private int memoryMap;

    /**
     * Created empty by both constructors; the list overload of addMeasument can swap in another
     * list.
     */
    private ArrayList<Measurement> measurements ;

    private final DoubleObservable svt;
    private final DoubleObservable pi;

    private boolean[] PASS_FAIL_RESULT;
    private int testResult;
    private int mode;

    /**
     * Each GPS value reads 0 until its setter is called.
     */
    private double GpsLatitude = 0;
    private double GpsAltitude = 0;
    private double GpsLongitude = 0;
    private double GpsAcuraccy = 0;

    public TestDataAndroid() {

        measurements = new ArrayList<>();

        pi = new DoubleObservable(ID_PI,-0.1);
        svt = new DoubleObservable(ID_SVT, -0.1);

    }

    /**
     * model and serial are the inherited fields named in the class comment.
     */
    public TestDataAndroid(String model, String serial) {

        this.model = model;
        this.serial = serial;

        measurements = new ArrayList<>();

        pi = new DoubleObservable(ID_PI,-0.1);
        svt = new DoubleObservable(ID_SVT, -0.1);

    }




    /**
     * An id other than ID_PI or ID_SVT matches no case, so the observer is not registered
     * anywhere.
     */
    public void addObserver(Observer observer, int id) {

        switch (id) {
            case ID_PI:
                pi.addObserver(observer);
                break;
            case ID_SVT:
                svt.addObserver(observer);
                break;
        }


    }

    /**
     * The raw value feeds getTestResult and the bit array feeds the status getters; this is the
     * only method that keeps the two in step.
     */
    public void setTestResult(int value) {

        testResult = value;
        PASS_FAIL_RESULT = MUtils.intToBitArray(value);
    }

    public void setID(int value) {
        id = value;
    }

    @Override
    public void setTestNumber(int value) {
        testNumber = value;
    }

    @Override
    public void setDate(Date value) {
        date = value;
    }

    // stores a copy of the device settings
    public void setDevice(Device device) {

        // Only the eight settings listed below are copied into the fresh Device. The stored object
        // is separate from the argument, which must not be null because its getters are called
        // right away.
        this.device = new Device();

        this.device.setDate(device.getDate());
        this.device.setDateFormat(device.getDateFormat());
        this.device.setOperationMode(device.getOperationMode());
        this.device.setParamManual(device.getParamManual());
        this.device.setParamRamp(device.getParamRamp());
        this.device.setParamAuto(device.getParamAuto());
        this.device.setTestVoltage(device.getTestVoltage());
        this.device.setTimeFormat(device.getTimeFormat());

    }

    /**
     * Both branches end by appending mm. A matching elapsed time first removes the last entry, so
     * a repeat at elapsed 30 leaves the size unchanged. No change event is sent.
     */
    public void addMeasument(Measurement mm) {

        // a measurement with the same elapsed time replaces the last one
        if(measurements.size() > 0) {
            int last = measurements.size()-1;
            int elapsedLast = measurements.get(last).getElapsed();

            if(mm.getElapsed() == elapsedLast) {

                measurements.remove(last);
            }

            measurements.add(mm);

        } else {

            measurements.add(mm);

        }

    }

    /**
     * Takes the caller's list by reference, so later changes through either reference act on the
     * same list.
     */
    public void addMeasument(ArrayList<Measurement> data) {

        measurements = data;

    }



    public void setPI(double value) {

        pi.set(value);
    }

    public void setSVT(double value) {

        svt.set(value);
    }

    public void setMode(int value) {

        mode = value;

    }

    @Override
    public void setModel(String value) {

        model = value;

    }

    @Override
    public void setSerial(String value) {

        serial = value;
    }

    public void setReportTitle(String title ) {

        reportTitle = title;
    }

    public void setReportDescription(String description) {

        reportDescription = description;
    }

    public void setReportConclusion(String conclusion) {

        reportConclusion = conclusion;
    }

    public void setGpsLatitude(double value) {

        GpsLatitude = value;

    }

    public void setGpsAltitude(double value) {

        GpsAltitude = value;

    }

    public void setGpsLongitude(double value) {

        GpsLongitude = value;

    }

    public void setGpsAcuraccy(double value) {

        GpsAcuraccy = value;

    }



    public int getID() {
        return id;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public int getTestNumber() {
        return this.testNumber;
    }

    @Override
    public Date getDate() {
        return this.date;
    }

    public Device getDevice() {

        return device;
    }

    public Measurement getMeasurementAt(int index) {

        return measurements.get(index);
    }

    public Measurement getMeasurementLast() {

        // Throws IndexOutOfBoundsException on an empty list.
        return measurements.get(measurements.size()-1 );
    }

    public int size() {

        return measurements.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Measurement> getMeasurement() {

        return measurements;
    }

    /**
     * Keys keep the order of their first insertion, and a repeated key overwrites the value.
     * Example: elapsed 10, 20, 10 gives keys 10 and 20, and key 10 holds the third measurement's
     * resistance.
     */
    public Map<Integer,Double> getOhmMap() {

        Map<Integer,Double> data = new LinkedHashMap<>() ;

        for (Measurement mm : measurements) {
            data.put(mm.getElapsed(), mm.getResistance());
        }

        return data;
    }


    public Map<Integer,Double> getVoltMap() {

        Map<Integer,Double> data = new LinkedHashMap<>() ;

        for (Measurement mm : measurements) {
            // Voltage is cast to double so it fits the shared Map<Integer,Double> shape of the
            // other series.
            data.put(mm.getElapsed(), (double) mm.getVoltage());
        }

        return data;
    }

    public Map<Integer,Double> getAmpMap() {

        Map<Integer,Double> data = new LinkedHashMap<>() ;

        for (Measurement mm : measurements) {
            data.put(mm.getElapsed(), mm.getCurrent());
        }

        return data;
    }

    public double getPI() {

        return pi.get();

    }

    public double getSVT() {

        return svt.get();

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


    /**
     * Reads index 0 of the bit array from setTestResult; throws NullPointerException if
     * setTestResult has not run.
     */
    public boolean getStatusSpark() {
        return PASS_FAIL_RESULT[0];
    }

    public boolean getStatusOvercurrent() {
        return PASS_FAIL_RESULT[1];
    }

    // 0 = pass, 1 = spark, 2 = overcurrent, 3 = spark and overcurrent
    public int getPassFailResult() {

        // Example: with index 3 set and index 2 clear the method returns 2, and with neither set
        // it returns 0.
        boolean FAIL_SPARK = PASS_FAIL_RESULT[2];
        boolean FAIL_OVERCURRENT = PASS_FAIL_RESULT[3];

        if(FAIL_SPARK && FAIL_OVERCURRENT) {
            return 3;
        } else if(FAIL_SPARK) {
            return 1;
        } else if(FAIL_OVERCURRENT) {
            return 2;
        } else {
            return 0;
        }
    }

    public int getTestResult() {
        return testResult;
    }

    /**
     * Replaces the last entry whatever its elapsed time, or appends when the list is empty.
     */
    public void updateLastMeasument(Measurement data) {

        int size = measurements.size();

        if (size > 0) {
            measurements.remove(size-1);
        }

        measurements.add(data);

    }

    @Override
    public void notifyAllFields() {

    }

    public int getMemoryMap() {
        return memoryMap;
    }

    @Override
    public  int getFirmware() {
        return firmware;
    }

    public void setMemoryMap(int MemfromDevice) {

        memoryMap = MemfromDevice;
    }

    /**
     * Only stores the version and has no device-id step.
     */
    @Override
    public void setFirmware(int version) {

        firmware = version;

    }

    @Override
    public  int getHardware() {
        return hardware;
    }

    @Override
    public void setHardware(int version) {
        hardware = version;
    }


}
