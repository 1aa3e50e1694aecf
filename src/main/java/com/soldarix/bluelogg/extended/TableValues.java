/*
 * Holds one row of measurement values as display strings: time, resistance, voltage and current.
 */
package com.soldarix.bluelogg.extended;

public class TableValues {
    private String time;
    private String voltage;
    private String current;
    private String resistance;

    public TableValues(String time, String resistance, String voltage, String current) {
        this.time = time;
        this.resistance = resistance;
        this.voltage = voltage;
        this.current = current;
    }

    /**
     * Arguments come in the order time, resistance, then current. This form sets no voltage, so
     * getVoltage returns null for rows built with it.
     */
    public TableValues(String time, String resistance, String current) {
        this.time = time;
        this.resistance = resistance;
        this.voltage = voltage;
        this.current = current;
    }

    public String getTime() {
        return time;
    }

    public String getResistance() {
        return resistance;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getCurrent() {
        return current;
    }

}
