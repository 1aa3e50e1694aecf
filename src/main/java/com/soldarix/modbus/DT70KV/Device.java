/*
 * Models one connected tester as an Observable. Polled register values arrive as boolean arrays
 * through setStatusOne and setStatusTwo, and changed bits become Changed events sent to observers.
 * Test-state transitions go through setState, which notifies only on a real change. setFirmware
 * adjusts the glove voltage, standard and timer-step tables and attaches them, together with the
 * sleeve tables, to the two Settings objects. MODE decides which of those Settings the rt getters
 * read. Real-time test data (number, date, measurement) is buffered, each setter notifies its own
 * event, and the buffer is cleared when a test starts running.
 */
package com.soldarix.modbus.DT70KV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Device extends Observable {
    /**
     * Values serve two roles: as the tracked state held by setState, and as the single argument
     * passed to notifyObservers for one-off events.
     */
    public enum Changed {
        VERSION,
        MEMORY_MAP,
        HARDWARE,
        FIRMWARE,

        DISCONNECTED,
        CONNECTING,
        CONNECTED,

        NOT_RESPONDING,
        STANDY_BY,
        BUSY,
        TEST_STARTING,
        TEST_RUNNING,
        TEST_FINISHED,
        TEST_CANCELLED,

        GENERATION_LOCK,
        EMERGENCY_STOP,
        SPARK_DETECTED,
        OVERCURRENT,

        INVALID_TEST,
        INTERNAL_PROTECTION,
        INTERNAL_ERROR,

        CONFIG_CHANGED,

        AUTO_PILOT,

        RAMP_STAND_BY,
        RAMP_UP,
        RAMP_FIX,
        RAMP_DOWN,
        RAMP_FINISHED,

        MODE,                    // Device mode, 0=glove, 1=sleeve

        // Global Real Time Parameters
        GLOVE_PARAMS,
        SLEEVE_PARAMS,
        GLOVE_CLASS,
        MAX_AMP,

        FREE_MEMORY,

        RT_TEST_NUMBER,
        RT_DATE,
        RT_MEASUREMENT,

        RESULT_ABORTED,
        RESULT_PASS,
        RESULT_FAIL,
        RESULT_CLEAR,

        BUTTON_START,
        BUTTON_STOP,
        BUTTON_SETUP,

        REQUEST_START,

        STANDARD,                // Test Standard
        TEST_DURATION
    }

    public static final int MODE_GLOVES = 0,
            MODE_SLEEVE = 1,
            MODE_BOOT = 2;

    public static final int DEVICE_TIMER_MIN = 60,
            DEVICE_TIMER_MAX = 180;

    /**
     * STATE ONE
     */
    public static final short
            ST_ONE_STARTING = 0,               // A test is starting
            ST_ONE_RUNNING = 1,               // A test is running
            ST_ONE_GENERATION_LOCK = 2,               // Generation lock active
            ST_ONE_EMERGENCY_STOP = 3,               // Emergency stop
            ST_ONE_SPARK_DETECTED = 4,               // Spark detected
            ST_ONE_OVERCURRENT = 5,               // Overcurrent
            ST_ONE_INVALID_TEST = 8,               // Invalid test
            ST_ONE_INTERNAL_PROTECTION = 9,               // Internal protection
            ST_ONE_IP_CALCULATION = 10,
            ST_ONE_SVT_CALCULATION = 11,
            ST_ONE_CONFIG_CHANGED = 12,              // Configuration changed
            ST_ONE_AUTO_PILOT = 13,
            ST_ONE_BLUETOOTH = 14,
            ST_ONE_USB = 15;

    /**
     * STATE TWO
     */
    public static final short
            ST_TWO_INTERNAL_ERROR = 6,
            ST_TWO_ADJUST_MODE = 15;

    /**
     * Generic classes
     */
    public static final int CLASS_00 = 0,
            CLASS_0 = 1,
            CLASS_1 = 2,
            CLASS_2 = 3,
            CLASS_3 = 4,
            CLASS_4 = 5;

    /**
     * Keys are the CLASS constants; glove mode has six classes starting at CLASS_00, and
     * getGloveClassList returns the names in key order.
     */
    private static final Map<Integer, String> GLOVE_CLASSES = new HashMap<Integer, String>() {{
        put(CLASS_00, "00");
        put(CLASS_0, "0");
        put(CLASS_1, "1");
        put(CLASS_2, "2");
        put(CLASS_3, "3");
        put(CLASS_4, "4");
    }};

    /**
     * Sleeve classes omit CLASS_00, so keys run 1 to 5 and index i of getSleeveClassList is class
     * constant i+1; for example index 0 ("0") is CLASS_0 = 1.
     */
    private static final Map<Integer, String> SLEEVE_CLASSES = new HashMap<Integer, String>() {{
        put(CLASS_0, "0");
        put(CLASS_1, "1");
        put(CLASS_2, "2");
        put(CLASS_3, "3");
        put(CLASS_4, "4");
    }};

    /**
     * Glove standard keys; STANDARD_EN60903 (3) only appears in the table built for firmware 4 or
     * later.
     */
    public final static int STANDARD_IEC60903 = 0,
            STANDARD_ASTMD120 = 1,
            STANDARD_ASTMF496 = 2,
            STANDARD_EN60903 = 3;

    public final static int STANDARD_IEC60984 = 0,
            STANDARD_ASTMD1051 = 1;
    // STANDARD_ASTMF496 = 2 compartido con guantes

    public final static int FIRMWARE_INVALID_TEST = 3;

    /**
     * Firmware at or above this value gets the four-standard glove table, a CLASS_2 voltage entry
     * and a CLASS_2 timer step in setFirmware; firmware 3 gets the three-standard variant.
     */
    public final static int FIRMWARE_EN60903 = 4;

    /**
     * hasSleeve reports true from this firmware on.
     */
    public final static int FIRMWARE_SLEEVE = 5;

    /**
     * Values returned by getRampStage, decoded from statusTwo bits 0 to 2.
     */
    public final static int RAMP_STAND_BY = 0,
            RAMP_RISING = 1,
            RAMP_STABLE = 2,
            RAMP_DROPING = 3,
            RAMP_FINISHED = 4;

    /**
     * Starts as null, so the first setState call always notifies.
     */
    private Changed CURRENT_STATE;

    /**
     * IS_BUSY is set when the state becomes BUSY and cleared on the next unchanged status-one
     * poll, delaying the return to standby by one poll; AUTO_CONN is only stored and returned.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean IS_BUSY,
            AUTO_CONN;

    /**
     * Sixteen bits each, indexed by the ST_ONE and ST_TWO constants; all false at start, so the
     * first report with any set bit counts as a change.
     */
    private boolean[]
            statusOne = new boolean[16],
            statusTwo = new boolean[16];

    /**
     * Not final because setFirmware swaps in a new map for firmware 3 or later;
     * getGloveStandardList reads whichever map is current.
     */
    private Map<Integer, String> GLOVE_STANDARDS = new HashMap<Integer, String>() {{
        put(STANDARD_IEC60903, "IEC 60903");
        put(STANDARD_ASTMD120, "ASTM D120");
        put(STANDARD_ASTMF496, "ASTM F496-08");
    }};

    private final Map<Integer, String> SLEEVE_STANDARDS = new HashMap<Integer, String>() {{
        put(STANDARD_IEC60984, "IEC 60984:2014 (an. E)");
        put(STANDARD_ASTMD1051, "ASTM D1051-23");
        put(STANDARD_ASTMF496, "ASTM F496-23");
    }};

    /**
     * Timer steps per standard
     */
    private Map<Integer, Integer> GLOVE_TIMER_STEP = new HashMap<Integer, Integer>() {{
        // Keyed by glove class; getTimerStep returns these values as-is. setFirmware replaces this
        // table for firmware 3 or later, where CLASS_1 maps to 1 instead of 15.
        put(CLASS_00, CLASS_00);
        put(CLASS_0, -1);
        put(CLASS_1, 15);
    }};

    /**
     * Sleeve timer steps stay the same for every firmware; only CLASS_00 to CLASS_1 have entries.
     */
    private final Map<Integer, Integer> SLEEVE_TIMER_STEP = new HashMap<Integer, Integer>() {{
        put(CLASS_00, -2);
        put(CLASS_0, -1);
        put(CLASS_1, CLASS_0);
    }};

    /**
     * Each entry is a six-step voltage list for one class; all three lists hold the same values.
     */
    private final Map<Integer, int[]> SLEEVE_VOLTS = new HashMap<Integer, int[]>() {{
        put(CLASS_00, new int[]{CLASS_00, 20000, 40000, 50000, 60000, 70000});
        put(CLASS_0, new int[]{CLASS_00, 20000, 40000, 50000, 60000, 70000});
        put(CLASS_1, new int[]{CLASS_00, 20000, 40000, 50000, 60000, 70000});
    }};

    /**
     * setFirmware edits this map in place rather than replacing it. After any firmware of 3 or
     * more, the class-00 slot holds the same array object as CLASS_0, and it stays that way if a
     * lower firmware is set later.
     */
    private final Map<Integer, int[]> GLOVE_VOLTS = new HashMap<Integer, int[]>() {{
        put(CLASS_00, new int[]{4000, 10000, 20000, 30000, 40000, 60000});
        put(CLASS_0, new int[]{10000, 20000, 40000, 50000, 60000, 70000});
        put(CLASS_1, new int[]{10000, 20000, 40000, 50000, 60000, 70000});
    }};

    /**
     * Leading number of the string built by getVersion.
     */
    private final int VERSION = 1;

    /**
     * The -1 on FIRMWARE and HARDWARE means not yet reported; setFirmware and setHardware test
     * both for below zero to pick their event.
     */
    private int DATE_FORMAT = 0,
            TIME_FORMAT = 4,
            LANGUAGE = -1,
            MEMORY_MAP = -1,
            FIRMWARE = -1,
            HARDWARE = -1;

    /**
     * Device mode switch, 0 = Glove mode, 1 = Sleeve mode
     */
    private int MODE;

    /**
     * Global RT parameters
     */
    private int FREE_MEMORY;
    /**
     * RT_DATE belongs to the real-time buffer and is cleared by clearBuffer; date is a separate
     * value only set and read through setDate and getDate.
     */
    private Date RT_DATE, date;

    /**
     * Real time parameters
     */
    private int RT_TEST_NUMBER = -1;
    /**
     * Compared by reference in setMeasurement.
     */
    private Measurement RT_MEASUREMENT;

    /**
     * Both objects are created once and never replaced. Setters copy fields into them and the
     * getters hand out these same objects, so a caller holding one sees later updates.
     */
    private final Settings gloveSettings = new Settings(), sleeveSettings = new Settings();

    /**
     * Constructor
     */
    public Device() {
    }

    /**
     * Set universal test state
     */
    public void setState(Changed state) {
        // Repeating the current state is ignored, so observers get one notification per
        // transition.
        if (this.CURRENT_STATE != state) {
            this.CURRENT_STATE = state;
            // Marks a fresh BUSY so setStatusOne waits one extra unchanged poll before dropping to
            // STANDY_BY.
            if (state == Changed.BUSY) IS_BUSY = true;
            setChanged();
            notifyObservers(state);
        }
    }

    /**
     * Set status ONE
     */
    public void setStatusOne(final boolean[] status) {
        // An identical array goes to the else branch, which only handles BUSY timeout and
        // NOT_RESPONDING recovery.
        if (!Arrays.equals(this.statusOne, status)) {
            ArrayList<Changed> notify = new ArrayList<>();
            // Bit 1 is handled after bit 0, so its result wins. For example, bit 0 falling and bit
            // 1 rising in the same report give TEST_RUNNING, not TEST_CANCELLED.
            Changed testChange = null;

            final int len = Math.max(this.statusOne.length, status.length);

            for (int i = 0; i < len; i++) {
                // Only bits that differ from the stored array are examined.
                if (this.statusOne[i] == status[i]) continue;

                switch (i) {
                    case ST_ONE_STARTING:
                        // A falling start bit counts as a cancel only if the state is still
                        // TEST_STARTING and the running bit is not set.
                        if (status[ST_ONE_STARTING])
                            testChange = Changed.TEST_STARTING;
                        else if (CURRENT_STATE == Changed.TEST_STARTING && !status[ST_ONE_RUNNING])
                            testChange = Changed.TEST_CANCELLED;
                        break;

                    case ST_ONE_RUNNING:
                        if (status[ST_ONE_RUNNING]) {
                            // A rising running bit begins a new test, so the previous test's
                            // number, date and measurement are dropped first.
                            clearBuffer();
                            testChange = Changed.TEST_RUNNING;
                        } else if (CURRENT_STATE == Changed.TEST_RUNNING) testChange = Changed.TEST_FINISHED;
                        break;

                    case ST_ONE_GENERATION_LOCK:
                        // Bits 2 to 5, 9 and 13 notify on both edges. Observers read getStatusOne
                        // to learn the new level, which is already stored when they are called.
                        notify.add(Changed.GENERATION_LOCK);
                        break;

                    case ST_ONE_EMERGENCY_STOP:
                        notify.add(Changed.EMERGENCY_STOP);
                        break;

                    case ST_ONE_SPARK_DETECTED:
                        notify.add(Changed.SPARK_DETECTED);
                        break;

                    case ST_ONE_OVERCURRENT:
                        notify.add(Changed.OVERCURRENT);
                        break;

                    case ST_ONE_INVALID_TEST:
                        // A rising edge reports INVALID_TEST; a falling edge reports RESULT_CLEAR.
                        if (status[ST_ONE_INVALID_TEST])
                            notify.add(Changed.INVALID_TEST);
                        else
                            notify.add(Changed.RESULT_CLEAR);
                        break;

                    case ST_ONE_INTERNAL_PROTECTION:
                        notify.add(Changed.INTERNAL_PROTECTION);
                        break;

                    // Bits 6 and 7 together encode the test result
                    case 6:
                    case 7:
                        // Both bits are read from the new array whichever one changed. Bits 6 and
                        // 7 set give RESULT_PASS, bit 6 alone gives RESULT_ABORTED, bit 7 alone
                        // gives RESULT_FAIL, and neither gives RESULT_CLEAR.
                        final boolean teeError = status[6];
                        final boolean teeOk = status[7];

                        if (teeError && teeOk)
                            notify.add(Changed.RESULT_PASS);

                        else if (teeError)
                            notify.add(Changed.RESULT_ABORTED);

                        else if (teeOk)
                            notify.add(Changed.RESULT_FAIL);

                        else
                            notify.add(Changed.RESULT_CLEAR);
                        break;

                    case ST_ONE_CONFIG_CHANGED:
                        if (status[ST_ONE_CONFIG_CHANGED]) {
                            // Clears the bit in the caller's array, which becomes the stored one,
                            // so the flag acts as a one-shot event: each later report with the bit
                            // set differs again and notifies again.
                            status[ST_ONE_CONFIG_CHANGED] = false;
                            notify.add(Changed.CONFIG_CHANGED);
                        }
                        break;

                    case ST_ONE_AUTO_PILOT:
                        notify.add(Changed.AUTO_PILOT);
                        break;

                    // Bits 10, 11, 14 and 15 raise nothing.
                    default:
                        break;
                }
            }

            // Keeps the caller's array itself and stores it before notifying, so observers see the
            // new bits.
            this.statusOne = status;

            for (Changed change : notify) {
                setChanged();
                notifyObservers(change);
            }

            // The state transition is applied after all flag events have been sent.
            if (testChange != null) setState(testChange);

        } else {
            // After BUSY, standby needs two unchanged polls with neither the start nor the running
            // bit set: the first clears IS_BUSY, the second calls setState.
            if (CURRENT_STATE == Changed.BUSY && !status[ST_ONE_STARTING] && !status[ST_ONE_RUNNING]) {
                if (!IS_BUSY) setState(Changed.STANDY_BY);
                IS_BUSY = false;
            }

            // Rebuilds the state from the bits once the device answers again, checking starting
            // before running.
            if (CURRENT_STATE == Changed.NOT_RESPONDING) {
                if (status[ST_ONE_STARTING]) setState(Changed.TEST_STARTING);

                else if (status[ST_ONE_RUNNING]) setState(Changed.TEST_RUNNING);

                else setState(Changed.STANDY_BY);
            }
        }
    }

    /**
     * Set status TWO
     */
    public void setStatusTwo(final boolean[] status) {
        // Same pattern as status one: act only on a change, then keep the caller's array.
        if (!Arrays.equals(this.statusTwo, status)) {
            ArrayList<Changed> notify = new ArrayList<>();

            // Ramp bits 0,1,2 decode as 000 stand-by, 100 up, 010 fix, 110 down and 001 finished;
            // any other mix with bit 2 set sends no ramp event.
            if (this.statusTwo[0] != status[0] || this.statusTwo[1] != status[1] || this.statusTwo[2] != status[2]) {
                if (!status[0] && !status[1] && !status[2])
                    notify.add(Changed.RAMP_STAND_BY);

                else if (status[0] && !status[1] && !status[2])
                    notify.add(Changed.RAMP_UP);

                else if (!status[0] && status[1] && !status[2])
                    notify.add(Changed.RAMP_FIX);

                else if (status[0] && status[1] && !status[2])
                    notify.add(Changed.RAMP_DOWN);

                else if (!status[0] && !status[1] && status[2])
                    notify.add(Changed.RAMP_FINISHED);
            }

            if (this.statusTwo[6] != status[6]) {
                // Fires on both edges of bit 6 (ST_TWO_INTERNAL_ERROR); observers read the bit to
                // learn the level.
                notify.add(Changed.INTERNAL_ERROR);
            }

            this.statusTwo = status;

            for (Changed change : notify) {
                setChanged();
                notifyObservers(change);
            }
        }
    }

    /**
     * Get single status ONE
     */
    public boolean getStatusOne(int index) throws NullPointerException {
        // An index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
        return this.statusOne[index];
    }

    /**
     * Get all status ONE values
     */
    public boolean[] getStatusOne() {
        // Returns the stored array itself; writing into it changes what the next setStatusOne
        // compares against.
        return this.statusOne;
    }

    /**
     * Get single status TWO
     */
    public boolean getStatusTwo(int index) throws NullPointerException {
        return this.statusTwo[index];
    }

    /**
     * Get all status TWO values
     */
    public boolean[] getStatusTwo() {
        return this.statusTwo;
    }

    /**
     * Resets the real-time buffer without notifying observers; the test number goes back to its
     * initial -1.
     */
    public void clearBuffer() {
        RT_TEST_NUMBER = -1;
        RT_DATE = null;
        RT_MEASUREMENT = null;
    }

    public void setTestDate(Date date) {
        // Uses a reference comparison, so an equal Date in a new object still notifies.
        if (this.RT_DATE != date) {
            this.RT_DATE = date;
            setChanged();
            notifyObservers(Changed.RT_DATE);
        }
    }

    public Date getTestDate() {
        return this.RT_DATE;
    }

    /**
     * Event-only method: no state is kept and each call notifies unconditionally, as do the three
     * button methods below.
     */
    public void requestStart() {
        setChanged();
        notifyObservers(Changed.REQUEST_START);
    }

    public void buttonStart() {
        setChanged();
        notifyObservers(Changed.BUTTON_START);
    }

    public void buttonStop() {
        setChanged();
        notifyObservers(Changed.BUTTON_STOP);
    }

    public void buttonSetup() {
        setChanged();
        notifyObservers(Changed.BUTTON_SETUP);
    }

    /**
     * Set real time test number
     */
    public void setTestNumber(int value) {
        // After clearBuffer resets the number to -1, any real test number notifies.
        if (RT_TEST_NUMBER != value) {
            RT_TEST_NUMBER = value;
            setChanged();
            notifyObservers(Changed.RT_TEST_NUMBER);
        }
    }

    public void setMeasurement(Measurement measurement) {
        if (RT_MEASUREMENT != measurement) {
            RT_MEASUREMENT = measurement;
            setChanged();
            notifyObservers(Changed.RT_MEASUREMENT);
        }
    }

    public Measurement getMeasurement() {
        return RT_MEASUREMENT;
    }

    public int getTestNumber() {
        return RT_TEST_NUMBER;
    }

    /**
     * Packs five status-one bits into an int, from high to low: invalid test (8), bit 7, bit 6,
     * overcurrent (5), spark (4). For example, bits 7 and 6 set with the rest clear give "01100" =
     * 12; the result lies in 0 to 31.
     */
    public int getTestResult() {
        String value = "" + (statusOne[ST_ONE_INVALID_TEST] ? "1" : "0");
        value = value + (statusOne[7] ? "1" : "0");
        value = value + (statusOne[6] ? "1" : "0");
        value = value + (statusOne[ST_ONE_OVERCURRENT] ? "1" : "0");
        value = value + (statusOne[ST_ONE_SPARK_DETECTED] ? "1" : "0");

        try {
            return Integer.parseInt(value, 2);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public void setMemoryMap(int map) {
        if (this.MEMORY_MAP != map) {
            this.MEMORY_MAP = map;
            setChanged();
            notifyObservers(Changed.MEMORY_MAP);
        }
    }

    /**
     * FIRMWARE starts at -1, so the first call with any other value runs the table setup below.
     */
    public void setFirmware(int version) {
        if (this.FIRMWARE != version) {
            this.FIRMWARE = version;

            // The highest threshold is checked first, so firmware 4 or later takes only the first
            // branch; below 3 the initial tables stay.
            if (FIRMWARE >= FIRMWARE_EN60903) {
                GLOVE_VOLTS.remove(CLASS_00);
                GLOVE_VOLTS.put(CLASS_00, GLOVE_VOLTS.get(CLASS_0));
                // Key 3 is CLASS_2, which gets the same voltages as the initial class-00 entry,
                // while the put above gives class 00 the CLASS_0 list.
                GLOVE_VOLTS.put(3, new int[]{4000, 10000, 20000, 30000, 40000, 60000});

                GLOVE_STANDARDS = new HashMap<Integer, String>() {{
                    put(STANDARD_IEC60903, "IEC 60903:2014 (an. E)");
                    put(STANDARD_ASTMD120, "ASTM D120-22");
                    put(STANDARD_ASTMF496, "ASTM F496-23");
                    put(STANDARD_EN60903, "EN 60903:2003");
                }};

                GLOVE_TIMER_STEP = new HashMap<Integer, Integer>() {{
                    put(CLASS_00, CLASS_00);
                    put(CLASS_0, -1);
                    put(CLASS_1, CLASS_0);
                    put(CLASS_2, CLASS_00);
                }};

            } else if (FIRMWARE >= FIRMWARE_INVALID_TEST) {
                GLOVE_VOLTS.remove(CLASS_00);
                GLOVE_VOLTS.put(CLASS_00, GLOVE_VOLTS.get(CLASS_0));
                GLOVE_STANDARDS = new HashMap<Integer, String>() {{
                    put(STANDARD_IEC60903, "IEC 60903 (an. E)");
                    put(STANDARD_ASTMD120, "ASTM D120-22");
                    put(STANDARD_ASTMF496, "ASTM F496-20");
                }};

                GLOVE_TIMER_STEP = new HashMap<Integer, Integer>() {{
                    put(CLASS_00, CLASS_00);
                    put(CLASS_0, -1);
                    put(CLASS_1, CLASS_0);
                }};
            }

            // The Settings objects get these tables only once setFirmware sees a value other than
            // its initial -1.
            gloveSettings.standardList = GLOVE_STANDARDS;
            sleeveSettings.standardList = SLEEVE_STANDARDS;
            gloveSettings.classList = GLOVE_CLASSES;
            sleeveSettings.classList = SLEEVE_CLASSES;
            gloveSettings.voltsList = GLOVE_VOLTS;
            sleeveSettings.voltsList = SLEEVE_VOLTS;
            gloveSettings.timerStepList = GLOVE_TIMER_STEP;
            sleeveSettings.timerStepList = SLEEVE_TIMER_STEP;

            // Sends FIRMWARE while hardware is still unknown and VERSION once both are
            // non-negative; setHardware mirrors this, so VERSION comes from whichever of the two
            // arrives second.
            if (this.FIRMWARE < 0 || this.HARDWARE < 0) {
                setChanged();
                notifyObservers(Changed.FIRMWARE);

            } else {
                setChanged();
                notifyObservers(Changed.VERSION);
            }
        }
    }

    public void setHardware(int version) {
        if (this.HARDWARE != version) {
            this.HARDWARE = version;
            if (this.FIRMWARE < 0 || this.HARDWARE < 0) {
                setChanged();
                notifyObservers(Changed.HARDWARE);
            } else {
                setChanged();
                notifyObservers(Changed.VERSION);
            }
        }
    }

    public int getMemoryMap() {
        return this.MEMORY_MAP;
    }

    public int getFirmware() {
        return this.FIRMWARE;
    }

    public int getHardware() {
        return this.HARDWARE;
    }

    /**
     * For example, hardware 2 and firmware 4 give "v1.2.4"; unreported values print as -1.
     */
    public String getVersion() {
        return "v" + this.VERSION + "." + this.HARDWARE + "." + this.FIRMWARE;
    }

    /**
     * Checks bits in a different order from setStatusTwo: bit 0 wins over bit 2, so bits 0 and 2
     * together read as rising here although setStatusTwo sends no ramp event for them.
     */
    public int getRampStage() {
        if (statusTwo[0] && statusTwo[1]) return RAMP_DROPING;

        else if (statusTwo[0]) return RAMP_RISING;

        else if (statusTwo[1]) return RAMP_STABLE;

        else if (statusTwo[2]) return RAMP_FINISHED;

        return RAMP_STAND_BY;
    }

    /**
     * Notifies on every call, even when the value is unchanged; setMode behaves the same way.
     */
    public void setFreeMemory(int value) {
        FREE_MEMORY = value;
        setChanged();
        notifyObservers(Changed.FREE_MEMORY);
    }

    public int getFreeMemory() {
        return FREE_MEMORY;
    }

    public void setAutoConnection(boolean connect) {
        AUTO_CONN = connect;
    }

    public boolean getAutoConnection() {
        return AUTO_CONN;
    }

    public void setDateFormat(int format) {
        DATE_FORMAT = format;
    }

    public int getDateFormat() {
        return DATE_FORMAT;
    }

    public void setTimeFormat(int format) {
        TIME_FORMAT = format;
    }

    public int getTimeFormat() {
        return TIME_FORMAT;
    }

    public void setLanguage(int value) {
        LANGUAGE = value;
    }

    public int getLanguage() {
        return LANGUAGE;
    }

    public void setMode(int value) {
        this.MODE = value;
        setChanged();
        notifyObservers(Changed.MODE);
    }

    public int getMode() {
        return MODE;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    /**
     * True for firmware 5 or later.
     */
    public boolean hasSleeve() {
        return getFirmware() >= FIRMWARE_SLEEVE;
    }

    public int rtStandard() {
        return rtSettings().standard;
    }

    public int rtTestClass() {
        return rtSettings().testClass;
    }

    public int rtMaxAmps() {
        return rtSettings().maxAmp;
    }

    public int rtTimer() {
        return rtSettings().timer;
    }

    /**
     * Any mode other than MODE_SLEEVE, including MODE_BOOT, reads the glove settings.
     */
    private Settings rtSettings() {
        return (MODE == MODE_SLEEVE) ? sleeveSettings : gloveSettings;
    }

    /**
     * Copies only the four test values, keeping the tables that setFirmware attached.
     */
    public void gloveSettings(Settings gloveSettings) {
        this.gloveSettings.standard = gloveSettings.standard;
        this.gloveSettings.testClass = gloveSettings.testClass;
        this.gloveSettings.maxAmp = gloveSettings.maxAmp;
        this.gloveSettings.timer = gloveSettings.timer;
        setChanged();
        notifyObservers(Changed.GLOVE_PARAMS);
    }

    public void sleeveSettings(Settings sleeveSettings) {
        this.sleeveSettings.standard = sleeveSettings.standard;
        this.sleeveSettings.testClass = sleeveSettings.testClass;
        this.sleeveSettings.maxAmp = sleeveSettings.maxAmp;
        this.sleeveSettings.timer = sleeveSettings.timer;
        setChanged();
        notifyObservers(Changed.SLEEVE_PARAMS);
    }

    public Settings gloveSettings() {
        return this.gloveSettings;
    }

    public Settings sleeveSettings() {
        return this.sleeveSettings;
    }

    /**
     * Sorts keys ascending and returns the values in that order, so array index equals key only
     * when keys start at 0 without gaps, as for the glove standards.
     */
    private String[] mapConverter(Map<Integer, String> data) {
        ArrayList<Integer> keys = new ArrayList<>(data.keySet());
        Collections.sort(keys);
        ArrayList<String> name = new ArrayList<>();
        for (Integer key : keys) name.add(data.get(key));
        return name.toArray(new String[0]);
    }

    public String[] getGloveStandardList() {
        return mapConverter(this.GLOVE_STANDARDS);
    }

    public String[] getSleeveStandardList() {
        return mapConverter(this.SLEEVE_STANDARDS);
    }

    public String[] getGloveClassList() {
        return mapConverter(GLOVE_CLASSES);
    }

    public String[] getSleeveClassList() {
        return mapConverter(SLEEVE_CLASSES);
    }

    /**
     * The map value is auto-unboxed, so a class with no entry gives null and throws
     * NullPointerException, for example glove CLASS_3 under any firmware.
     */
    public int getTimerStep(int mode, int gloveClass) {
        if (mode == Device.MODE_SLEEVE) return sleeveSettings.timerStepList.get(gloveClass);
        return gloveSettings.timerStepList.get(gloveClass);
    }
}
