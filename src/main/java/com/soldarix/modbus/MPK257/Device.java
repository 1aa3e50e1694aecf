/*
 * Holds the settings and status of one connected instrument as plain fields, each set and read
 * through its own accessor. Most integer settings start at -1 until a setter runs. The test mode
 * starts as manual, and the status flags start false until setStatus copies them from a flag
 * array. The stored PWM value is cleared whenever the test mode or current range actually changes.
 * getMinCurrent derives a per-range minimum current from the stored current range.
 */
package com.soldarix.modbus.MPK257;

import java.util.Date;

public class Device {
    public static final int MODE_MANUAL = 0;
    public static final int MODE_AUTO = 1;
    public static final int MODE_PROD_LINE = 2;

    /**
     * FormatData.getStringStatus maps these codes to display text. The values are 0, 1, 2 and 4; 3
     * has no constant.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_WAIT = 1;
    public static final int STATUS_OVER = 2;
    public static final int STATUS_LOW = 4;

    private short batteryLevel = 0;
    private int TEST_MODE = MODE_MANUAL;
    /**
     * -1 marks a setting as not yet received, and each matching getter returns -1 until its setter
     * is called.
     */
    private int DATE_FORMAT = -1;
    private int TIME_FORMAT = -1;
    private int LANGUAGE = -1;
    private int FREE_MEMORY = -1;
    private int TEMP_UNITY = -1;
    private int TEMP_RANGE = -1;
    private int METAL_TYPE = -1;
    private int CURRENT_RANGE = -1;
    private int CURRENT_CONTROL = 0;
    private int AUTO_CURRENT = 0;
    private int AUTO_DURATION = 0;
    private int ALPHA_METAL = 0;
    /**
     * Kept only until the test mode or current range changes. Both setters reset it to 0 before
     * storing a different value.
     */
    private int LAST_PWM = 0;

    private double CURRENT_TARGET = 0;

    private Date equipmentDate;

    private boolean AUTO_SAVE = false;
    private boolean AUTO_CONN = false;
    private boolean RUNNING;
    private boolean PRINTER_ON;
    private boolean FILTER_ON;
    private boolean TEMP_COMP_ON;
    private boolean CONFIG_CHANGED;
    private boolean OPERATION_IN_DEVICE;
    private boolean BLUETOOTH_CONNECTED;
    private boolean USB_CONNECTED;

    private final double minimumCurrentRatio = 0.2;

    public Device() {}

    public void setLastPWM(int mLastPWM) {
        LAST_PWM = mLastPWM;
    }

    public int getLastPWM() {
        return LAST_PWM;
    }

    /**
     * The array must have at least 16 entries or an ArrayIndexOutOfBoundsException is thrown. Only
     * positions 0 to 3 and 12 to 15 are read, and 4 to 11 are ignored.
     */
    public void setStatus(boolean[] status) {
        RUNNING = status[0];
        PRINTER_ON = status[1];
        FILTER_ON = status[2];
        TEMP_COMP_ON = status[3];
        CONFIG_CHANGED = status[12];
        OPERATION_IN_DEVICE = status[13];
        BLUETOOTH_CONNECTED = status[14];
        USB_CONNECTED = status[15];
    }

    /**
     * The PWM value is cleared only on a real change, so setting the same mode again keeps it.
     */
    public void setTestMode(int testMode) {
        if (TEST_MODE != testMode)
            LAST_PWM = 0;

        TEST_MODE = testMode;
    }

    public int getTestMode() {
        return TEST_MODE;
    }

    public void setAlphaMetal(int metal) {
        ALPHA_METAL = metal;
    }

    public int getAlphaMetal() {
        return ALPHA_METAL;
    }

    public void setAutoCurrent(int current) {
        AUTO_CURRENT = current;
    }

    public int getAutoCurrent() {
        return AUTO_CURRENT;
    }

    public void setAutoDuration(int duration) {
        AUTO_DURATION = duration;
    }

    public int getAutoDuration() {
        return AUTO_DURATION;
    }

    /**
     * Range 0 gives 0.0005, which formatCurrent would show as "0.50 mA", and range 5 gives 2.0.
     * Any unset or unknown range, including the initial -1, gives 0. The f-suffixed literals are
     * widened from float, so they differ slightly from the exact decimal, while range 3's literal
     * is a double.
     */
    public double getMinCurrent() {
        double minCurrent;

        switch (CURRENT_RANGE) {
            case 0:
                minCurrent = 0.0005f;
                break;
            case 1:
                minCurrent = 0.0020f;
                break;
            case 2:
                minCurrent = 0.0200f;
                break;
            case 3:
                minCurrent = 0.2000;
                break;
            case 4:
                minCurrent = 1.0000f;
                break;
            case 5:
                minCurrent = 2.0000f;
                break;
            default:
                minCurrent = 0.0000f;
                break;
        }

        return minCurrent;
    }

    public void setCurrentTarget(double current) {
        CURRENT_TARGET = current;
    }

    public double getCurrentTarget() {
        return CURRENT_TARGET;
    }

    public void setCurrentControl(int control) {
        CURRENT_CONTROL = control;
    }

    public int getCurrentControl() {
        return CURRENT_CONTROL;
    }

    public void setTempUnity(int tempUnity) { TEMP_UNITY = tempUnity; }

    public int getTempUnity() { return TEMP_UNITY; }

    public void setTempRange(int tempRange) { TEMP_RANGE = tempRange; }

    public int getTempRange() { return TEMP_RANGE; }

    public void setMetalType(int metalType) { METAL_TYPE = metalType; }

    public int getMetalType() { return METAL_TYPE; }

    /**
     * The first call with any value other than the initial -1 counts as a change and clears the
     * PWM value.
     */
    public void setCurrentRange(int currentRange) {
        if (CURRENT_RANGE != currentRange)
            LAST_PWM = 0;

        CURRENT_RANGE = currentRange;
    }

    public int getCurrentRange() { return CURRENT_RANGE; }

    public void setAutoSave(boolean autoSave) { AUTO_SAVE = autoSave; }

    public boolean getAutoSave() { return AUTO_SAVE; }

    public void setAutoConnection(boolean autoConnection) {
        AUTO_CONN = autoConnection;
    }

    public boolean getAutoConnection() {
        return AUTO_CONN;
    }

    public void setFreeMemory(int freeMemory) { FREE_MEMORY = freeMemory; }

    public int getFreeMemory() { return FREE_MEMORY; }

    public boolean statusTestRunning() { return RUNNING; }

    public boolean statusPrinter() { return PRINTER_ON; }

    public boolean statusFilter() { return FILTER_ON; }

    public boolean statusTemperatureCompensation() { return TEMP_COMP_ON;  }

    public boolean statusConfigurationChanged() { return CONFIG_CHANGED; }

    public boolean statusAutoPilot() { return OPERATION_IN_DEVICE; }

    public boolean statusBluetooth() { return BLUETOOTH_CONNECTED; }

    public boolean statusUsb() { return USB_CONNECTED; }

    public short getBatteryLevel() { return batteryLevel; }

    /**
     * Stores the caller's Date object itself, so later changes to that object show through
     * getDate.
     */
    public void setDate(Date date) { equipmentDate = date; }

    public Date getDate() { return equipmentDate; }

    public void setDateFormat(int dateFormat) { DATE_FORMAT = dateFormat; }

    public int getDateFormat() { return DATE_FORMAT; }

    public void setTimeFormat(int timeFormat) { TIME_FORMAT = timeFormat; }

    public int getTimeFormat() { return TIME_FORMAT; }

    public void setLanguage(int language) { LANGUAGE = language; }

    public int getLanguage() { return LANGUAGE; }

    public void setBatteryLevel(short batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
