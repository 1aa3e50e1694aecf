/*
 * Keeps the host-side state of a glove and sleeve test device and drives it through a
 * CommInterface. Public write and sync methods queue Protocol messages, and each reply comes back
 * into messageReceived under a numeric type code. messageReceived parses the reply, updates the
 * shared fields (status bits, settings, test data, download buffers) and often queues follow-up
 * reads, so handshakes run as chains: memory map, then identity reads, then firmware, then
 * syncDevice. Every state change goes out through notification, which records it in CURRENT_STATE
 * and passes it to observers. setFirmware is where the standard, class, voltage and timer tables
 * get attached to both Settings objects, so lookups through those objects depend on it having run.
 */
package com.soldarix.modbus.DTXXKV;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * Status polling is driven from outside: each status reply (type 1) advances the start, run,
 * discharge and standby logic, and the time-based checks run only when such a reply arrives.
 */
public class Device extends DeviceCore {

    /**
     * Unit appended by getAmpsMinAsString and getAmpsMaxAsString, so with the defaults they read
     * "5 µA" and "500 µA".
     */
    public static final String AMPS_CONFIG_UNIT = "µA";
    /**
     * Values stored in TEST_RESULT by the status handler, which uses -1 when no result bit is set.
     */
    public static final int RESULT_ABORTED = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_PASSED = 3;
    public static final int RESULT_INVALID = 4;
    /**
     * Glove standard indices that match the keys of the glove standard maps; key 3 exists only
     * after setFirmware sees firmware 4 or higher.
     */
    public static final int STANDARD_IEC60903 = 0;
    public static final int STANDARD_ASTMD120 = 1;
    public static final int STANDARD_ASTMF496 = 2;
    public static final int STANDARD_EN60903 = 3;
    /**
     * Sleeve standard indices, which reuse the values 0 and 1 and match SLEEVE_STANDARDS keys.
     */
    public static final int STANDARD_IEC60984 = 0;
    public static final int STANDARD_ASTMD1051 = 1;
    /**
     * Class constants are keys of GLOVE_CLASSES and SLEEVE_CLASSES, not the class numbers
     * themselves: CLASS_1 is 2, which maps to "1", and CLASS_00 is 0, which only the glove map
     * holds.
     */
    public static final int CLASS_1 = 2;
    public static final int CLASS_2 = 3;
    public static final int CLASS_3 = 4;
    public static final int CLASS_4 = 5;
    public static final int CLASS_0 = 1;
    public static final int CLASS_00 = 0;
    /**
     * Values for RT_MODE; rtSettings and getClassAsString treat every mode other than MODE_SLEEVE,
     * including MODE_BOOT, as glove.
     */
    public static final int MODE_GLOVE = 0;
    public static final int MODE_SLEEVE = 1;
    public static final int MODE_BOOT = 2;


    /**
     * Index-to-label table for glove classes, static and shared, also attached as the classList of
     * gloveSettings.
     */
    private static final Map<Integer, String> GLOVE_CLASSES = new HashMap<>() {{
        put(0, "00");
        put(1, "0");
        put(2, "1");
        put(3, "2");
        put(4, "3");
        put(5, "4");
    }};

    /**
     * Sleeve classes have no key 0, so getClassAsString(MODE_SLEEVE, 0) returns null.
     */
    private static final Map<Integer, String> SLEEVE_CLASSES = new HashMap<>() {{
        put(1, "0");
        put(2, "1");
        put(3, "2");
        put(4, "3");
        put(5, "4");
    }};


    // Status 1 bit array
    public static final short ST_ONE_STARTING = 0; // 0
    /**
     * Indices into the STATUS_ONE array; besides these the status handler reads the unnamed
     * indices 6, 7 and 8 to work out the test result.
     */
    public static final short ST_ONE_RUNNING = 1; // 1
    public static final short ST_ONE_GENERATION_LOCK = 2; // 2
    public static final short ST_ONE_EMERGENCY_STOP = 3; // 3
    public static final short ST_ONE_SPARK_DETECTED = 4; // 4
    public static final short ST_ONE_OVERCURRENT = 5; // 5
    public static final short ST_ONE_INVALID_TEST = 8; // 8
    public static final short ST_ONE_INTERNAL_PROTECTION = 9; // 9
    public static final short ST_ONE_CONFIG_CHANGED = 12; // 12
    public static final short ST_ONE_AUTO_PILOT = 13; // 13
    public static final short ST_ONE_BLUETOOTH = 14; // 14
    public static final short ST_ONE_USB = 15; // 15

    // Status 2
    public static final short ST_TWO_ADJUST_MODE = 15; // 15
    /**
     * Indices into STATUS_TWO; the ramp stage is taken separately through
     * MUtils.bitArrayToInt(STATUS_TWO, 0, 3).
     */
    public static final short ST_TWO_MEASURE_WAIT = 3; // 3
    public static final short ST_TWO_MEASURE_OVERRANGE = 4; // 4
    public static final short ST_TWO_MEASURE_INVALID = 5; // 5
    public static final short ST_TWO_ERROR_01 = 6; // 6


    /**
     * Message builder and parser behind every request and reply in this class.
     */
    private final Protocol modbus = new Protocol();
    /**
     * Public and mutable; these are the values the amps and timer getters report.
     */
    public int DEVICE_MIN_CURRENT = 5;
    public int DEVICE_MAX_CURRENT = 500;
    public int DEVICE_STEP_CURRENT = 5;
    public int DEVICE_MIN_TIMER = 60;
    public int DEVICE_MAX_TIMER = 180;
    /**
     * A discharge voltage at or below this ends the discharge poll loop in reply type 17 and lets
     * the test finish.
     */
    public static final int DISCHARGE_SAFE_VALUE = 100;
    /**
     * Firmware thresholds compared with >=: from 3 the glove tables change, from 4 EN 60903 is
     * added, and from 5 sleeve reads and the record-filling result parse are used.
     */
    public static final int FIRMWARE_INVALID_TEST = 3;
    public static final int FIRMWARE_EN60903 = 4;
    public static final int FIRMWARE_SLEEVE = 5;
    // Downloads
    private int downloadedMemory = 0;
    /**
     * memoryPointer is set from the pointer reply before a download, downloadedMemory counts
     * blocks received, and their ratio gives getDownloadProgress.
     */
    private int memoryPointer = 0;
    /**
     * Last ramp stage seen while running; a change raises one of the RAMP_* notifications.
     */
    private int RAMP_STAGE = 0;
    /**
     * testData is the live test, replaced at each running edge; dlTestData is the record being
     * built during a download, moved into allTestData when the next header or the end of memory
     * arrives.
     */
    private TestData testData;
    private TestData dlTestData;
    private final ArrayList<TestData> allTestData = new ArrayList<>();
    // status bit array
    private boolean[] STATUS_ONE;
    /**
     * Both arrays are replaced on every status reply and stay null until the first one, which the
     * status getters guard against.
     */
    private boolean[] STATUS_TWO;
    // Config
    private Map<Integer, String> GLOVE_STANDARDS = new HashMap<>() {{
        put(0, "IEC 60903");
        put(1, "ASTM D120");
        put(2, "ASTM F496-08");
    }};
    private final Map<Integer, String> SLEEVE_STANDARDS = new HashMap<>() {{
        put(0, "IEC 60984:2014 (an. E)");
        put(1, "ASTM D1051-23");
        put(2, "ASTM F496-23");
    }};
    /**
     * Timer step per standard index; setFirmware replaces the glove map for firmware 3 and above,
     * while the sleeve map never changes.
     */
    private Map<Integer, Integer> GLOVE_TIMER_STEP = new HashMap<>() {{
        put(0, 0);
        put(1, -1);
        put(2, 15);
    }};
    private final Map<Integer, Integer> SLEEVE_TIMER_STEP = new HashMap<>() {{
        put(0, -2);
        put(1, -1);
        put(2, 1);
    }};
    private final Map<Integer, int[]> SLEEVE_VOLTS = new HashMap<>() {{
        put(0, new int[]{0, 20000, 40000, 50000, 60000, 70000});
        put(1, new int[]{0, 20000, 40000, 50000, 60000, 70000});
        put(2, new int[]{0, 20000, 40000, 50000, 60000, 70000});
    }};
    /**
     * Voltages per class index for each glove standard; setFirmware mutates this map in place, so
     * index 0 then shares the same array instance as index 1.
     */
    private final Map<Integer, int[]> GLOVE_VOLTS = new HashMap<>() {{
        put(0, new int[]{4000, 10000, 20000, 30000, 40000, 60000});
        put(1, new int[]{10000, 20000, 40000, 50000, 60000, 70000});
        put(2, new int[]{10000, 20000, 40000, 50000, 60000, 70000});
    }};
    /**
     * Last value passed to notification; the status handler checks it so TEST_RUNNING and
     * STANDY_BY are not raised repeatedly.
     */
    private Changed CURRENT_STATE;
    private int RT_MODE = 0;
    private int TEST_RESULT = 0;
    /**
     * Last value of MUtils.bitArrayToInt(STATUS_ONE, 6, 3) seen by the status handler; the result
     * is reclassified only when a reply gives a different value.
     */
    private int RT_RESULT = -1;
    private Measure RT_MEASURE; // real time measure
    private boolean STATE_STARTING; // start requested, waiting for the device to run
    private boolean STATE_RUNNING; // finished starting and is running
    private boolean DISCHARGE; // device is discharging test voltage
    private boolean STATE_AUTO_PILOT; // auto mode enabled
    private boolean GENERATION_LOCK;
    private boolean EMERGENCY_STOP;
    private boolean OVERCURRENT;
    private boolean SPARK;
    private boolean INTERNAL_PROTECTION;
    private boolean ERROR_01;
    /**
     * One timestamp serves two waits: the 4500 ms start timeout and the 3000 ms delay before the
     * first discharge voltage read.
     */
    private Date startDelayCounter;
    private double dischargeVoltage;
    /**
     * One Settings object per mode; parameter replies fill standard, class, max amps and timer,
     * and setFirmware fills the lookup tables.
     */
    private final Settings gloveSettings = new Settings();
    private final Settings sleeveSettings = new Settings();

    /**
     * Registers comm as an observer when it implements Observer, so it receives every
     * notification. Firmware and memory map from DeviceInfo are applied only when not negative;
     * otherwise they are learned later from the memory map and firmware replies.
     */
    public Device(DeviceInfo d, CommInterface c) {
        super(d);
        comm = c;
        if (comm instanceof Observer) {
            addObserver((Observer) comm);
        }
        switchId(d.getId());
        if (d.getFirmware() > -1) {
            setFirmware(d.getFirmware());
        }
        if (d.getMemoryMap() > -1) {
            Protocol.setRevisionMap(d.getMemoryMap());
        }
    }

    /**
     * The state is stored before notifying, so observers calling getCurrentState during the
     * callback see the new value; setChanged must come first or notifyObservers passes nothing on.
     */
    private void notification(Changed s) {
        CURRENT_STATE = s;
        setChanged();
        notifyObservers(CURRENT_STATE);
    }

    public Changed getCurrentState() {
        return CURRENT_STATE;
    }

    /**
     * Builds a status request without queueing it; its reply is handled as type 1 in
     * messageReceived.
     */
    public Message getStatusMessage() {
        return modbus.read.status(2);
    }

    // GET AND SETUP

    public void setFirmware(int v) {
        // Stores the firmware, then picks glove tables by threshold. From 4, index 0 takes index
        // 1's voltages, and index 3 gets the former index 0 voltages (4000 to 60000) together with
        // EN 60903. At 3, only the index 0 voltages and the labels change. Below 3 the defaults
        // stay.
        deviceInfo.setFirmware(v);
        if (v >= FIRMWARE_EN60903) {
            GLOVE_VOLTS.replace(0, GLOVE_VOLTS.get(1));
            GLOVE_VOLTS.put(3, new int[]{4000, 10000, 20000, 30000, 40000, 60000});

            GLOVE_STANDARDS = new HashMap<>() {{
                put(0, "IEC 60903:2014 (an. E)");
                put(1, "ASTM D120-22");
                put(2, "ASTM F496-23");
                put(3, "EN 60903:2003");
            }};
            GLOVE_TIMER_STEP = new HashMap<>() {{
                put(0, 0);
                put(1, -1);
                put(2, 1);
                put(3, 0);
            }};

        } else if (v >= FIRMWARE_INVALID_TEST) {
            GLOVE_VOLTS.replace(0, GLOVE_VOLTS.get(1));
            GLOVE_STANDARDS = new HashMap<>() {{
                put(0, "IEC 60903 (an. E)");
                put(1, "ASTM D120-22");
                put(2, "ASTM F496-20");
            }};
            GLOVE_TIMER_STEP = new HashMap<>() {{
                put(0, 0);
                put(1, -1);
                put(2, 1);
            }};
        }

        // Attached after the branches so each Settings points at the current maps, including any
        // glove maps just created.
        gloveSettings.standardList = GLOVE_STANDARDS;
        sleeveSettings.standardList = SLEEVE_STANDARDS;

        gloveSettings.classList = GLOVE_CLASSES;
        sleeveSettings.classList = SLEEVE_CLASSES;

        gloveSettings.voltsList = GLOVE_VOLTS;
        sleeveSettings.voltsList = SLEEVE_VOLTS;

        gloveSettings.timerStepList = GLOVE_TIMER_STEP;
        sleeveSettings.timerStepList = SLEEVE_TIMER_STEP;
    }

    /**
     * Left empty and final, so the id calls from the constructor and from the id reply change
     * nothing in this class.
     */
    @Override
    protected final void switchId(int id) {
    }

    /**
     * Sleeve support is decided by firmware alone; it gates sleeve reads in syncDevice and reply
     * type 32, and the result parse during downloads.
     */
    public boolean hasSleeve() {
        return deviceInfo.getFirmware() >= FIRMWARE_SLEEVE;
    }

    /**
     * Settings for the current RT_MODE; at the start of a test they supply the standard and class
     * copied into the new TestData.
     */
    public Settings rtSettings() {
        if (RT_MODE == MODE_SLEEVE)
            return sleeveSettings;

        return gloveSettings;
    }

    public Settings gloveSettings() {
        return gloveSettings;
    }

    public Settings sleeveSettings() {
        return sleeveSettings;
    }

    public int getAmpsMin() {
        return DEVICE_MIN_CURRENT;
    }

    /**
     * Yields "5 µA" with the default minimum.
     */
    public String getAmpsMinAsString() {
        return DEVICE_MIN_CURRENT + " " + AMPS_CONFIG_UNIT;
    }

    public int getAmpsMax() {
        return DEVICE_MAX_CURRENT;
    }

    public String getAmpsMaxAsString() {
        return DEVICE_MAX_CURRENT + " " + AMPS_CONFIG_UNIT;
    }

    public int getAmpsStep() {
        return DEVICE_STEP_CURRENT;
    }

    /**
     * Updates only the local date and notifies; writeDate is what sends it to the device.
     */
    public void setDate(Date d) {
        DATE = d;
        notification(Changed.DATE);
    }

    /**
     * Device health-check. Tries to obtain device set of basic information.
     * -addMessage(): read free memory slots -addMessage(): read current device date
     */
    public void syncDeviceBasic() {
        // Without comm nothing is queued or notified; the two replies arrive as types -19 and -1,
        // and the date reply raises DEVICE_BASIC.
        if (comm != null) {
            comm.addMessage(modbus.read.memoryFree());
            comm.addMessage(modbus.read.date());
            notification(Changed.BUSY);
        }
    }

    /**
     * After getting basic information, get device setup.
     * -addMessage(): read setup register
     */
    public void syncDevice() {
        // With complete DeviceInfo the tables are applied and the full configuration is read.
        // Otherwise the memory map read starts the chain: reply -9 queues the identity reads, and
        // reply -16 (firmware) calls this method again.
        if (comm != null) {
            if (deviceInfo.hasAllInfo()) {
                setFirmware(deviceInfo.getFirmware());
                comm.addMessage(modbus.read.setup());
                comm.addMessage(modbus.read.memoryFree());
                comm.addMessage(modbus.read.mode());
                comm.addMessage(modbus.read.gloveParams());
                if (hasSleeve()) {
                    comm.addMessage(modbus.read.sleeveParams());
                }
                // BUSY stays until the glove params reply, or the sleeve params reply when sleeve
                // reads were queued, moves the state to standby or running.
                notification(Changed.BUSY);
            } else {
                comm.addMessage(modbus.read.memoryMap());
            }
        }
    }

    /**
     * Returns false for an index past the array or before any status reply, rather than throwing.
     */
    public boolean getStatusOne(int index) {
        if (STATUS_ONE != null && STATUS_ONE.length > index) {
            return STATUS_ONE[index];
        }
        return false;
    }

    public boolean getStatusTwo(int index) {
        if (STATUS_TWO != null && STATUS_TWO.length > index) {
            return STATUS_TWO[index];
        }
        return false;
    }

    public TestData getTestData() {
        return testData;
    }

    public TestData getDownloadedTestData() {
        return dlTestData;
    }

    /**
     * Returns the live list rather than a copy; a download that finds data clears it.
     */
    public ArrayList<TestData> getAllDownloadedTestData() {
        return allTestData;
    }

    public void clearAllDownloadedTestData() {
        allTestData.clear();
    }

    /**
     * Blocks received times 100 over the memory pointer, computed as float: 30 of 120 gives 25.
     * The string is NumberParser.format1D output with a percent sign.
     */
    public String getDownloadProgress() {
        float ret = (float) (downloadedMemory * 100) / memoryPointer;
        return NumberParser.format1D.format(ret) + "%";
    }

    public Measure getRtMeasure() {
        return RT_MEASURE;
    }

    /*
    Device state control
     */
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

    public int getTestResult() {
        return TEST_RESULT;
    }

    public void setMode(int i) {
        RT_MODE = i;
    }

    public int getMode() {
        return RT_MODE;
    }

    /**
     * The values view belongs to the map held at call time; setFirmware replaces GLOVE_STANDARDS,
     * so a view taken earlier keeps the old labels.
     */
    public Collection<String> getGloveStandardList() {
        return GLOVE_STANDARDS.values();
    }

    public Collection<String> getSleeveStandardList() {
        return SLEEVE_STANDARDS.values();
    }

    public Collection<String> getGloveClassList() {
        return GLOVE_CLASSES.values();
    }

    public Collection<String> getSleeveClassList() {
        return SLEEVE_CLASSES.values();
    }

    /**
     * MODE_SLEEVE uses the sleeve map and every other mode the glove map; a key absent from the
     * chosen map returns null.
     */
    public static String getClassAsString(int mode, int index) {
        if (mode == MODE_SLEEVE)
            return SLEEVE_CLASSES.get(index);

        return GLOVE_CLASSES.get(index);
    }

    /**
     * The lookup uses the given index as key and unboxes the result, so an index missing from the
     * map throws NullPointerException.
     */
    public int getTimerStep(int mode, int testClass) {
        if (mode == MODE_SLEEVE)
            return sleeveSettings.timerStepList.get(testClass);

        return gloveSettings.timerStepList.get(testClass);
    }

    public String getDischargeAsString() {
        return FormatData.dischargeVoltage(dischargeVoltage);
    }

    /**
     * Packs status indices 8, 7, 6, 5 and 4 into a binary string, index 8 first, and parses it in
     * base 2. With 8 false, 7 and 6 true, 5 and 4 false it builds 01100, which is 12. The range is
     * 0 to 31, and the value is stored when discharge completes.
     */
    private int convertTestResult(boolean[] status) {
        String ret = "";
        ret += status[8] ? "1" : "0";
        ret += status[7] ? "1" : "0";
        ret += status[6] ? "1" : "0";
        ret += status[5] ? "1" : "0";
        ret += status[4] ? "1" : "0";
        return Integer.parseInt(ret, 2);
    }

    // WRITE METHODS
    public void writeStart() {
        // Only queues the request; the acknowledgement (type 10) sets STATE_STARTING and starts
        // the 4500 ms timeout.
        if (comm != null) {
            comm.addMessage(modbus.write.start());
        }
    }

    /**
     * The acknowledgement (type 3) only notifies STOP; running and discharge state change only
     * through status replies.
     */
    public void writeStop() {
        if (comm != null) {
            comm.addMessage(modbus.write.stop());
        }
    }

    public void writeSetup() {
        if (comm != null) {
            // DATE_FORMAT, TIME_FORMAT and LANGUAGE come from DeviceCore; the write reply (type 5)
            // triggers a setup re-read.
            comm.addMessage(modbus.write.setup(DATE_FORMAT, TIME_FORMAT, LANGUAGE));
            notification(Changed.BUSY);
        }
    }

    public void writeMode() {
        if (comm != null) {
            // Sends RT_MODE, so setMode must be called first; reply type 7 notifies MODE without
            // re-reading.
            comm.addMessage(modbus.write.mode(RT_MODE));
            notification(Changed.BUSY);
        }
    }

    /**
     * Reply type 32 re-reads glove params, plus sleeve params when supported, so the settings are
     * replaced by what the device stored.
     */
    public void writeGloveParams() {
        if (comm != null) {
            comm.addMessage(modbus.write.gloveParams(gloveSettings));
            notification(Changed.BUSY);
        }
    }

    public void writeSleeveParams() {
        if (comm != null) {
            comm.addMessage(modbus.write.sleeveParams(sleeveSettings));
            notification(Changed.BUSY);
        }
    }

    public void writeDate() {
        if (comm != null) {
            comm.addMessage(modbus.write.date(DATE));
            notification(Changed.BUSY);
        }
    }

    /**
     * Reply type -12 re-reads free memory.
     */
    public void writeEraseMemory() {
        if (comm != null) {
            comm.addMessage(modbus.write.memoryErase());
            notification(Changed.BUSY);
        }
    }

    /**
     * Starts a memory download by reading the memory pointer first.
     */
    public void writeDownload() {
        // The pointer reply (type -4) either starts block reads or reports DL_EMPTY.
        if (comm != null) {
            comm.addMessage(modbus.read.memoryPointer());
            notification(Changed.BUSY);
        }
    }

    // [COMM RECEIVED MESSAGE] METHODS
    public void stateDisconnected() {
        notification(Changed.DISCONNECTED);
    }

    public void stateNotResponding() {
        notification(Changed.NOT_RESPONDING);
    }

    /**
     * Dispatches one reply by its type code. Many cases queue follow-up messages, so those cases
     * assume comm is set. Cases that write into testData assume a test has already been created by
     * a running edge.
     */
    public void messageReceived(int type, String data) {
        switch (type) {
            case 10: // start acknowledged
                STATE_STARTING = true;
                notification(Changed.TEST_STARTING);
                // Start time for the 4500 ms cancel check in the status handler.
                startDelayCounter = new Date();
                break;
            case 3: // stop acknowledged
                notification(Changed.STOP);
                break;
            case -10: // device id
                deviceInfo.setId(modbus.parse.equipmentID(data));
                switchId(deviceInfo.getId());
                break;
            case -13: // serial
                deviceInfo.setSerial(modbus.parse.serial(data));
                break;
            case -3: // model
                deviceInfo.setModel(modbus.parse.model(data).getModel());
                break;
            case -18: // hardware
                deviceInfo.setHardware(modbus.parse.hardware(data));
                break;
            case -16: // firmware
                deviceInfo.setFirmware(modbus.parse.firmware(data));
                notification(Changed.DEVICE_INFO);
                // Re-entering syncDevice continues the handshake begun by the memory map read.
                syncDevice();
                break;
            case -9: // memory map
                // Stored both on Protocol and on DeviceInfo; then the five identity reads are
                // queued, and the firmware reply continues the chain.
                int t = modbus.parse.memoryMap(data);
                Protocol.setRevisionMap(t);
                deviceInfo.setMemoryMap(t);
                comm.addMessage(modbus.read.equipmentID());
                comm.addMessage(modbus.read.model());
                comm.addMessage(modbus.read.serial());
                comm.addMessage(modbus.read.hardware());
                comm.addMessage(modbus.read.firmware());
                break;
            case -1: // device date
                DATE = modbus.parse.date(data);
                notification(Changed.DEVICE_BASIC);
                break;
            case 22: // test date
                Date dt = modbus.parse.date(data);
                testData.setDate(dt);
                break;
            case 1: // status
                // Both arrays come from the same reply; each flag below notifies only when its
                // value flips, so a steady state raises nothing.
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

                if (ERROR_01 != STATUS_TWO[ST_TWO_ERROR_01]) {
                    ERROR_01 = STATUS_TWO[ST_TWO_ERROR_01];
                    notification(Changed.ERROR_01);
                }

                // Get test conclusion from status bits
                if (RT_RESULT != MUtils.bitArrayToInt(STATUS_ONE, 6, 3)) {
                    // Bit 8 takes priority; after that, 6 and 7 together mean passed, 7 alone
                    // fail, 6 alone aborted, and none gives -1. For example, 6 and 7 set with 8
                    // clear gives RESULT_PASSED.
                    if (STATUS_ONE[8]) {
                        TEST_RESULT = RESULT_INVALID;
                    } else if (STATUS_ONE[6] && STATUS_ONE[7]) {
                        TEST_RESULT = RESULT_PASSED;
                    } else if (STATUS_ONE[7]) {
                        TEST_RESULT = RESULT_FAIL;
                    } else if (STATUS_ONE[6]) {
                        TEST_RESULT = RESULT_ABORTED;
                    } else {
                        TEST_RESULT = -1;
                    }
                    // Remembered so that TEST_RESULT is recomputed and notified only on a change.
                    RT_RESULT = MUtils.bitArrayToInt(STATUS_ONE, 6, 3);
                    notification(Changed.TEST_RESULT);
                }

                // A running edge in either direction also clears STATE_STARTING, ending the start
                // timeout.
                if (STATE_RUNNING != STATUS_ONE[ST_ONE_RUNNING]) {
                    STATE_RUNNING = STATUS_ONE[ST_ONE_RUNNING];
                    if (STATE_RUNNING) {
                        notification(Changed.TEST_RUNNING);
                        // A fresh TestData per test takes mode, standard and class from the active
                        // settings; the test number and date replies (types 8 and 22) fill in the
                        // rest.
                        testData = new TestData(deviceInfo);
                        testData.setTestMode(RT_MODE);
                        testData.setStandardId(rtSettings().standard);
                        testData.setGloveClass(rtSettings().testClass);
                        comm.addMessage(modbus.read.testNumber());
                        comm.addMessage(modbus.read.testDate());

                    } else {
                        // A falling edge begins discharge: a status read is queued and the timer
                        // restarts, so the discharge branch below waits at least 3000 ms before
                        // reading the voltage.
                        DISCHARGE = true;
                        notification(Changed.DISCHARGE);
                        comm.addMessage(modbus.read.status(12));
                        startDelayCounter = new Date(); // adds 3s delay
                    }
                    STATE_STARTING = false;

                }

                // Auto timer precaution;
                if (STATE_STARTING && !STATE_RUNNING) {
                    // Checked only when a status reply arrives, so cancellation happens on the
                    // first reply at or after 4500 ms from the start acknowledgement.
                    Date r = new Date();
                    if ((r.getTime() - startDelayCounter.getTime()) >= 4500) {
                        STATE_STARTING = false;
                        notification(Changed.TEST_CANCELLED);
                    }
                }

                // device is testing
                if (STATE_RUNNING) {
                    // Skips re-notifying while a measure or busy state is current, so TEST_RUNNING
                    // is raised again only after some other state replaced it.
                    if (CURRENT_STATE != Changed.TEST_RUNNING
                            && CURRENT_STATE != Changed.RT_MEASURE
                            && CURRENT_STATE != Changed.BUSY) {
                        notification(Changed.TEST_RUNNING);
                    }
                    // Each status reply while running queues another status read, keeping the poll
                    // going for the length of the test.
                    comm.addMessage(modbus.read.status(12));

                    // Ramp values 0 and 4 both map to RAMP_STAND_BY; any other value is stored but
                    // notifies nothing.
                    int r = MUtils.bitArrayToInt(STATUS_TWO, 0, 3);
                    if (RAMP_STAGE != r) {
                        RAMP_STAGE = r;
                        switch (RAMP_STAGE) {
                            case 0:
                                notification(Changed.RAMP_STAND_BY);
                                break;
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
                        }
                    }

                } else {
                    if (DISCHARGE) {
                        // check if the voltage is low enough
                        Date r = new Date();
                        // After 3000 ms the voltage read is queued once and DISCHARGE is cleared;
                        // from then on reply type 17 repeats the read by itself.
                        if ((r.getTime() - startDelayCounter.getTime()) >= 3000) {
                            comm.addMessage(modbus.read.voltageDischarge());
                            DISCHARGE = false;
                        }
                    } else {
                        // Idle and not busy: STANDY_BY is raised once and not repeated on later
                        // replies.
                        if (!STATE_STARTING
                                && !STATE_RUNNING
                                && !DISCHARGE
                                && CURRENT_STATE != Changed.STANDY_BY
                                && CURRENT_STATE != Changed.BUSY) {
                            notification(Changed.STANDY_BY);
                        }
                    }
                }

                if (STATE_AUTO_PILOT != STATUS_ONE[ST_ONE_AUTO_PILOT]) {
                    STATE_AUTO_PILOT = STATUS_ONE[ST_ONE_AUTO_PILOT];
                    notification(Changed.AUTO_PILOT);
                }

                // The flag is cleared on the device and all settings are read again;
                // CONFIG_CHANGED is notified on every reply while the bit stays set.
                if (STATUS_ONE[ST_ONE_CONFIG_CHANGED]) {
                    notification(Changed.CONFIG_CHANGED);
                    comm.addMessage(modbus.write.resetConfigChanged());
                    syncDevice();

                }

                // get real-time measure (if running)
                Measure m = modbus.parse.statusMeasure(data);
                // Only a measure that differs from the last one is added to testData, so identical
                // readings from successive replies are stored once.
                if (m != null) {
                    if (!m.equals(RT_MEASURE)) {
                        RT_MEASURE = m;
                        testData.addMeasure(m);
                        notification(Changed.RT_MEASURE);
                    }
                }

                break;
            case 4: // setup register
                modbus.parse.setup(this, data);
                notification(Changed.SETUP);
                break;
            case 5: // setup written
                comm.addMessage(modbus.read.setup());
                notification(Changed.BUSY);
                break;
            case 6: // mode register
                RT_MODE = modbus.parse.mode(data);
                notification(Changed.MODE);
                break;
            case 7: // mode written
                notification(Changed.MODE);
                break;
            case 31: // glove params register
                Map<Integer, Integer> map = modbus.parse.gloveParams(data);
                gloveSettings.standard = map.get(Protocol.ADDR_GLOVE_STANDARD);
                gloveSettings.testClass = map.get(Protocol.ADDR_GLOVE_CLASS);
                gloveSettings.maxAmp = map.get(Protocol.ADDR_GLOVE_MAX_AMPS);
                gloveSettings.timer = map.get(Protocol.ADDR_GLOVE_TEST_TIME);
                notification(Changed.GLOVE_PARAMS);
                // With sleeve support, another params reply follows from syncDevice or reply 32,
                // so the state stays BUSY until that reply settles it.
                notification(hasSleeve() ? Changed.BUSY : Changed.STANDY_BY);
                break;
            case 33: // sleeve params register
                Map<Integer, Integer> map_s = modbus.parse.sleeveParams(data);
                sleeveSettings.standard = map_s.get(Protocol.ADDR_SLEEVE_STANDARD);
                sleeveSettings.testClass = map_s.get(Protocol.ADDR_SLEEVE_CLASS);
                sleeveSettings.maxAmp = map_s.get(Protocol.ADDR_SLEEVE_MAX_AMPS);
                sleeveSettings.timer = map_s.get(Protocol.ADDR_SLEEVE_TEST_TIME);
                notification(Changed.SLEEVE_PARAMS);
                // The sleeve params reply is the last of the parameter reads, so it settles the
                // state by the running flag.
                if (STATE_RUNNING) {
                    notification(Changed.TEST_RUNNING);
                } else {
                    notification(Changed.STANDY_BY);
                }
                break;
            case 32: // glove params written
                comm.addMessage(modbus.read.gloveParams());
                if (hasSleeve()) {
                    comm.addMessage(modbus.read.sleeveParams());
                }
                break;
            case 34: // sleeve params written
                // Re-reads both parameter sets without the sleeve check that reply 32 applies.
                comm.addMessage(modbus.read.gloveParams());
                comm.addMessage(modbus.read.sleeveParams());
                break;
            case 8: // test number
                int tn = modbus.parse.testNumber(data);
                testData.setTestNumber(tn);

                notification(Changed.TEST_NUMBER);
                break;
            case -4: // memory pointer
                // Counters reset on every pointer reply, but the lists are cleared only when there
                // is something to download, so an empty device leaves earlier results in place.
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
            case 17: // discharge voltage
                dischargeVoltage = modbus.parse.voltageDischarge(data);
                // Above 100 the read is repeated on each reply, forming a poll loop; at or below,
                // the result taken from the current STATUS_ONE is stored and the test finishes.
                if (dischargeVoltage > DISCHARGE_SAFE_VALUE) {
                    comm.addMessage(modbus.read.voltageDischarge());
                    notification(Changed.DISCHARGE_STATUS);
                } else {
                    testData.setTestResult(convertTestResult(STATUS_ONE));
                    notification(Changed.TEST_FINISHED);
                }
                break;
            case -14: // memory blocks
                // One reply can hold several blocks. A header closes the previous record, so each
                // record is complete only when the next header or the end of memory arrives.
                String[] blocks = modbus.parse.memorySplitBlocks(data);
                for (String b : blocks) {
                    int blockType = modbus.parse.memoryGetBlockType(b);
                    switch (blockType) {
                        case 202: // header
                            if (dlTestData != null) {
                                allTestData.add(dlTestData);
                                notification(Changed.DL_READY);
                            }
                            // Every downloaded record is marked MODE_GLOVE at its header.
                            dlTestData = modbus.parse.memoryBlockHeader(deviceInfo, b);
                            dlTestData.setTestMode(MODE_GLOVE);

                            break;
                        case 203: // measure
                            if (dlTestData != null) {
                                dlTestData.addMeasure(modbus.parse.memoryBlockMeasure(b));
                            }
                            break;
                        case 204: // result
                            if (dlTestData != null) {
                                // From FIRMWARE_SLEEVE on, the parser fills the record itself;
                                // older firmware yields a single result value that is stored on
                                // it.
                                if (deviceInfo.getFirmware() >= FIRMWARE_SLEEVE) {
                                    modbus.parse.memoryBlockResult(dlTestData, b);
                                } else {
                                    dlTestData.setTestResult(modbus.parse.memoryBlockResult(b));
                                }
                            }
                            break;
                    }
                }
                // Progress advances by the number of blocks in this reply, so a reply of 4 blocks
                // adds 4 to downloadedMemory.
                downloadedMemory += blocks.length;
                notification(Changed.DL_STATUS);

                // The protocol's reader tracks whether memory remains; when none does, the open
                // record is added and DL_READY then DL_FINISHED are raised.
                if (modbus.read.stillHasMemoryToRead()) {
                    comm.addMessage(modbus.read.memoryFull());
                } else {
                    // copy lastTestData to the array
                    allTestData.add(dlTestData);
                    notification(Changed.DL_READY);
                    notification(Changed.DL_FINISHED);
                }

                break;
            case -19: // free memory
                FREE_MEMORY = modbus.parse.memoryFree(data);
                notification(Changed.FREE_MEMORY);
                break;

            case -12: // memory erased
                comm.addMessage(modbus.read.memoryFree());
                notification(Changed.BUSY);
                break;
        }

    }

    /**
     * States and events passed to observers. The latest one is also kept in CURRENT_STATE, so a
     * transient event such as RT_MEASURE replaces the steady state there until the next
     * notification.
     */
    public enum Changed {
        DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING, STOP,
        ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION, DEVICE_INFO,
        DEVICE_BASIC, FREE_MEMORY, STANDY_BY, BUSY, TEST_STARTING, TEST_RUNNING,
        TEST_CANCELLED, TEST_FINISHED, CONFIG_CHANGED, GENERATION_LOCK,
        EMERGENCY_STOP, OVERCURRENT, SPARK, INTERNAL_PROTECTION, ERROR_01,
        TEST_RESULT, SETUP, MODE, GLOVE_PARAMS, SLEEVE_PARAMS, TEST_NUMBER,
        RT_MEASURE, PI_READY, RAMP_STAND_BY, RAMP_UP, RAMP_FIX, RAMP_DOWN, DISCHARGE,
        DISCHARGE_STATUS, AUTO_READY, DL_EMPTY, DL_READY, DL_FINISHED, DL_STATUS, AUTO_PILOT;
    }

}
