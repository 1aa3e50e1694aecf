/*
 * Keeps the state of one instrument and drives its request and reply exchange over a
 * CommInterface. Public methods build request messages with the Protocol builders (modbus.read /
 * modbus.write) and queue them on comm. messageReceived decodes each reply by its integer code,
 * updates fields and tells observers with a Changed value, which is also stored as CURRENT_STATE.
 * Several replies queue the next request themselves: memory map, then identity reads; download
 * pointer, then repeated memory blocks; save, then pointer, then last measurement; and, while a
 * test runs, each status reply queues the next status read.
 */
package com.soldarix.modbus.MPKXX5R;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * Fields used but not declared here, such as comm, deviceInfo, DATE, FREE_MEMORY, LANGUAGE,
 * DATE_FORMAT and dateFormat, are inherited through DeviceCore.
 */
public class Device extends DeviceCore{

    /**
     * Every event this class sends is one of these values, passed to observers by notification;
     * several values, such as the connection states, are not sent by the code here.
     */
    public static enum Changed {ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION,
        RT_DATE, RT_TEST_NUM, RT_MEASUREMENT,
        SETUP, READING_SETUP,  RECORD_DATA, DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING,
        STANDY_BY, BUSY, TEST_STARTING, TEST_RUNNING, TEST_CANCELLED, TEST_FINISHED, CONFIG_CHANGED, AUTO_PILOT,
        FREE_MEMORY,
        AUTO_SAVE, COOLER, TIMER, BSG, MODE,
        CONF_AMP, CONF_TIMER, CONF_AUTO_CONN,
        SAVING_MEASUREMENT, SAVED_MEASUREMENT,
        DEVICE_INFO, DEVICE_BASIC,
        BLOCK_RESULT, BLOCK_CURRENT, BLOCK_LOOP,
        GPS, DL_EMPTY, DL_STATUS, DL_READY, DL_FINISHED};

    /**
     * MODE_MANUAL is sent as setup bit 15 set; MODE_AUTO as that bit clear.
     */
    public static final int MODE_AUTO = 0, MODE_MANUAL = 1;
    /**
     * Given to Protocol.setMaxMemorySize in the constructor.
     */
    public static final int MAX_MEMORY = 4095;

    /**
     * read and write build outgoing messages, and parse decodes reply strings. setRevisionMap and
     * setMaxMemorySize are static calls on Protocol, not calls on this instance.
     */
    private final Protocol modbus = new Protocol();

    /**
     * Set only by switchId: 200 for id 215 and 100 for id 105. For any other id it stays 0, so
     * setConfAmp rejects every value, since MIN_AMP is 20.
     */
    public int MAX_AMP;
    public int MIN_AMP = 20, STEP_AMP = 1;
    /**
     * Bounds that setConfTimer clamps to.
     */
    public int MIN_TIMER = 15, MAX_TIMER = 120, STEP_TIMER = 1;
    public int MODE = MODE_MANUAL;

    private boolean CONF_AUTO_CONN;
    private boolean CONF_AUTO_SAVE_ENABLED;
    private boolean CONF_COOLER_ENABLED;
    private boolean CONF_TIMER_ENABLED;
    private boolean CONF_BSG_ENABLED;
    /**
     * Local values that writeConfAmp and writeConfTimer send; setConfAmp and setConfTimer alone
     * send nothing.
     */
    private int CONF_AMP, CONF_TIMER;
    private String CONF_REC_NAME = "";

    /**
     * The three RT_ fields are refreshed only from status replies of at least 60 characters.
     */
    private int RT_TEST_NUM;
    private Measurement RT_MEASUREMENT;
    private Date RT_DATE;

    /**
     * The measurement read back after a save; each type 204 block in a -20 reply replaces it.
     */
    private Measurement MEM_MEASUREMENT = new Measurement();
    /**
     * Download state: memRecords and downloadedMemory are reset by the -4 reply, and recName
     * builds up across blocks 200 to 202.
     */
    private ArrayList<RecordData> memRecords;
    private int memoryPointer, downloadedMemory;
    /**
     * Filled by memoryBlockResult while a saved measurement is parsed.
     */
    private final boolean[] MEM_CONFIG = new boolean[16];
    private String recName;

    /**
     * The last value passed to notification, or NOT_RESPONDING after notResponding.
     */
    private Changed CURRENT_STATE;
    /**
     * Copies of status reply bits 0, 1, 12 and 13; events fire only when a bit changes.
     */
    private boolean STATE_RUNNING, STATE_STARTING, STATE_CONFIG_CHANGED, STATE_AUTO_PILOT;
    
    // INTERNAL 
    private int PWM = 0, PWM_USER = 0;
    /**
     * PWM_USER holds the user's offset until a status reply arrives during a test. Then
     * PWM+PWM_USER is written and the offset is reset. E.g. two medium steps up and one small step
     * down give 49; with PWM at 100, 149 is written.
     */
    private final int PWM_SMALL_STEP = 1, PWM_MEDIUM_STEP = 25, PWM_LARGE_STEP = 50;

    /**
     * comm is assigned before the observer check and before any use by later methods. The revision
     * map is set only when deviceInfo already knows it (value above -1); otherwise the -9 reply
     * sets it later.
     */
    public Device(DeviceInfo deviceInfo, CommInterface comm) {
        super(deviceInfo);
        this.comm = comm;
        deviceInfo.setVersionPreffix(2);
        if (this.comm instanceof Observer) {
            addObserver((Observer) this.comm);
        }
        switchId(deviceInfo.getId());
        if (deviceInfo.getMemoryMap() > -1) {
            Protocol.setRevisionMap(deviceInfo.getMemoryMap());
        }
        Protocol.setMaxMemorySize(MAX_MEMORY);
    }

    /**
     * CURRENT_STATE is set first, so observers that call getCurrentState during the callback see
     * the new value. setChanged must come before notifyObservers, or the Observable pattern these
     * methods follow skips the observers.
     */
    private void notification(Changed flag){
        CURRENT_STATE = flag;
        this.setChanged();
        this.notifyObservers(CURRENT_STATE);
    }

    public Changed getCurrentState(){
        return CURRENT_STATE;
    }

    /**
     * Builds a status request without queueing it, unlike the other request methods.
     */
    public Message getStatusMessage(){
        return modbus.read.status(false);
    }
    
    @Override
    protected final void switchId(int id){
        switch(id){
            case 215:
                MAX_AMP = 200;                    
                break;
            case 105:
                MAX_AMP = 100;
                break;
        }
    }
    
    /**
     * Changes only the local DATE; writeDate sends it to the device.
     */
    public void setDate(Date date){
        DATE = date;
        notification(Changed.DATE);
    }
    
    /**
     * deviceInfo.getModel() must not return null when deviceInfo is set.
     */
    public boolean hasLangPtBr(){
        return deviceInfo==null || !deviceInfo.getModel().startsWith("MRM");
    }

    /**
     * Changes the state without notifying observers.
     */
    public void notResponding(){
        CURRENT_STATE = Changed.NOT_RESPONDING;
    }
    
    /**
     * Same id test as switchId uses for the 200 A limit.
     */
    public boolean fwHasFan(){
        return deviceInfo.getId()==215;
    }
    
    /**
     * Same id that writePrinter requires.
     */
    public boolean fwHasPrinter(){
        return deviceInfo.getId()==105;
    }
    
    public boolean isAutoPilot(){
        return STATE_AUTO_PILOT;
    }

    /**
     * Notifies only on a real change, so setting the same value twice sends one event.
     * setTimerEnabled and setBSGEnabled send none.
     */
    public void setAutoSaveEnabled(boolean enabled){
        if(CONF_AUTO_SAVE_ENABLED!=enabled){
            CONF_AUTO_SAVE_ENABLED = enabled;
            notification(Changed.AUTO_SAVE);
        }
    }

    public boolean getAutoSaveEnabled(){
        return CONF_AUTO_SAVE_ENABLED;
    }

    public void setCoolerAutoEnabled(boolean enabled){
        if(CONF_COOLER_ENABLED!=enabled){
            CONF_COOLER_ENABLED = enabled;
            notification(Changed.COOLER);
        }
    }

    public boolean getCoolerAutoEnabled(){
        return CONF_COOLER_ENABLED;
    }

    public void setTimerEnabled(boolean enabled){
        CONF_TIMER_ENABLED = enabled;
    }

    public boolean getTimerEnabled(){
        return CONF_TIMER_ENABLED;
    }

    public void setBSGEnabled(boolean enabled){
        CONF_BSG_ENABLED = enabled;
    }

    public boolean getBSGEnabled(){
        return CONF_BSG_ENABLED;
    }

    public void setMode(int mode){
        MODE = mode;
    }

    public int getMode(){
        return MODE;
    }

    /**
     * E.g. with MAX_AMP 100, 150 returns false and CONF_AMP keeps its old value; 20 and 100 are
     * accepted.
     */
    public boolean setConfAmp(int ampere){
        if(ampere>=MIN_AMP && ampere<=MAX_AMP){
            CONF_AMP = ampere;
            return true;
        }
        return false;
    }

    public int getConfAmp(){
        return CONF_AMP;
    }

    public String getConfAmpAsString(){
        return FormatData.amp(CONF_AMP);
    }

    /**
     * Clamps instead of rejecting, so it always returns true: 5 becomes 15 and 200 becomes 120.
     */
    public boolean setConfTimer(int seconds){
        if(seconds<MIN_TIMER){
            seconds = MIN_TIMER;
        }
        if(seconds>MAX_TIMER){
            seconds = MAX_TIMER;
        }
        CONF_TIMER = seconds;
        return true;
    }

    public int getConfTimer(){
        return CONF_TIMER;
    }

    public String getConfTimerAsString(){
        return CONF_TIMER+" s";
    }

    public void setAutoConnection(boolean autoConnection){
        if(CONF_AUTO_CONN!=autoConnection){
            CONF_AUTO_CONN = autoConnection;
            notification(Changed.CONF_AUTO_CONN);
        }

    }

    public boolean getAutoConnection(){
        return CONF_AUTO_CONN;
    }
    
    /**
     * Clears the record name without notifying.
     */
    public void offLine(){
        CONF_REC_NAME = "";
    }

    /**
     * Notifies when the name differs. Setting "" while the name is already "" also notifies;
     * setting the same non-empty name does not.
     */
    protected void setRecordName(String name){
        if(!CONF_REC_NAME.equals(name) || (CONF_REC_NAME.equals("") && name.equals(""))){
            CONF_REC_NAME = name;
            notification(Changed.RECORD_DATA);
        }
    }

    public String getRecordName(){
        return CONF_REC_NAME;
    }

    public int getRTTestNumber(){
        return RT_TEST_NUM;
    }

    public String getRTTestNumberAsString(){
        return RT_TEST_NUM+"";
    }

    public Date getRTDate(){
        return RT_DATE;
    }

    /**
     * RT_DATE is assigned only when a status reply reports a new test number.
     */
    public String getRTDateAsString(){
        dateFormat.applyPattern(DATE_FORMATS[DATE_FORMAT]+" "+TIME_FORMATS[getTimeFormatIndex()]);
        return dateFormat.format(RT_DATE);
    }

    public Measurement getRtMeasurement(){
        return RT_MEASUREMENT;
    }

    /**
     * Starts from the date/time bits that MUtils.getDateTimeFormat returns, then overwrites bits
     * 0, 4, 5, 6 and 15; the other positions keep the MUtils values. The device acknowledges with
     * reply 9.
     */
    public void writeSetup(){
        boolean formats[] = MUtils.getDateTimeFormat(DATE_FORMAT, TIME_FORMAT);
        formats[0] = CONF_AUTO_SAVE_ENABLED;
        formats[4] = CONF_COOLER_ENABLED;
        formats[5] = CONF_TIMER_ENABLED;
        formats[6] = CONF_BSG_ENABLED;
        formats[15] = MODE==MODE_MANUAL;
        comm.addMessage(modbus.write.setup(formats, LANGUAGE));
        notification(Changed.BUSY);
    }

    public void writeConfAmp(){
        comm.addMessage(modbus.write.autoAmp(CONF_AMP));     
        notification(Changed.BUSY);
    }

    public void writeConfTimer(){
        comm.addMessage(modbus.write.timer(CONF_TIMER));     
        notification(Changed.BUSY);
    }

    public void writeRecordName(String name){
        comm.addMessage(modbus.write.recordName(name));
        notification(Changed.BUSY);
    }

    /**
     * Sent only after a status reply has reported a test number above 0. The reply chain is 7,
     * then 16, then -20, which fills MEM_MEASUREMENT.
     */
    public void writeSave(){
        if(RT_TEST_NUM>0){
            comm.addMessage(modbus.write.save());
            notification(Changed.SAVING_MEASUREMENT);
        }
    }

    public void writeEraseMemory(){
        comm.addMessage(modbus.write.memoryErase());
    }

    /**
     * Skipped silently when no comm is set.
     */
    public void writeDate(){
        if(comm!=null){
            comm.addMessage(modbus.write.date(DATE));
            notification(Changed.BUSY);
        }
    }

    public void writeStart(){
        comm.addMessage(modbus.write.start());
    }

    public void writeStop(){
        comm.addMessage(modbus.write.stop());
    }
    
    /**
     * Only id 105 gets the print request; for other ids nothing is queued.
     */
    public void writePrinter(){
        if(deviceInfo.getId()==105){
            comm.addMessage(modbus.write.print());
        }
    }

    public void increaseSmallPWM(){
        PWM_USER += PWM_SMALL_STEP;
    }
    
    public void decreaseSmallPWM(){
        PWM_USER -= PWM_SMALL_STEP;
    }
    
    public void increaseMediumPWM(){
        PWM_USER += PWM_MEDIUM_STEP;
    }
    
    public void decreaseMediumPWM(){
        PWM_USER -= PWM_MEDIUM_STEP;
    }
    
    public void increaseLargePWM(){
        PWM_USER += PWM_LARGE_STEP;
    }
    
    public void decreaseLargePWM(){
        PWM_USER -= PWM_LARGE_STEP;
    }

    public void readFreeMemory(){
        comm.addMessage(modbus.read.memoryFree());
    }

    @Override
    public String getFreeMemory(){
        return FREE_MEMORY+" %";
    }

    /**
     * downloadedMemory counts parsed blocks against memoryPointer from the -4 reply. E.g. 300 of
     * 1200 gives 25.0%.
     */
    public String getDownloadProgress(){
        float value = (100*downloadedMemory)/(float)memoryPointer;
        return NumberParser.format1D.format(value)+"%";
    }

    public ArrayList<RecordData> getDownloadedData(){
        return memRecords;
    }

    public Measurement getSavedMeasurement(){
        return MEM_MEASUREMENT;
    }

    public void readyDate(){
        comm.addMessage(modbus.read.date());
    }

    /**
     * Starts a download: the pointer reply -4 either ends it at once or begins the memoryFull
     * loop.
     */
    public void writeDownload(){
        comm.addMessage(modbus.read.memoryPointer());
        notification(Changed.BUSY);
    }

    /**
     * Replies come back as -12 or -19 (free memory) and -1 (date, which sends DEVICE_BASIC).
     */
    public void syncDeviceBasic(){
        if(comm!=null){
            comm.addMessage(modbus.read.memoryFree());
            comm.addMessage(modbus.read.date());
            notification(Changed.BUSY);
        }
    }

    /**
     * Reply 8 is parsed straight into this object by parse.setup.
     */
    public void syncDevice(){
        comm.addMessage(modbus.read.setup());
        notification(Changed.READING_SETUP);
    }

    /**
     * The -9 reply queues the identity reads. Firmware is queued last, and its reply sends
     * DEVICE_INFO.
     */
    public void syncDeviceInfo(){
        comm.addMessage(modbus.read.memoryMap());
        notification(Changed.BUSY);
    }

    /**
     * errorCode picks how bytes is parsed; codes with no case are ignored.
     */
    public void messageReceived(int errorCode, String bytes){
        boolean flag[];
        switch(errorCode){
            // Running is checked before starting, so TEST_FINISHED comes before any
            // TEST_CANCELLED, and the stand-by check sees both updated flags. With auto-save on, a
            // run ending queues the saved-pointer read, which leads to reply 16.
            case 1: // OK STATUS
                flag = modbus.parse.status(bytes);
                if(STATE_RUNNING!=flag[0]){
                    STATE_RUNNING = flag[0];
                    if(STATE_RUNNING){
                        notification(Changed.TEST_RUNNING);
                    } else {
                        if(CONF_AUTO_SAVE_ENABLED){
                            comm.addMessage(modbus.read.memoryPointerToSave());
                        }
                        notification(Changed.TEST_FINISHED);
                    }            
                }
                // Cancelled means starting cleared while not running, e.g. bit 1 going from 1 to 0
                // with bit 0 still 0.
                if(STATE_STARTING!=flag[1]){
                    STATE_STARTING = flag[1];
                    if(STATE_STARTING){
                        notification(Changed.TEST_STARTING);                    
                    } else if(!STATE_STARTING && !STATE_RUNNING){
                        notification(Changed.TEST_CANCELLED);
                    }
                }
                // The CURRENT_STATE test stops repeated STANDY_BY events on each poll, but any
                // other event in between lets it fire again.
                if(!STATE_STARTING && !STATE_RUNNING && !STATE_AUTO_PILOT && CURRENT_STATE!=Changed.STANDY_BY){
                    notification(Changed.STANDY_BY);
                }
                // After a rise, the setup is reread and the device flag cleared, so the next
                // config change shows as a new rise.
                if(STATE_CONFIG_CHANGED!=flag[12]){
                    STATE_CONFIG_CHANGED = flag[12];
                    if(STATE_CONFIG_CHANGED){
                        notification(Changed.CONFIG_CHANGED);
                        comm.addMessage(modbus.read.setup()); 
                        comm.addMessage(modbus.write.clearConfigChanged());
                    }
                }
                // Leaving auto-pilot sends the state that now applies, running or stand-by.
                if(STATE_AUTO_PILOT!=flag[13]){
                    STATE_AUTO_PILOT = flag[13];
                    if(STATE_AUTO_PILOT){
                        notification(Changed.AUTO_PILOT);
                    } else if(STATE_RUNNING){
                        notification(Changed.TEST_RUNNING);
                    } else {
                        notification(Changed.STANDY_BY);
                    }
                }
                // Shorter replies carry only the flags above. The test date is parsed only when
                // the test number changes.
                if(bytes.length()>=60){
                    int testNumber = modbus.parse.testNumber(bytes);
                    if(RT_TEST_NUM!=testNumber){
                        RT_TEST_NUM = testNumber;
                        RT_DATE = modbus.parse.testDate(bytes);
                        notification(Changed.RT_TEST_NUM);
                        notification(Changed.RT_DATE);
                    }
                    Measurement newMeasurement = modbus.parse.testMeasurement(bytes);
                    // The first measurement always notifies, because RT_MEASUREMENT starts null.
                    if(RT_MEASUREMENT==null || RT_MEASUREMENT.equals(newMeasurement)==false){
                        RT_MEASUREMENT = newMeasurement;
                        notification(Changed.RT_MEASUREMENT);
                    }
                    
                    PWM = modbus.parse.pwm(bytes);
                }
                // Polling continues only while running, since each status reply queues the next
                // one. Offsets added outside a test are kept until a test runs.
                if(STATE_RUNNING){
                    if(PWM_USER!=0){
                        comm.addMessage(modbus.write.pwm(PWM+PWM_USER));
                        PWM_USER = 0;
                    }
                    comm.addMessage(modbus.read.status(true));
                }
                break;
            case -1: // DATE
                DATE = modbus.parse.date(bytes);
                notification(Changed.DEVICE_BASIC);
                break;
            case -18: // READ HARDWARE
                deviceInfo.setHardware(modbus.parse.hardware(bytes));
                break;
            case -16: // READ FIRMWARE
                deviceInfo.setFirmware(modbus.parse.firmware(bytes));
                notification(Changed.DEVICE_INFO);
                break;
            case -10: // READ EQUIPMENT ID
                deviceInfo.setId(modbus.parse.equipmentID(bytes));
                switchId(deviceInfo.getId());
                break;
            case -3: // READ MODEL DESCRIPTION
                deviceInfo.setModel(modbus.parse.model(bytes).getModel());
                break;
            case -13: // READ SERIAL
                deviceInfo.setSerial(modbus.parse.serial(bytes));
                break;
            // The map is stored before the identity reads are queued. The equipment ID reply (-10)
            // then updates MAX_AMP through switchId.
            case -9: // READ MEMORY MAP
                Protocol.setRevisionMap(modbus.parse.memoryMap(bytes));
                comm.addMessage(modbus.read.equipmentID());
                comm.addMessage(modbus.read.model());
                comm.addMessage(modbus.read.serial());
                comm.addMessage(modbus.read.hardware());
                comm.addMessage(modbus.read.firmware());
                break;
            case 8: // SETUP
                modbus.parse.setup(this, bytes);
                notification(Changed.SETUP);
                break;
            case 10: // RESULT AUTO AMP
                notification(Changed.CONF_AMP);
                break;
            case 11: // RESULT TIMER
                notification(Changed.CONF_TIMER);
                break;
            case 13: // READ RECORD NAME
                CONF_REC_NAME = modbus.parse.recordName(bytes);
                notification(Changed.RECORD_DATA);
                break;
            // Resends the running or stand-by state after other events have replaced
            // CURRENT_STATE.
            case 15: // restore the running / stand-by state
                if(STATE_RUNNING){
                    notification(Changed.TEST_RUNNING);
                } else {
                    notification(Changed.STANDY_BY);
                }
                break;
            // Write acknowledgement; reading the setup back triggers reply 8.
            case 9: // RESULT SETUP
                comm.addMessage(modbus.read.setup());
                break;
            // Reading the name back triggers reply 13.
            case 12: // RESULT RECORD NAME
                comm.addMessage(modbus.read.recordName());
                break;
            // Leads to reply 16, which reads the last saved measurement.
            case 7: // RESULT SAVE
                comm.addMessage(modbus.read.memoryPointerToSave());
                break;
            // Both codes carry free memory in the same layout.
            case -19:
            case -12: // FREE MEMORY QUERY
                FREE_MEMORY = modbus.parse.memoryFree(bytes);
                notification(Changed.FREE_MEMORY);
                break;
            // A pointer of 0 ends the download with DL_EMPTY and no memory read.
            case -4: // MEMORY POINTER TO DOWNLOAD
                memoryPointer = modbus.parse.memoryPointer(bytes);
                memRecords = new ArrayList();
                downloadedMemory = 0;
                if(memoryPointer>0){
                    comm.addMessage(modbus.read.memoryFull());
                    notification(Changed.DL_STATUS);                    
                } else {
                    notification(Changed.DL_EMPTY);
                }
                break;
            // Blocks are dispatched by type. 200 to 202 assemble a record name, and 202 creates
            // the RecordData from deviceInfo. 203 adds a header to the newest record and is
            // ignored when none exists. 204 to 206 need a record already created by an earlier 202
            // in this download. A test's mode, timer and BSG flags are set from config only while
            // its mode is still below 0.
            case -14: // MEMORY DATA FULL
                String blocks[] = modbus.parse.memorySplitBlocks(bytes);
                boolean config[] = new boolean[16];
                for(String block : blocks){
                    switch(modbus.parse.memoryGetBlockType(block)){
                        case 203:
                            if(memRecords.size()>0){
                                modbus.parse.memoryBlockHeader(memRecords.get(memRecords.size()-1), block);
                            }
                            break;
                        case 204:
                            memRecords.get(memRecords.size()-1).saveMeasurement(new Measurement());
                            modbus.parse.memoryBlockResult(config, memRecords.get(memRecords.size()-1).getLatstTestData().getLastMeasurement(), block);
                            if(memRecords.get(memRecords.size()-1).getLatstTestData().getMode()<0){
                                memRecords.get(memRecords.size()-1).getLatstTestData().setMode(config[15]?MODE_MANUAL:MODE_AUTO);
                                memRecords.get(memRecords.size()-1).getLatstTestData().setTimerEnabled(config[5]);
                                memRecords.get(memRecords.size()-1).getLatstTestData().setBsgEnabled(config[6]);
                                memRecords.get(memRecords.size()-1).getLatstTestData().setDateTimeFormat(DATE_FORMAT, TIME_FORMAT);
                            }
                            break;
                        case 205:
                            int timer = modbus.parse.memoryBlockCurrent(memRecords.get(memRecords.size()-1).getLatstTestData().getLastMeasurement(), block);
                            memRecords.get(memRecords.size()-1).getLatstTestData().setTimer(timer);
                            break;
                        case 206:
                            modbus.parse.memoryBlockLoop(memRecords.get(memRecords.size()-1).getLatstTestData().getLastMeasurement(), block);
                            break;
                        case 200:
                            recName = modbus.parse.memoryBlockRecordName1(block);
                            break;
                        case 201:
                            recName += modbus.parse.memoryBlockRecordName2(block);
                            break;
                        case 202:
                            recName += modbus.parse.memoryBlockRecordName3(block);
                            RecordData record = new RecordData();
                            record.setRecordName(recName);
                            record.setDeviceId(deviceInfo.getId());
                            record.setDeviceModel(deviceInfo.getModel());
                            record.setDeviceSerial(deviceInfo.getSerial());
                            record.setDeviceVersionPreffix(deviceInfo.getVersionPreffix());
                            record.setDeviceHardware(deviceInfo.getHardware());
                            record.setDeviceFirmware(deviceInfo.getFirmware());
                            record.setDateTimeFormat(DATE_FORMAT, TIME_FORMAT);
                            memRecords.add(record);
                            break;
                    }
                }
                // Counts blocks, not bytes. Reading continues until stillHasMemoryToRead is false;
                // then both end events are sent.
                downloadedMemory += blocks.length;
                notification(Changed.DL_STATUS);
                if(modbus.read.stillHasMemoryToRead()){
                    comm.addMessage(modbus.read.memoryFull());                    
                } else {                    
                    notification(Changed.DL_READY);
                    notification(Changed.DL_FINISHED);
                }           
                break;
            // Each BLOCK_ event is sent before its block is parsed, so observers get it while
            // MEM_MEASUREMENT is not yet filled. The state event at the end restores running or
            // stand-by.
            case -20: // MEMORY DATA LAST
                blocks = modbus.parse.memorySplitBlocks(bytes);
                for(String block : blocks){
                    switch(modbus.parse.memoryGetBlockType(block)){
                        case 204:
                            MEM_MEASUREMENT = new Measurement();
                            notification(Changed.BLOCK_RESULT);
                            modbus.parse.memoryBlockResult(MEM_CONFIG, MEM_MEASUREMENT, block);
                            break;
                        case 205:
                            notification(Changed.BLOCK_CURRENT);
                            modbus.parse.memoryBlockCurrent(MEM_MEASUREMENT, block);
                            break;
                        case 206:
                            notification(Changed.BLOCK_LOOP);
                            modbus.parse.memoryBlockLoop(MEM_MEASUREMENT, block);
                            break;
                    }
                }
                notification(Changed.SAVED_MEASUREMENT);
                if(STATE_RUNNING){
                    notification(Changed.TEST_RUNNING);
                } else {
                    notification(Changed.STANDY_BY);
                }
                break;
            // Reads 3 units starting two below the reported pointer, e.g. pointer 50 gives
            // memoryLast(48, 3); the reply arrives as -20.
            case 16: // RESULT MEMORY POINTER TO SAVE
                int pointer = modbus.parse.memoryPointer(bytes);
                comm.addMessage(modbus.read.memoryLast(pointer-2,3));
                break;
        }
        
    }
}
