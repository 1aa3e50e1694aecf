/*
 * Holds one test's header for the live table: the row index where the test starts, its number,
 * date, temperature set and metal.
 */
package com.soldarix.bluelogg.devices.MPK257;

public class TableHeaderValues {
    public int index;

    public int testNumber;

    public String date = "";

    public String temperatureSet = "";

    public String metal = "";

    public TableHeaderValues(int index, int testNumber) {
        this.index = index;
        this.testNumber = testNumber;
    }
}
