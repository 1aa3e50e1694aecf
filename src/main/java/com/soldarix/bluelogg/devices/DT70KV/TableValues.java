/*
 * Immutable holder of the time, voltage and current strings for one reading, created only inside
 * this package, as TableBaseAdapter.add does.
 */
package com.soldarix.bluelogg.devices.DT70KV;

public class TableValues {
    private final String time;
    private final String voltage;
    private final String current;

    TableValues(String time, String voltage, String current) {
        this.time = time;
        this.voltage = voltage;
        this.current = current;
    }

    public String getTime() {
        return time;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getCurrent() {
        return current;
    }
}
