/*
 * Drives one device over a CommInterface. Public methods queue Protocol request messages, and
 * messageReceived parses each reply by its type code, updates cached state and notifies observers
 * with a Changed value, often queuing the next request as well. syncDevice reads the memory map
 * when DeviceInfo is incomplete; that reply queues the identity and setup reads, and the firmware
 * reply calls syncDevice again. Status replies drive test tracking: changes in the status bits
 * raise notifications, and the end of a run reads the saved memory pointer and then the latest
 * records. Downloads loop on memoryFull until Protocol reports nothing left to read.
 */
package com.soldarix.modbus.EM4050;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.Date;
import java.util.Observer;

public class Device extends DeviceCore {

    public static final int MAX_DISTANCE = 50;

    /**
     * Indices into the STATUS bit array produced by Protocol.parse.status; 9 to 11 have no name
     * here.
     */
    public static final short ST_RUNNING         = 0;
    public static final short ST_CHECK_POLE_H    = 1;
    public static final short ST_CHECK_POLE_S    = 2;
    public static final short ST_WAIT            = 3;
    public static final short ST_OVERRANGE       = 4;
    public static final short ST_PRINTER         = 5;
    public static final short ST_PRINTER_READY   = 6;
    public static final short ST_BUZZER          = 7;
    public static final short ST_VOLTAGE_HIGH    = 8;
    public static final short ST_CONFIG_CHANGED  = 12;
    public static final short ST_AUTO_PILOT      = 13;
    public static final short ST_BLUETOOTH       = 14;
    public static final short ST_USB             = 15;

    public static final int MODE_RESISTANCE      = 0;
    public static final int MODE_RESISTIVITY     = 1;

    public enum Changed {
        DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING, BATTERY_LEVEL, STOP,
        DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION,
        DEVICE_INFO, DEVICE_BASIC, FREE_MEMORY,
        STANDY_BY, BUSY, TEST_RUNNING, TEST_CANCELLED,
        TEST_FINISHED, CONFIG_CHANGED, PRINTER_READY,
        CHECK_POLE_H, CHECK_POLE_S, VOLTAGE_HIGH,
        MODE, DISTANCE,
        TEST_NUMBER,
        DL_EMPTY, DL_READY, DL_FINISHED, DL_STATUS
    }

    /**
     * Last Changed value sent by notification, including transient ones such as BATTERY_LEVEL or
     * DATE; the status handler compares against it to decide whether to resend TEST_RUNNING or
     * STANDY_BY.
     */
    private Changed CURRENT_STATE;
    private boolean[] STATUS;

    /**
     * Cached copies of STATUS bits; each status reply notifies only when a bit differs from its
     * cached value.
     */
    private boolean STATE_RUNNING;
    private boolean STATE_CONFIG_CHANGED;
    private boolean CHECK_POLE_S;
    private boolean CHECK_POLE_H;
    private boolean PRINTER_READY;
    private boolean VOLTAGE_HIGH;

    /**
     * Download progress: blocks received so far, measured against the pointer read when the
     * download started.
     */
    private int downloadedMemory = 0;
    private int memoryPointer = 0;

    /**
     * Real-time setup values: operating mode (MODE_RESISTANCE or MODE_RESISTIVITY), distance and
     * running test number. RT_MEASURE is the last finished test, or null.
     */
    private int RT_OP_MODE = 0;
    private int RT_DISTANCE = 0;
    private int RT_TEST_NUM = 0;
    private Measure RT_MEASURE;

    /**
     * Measure being filled during a download; each new header block replaces it.
     */
    private Measure dlMeasure;

    private final Protocol modbus;

    public Device(DeviceInfo deviceInfo, CommInterface comm) {

        super(deviceInfo);

        this.modbus = new Protocol();
        this.comm = comm;

        // A CommInterface that is also an Observer receives every Changed notification from this
        // device.
        if (this.comm instanceof Observer) {
            this.addObserver((Observer) this.comm);
        }

        // A value of -1 or below means the memory map is unknown; otherwise it is applied through
        // a static Protocol call before any request is built.
        if (deviceInfo.getMemoryMap() > -1) {

            Protocol.setRevisionMap(deviceInfo.getMemoryMap());
        }
    }

    private void notification(Changed command) {

        // CURRENT_STATE is set before observers run, so getCurrentState inside a callback already
        // returns the new value. setChanged is required, or notifyObservers delivers nothing.
        CURRENT_STATE = command;

        setChanged();
        notifyObservers(CURRENT_STATE);
    }

    public Changed getCurrentState() {
        return this.CURRENT_STATE;
    }

    public Message getStatusMessage() {
        return modbus.read.status();
    }

    public void setFirmware(int firmware) {
        this.deviceInfo.setFirmware(firmware);
    }

    /**
     * Does nothing for this device; it is final, and the equipment ID reply calls it after storing
     * the new id.
     */
    @Override
    protected final void switchId(int id) {

    }

    public void setDate(Date date) {

        DATE = date;
        notification(Changed.DATE);
    }

    public void syncDeviceBasic() {

        if (comm != null) {
            comm.addMessage(modbus.read.memoryFree());
            comm.addMessage(modbus.read.date());

            notification(Changed.BUSY);
        }
    }

    public void syncDevice() {

        if (comm != null) {

            // With complete DeviceInfo, only free memory, distance and setup are read. Otherwise
            // the memory map is requested first; its reply (case -9) queues the identity reads,
            // and the firmware reply among them calls back here.
            if (this.deviceInfo.hasAllInfo()) {

                setFirmware(this.deviceInfo.getFirmware());

                comm.addMessage(modbus.read.memoryFree());
                comm.addMessage(modbus.read.distance());
                comm.addMessage(modbus.read.setup());

                notification(Changed.BUSY);
            }
            else {

                comm.addMessage(modbus.read.memoryMap());
            }
        }
    }

    public boolean getStatus(int id) {

        // Returns false before the first status reply or for an index past the end of the array.
        if (STATUS != null && STATUS.length > id) {
            return STATUS[id];
        }
        else {
            return false;
        }
    }

    public void setMode(int mode) {
        RT_OP_MODE = mode;
    }

    public int getMode() {
        return RT_OP_MODE;
    }

    public int getTestNumber() {
        return RT_TEST_NUM;
    }

    public String getTestNumberAsString() {
        return "" + RT_TEST_NUM;
    }

    public void setDistance(int distance) {
        RT_DISTANCE = distance;
    }

    public int getDistance() {
        return RT_DISTANCE;
    }

    public String getDistanceAsString() {

        // A distance of 0 is shown as the Rx label and any other value in metres, so 25 gives 25
        // m.
        if (RT_DISTANCE == 0) {
            return "Rx";
        }
        return RT_DISTANCE + " m";
    }

    public boolean isPrinterReady() {
        return PRINTER_READY;
    }

    public boolean isCheckPoleS() {
        return CHECK_POLE_S;
    }

    public boolean isCheckPoleH() {
        return CHECK_POLE_H;
    }

    public boolean isVoltageHigh() {
        return VOLTAGE_HIGH;
    }

    public Measure getRtMeasure() {
        return RT_MEASURE;
    }

    public String getDownloadProgress() {

        // Uses float division: 30 blocks against a pointer of 120 gives 25.0%. The result is
        // meaningful only after a download reply has set memoryPointer above zero.
        final float percent = (float) (downloadedMemory * 100) / memoryPointer;
        return NumberParser.format1D.format(percent) + "%";
    }

    public Measure getDownloadedMeasure() {
        return dlMeasure;
    }

    public void writeStart() {

        if (comm != null) {
            comm.addMessage(modbus.write.start());
        }
    }

    public void writeStop() {

        if (comm != null) {
            comm.addMessage(modbus.write.stop());
        }
    }

    public void writePrinter() {

        if (comm != null) {
            comm.addMessage(modbus.write.print());
        }
    }

    public void writeSetup() {

        // In resistivity mode the distance write is queued ahead of the setup write, so the device
        // receives both in that order.
        if (RT_OP_MODE == MODE_RESISTIVITY) {
            comm.addMessage(modbus.write.distance(RT_DISTANCE));
        }

        comm.addMessage(modbus.write.setup(this));
        notification(Changed.BUSY);
    }

    public void writeDate() {

        if (comm != null) {
            comm.addMessage(modbus.write.date(DATE));
            notification(Changed.BUSY);
        }
    }

    public void writeEraseMemory() {

        if (comm != null) {
            comm.addMessage(modbus.write.memoryErase());
            notification(Changed.BUSY);
        }
    }

    public void writeDownload() {

        if (comm != null) {
            // Starts a download by reading the memory pointer; the reply (case -4) continues it.
            comm.addMessage(modbus.read.memoryPointer());
            notification(Changed.BUSY);
        }
    }

    public void stateDisconnected() {
        notification(Changed.DISCONNECTED);
    }

    public void stateNotResponding() {
        notification(Changed.NOT_RESPONDING);
    }

    public void messageReceived(int type, String value) {

        switch(type) {

            // status
            case 1:

                // STATUS is replaced on every status reply; the blocks below compare its bits
                // against the cached flags and notify only on a change.
                STATUS = modbus.parse.status(value);

                int tempLevel = modbus.parse.battery(value);
                if (BATTERY_LEVEL != tempLevel) {
                    BATTERY_LEVEL = tempLevel;
                    notification(Changed.BATTERY_LEVEL);
                }

                if (PRINTER_READY != STATUS[ST_PRINTER_READY]) {

                    PRINTER_READY = STATUS[ST_PRINTER_READY];
                    notification(Changed.PRINTER_READY);
                }

                if (CHECK_POLE_H != STATUS[ST_CHECK_POLE_H]) {

                    CHECK_POLE_H = STATUS[ST_CHECK_POLE_H];
                    notification(Changed.CHECK_POLE_H);
                }

                if (CHECK_POLE_S != STATUS[ST_CHECK_POLE_S]) {

                    CHECK_POLE_S = STATUS[ST_CHECK_POLE_S];
                    notification(Changed.CHECK_POLE_S);
                }

                if (VOLTAGE_HIGH != STATUS[ST_VOLTAGE_HIGH]) {

                    VOLTAGE_HIGH = STATUS[ST_VOLTAGE_HIGH];
                    notification(Changed.VOLTAGE_HIGH);
                }

                if (STATE_CONFIG_CHANGED != STATUS[ST_CONFIG_CHANGED]) {

                    STATE_CONFIG_CHANGED = STATUS[ST_CONFIG_CHANGED];
                    // On the rising edge, distance and setup are reread and clearConfigChanged is
                    // queued after them; a falling edge only updates the cached flag.
                    if (STATE_CONFIG_CHANGED) {

                        notification(Changed.CONFIG_CHANGED);

                        comm.addMessage(modbus.read.distance());
                        comm.addMessage(modbus.read.setup());
                        comm.addMessage(modbus.write.clearConfigChanged());
                    }
                }

                if (STATE_RUNNING != STATUS[ST_RUNNING]) {

                    STATE_RUNNING = STATUS[ST_RUNNING];
                    // On the rising edge the run is announced and its test number is read. On the
                    // falling edge the memory pointer where the test was saved is read, and that
                    // reply (case 11) fetches the result.
                    if (STATE_RUNNING) {

                        notification(Changed.TEST_RUNNING);
                        comm.addMessage(modbus.read.testNumber());
                    }
                    else {

                        comm.addMessage(modbus.read.memoryPointerToSave());
                    }
                }

                if (STATE_RUNNING) {

                    // CURRENT_STATE also holds transient notifications, so a run interrupted by,
                    // for example, BATTERY_LEVEL gets TEST_RUNNING resent here; BUSY suppresses
                    // the resend. Each status reply during a run also queues a full status read.
                    if (CURRENT_STATE != Changed.TEST_RUNNING &&
                        CURRENT_STATE != Changed.BUSY) {

                        notification(Changed.TEST_RUNNING);
                    }

                    comm.addMessage(modbus.read.statusFull());
                }
                else if (!STATE_RUNNING && CURRENT_STATE != Changed.STANDY_BY &&
                                            CURRENT_STATE != Changed.BUSY &&
                                            CURRENT_STATE != Changed.CONFIG_CHANGED) {

                    // Standby is announced once, and not while BUSY or CONFIG_CHANGED is current,
                    // so a pending sync or config reread keeps its state until another reply
                    // changes it.
                    notification(Changed.STANDY_BY);
                }
                break;

            // mode written
            case 3:

                notification(Changed.MODE);
                // Two notifications in a row leave CURRENT_STATE at STANDY_BY.
                notification(Changed.STANDY_BY);
                break;

            // test number
            case 4:

                RT_TEST_NUM = modbus.parse.testNumber(value);

                notification(Changed.TEST_NUMBER);
                break;

            // test started
            case 5:
                notification(Changed.TEST_RUNNING);
                break;

            // test stopped
            case 6:
                notification(Changed.STOP);
                break;

            // last test result; discarded when a pole check or high voltage is flagged
            case -20:
                if (!CHECK_POLE_H && !CHECK_POLE_S && !VOLTAGE_HIGH) {

                    // Header (202) and result (203) blocks are handled in order; a result block
                    // fills the Measure created by the header before it.
                    String[] blocks = modbus.parse.memorySplitBlocks(value);
                    for (String block: blocks) {

                        int blockId = modbus.parse.memoryGetBlockType(block);
                        switch (blockId) {

                            // header block
                            case 202:
                                RT_MEASURE = modbus.parse.memoryBlockHeader(block);
                                break;

                            // result block
                            case 203:
                                modbus.parse.memoryBlockResult(RT_MEASURE, block);
                                break;

                            default:
                                break;
                        }
                    }
                }
                else {
                    RT_MEASURE = null;
                }
                // TEST_FINISHED fires in both branches, so observers must accept a null
                // getRtMeasure.
                notification(Changed.TEST_FINISHED);
                break;

            // memory pointer after saving a test
            case 11:

                // Reads at most the last three records ending at the pointer: a pointer of 10
                // starts at 8 and reads 3 records, while a pointer of 2 starts at 1 and reads 2. A
                // pointer of zero or less means nothing was saved, so the test finishes with no
                // measure.
                int pointer = modbus.parse.memoryPointer(value);
                if (pointer > 0) {

                    int totalSamples = 3;
                    if (totalSamples > pointer) {
                        totalSamples = pointer;
                    }

                    pointer -= totalSamples - 1;
                    comm.addMessage(modbus.read.memoryLast(pointer, totalSamples));
                }
                else {

                    RT_MEASURE = null;
                    notification(Changed.TEST_FINISHED);
                }
                break;

            // free memory
            case -19:

                FREE_MEMORY = modbus.parse.memoryFree(value);
                notification(Changed.FREE_MEMORY);
                break;

            // memory erased
            case -12:

                // After an erase, free memory is reread so observers get the new value.
                comm.addMessage(modbus.read.memoryFree());
                notification(Changed.BUSY);
                break;

            // date
            case -2:

                DATE = modbus.parse.date(value);
                notification(Changed.DATE);
                break;

            // memory map
            case -9:

                // The revision map is applied before the follow-up requests are built; a map of 4
                // or above also queues the equipment ID read first.
                final int memMap = modbus.parse.memoryMap(value);
                Protocol.setRevisionMap(memMap);
                this.deviceInfo.setMemoryMap(memMap);

                if (deviceInfo.getMemoryMap() >= 4) {
                    comm.addMessage(modbus.read.equipmentID());
                }

                comm.addMessage(modbus.read.model());
                comm.addMessage(modbus.read.serial());
                comm.addMessage(modbus.read.hardware());
                comm.addMessage(modbus.read.firmware());

                comm.addMessage(modbus.read.distance());
                comm.addMessage(modbus.read.setup());
                break;

            // equipment id
            case -10:
                this.deviceInfo.setId(modbus.parse.equipmentID(value));
                switchId(this.deviceInfo.getId());
                break;

            // hardware
            case -18:
                this.deviceInfo.setHardware(modbus.parse.hardware(value));
                break;

            // firmware
            case -16:

                // The firmware reply announces DEVICE_INFO and reruns syncDevice, which takes the
                // complete-info branch once DeviceInfo.hasAllInfo is true.
                this.deviceInfo.setFirmware(modbus.parse.firmware(value));
                notification(Changed.DEVICE_INFO);
                syncDevice();
                break;

            // model
            case -3:
                this.deviceInfo.setModel(modbus.parse.model(value).getModel());
                break;

            // serial
            case -13:
                this.deviceInfo.setSerial(modbus.parse.serial(value));
                break;

            // setup
            case 2:

                modbus.parse.setup(this, value);
                notification(Changed.MODE);
                break;

            // distance
            case 9:
            // Types 9 and 10 both carry the distance.
            case 10:

                RT_DISTANCE = modbus.parse.distance(value);
                notification(Changed.DISTANCE);
                break;

            // basic data
            case -1:

                DATE = modbus.parse.date(value);
                notification(Changed.DEVICE_BASIC);
                break;

            case 12:

                // Sets the state from the cached running flag, replacing whatever CURRENT_STATE
                // held, such as BUSY.
                if (STATE_RUNNING) {
                    notification(Changed.TEST_RUNNING);
                }
                else {
                    notification(Changed.STANDY_BY);
                }
                break;

            // memory pointer for download
            case -4:

                // Progress restarts at zero. A positive pointer clears dlMeasure and reads the
                // first chunk; a pointer of zero or less reports an empty memory.
                downloadedMemory = 0;

                memoryPointer = modbus.parse.memoryPointer(value);
                if (memoryPointer > 0) {

                    dlMeasure = null;
                    comm.addMessage(modbus.read.memoryFull());
                }
                else {

                    notification(Changed.DL_EMPTY);
                }
                break;

            // downloaded memory chunk
            case -14:

                String[] arr = modbus.parse.memorySplitBlocks(value);
                for (String block: arr) {

                    int blockId = modbus.parse.memoryGetBlockType(block);
                    switch (blockId) {

                        // header block
                        case 202:
                            // DL_READY is sent for the previous measure before the next header
                            // replaces it, so observers must read getDownloadedMeasure during that
                            // callback. The last measure gets its DL_READY after the final chunk.
                            if (dlMeasure != null) {
                                notification(Changed.DL_READY);
                            }
                            dlMeasure = modbus.parse.memoryBlockHeader(block);
                            break;

                        // result block
                        case 203:
                            modbus.parse.memoryBlockResult(dlMeasure, block);
                            break;

                        default:
                            break;
                    }
                }

                // Progress counts blocks of every type, header and result alike.
                downloadedMemory += arr.length;
                notification(Changed.DL_STATUS);

                // Chunks are requested one at a time: each reply queues the next until Protocol
                // reports no memory left.
                if (modbus.read.stillHasMemoryToRead()) {
                    comm.addMessage(modbus.read.memoryFull());
                }
                else {
                    notification(Changed.DL_READY);
                    notification(Changed.DL_FINISHED);
                }
                break;

            default:
                break;
        }
    }
}
