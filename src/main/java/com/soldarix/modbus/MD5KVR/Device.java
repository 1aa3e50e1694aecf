/*
 * Holds the live state of a device read over the bus and turns each update into a notification to
 * observers, tagged with a Changed value. Setters store a value and then call setChanged and
 * notifyObservers, many of them only when the value differs. Result setters also count records
 * locally, which gives an estimate of memory use between pointer reads. setStatus compares a
 * 16-flag status word with the previous one, queues one event per changed flag, and then moves the
 * test through running, waiting for capacitance or discharge, and finished by way of setState.
 * Mode-indexed getters read limits and timings from whichever of the four parameter objects
 * matches the mode.
 */
package com.soldarix.modbus.MD5KVR;

import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;
import com.soldarix.modbus.MD15KVR.Measurement;

import java.util.ArrayList;
import java.util.Date;

public class Device extends com.soldarix.modbus.Device {

    public static final double MIN_CURRENT = 9.999999999999999e-10;

    /**
     * Both are reset by clearBuffer when a new run starts.
     */
    private Measurement RT_MEASUREMENT;
    private Date RT_DATE;

    /**
     * These hold the per-mode settings. Each mode-based getter dereferences the object for its
     * mode, so that object must be set before its mode is queried.
     */
    private ParamManual paramManual;
    private ParamTimer paramTimer;
    private ParamSVT paramSVT;
    private ParamRamp paramRamp;
    /**
     * Holds one flag per ST_ index. setStatus(boolean[]) replaces it wholesale, so it is whatever
     * array was last passed in.
     */
    private boolean[] status = new boolean[16];

    /**
     * These are positions in the status array. Index 3 has no constant, and setStatus ignores
     * changes there, as it also does for ST_ADJUST_MODE, ST_BLUETOOTH and ST_USB.
     */
    public static final short ST_RUNNING    = 0;
    public static final short ST_PRINTER    = 1;
    public static final short ST_FILTER     = 2;
    public static final short ST_CAPACITANCE= 4;
    public static final short ST_PI         = 5;
    public static final short ST_DAI        = 6;
    public static final short ST_SVT        = 7;
    public static final short ST_DD         = 8;
    public static final short ST_WAIT       = 9;
    public static final short ST_OVERRANGE  = 10;
    public static final short ST_ADJUST_MODE=11;
    public static final short ST_CONFIG_CHANGED=12;
    public static final short ST_AUTO_PILOT = 13;
    public static final short ST_BLUETOOTH  = 14;
    public static final short ST_USB        = 15;

    /**
     * These tags are passed to observers. Some of them also serve as the test state kept in
     * CURRENT_STATE, such as STANDY_BY, TEST_RUNNING, TEST_FINISHED and TEST_CANCELLED.
     */
    public enum Changed {
        DATE            ,
        TIME            ,
        VERSION         ,
        MEMORY_MAP      ,
        HARDWARE        ,
        FIRMWARE        ,
        DISCONNECTED    ,
        BUZZER          ,
        CONNECTING      ,
        CONNECTED       ,
        NOT_RESPONDING  ,
        STANDY_BY       ,
        BUSY            ,
        TEST_STARTING   ,
        TEST_STARTING_COUNT,
        TEST_RUNNING    ,
        TEST_RESUME     ,
        TEST_FINISHED   ,
        TEST_CANCELLED  ,
        CONFIG_CHANGED  ,
        AUTO_PILOT      ,
        FREE_MEMORY     ,
        RT_TEST_NUMBER  ,
        RT_DATE         ,
        RT_MEASUREMENT  ,
        BATTERY         ,
        RESULT_PASS     ,
        RESULT_FAIL     ,
        BUTTON_PRINTER  ,
        BUTTON_FILTER   ,
        BUTTON_VOLTAGE  ,
        BUTTON_START    ,
        BUTTON_STOP     ,
        BUTTON_SETUP    ,
        REQUEST_START   ,
        TEST_DURATION   ,
        PRINTER         ,
        FILTER          ,
        WAIT_CAP        ,
        CAPACITANCE     ,
        CAP_READY       ,
        PI_READY        ,
        PI              ,
        DAI_READY       ,
        DAI             ,
        SVT_READY       ,
        SVT             ,
        WAIT_DD         ,
        DD              ,
        DD_READY        ,
        WAIT            ,
        OVERRANGE       ,
        MODE            ,
        INITIAL_SETUP   ,
        TIMEOUT         ,
        MANUAL_VOLTAGE  ,
        PARAM_MANUAL    ,
        PARAM_RAMP      ,
        PARAM_SVT       ,
        PARAM_TIMER     ,
        REQUEST_DEVICE_SETUP_DLG,
        REQUEST_TEST_SETUP_DLG,
        MEMORY_POINTER,
        MEMORY_POINTER_MAY_CHANGED,
        MEMORY_DOWNLOAD
    }

    /**
     * These mode codes are compared against MODE and against the mode argument of the per-mode
     * getters.
     */
    public final int MODE_MANUAL    = 0x00;
    public final int MODE_TIMER     = 0x01;
    public final int MODE_SVT       = 0x02;
    public final int MODE_RAMP      = 0x03;

    /**
     * Used as the denominator of the free-memory percentage.
     */
    public final int MAX_MEMORY     = 4095;

    public final int MIN_VOLTAGE    = 50;
    public final int MAX_VOLTAGE    = 5000;
    public final int STEP_VOLTAGE   = 25;

    public final int MIN_STEP       = 50;
    public final int MAX_STEP       = 5000;

    public final int MIN_PI_TIME_A  = 10;
    public final int MAX_PI_TIME_A  = 90;

    public final int MIN_PI_TIME_B  = 1;
    public final int MAX_PI_TIME_B  = 45;

    public final int MIN_DAI_TIME_A = 30;
    public final int MAX_DAI_TIME_A = 600;

    public final int MIN_DAI_TIME_B = 15;
    public final int MAX_DAI_TIME_B = 300;

    public final int MIN_TIMER      = 60;
    public final int MAX_TIMER      = 5400;

    public final int SVT_VOLT_STEP  = 50;
    public final int MIN_SVT_VOLT   = 50;
    public final int MAX_SVT_VOLT   = 5000;

    public final int SVT_TIME_STEP  = 5;
    public final int MIN_SVT_TIME   = 15;
    public final int MAX_SVT_TIME   = 300;

    public final long OVERRANGE     = 5000000000000L;

    public final long MIN_LIM       = 100000;
    public final long MAX_LIM       = 1000000000000L;

    private String MODE_STRING = "";
    /**
     * Stays -1 until setOperationMode is called. Since -1 matches no mode code, the mode-based
     * getters then fall through to their defaults.
     */
    private int MODE = -1;

    public void setModel(String model) {
        MODEL = model;
    }

    public String getModel() {
        return MODEL;
    }

    private String MODEL = "";

    public void setSerial(String serial) {
        SERIAL = serial;
    }

    public String getSerial() {
        return SERIAL;
    }

    private String SERIAL = "";
    /**
     * Set by buttonStop and cleared by requestTestStarting.
     */
    private boolean REQUESTED_STOP=false;

    /**
     * Notifies on every call, even when the date is the same.
     */
    public void setTestDate(Date date) {
        RT_DATE = date;
        setChanged();
        notifyObservers(Changed.RT_DATE);
    }

    public Date getTestDate() {
        return RT_DATE;
    }

    /**
     * Pass/fail counts as enabled when the limit for the mode is positive. An unknown mode gives
     * false.
     */
    public boolean isPassFailEnabled(int mode) {
        if (mode ==MODE_MANUAL)  return paramManual.getLimitOhms()  > 0;
        if (MODE_TIMER==mode)    return paramTimer.getLimitOhms()   > 0;
        if (MODE_SVT  ==mode)    return paramSVT.getLimitOhms()    > 0;
        if (MODE_RAMP ==mode)    return paramRamp.getLimitOhms()   > 0;
        return false;
    }

    /**
     * Returns 0 for an unknown mode, which isPassFailEnabled reads as disabled.
     */
    public double getLimitOhms(int mode) {
        if (mode ==MODE_MANUAL) return paramManual.getLimitOhms();
        if (MODE_TIMER==mode)   return paramTimer.getLimitOhms();
        if (MODE_SVT  ==mode)   return paramSVT.getLimitOhms();
        if (MODE_RAMP ==mode)   return paramRamp.getLimitOhms();
        return 0;
    }

    /**
     * Only manual and timer modes carry these timings. SVT, ramp and unknown modes give -1, and
     * the same holds for the three getters below.
     */
    public int getPiTimeA(int mode) {
        if (mode ==MODE_MANUAL) return paramManual.getPiTimeA();
        if (MODE_TIMER==mode)   return paramTimer.getPiTimeA();
        return -1;
    }

    public int getPiTimeB(int mode) {
        if (mode ==MODE_MANUAL) return paramManual.getPiTimeB();
        if (MODE_TIMER==mode)   return paramTimer.getPiTimeB();
        return -1;
    }

    public int getDaiTimeA(int mode) {
        if (mode ==MODE_MANUAL) return paramManual.getDaiTimeA();
        if (MODE_TIMER==mode)   return paramTimer.getDaiTimeA();
        return -1;
    }

    public int getDaiTimeB(int mode) {
        if (mode ==MODE_MANUAL) return paramManual.getDaiTimeB();
        if (MODE_TIMER==mode)   return paramTimer.getDaiTimeB();
        return -1;
    }

    @Override
    public Date getDate() {
        return DATE;
    }

    public void setDate(Date date) {
        DATE = date;

        setChanged();
        notifyObservers(Changed.DATE);
    }

    /**
     * FREE_MEMORY_BUF is the free percentage taken at the last setMemoryPointer.
     * MEMORY_POINTER_BUF is that pointer plus the records counted locally since then.
     */
    private int FREE_MEMORY_BUF=100;
    private int MEMORY_POINTER_BUF=-1;
    private int MEMORY_POINTER=-1;

    public void setMemoryPointer(int size) {
        MEMORY_POINTER_BUF = MEMORY_POINTER = size;
        // This is an integer percentage. For example, size 1000 gives (3095*100)/4095 = 75.
        FREE_MEMORY_BUF = (((MAX_MEMORY - size) * 100) / MAX_MEMORY);

        setChanged();
        notifyObservers(Changed.MEMORY_POINTER);
    }

    public int getMemoryPointer() {
        return MEMORY_POINTER;
    }

    @Override
    public String getFreeMemory() {
        // With the initial pointer of -1 this gives (4096*100)/4095 = 100, shown as "100 %".
        int p = (((MAX_MEMORY - MEMORY_POINTER) * 100) / MAX_MEMORY);
        return "" + p + " %";
    }

    /**
     * Adds records counted locally and raises MEMORY_POINTER_MAY_CHANGED when the estimated
     * percentage differs from the one taken at the last setMemoryPointer. For example, after
     * setMemoryPointer(0) the baseline is 100, and one record gives 409400/4095 = 99, so observers
     * are notified. FREE_MEMORY_BUF is not updated here, so later calls keep comparing against the
     * same baseline.
     */
    private void addMemoryBuffer(int any) {
        MEMORY_POINTER_BUF += any;
        int p = (((MAX_MEMORY - MEMORY_POINTER_BUF) * 100) / MAX_MEMORY);
        if (p != FREE_MEMORY_BUF) {
            setChanged();
            notifyObservers(Changed.MEMORY_POINTER_MAY_CHANGED);
        }
    }

    /**
     * Sets the public DOWNLOADING flag and notifies MEMORY_DOWNLOAD. Nothing in this class clears
     * the flag.
     */
    public void downloadMemory() {
        DOWNLOADING = true;
        setChanged();
        notifyObservers(Changed.MEMORY_DOWNLOAD);
    }

    /**
     * Observers hear only about actual changes of level.
     */
    public void setBatteryLevel(int level) {
        if (BATTERY_LEVEL != level) {
            BATTERY_LEVEL = level;

            setChanged();
            notifyObservers(Changed.BATTERY);
        }
    }

    public int getBatteryLevel() {
        return BATTERY_LEVEL;
    }

    private double DAI;
    private double PI;
    private double SVT;
    private double DD;

    /**
     * Uses exact double comparison, so repeating the same value sends nothing and counts no
     * record. setPI and setSVT follow the same rule.
     */
    public void setDAI(double dai) {
        if (DAI != dai) {
            DAI = dai;
            setChanged();
            notifyObservers(Changed.DAI);

            addMemoryBuffer(1);
        }
    }

    public double getDAI() {
        return DAI;
    }

    /**
     * Pairs the stored DAI with the timings of the current MODE. Outside manual and timer modes
     * those timings are -1.
     */
    public ResultDAI getResultDAI() {
        ResultDAI dai = new ResultDAI();
        dai.setTimeA(getDaiTimeA(MODE));
        dai.setTimeB(getDaiTimeB(MODE));
        dai.setResult(DAI);
        return dai;
    }

    public void setPI(double pi) {
        if (PI != pi) {
            PI = pi;
            setChanged();
            notifyObservers(Changed.PI);

            addMemoryBuffer(1);
        }
    }

    public double getPI() {
        return PI;
    }

    /**
     * Builds the result from the stored PI and the PI timings of the current MODE.
     */
    public ResultPI getResultPI() {
        ResultPI pi = new ResultPI();
        pi.setTimeA(getPiTimeA(MODE));
        pi.setTimeB(getPiTimeB(MODE));
        pi.setResult(PI);
        return pi;
    }

    public void setSVT(double svt) {
        if (SVT != svt) {
            SVT = svt;
            setChanged();
            notifyObservers(Changed.SVT);

            addMemoryBuffer(1);
        }
    }

    public double getSVT() {
        return SVT;
    }

    public void setMemoryMap(int map) {
        if (MEMORY_MAP != map) {
            MEMORY_MAP = map;
            setChanged();
            notifyObservers(Changed.MEMORY_MAP);
        }
    }

    public int getMemoryMap() {
        return MEMORY_MAP;
    }

    /**
     * Reports VERSION once both firmware and hardware are non-negative, and the separate FIRMWARE
     * event otherwise. setHardware applies the same rule.
     */
    public void setFirmware(int firmware) {
        if (FIRMWARE!=firmware) {
            FIRMWARE = firmware;
            if (FIRMWARE>=0 && HARDWARE>=0) {
                setChanged();
                notifyObservers(Changed.VERSION);
            } else {
                setChanged();
                notifyObservers(Changed.FIRMWARE);
            }
        }
    }

    @Override
    public int getFirmware() {
        return FIRMWARE;
    }

    public void setHardware(int hardware) {
        if (HARDWARE!=hardware) {
            HARDWARE = hardware;
            if (FIRMWARE>=0 && HARDWARE>=0) {
                setChanged();
                notifyObservers(Changed.VERSION);
            } else {
                setChanged();
                notifyObservers(Changed.HARDWARE);
            }
        }
    }

    @Override
    public int getHardware() {
        return HARDWARE;
    }

    @Override
    public String getVersion() {
        // For example, hardware 2 and firmware 7 give "v1.2.7".
        return "v1."+HARDWARE+"."+FIRMWARE;
    }

    private int TIMEOUT=-1;
    private int BUZZER=-1;
    private int MANUAL_VOLTAGE=-1;
    private int TEST_DURATION=-1;

    private boolean CAP_ENABLED=false;

    /**
     * Notifies on every call, whether or not the value changed.
     */
    public void setTimeout(int timeout) {
        TIMEOUT = timeout;
        setChanged();
        notifyObservers(Changed.TIMEOUT);
    }

    public int getTimeout() {
        return TIMEOUT;
    }

    private boolean DD_ENABLED=false;

    /**
     * setStatus reads this flag, together with CAP_ENABLED, to decide whether the end of a run
     * waits for the capacitance and discharge flags. It sends no notification.
     */
    public void setDDEnabled(boolean isEnabled) {
        DD_ENABLED = isEnabled;
    }

    public boolean getDDEnabled() {
        return DD_ENABLED;
    }

    public void setCapEnabled(boolean isEnabled) {
        CAP_ENABLED = isEnabled;
    }

    public boolean getCapEnabled() {
        return CAP_ENABLED;
    }

    private int CAP = -1;

    /**
     * Unlike setDAI, this notifies and counts a record on every call, even when the value is
     * unchanged. setDD behaves the same way.
     */
    public void setCap(int cap) {
        CAP = cap;
        setChanged();
        notifyObservers(Changed.CAPACITANCE);

        addMemoryBuffer(1);
    }

    public int getCap() {
        return CAP;
    }

    public void setDD(double dd) {
        DD = dd;
        setChanged();
        notifyObservers(Changed.DD);

        addMemoryBuffer(1);
    }

    public double getDD() {
        return DD;
    }

    /**
     * Changes MODE without notifying anyone. The MODE event comes only from
     * setOperationModeAsString.
     */
    public void setOperationMode(int mode) {
        MODE = mode;
    }

    public int getOperationMode() {
        return MODE;
    }

    public void setOperationModeAsString(String s) {
        MODE_STRING = s;
        setChanged();
        notifyObservers(Changed.MODE);
    }

    public String getOperationModeAsString() {
        return MODE_STRING;
    }

    public void setBuzzer(int buzzer) {
        BUZZER = buzzer;
        setChanged();
        notifyObservers(Changed.BUZZER);
    }

    public int getBuzzer() {
        return BUZZER;
    }

    public void setManualVoltage(int manualVoltage) {
        MANUAL_VOLTAGE = manualVoltage;
        setChanged();
        notifyObservers(Changed.MANUAL_VOLTAGE);
    }

    public int getManualVoltage() {
        return MANUAL_VOLTAGE;
    }

    /**
     * Stores the reference and notifies. The mode-based getters read through this object from then
     * on, and the other three param setters work the same way.
     */
    public void setParamManual(ParamManual p) {
        paramManual = p;

        setChanged();
        notifyObservers(Changed.PARAM_MANUAL);
    }

    public ParamManual getParamManual() {
        return paramManual;
    }

    public void setParamTimer(ParamTimer p) {
        paramTimer = p;

        setChanged();
        notifyObservers(Changed.PARAM_TIMER);
    }

    public ParamTimer getParamTimer() {
        return paramTimer;
    }

    public void setParamSVT(ParamSVT p) {
        paramSVT = p;

        setChanged();
        notifyObservers(Changed.PARAM_SVT);
    }

    public ParamSVT getParamSVT() {
        return paramSVT;
    }

    public void setParamRamp(ParamRamp p) {
        paramRamp = p;

        setChanged();
        notifyObservers(Changed.PARAM_RAMP);
    }

    public ParamRamp getParamRamp() {
        return paramRamp;
    }

    /**
     * A null mode falls back to the current MODE, and the Integer is unboxed for the comparisons.
     * An unknown mode gives 0.
     */
    public int getMaxVoltage(Integer mode) {
        int ret = 0;

        if (mode==null) {
            mode = MODE;
        }

        if (mode==MODE_MANUAL) {
            ret = getParamManual().getMaxVolts();
        } else if (mode==MODE_TIMER) {
            ret = getParamTimer().getMaxVolts();
        } else if (mode==MODE_SVT) {
            ret = getParamSVT().getMaxVolts();
        } else if (mode==MODE_RAMP) {
            ret = getParamRamp().getMaxVolts();
        }

        return ret;
    }

    /**
     * Selects the same value as getLimitOhms(MODE).
     */
    public double getLimitResistance() {
        double ret = 0;

        if (MODE==MODE_MANUAL) {
            ret = getParamManual().getLimitOhms();
        } else if (MODE==MODE_TIMER) {
            ret = getParamTimer().getLimitOhms();
        } else if (MODE==MODE_SVT) {
            ret = getParamSVT().getLimitOhms();
        } else if (MODE==MODE_RAMP) {
            ret = getParamRamp().getLimitOhms();
        }

        return ret;
    }

    /**
     * Compares references, so a new Measurement with equal content still notifies. A record is
     * counted at elapsed 10, 15, 20 and so on, but not at 12 or at any value below 10.
     */
    public void setMeasurement(Measurement measurement) {
        if (RT_MEASUREMENT != measurement) {
            RT_MEASUREMENT = measurement;
            setChanged();
            notifyObservers(Changed.RT_MEASUREMENT);

            if (measurement.getElapsed()>=10 && measurement.getElapsed() %5==0) {
                addMemoryBuffer(1);
            }
        }
    }

    /**
     * Neither keeps nor announces the sample. It only counts a record at even elapsed values
     * starting from 2, that is 2, 4, 6 and so on.
     */
    public void setIDD(DielectricDischarge measure) {
        if (measure.getElapsed()>=2 && measure.getElapsed() %2==0) {
            addMemoryBuffer(1);
        }
    }

    public Measurement getMeasurement() {
        return RT_MEASUREMENT;
    }

    private int RT_TEST_NUMBER = -1;

    /**
     * Notifies and counts a record only when the number actually changes.
     */
    public void setTestNumber(int count) {
        if (RT_TEST_NUMBER != count) {
            RT_TEST_NUMBER = count;
            setChanged();
            notifyObservers(Changed.RT_TEST_NUMBER);

            addMemoryBuffer(1);
        }
    }

    public int getTestNumber() {
        return RT_TEST_NUMBER;
    }

    /**
     * WATING_CAP and WATING_DD are set and cleared by setStatus, and clearBuffer also clears them.
     */
    public boolean DOWNLOADING=false;
    public boolean WATING_DD=false;
    public boolean WATING_CAP=false;
    public boolean DISCHARGED_POTENTIALS=false;

    /**
     * BUTTON_STOP is always sent. When no test is running, the state also becomes TEST_CANCELLED
     * directly, bypassing setState, and that is announced as well.
     */
    public void buttonStop() {
        REQUESTED_STOP = true;
        if (CURRENT_STATE == Changed.TEST_RUNNING) {
            setChanged();
            notifyObservers(Changed.BUTTON_STOP);
        } else {
            setChanged();
            notifyObservers(Changed.BUTTON_STOP);

            CURRENT_STATE = Changed.TEST_CANCELLED;
            setChanged();
            notifyObservers(CURRENT_STATE);
        }
    }

    public boolean isRequestedStop() {
        return REQUESTED_STOP;
    }

    public void buttonStart() {
        setChanged();
        notifyObservers(Changed.BUTTON_START);
    }

    private int STARTING_COUNT = 0;

    /**
     * Uses post-increment, so successive calls return 0, 1, 2 and so on until requestTestStarting
     * resets the count.
     */
    public int getStartingCount() {
        return STARTING_COUNT++;
    }

    public void requestDeviceSetupDialog() {
        setChanged();
        notifyObservers(Changed.REQUEST_DEVICE_SETUP_DLG);
    }

    public void requestTestSetupDialog() {
        setChanged();
        notifyObservers(Changed.REQUEST_TEST_SETUP_DLG);
    }

    /**
     * Resets the starting count and the stop request before announcing TEST_STARTING, so a stop
     * from an earlier run does not carry over.
     */
    public void requestTestStarting() {
        STARTING_COUNT = 0;
        REQUESTED_STOP = false;
        setChanged();
        notifyObservers(Changed.TEST_STARTING);
    }

    public void requestStart() {
        setChanged();
        notifyObservers(Changed.REQUEST_START);
    }

    public void buttonPrinter() {
        setChanged();
        notifyObservers(Changed.BUTTON_PRINTER);
    }

    public void buttonFilter() {
        setChanged();
        notifyObservers(Changed.BUTTON_FILTER);
    }

    public void buttonVoltage() {
        setChanged();
        notifyObservers(Changed.BUTTON_VOLTAGE);
    }

    /**
     * Holds the test state last stored by setState, buttonStop or waiting. It starts as null.
     */
    private Changed CURRENT_STATE;
    private boolean AUTO_CONN;

    /**
     * BUSY and TEST_STARTING_COUNT are sent every time and never stored, so they can repeat
     * without replacing the test state. Any other state is stored and sent only when it differs
     * from CURRENT_STATE.
     */
    public void setState(Changed state) {
        if (state==Changed.BUSY || state==Changed.TEST_STARTING_COUNT) {
            setChanged();
            notifyObservers(state);
        } else {
            if (CURRENT_STATE != state) {
                CURRENT_STATE = state;
                setChanged();
                notifyObservers(state);
            }
        }
    }
    private boolean IS_BUSY;

    public boolean isWaitingCapOrDD() {
        return WATING_CAP || WATING_DD;
    }

    private int WAIT_FOR = -1;

    /**
     * Arms waiting() for one code, where -1 means nothing is awaited.
     */
    public void waitFor(int what) {
        WAIT_FOR = what;
    }

    /**
     * When the awaited code arrives, a running test gets TEST_RESUME without any state change, and
     * otherwise the state becomes STANDY_BY. WAIT_FOR is then reset to -1, which disarms it.
     */
    public void waiting(int what) {
        if (what==WAIT_FOR) {
            if (CURRENT_STATE==Changed.TEST_RUNNING) {
                setChanged();
                notifyObservers(Changed.TEST_RESUME);
            } else {
                CURRENT_STATE=Changed.STANDY_BY;
                setChanged();
                notifyObservers(CURRENT_STATE);
            }

            WAIT_FOR=-1;
        }
    }

    /**
     * This event queue is reused by setStatus and cleared at the start of each call.
     */
    private final ArrayList<Changed> changes = new ArrayList<Changed>();

    /**
     * Compares the new flags with the stored ones and queues events for the flags that changed.
     * For capacitance, discharge, PI, DAI and SVT, only flags that went up produce events. The new
     * array becomes the stored status before any event is sent, so observers calling getStatus see
     * the new flags. Queued events go out first, and the resulting test state, if any, goes out
     * last through setState. When several flags pick a state, the highest index wins, so ST_DD's
     * TEST_FINISHED beats ST_RUNNING's TEST_RUNNING.
     */
    public void setStatus(boolean[] stat) {
        changes.clear();

        boolean[] buffer = status;

        // Both the stored array and the new one are indexed up to this bound, so the two must have
        // the same length.
        int loop = buffer.length>stat.length ? buffer.length : stat.length;
        boolean current;
        boolean buf;
        Changed state = null;

        for (int p=0;p<loop;p++) {
            buf = status[p];
            current = stat[p];
            if (buf != current) {
                switch (p) {
                    case ST_FILTER:
                        changes.add(Changed.FILTER);
                        break;
                    case ST_PRINTER:
                        changes.add(Changed.PRINTER);
                        break;
                    case ST_RUNNING:
                        // A rising running flag starts a fresh test, and the result fields are
                        // reset before TEST_RUNNING is chosen.
                        if (stat[ST_RUNNING] == true) {
                            clearBuffer();
                            state = Changed.TEST_RUNNING;
                        } else {
                            // A falling running flag matters only during a running test. With
                            // capacitance or discharge enabled, the run waits for the capacitance
                            // flag, and otherwise it finishes.
                            if (CURRENT_STATE==Changed.TEST_RUNNING) {
                                if (CAP_ENABLED || DD_ENABLED) {
                                    changes.add(Changed.WAIT_CAP);
                                    WATING_CAP = true;
                                } else {
                                    state = Changed.TEST_FINISHED;
                                }
                            }
                        }
                        break;
                    case ST_CAPACITANCE:
                        // Requiring RT_TEST_NUMBER > 0 ignores this flag until a test number has
                        // been reported for the current run, because clearBuffer sets the number
                        // to -1.
                        if (current && RT_TEST_NUMBER>0) {
                            changes.add(Changed.CAP_READY);
                            WATING_CAP =false;

                            // When discharge is enabled, it follows capacitance before the test
                            // finishes.
                            if (DD_ENABLED) {
                                changes.add(Changed.WAIT_DD);
                                WATING_DD = true;
                            } else {
                                state = Changed.TEST_FINISHED;
                            }
                        }
                        break;

                    case ST_CONFIG_CHANGED:
                        // The flag is cleared in the caller's array, and that array becomes the
                        // stored status. So the next poll that reports the flag set again counts
                        // as a new change.
                        if (stat[ST_CONFIG_CHANGED]) {
                            stat[ST_CONFIG_CHANGED] = false;
                            changes.add(Changed.CONFIG_CHANGED);
                        }
                        break;
                    case ST_AUTO_PILOT:
                        changes.add(Changed.AUTO_PILOT);
                        break;

                    case ST_DD:
                        if (current && RT_TEST_NUMBER>0) {
                            changes.add(Changed.DD_READY);
                            WATING_DD=false;
                            state = Changed.TEST_FINISHED;
                        }
                        break;
                    case ST_WAIT:
                        changes.add(Changed.WAIT);
                        break;
                    case ST_PI:
                        // PI, DAI and SVT readiness count only while the new status still shows
                        // the test running.
                        if (current) {
                            if (stat[ST_RUNNING]) changes.add(Changed.PI_READY);
                        }
                        break;
                    case ST_DAI:
                        if (current) {
                            if (stat[ST_RUNNING]) changes.add(Changed.DAI_READY);
                        }
                        break;
                    case ST_SVT:
                        if (current) {
                            if (stat[ST_RUNNING]) changes.add(Changed.SVT_READY);
                        }
                        break;
                    case ST_OVERRANGE:
                        changes.add(Changed.OVERRANGE);
                        break;
                }
            }
        }

        // Keeps the caller's array itself rather than a copy, so any later change the caller makes
        // to it also changes status.
        status = stat;

        for (Changed s : changes) {
            setChanged();
            notifyObservers(s);
        }

        if (state!=null) setState(state);
    }

    /**
     * The index is one of the ST_ constants.
     */
    public boolean getStatus(int what) {
        return status[what];
    }

    /**
     * Writes a single flag without notifying. The next setStatus compares against it.
     */
    public void setStatus(int index, boolean state) {
        status[index] = state;
    }

    /**
     * Uses -1 and null to mark results not yet received, and notifies no observers. setStatus
     * calls this when the running flag rises.
     */
    public void clearBuffer() {
        RT_TEST_NUMBER = -1;
        DAI = -1;
        PI = -1;
        SVT = -1;
        CAP = -1;
        DD = -1;
        WATING_CAP = false;
        WATING_DD  = false;
        RT_DATE = null;
        RT_MEASUREMENT = null;
    }

    /*
     *   P R E F E R E N C E S
     */
    public int getPrefBuzzer() {
        // The three preference getters return the fixed constants declared at the end of the
        // class.
        return PREF_BUZZER;
    }

    public int getPrefStartingCount() {
        return PREF_STARTING_COUNT;
    }

    public int getPrefTimeout() {
        return PREF_TIMEOUT;
    }

    private final int VERSION = 1;

    private final int PREF_TIMEOUT=1000;
    private final int PREF_BUZZER=200;
    private final int PREF_STARTING_COUNT=3;
}
