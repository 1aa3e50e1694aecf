/*
 * Holds one measurement row as preformatted text cells for the live table; an empty string leaves
 * a cell blank, as updateRows does for rejected temperature or compensated values.
 */
package com.soldarix.bluelogg.devices.MPK257;

public class TableValues {

    public String time;

    public String resistance;

    public String resistanceC;

    public String current;

    public String temperature;

    public TableValues(String time, String resistance, String resistanceC, String current,
                       String temperature) {
        this.time = time;
        this.resistance = resistance;
        this.resistanceC = resistanceC;
        this.current = current;
        this.temperature = temperature;
    }
}
