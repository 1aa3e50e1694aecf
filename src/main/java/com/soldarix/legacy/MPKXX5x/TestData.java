/*
 * Holds one test in this format: its number, its date and an ordered list of Measure readings.
 * Unlike the other format's TestData, addMeasure appends every reading with no timestamp check.
 * updateLastMeasure replaces the newest reading, or adds one when the list is empty.
 */
package com.soldarix.legacy.MPKXX5x;

import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

public class TestData {

    private int testNumber;
    private Date date;
    private ArrayList<Measure> measures;
    
    public TestData() {
        this.measures = new ArrayList<Measure>();
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public int getTestNumber() {
        return this.testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString(String pattern) {
        return NumberParser.getDateTimeAsString(date, pattern);
    }

    public void addMeasure(Measure m) {
        measures.add(m);
    }
    
    public void addMeasume(ArrayList<Measure> list) {
        // Swaps in the caller's list object instead of appending to the current one.
        this.measures = list;
    }
    
    public void updateLastMeasure(Measure m) {
        int iLast = measures.size();
        if (iLast > 0) {
            measures.remove(iLast - 1);
        }
        measures.add(m);
    }

    public ArrayList<Measure> getMeasure() {
        // Returns the live list, so edits made through it change this test.
        return measures;
    }

    public Measure getMeasureAt(int index) {
        return measures.get(index);
    }

    public Measure getMeasureLast() {
        // Throws IndexOutOfBoundsException when the test holds no readings.
        return measures.get(measures.size() - 1);
    }
}
