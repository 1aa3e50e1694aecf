/*
 * Holds one HP60KV test record (model, serial, date, firmware, report text, PI/SVT values and a
 * timed list of measurements) and shows that list as a read-only Swing table with three columns,
 * or four when resistance is turned on. Measurements come in through addMeasument, which merges
 * entries that share an elapsed time and tells listening tables to redraw. getValueAt formats each
 * cell through one FormatData, whose device id is set by setModel or setFirmware; the stored
 * firmware value also goes into current formatting. PI and SVT sit in DoubleObservable holders
 * that Observers can register on. setTestResult must be called before the status and pass/fail
 * getters, because they index the bit array it builds.
 */
package com.soldarix.modbus.HP60KV;

import com.soldarix.DeviceList;
import com.soldarix.modbus.DoubleObservable;
import com.soldarix.modbus.MUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

public class TestData extends AbstractTableModel {

    /**
     * Ids handed to the PI and SVT DoubleObservable holders when they are built.
     */
    public final static int ID_PI = 1;
    public final static int ID_SVT = 2;


    public final static int STATS_OK = 0;
    public final static int STATS_WAIT = 1;
    public final static int STATS_OVERRANGE = 2;
    public final static int STATS_INVALID = 4;

    private String model = "";
    private String serial = "";
    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    /**
     * Both stay -1 until their setters run; firmware is passed to formatCurrentRT for every cell
     * in column 2.
     */
    private int firmware = -1;
    private int hardware = -1;


    private Date date;

    private int id;
    private int testNumber;
    private int memoryMap;

    /**
     * Backing list for the table, where row index equals list index.
     */
    private ArrayList<Measurement> measurements = new ArrayList<Measurement>() ;

    private final DoubleObservable svt;
    private final DoubleObservable pi;

    private boolean hasOhms = false;

    private final FormatData formatData;

    /**
     * Built only by setTestResult and null until then.
     */
    private boolean[] PASS_FAIL_RESULT;
    private int testResult;
    private int mode;

    /**
     * Leaves model and serial as empty strings; the FormatData has no device id set until setModel
     * or setFirmware is called.
     */
    public TestData() {

        pi = new DoubleObservable(ID_PI,-0.1);
        svt = new DoubleObservable(ID_SVT, -0.1);

        formatData = new FormatData();

    }

    public TestData(String model, String serial) {

        this.model = model;
        this.serial = serial;

        pi = new DoubleObservable(ID_PI,-0.1);
        svt = new DoubleObservable(ID_SVT, -0.1);

        formatData = new FormatData();

    }

    /**
     * The raw value feeds getTestResult and the bit array feeds the status getters; this is the
     * only method that keeps the two in step.
     */
    public void setTestResult(int value) {
        testResult = value;
        PASS_FAIL_RESULT = MUtils.intToBitArray(value);
    }

    public void addPIObserver(Observer observer) {
        pi.addObserver(observer);
    }

    public void addSVTObserver(Observer observer) {
        svt.addObserver(observer);
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setTestNumber(int value) {
        this.testNumber = value;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Example: when the last entry has elapsed 30 and mm has elapsed 30, the old entry is removed
     * and mm takes its place, so size stays the same; with elapsed 31 the list grows by one.
     */
    public void addMeasument(Measurement mm) {

        // a measurement with the same elapsed time replaces the last one
        if(measurements.size() > 0) {
            int last = measurements.size()-1;
            int elapsedLast = measurements.get(last).getElapsed();

            if(mm.getElapsed() == elapsedLast) {
                measurements.remove(last);
            }
        }

        measurements.add(mm);
        // Reloads every row in attached tables, because the last row may have been replaced rather
        // than appended.
        fireTableDataChanged();

    }

    /**
     * Takes the caller's list by reference and fires no table event, so later changes through
     * either reference act on the same list.
     */
    public void addMeasument(ArrayList<Measurement> data) {

        measurements = data;

    }

    public void hasOhms(boolean value) {
        hasOhms = value;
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

        // Example: with index 2 set and index 3 clear the method returns 1, and with both set it
        // returns 3.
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

    public int getID() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }

    public int getTestNumber() {
        return this.testNumber;
    }

    public Date getDate() {
        return this.date;
    }

    public Measurement getMeasurementAt(int index) {

        return measurements.get(index);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, because size()-1 is then -1.
     */
    public Measurement getMeasurementLast() {

        return measurements.get(measurements.size()-1 );
    }

    public int size() {

        return measurements.size();
    }

    /**
     * Returns the live list, so callers that change it also change the table rows without firing
     * an event.
     */
    public ArrayList<Measurement> getMeasurement() {

        return measurements;
    }


    /**
     * Replaces the last entry whatever its elapsed time, or appends when the list is empty; no
     * table event is fired.
     */
    public void updateLastMeasument(Measurement data) {

        int size = measurements.size();

        if (size > 0) {
            measurements.remove(size-1);
        }

        measurements.add(data);

    }



    public double getPI() {

        return pi.get();

    }

    public void setPI(double value) {

        pi.set(value);
    }

    public double getSVT() {

        return svt.get();

    }

    public void setSVT(double value) {

        svt.set(value);
    }

    public int getMode() {

        return mode;

    }

    public void setMode(int value) {

        mode = value;

    }


    public void setModel(String value) {

        model = value;

        // Looks up the device id for this model and gives it to FormatData so later cells use that
        // device's formatting.
        formatData.setDeviceId(DeviceList.getIdByModel(model));

    }

    public void setSerial(String value) {

        serial = value;
    }


    @Override
    public int getRowCount() {

        // The guard exists because the list overload of addMeasument can install a null list.
        if(measurements != null) {
            return measurements.size();
        }

        return 0;
    }

    @Override
    public int getColumnCount() {

        // The fourth column appears only after hasOhms(true), and getValueAt and getColumnName
        // check the same flag.
        if (hasOhms) {
            return 4;
        } else {
            return 3;
        }

    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {

        if (colIndex == 0 ) {

            // Elapsed is narrowed to short before formatting, so only values up to 32767 pass
            // through unchanged.
            return formatData.formatElapsedTime((short) measurements.get(rowIndex).getElapsed());

        } else if (colIndex == 1) {

            return formatData.formatVoltage( measurements.get(rowIndex).getVoltage());

        } else if (colIndex == 2) {

            return formatData.formatCurrentRT(measurements.get(rowIndex).getCurrent(), firmware);

        } else if (hasOhms && colIndex == 3) {

            // The measurement's stats value goes in with the resistance so FormatData can choose
            // how to show it.
            return formatData.resistanceFromMemory(measurements.get(rowIndex).getResistance(), measurements.get(rowIndex).getStats());

        }

        // Reached for columns past the last one in use, including column 3 when hasOhms is false.
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {

        return false;
    }


    @Override
    public String getColumnName(int col) {

        if( col == 0)return "mm:ss";
        if( col == 1)return "U";
        if( col == 2)return "I";
        if(hasOhms && col == 3) return "R";

        return "";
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

    public void setReportTitle(String title ) {

        reportTitle = title;
    }

    public void setReportDescription(String description) {

        reportDescription = description;
    }

    public void setReportConclusion(String conclusion) {

        reportConclusion = conclusion;
    }

    public int getMemoryMap() {
        return memoryMap;
    }

    public  int getFirmware() {
        return firmware;
    }

    public void setMemoryMap(int MemfromDevice) {

        memoryMap = MemfromDevice;
    }

    /**
     * Sets both the firmware used in current formatting and the FormatData device id in one call,
     * with no lookup by model.
     */
    public void setFirmware(int version, int id) {

        firmware = version;

        formatData.setDeviceId(id);
    }

    public  int getHardware() {
        return hardware;
    }

    public void setHardware(int version) {
        hardware = version;
    }


}
