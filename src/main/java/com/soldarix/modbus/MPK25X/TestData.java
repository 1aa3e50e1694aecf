/*
 * Holds one test record: device info looked up by model name, test settings kept as plain ints, an
 * ID, a date and an ordered list of Measure objects. The setters and addMeasure fill the record
 * in, and the getters read it back. updateLastMeasure swaps out the newest measure. getMeasureLast
 * needs at least one measure to be present.
 */
package com.soldarix.modbus.MPK25X;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    private final DeviceInfo deviceInfo;    // info about the dev used to release the test

    private boolean isTempCompEnabled = false;  // is temperature compensation enabled ?
    private int testMode;       // test mode
    private int metalType;      // metal type
    private int tempRef;
    private int tempUnity;      // temperature unit
    private int testNumber;     // test number

    private int id;             // test ID
    private Date date;          // date and time of the test

    private ArrayList<Measure> measures;

    // constructor
    public TestData(String model, String serial) {
        // The list starts empty, so addMeasure and updateLastMeasure work before any list is
        // handed in.
        measures = new ArrayList<>();
        // The serial is written onto whatever DeviceInfo the lookup returns, so a null result
        // makes the constructor throw a NullPointerException.
        this.deviceInfo = DeviceList.getDeviceByModel(model);
        this.deviceInfo.setSerial(serial);
    }

    // ---------------------------------------------
    // metodos pra carregar informacoes
    // ---------------------------------------------

    public void setID(int id) {
        this.id = id;
    }

    public void setTempCompEnabled(boolean isTempCompEnabled) {
        this.isTempCompEnabled = isTempCompEnabled;
    }

    public boolean getTempCompEnabled() {
        return isTempCompEnabled;
    }

    public void setTestMode(int testMode) {
        this.testMode = testMode;
    }

    public int getTestMode() {
        return testMode;
    }

    public void setMetalType(int metalType) {
        this.metalType = metalType;
    }

    public int getMetalType() {
        return this.metalType;
    }

    public void setTempUnity(int tempUnity) {
        this.tempUnity = tempUnity;
    }

    public int getTempUnity() {
        return tempUnity;
    }

    public void setTempRef(int tempRef) {
        this.tempRef = tempRef;
    }

    public int getTempRef() {
        return tempRef;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    // ---------------------------------------------
    // metodos pra carregar informacoes
    // ---------------------------------------------

    public void addMeasure(Measure measure) {
        measures.add(measure);
    }

    /**
     * Replaces the whole list instead of appending to it, and keeps the caller's list object, so
     * later adds here also change that caller's list.
     */
    public void addMeasure(ArrayList<Measure> measures) {
        this.measures = measures;
    }

    public int getID() {
        return this.id;
    }

    // ---------------------------------------------
    // metodos pra pegar informacoes
    // ---------------------------------------------

    public DeviceInfo info() {
        return this.deviceInfo;
    }

    public int getTestNumber() {
        return this.testNumber;
    }

    /**
     * Built by string concatenation: a test number of 7 gives "7".
     */
    public String getTestNumberAsString() { return ""+ this.testNumber; }

    public Date getDate() {
        return this.date;
    }

    public String getDateAsString(String form) {
        // Formatting of the stored date with pattern form is left to NumberParser.
        return NumberParser.getDateTimeAsString(this.date, form);
    }

    public Measure getMeasureAt(int i) {
        return this.measures.get(i);
    }

    /**
     * On an empty list this asks for index -1, and ArrayList throws IndexOutOfBoundsException.
     */
    public Measure getMeasureLast() { return this.measures.get(measures.size()-1); }

    public ArrayList<Measure> getMeasureAll() {
        // Returns the live list, so changes the caller makes show up in this record.
        return this.measures;
    }

    /**
     * With [a, b], passing c gives [a, c]. With an empty list it only appends, giving [c].
     */
    public void updateLastMeasure(Measure measure) {
        if (measures.size() > 0) {
            measures.remove(measures.size() -1 );
        }
        measures.add(measure);
    }

}
