/*
 * Holds cached status bits and settings for the instrument, next to constants for test modes,
 * voltage limits, resistance limits and status bit positions. Only setStatus changes state in this
 * class; the other fields keep their initial values, -1 for the configuration fields and 0 for
 * battery.
 */
package com.soldarix.modbus.MD10KVx;

public class Device {
    private boolean[] RT_STATUS;
    private boolean AUTO_CONN = false;

    private int BATTERY_LEVEL = 0;
    private int CONF_MODE = -1;
    private int CONF_VOLTAGE = -1;
    private int CONF_LIM = -1;
    private int FREE_MEMORY = -1;

    /**
     * Test mode codes 0 to 7; the timer modes are numbered in order of increasing duration.
     */
    public static final int MODE_MANUAL             = 0;
    public static final int MODE_SVT1               = 1;
    public static final int MODE_SVT2               = 2;
    public static final int MODE_TIMER_30s          = 3;
    public static final int MODE_TIMER_60s          = 4;
    public static final int MODE_TIMER_180s         = 5;
    public static final int MODE_TIMER_600s         = 6;
    public static final int MODE_TIMER_1800s        = 7;

    /**
     * Bounds and step that this class does not check; 500 to 10000 in steps of 25 gives 381
     * settings.
     */
    public static final int MAX_VOLTAGE             = 10000;
    public static final int MIN_VOLTAGE             = 500;
    public static final int STEP_VOLTAGE            = 25;

    public static final int LIM_OFF                 = 0;
    public static final int LIM_10M                 = 1;
    public static final int LIM_100M                = 2;
    public static final int LIM_1G                  = 3;
    public static final int LIM_10G                 = 4;

    public static final long OVERRANGE              = 10000000000000L;

    /**
     * Positions 0 to 7 and 12 to 15 of a 16-entry status array; no constant names 8 to 11.
     */
    public static final short ST_RUNNING            = 0;
    public static final short ST_PRINTER            = 1;
    public static final short ST_FILTER             = 2;
    public static final short ST_HOLD               = 3;
    public static final short ST_CAPACITANCE        = 4;
    public static final short ST_SVT_PI             = 5;
    public static final short ST_DAI                = 6;
    public static final short ST_BUZZER             = 7;

    public static final short ST_CONFIG_CHANGED     = 12;
    public static final short ST_AUTO_PILOT         = 13;
    public static final short ST_BLUETOOTH          = 14;
    public static final short ST_USB                = 15;

    /**
     * The array reference is stored as given, not copied, so later changes made by the caller show
     * through.
     */
    public void setStatus(boolean[] rtStatus) {
        RT_STATUS = rtStatus;
    }
}
