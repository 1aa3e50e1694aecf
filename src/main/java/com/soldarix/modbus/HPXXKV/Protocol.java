/*
 * Builds Modbus request messages for an instrument's register map and decodes its hex replies into
 * measurements, settings and stored test records. The read, write and parse fields each hold an
 * inner-class instance. Read and Write pair a message id from the ID_ constants with a register
 * address and count through the inherited builders, and Parse turns the replies back into values.
 * Registers are 16-bit words carried as four hex digits, so parsers consume replies in 4-digit
 * steps, or 8 digits for two-register floats. Voltages cross the wire in hundreds of volts:
 * writers divide by 100 and parsers multiply back.
 */
package com.soldarix.modbus.HPXXKV;

import com.soldarix.DeviceInfo;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

public class Protocol extends Modbus {

    // +--------------------------------------------------------------------------------------------+
    // |                                REGISTERS FOR READ/WRITE                                    |
    // +--------------------------------------------------------------------------------------------+

    public static int ADDR_REAL_TIME = 0x0350;   // Read Real Time (Only start)
    public static int ADDR_REAL_TIME2 = 0x0351;  // Read Real Time (Testing)
    public static int ADDR_TEST_VOLTAGE = 0x0352; // Read Test Voltage
    public static int ADDR_TIME_ELAPSED = 0x0353; // Read Time Elapsed
    /**
     * Voltage, current, insulation, PI, test date, discharge voltage and SVT sit two addresses
     * apart because each spans two registers. The standalone reads of these registers request a
     * count of 2.
     */
    public static int ADDR_VOLTAGE = 0x0354; // Read Actual Voltage
    public static int ADDR_CURRENT = 0x0356; // Read Actual Current
    public static int ADDR_INSULATION = 0x0358; // Read Actual Insulation
    public static int ADDR_PI = 0x035A; // Read PI (Polarity Index)
    public static int ADDR_TEST_NUMBER = 0x035C; // Read Test Number
    public static int ADDR_TOTAL_ELAPSED = 0x035D; // Read Total Elapsed
    public static int ADDR_TEST_DATE = 0x035E; // Read Test Date
    public static int ADDR_VOLTAGE_DISCHARGE = 0x0360; // Read Voltage Discharge
    public static int ADDR_SVT = 0x0362; // Read SVT
    /**
     * Start, stop and buzzer commands all go to this one register, each as its own bit pattern
     * from the BIT_ constants.
     */
    public static int ADDR_REMOTE_CONTROL = 0x0400; // Write Remote Start/Stop
    public static int ADDR_VOLTAGE_CONTROL = 0x0401; // Write Voltage Remote Control

    /**
     * The general setup block runs from 0x2000 to 0x2005: format bits, language, three registers
     * that Parse.setup skips, then mode.
     */
    public static int ADDR_DATE_TIME_FORMAT = 0x2000; // Read/Write General setup configurations
    public static int ADDR_LANGUAGE = 0x2001; // Read/Write Language
    public static int ADDR_MODE = 0x2005; // Read/Write Mode
    /**
     * Each parameter block starts with its voltage register, followed by the registers addressed
     * by the offsets below.
     */
    public static int ADDR_MANUAL_PARAM = 0x2010; // Read/Write Manual Parameters
    public static int ADDR_AUTO_PARAM = 0x2018; // Read/Write Auto Parameters
    public static int ADDR_RAMP_PARAM = 0x2020; // Read/Write Ramp Parameters
    public static int ADDR_SVT_FINAL_VOLTS = 0x2028; // Read/Write SVT Parameters

    /**
     * Offsets from a block start match the order in which Write appends words for that block. For
     * example, auto writes volts, max amps and duration to 0x2018, 0x2019 and 0x201A; reordering
     * either side breaks the mapping.
     */
    public static int ADDR_AUTO_MAX_AMPS = ADDR_AUTO_PARAM + 1;


    public static int ADDR_AUTO_TIMER = ADDR_AUTO_PARAM + 2;
    public static int ADDR_MANUAL_MAX_AMPS = ADDR_MANUAL_PARAM + 1;
    public static int ADDR_RAMP_MAX_AMPS = ADDR_RAMP_PARAM + 1;
    public static int ADDR_RAMP_TIMER = ADDR_RAMP_PARAM + 2;
    public static int ADDR_RAMP_VOLTS_UP = ADDR_RAMP_PARAM + 3;
    public static int ADDR_RAMP_VOLTS_DOWN = ADDR_RAMP_PARAM + 4;
    public static int ADDR_SVT_MAX_AMPS = ADDR_SVT_FINAL_VOLTS + 1;
    public static int ADDR_SVT_STEP_TIME = ADDR_SVT_FINAL_VOLTS + 2;
    public static int ADDR_SVT_STEP_VOLTS = ADDR_SVT_FINAL_VOLTS + 3;

    // +--------------------------------------------------------------------------------------------+
    // |                                   MESSAGE IDS                                              |
    // +--------------------------------------------------------------------------------------------+

    public static final int ID_REAL_TIME_READ = 1;
    /**
     * Each builder below passes one of these ids along with its frame; status and statusRunning
     * share ID_REAL_TIME_READ.
     */
    public static final int ID_REAL_TIME_2_READ = 2;
    public static final int ID_STOP_WRITE = 3;
    public static final int ID_GENERAL_SETUP_READ = 4;
    public static final int ID_TEST_VOLTAGE_READ = 5;
    public static final int ID_MANUAL_PARAMS_READ = 6;
    public static final int ID_AUTO_PARAMS_READ = 7;
    public static final int ID_RAMP_PARAMS_READ = 8;
    public static final int ID_GENERAL_SETUP_WRITE = 9;
    public static final int ID_MODE_WRITE = 10;
    public static final int ID_PARAMS_MANUAL_WRITE = 11;
    public static final int ID_PARAMS_AUTO_WRITE = 12;
    public static final int ID_PARAMS_RAMP_WRITE = 13;
    public static final int ID_TEST_VOLTAGE_WRITE = 14;
    public static final int ID_TEST_NUMBER_READ = 15;
    public static final int ID_CONFIG_CHANGE_WRITE = 16;
    public static final int ID_START_WRITE = 17;
    public static final int ID_PI_READ = 18;
    public static final int ID_BUZZER_WRITE = 19;
    public static final int ID_TOTAL_ELAPSED_R = 20;
    public static final int ID_DISCHARGE_READ = 21;
    public static final int ID_TEST_DATE_READ = 22;
    public static final int ID_PARAMS_SVT_WRITE = 23;
    public static final int ID_PARAMS_SVT_READ = 24;
    public static final int ID_SVT_READ = 25;

    // +--------------------------------------------------------------------------------------------+
    // |                               MEMORY BLOCK INFORMATION                                     |
    // +--------------------------------------------------------------------------------------------+

    public static final int MEM_BLOCK_RESULT_1 = 0x00C8;
    /**
     * One-byte block type codes, the same width that memoryGetBlockType reads from the first two
     * hex digits of a memory block.
     */
    public static final int MEM_BLOCK_RESULT_2 = 0x00C9;
    public static final int MEM_BLOCK_HEADER = 0x00CA;
    public static final int MEM_BLOCK_PI = 0x00CC;
    public static final int MEM_BLOCK_SVT = 0x00CE;
    public static final int MEM_BLOCK_PASS_FAIL = 0x00D0;

    /**
     * Start, stop and buzzer each set a different single bit of a 16-character pattern, so every
     * remote-control write carries exactly one command.
     */
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000000100", 0, 16);
    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);

    /**
     * These inner-class instances are bound to this Protocol and read the enclosing class's ADDR_
     * fields, which are non-final statics shared by every instance.
     */
    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    public class Read extends Modbus.Read {

        /**
         * Reads the two status words at 0x0350 and 0x0351; Parse.statusOne and Parse.statusTwo
         * decode the first and second of them.
         */
        public Message status() {
            return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, 2);
        }

        /**
         * Reads 12 registers from 0x0350, ending at the PI pair at 0x035A–0x035B.
         * Parse.statusMeasure decodes this reply and guards each later field by the remaining
         * length.
         */
        public Message statusRunning() {
            return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, 12);
        }

        public Message testDate() {
            return buildRead(ID_TEST_DATE_READ, ADDR_TEST_DATE, 2);
        }

        public Message voltageDischarge() {
            return buildRead(ID_DISCHARGE_READ, ADDR_VOLTAGE_DISCHARGE, 2);
        }

        /**
         * Six registers cover 0x2000 to 0x2005 so that Parse.setup can reach the mode word.
         */
        public Message setup() {
            return buildRead(ID_GENERAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 6);
        }

        public Message totalElapsed() {
            return buildRead(ID_TOTAL_ELAPSED_R, ADDR_TOTAL_ELAPSED, 6);
        }

        public Message pi() {
            return buildRead(ID_PI_READ, ADDR_PI, 2);
        }

        public Message svt() {
            return buildRead(ID_SVT_READ, ADDR_SVT, 2);
        }

        /**
         * Reads the remote voltage setpoint at 0x0401, not the test voltage at 0x0352;
         * Parse.voltage scales this single word by 100.
         */
        public Message voltage() {
            return buildRead(ID_TEST_VOLTAGE_READ, ADDR_VOLTAGE_CONTROL, 1);
        }

        /**
         * Register counts here equal the number of words Write appends for the same block: 2, 3, 5
         * and 4 for manual, auto, ramp and SVT.
         */
        public Message paramsManual() {
            return buildRead(ID_MANUAL_PARAMS_READ, ADDR_MANUAL_PARAM, 2);
        }

        public Message paramsAuto() {
            return buildRead(ID_AUTO_PARAMS_READ, ADDR_AUTO_PARAM, 3);
        }

        public Message paramsRamp() {
            return buildRead(ID_RAMP_PARAMS_READ, ADDR_RAMP_PARAM, 5);
        }

        public Message paramsSVT() {
            return buildRead(ID_PARAMS_SVT_READ, ADDR_SVT_FINAL_VOLTS, 4);
        }

        public Message testNumber() {
            return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
        }

    }

    public class Write extends Modbus.Write {

        /**
         * Writes to the real-time register 0x0350 with its own message id, unlike the start, stop
         * and buzzer writes, which target 0x0400.
         */
        public Message clearConfigChanged() {
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_REAL_TIME, BIT_CONFIG_CHANGE);
        }

        public Message start() {
            return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop() {
            return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        public Message buzzer() {
            return buildWriteSingle(ID_BUZZER_WRITE, ADDR_REMOTE_CONTROL, BIT_BUZZER);
        }

        /**
         * Builds the frame text by hand instead of through buildWriteSingle: unit and function
         * take two hex digits each, then address and value take four each. For example, language 3
         * gives 01, 06, 2001, 0003, which join to 010620010003.
         */
        public Message language(int language) {
            // slave 1, function 6 (write single register)
            String req = "";
            req += MUtils.intToHex(1, 2);
            req += MUtils.intToHex(6, 2);
            req += MUtils.intToHex(ADDR_LANGUAGE, 4);
            req += MUtils.intToHex(language, 4);
            Message msg = new Message(-8, req);
            return msg;
        }

        public Message voltage(int voltage) {
            // Sent in hundreds of volts with integer division, so 5000 goes out as 50 and 5050
            // also goes out as 50; Parse.voltage turns 50 back into 5000.
            return buildWriteSingle(ID_TEST_VOLTAGE_WRITE, ADDR_VOLTAGE_CONTROL, voltage / 100);
        }

        public Message mode(int mode) {
            return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
        }

        /**
         * Packs the date/time format bits, with the buzzer flag at index 4, into one word, then
         * appends the language word. The two words fill 0x2000 and 0x2001, and Parse.setup reads
         * them back at the same bit index and offset.
         */
        public Message setup(Device device) {

            boolean[] setup = MUtils.getDateTimeFormat(
                    device.getDateFormat(),
                    device.getTimeFormat());

            setup[4] = device.isBuzzerEnabled(); // (1) buzzer ON/OFF

            String req = "";
            req += MUtils.intToHex(MUtils.bitArrayToInt(setup, 0, 16), 4);
            req += MUtils.intToHex(device.getLanguage(), 4);

            return buildWriteMultiples(ID_GENERAL_SETUP_WRITE, ADDR_DATE_TIME_FORMAT, 2, req);
        }

        /**
         * Volts are divided by 100 while amps go out as they are; the word count 2 must match the
         * number of 4-digit words appended.
         */
        public Message paramsManual(ParamManual param) {
            String req = "";
            req += MUtils.intToHex(param.getMaxVolts() / 100, 4);
            req += MUtils.intToHex(param.getMaxAmps(), 4);
            return buildWriteMultiples(ID_PARAMS_MANUAL_WRITE, ADDR_MANUAL_PARAM, 2, req);
        }

        public Message paramsAuto(ParamAuto param) {
            String req = "";
            req += MUtils.intToHex(param.getVolts() / 100, 4);
            req += MUtils.intToHex(param.getMaxAmps(), 4);
            req += MUtils.intToHex(param.getDuration(), 4);
            return buildWriteMultiples(ID_PARAMS_AUTO_WRITE, ADDR_AUTO_PARAM, 3, req);
        }

        /**
         * Word order is volts, max amps, duration, ramp-up volts and ramp-down volts, matching
         * ADDR_RAMP_PARAM plus 0 to 4; all three voltages are sent in hundreds.
         */
        public Message paramsRamp(ParamRamp param) {
            String req = "";
            req += MUtils.intToHex(param.getVolts() / 100, 4);
            req += MUtils.intToHex(param.getMaxAmps(), 4);
            req += MUtils.intToHex(param.getDuration(), 4);
            req += MUtils.intToHex(param.getRampUpVolts() / 100, 4);
            req += MUtils.intToHex(param.getRampDownVolts() / 100, 4);
            return buildWriteMultiples(ID_PARAMS_RAMP_WRITE, ADDR_RAMP_PARAM, 5, req);
        }

        /**
         * Step time is sent unscaled, while final and step voltages are sent in hundreds; the four
         * words fill 0x2028 to 0x202B.
         */
        public Message paramsSVT(ParamSVT param) {
            String req = "";
            req += MUtils.intToHex(param.getVolts() / 100, 4);
            req += MUtils.intToHex(param.getMaxAmps(), 4);
            req += MUtils.intToHex(param.getStepTime(), 4);
            req += MUtils.intToHex(param.getStepVolts() / 100, 4);
            return buildWriteMultiples(ID_PARAMS_SVT_WRITE, ADDR_SVT_FINAL_VOLTS, 4, req);
        }

    }

    public class Parse extends Modbus.Parse {

        /**
         * Besides returning the decoded version, this overwrites the static
         * Modbus.FIRMWARE_VERSION, so the last parsed reply sets the value every user of that
         * field sees.
         */
        @Override
        public int firmware(String req) {
            Modbus.FIRMWARE_VERSION = MUtils.hexToInt(
                    MUtils.cleanResponse(req));
            return Modbus.FIRMWARE_VERSION;
        }

        /**
         * Decodes the first four hex digits of the cleaned reply, the 0x0350 word, into a bit
         * array.
         */
        public boolean[] statusOne(String req) {
            StringBuilder buffer = new StringBuilder(
                    MUtils.cleanResponse(req));
            return MUtils.hexToBitArray(extractString(buffer, 4));
        }

        /**
         * Discards the first word and decodes the second one, the 0x0351 status.
         */
        public boolean[] statusTwo(String req) {
            StringBuilder buffer = new StringBuilder(
                    MUtils.cleanResponse(req));
            extractString(buffer, 4);
            String status2 = extractString(buffer, 4);
            return MUtils.hexToBitArray(status2);
        }

        /**
         * Walks the real-time reply in register order: status one, status two, test voltage
         * (skipped), elapsed, then voltage, current and insulation as 8-digit floats, then PI and
         * test number (both skipped), then total elapsed. Each field after the first three words
         * is read only if enough digits remain. A shorter reply therefore leaves later fields at
         * the Measure defaults instead of throwing.
         */
        public Measure statusMeasure(String req) {

            // The length check runs on the raw reply before cleanResponse; a shorter string yields
            // null, which callers must handle.
            if (req.length() < 48) {
                return null;
            }

            StringBuilder buffer = new StringBuilder(
                    MUtils.cleanResponse(req));

            extractString(buffer, 4);
            String status2 = extractString(buffer, 4);
            extractString(buffer, 4);

            Measure measure = new Measure();
            // Stats come from the second status word, 0x0351, stored as an integer rather than a
            // bit array.
            measure.setStats(MUtils.hexToInt(status2));

            if (buffer.length() >= 4) {
                measure.setElapsed(
                        MUtils.hexToInt(
                                extractString(buffer, 4)));
            }
            if (buffer.length() >= 8) {
                // The float is truncated to an int, so 999.7 becomes 999.
                measure.setVolts(
                        (int) MUtils.hexToFloat(
                                extractString(buffer, 8)).floatValue());
            }
            if (buffer.length() >= 8) {
                measure.setAmps(
                        MUtils.hexToFloat(
                                extractString(buffer, 8)).floatValue());
            }
            if (buffer.length() >= 8) {
                measure.setOhms(
                        MUtils.hexToFloat(
                                extractString(buffer, 8)).floatValue());
            }
            // Skipping PI and test number keeps the cursor aligned, so that total elapsed is read
            // from the correct word.
            if (buffer.length() >= 8) {
                extractString(buffer, 8);
            }
            if (buffer.length() >= 4) {
                extractString(buffer, 4);
            }
            if (buffer.length() >= 4) {
                measure.setElapsedTotal(
                        MUtils.hexToInt(
                                extractString(buffer, 4)));
            }

            return measure;

        }

        /**
         * A null device returns before the reply is touched. The first two words are required,
         * because extractString throws if either is missing; mode is set only if a sixth word is
         * present.
         */
        public void setup(Device device, String req) {

            if (device == null) {
                return;
            }

            StringBuilder buffer = new StringBuilder(
                    MUtils.cleanResponse(req));

            boolean[] stats = MUtils.hexToBitArray(extractString(buffer, 4));

            // dateFormat and timeFormat turn bits 1 to 3 into codes, and bit 4 is the buzzer flag
            // that Write.setup stores.
            device.setDateFormat(dateFormat(stats));
            device.setTimeFormat(timeFormat(stats));
            device.setLanguage(MUtils.hexToInt(extractString(buffer, 4)));
            device.setBuzzerEnabled(stats[4]);

            // skip three registers before the mode
            if (buffer.length() >= 4) {
                extractString(buffer, 4);
            }
            if (buffer.length() >= 4) {
                extractString(buffer, 4);
            }
            if (buffer.length() >= 4) {
                extractString(buffer, 4);
            }
            if (buffer.length() >= 4) {
                device.setMode(MUtils.hexToInt(extractString(buffer, 4)));
            }
        }

        /**
         * Only the first word is used, so 0x0032 gives 50 and then 5000 volts.
         */
        public int voltage(String req) {
            String voltage = MUtils.cleanResponse(req);
            voltage = voltage.substring(0, 4);
            int volts = MUtils.hexToInt(voltage) * 100;
            return volts;
        }

        /**
         * The whole cleaned reply is read as one float; narrowing to float before widening to
         * double keeps only float precision.
         */
        public double voltageDischarge(String req) {
            String voltage = MUtils.cleanResponse(req);
            return MUtils.hexToFloat(voltage).floatValue();
        }

        public double pi(String req) {
            String pi = MUtils.cleanResponse(req);
            return MUtils.hexToFloat(pi).floatValue();
        }

        public int mode(String req) {
            String mode = MUtils.cleanResponse(req);
            return MUtils.hexToInt(mode);
        }

        /**
         * Reads the words in the same order Write.paramsManual sends them and scales volts back by
         * 100, so 0x0032 then 0x0005 give 5000 and 5.
         */
        public ParamManual manualParams(String req) {
            String params = MUtils.cleanResponse(req);
            StringBuilder buffer = new StringBuilder(params);

            ParamManual variation = new ParamManual();
            variation.setMaxVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);
            variation.setMaxAmps(MUtils.hexToInt(extractString(buffer, 4)));

            return variation;
        }

        public ParamAuto autoParams(String req) {
            String params = MUtils.cleanResponse(req);
            StringBuilder buffer = new StringBuilder(params);

            ParamAuto auto = new ParamAuto();
            auto.setVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);
            auto.setMaxAmps(MUtils.hexToInt(extractString(buffer, 4)));
            auto.setDuration(MUtils.hexToInt(extractString(buffer, 4)));

            return auto;
        }

        /**
         * Ramp-up and ramp-down volts are scaled by 100 like the main voltage; a reply shorter
         * than five words throws from extractString.
         */
        public ParamRamp rampParams(String req) {
            String params = MUtils.cleanResponse(req);
            StringBuilder buffer = new StringBuilder(params);

            ParamRamp ramp = new ParamRamp();
            ramp.setVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);
            ramp.setMaxAmps(MUtils.hexToInt(extractString(buffer, 4)));
            ramp.setDuration(MUtils.hexToInt(extractString(buffer, 4)));
            ramp.setRampUpVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);
            ramp.setRampDownVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);

            return ramp;
        }

        /**
         * Mirrors Write.paramsSVT: final and step volts are multiplied by 100, while max amps and
         * step time are kept as read.
         */
        public ParamSVT svtParams(String req) {
            String params = MUtils.cleanResponse(req);
            StringBuilder buffer = new StringBuilder(params);

            ParamSVT svt = new ParamSVT();
            svt.setVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);
            svt.setMaxAmps(MUtils.hexToInt(extractString(buffer, 4)));
            svt.setStepTime(MUtils.hexToInt(extractString(buffer, 4)));
            svt.setStepVolts(MUtils.hexToInt(extractString(buffer, 4)) * 100);

            return svt;
        }

        public int testNumber(String req) {
            String testNumber = MUtils.cleanResponse(req);
            int number = MUtils.hexToInt(testNumber);
            return number;
        }

        // memory mode parser

        @Override
        public int memoryGetBlockType(String req) {
            // The block type is the first byte, two hex digits, of the cleaned reply, which gives
            // a value from 0 to 255.
            String blockId = MUtils.cleanResponse(req);
            return MUtils.hexToInt(blockId.substring(0, 2));
        }

        /**
         * Unlike live replies, memory blocks are parsed as given without cleanResponse, starting
         * at the one-byte id. The layout is id (2 digits), test number (4), date (8) and mode (2).
         */
        public TestData memoryBlockHeader(DeviceInfo info, String req) {
            TestData header = new TestData(info);
            StringBuilder buffer = new StringBuilder(req);
            extractString(buffer, 2); // block id

            String testNumber = extractString(buffer, 4);
            header.setTestNumber(MUtils.hexToInt(testNumber));

            String date = extractString(buffer, 8);
            header.setDate(MUtils.hexToDate(date));

            String mode = extractString(buffer, 2);
            header.setMode(MUtils.hexToInt(mode));

            return header;
        }

        /**
         * The layout is id, elapsed (4 digits), volts as a 3-byte integer (6 digits), then two amp
         * bytes whose reading depends on state.
         */
        public Measure memoryBlockResult_1(String req, int state) {
            Measure result = new Measure();
            StringBuilder buffer = new StringBuilder(req);
            extractString(buffer, 2); // block id

            String elapsed = extractString(buffer, 4);
            result.setElapsed(MUtils.hexToInt(elapsed));

            String volts = extractString(buffer, 6);
            result.setVolts(MUtils.hexToInt(volts));

            String amps_1 = extractString(buffer, 2);
            String amps_2 = extractString(buffer, 2);

            // For state up to 7, each byte is read as a number and the two are joined as
            // whole.fraction, then divided by 1000: 0x0C and 0x05 give 12.5, then 0.0125. Above 7,
            // the four digits form one integer divided by 1,000,000: 0x0C05 is 3077, which gives
            // 0.003077.
            if (state <= 7) {
                double amps = Double.parseDouble(MUtils.hexToInt(amps_1) + "." + MUtils.hexToInt(amps_2)) / 1000d;
                result.setAmps(amps);
            } else {
                double amps = Double.parseDouble(MUtils.hexToInt(amps_1 + "" + amps_2) + ".0") / 1000000d;
                result.setAmps(amps);
            }
            return result;
        }

        /**
         * Fills the Measure returned by memoryBlockResult_1 rather than creating a new one, so
         * both result blocks must be applied to the same object.
         */
        public void memoryBlockResult_2(String req, Measure result) {
            StringBuilder buffer = new StringBuilder(req);
            extractString(buffer, 2); // block id

            String insulation = extractString(buffer, 8); // 8 digit
            result.setOhms(MUtils.hexToFloat(insulation).floatValue());

            String status = extractString(buffer, 2); // 1 byte
            result.setStats(MUtils.hexToInt(status));
        }

        /**
         * The one-byte result goes through TestData.setTestResult, which also builds the bit array
         * that the pass/fail getters read.
         */
        public void memoryBlockPassFailResult(String req, TestData test) {
            StringBuilder buffer = new StringBuilder(req);
            extractString(buffer, 2); // block id

            String result = extractString(buffer, 2); // hex string bit array
            test.setTestResult(MUtils.hexToInt(result));

        }

        public void memoryBlockPI(String req, TestData test) {
            StringBuilder buffer = new StringBuilder(req);
            extractString(buffer, 2); // block id
            String data = extractString(buffer, 8); // float
            test.setPI(MUtils.hexToFloat(data).floatValue());
        }

        /**
         * Unlike PI, the 8 digits are decoded as an integer rather than a float.
         */
        public void memoryBlockSVT(String req, TestData test) {
            StringBuilder buffer = new StringBuilder(req);
            extractString(buffer, 2); // block id
            String data = extractString(buffer, 8);
            test.setSVT(MUtils.hexToInt(data));
        }

        // END memory mode parser

        @Override
        public int dateFormat(boolean[] bits) {

            // Bit 1 clear with bit 2 set gives 0, and bit 1 set with bit 2 clear gives 1. When
            // both bits are equal, the result falls through to 2.
            if (!bits[1] && bits[2]) {
                return 0;
            } else if (bits[1] && !bits[2]) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int timeFormat(boolean[] bits) {

            // Bit 3 alone chooses between codes 3 and 4.
            if (bits[3]) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * Removes and returns the first length characters, advancing the parse cursor.
         * StringBuilder.substring throws StringIndexOutOfBoundsException when fewer characters
         * remain, which is why optional trailing fields are guarded by length checks.
         */
        private String extractString(StringBuilder source, int length) {
            String result = source.substring(0, length);
            source.delete(0, length);
            return result;
        }
    }
}
