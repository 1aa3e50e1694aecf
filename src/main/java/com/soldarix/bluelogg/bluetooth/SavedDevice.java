/*
 * Plain holder for one row of the device table, filled field by field by the Database selects.
 */
package com.soldarix.bluelogg.bluetooth;

// Database device saved
public class SavedDevice {
    public String model;
    public String serial;
    public String mac;
    public int type;
    public int id;

}
