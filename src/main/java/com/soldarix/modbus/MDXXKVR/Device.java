/*
 * Keeps a local mirror of one Modbus test instrument and drives it by queueing request messages on
 * a CommInterface, then folding each reply into fields in messageReceived, keyed by command code.
 * Every state change is announced to observers with a Changed value through notification, which
 * also records that value as CURRENT_STATE; later logic compares against it to avoid repeating
 * notices. Status replies (command 1) drive the test lifecycle. A rising running bit creates a new
 * TestData, a falling one starts waiting for capacitance and dielectric discharge, and each ready
 * bit queues a read of its result. Memory download is a chain: writeDownload reads the pointer,
 * then memory blocks are requested until the protocol reports nothing left, and the blocks are
 * grouped into TestData objects at each header block.
 */
package com.soldarix.modbus.MDXXKVR;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;
import com.soldarix.modbus.common.DielectricDischarge;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

public class Device extends DeviceCore {

    /**
     * Estados informados aos observadores.
     */
    public static enum Changed {
        /**
         * Each value passed to notification becomes CURRENT_STATE, so this enum is both the
         * observer message and the state that the status handler checks, for example before
         * resending TEST_RUNNING or STANDY_BY.
         */
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        NOT_RESPONDING,
        ID,
        DATE,
        TIME,
        MEMORY_MAP,
        HARDWARE,
        FIRMWARE,
        VERSION,
        DEVICE_INFO,
        DEVICE_BASIC,
        FREE_MEMORY,
        BATTERY_LEVEL,
        STANDY_BY,
        BUSY,
        TEST_STARTING,
        TEST_RUNNING,
        TEST_CANCELLED,
        TEST_FINISHED,
        WAITING_CAP,
        WAITING_DD,
        CONFIG_CHANGED,
        SETUP, // setup readed
        PARAM_MANUAL,
        PARAM_TIMER,
        PARAM_SVT,
        PARAM_RAMP,
        VOLTAGE,
        PRINTER,
        FILTER,
        TEST_NUMBER,
        RT_MEASURE,
        DD_ENABLED,
        DAI_READY,
        PI_READY,
        SVT_READY,
        CAP_READY,
        DD_READY,
        RT_IDD,
        DL_EMPTY,
        DL_READY,
        DL_FINISHED,
        DL_STATUS,
        AUTO_PILOT
    }

    /**
     * Indexes into the boolean array returned by modbus.parse.status. getStatus bounds-checks
     * them, but the status handler indexes the array directly.
     */
    public final int ST_RUNNING = 0;
    public final int ST_PRINTER = 1;
    public final int ST_FILTER = 2;
    public final int ST_HOLD = 3;
    public final int ST_CAPACITANCE_READY = 4;
    public final int ST_PI_READY = 5;
    public final int ST_DAI_READY = 6;
    public final int ST_SVT_READY = 7;
    public final int ST_DD_READY = 8;
    public final int ST_WAIT = 9;
    public final int ST_OVERRANGE = 10;
    public final int ST_ADJUST_MODE = 11;
    public final int ST_CONFIG_CHANGED = 12;
    public final int ST_AUTO_PILOT = 13;
    public final int ST_BLUETOOTH = 14;
    public final int ST_USB = 15;

    /**
     * Null until the first status reply, then replaced whole on each status reply.
     */
    private boolean[] STATUS;

    private final Protocol modbus;
    private ParamSVT paramSVT;
    private ParamManual paramManual;
    private ParamTimer paramTimer;
    private ParamRamp paramRamp;

    private TestData testData;
    private TestData dlTestData;

    /**
     * Last value sent through notification. BUSY is set by most write and sync calls and holds
     * back the STANDY_BY notice until another state replaces it.
     */
    private Changed CURRENT_STATE;

    /**
     * Previous value of the running bit. A status reply only acts on a change, so the start and
     * stop edges are each handled once.
     */
    private boolean STATE_RUNNING;
    private boolean STATE_AUTO_PILOT;

    /**
     * Verifica se teste começou, enquanto testes ainda não foram inciados.
     * (atraso)
     */
    private boolean STATE_STARTING;
    private boolean CONFIG_CHANGED;

    /**
     * Verifica se acabou test, mas ainda falta capcitância.
     */
    private boolean WAITING_CAP;
    /**
     * Verifica se acabou capacitância, mas ainda falta idd.
     */
    private boolean WAITING_DD;

    /**
     * Conta o tempo de atraso do start do teste.
     */
    private Date startDelayCounter;

    /**
     * Faz o controle dos downloads de dados.
     */
    private int downloadedMemory = 0;
    private int memoryPointer = 0;
    /**
     * Kept as one final list and returned directly by getAllDownloadedTestData, so callers holding
     * it see later additions and clears.
     */
    private final ArrayList<TestData> allTestData = new ArrayList<>();

    /**
     * Status de download dos dados.
     *
     * @return porcentagem completa de download de memória.
     */
    public String getDownloadProgress() {
        // The product is computed in int before the float division: 50 blocks of a 200-block
        // pointer give 5000 / 200f = 25. Before any pointer reply memoryPointer is 0, and float
        // division by zero does not throw.
        float progress = (downloadedMemory * 100) / (float) memoryPointer;
        return NumberParser.format1D.format(progress) + "%";
    }

    /**
     * Firmware thresholds compared with deviceInfo.getFirmware() in fwHasDD and fwHasIDD. Only the
     * 5000 case of switchId changes them, setting all three to 0 so any firmware qualifies.
     */
    public int FIRMWARE_CAP = 0;
    public int FIRMWARE_DD = 1;
    public int FIRMWARE_IDD = 11;

    public final int MODE_MANUAL = 0;
    public final int MODE_TIMER = 1;
    public final int MODE_SVT = 2;
    public final int MODE_RAMP = 3;

    /**
     * Handed to Protocol.setMaxMemorySize in the constructor.
     */
    public int MAX_MEMORY = 4095;
    
    /**
     * Range limits are public and mutable so switchId can rewrite the maxima for the reported
     * model id.
     */
    public int VOLTS_MIN = 50;
    public int VOLTS_MAX = 15000;
    public int VOLTS_STEP = 25;

    public int SVT_MIN = 50;
    public int SVT_MAX = 15000;
    public int SVT_STEP_VOLTS_MIN = 50;
    public int SVT_STEP_VOLTS_MAX = 15000;
    public int SVT_STEP_VOLTS = 50;
    public int SVT_STEP_TIME_MIN = 15;
    public int SVT_STEP_TIME_MAX = 355;
    public int SVT_STEP_TIME = 5;

    public int RAMP_MIN = 50;
    public int RAMP_MAX = 15000;
    public int RAMP_TIME_MIN = 60;
    public int RAMP_TIME_MAX = 5700;

    public int PI_TIME_A_MIN = 10;
    public int PI_TIME_A_MAX = 90;
    public int PI_TIME_A_STEP = 5;
    public int PI_TIME_B_MIN = 1;
    public int PI_TIME_B_MAX = 45;
    public int PI_TIME_B_STEP = 1;

    public int DAI_TIME_A_MIN = 30;
    public int DAI_TIME_A_MAX = 600;
    public int DAI_TIME_A_STEP = 15;
    public int DAI_TIME_B_MIN = 15;
    public int DAI_TIME_B_MAX = 300;
    public int DAI_TIME_B_STEP = 5;

    public int TIMER_MIN = 60;
    public int TIMER_MAX = 5700;

    /**
     * Scales with the model: each switchId case sets it to 1e9 times VOLTS_MAX, so 10000 V gives
     * 10000000000000.
     */
    public long OVERRANGE = 15000000000000L;

    public final double LIM_MIN = 100000D;
    public final double LIM_MAX = 1000000000000D;

    public final double MIN_CURRENT = 0.000000001D;

    /**
     * The status handler enforces this value: a buzzer read reply with any other value makes the
     * device write this one back.
     */
    private final int BUZZER_TIME = 500;

    /**
     * -1 until setMode is called, so the mode-dependent getters fall to their default branch and
     * return 0, null or VOLTS_MAX.
     */
    private int RT_OP_MODE = -1;
    /**
     * -1 until setConfVolts; writeConfVolts sends whatever is stored.
     */
    private int CF_VOLTS = -1;

    private DielectricDischarge RT_IDD;
    private Measure RT_MEASURE;
    private boolean RT_DD_ENABLED = false;
    private boolean RT_CAP_ENABLED = false;

    private boolean RT_PRINTER = false;
    private boolean RT_FILTER = false;

    /**
     * Last seen ready bits from the status word. A result read is queued only on a false to true
     * change, so a bit that stays set is not read again on every poll.
     */
    private boolean DAI_READY = false;
    private boolean PI_READY = false;
    private boolean SVT_READY = false;
    private boolean CAP_READY = false;
    private boolean DD_READY = false;

    /**
     * modbus must exist before switchId or any sync call, since every request is built from it. A
     * comm that is also an Observer is registered so it receives the same Changed notices as other
     * observers.
     */
    public Device(DeviceInfo deviceInfo, CommInterface comm) {
        super(deviceInfo);

        this.modbus = new Protocol();

        this.comm = comm;

        if (this.comm instanceof Observer) {
            addObserver((Observer) this.comm);
        }

        // Applies the model limits from the stored id before the memory size is sent to Protocol.
        switchId(deviceInfo.getId());

        // A negative memory map means it is still unknown; syncDevice then asks the device for it
        // instead of reading parameters. setRevisionMap is called on the Protocol class, not on
        // this device's modbus instance.
        if (deviceInfo.getMemoryMap() > -1) {
            Protocol.setRevisionMap(deviceInfo.getMemoryMap());
        }
        Protocol.setMaxMemorySize(MAX_MEMORY);

    }
    
    public boolean fwHasDD(){
        return deviceInfo.getFirmware() >= FIRMWARE_DD;
    }
    
    public boolean fwHasIDD(){
        return deviceInfo.getFirmware() >= FIRMWARE_IDD;
    }

    /**
     * Informa atualização em campos especificos
     */
    private void notification(Changed changed) {
        this.CURRENT_STATE = changed;
        setChanged();
        notifyObservers(CURRENT_STATE);
    }

    public Changed getCurrentState() {
        return CURRENT_STATE;
    }

    public Message getStatusMessage(){
        return modbus.read.status();
    }
    
    /**
     * Only ids 5000, 10000 and 15000 change anything. Any other id leaves the limits from the
     * field initializers or an earlier call untouched.
     */
    @Override
    final protected void switchId(int id) {

        switch (id) {
            case 5000:
                VOLTS_MAX = 5000;
                SVT_MAX = 5000;
                SVT_STEP_VOLTS_MAX = 5000;
                RAMP_MAX = 5000;
                OVERRANGE = 5000000000000L;

                FIRMWARE_CAP = 0;
                FIRMWARE_DD = 0;
                FIRMWARE_IDD = 0;
                
                break;
            case 10000:
                VOLTS_MAX = 10000;
                SVT_MAX = 10000;
                SVT_STEP_VOLTS_MAX = 10000;
                RAMP_MAX = 10000;
                OVERRANGE = 10000000000000L;
                break;
            case 15000:
                VOLTS_MAX = 15000;
                SVT_MAX = 15000;
                SVT_STEP_VOLTS_MAX = 15000;
                RAMP_MAX = 15000;
                OVERRANGE = 15000000000000L;
                break;
        }

    }

    /**
     * Stores the date locally only; writeDate is what sends it to the device.
     */
    public void setDate(Date date) {
        this.DATE = date;
        notification(Changed.DATE);
    }

    /**
     * Replies to these two reads arrive as commands -19 and -1, which notify FREE_MEMORY and
     * DEVICE_BASIC.
     */
    public void syncDeviceBasic() {

        if (this.comm != null) {
            this.comm.addMessage(modbus.read.memoryFree());
            this.comm.addMessage(modbus.read.date());

            notification(Changed.BUSY);
        }

    }

    /**
     * Works as a two-stage bootstrap. With incomplete device info it only reads the memory map.
     * That reply queues the id, model, serial, hardware and firmware reads, and the firmware reply
     * calls this method again, which takes the full branch once hasAllInfo reports the info
     * complete.
     */
    public void syncDevice() {

        if (this.comm != null) {

            if (deviceInfo.hasAllInfo()) {
                // The buzzer read comes first so that its reply (command 25) can correct the
                // buzzer time before the setup and parameters are read.
                this.comm.addMessage(modbus.read.buzzer());
                this.comm.addMessage(modbus.read.setup());
                this.comm.addMessage(modbus.read.memoryFree());

                this.comm.addMessage(modbus.read.paramsManual());
                this.comm.addMessage(modbus.read.paramsTimer());
                this.comm.addMessage(modbus.read.paramsSVT());
                this.comm.addMessage(modbus.read.paramsRamp());

                notification(Changed.BUSY);
            } else {
                this.comm.addMessage(modbus.read.memoryMap());
            }

        }

    }

    /**
     * Returns false before the first status reply and for any index past the parsed array, rather
     * than throwing.
     */
    public boolean getStatus(int typeStatus) {
        if (STATUS == null || STATUS.length <= typeStatus) {
            return false;
        }
        return STATUS[typeStatus];
    }

    /**
     * Each mode branch needs its parameter block to have been read (replies 29, 31, 33 and 35).
     * Those fields stay null until then. SVT, ramp and unset modes are also covered here, unlike
     * getConfDAI and getConfPI.
     */
    public double getLimitResistance() {

        switch (RT_OP_MODE) {
            case MODE_MANUAL:
                return getParamManual().getLim();
            case MODE_TIMER:
                return getParamTimer().getLim();
            case MODE_SVT:
                return getParamSVT().getLim();
            case MODE_RAMP:
                return getParamRamp().getLim();
            default:
                return 0D;
        }

    }

    /**
     * Only manual and timer parameters carry DAI and PI settings; the other modes return null.
     */
    public ResultDAI getConfDAI() {
        switch (RT_OP_MODE) {
            case MODE_MANUAL:
                return getParamManual().getDAI();
            case MODE_TIMER:
                return getParamTimer().getDAI();
            default:
                return null;
        }
    }

    public ResultPI getConfPI() {
        switch (RT_OP_MODE) {
            case MODE_MANUAL:
                return getParamManual().getPI();
            case MODE_TIMER:
                return getParamTimer().getPI();
            default:
                return null;
        }
    }

    /**
     * Retorna os dados do test atual.
     */
    public TestData getTestData() {
        return testData;
    }

    public TestData getDownloadedTestData() {
        return dlTestData;
    }

    public ArrayList<TestData> getAllDownloadedTestData() {
        return allTestData;
    }

    public void clearAllDownloadedTestData() {
        allTestData.clear();
    }

    public Measure getRtMeasurement() {
        return RT_MEASURE;
    }

    public DielectricDischarge getRtIDD() {
        return RT_IDD;
    }

    public boolean getPrinterEnabled() {
        return RT_PRINTER;
    }

    public boolean getFilterEnabled() {
        return RT_FILTER;
    }

    public boolean isAutoPilot() {
        return STATE_AUTO_PILOT;
    }

    public void setMode(int mode) {
        this.RT_OP_MODE = mode;
    }
    
    public int getMode() {
        return RT_OP_MODE;
    }

    /**
     * Manual and timer modes use the limit in their parameter block. Every other mode, including
     * the unset -1, falls back to the model maximum.
     */
    public int getActualMaxVolts(){
        switch (RT_OP_MODE) {
            case MODE_MANUAL:
                return getParamManual().getMaxVolts();
            case MODE_TIMER:
                return getParamTimer().getMaxVolts();
            default:
                return VOLTS_MAX;
        }
    }
    
    public void setConfVolts(int volts) {
        this.CF_VOLTS = volts;
    }

    public int getConfVolts() {
        return CF_VOLTS;
    }

    public String getConfVoltsAsString() {
        return CF_VOLTS + " V";
    }

    public void setDDEnabled(boolean enabled) {
        this.RT_DD_ENABLED = enabled;
    }

    public boolean getDDEnabled() {
        return RT_DD_ENABLED;
    }

    public void setCapEnabled(boolean enabled) {
        this.RT_CAP_ENABLED = enabled;
    }

    public boolean getCapEnabled() {
        return RT_CAP_ENABLED;
    }

    public ParamManual getParamManual() {
        return paramManual;
    }

    public ParamTimer getParamTimer() {
        return paramTimer;
    }

    public ParamSVT getParamSVT() {
        return paramSVT;
    }

    public ParamRamp getParamRamp() {
        return paramRamp;
    }

    /**
     * No BUSY notice and no status read are queued here; the state change comes from the device's
     * later replies with commands 14, 15 and 1.
     */
    public void writeStart() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.start());
        }
    }

    public void writeStop() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.stop());
        }
    }

    /**
     * A status read is queued right after the toggle, so the new printer bit reaches RT_PRINTER
     * and the PRINTER notice on that reply.
     */
    public void writePrinter() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.print());
            this.comm.addMessage(modbus.read.status());

            notification(Changed.BUSY);
        }
    }

    public void writeFilter() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.filterOnOff());
            this.comm.addMessage(modbus.read.status());

            notification(Changed.BUSY);
        }
    }

    /**
     * Sends CF_VOLTS as set by setConfVolts, which is -1 if it was never set.
     */
    public void writeConfVolts() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.voltage(CF_VOLTS));
            this.comm.addMessage(modbus.read.status());

            notification(Changed.BUSY);
        }
    }

    public void writeSetup() {
        if (this.comm != null) {
            // The whole device is passed so the protocol can build the setup message from its
            // current fields.
            this.comm.addMessage(modbus.write.setup(this));

            notification(Changed.BUSY);
        }
    }

    public void writeDate() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.date(this.DATE));

            notification(Changed.BUSY);
        }
    }

    public void writeEraseMemory() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.memoryErase());

            notification(Changed.BUSY);
        }
    }

    public void writeParamManual() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.paramsManual(paramManual));

            notification(Changed.BUSY);
        }
    }

    public void writeParamTimer() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.paramsTimer(paramTimer));

            notification(Changed.BUSY);
        }
    }

    public void writeParamSVT() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.paramsSVT(paramSVT));

            notification(Changed.BUSY);
        }
    }

    public void writeParamRamp() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.write.paramsRamp(paramRamp));

            notification(Changed.BUSY);
        }
    }

    /**
     * Starts the download chain: the pointer reply (command -4) either reports DL_EMPTY or starts
     * the block reads.
     */
    public void writeDownload() {
        if (this.comm != null) {
            this.comm.addMessage(modbus.read.memoryPointer());

            notification(Changed.BUSY);
        }
    }

    public void stateDisconnected() {
        // -1 makes the next status reply differ from any real level, so BATTERY_LEVEL is notified
        // again after reconnecting.
        this.BATTERY_LEVEL = -1;
        notification(Changed.DISCONNECTED);
    }

    public void stateNotResponding() {
        notification(Changed.NOT_RESPONDING);
    }

    /**
     * Dispatches a reply on its command code; codes with no case are ignored. Several branches use
     * comm without a null check, relying on replies arriving through a non-null comm.
     */
    public void messageReceived(int command, String data) {
        switch (command) {

            // equipment id
            case -10: {
                deviceInfo.setId(modbus.parse.equipmentID(data));

                // A new id reapplies the model limits at once.
                switchId(deviceInfo.getId());

                break;
            }
            // memory map: then request the remaining device info
            case -9: {
                int memoryMap = modbus.parse.memoryMap(data);

                // The map is applied to Protocol before the remaining info reads are queued, so
                // those reads are built for this map revision.
                Protocol.setRevisionMap(memoryMap);
                deviceInfo.setMemoryMap(memoryMap);

                comm.addMessage(modbus.read.equipmentID());
                comm.addMessage(modbus.read.model());
                comm.addMessage(modbus.read.serial());
                comm.addMessage(modbus.read.hardware());
                // Firmware is queued last; its reply (command -16) continues the sync once the
                // info is complete.
                comm.addMessage(modbus.read.firmware());

                break;
            }
            // device date
            case -1: {

                this.DATE = modbus.parse.date(data);

                notification(Changed.DEVICE_BASIC);

                break;
            }
            case 22: {
                notification(Changed.VOLTAGE);
                break;
            }
            // downloaded memory blocks
            case -14: {

                ResultPI pi;
                ResultDAI dai;
                Measure measure;
                DielectricDischarge dd;

                // One reply can hold several blocks; each is dispatched on its type code.
                String[] blocks = modbus.parse.memorySplitBlocks(data);

                for (String block : blocks) {
                    int memoryBlockType_id = modbus.parse.memoryGetBlockType(block);

                    switch (memoryBlockType_id) {
                        // A header block (202) starts a new test record. The record in progress is
                        // added to allTestData and announced with DL_READY first, so each earlier
                        // test is delivered as soon as the next header appears.
                        case 202:

                            if (dlTestData != null) {
                                allTestData.add(dlTestData);
                                notification(Changed.DL_READY);
                            }

                            dlTestData = modbus.parse.memoryBlockHeader(deviceInfo, block);

                            break;
                        // Block types 204 to 209 add results to the record opened by the most
                        // recent header.
                        case 204:

                            pi = modbus.parse.memoryBlockPI(block);

                            dlTestData.setPI(pi);

                            break;
                        case 205:

                            dai = modbus.parse.memoryBlockDAI(block);

                            dlTestData.setDAI(dai);

                            break;
                        case 206:

                            double svt = modbus.parse.memoryBlockSVT(block);

                            dlTestData.setSVT(svt);

                            break;
                        case 207:

                            int cap = modbus.parse.memoryBlockCapacitance(block);

                            dlTestData.setCapacitance(cap);

                            break;
                        case 208:

                            double dd_result = modbus.parse.memoryBlockDD(block);

                            dlTestData.setDD(dd_result);

                            break;
                        case 209:

                            dd = modbus.parse.memoryBlockDDCurrent(block);

                            dlTestData.addDielectricDischarge(dd);

                            break;
                        // 255 marks unwritten memory and adds nothing.
                        case 255:
                            //blank memory
                            break;
                        default:
                            // Types below 0xCA, the header code 202, are measurement records.
                            // Codes 210 to 254 fall through with no effect.
                            if (memoryBlockType_id < 0xCA) {
                                measure = modbus.parse.memoryBlockResult(block);

                                dlTestData.addMeasure(measure);
                            }
                    }

                }

                // Progress counts blocks, matching the unit of memoryPointer used by
                // getDownloadProgress.
                downloadedMemory += blocks.length;
                notification(Changed.DL_STATUS);

                // Requests repeat until the protocol reports no memory left to read. Only then is
                // the last open record added, because no further header will close it. DL_READY
                // for that record comes before DL_FINISHED.
                if (modbus.read.stillHasMemoryToRead()) {
                    comm.addMessage(modbus.read.memoryFull());
                } else {
                    allTestData.add(dlTestData);
                    notification(Changed.DL_READY);

                    notification(Changed.DL_FINISHED);
                }

                break;
            }
            // memory pointer
            case -4: {

                // A new pointer reply resets the block counter. The list and the record in
                // progress are cleared only when there is data to download, so a pointer of 0
                // leaves earlier results in place and reports DL_EMPTY.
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
            }
            case -3: {

                deviceInfo.setModel(modbus.parse.model(data).getModel());

                break;
            }
            case -13: {

                deviceInfo.setSerial(modbus.parse.serial(data));

                break;
            }
            // This reply leads to a fresh free-memory read.
            case -12: {

                comm.addMessage(modbus.read.memoryFree());
                notification(Changed.BUSY);

                break;
            }
            case 19: {

                // Parsing writes the setup values straight into this device's fields.
                modbus.parse.setup(this, data);

                notification(Changed.SETUP);

                break;
            }
            case 20: {

                // After this reply the setup is read back, and that reply (command 19) notifies
                // SETUP.
                comm.addMessage(modbus.read.setup());
                notification(Changed.BUSY);

                break;
            }
            case -19: {

                FREE_MEMORY = modbus.parse.memoryFree(data);

                notification(Changed.FREE_MEMORY);

                break;
            }
            case -18: {

                deviceInfo.setHardware(modbus.parse.hardware(data));

                break;
            }
            // Firmware is the last of the info reads, so DEVICE_INFO is sent here and syncDevice
            // is called to continue with the full read.
            case -16: {

                deviceInfo.setFirmware(modbus.parse.firmware(data));

                notification(Changed.DEVICE_INFO);
                syncDevice();

                break;
            }
            // buzzer time
            case 25: {

                // The buzzer time is compared as an int; a device reporting 400 gets 500 written
                // back, while 500 causes no write.
                if (modbus.parse.buzzer(data) != BUZZER_TIME) {
                    this.comm.addMessage(modbus.write.buzzer(BUZZER_TIME));
                }

                break;
            }
            // After a parameter write reply the same block is read back; commands 29, 31, 33 and
            // 35 then replace the stored object whole.
            case 30:
                comm.addMessage(modbus.read.paramsManual());
                notification(Changed.BUSY);
                break;

            case 32:
                comm.addMessage(modbus.read.paramsTimer());
                notification(Changed.BUSY);
                break;

            case 34:
                comm.addMessage(modbus.read.paramsSVT());
                notification(Changed.BUSY);
                break;

            case 36:
                comm.addMessage(modbus.read.paramsRamp());
                notification(Changed.BUSY);
                break;

            case 29:
                // Replaces the whole manual parameter object, so references taken earlier through
                // getParamManual keep the old values.
                paramManual = modbus.parse.paramsManual(data);

                notification(Changed.PARAM_MANUAL);

                break;
            case 31:
                paramTimer = modbus.parse.paramsTimer(data);

                notification(Changed.PARAM_TIMER);

                break;
            case 33:
                paramSVT = modbus.parse.paramsSVT(data);

                notification(Changed.PARAM_SVT);

                break;
            case 35:
                paramRamp = modbus.parse.paramsRamp(data);

                notification(Changed.PARAM_RAMP);

                break;

            // test start requested
            case 14: {

                // The start is timed from here: the status handler cancels the test if the running
                // bit has not appeared within 4500 ms.
                STATE_STARTING = true;

                notification(Changed.TEST_STARTING);

                startDelayCounter = new Date();
                // A buzzer toggle is queued at start; the status handler keeps queueing one on
                // each poll while the start is pending.
                comm.addMessage(modbus.write.buzzerOnOff());

                break;
            }
            // test stop
            case 15: {

                // With neither capacitance nor DD enabled, stop ends the test: finished if it was
                // running, cancelled if not. With either enabled, only a stop during the start
                // delay cancels, since completion is signalled later by the capacitance or DD
                // reply.
                if (!RT_CAP_ENABLED && !RT_DD_ENABLED) {
                    if (STATE_RUNNING) {
                        notification(Changed.TEST_FINISHED);
                    } else {
                        notification(Changed.TEST_CANCELLED);
                    }
                } else if (STATE_STARTING) {
                    notification(Changed.TEST_CANCELLED);
                }

                STATE_STARTING = false;

                break;
            }
            // status
            case 1: {

                // Battery is only announced when the level changes from the stored value.
                int batteryLevel = modbus.parse.batteryLevel(data);

                if (BATTERY_LEVEL != batteryLevel) {
                    BATTERY_LEVEL = batteryLevel;

                    notification(Changed.BATTERY_LEVEL);
                }

                // The parsed array replaces STATUS before any bit is read, so getStatus reflects
                // this reply from here on.
                STATUS = modbus.parse.status(data);

                if (STATE_RUNNING != STATUS[ST_RUNNING]) {

                    STATE_RUNNING = STATUS[ST_RUNNING];

                    // On the start edge a fresh TestData is created for results. Its date and the
                    // DAI and PI times are filled in when the test date reply (command 12)
                    // arrives.
                    if (STATE_RUNNING) {
                        notification(Changed.TEST_RUNNING);

                        testData = new TestData(deviceInfo);
                        testData.setMode(getMode());

                        comm.addMessage(modbus.read.testDate());

                        // Waiting flags from a previous test are cleared so an old wait cannot
                        // steer IDD polling in the new test.
                        WAITING_CAP = false;
                        WAITING_DD = false;

                    } else {
                        // On the stop edge with capacitance or DD enabled, WAITING_CAP is
                        // announced even when only DD is enabled. WAITING_DD is set only if the
                        // firmware supports DD.
                        if (!RT_CAP_ENABLED && !RT_DD_ENABLED) {
                            notification(Changed.TEST_FINISHED);
                        } else {
                            notification(Changed.WAITING_CAP);

                            WAITING_CAP = RT_CAP_ENABLED;
                            WAITING_DD = RT_DD_ENABLED && fwHasDD();
                        }

                        // Polling continues after the stop so the later ready bits for capacitance
                        // and DD are seen.
                        comm.addMessage(modbus.read.statusRunning());
                    }

                    // Any running edge ends the start delay, so the timeout below cannot fire
                    // after the test begins.
                    STATE_STARTING = false;
                }

                // Start timeout example: with the start at t and a status reply at t plus 4600 ms,
                // the 4500 ms limit is passed, STATE_STARTING is cleared and TEST_CANCELLED is
                // sent once.
                if (STATE_STARTING && !STATE_RUNNING) {
                    comm.addMessage(modbus.write.buzzerOnOff());

                    Date currentTime = new Date();
                    if ((currentTime.getTime() - startDelayCounter.getTime()) >= 4500) {
                        STATE_STARTING = false;

                        notification(Changed.TEST_CANCELLED);
                    }
                }

                if (STATE_RUNNING) {
                    // TEST_RUNNING is resent only if another notice, other than a live
                    // measurement, replaced it, so frequent measurement updates do not produce
                    // repeated running notices.
                    if (CURRENT_STATE != Changed.TEST_RUNNING && CURRENT_STATE != Changed.RT_MEASURE) {
                        notification(Changed.TEST_RUNNING);
                    }

                    comm.addMessage(modbus.read.statusRunning());

                } else if ((fwHasIDD() && WAITING_CAP) || (fwHasIDD() && WAITING_DD)) {
                    comm.addMessage(modbus.read.idd());
                } else if (!STATE_STARTING && !STATE_RUNNING
                        && !WAITING_CAP && !WAITING_DD
                        && CURRENT_STATE != Changed.STANDY_BY
                        && CURRENT_STATE != Changed.BUSY) {

                    WAITING_CAP = false;
                    WAITING_DD = false;
                    notification(Changed.STANDY_BY);

                }

                if (RT_PRINTER != STATUS[ST_PRINTER]) {
                    RT_PRINTER = STATUS[ST_PRINTER];

                    notification(Changed.PRINTER);
                }

                if (RT_FILTER != STATUS[ST_FILTER]) {
                    RT_FILTER = STATUS[ST_FILTER];

                    notification(Changed.FILTER);
                }

                // Each result read below is queued only on the edge where its ready bit turns on.
                if (DAI_READY != STATUS[ST_DAI_READY]) {
                    DAI_READY = STATUS[ST_DAI_READY];

                    if (DAI_READY) {

                        comm.addMessage(modbus.read.dai());
                    }

                }

                if (PI_READY != STATUS[ST_PI_READY]) {
                    PI_READY = STATUS[ST_PI_READY];

                    if (PI_READY) {

                        comm.addMessage(modbus.read.pi());
                    }

                }

                if (SVT_READY != STATUS[ST_SVT_READY]) {
                    SVT_READY = STATUS[ST_SVT_READY];

                    if (SVT_READY) {

                        comm.addMessage(modbus.read.svt());
                    }

                }

                if (CAP_READY != STATUS[ST_CAPACITANCE_READY]) {
                    CAP_READY = STATUS[ST_CAPACITANCE_READY];

                    if (CAP_READY) {

                        // A ready capacitance bit ends the capacitance wait before the value
                        // itself is read, so IDD polling stops at once if DD is not awaited.
                        WAITING_CAP = false;

                        comm.addMessage(modbus.read.capacitance());
                    }

                }

                if (DD_READY != STATUS[ST_DD_READY]) {
                    DD_READY = STATUS[ST_DD_READY];

                    if (DD_READY) {

                        comm.addMessage(modbus.read.dd());
                    }

                }

                if (STATE_AUTO_PILOT != STATUS[ST_AUTO_PILOT]) {
                    STATE_AUTO_PILOT = STATUS[ST_AUTO_PILOT];

                    notification(Changed.AUTO_PILOT);
                }

                // Unlike the other bits this one is acted on at every reply where it is set. The
                // device is told to clear it and all settings are re-read with syncDevice.
                if (STATUS[ST_CONFIG_CHANGED] == true) {

                    notification(Changed.CONFIG_CHANGED);

                    comm.addMessage(modbus.write.clearConfigChanged());

                    syncDevice();

                }

                // A test number of 0 or below is never stored.
                int testNumber = modbus.parse.statusTestNumber(data);

                if (testNumber > 0 && testNumber != testData.getTestNumber()) {
                    testData.setTestNumber(testNumber);

                    notification(Changed.TEST_NUMBER);
                }

                Measure measure = modbus.parse.statusMeasurement(data);

                // Measurements are deduplicated with equals against the last one, so repeated
                // polls of an unchanged reading add it to the test only once.
                if (measure != null && !measure.equals(RT_MEASURE)) {
                    this.RT_MEASURE = measure;

                    testData.addMeasure(measure);

                    notification(Changed.RT_MEASURE);
                }

                DielectricDischarge idd = modbus.parse.idd(data);

                // IDD values are recorded only while DD is enabled, and RT_IDD is notified only
                // during the DD wait on IDD firmware. The value is still kept in RT_IDD either
                // way.
                if (idd != null && !idd.equals(RT_IDD)) {
                    this.RT_IDD = idd;

                    if (RT_DD_ENABLED) {
                        testData.addDielectricDischarge(idd);
                    }

                    if (fwHasIDD()) {
                        if (WAITING_DD) {
                            notification(Changed.RT_IDD);
                        }
                    }
                }

                break;
            }
            // test date
            case 12: {

                // The reply is applied to the test started by the last running edge; before any
                // test it is ignored.
                TestData lastTest = testData;

                if (lastTest != null) {

                    Date testDate = modbus.parse.testDate(data);

                    if (testDate != null) {
                        lastTest.setDate(testDate);
                    }

                    // The DAI and PI time settings are copied from the mode's parameters into the
                    // test, so the record keeps the times in use even if the parameters change
                    // later. Other modes copy nothing.
                    switch (RT_OP_MODE) {
                        case MODE_MANUAL:

                            lastTest.getDAI().setTimeA(getParamManual().getDAI().getTimeA());
                            lastTest.getDAI().setTimeB(getParamManual().getDAI().getTimeB());
                            lastTest.getPI().setTimeA(getParamManual().getPI().getTimeA());
                            lastTest.getPI().setTimeB(getParamManual().getPI().getTimeB());

                            break;
                        case MODE_TIMER:

                            lastTest.getDAI().setTimeA(getParamTimer().getDAI().getTimeA());
                            lastTest.getDAI().setTimeB(getParamTimer().getDAI().getTimeB());
                            lastTest.getPI().setTimeA(getParamTimer().getPI().getTimeA());
                            lastTest.getPI().setTimeB(getParamTimer().getPI().getTimeB());

                            break;
                        default:
                            break;
                    }

                }

                break;
            }
            // capacitance
            case 7: {

                TestData lastTest = testData;

                if (lastTest != null) {

                    // Capacitance ends that wait. The test then finishes, unless DD is enabled and
                    // supported, in which case WAITING_DD is announced and TEST_FINISHED waits for
                    // the DD reply (command 11).
                    WAITING_CAP = false;

                    int result = modbus.parse.capacitance(data);

                    lastTest.setCapacitance(result);

                    notification(Changed.CAP_READY);

                    if (RT_DD_ENABLED && fwHasDD()) {
                        notification(Changed.WAITING_DD);
                    } else {
                        notification(Changed.TEST_FINISHED);
                    }
                }

                break;
            }
            // PI
            case 8: {

                TestData lastTest = testData;

                if (lastTest != null) {

                    // The PI result is stored into the PI object of the test, alongside the times
                    // copied from the test date reply.
                    lastTest.getPI().setResult(modbus.parse.pi(data));

                    notification(Changed.PI_READY);

                }

                break;
            }
            // DAI
            case 10: {

                TestData lastTest = testData;

                if (lastTest != null) {

                    lastTest.getDAI().setResult(modbus.parse.dai(data));

                    notification(Changed.DAI_READY);

                }

                break;
            }
            // SVT
            case 9: {

                TestData lastTest = testData;

                if (lastTest != null) {

                    double result = modbus.parse.svt(data);

                    lastTest.setSVT(result);

                    notification(Changed.SVT_READY);

                }

                break;
            }
            // DD
            case 11: {

                TestData lastTest = testData;

                // DD replies are ignored when the firmware is below the DD threshold. Otherwise
                // the DD result completes the test and TEST_FINISHED follows DD_READY.
                if (lastTest != null && fwHasDD()) {

                    WAITING_DD = false;

                    double result = modbus.parse.dd(data);

                    lastTest.setDD(result);

                    notification(Changed.DD_READY);

                    
                    notification(Changed.TEST_FINISHED);
                }
                
                break;
            }
        }

    }

}
