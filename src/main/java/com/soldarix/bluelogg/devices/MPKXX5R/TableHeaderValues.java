/*
 * Holds one test's header texts for TableBaseAdapter, with index giving the row where that test
 * begins.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

public class TableHeaderValues {
    public int index;
    public int testNumber;
    String date = "";
    String mode = "";
    String timer = "";
    String bsg = "";

    TableHeaderValues(int index, int testNumber) {
        this.index = index;
        this.testNumber = testNumber;
    }
}
