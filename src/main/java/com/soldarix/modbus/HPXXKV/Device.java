/*
 * Models an instrument that runs voltage tests over a Modbus link: it holds the device's limits,
 * parameters, status flags and test data, queues requests on a CommInterface and turns each reply
 * into state changes that observers receive as Changed values. Requests are built by the
 * Protocol's read and write builders in the public write and sync methods. Replies come back
 * through messageReceived, keyed by a function code, and often queue a follow-up read, so most
 * flows are chains of request and reply. A test is tracked from status replies: the running bit
 * rising creates a TestData, measures are added while it runs, and its fall leads either straight
 * to a result or through a discharge-voltage poll. A separate download flow reads the memory
 * pointer, then memory blocks, and groups them into TestData entries in a list.
 */
package com.soldarix.modbus.HPXXKV;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

public class Device extends DeviceCore {

    public static final int FIRMWARE_MIN_VERSION = 0x04;

    // Device Firmware
    public static final int FIRMWARE_MIN = 0x04;
    /**
     * Firmware thresholds compared with deviceInfo's firmware number using >=. FIRMWARE_OHMS and
     * FIRMWARE_DISCHARGE share the value 0x08, so both features start at the same firmware, and
     * ohms support stops again at FIRMWARE_HIDE_OHMS (see fwHasOhms).
     */
    public static final int FIRMWARE_OHMS = 0x08;
    public static final int FIRMWARE_DISCHARGE = 0x08;
    public static final int FIRMWARE_HIDE_OHMS = 0x0A;
    public static final int FIRMWARE_SVT = 0x10;

    // Ohms and Discharge
    public static final double DEVICE_OHMS_MIN = 500000d;
    /**
     * With DEVICE_OHMS_MIN this gives the resistance range in ohms, from 500 kΩ to 32 GΩ, matching
     * the two display strings below.
     */
    public static final double DEVICE_OHMS_MAX = 32000000000d;
    public static final String DEVICE_OHMS_MIN_AS_STRING = "500 k\u03a9";
    public static final String DEVICE_OHMS_MAX_AS_STRING = "32 G\u03a9";
    /**
     * Threshold for the discharge-voltage reply: a reading above it is read again, and a reading
     * at or below it ends the test.
     */
    public static final int DISCHARGE_SAFE_VALUE = 100;

    // Modo de operação
    public static final int MODE_MANUAL = 0;
    /**
     * Operating mode codes. setMode stores one in RT_OP_MODE, writeMode sends it, and each new
     * TestData copies it when a run starts.
     */
    public static final int MODE_AUTO   = 1;
    public static final int MODE_RAMP   = 2;
    public static final int MODE_SVT    = 3;

    // Status 1
    public final static short ST_ONE_STARTING             = 0;
    /**
     * Indexes into STATUS_ONE, the first flag array parsed from each status reply. getStatusOne
     * reads them with bounds checks, and messageReceived compares several of them with cached
     * fields to detect changes.
     */
    public final static short ST_ONE_RUNNING              = 1;
    public final static short ST_ONE_GENERATION_LOCK      = 2;
    public final static short ST_ONE_EMERGENCY_STOP       = 3;
    public final static short ST_ONE_SPARK_DETECTED      = 4;
    public final static short ST_ONE_OVERCURRENT          = 5;
    public final static short ST_ONE_INTERNAL_PROTECTION  = 9;
    public final static short ST_ONE_IP_CALCULATION       = 10;
    public final static short ST_ONE_SVT_CALCULATION      = 11;
    public final static short ST_ONE_CONFIG_CHANGED       = 12;
    public final static short ST_ONE_AUTO_PILOT           = 13;
    public final static short ST_ONE_BLUETOOTH            = 14;
    public final static short ST_ONE_USB                  = 15;

    // Status 2
    public final static short ST_TWO_MEASURE_WAIT   = 3;
    /**
     * Indexes into STATUS_TWO, the second flag array of a status reply, readable through
     * getStatusTwo.
     */
    public final static short ST_TWO_MEASURE_OVERRANGE       = 4;
    public final static short ST_TWO_MEASURE_INVALID      = 5;
    public final static short ST_TWO_ERROR_01             = 6;
    public final static short ST_TWO_ADJUST_MODE          = 15;

    // Test Results
    public final static int RESULT_ABORTED = 0x01;
    public final static int RESULT_FAIL    = 0x02;
    public final static int RESULT_PASSED  = 0x03;

    /**
     * Builds every read and write request and parses every reply payload for this device.
     */
    private final Protocol modbus = new Protocol();

    /**
     * Last seen values of status bits. Each fresh status reply is compared with them, and an event
     * is sent only when a bit changes, so observers get edges, not a repeat on every poll.
     */
    private boolean STATE_STARTING;
    private boolean STATE_RUNNING;
    private boolean STATE_AUTO_PILOT;
    private boolean GENERATION_LOCK;
    private boolean EMERGENCY_STOP;
    private boolean OVERCURRENT;
    private boolean SPARK;
    private boolean INTERNAL_PROTECTION;
    private boolean PI_READY;
    private boolean CONFIG_CHANGED;
    private boolean ERROR_01;

    private boolean isBuzzerEnabled;

    /**
     * Flag arrays from the most recent status reply. They are null until the first reply arrives,
     * and getStatusOne and getStatusTwo treat that case as all false.
     */
    private boolean[] STATUS_ONE;
    private boolean[] STATUS_TWO;

    //Devices parameters
    private int     DEVICE_MIN_VOLTAGE        = 2000;
    /**
     * Device limits and steps start as these defaults. switchId overrides some of them by
     * equipment id, and setFirmware overrides others for id 60000, so the getters reflect the
     * device only after those have run.
     */
    private int     DEVICE_STEP_VOLTAGE       = 100;
    private int     DEVICE_MAX_VOLTAGE        = 60000;
    private int     DEVICE_MIN_CURRENT        = 1;
    private int     DEVICE_MAX_CURRENT        = 6;
    private int     DEVICE_SETUP_MIN_VOLTAGE  = 1000;
    private int     DEVICE_STEP_CURRENT       = 1;
    public int      DEVICE_TIMER_MIN          = 15;
    public int      DEVICE_TIMER_MAX          = 1200;
    public int      DEVICE_STEP_TIMER         = 1;
    public int      DEVICE_RAMP_MIN           = 100;
    public int      DEVICE_RAMP_MAX           = 9900;
    public int      DEVICE_STEP_RAMP          = 100;
    public int      DEVICE_SVT_FINAL_MIN      = 5000;
    public int      DEVICE_SVT_FINAL_STEP     = 500;
    public int      DEVICE_SVT_TIME_STEP      = 15;
    public int      DEVICE_SVT_TIME_MIN       = 15;
    public int      DEVICE_SVT_TIME_MAX       = 120;
    public int      DEVICE_SVT_VOLT_STEP      = 100;
    public int      DEVICE_SVT_VOLT_MIN       = 1000;
    public int      DEVICE_SVT_VOLT_MAX       = 12000;
    /**
     * Set together with AMPS_CONFIG_UNIT by setFirmware: 0.001 alongside the µA limits and 1
     * alongside the mA limits.
     */
    public double   DEVICE_CURRENT_FACTOR     = 0.001;
    /**
     * Unit text appended by getAmpsMinAsString; for example, a minimum of 50 with µA gives 50 µA.
     */
    private String  AMPS_CONFIG_UNIT          = "\u00b5A";

    /**
     * Events sent to observers through notification. The last one sent is kept as CURRENT_STATE,
     * which the status handling checks so that it does not repeat TEST_RUNNING or STANDY_BY.
     */
    public enum Changed {
        DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING, STOP, ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION,
        DEVICE_INFO, DEVICE_BASIC, FREE_MEMORY, STANDY_BY, BUSY, TEST_STARTING, TEST_RUNNING, TEST_CANCELLED,
        TEST_FINISHED, CONFIG_CHANGED, GENERATION_LOCK, EMERGENCY_STOP, OVERCURRENT, SPARK, INTERNAL_PROTECTION,
        ERROR_01, TEST_RESULT, SETUP, MODE, PARAM_MANUAL, PARAM_AUTO, PARAM_RAMP, PARAM_SVT, VOLTAGE, TEST_NUMBER,
        RT_MEASURE, PI_READY, RAMP_STAND_BY, RAMP_UP, RAMP_FIX, RAMP_DOWN, DISCHARGE, DISCHARGE_STATUS, AUTO_READY,
        DL_EMPTY, DL_READY, DL_FINISHED, DL_STATUS, DL_BLOCK_IGNORED, AUTO_PILOT
    }

    private Changed CURRENT_STATE;
    private ParamManual paramManual;
    private ParamAuto paramAuto;
    private ParamRamp paramRamp;
    private ParamSVT paramSVT;
    /**
     * Last real-time measure from a status reply. A new one is appended to testData only if it
     * differs from this one.
     */
    private Measure RT_MEASURE;
    /**
     * Set when a run ends on firmware with discharge support, and cleared once the
     * discharge-voltage read has been queued.
     */
    private boolean DISCHARGE;
    private double dischargeVoltage;
    private TestData testData;
    /**
     * Timestamp shared by two timers: the 4500 ms start timeout after the start acknowledgement,
     * and the 3000 ms wait after a run ends before reading the discharge voltage.
     */
    private Date startDelayCounter;
    /**
     * Download progress: blocks received so far, compared against the value from the memory
     * pointer reply.
     */
    private int downloadedMemory = 0;
    private int memoryPointer = 0;
    /**
     * Last ramp stage seen while running; a change selects one ramp event.
     */
    private int RAMP_STAGE = 0;
    /**
     * Test being assembled from downloaded blocks. It moves into allTestData when the next header
     * block arrives or the memory has been fully read.
     */
    private TestData dlTestData;
    private final ArrayList<TestData> allTestData = new ArrayList<>();

    // PC Parameters
    private int RT_OP_MODE = -1;
    /**
     * Mode and voltage last set by the caller or read from the device; both are -1 until then.
     */
    private int CF_VOLTS   = -1;
    private int TEST_RESULT = 0;

    /**
     * Sets the limits from the id and, when the memory map is already known (above -1), hands it
     * to Protocol through a static call before any message is built. comm is registered as an
     * observer only if it implements Observer, so it then hears every Changed event.
     */
    public Device(DeviceInfo deviceInfo, CommInterface comm) {
        super(deviceInfo);
        this.comm = comm;
        if (this.comm instanceof Observer) {
            addObserver( (Observer)this.comm );
        }
        switchId(deviceInfo.getId());
        if (deviceInfo.getMemoryMap() > -1) {
            Protocol.setRevisionMap(deviceInfo.getMemoryMap());
        }
    }

    /**
     * Stores the event before notifying, so observers can read it through getCurrentState.
     * setChanged has to come first, because with java.util.Observable, notifyObservers does
     * nothing unless the object is marked changed.
     */
    private void notification(Changed changed) {
        CURRENT_STATE = changed;
        setChanged();
        notifyObservers(CURRENT_STATE);
    }

    public Changed getCurrentState() {
        return CURRENT_STATE;
    }

    /**
     * Builds a status request without queuing it, leaving polling to the caller; the reply arrives
     * as function 1.
     */
    public Message getStatusMessage() {
        return modbus.read.status();
    }

    /**
     * Overrides limits for ids 30000 and 80. Any other id, including 60000, keeps the current
     * values, so switching ids does not restore defaults.
     */
    @Override
    protected final void switchId(int id) {
        switch (id) {
            case 30000:
                DEVICE_MAX_VOLTAGE        = 30000;
                DEVICE_MAX_CURRENT        = 20000;
                DEVICE_MIN_CURRENT        = 50;
                DEVICE_STEP_CURRENT       = 10;
                DEVICE_MIN_VOLTAGE        = 3000;
                DEVICE_SETUP_MIN_VOLTAGE  = 3000;
                break;
            case 80:
                DEVICE_MAX_VOLTAGE        = 80000;
                DEVICE_MAX_CURRENT        = 10000;
                DEVICE_MIN_CURRENT        = 50;
                DEVICE_STEP_CURRENT       = 10;
                DEVICE_MIN_VOLTAGE        = 3000;
                DEVICE_SETUP_MIN_VOLTAGE  = 3000;
        }
    }
    /**
     * Stores the firmware and, for id 60000 only, picks the current range. Firmware 0x08 or newer
     * gives 50 to 6000 in steps of 10 µA with factor 0.001, and raises both minimum voltages to
     * 3000. Older firmware gives 1 to 6 mA in steps of 1 with factor 1.
     */
    public void setFirmware(int firmware) {
        deviceInfo.setFirmware(firmware);
        if (deviceInfo.getId() == 60000) {
            if (firmware >= FIRMWARE_OHMS) {
                DEVICE_MIN_CURRENT        = 50;
                DEVICE_MAX_CURRENT        = 6000;
                DEVICE_STEP_CURRENT       = 10;
                DEVICE_CURRENT_FACTOR     = 0.001;
                AMPS_CONFIG_UNIT          = "\u00b5A";
                DEVICE_MIN_VOLTAGE        = 3000;
                DEVICE_SETUP_MIN_VOLTAGE  = 3000;
            } else {
                DEVICE_MIN_CURRENT        = 1;
                DEVICE_MAX_CURRENT        = 6;
                DEVICE_STEP_CURRENT       = 1;
                DEVICE_CURRENT_FACTOR     = 1d;
                AMPS_CONFIG_UNIT          = "mA";
            }
        }
    }

    /**
     * True only for id 60000 with firmware from 0x08 up to, but not including, 0x0A; for example,
     * firmware 0x09 gives true and 0x0A gives false.
     */
    public boolean fwHasOhms() {
        return (deviceInfo.getId() == 60000
                && deviceInfo.getFirmware() >= FIRMWARE_OHMS
                && deviceInfo.getFirmware() < FIRMWARE_HIDE_OHMS);
    }

    /**
     * Decides how a run ends: with discharge support a finished run goes through the
     * discharge-voltage check, and without it the result is set at once.
     */
    public boolean fwDischarge() {
        return (deviceInfo.getFirmware() >= FIRMWARE_DISCHARGE);
    }

    public boolean fwHasSVT() {
        return (deviceInfo.getFirmware() >= FIRMWARE_SVT);
    }

    public void setBuzzerEnabled(boolean isBuzzerEnabled) {
        this.isBuzzerEnabled = isBuzzerEnabled;
    }

    public boolean isBuzzerEnabled() {
        return isBuzzerEnabled;
    }
    
    public int getSetupVoltsMin() {
        return DEVICE_SETUP_MIN_VOLTAGE;
    }

    public int getVoltsMin() {
        return DEVICE_MIN_VOLTAGE;
    }

    public int getVoltsMax() {
        return DEVICE_MAX_VOLTAGE;
    }
    
    /**
     * Needs the manual parameters to have been read; paramManual stays null until a manual-params
     * reply (function 6) arrives.
     */
    public int getActualMaxVolts() {
        return getParamManual().getMaxVolts();
    }

    public int getVoltsStep() {
        return DEVICE_STEP_VOLTAGE;
    }

    public int getAmpsMin() {
        return DEVICE_MIN_CURRENT;
    }
    public String getAmpsMinAsString() {
        return DEVICE_MIN_CURRENT +" "+ AMPS_CONFIG_UNIT;
    }

    public int getAmpsMax() {
        return DEVICE_MAX_CURRENT;
    }

    public int getAmpsStep() {
        return DEVICE_STEP_CURRENT;
    }
    
    /**
     * Only stores the date and notifies; writeDate sends it to the device.
     */
    public void setDate(Date date) {
        DATE = date;
        notification(Changed.DATE);
    }
    
    /**
     * Queues free-memory and date reads; their replies, functions -19 and -1, fill FREE_MEMORY and
     * DATE.
     */
    public void syncDeviceBasic() {
        if (comm != null) {
            comm.addMessage(modbus.read.memoryFree());
            comm.addMessage(modbus.read.date());
            notification(Changed.BUSY);
        }
    }

    /**
     * With full device info, applies the firmware limits and queues reads of setup, free memory,
     * voltage and the four parameter sets. Otherwise it starts identification with a memory map
     * read: that reply reads identity and firmware, and the firmware reply calls this method
     * again.
     */
    public void syncDevice() {
        if (comm != null) {
            if (deviceInfo.hasAllInfo()) {
                setFirmware(deviceInfo.getFirmware());
                comm.addMessage(modbus.read.setup());
                comm.addMessage(modbus.read.memoryFree());
                comm.addMessage(modbus.read.voltage());
                comm.addMessage(modbus.read.paramsManual());
                comm.addMessage(modbus.read.paramsAuto());
                comm.addMessage(modbus.read.paramsRamp());
                comm.addMessage(modbus.read.paramsSVT());                
                notification(Changed.BUSY);
            } else {
                comm.addMessage(modbus.read.memoryMap());
            }
        }
    }
    
    /**
     * Returns false when no status has arrived yet or the index is past the array, so callers can
     * poll before the first status reply.
     */
    public boolean getStatusOne(int index) {
        if (STATUS_ONE == null || STATUS_ONE.length <= index) {
            return false;
        }
        return STATUS_ONE[index];
    }

    public boolean getStatusTwo(int index) {
        if (STATUS_TWO == null || STATUS_TWO.length <= index) {
            return false;
        } 
        return STATUS_TWO[index];
    }    

    public TestData getTestData() {
        return testData;
    }

    public TestData getDownloadedTestData() {
        return dlTestData;
    }

    /**
     * Returns the live list that downloads fill and that a new non-empty download clears, not a
     * copy.
     */
    public ArrayList<TestData> getAllDownloadedTestData() {
        return allTestData;
    }

    public void clearAllDownloadedTestData() {
        allTestData.clear();
    }

    /**
     * Percentage of downloaded blocks against memoryPointer; for example, 25 blocks with a pointer
     * of 200 give 12.5. With a pointer of 0, the float division gives NaN or infinity rather than
     * throwing.
     */
    public String getDownloadProgress() {
        float p = (downloadedMemory * 100) / (float) memoryPointer;
        return NumberParser.format1D.format(p)+"%";
    }
    
    public Measure getRtMeasure() {
        return RT_MEASURE;
    }
    
    public boolean isAutoPilot() {
        return STATE_AUTO_PILOT;
    }

    public boolean isGenerationLocked() {
        return GENERATION_LOCK;
    }

    public boolean isEmergencyStopped() {
        return EMERGENCY_STOP;
    }

    public boolean isOvercurrent() {
        return OVERCURRENT;
    }

    public boolean isSpark() {
        return SPARK;
    }

    public boolean isInternalProtection() {
        return INTERNAL_PROTECTION;
    }
    
    public boolean isError01() {
        return ERROR_01;
    }
    
    /**
     * Value last decoded from STATUS_ONE by the status handling; 0 before any status reply.
     */
    public int getTestResult() {
        return TEST_RESULT;
    }

    /**
     * Only stores the mode locally; writeMode sends it.
     */
    public void setMode(int mode) {
        RT_OP_MODE = mode;
    }
    
    public int getMode() {
        return RT_OP_MODE;
    }
    
    /**
     * Only stores the voltage locally; writeVolts sends it, and a later voltage reply overwrites
     * it.
     */
    public void setVolts(int volts) {
        CF_VOLTS = volts;
    }

    public int getVolts() {
        return CF_VOLTS;
    }

    public String getKiloVoltsAsString() {
        return FormatData.kiloVolts(CF_VOLTS);
    }

    public String getDischargeAsString() {
        return FormatData.dischargeVoltage(dischargeVoltage);
    }

    public ParamManual getParamManual() {
        return paramManual;
    }

    public ParamAuto getParamAuto() {
        return paramAuto;
    }

    public ParamRamp getParamRamp() {
        return paramRamp;
    }

    public ParamSVT getParamSVT() {
        return paramSVT;
    }

    /**
     * Reads bits 7, 6, 5 and 4 of the array as one binary number, bit 7 first. For example, false,
     * false, true, true gives 0011, which is 3.
     */
    private int convertTestResult(boolean[] status) {
        String p = "";
        p += (status[7] ? "1":"0");
        p += (status[6] ? "1":"0");
        p += (status[5] ? "1":"0");
        p += (status[4] ? "1":"0");
        return Integer.parseInt(p,2);
    }

    /**
     * Queues a start request. Its acknowledgement, function 17, starts the start timeout, and the
     * running bit in later status replies begins the test.
     */
    public void writeStart() {
        if (comm != null) {
            comm.addMessage(modbus.write.start());
        }
    }

    /**
     * Its acknowledgement arrives as function 3.
     */
    public void writeStop() {
        if (comm != null) {
            comm.addMessage(modbus.write.stop());
        }
    }

    /**
     * Passes this device to the protocol's setup builder; the write acknowledgement, function 9,
     * triggers a setup read-back.
     */
    public void writeSetup() {
        if (comm != null) {
            comm.addMessage(modbus.write.setup(this));
            notification(Changed.BUSY);
        }
    }
    
    /**
     * Sends CF_VOLTS as set by setVolts; the acknowledgement, function 14, reads the voltage back.
     */
    public void writeVolts() {
        if (comm != null) {
            comm.addMessage(modbus.write.voltage(CF_VOLTS));
            notification(Changed.BUSY);
        }
    }

    public void writeMode() {
        if (comm != null) {
            comm.addMessage(modbus.write.mode(RT_OP_MODE));
            notification(Changed.BUSY);
        }
    }

    /**
     * Each parameter write is acknowledged with its own function code (11, 12, 13 or 23), which
     * queues a read-back of the same set.
     */
    public void writeParamManual() {
        if (comm != null) {
            comm.addMessage(modbus.write.paramsManual(paramManual));
            notification(Changed.BUSY);
        }
    }

    public void writeParamAuto() {
        if (comm != null) {
            comm.addMessage(modbus.write.paramsAuto(paramAuto));
            notification(Changed.BUSY);
        }
    }

    public void writeParamRamp() {
        if (comm != null) {
            comm.addMessage(modbus.write.paramsRamp(paramRamp));
            notification(Changed.BUSY);
        }
    }

    public void writeParamSVT() {
        if (comm != null) {
            comm.addMessage(modbus.write.paramsSVT(paramSVT));
            notification(Changed.BUSY);
        }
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
     * Starts a download by reading the memory pointer; its reply, function -4, decides whether any
     * blocks are read.
     */
    public void writeDownload() {
        if (comm != null) {
            comm.addMessage(modbus.read.memoryPointer());
            notification(Changed.BUSY);
        }
    }

    /**
     * Resets the inherited battery level to -1 before announcing the disconnect.
     */
    public void stateDisconnected() {
        BATTERY_LEVEL = -1;
        notification(Changed.DISCONNECTED);
    }

    public void stateNotResponding() {
        notification(Changed.NOT_RESPONDING);
    }

    /**
     * Dispatches one reply by function code: it stores the parsed payload, notifies observers and
     * often queues the next request. Negative codes cover identity, memory and date; positive ones
     * cover status, parameters, start, stop and test data.
     */
    public void messageReceived(int function, String data) {
        switch (function) {
            case -13: // serial
                deviceInfo.setSerial(modbus.parse.serial(data));
                break;
            case -10: // equipment id
                // The id is stored before the limits are switched, so switchId gets the parsed
                // value.
                deviceInfo.setId(modbus.parse.equipmentID(data));
                switchId(deviceInfo.getId());
                break;
            case -3: // model
                deviceInfo.setModel(modbus.parse.model(data).getModel());
                break;
            case -18: // hardware
                deviceInfo.setHardware(modbus.parse.hardware(data));
                break;
            // The firmware is the last identity read queued by the memory map reply, so its
            // arrival announces the device info and runs the full sync.
            case -16: // firmware
                deviceInfo.setFirmware(modbus.parse.firmware(data));
                notification(Changed.DEVICE_INFO);
                syncDevice();
                break;
            case -9: // memory map
                // The map is applied before the identity reads are queued; the last of those
                // reads, the firmware, leads to syncDevice.
                int revisionMap = modbus.parse.memoryMap(data);
                Protocol.setRevisionMap(revisionMap);
                deviceInfo.setMemoryMap(revisionMap);
                comm.addMessage(modbus.read.equipmentID());
                comm.addMessage(modbus.read.model());
                comm.addMessage(modbus.read.serial());
                comm.addMessage(modbus.read.hardware());
                comm.addMessage(modbus.read.firmware());
                break;
                
        //Memory
            case -14: // memory blocks
                // Each reply holds several blocks, and the block type routes each one to the test
                // being built in dlTestData.
                String[] blocks = modbus.parse.memorySplitBlocks(data);
                for (String block : blocks) {
                    switch (modbus.parse.memoryGetBlockType(block)) {
                        // A result block with no header before it is reported as ignored; the
                        // other block types are dropped silently in that case.
                        case 200: // result 1
                            if (dlTestData != null) {
                                dlTestData.addMeasure(modbus.parse.memoryBlockResult_1(block, dlTestData.info().getFirmware()));
                            } else {
                                notification(Changed.DL_BLOCK_IGNORED);
                            }
                            break;
                        // Completes the measure added by the most recent type 200 block.
                        case 201: // result 2
                            if (dlTestData != null) {
                                modbus.parse.memoryBlockResult_2(block, dlTestData.getMeasureLast());
                            }
                            break;
                        case 208: // pass/fail result
                            if (dlTestData != null) {
                                modbus.parse.memoryBlockPassFailResult(block, dlTestData);
                            }
                            break;
                        // A header closes the previous test, moving it to allTestData with
                        // DL_READY, and starts a new one. For example, the sequence 202, 200, 200,
                        // 202 yields one complete test with two measures and opens a second.
                        case 202: // header of a new test
                            if (dlTestData != null) {
                                allTestData.add(dlTestData);
                                notification(Changed.DL_READY);
                            }
                            dlTestData = modbus.parse.memoryBlockHeader(deviceInfo, block);
                            break;
                        case 204: // PI
                            if (dlTestData != null) {
                                modbus.parse.memoryBlockPI(block, dlTestData);
                            }
                            break;
                        case 206: // SVT result
                            if (dlTestData != null) {
                                modbus.parse.memoryBlockSVT(block, dlTestData);
                            }
                            break;
                    }
                }
                // Progress counts blocks of every type, including ignored ones.
                downloadedMemory += blocks.length;
                notification(Changed.DL_STATUS);

                // Requests more blocks until the protocol reports the memory is read. Then it
                // stores the last open test and sends DL_READY followed by DL_FINISHED.
                if (modbus.read.stillHasMemoryToRead()) {
                    comm.addMessage(modbus.read.memoryFull());
                } else {
                    if (dlTestData != null) {
                        allTestData.add(dlTestData);
                    }
                    notification(Changed.DL_READY);
                    notification(Changed.DL_FINISHED);
                }
                
                break;
            case -4: // memory pointer
                // A new download resets the counter; earlier results are cleared only if the
                // device reports data.
                downloadedMemory = 0;
                
                memoryPointer = modbus.parse.memoryPointer(data);
                if (memoryPointer > 0) {
                    allTestData.clear();
                    dlTestData = null;
                    comm.addMessage(modbus.read.memoryFull());
                } else {
                    notification(Changed.DL_EMPTY);
                }

                break;
            // Queues a free-memory read, whose reply arrives as function -19.
            case -12: // refresh free memory
                comm.addMessage(modbus.read.memoryFree());
                notification(Changed.BUSY);
                break;
            // No break here: the voltage is parsed from the same data, so both MODE and VOLTAGE
            // are sent.
            case 10: // mode, continues reading the voltage
                notification(Changed.MODE);
            case 5: // voltage
                CF_VOLTS = modbus.parse.voltage(data);
                notification(Changed.VOLTAGE);
                break;
            case 6: // manual params
                paramManual = modbus.parse.manualParams(data);
                notification(Changed.PARAM_MANUAL);
                break;
            case 7: // auto params
                paramAuto = modbus.parse.autoParams(data);
                notification(Changed.PARAM_AUTO);
                break;
            case 8: // ramp params
                paramRamp = modbus.parse.rampParams(data);
                notification(Changed.PARAM_RAMP);
                break;
            case 24: // SVT params
                paramSVT = modbus.parse.svtParams(data);
                notification(Changed.PARAM_SVT);
                break;
            case -1: // date
                DATE = modbus.parse.date(data);
                notification(Changed.DEVICE_BASIC);
                break;
            case 4: // setup
                modbus.parse.setup(this, data);
                notification(Changed.SETUP);
                break;
            case -19: // free memory
                FREE_MEMORY = modbus.parse.memoryFree(data);
                notification(Changed.FREE_MEMORY);
                break;
            // testData exists only after a run has started, which is when the test number and date
            // reads are queued.
            case 15: // test number
                int testNumber = modbus.parse.testNumber(data);
                testData.setTestNumber(testNumber);
                notification(Changed.TEST_NUMBER);
                break;
            case 22: // test date
                Date date = modbus.parse.date(data);
                testData.setDate(date);
                break;
            // Polls the discharge voltage. For example, 250 is above the threshold of 100, so
            // another read is queued; 80 completes the test using the last STATUS_ONE.
            case 21: // discharge voltage
                dischargeVoltage = modbus.parse.voltageDischarge(data);
                if (dischargeVoltage > DISCHARGE_SAFE_VALUE) {
                    comm.addMessage(modbus.read.voltageDischarge());
                    notification(Changed.DISCHARGE_STATUS);
                } else {
                    testData.setTestResult(convertTestResult(STATUS_ONE));
                    notification(Changed.TEST_FINISHED);
                }
                break;
            // Requested when bit ST_ONE_IP_CALCULATION turns on; the value goes into the current
            // test.
            case 18: // PI
                double PI = modbus.parse.pi(data);
                testData.setPI(PI);
                notification(Changed.PI_READY);
                break;
            // Both arrays are replaced first, so every check below sees the same status. Most
            // flags notify only when they change.
            case 1: // status
                STATUS_ONE = modbus.parse.statusOne(data);
                STATUS_TWO = modbus.parse.statusTwo(data);

                if (GENERATION_LOCK != STATUS_ONE[ST_ONE_GENERATION_LOCK]) {
                    GENERATION_LOCK = STATUS_ONE[ST_ONE_GENERATION_LOCK];
                    notification(Changed.GENERATION_LOCK);
                }

                if (EMERGENCY_STOP != STATUS_ONE[ST_ONE_EMERGENCY_STOP]) {
                    EMERGENCY_STOP = STATUS_ONE[ST_ONE_EMERGENCY_STOP];
                    notification(Changed.EMERGENCY_STOP);
                }

                if (OVERCURRENT != STATUS_ONE[ST_ONE_OVERCURRENT]) {
                    OVERCURRENT = STATUS_ONE[ST_ONE_OVERCURRENT];
                    notification(Changed.OVERCURRENT);
                }

                if (SPARK != STATUS_ONE[ST_ONE_SPARK_DETECTED]) {
                    SPARK = STATUS_ONE[ST_ONE_SPARK_DETECTED];
                    notification(Changed.SPARK);
                }

                if (INTERNAL_PROTECTION != STATUS_ONE[ST_ONE_INTERNAL_PROTECTION]) {
                    INTERNAL_PROTECTION = STATUS_ONE[ST_ONE_INTERNAL_PROTECTION];
                    notification(Changed.INTERNAL_PROTECTION);
                }

                // Only a rising edge requests the value, handled as function 18; no event is sent
                // here.
                if (PI_READY != STATUS_ONE[ST_ONE_IP_CALCULATION]) {
                    PI_READY = STATUS_ONE[ST_ONE_IP_CALCULATION];
                    if (PI_READY) {
                        comm.addMessage(modbus.read.pi());
                    }
                }

                if (ERROR_01 != STATUS_TWO[ST_TWO_ERROR_01]) {
                    ERROR_01 = STATUS_TWO[ST_TWO_ERROR_01];
                    notification(Changed.ERROR_01);
                }

                if (TEST_RESULT != MUtils.bitArrayToInt(STATUS_ONE, 6, 2)) {
                    TEST_RESULT = MUtils.bitArrayToInt(STATUS_ONE, 6, 2);
                    notification(Changed.TEST_RESULT);
                }

                // On a rising edge, a fresh TestData takes the current mode and the test number
                // and date are read. On a falling edge, the run ends either through discharge or
                // directly with a result. Any edge clears the starting flag.
                if (STATE_RUNNING != STATUS_ONE[ST_ONE_RUNNING]) {
                    STATE_RUNNING = STATUS_ONE[ST_ONE_RUNNING];
                    if (STATE_RUNNING) {
                        //Start running
                        notification(Changed.TEST_RUNNING);
                        testData = new TestData(deviceInfo);
                        testData.setMode(getMode());
                        comm.addMessage(modbus.read.testNumber());
                        comm.addMessage(modbus.read.testDate());
                    } else {
                        //Finish running
                        if (fwDischarge()) {
                            // The 3000 ms discharge wait is measured from here, reusing
                            // startDelayCounter.
                            DISCHARGE = true;
                            notification(Changed.DISCHARGE);
                            comm.addMessage(modbus.read.statusRunning());
                            startDelayCounter = new Date();
                        } else {
                            testData.setTestResult(convertTestResult(STATUS_ONE));
                            notification(Changed.TEST_FINISHED);
                            comm.addMessage(modbus.read.statusRunning());
                        }
                    }
                    STATE_STARTING = false;
                }

                // The start timeout is checked only when a status reply arrives. For example, a
                // start at time t that is still not running on a reply at t plus 5000 ms is
                // cancelled.
                if (STATE_STARTING && !STATE_RUNNING) {
                    Date d = new Date();
                    if (d.getTime() - startDelayCounter.getTime() >= 4500) { //Delay Timeout
                        STATE_STARTING = false;
                        notification(Changed.TEST_CANCELLED);
                    }
                }

                // While running, each reply queues the next running-status read, so polling
                // continues until the bit falls. TEST_RUNNING is resent only if another event
                // replaced it, with RT_MEASURE and BUSY exempt.
                if (STATE_RUNNING) {
                    if  (CURRENT_STATE != Changed.TEST_RUNNING
                            && CURRENT_STATE != Changed.RT_MEASURE
                            && CURRENT_STATE != Changed.BUSY) {
                                notification(Changed.TEST_RUNNING);
                    }
                    comm.addMessage(modbus.read.statusRunning());
                    // Stages 1 to 3 give ramp up, fixed and down; 0 and 4 both give stand-by; any
                    // other value is stored without an event.
                    int rampStatus = MUtils.bitArrayToInt(STATUS_TWO, 0, 3);
                    if (RAMP_STAGE != rampStatus) {
                        RAMP_STAGE = rampStatus;
                        switch (RAMP_STAGE) {
                            case 1:
                                notification(Changed.RAMP_UP);
                                break;
                            case 2:
                                notification(Changed.RAMP_FIX);
                                break;
                            case 3:
                                notification(Changed.RAMP_DOWN);
                                break;
                            case 4:
                                notification(Changed.RAMP_STAND_BY);
                                break;

                            case 0:
                                notification(Changed.RAMP_STAND_BY);
                                break;
                        }
                    }
                } else if (DISCHARGE) {
                    // The discharge voltage is requested once, on the first status reply at least
                    // 3000 ms after the run ended; after that, the discharge reply keeps polling
                    // on its own.
                    Date d = new Date();
                    if (d.getTime() - startDelayCounter.getTime() >= 3000) { //Discharge Delay Safe
                        comm.addMessage(modbus.read.voltageDischarge());
                        DISCHARGE = false;
                    }
                } else {
                    // Standby is announced once per idle period and never over BUSY.
                    if (!STATE_STARTING
                            && !STATE_RUNNING
                            && !DISCHARGE
                            && CURRENT_STATE != Changed.STANDY_BY
                            && CURRENT_STATE != Changed.BUSY) {
                        notification(Changed.STANDY_BY);
                    }
                }

                if (STATE_AUTO_PILOT != STATUS_ONE[ST_ONE_AUTO_PILOT]) {
                    STATE_AUTO_PILOT = STATUS_ONE[ST_ONE_AUTO_PILOT];
                    notification(Changed.AUTO_PILOT);
                }

                // Checked on every reply, not only on change: the flag is cleared on the device
                // and the device is resynced.
                if (STATUS_ONE[ST_ONE_CONFIG_CHANGED]) {
                    notification(Changed.CONFIG_CHANGED);
                    comm.addMessage(modbus.write.clearConfigChanged());
                    syncDevice();
                }

                // A measure is appended only when it differs from the last one, so repeated polls
                // of the same reading add nothing.
                Measure measure = modbus.parse.statusMeasure(data);
                if (measure != null && !measure.equals(RT_MEASURE)) {
                    RT_MEASURE = measure;
                    testData.addMeasure(measure);
                    notification(Changed.RT_MEASURE);
                }

                break;
            // The start timer begins on the acknowledgement, not on the running bit.
            case 17: // start
                STATE_STARTING = true;
                notification(Changed.TEST_STARTING);
                startDelayCounter = new Date();
                break;
            // With discharge firmware, the stop only sends STOP; the end of the test comes later
            // from the running bit falling and the discharge check.
            case 3: // stop
                notification(Changed.STOP);
                if (!fwDischarge()) {
                    if (STATE_RUNNING) {
                        notification(Changed.TEST_FINISHED);                
                    } else {
                        notification(Changed.TEST_CANCELLED);
                    }
                }
                STATE_STARTING = false;
                break;

            // Write acknowledgements: each queues a read-back of what was written, so the stored
            // parameter sets come from the device's reply.
            case 11: // manual params written
                comm.addMessage(modbus.read.paramsManual());
                notification(Changed.BUSY);
                break;
            case 12: // auto params written
                comm.addMessage(modbus.read.paramsAuto());
                notification(Changed.BUSY);
                break;
            case 13: // ramp params written
                comm.addMessage(modbus.read.paramsRamp());
                notification(Changed.BUSY);
                break;
            case 23: // SVT params written
                comm.addMessage(modbus.read.paramsSVT());
                notification(Changed.BUSY);
                break;
            case 14: // voltage written
                comm.addMessage(modbus.read.voltage());
                notification(Changed.BUSY);
                break;
            case 9: // setup written
                comm.addMessage(modbus.read.setup());
                notification(Changed.BUSY);
                break;
        }
    }
}
