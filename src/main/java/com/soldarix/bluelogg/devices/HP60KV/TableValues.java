/*
 * Holds the four preformatted strings of one measurement table row, fixed at construction; the
 * adapter in this package creates them in add and reads them back in getView.
 */
package com.soldarix.bluelogg.devices.HP60KV;

public class TableValues
{
    private final String time;
    private final String voltage;
    private final String current;
    private final String ohms;

    TableValues(String time, String voltage, String current, String ohms) {
        this.time = time;
        this.voltage = voltage;
        this.current = current;
        this.ohms = ohms;
    }

    public String getTime()  { return this.time; }

    public String getVoltage() { return this.voltage; }

    public String getCurrent() { return this.current; }

    String getOhms() { return this.ohms; }
}
