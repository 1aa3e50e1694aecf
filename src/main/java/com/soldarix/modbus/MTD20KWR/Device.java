/*
 * Drives a device through a CommInterface message queue. Requests are built by a Protocol instance
 * and enqueued, and messageReceived parses each reply by its request code. It updates cached
 * device info and live values, then broadcasts a Changed value to observers. Connection starts
 * with syncDevice: without full device info it requests the memory map, whose reply queues the
 * identity reads, and the firmware reply calls syncDevice again to read the setup. Status replies
 * track tests through flag edges, and while a test runs each status reply queues another full
 * status read, so polling continues until the running flag clears.
 */
package com.soldarix.modbus.MTD20KWR;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.Observer;

public class Device extends DeviceCore {

    public static final int MAX_DISTANCE        = 50;
    public static final int MODE_RESISTANCE     = 0;
    public static final int MODE_RESISTIVITY    = 1;


    public enum Changed {
        DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING,
        BATTERY_LEVEL, STOP, MEMORY_MAP, HARDWARE, FIRMWARE,
        VERSION, DEVICE_INFO, DEVICE_BASIC, STANDY_BY, BUSY,
        TEST_RUNNING, TEST_CANCELLED, TEST_FINISHED, CONFIG_CHANGED,
        CHECK_POLE_H, VOLTAGE_HIGH,
        MODE, TEST_NUMBER, DISTANCE, ROD_DEEP, EXT_VOLTAGE
    }
    /**
     * Indexes into the STATUS flag array parsed from status replies. In this class only the
     * running, check-pole, voltage-high and config-changed positions are read.
     */
    public static final short ST_RUNNING               	= 0;
    public static final short ST_CHECK_POLE_H           = 1;
    public static final short ST_WAIT                   = 3;
    public static final short ST_OVERRANGE              = 4;
    public static final short ST_HIGH_UNCERTAINTY       = 7;
    public static final short ST_VOLTAGE_HIGH           = 8;
    public static final short ST_CONFIG_CHANGED         = 12;
    public static final short ST_AUTO_PILOT        		= 13;
    public static final short ST_BLUETOOTH        		= 14;
    public static final short ST_USB       				= 15;

    private final Protocol modbus = new Protocol();

    /**
     * These hold the previous value of each status flag, so a notification fires only when the
     * flag changes between two status replies.
     */
    private boolean STATE_RUNNING;
    private boolean CHECK_POLE_H;
    private boolean VOLTAGE_HIGH;
    private boolean STATE_CONFIG_CHANGED;
    private boolean EXT_VOLTAGE_ENABLED;

    private boolean[] STATUS;
    /**
     * Holds the last value passed to notification, which can be a state or an event such as
     * BATTERY_LEVEL. The checks in the status handler depend on this.
     */
    private Changed CURRENT_STATE;
    private Measure RT_MEASURE;

    private int     RT_OP_MODE      = 0;
    private int     RT_DISTANCE     = 0;
    private int     RT_TEST_NUM     = 0;
    private double  RT_ROD_DEEP     = 0.25;
    private double  RT_EXT_VOLTAGE  = 0;

    public Device(DeviceInfo deviceInfo, CommInterface comm) {
        super(deviceInfo);

        this.comm = comm;
        // Registering the comm as an observer lets it receive every Changed value sent through
        // notification.
        if(this.comm instanceof Observer) {
            addObserver((Observer) this.comm);
        }

        //Memory map already known from the device info.
        if(deviceInfo.getMemoryMap() > -1) {
            // Protocol.setRevisionMap is called on the class, so the map is shared by every
            // Protocol instance and not only by this device's own.
            Protocol.setRevisionMap(deviceInfo.getMemoryMap());
        }

    }


    /**
     * The state is stored before observers are notified, so an observer that calls getCurrentState
     * during the callback sees the new value.
     */
    private void notification(Device.Changed state) {
        this.CURRENT_STATE = state;
        this.setChanged();
        this.notifyObservers(CURRENT_STATE);
    }


    @Override
    protected final void switchId(int _id) {

    }

    public Changed getCurrentState() {
        return CURRENT_STATE;
    }

    public Message getStatusMessage() {
        return modbus.read.status();
    }

    public void setFirmware(int firmware) {
        this.deviceInfo.setFirmware(firmware);
    }



    /* ********************************************************************************** *
     *
     *                                      COMMUNICATION
     *
     * ********************************************************************************** */


    public void syncDevice() {
        if(this.comm != null) {
            // With complete info the setup is read right away. Otherwise the memory map is
            // requested, and its reply queues identity reads ending with firmware, whose reply
            // calls this method again.
            if(deviceInfo.hasAllInfo()) {
                setFirmware(deviceInfo.getFirmware());

                this.comm.addMessage(modbus.read.setup());
                notification(Device.Changed.BUSY);
            }
            else {
                this.comm.addMessage(modbus.read.memoryMap());
            }
        }
    }


    public boolean getStatus(int index) {
        // Returns false when no status reply has been parsed yet or the index is past the end of
        // the array.
        return this.STATUS != null && this.STATUS.length > index ? this.STATUS[index] : false;
    }
    public void setMode(int mode) {
        this.RT_OP_MODE = mode;
    }
    public int getMode() {
        return this.RT_OP_MODE;
    }

    public void enabledExtVoltage(boolean flag) {
        this.EXT_VOLTAGE_ENABLED = flag;
        // A read is queued even when the flag is false. The reply to that read sets the voltage to
        // 0 and stops the polling loop in the handler for request code 9.
        this.comm.addMessage(modbus.read.extVoltage());
    }

    public int getTestNumber() {
        return this.RT_TEST_NUM;
    }
    public String getTestNumberAsString() {
        return "" + this.RT_TEST_NUM;
    }

    public void setDistance(int distance) {
        RT_DISTANCE = distance;
        notification(Device.Changed.DISTANCE);
    }
    public int getDistance() {
        return RT_DISTANCE;
    }
    /**
     * A distance of 0 shows the placeholder "- - -". The rod depth string uses the same check, so
     * it also shows the placeholder whenever the distance is 0, whatever the depth.
     */
    public String getDistanceAsString() {
        return RT_DISTANCE == 0 ? "- - -" : RT_DISTANCE + " m";
    }

    public void setRodDeep(double deep) {
        this.RT_ROD_DEEP = deep;
        notification(Device.Changed.ROD_DEEP);
    }
    public double getRodDeep() {
        return this.RT_ROD_DEEP;
    }
    public String getRodDeepAsString() {
        return RT_DISTANCE == 0 ? "- - -" : NumberParser.format2D.format(this.RT_ROD_DEEP) + " m";
    }

    public boolean isCheckPoleH() {
        return this.CHECK_POLE_H;
    }

    public boolean isVoltageHigh() {
        return this.VOLTAGE_HIGH;
    }

    public Measure getRtMeasure() {
        return this.RT_MEASURE;
    }

    public double getExtVoltage() {
        return RT_EXT_VOLTAGE;
    }

    public String getExtVoltageAsString() {
        return NumberParser.format1D.format(this.RT_EXT_VOLTAGE) + " V";
    }


    /* ********************************************************************************** *
     *
     *                                      WRITE
     *
     * ********************************************************************************** */


    public void writeStart() {
        if(this.comm != null) {
            this.comm.addMessage(modbus.write.start());
        }
    }

    public void writeStop() {
        if(this.comm != null) {
            this.comm.addMessage(modbus.write.stop());
        }
    }

    /**
     * BUSY is sent right after the write is queued, so the idle and running checks in the status
     * handler do not overwrite it until another notification replaces it.
     */
    public void writeSetup() {
        this.comm.addMessage(modbus.write.setup(this));
        this.notification(Device.Changed.BUSY);
    }


    /* ********************************************************************************** *
     *
     *                                      EVENTS
     *
     * ********************************************************************************** */

    public void stateDisconnected() {
        notification(Device.Changed.DISCONNECTED);
    }

    public void stateNotResponding() {
        notification(Device.Changed.NOT_RESPONDING);
    }

    public void messageReceived(int requestCode, String hexadecimal) {
        switch (requestCode) {
            /* ************ MESSAGE ID *********** */
            case -16:
                this.deviceInfo.setFirmware(modbus.parse.firmware(hexadecimal));
                notification(Device.Changed.DEVICE_INFO);
                syncDevice();
                break;
            case -18:
                this.deviceInfo.setHardware(modbus.parse.hardware(hexadecimal));
                break;
            case -13:
                this.deviceInfo.setSerial(modbus.parse.serial(hexadecimal));
                break;
            case -3:
                this.deviceInfo.setModel(modbus.parse.model(hexadecimal).getModel());
                break;
            case -10:
                this.deviceInfo.setId(modbus.parse.equipmentID(hexadecimal));
                switchId(deviceInfo.getId());
                break;
            case -9:
                // The revision map is set before the follow-up reads are built, so those requests
                // use the new map. The equipment ID is requested only when the map value is 4 or
                // higher.
                int memory_map = modbus.parse.memoryMap(hexadecimal);
                Protocol.setRevisionMap(memory_map);
                this.deviceInfo.setMemoryMap(memory_map);
                if(this.deviceInfo.getMemoryMap() >= 4) {
                    this.comm.addMessage(modbus.read.equipmentID());
                }
                this.comm.addMessage(modbus.read.model());
                this.comm.addMessage(modbus.read.serial());
                this.comm.addMessage(modbus.read.hardware());
                this.comm.addMessage(modbus.read.firmware());
                this.comm.addMessage(modbus.read.setup());
                break;
            /* ********** END MESSAGE ID ********* */

            case 1:
                // Index 12 of this array is read below, so it must hold at least 13 flags.
                this.STATUS = modbus.parse.status(hexadecimal);

                int batt_lvl = modbus.parse.battery(hexadecimal);
                if(this.BATTERY_LEVEL != batt_lvl) {
                    this.BATTERY_LEVEL = batt_lvl;
                    this.notification(Changed.BATTERY_LEVEL);
                }

                // The check-pole and voltage-high flags are updated before the running edge is
                // examined, so the finish branch sees this reply's values and not the previous
                // ones.
                if(this.CHECK_POLE_H != this.STATUS[ST_CHECK_POLE_H]) {
                    this.CHECK_POLE_H = this.STATUS[ST_CHECK_POLE_H];
                    this.notification(Changed.CHECK_POLE_H);
                }

                if(this.VOLTAGE_HIGH != this.STATUS[ST_VOLTAGE_HIGH]) {
                    this.VOLTAGE_HIGH = this.STATUS[ST_VOLTAGE_HIGH];
                    this.notification(Changed.VOLTAGE_HIGH);
                }

                // Only a rising edge acts: the setup is re-read, then the device's config-changed
                // flag is cleared. That lets the flag rise again on the next change.
                if(this.STATE_CONFIG_CHANGED != this.STATUS[ST_CONFIG_CHANGED]) {
                    this.STATE_CONFIG_CHANGED = this.STATUS[ST_CONFIG_CHANGED];
                    if(this.STATE_CONFIG_CHANGED) {
                        this.notification(Changed.CONFIG_CHANGED);
                        this.comm.addMessage(modbus.read.setup());
                        this.comm.addMessage(modbus.write.clearConfigChanged());
                    }
                }

                if(this.STATE_RUNNING != this.STATUS[ST_RUNNING]) {
                    this.STATE_RUNNING = this.STATUS[ST_RUNNING];
                    if(this.STATE_RUNNING) {
                        this.notification(Changed.TEST_RUNNING);
                        this.comm.addMessage(modbus.read.testNumber());
                    }
                    else {
                        // When the test ends, a set check-pole or voltage-high flag discards the
                        // live measurement. Otherwise an existing measurement is replaced with the
                        // final one parsed from this reply, but only when it carries at least 28
                        // hex characters.
                        if(this.CHECK_POLE_H || this.VOLTAGE_HIGH) {
                            RT_MEASURE = null;
                        }
                        if(RT_MEASURE != null) {
                            if(hexadecimal.length() >= 28) {
                                RT_MEASURE = modbus.parse.statusMeasure(hexadecimal, this);
                            }
                        }
                        this.notification(Changed.TEST_FINISHED);
                    }
                }

                if(this.STATE_RUNNING) {
                    // Because CURRENT_STATE also records events, a BATTERY_LEVEL notification
                    // during a test makes this branch send TEST_RUNNING again on the next status
                    // reply.
                    if(CURRENT_STATE != Changed.TEST_RUNNING && CURRENT_STATE != Changed.BUSY) {
                        this.notification(Changed.TEST_RUNNING);
                    }
                    if(hexadecimal.length() >= 28) {
                        RT_MEASURE = modbus.parse.statusMeasure(hexadecimal, this);
                    }
                    // Queuing another full status read on every reply while running forms the
                    // polling loop. It ends when a reply shows the running flag cleared.
                    this.comm.addMessage(modbus.read.statusFull());
                }
                else if(!this.STATE_RUNNING) {
                    // The CONFIG_CHANGED exclusion stops a reply that raised the config flag from
                    // immediately replacing that notification with STANDY_BY.
                    if(   CURRENT_STATE != Changed.STANDY_BY && CURRENT_STATE != Changed.BUSY
                       && CURRENT_STATE != Changed.CONFIG_CHANGED) {
                        this.notification(Changed.STANDY_BY);
                    }
                }

                break;
            case 2:
                modbus.parse.setup(this, hexadecimal);
                this.notification(Changed.MODE);
                break;
            case 3:
                this.notification(Changed.MODE);
                this.notification(Changed.STANDY_BY);
                break;
            case 4:
                //The reply is not parsed; the test number is always 1.
                this.RT_TEST_NUM = 1;
                this.notification(Changed.TEST_NUMBER);
                break;
            case 5:
                this.notification(Changed.TEST_RUNNING);
                break;
            case 6:
                this.notification(Changed.STOP);
                break;
            case 9:
                // While the voltage reading is enabled, each reply queues the next read, so
                // readings keep flowing until enabledExtVoltage(false) is called.
                if(this.EXT_VOLTAGE_ENABLED) {
                    this.RT_EXT_VOLTAGE = modbus.parse.extVoltage(hexadecimal);
                    this.comm.addMessage(modbus.read.extVoltage());
                }
                else {
                    this.RT_EXT_VOLTAGE = 0;
                }
                this.notification(Changed.EXT_VOLTAGE);
                break;
            case 8:
                // Sends whichever state matches the running flag cached from the last status
                // reply.
                if(this.STATE_RUNNING) {
                    this.notification(Changed.TEST_RUNNING);
                }
                else {
                    this.notification(Changed.STANDY_BY);
                }
                break;
        }
    }

 }
