/*
 * Keeps a local picture of one measuring device and talks to it through a CommInterface message
 * queue. The public write and sync methods queue requests built by a Protocol object, and
 * messageReceived takes each reply by its numeric ID, parses it with the same Protocol, updates
 * the cached fields and tells observers through notification with a Changed value. CURRENT_STATE
 * holds the last value sent, and the status branch reads it so TEST_RUNNING or STANDY_BY are not
 * sent again and again. Several replies queue further requests: the memory map reply queues the
 * identity and setting reads, a memory pointer reply starts a download that keeps reading until
 * the protocol reports nothing left, and status replies queue setting or result reads when their
 * flags change.
 */
package com.soldarix.modbus.EM40XX;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.Date;
import java.util.Observer;

public class Device extends DeviceCore {
    /**
     * Indexed by the FREQUENCY_* constants, so index 5 is the scan entry; getFrequencyAsString and
     * Measure.getHzAsString both read it.
     */
    public static final String[] FREQUENCIES_STR = new String[]{"270 Hz", "570 Hz", "870 Hz", "1170 Hz", "1470 Hz", "SCAN"};
    /**
     * The ST_* values are indexes into the boolean STATUS array parsed from a status reply, not
     * bit masks.
     */
    public static final short ST_RUNNING = 0x00;
    public static final short ST_CHECK_POLE_H = 0x01;
    public static final short ST_CHECK_POLE_S = 0x02;
    public static final short ST_PRINTER = 0x05;
    public static final short ST_PRINTER_READY = 0x06;
    public static final short ST_BUZZER = 0x07;
    public static final short ST_VOLTAGE_HIGH = 0x08;
    public static final short ST_CONFIG_CHANGED = 0x0C;
    public static final short ST_BLUETOOTH = 0x0E;
    public static final short ST_USB = 0x0F;
    /**
     * Only MODE_RESISTIVITY changes what writeSetup sends: distance instead of frequency.
     */
    public static final int MODE_RESISTANCE_SINGLE = 0x00;
    public static final int MODE_RESISTANCE_SCAN = 0x01;
    public static final int MODE_RESISTIVITY = 0x02;
    //Frequencies (index base 0)
    public static final int FREQUENCY_270Hz = 0x00;
    public static final int FREQUENCY_570Hz = 0x01;
    public static final int FREQUENCY_870Hz = 0x02;
    public static final int FREQUENCY_1170Hz = 0x03;
    public static final int FREQUENCY_1470Hz = 0x04;
    public static final int FREQUENCY_SCAN = 0x05;
    /**
     * Builds outgoing messages through its read and write groups and turns reply strings into
     * values through its parse group.
     */
    private final Protocol modbus = new Protocol();
    /**
     * Hold the flags from the previous status reply, so the status branch can compare old against
     * new and notify only when a flag flips.
     */
    private boolean CHECK_POLE_S, PRINTER_READY, STATE_CONFIG_CHANGED, STATE_RUNNING, CHECK_POLE_H, VOLTAGE_HIGH;
    private boolean[] STATUS;
    /**
     * downloadedMemory counts blocks received during a download and memoryPointer is the total set
     * by the pointer reply; getDownloadProgress divides one by the other.
     */
    private int downloadedMemory = 0, memoryPointer = 0;
    /**
     * Mirror the device settings; the setters change only these fields until writeSetup queues
     * them to the device.
     */
    private int RT_OP_MODE = 0, RT_DISTANCE = 0, RT_FREQUENCY = 0, RT_TEST_NUM = 0;
    /**
     * Null until the first notification; afterwards always the last Changed value sent to
     * observers.
     */
    private Changed CURRENT_STATE;
    /**
     * Result of the last finished test, or null when the test gave no valid data.
     */
    private Measure RT_MEASURE;
    /**
     * The measure being assembled block by block during a memory download.
     */
    private Measure dlMeasure;

    /**
     * When the comm object is also an Observer it is registered here, so it receives every Changed
     * event this device sends.
     */
    public Device(DeviceInfo deviceInfo, CommInterface dc) {
        super(deviceInfo);

        comm = dc;

        if (comm instanceof Observer) {
            addObserver((Observer) comm);
        }

        // A known memory map is applied to Protocol before any message is built, so later requests
        // use that map; with -1 the map is left for the memory map reply to set.
        if (deviceInfo.getMemoryMap() > -1) {
            Protocol.setRevisionMap(deviceInfo.getMemoryMap());
        }
    }

    /**
     * CURRENT_STATE is stored before observers run, so an observer calling getCurrentState sees
     * the new value; setChanged must come first or notifyObservers delivers nothing.
     */
    private void notification(final Changed change) {
        CURRENT_STATE = change;

        setChanged();
        notifyObservers(CURRENT_STATE);
    }

    public Changed getCurrentState() {
        return CURRENT_STATE;
    }

    public Message getStatusMessage() {
        return modbus.read.status();
    }

    public void setFirmware(final int version) {
        deviceInfo.setFirmware(version);
    }

    public void setDate(final Date newDate) {
        DATE = newDate;

        notification(Changed.DATE);
    }

    /**
     * Queues the free memory and date reads and reports BUSY; does nothing while comm is null.
     */
    @SuppressWarnings("WeakerAccess")
    public void syncDeviceBasic() {
        if (comm != null) {
            comm.addMessage(modbus.read.memoryFree());
            comm.addMessage(modbus.read.date());

            notification(Changed.BUSY);
        }
    }

    /**
     * With incomplete device info only the memory map is read; its reply queues the identity
     * reads, and the firmware reply calls this method again, which with all info present queues
     * the setting reads instead.
     */
    public void syncDevice() {
        if (comm != null) {
            if (deviceInfo.hasAllInfo()) {
                setFirmware(deviceInfo.getFirmware());

                comm.addMessage(modbus.read.memoryFree());
                comm.addMessage(modbus.read.frequency());
                comm.addMessage(modbus.read.distance());
                comm.addMessage(modbus.read.mode());

                notification(Changed.BUSY);
            } else {
                comm.addMessage(modbus.read.memoryMap());
            }
        }
    }

    /**
     * Returns false before any status reply has arrived or when the index is past the end of the
     * array.
     */
    public boolean getStatus(int index) {
        if (STATUS != null && STATUS.length > index) {
            return STATUS[index];
        }

        return false;
    }

    public void setMode(final int mode) {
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

    public void setDistance(final int distance) {
        RT_DISTANCE = distance;
    }

    public int getDistance() {
        return RT_DISTANCE;
    }

    public String getDistanceAsString() {
        // A distance of 0 is shown as "Rx"; for example 5 gives "5 m".
        if (RT_DISTANCE == 0) {
            return "Rx";
        }

        return RT_DISTANCE + " m";
    }

    public void setFrequency(final int frequency) {
        RT_FREQUENCY = frequency;
    }

    public int getFrequency() {
        return RT_FREQUENCY;
    }

    public String getFrequencyAsString() {
        // For example 2 gives "870 Hz"; any value of 6 or more gives "Error".
        if (RT_FREQUENCY < FREQUENCIES_STR.length) {
            return FREQUENCIES_STR[RT_FREQUENCY];
        }

        return "Error";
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
        // For example 35 blocks read out of a pointer of 140 gives 25 and the text "25" in
        // format1D followed by "%".
        final float perc =  ((float)(downloadedMemory * 100) / (float)memoryPointer);

        return NumberParser.format1D.format(perc) + "%";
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

    /**
     * The mode is queued after the distance or frequency, so it reaches the device last; BUSY is
     * reported until a reply changes the state.
     */
    public void writeSetup() {
        if (RT_OP_MODE == MODE_RESISTIVITY) {
            comm.addMessage(modbus.write.distance(RT_DISTANCE));
        } else {
            comm.addMessage(modbus.write.frequency(RT_FREQUENCY));
        }

        comm.addMessage(modbus.write.mode(RT_OP_MODE));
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

    /**
     * Starts a memory download by reading the memory pointer; the reply to that read continues it.
     */
    public void writeDownload() {
        if (comm != null) {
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

    /**
     * ID tells which request this reply answers and paramStr holds its data; IDs not listed here
     * are ignored.
     */
    public void messageReceived(final int ID, final String paramStr) {
        int p, f, mx, s;
        String[] blocks;
        String block;

        switch (ID) {
            case -20:
                /*
                Since the functions are grouped older protocol to 7 measurements,
                but also can be read just one. We do not check if the number
                of measurements received is correct, always be reading 7 and
                the device returns exactly what was requested, preferably 7,
                otherwise the smaller number.
                */
                if (!CHECK_POLE_H && !CHECK_POLE_S && !VOLTAGE_HIGH) {
                    // A block of type 202 starts a new Measure, and 205 or 204 blocks fill in that
                    // Measure, so the header block must come before its data blocks in paramStr.
                    blocks = modbus.parse.memorySplitBlocks(paramStr);

                    for (s = 0; s < blocks.length; s++) {
                        block = blocks[s];

                        switch (modbus.parse.memoryGetBlockType(block)) {
                            case 202:
                                RT_MEASURE = modbus.parse.memoryBlockHeader(block);
                                break;

                            case 205:
                                modbus.parse.memoryBlockResistance(RT_MEASURE, block);
                                break;

                            case 204:
                                modbus.parse.memoryBlockResistivity(RT_MEASURE, block);
                        }
                    }
                } else {
                    // No valid result while a pole check or high voltage is flagged
                    RT_MEASURE = null;
                }

                // TEST_FINISHED is sent both with a result and with RT_MEASURE set to null, so
                // observers need to check getRtMeasure for null.
                notification(Changed.TEST_FINISHED);

                break;

            case -19:
                FREE_MEMORY = modbus.parse.memoryFree(paramStr);

                notification(Changed.FREE_MEMORY);

                break;

            case -18:
                deviceInfo.setHardware(modbus.parse.hardware(paramStr));

                break;

            // Storing the firmware may complete the device info, so the following syncDevice call
            // can move on to reading the settings.
            case -16:
                deviceInfo.setFirmware(modbus.parse.firmware(paramStr));

                notification(Changed.DEVICE_INFO);

                syncDevice();

                break;

            case -14:
                // Each new header first reports DL_READY for the measure assembled so far, so an
                // observer reading getDownloadedMeasure at that moment gets the finished one
                // before it is replaced.
                blocks = modbus.parse.memorySplitBlocks(paramStr);

                for (s = 0; s < blocks.length; s++) {
                    block = blocks[s];

                    switch (modbus.parse.memoryGetBlockType(block)) {
                        case 202:
                            if (dlMeasure != null) {
                                notification(Changed.DL_READY);
                            }

                            dlMeasure = modbus.parse.memoryBlockHeader(block);
                            break;

                        case 205:
                            modbus.parse.memoryBlockResistance(dlMeasure, block);
                            break;

                        case 204:
                            modbus.parse.memoryBlockResistivity(dlMeasure, block);
                    }
                }

                // Counts blocks rather than measures, matching how memoryPointer is compared in
                // getDownloadProgress.
                downloadedMemory += blocks.length;

                notification(Changed.DL_STATUS);

                // When no memory is left the last measure has no following header, so DL_READY is
                // sent here for it before DL_FINISHED.
                if (modbus.read.stillHasMemoryToRead()) {
                    comm.addMessage(modbus.read.memoryFull());
                } else {
                    notification(Changed.DL_READY);
                    notification(Changed.DL_FINISHED);
                }

                break;

            case -13:
                deviceInfo.setSerial(modbus.parse.serial(paramStr));

                break;

            case -12:
                // Queues a fresh free memory read so the shown free memory follows the device.
                comm.addMessage(modbus.read.memoryFree());

                notification(Changed.BUSY);

                break;

            case -10:
                deviceInfo.setId(modbus.parse.equipmentID(paramStr));

                // switchId is empty in this class, so only the stored ID changes.
                switchId(deviceInfo.getId());

                break;

            case -9:
                // The map is applied to Protocol before the reads below are built, so they follow
                // that map; the equipment ID read is queued only for map 4 and above.
                p = modbus.parse.memoryMap(paramStr);

                Protocol.setRevisionMap(p);
                deviceInfo.setMemoryMap(p);

                if (deviceInfo.getMemoryMap() >= 4) {
                    comm.addMessage(modbus.read.equipmentID());
                }

                comm.addMessage(modbus.read.model());
                comm.addMessage(modbus.read.serial());
                comm.addMessage(modbus.read.hardware());
                comm.addMessage(modbus.read.firmware());
                comm.addMessage(modbus.read.frequency());
                comm.addMessage(modbus.read.distance());
                comm.addMessage(modbus.read.mode());

                break;

            case -4:
                // The counter restarts for each download; dlMeasure is cleared so the first header
                // does not report DL_READY for a measure from an earlier download, and a pointer
                // of 0 or less means there is nothing to fetch.
                downloadedMemory = 0;

                if ((memoryPointer = modbus.parse.memoryPointer(paramStr)) > 0) {
                    dlMeasure = null;

                    comm.addMessage(modbus.read.memoryFull());
                } else {
                    notification(Changed.DL_EMPTY);
                }

                break;

            case -3:
                deviceInfo.setModel(modbus.parse.model(paramStr).getModel());

                break;

            case -2:
                // Same parse as the next case; the two differ only in whether DATE or DEVICE_BASIC
                // is sent.
                DATE = modbus.parse.date(paramStr);

                notification(Changed.DATE);

                break;

            case -1:
                DATE = modbus.parse.date(paramStr);

                notification(Changed.DEVICE_BASIC);

                break;

            case 1:
                boolean bChanged;

                // Every status reply replaces STATUS and the battery level; each flag below is
                // compared against its cached copy and notified only when it flips.
                STATUS = modbus.parse.status(paramStr);
                f = modbus.parse.battery(paramStr);

                if (BATTERY_LEVEL != f) {
                    BATTERY_LEVEL = f;

                    notification(Changed.BATTERY_LEVEL);
                }

                //If status changed trigger event
                //check for printer ready
                if (PRINTER_READY != STATUS[ST_PRINTER_READY]){
                    PRINTER_READY = STATUS[ST_PRINTER_READY];

                    notification(Changed.PRINTER_READY);
                }

                //Check Pole H
                if (CHECK_POLE_H != STATUS[ST_CHECK_POLE_H]){
                    CHECK_POLE_H = STATUS[ST_CHECK_POLE_H];

                    notification(Changed.CHECK_POLE_H);
                }

                //Check Pole S
                if (CHECK_POLE_S != STATUS[ST_CHECK_POLE_S]){
                    CHECK_POLE_S = STATUS[ST_CHECK_POLE_S];

                    notification(Changed.CHECK_POLE_S);
                }

                //Device voltage high
                if (VOLTAGE_HIGH != STATUS[ST_VOLTAGE_HIGH]){
                    VOLTAGE_HIGH = STATUS[ST_VOLTAGE_HIGH];

                    notification(Changed.VOLTAGE_HIGH);
                }

                //ConfigChange
                bChanged = STATE_CONFIG_CHANGED != STATUS[ST_CONFIG_CHANGED];
                STATE_CONFIG_CHANGED = STATUS[ST_CONFIG_CHANGED];

                if (bChanged && STATE_CONFIG_CHANGED) {
                    notification(Changed.CONFIG_CHANGED);

                    comm.addMessage(modbus.read.frequency());
                    comm.addMessage(modbus.read.distance());
                    comm.addMessage(modbus.read.mode());

                    //Emit ClearConfigChange
                    comm.addMessage(modbus.write.clearConfigChanged());
                }

                //Testing
                bChanged = STATE_RUNNING != STATUS[ST_RUNNING];
                STATE_RUNNING = STATUS[ST_RUNNING];

                if (bChanged) {
                    if (STATE_RUNNING) {
                        notification(Changed.TEST_RUNNING);

                        comm.addMessage(modbus.read.testNumber());
                    } else {
                        comm.addMessage(modbus.read.memoryPointerToSave());
                    }
                }

                // While running, each status reply queues another full status read, so polling
                // continues until the running flag clears; TEST_RUNNING is not repeated and a
                // pending BUSY is left in place.
                if (STATE_RUNNING) {
                    if (CURRENT_STATE != Changed.TEST_RUNNING && CURRENT_STATE != Changed.BUSY) {
                        notification(Changed.TEST_RUNNING);
                    }

                    comm.addMessage(modbus.read.statusFull());
                } else if (!STATE_RUNNING && CURRENT_STATE != Changed.STANDY_BY && CURRENT_STATE != Changed.BUSY && CURRENT_STATE != Changed.CONFIG_CHANGED) {
                    notification(Changed.STANDY_BY);
                }

                break;

            case 2:
                RT_OP_MODE = modbus.parse.mode(paramStr);

                notification(Changed.MODE);

                break;

            case 3:
                RT_OP_MODE = modbus.parse.mode(paramStr);

                notification(Changed.MODE);
                notification(Changed.STANDY_BY);

                break;

            case 4:
                RT_TEST_NUM = modbus.parse.testNumber(paramStr);

                notification(Changed.TEST_NUMBER);

                break;

            case 5:
                notification(Changed.TEST_RUNNING);

                break;

            case 6:
                notification(Changed.STOP);

                break;

            case 9:
            case 10:
                RT_FREQUENCY = modbus.parse.frequency(paramStr);

                notification(Changed.FREQUENCY);

                break;

            case 11:
            case 12:
                RT_DISTANCE = modbus.parse.distance(paramStr);

                notification(Changed.DISTANCE);

                break;

            case 13:
                // Read back up to the last 7 blocks ending at the memory pointer
                if ((p = modbus.parse.memoryPointer(paramStr)) > 0) {
                    // For example p = 10 gives mx = 7 and reads 7 blocks from 4 to 10; p = 3 gives
                    // mx = 3 and reads from 1 to 3.
                    mx = (p > 7) ? 7 : p;

                    comm.addMessage(modbus.read.memoryLast(p - (mx - 1), mx));
                } else {
                    RT_MEASURE = null;

                    notification(Changed.TEST_FINISHED);
                }
                break;

            case 14:
                // Reports the state from the cached running flag instead of parsing paramStr.
                if (STATE_RUNNING) {
                    notification(Changed.TEST_RUNNING);
                } else {
                    notification(Changed.STANDY_BY);
                }

                break;

            default:

        }
    }

    @Override
    protected final void switchId(int newId) {

    }

    /**
     * The values passed to observers through notification and returned by getCurrentState.
     */
    public enum Changed {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        NOT_RESPONDING,

        BATTERY_LEVEL,
        STOP,

        DATE,
        TIME,

        MEMORY_MAP,
        HARDWARE,
        FIRMWARE,
        VERSION,

        DEVICE_INFO,
        DEVICE_BASIC,
        FREE_MEMORY,

        STANDY_BY,
        BUSY,
        TEST_RUNNING,
        TEST_CANCELLED,
        TEST_FINISHED,

        CONFIG_CHANGED,
        PRINTER_READY,

        CHECK_POLE_H,
        CHECK_POLE_S,
        VOLTAGE_HIGH,

        MODE,
        FREQUENCY,
        DISTANCE,

        TEST_NUMBER,

        DL_EMPTY,
        DL_READY,
        DL_FINISHED,
        DL_STATUS,
    }
}
