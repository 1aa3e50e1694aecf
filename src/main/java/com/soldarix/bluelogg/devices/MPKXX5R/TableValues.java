/*
 * Holds the four display strings of one table row: elapsed time, resistance, current and loop
 * value.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

public class TableValues {
    String time;
    String resistance;
    String current;
    String loop;

    public TableValues(String time, String resistance, String current, String loop) {
        this.time = time;
        this.resistance = resistance;
        this.current = current;
        this.loop = loop;
    }

}
