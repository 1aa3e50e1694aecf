package com.soldarix.modbus.MPKXX5R;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;

/**
 * MPKXX5R Modbus protocol implementation.
 *
 *
 */
public class Protocol extends Modbus {

    // Remote control addresses
    public static int ADDR_REMOTE_CONTROL = 0x0400; // 2 bytes
    /**
     * Each address is one 16-bit register, which is 4 hex characters in a cleaned response. 4-byte
     * values span two registers.
     */
    public static int ADDR_REMOTE_CONTROL_PWM = 0x0401; // 2 bytes

    // Configuration/report addresses
    public static int ADDR_CONF_GENERAL = 0x2000; // 2 bytes
    public static int ADDR_CONF_LANGUAGE = 0x2001; // 2 bytes
    public static int ADDR_CONF_AUTO_AMP = 0x2003; // 2 bytes
    public static int ADDR_CONF_TEST_TIME = 0x2004; // 2 bytes
    /**
     * 20 characters fill 10 registers, from 0x2005 through 0x200E.
     */
    public static int ADDR_CONF_REC_NAME = 0x2005; // Max 20 chars

    // Real time inputs addresses
    public static int ADDR_RT_STATUS = 0x0350;// (Fixed) - Report the states of the device 2 bytes
    public static int ADDR_RT_ELAPSED = 0x0351;// - Report the time test(mm:ss) 2 bytes
    public static int ADDR_RT_TEST_NUM = 0x0352;// - Report the test number 2 bytes
    /**
     * Ohm starts at 0x0354, so register 0x0353 sits unused between the test number and ohm, and
     * the parsers skip it.
     */
    public static int ADDR_RT_OHM = 0x0354;// - Report the real time resistive measurement (μΩ or mΩ) - 4 bytes
    public static int ADDR_RT_AMP = 0x0356;// - Report the real time amperage measurement. - 4 bytes
    public static int ADDR_RT_CLAMP_AMP = 0x0358;// - Report the real time main line amperage when the pliers is used 4 bytes
    public static int ADDR_RT_VOLTS_NOT = 0x035A;// - Report the real time voltage level of the coil
    public static int ADDR_RT_DATE = 0x035C;// - Report the date and time 4bytes
    public static int ADDR_RT_PWM = 0x035E;// - Report the internal network pwm level 2 bytes

    // Message ids
    public static final int ID_RT_STATUS_READ = 0x01;
    public static final int ID_REMOTE_CONTROL_READ = 0x02;
    public static final int ID_CURRENT_CONTROL_READ = 0x03;
    public static final int ID_START_WRITE = 0x04;
    public static final int ID_STOP_WRITE = 0x05;
    public static final int ID_PRINT_WRITE = 0x06;
    public static final int ID_SAVE_WRITE = 0x07;
    public static final int ID_CONF_GENERAL_READ = 0x08;
    public static final int ID_CONF_GENERAL_WRITE = 0x09;
    public static final int ID_CONF_AUTO_AMP_WRITE = 0x0A;
    public static final int ID_CONF_TIMER_WRITE = 0x0B;
    public static final int ID_RECORD_NAME_WRITE = 0x0C;
    public static final int ID_RECORD_NAME_READ = 0x0D;
    public static final int ID_AUTO_PILOT_WRITE = 0x0E;
    public static final int ID_CONFIG_CHANGE_WRITE = 0x0F;
    public static final int ID_MEM_POINTER_TO_SAVE_READ = 0x10;
    public static final int ID_PWM_WRITE = 0x11;

    // Status Status (bit)
    public static final int ST_RUNNING = 0;
    public static final int ST_STARTING = 1;
    public static final int ST_WAIT = 2;
    public static final int ST_OVERRANGE = 3;
    public static final int ST_LOW_CURRENT = 4;
    public static final int ST_ADJUST_MODE = 11;
    public static final int ST_CONFIG_CHANGED = 12;
    public static final int ST_AUTO_PILOT = 13;
    public static final int ST_BLUETOOTH = 14;
    public static final int ST_USB = 15;

    // Memory block for read data from device (History)
    public static final int MEM_BLOCK_REC_NAME_1 = 200;
    public static final int MEM_BLOCK_REC_NAME_2 = 201;
    public static final int MEM_BLOCK_REC_NAME_3 = 202;
    public static final int MEM_BLOCK_HEADER = 203;
    public static final int MEM_BLOCK_RESULT = 204;
    public static final int MEM_BLOCK_CURRENT = 205;
    public static final int MEM_BLOCK_LOOP = 206;

    // Start/Stop Remote Control (bit)
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);

    // Print Remote Control (bit)
    private static final int BIT_PRINT = MUtils.bitArrayToInt(
            "0000000000000100", 0, 16);

    // Save Status Control (bit)
    private static final int BIT_SAVE = MUtils.bitArrayToInt(
            "0000000000010000", 0, 16);

    // Auto Pilon Remote Control (bit)
    private static final int BIT_AUTO_PILOT = MUtils.bitArrayToInt(
            "0000000000000000", 0, 16);

    // Bluetooth | Config changed | Auto pilon remote Control (bit)
    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt(
            "0000000000000000", 0, 16);

    /**
     * Each Protocol owns its own Read, Write and Parse instances, and they build packets through
     * this instance's Modbus methods.
     */
    public Protocol.Read read = new Read();
    public Protocol.Write write = new Protocol.Write();
    public Protocol.Parse parse = new Protocol.Parse();

    /**
     * Read protocol of MPKXX5R device.
     *
     *
     */
    public class Read extends Modbus.Read {

        /**
         * Constructs packet read status.
         *
         * @param extended true to read more information like <code>ELAPSED</code>,
         * <code>TEST_NUM</code>, <code>MEMORY_POINTER_READ</code>,...
         * @return read packet
         */
        public Message status(boolean extended) {
            // 15 registers from 0x0350 reach 0x035E, the PWM register, so the extended read covers
            // every field that Parse.pwm, testDate and testMeasurement walk over. A single
            // register returns only the status word.
            int length = extended ? 15 : 1;
            return Protocol.this.buildRead(ID_RT_STATUS_READ, ADDR_RT_STATUS, length);
        }

        /**
         * Constructs packet read name record.
         *
         * @return read packet
         */
        public Message recordName() {
            // 10 registers hold the 20-character name.
            return Protocol.this.buildRead(ID_RECORD_NAME_READ, ADDR_CONF_REC_NAME, 10);
        }

        /**
         * Constructs packet read setups of device.
         *
         * @return read packet
         */
        public Message setup() {
            // 15 registers from 0x2000 cover the mode word, language, one unused register, auto
            // amp, test time and the 10 name registers, which is the layout Parse.setup expects.
            return Protocol.this.buildRead(ID_CONF_GENERAL_READ, ADDR_CONF_GENERAL, 15);
        }

        /**
         * Constructs packet read memory pointer to save.
         *
         * @return read packet
         */
        public Message memoryPointerToSave() {
            return Protocol.this.buildRead(ID_MEM_POINTER_TO_SAVE_READ, ADDR_MEMORY_POINTER, 1);
        }
    }

    /**
     * Write protocol of MPKXX5R device.
     *
     *
     */
    public class Write extends Modbus.Write {

        /**
         * Constructs packet write Start command.
         *
         * @return write packet
         */
        public Message start() {
            // Start, stop, print and save all write a single mask to the same remote control
            // register.
            return Protocol.this.buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        /**
         * Constructs packet write Stop command.
         *
         * @return write packet
         */
        public Message stop() {
            return Protocol.this.buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        /**
         * Constructs packet write Print command.
         *
         * @return write packet
         */
        public Message print() {
            return Protocol.this.buildWriteSingle(ID_PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT);
        }

        /**
         * Constructs packet write Save command.
         *
         * @return write packet
         */
        public Message save() {
            return Protocol.this.buildWriteSingle(ID_SAVE_WRITE, ADDR_REMOTE_CONTROL, BIT_SAVE);
        }

        /**
         * Constructs packet write PWM command.
         *
         * @param value PWM value, clamped to range 0 to 950
         * @return write packet
         */
        public Message pwm(int value) {

            // The value is clamped to 0..950 before sending, so 1200 goes out as 950 and -5 as 0.
            if (value > 950) {
                value = 950;
            }

            if (value < 0) {
                value = 0;
            }

            return Protocol.this.buildWriteSingle(ID_PWM_WRITE, ADDR_REMOTE_CONTROL_PWM, value);
        }

        /**
         * Constructs packet write configurations in device.
         *
         * @param mode status mode to config (this statuses are byte length two)
         * @param language language number
         * @return write packet
         */
        public Message setup(boolean[] mode, int language) {

            // Bit 5 is flipped in the caller's array itself, matching the inverted timer bit (0
            // means enabled) read by Parse.setup. Passing the same array again sends the flag
            // flipped back. mode needs at least 16 entries.
            mode[5] ^= true;
            // The mode word and language become 4 hex characters each, filling the 2 registers
            // 0x2000 and 0x2001.
            String message = "" + MUtils.intToHex(MUtils.bitArrayToInt(mode, 0, 16), 4); // mode status
            message += MUtils.intToHex(language, 4); // language

            return Protocol.this.buildWriteMultiples(ID_CONF_GENERAL_WRITE, ADDR_CONF_GENERAL, 2, message);
        }

        /**
         * Constructs packet write configurations auto amp.
         *
         * @param autoAmp auto amp value (two bytes)
         * @return wirte packet
         */
        public Message autoAmp(int autoAmp) {
            return Protocol.this.buildWriteSingle(ID_CONF_AUTO_AMP_WRITE, ADDR_CONF_AUTO_AMP, autoAmp);
        }

        /**
         * Constructs packet write configurations auto time command.
         *
         * @param timer time value
         * @return wirte packet
         */
        public Message timer(int timer) {
            return Protocol.this.buildWriteSingle(ID_CONF_TIMER_WRITE, ADDR_CONF_TEST_TIME, timer);
        }

        /**
         * Constructs packet write record name to MPKXX5R.
         *
         * @param recName the text used as test name
         */
        public Message recordName(String recName) {

            // recName must not be null. Names longer than 20 characters are truncated.
            if (recName.length() > 20) {
                recName = recName.substring(0, 20);
            }

            String message = MUtils.stringToHex(recName);
            int length = message.length();

            // Pads with '0' up to 40 hex characters, the 10 registers written; a hex string
            // already 40 or longer gets no padding.
            for (int i = length; i < 40; i++) {
                message += "0";
            }

            return Protocol.this.buildWriteMultiples(ID_RECORD_NAME_WRITE, ADDR_CONF_REC_NAME, 10, message);
        }

        /**
         * Clear internal flag STATUS_CONFIG_CHANGED.
         */
        public Message clearConfigChanged() {
            return Protocol.this.buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_RT_STATUS, BIT_CONFIG_CHANGE);
        }
    }

    /**
     * It holds all the information contained in the responses that the device returns when
     * requesting data
     *
     *
     */
    public class Parse extends Modbus.Parse {

        /**
         * Gets the status chars of MPKXX5R parsed as boolean array.
         *
         * @param message BSG response to read
         * @return STATUS response converted.
         */
        public boolean[] status(String message) {

            // Only the first register is decoded; array indexes follow the ST_ constants.
            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));
            String statusHex = MUtils.extractString(sBuilder, 4);

            return MUtils.hexToBitArray(statusHex);
        }

        /**
         * Read PWM from MPKXX5R.
         *
         * @param message response
         * @return PWM value
         */
        public int pwm(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // Skipping four one-register fields and five two-register fields (56 hex characters,
            // 14 registers) lands on 0x035E. The response must therefore come from the extended
            // status read.
            MUtils.extractString(sBuilder, 4); // status
            MUtils.extractString(sBuilder, 4); // elapsed
            MUtils.extractString(sBuilder, 4); // test number
            MUtils.extractString(sBuilder, 4); // unused register
            MUtils.extractString(sBuilder, 8); // OHM
            MUtils.extractString(sBuilder, 8); // AMP
            MUtils.extractString(sBuilder, 8); // CLAMP AMP
            MUtils.extractString(sBuilder, 8); // VOLTS
            MUtils.extractString(sBuilder, 8); // DATE TIME

            return MUtils.hexToInt(MUtils.extractString(sBuilder, 4)); // PWM
        }

        /**
         * Read test number from MPKXX5R.
         *
         * @param message response
         * @return test number
         */
        public int testNumber(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // The first two registers are skipped, so the value comes from the third, 0x0352.
            MUtils.extractString(sBuilder, 4); // status
            MUtils.extractString(sBuilder, 4); // elapsed
            return MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
        }

        /**
         * Read test date from MPKXX5R.
         *
         * @param message response
         * @return date test
         */
        public Date testDate(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // 48 hex characters (12 registers) are skipped to reach the date at 0x035C.
            MUtils.extractString(sBuilder, 4); // status
            MUtils.extractString(sBuilder, 4); // elapsed
            MUtils.extractString(sBuilder, 4); // test number
            MUtils.extractString(sBuilder, 4); // unused register
            MUtils.extractString(sBuilder, 8); // OHM
            MUtils.extractString(sBuilder, 8); // AMP
            MUtils.extractString(sBuilder, 8); // CLAMP AMP
            MUtils.extractString(sBuilder, 8); // VOLTS

            return Protocol.this.parse.date(MUtils.extractString(sBuilder, 8));
        }

        /**
         * Read measurements form MPKXX5R broadcasted.
         *
         * @return readed <code>Measurement</code>
         */
        public Measurement testMeasurement(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // 1st byte HEX -----------------------------------------------------------------------
            String statusHex = MUtils.extractString(sBuilder, 4);
            boolean[] status = MUtils.hexToBitArray(statusHex);

            // 2nd byte HEX -----------------------------------------------------------------------
            int elapsed = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));

            MUtils.extractString(sBuilder, 4); // test number
            MUtils.extractString(sBuilder, 4); // unused register

            // reads ohm ------------------------------------------------------
            double ohm = (double) MUtils.hexToFloat(MUtils.extractString(sBuilder, 8));

            // appraise a amp --------------------------------------------
            double amp = (double) MUtils.hexToFloat(MUtils.extractString(sBuilder, 8));

            // appraise a clamp amp -------------------------------------------
            double clampAmp = (double) MUtils.hexToFloat(MUtils.extractString(sBuilder, 8));
            // Wait takes priority over over range, which takes priority over low current. The
            // resulting codes 1, 2 and 4 are the ones FormatData.getStringStatus translates; with
            // none of the three bits set the code stays 0.
            int status2 = ST_RUNNING;

            if (status[Protocol.ST_WAIT]) {
                status2 = 1;
            } else if (status[Protocol.ST_OVERRANGE]) {
                status2 = 2;
            } else if (status[Protocol.ST_LOW_CURRENT]) {
                status2 = 4;
            }

            return new Measurement(elapsed, ohm, amp, clampAmp, status2);
        }

        // History data parses
        public String memoryBlockRecordName1(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // Each memory block's payload follows one leading byte, which is discarded.
            MUtils.extractString(sBuilder, 2); // first byte
            // 14 hex characters are 7 name bytes; block 3 carries only 6.
            String name = MUtils.extractString(sBuilder, 14); // Record name
            return MUtils.hexToString(name);

        }

        public String memoryBlockRecordName2(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            MUtils.extractString(sBuilder, 2); // first byte
            String name = MUtils.extractString(sBuilder, 14); // Record name
            return MUtils.hexToString(name);

        }

        public String memoryBlockRecordName3(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            MUtils.extractString(sBuilder, 2); // first byte
            String name = MUtils.extractString(sBuilder, 12); // Record name
            return MUtils.hexToString(name);

        }

        public void memoryBlockHeader(RecordData testData, String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            MUtils.extractString(sBuilder, 2); // first byte
            int testNumber = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
            Date date = MUtils.hexToDate(MUtils.extractString(sBuilder, 8));

            testData.newTestData(testNumber);
            testData.setDate(date);

        }

        public void memoryBlockResult(boolean[] statusData, Measurement newTest, String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            MUtils.extractString(sBuilder, 2); // first byte
            boolean[] status = MUtils.hexToBitArray(MUtils.extractString(sBuilder, 4));

            // 1st byte HEX
            statusData[0] = status[0];
            statusData[1] = status[1];
            statusData[2] = status[2];
            statusData[3] = status[3];
            statusData[4] = status[4];
            statusData[5] = !status[5];
            statusData[6] = status[6];
            statusData[7] = status[7];

            // 2nd byte HEX
            statusData[8] = status[8];
            statusData[9] = status[9];
            statusData[10] = status[10];
            statusData[11] = status[11];
            statusData[12] = status[12];
            statusData[13] = status[13];
            statusData[14] = status[14];
            statusData[15] = status[15];

            // With bit 6 clear (the BSG flag in Parse.setup), clamp amp is set to -1.
            if (!status[6]) {
                newTest.setClampAmp(-1);
            }

            double auxOHM = (double) MUtils.hexToFloat(MUtils.extractString(sBuilder, 8));
            newTest.setOhm(auxOHM);

            // A single status byte is stored as read, without the remapping done in
            // testMeasurement, so getOhmString shows the number only when this byte is 0.
            int auxStatus = MUtils.hexToInt(MUtils.extractString(sBuilder, 2));
            newTest.setStatus(auxStatus);
        }

        // BSG Current Record data parses
        public int memoryBlockCurrent(Measurement currentTest, String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            MUtils.extractString(sBuilder, 2); // first byte
            // This status byte is returned to the caller and is not stored in currentTest.
            int status = MUtils.hexToInt(MUtils.extractString(sBuilder, 2));
            int elapsed = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
            double auxAMP = (double) MUtils.hexToFloat(MUtils.extractString(sBuilder, 8));

            currentTest.setElapsed(elapsed);
            currentTest.setAmp(auxAMP);

            return status;
        }

        // BSG Loop Record data parses
        public void memoryBlockLoop(Measurement dataLoop, String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            MUtils.extractString(sBuilder, 2); // first byte
            // Only clamp amp is updated; the other fields of dataLoop are left untouched.
            double auxCLAMP = (double) MUtils.hexToFloat(MUtils.extractString(sBuilder, 8));
            dataLoop.setClampAmp(auxCLAMP);

        }

        /**
         * Read BSG configurations.
         *
         *
         * @param deviceSetup data setup to set parsed values
         * @param message response to parse
         */
        public void setup(DeviceOld deviceSetup, String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // Mode status (byte bit)
            String statusHex = MUtils.extractString(sBuilder, 4);
            boolean[] status = MUtils.hexToBitArray(statusHex);

            // Mode status
            deviceSetup.setAutoSave(status[0]); // 0 - Save Automatically
            deviceSetup.setDateFormat(dateFormat(status)); // Date Format
            deviceSetup.setTimeFormat(timeFormat(status)); // Time Format
            deviceSetup.setCoolerAuto(status[4]); // 4 - Auto Cooler
            deviceSetup.setTimer(!status[5]); // 5 - Timer 0=Yes 1=No
            deviceSetup.setBSG(status[6]); // 6 - BSG
            deviceSetup.setMode(status[15] ? 1 : 0); // 15 - Mode

            // Language -------------------------------------------------
            int auxLanguage = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
            deviceSetup.setLanguage(auxLanguage);

            // Register 0x2002 is read past and its value discarded, keeping auto amp aligned at
            // 0x2003.
            MUtils.hexToInt(MUtils.extractString(sBuilder, 4)); // unused

            // Auto Amp
            deviceSetup.setConfAmp(MUtils.hexToInt(MUtils.extractString(sBuilder, 4)));

            // Test time -----------------------------------------------
            deviceSetup.setConfTimer(MUtils.hexToInt(MUtils.extractString(sBuilder, 4)));

            // Record Name
            String message2 = MUtils.extractString(sBuilder, 40);
            // 40 hex characters are the 10 name registers. trim() removes characters up to U+0020
            // at both ends, which includes NUL padding.
            message2 = MUtils.hexToString(message2);
            deviceSetup.setRecordName(message2.trim());

        }

        /**
         * Read BSG configurations.
         *
         * @param deviceSetup data setup to set parsed values
         * @param message response to parse
         */
        public void setup(Device deviceSetup, String message) {

            // Same register layout as the DeviceOld overload; any change to the map has to be made
            // in both.
            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // Mode status (byte bit)
            String statusHex = MUtils.extractString(sBuilder, 4);
            boolean[] status = MUtils.hexToBitArray(statusHex);

            // Mode status
            deviceSetup.setAutoSaveEnabled(status[0]); // 0 - Save Automatically
            deviceSetup.setDateFormat(dateFormat(status)); // Date Format
            deviceSetup.setTimeFormat(timeFormat(status)); // Time Format
            deviceSetup.setCoolerAutoEnabled(status[4]); // 4 - Auto Cooler
            deviceSetup.setTimerEnabled(!status[5]); // 5 - Timer 0=Yes 1=No
            deviceSetup.setBSGEnabled(status[6]); // 6 - BSG
            deviceSetup.setMode(status[15] ? 1 : 0); // 15 - Mode

            // Language -------------------------------------------------
            int auxLanguage = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
            deviceSetup.setLanguage(auxLanguage);

            MUtils.hexToInt(MUtils.extractString(sBuilder, 4)); // unused

            // Auto Amp -------------------------------------------------
            deviceSetup.setConfAmp(MUtils.hexToInt(MUtils.extractString(sBuilder, 4)));

            // Test time -----------------------------------------------
            deviceSetup.setConfTimer(MUtils.hexToInt(MUtils.extractString(sBuilder, 4)));

            // Record Name
            String message2 = MUtils.extractString(sBuilder, 40);
            message2 = MUtils.hexToString(message2);
            deviceSetup.setRecordName(message2.trim());

        }

        /**
         * Read name of PKMXX5R.
         *
         * @param message response to read
         * @return read record name
         */
        public String recordName(String message) {

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(message));

            // The response must start at 0x2005 data, as returned by Read.recordName, with no mode
            // registers ahead of it.
            String auxRecName = MUtils.extractString(sBuilder, 40);
            auxRecName = MUtils.hexToString(auxRecName);

            return auxRecName.trim();

        }

    }

}
