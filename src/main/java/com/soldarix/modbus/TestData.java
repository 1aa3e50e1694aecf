/*
 * Holds the identity of a tested device and announces each change to Observers. Every setter
 * stores its value, marks the object changed and passes one of the negative CHANGED_ codes, so an
 * observer can tell which field moved. Hardware and firmware start at -1 for unknown, and
 * subclasses implement notifyAllFields.
 */
package com.soldarix.modbus;

import java.util.Date;
import java.util.Observable;

public abstract class TestData extends Observable {
    /**
     * Passed as the notifyObservers argument; setChanged has to come first because Observable
     * ignores notifyObservers while the object is marked unchanged.
     */
    public static final int CHANGED_MODEL = -1;
    public static final int CHANGED_SERIAL = -2;
    public static final int CHANGED_FIRMWARE_VERSION = -3;
    public static final int CHANGED_HARDWARE_VERSION = -4;
    public static final int CHANGED_EQUIPMENT_VERSION = -5;
    public static final int CHANGED_TEST_NUMBER = -6;
    public static final int CHANGED_DATE = -7;

    protected String model = "";
    protected String serial = "";
    /**
     * Leading part of getEquipmentVersion; setEquipmentVersion never updates it.
     */
    protected String firmwareFull = "1";

    protected int firmware = -1;
    protected int hardware = -1;
    protected int testNumber;
    private Date date;

    public void setModel(String model) {
        this.model = model;
        setChanged();
        notifyObservers(CHANGED_MODEL);
    }

    public String getModel() {
        return this.model;
    }

    public void setSerial(String serial) {
        this.serial = serial;
        setChanged();
        notifyObservers(CHANGED_SERIAL);
    }

    public String getSerial() {
        return this.serial;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
        setChanged();
        notifyObservers(CHANGED_TEST_NUMBER);
    }

    public int getTestNumber() {
        return testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
        setChanged();
        notifyObservers(CHANGED_DATE);
    }

    public Date getDate() {
        return date;
    }

    public int getFirmware() { return this.firmware; }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
        setChanged();
        notifyObservers(CHANGED_FIRMWARE_VERSION);
    }

    public void setHardware(int hardware) {
        this.hardware = hardware;
        setChanged();
        notifyObservers(CHANGED_HARDWARE_VERSION);
    }

    public int getHardware() {
        return hardware;
    }

    /**
     * Needs at least three dot-separated parts, and parts 1 and 2 become hardware and firmware.
     * Errors are swallowed; if any part fails, neither field is updated and no notification is
     * sent.
     */
    public void setEquipmentVersion(String version) {
        try {
            String[] versions = version.split("\\.");

            int newHardware = Integer.parseInt(versions[1]);
            int newFirmware = Integer.parseInt(versions[2]);

            hardware = newHardware;
            firmware = newFirmware;

            setChanged();
            notifyObservers(CHANGED_EQUIPMENT_VERSION);

        } catch (Exception ignored) { }
    }

    public String getEquipmentVersion() {
        // Both numbers must be known; after "0.3.12" is parsed this returns "1.3.12", because the
        // first part always comes from firmwareFull.
        return firmware == -1 || hardware == -1 ? "-1.-1.-1" : firmwareFull + "." + hardware + "." + firmware;
    }

    public boolean isEquipmentVersionDefinied() {
        // Zero counts as defined, the same test getEquipmentVersion uses.
        return firmware > -1 && hardware > -1;
    }

    public abstract void notifyAllFields();
}
