/*
 * Builds Modbus request messages from fixed register addresses and message IDs, and decodes the
 * hex replies into values and objects. Read and Write are inner classes, so they share the
 * enclosing instance. Most of their methods hand an ID, start register and count or value to the
 * inherited buildRead, buildWriteSingle or buildWriteMultiples helpers; two writes assemble the
 * request text themselves. Parse cleans a reply and then consumes fixed-width hex fields from its
 * front in order, filling Measurement, parameter objects, TestData or a Device. Voltages travel in
 * hundreds: writes divide by 100 and parses multiply by 100, and each parameter group is written
 * and read back field for field in the same order.
 */
package com.soldarix.modbus.HP60KV;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;

@SuppressWarnings("unused")
public class Protocol extends Modbus {

    /* Adresses */
    public static int ADDR_REAL_TIME = 0x0350;
    public static int ADDR_REAL_TIME2 = 0x0351;
    public static int ADDR_TEST_VOLTAGE = 0x0352;
    public static int ADDR_TIME_ELAPSED = 0x0353;
    public static int ADDR_VOLTAGE = 0x0354;
    public static int ADDR_CURRENT = 0x0356;
    public static int ADDR_INSULATION = 0x0358;
    public static int ADDR_PI = 0x035A;
    public static int ADDR_TEST_NUMBER = 0x035C;
    public static int ADDR_TEST_DATE = 0x035E;
    public static int ADDR_TOTAL_ELAPSED = 0x035D;
    public static int ADDR_VOLTAGE_DISCHARGE = 0x0360;
    public static int ADDR_SVT = 0x0362;


    /**
     * Start, stop and buzzer are all written to this one register, each with its own value from
     * the BIT_* constants below.
     */
    public static int ADDR_REMOTE_CONTROL = 0x0400;
    public static int ADDR_VOLTAGE_CONTROL = 0x0401;

    //General settings
    public static int ADDR_DATE_TIME_FORMAT = 0x2000;
    public static int ADDR_LANGUAGE = 0x2001;
    public static int ADDR_MODE = 0x2005;

    //Params manual
    public static int ADDR_MANUAL_PARAM= 0x2010;
    public static int ADDR_MANUAL_MAX_AMPS = 0x2011;

    //Params auto
    public static int ADDR_AUTO_PARAM = 0x2018;
    public static int ADDR_AUTO_MAX_AMPS = 0x2019;
    public static int ADDR_AUTO_TIMER = 0x201A;

    //Params ramp
    public static int ADDR_RAMP_PARAM = 0x2020;
    public static int ADDR_RAMP_MAX_AMPS = 0x2021;
    public static int ADDR_RAMP_TIMER = 0x2022;
    public static int ADDR_RAMP_VOLTS_UP = 0x2023;
    public static int ADDR_RAMP_VOLTS_DOWN = 0x2024;

    //Params SVT
    public static int ADDR_SVT_FINAL_VOLTS = 0x2028;
    public static int ADDR_SVT_MAX_AMPS = 0x2029;
    public static int ADDR_SVT_STEP_TIME = 0x202A;
    public static int ADDR_SVT_STEP_VOLTS = 0x202B;

    /**
     * Message IDs handed to the build helpers with each request; every value from 0x01 to 0x18 is
     * used exactly once, though not in declaration order (ID_PI_READ is 0x12).
     */
    public static final int ID_REAL_TIME_READ = 0x01;
    public static final int ID_REAL_TIME_2_READ = 0x02;
    public static final int ID_STOP_WRITE = 0x03;
    public static final int ID_GENERAL_SETUP_READ = 0x04;
    public static final int ID_TEST_VOLTAGE_READ = 0x05;
    public static final int ID_MANUAL_PARAMS_READ = 0x06;
    public static final int ID_AUTO_PARAMS_READ = 0x07;
    public static final int ID_RAMP_PARAMS_READ = 0x08;
    public static final int ID_GENERAL_SETUP_WRITE = 0x09;
    public static final int ID_MODE_WRITE = 0x0A;
    public static final int ID_PARAMS_MANUAL_WRITE = 0x0B;
    public static final int ID_PARAMS_AUTO_WRITE = 0x0C;
    public static final int ID_PARAMS_RAMP_WRITE = 0x0D;
    public static final int ID_TEST_VOLTAGE_WRITE = 0x0E;
    public static final int ID_TEST_NUMBER_READ = 0x0F;
    public static final int ID_CONFIG_CHANGE_WRITE = 0x10;
    public static final int ID_START_WRITE = 0x11;
    public static final int ID_BUZZER_WRITE = 0x13;
    public static final int ID_TOTAL_ELAPSED_R = 0x14;
    public static final int ID_DISCHARGE_READ = 0x15;
    public static final int ID_PI_READ = 0x12;
    public static final int ID_PARAMS_SVT_WRITE = 0x16;
    public static final int ID_PARAMS_SVT_READ = 0x17;
    public static final int ID_SVT_READ = 0x18;

    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);
    /**
     * Each remote-control value is built from a 16-character bit string with one bit set, at a
     * different position for start, stop and buzzer.
     */
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000000100", 0, 16);

    /* Microsd Read/Write Memory */
    public static final int MEM_BLOCK_RESULT_1 = 0xC8;
    public static final int MEM_BLOCK_RESULT_2 = 0xC9;
    public static final int MEM_BLOCK_HEADER = 0xCA;
    public static final int MEM_BLOCK_PI = 0xCC;
    public static final int MEM_BLOCK_SVT = 0xCE;
    public static final int MEM_BLOCK_PASS_FAIL = 0xD0;

    /* Offsets */
    public static final int ST_STATUS_1 = 0x01;
    public static final int ST_STATUS_2 = 0x02;
    public static final int ST_VOLTAGE_SETUP = 0x03;
    public static final int ST_TEST_ELAPSED = 0x04;
    public static final int ST_VOLTAGE = 0x06;
    public static final int ST_CURRENT = 0x08;
    public static final int ST_RESISTANCE = 0x0A;
    public static final int ST_PI = 0x0C;

    /**
     * One Read, Write and Parse per Protocol; as inner-class instances they act on this Protocol's
     * inherited state.
     */
    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    public Protocol() {
        // Replaces the inherited MAX_MEMORY limit with 0x2000 for this protocol.
        MAX_MEMORY = 0x2000;
    }

    /**
     * Each method pairs one ID constant with a start register and a register count and passes them
     * to buildRead; nothing here changes state.
     */
    public class Read extends Modbus.Read {

        /**
         * The length is passed through unchecked; Parse.statusMeasurement tolerates a short reply
         * only after its first three fields.
         */
        public Message status(int length) {
            return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, length);
        }

        /**
         * Six registers, not the two Write.setup writes, so the reply runs from 0x2000 to 0x2005
         * and its sixth field is the ADDR_MODE register that Parse.setup reads as the operation
         * mode.
         */
        public Message setup() {
            return buildRead(ID_GENERAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 6);
        }

        public Message totalElapsed() {
            return buildRead(ID_TOTAL_ELAPSED_R, ADDR_TOTAL_ELAPSED, 6);
        }

        public Message voltage() {
            return buildRead(ID_TEST_VOLTAGE_READ, ADDR_TEST_VOLTAGE, 1);
        }

        public Message voltageDischarge() {
            return buildRead(ID_DISCHARGE_READ, ADDR_VOLTAGE_DISCHARGE, 2);
        }

        public Message pi() {
            return buildRead(ID_PI_READ, ADDR_PI, 2);
        }

        public Message svt() {
            return buildRead(ID_SVT_READ, ADDR_SVT, 2);
        }

        /**
         * Parameter groups sit in consecutive registers, and the count equals the number of
         * fields, e.g. ramp reads 5 registers from 0x2020 to 0x2024; Write and Parse handle the
         * fields in the same order.
         */
        public Message manualParams() {
            return buildRead(ID_MANUAL_PARAMS_READ, ADDR_MANUAL_PARAM, 2);
        }

        public Message autoParams() {
            return buildRead(ID_AUTO_PARAMS_READ, ADDR_AUTO_PARAM, 3);
        }

        public Message rampParams() {
            return buildRead(ID_RAMP_PARAMS_READ, ADDR_RAMP_PARAM, 5);
        }

        public Message svtParams() {
            return buildRead(ID_PARAMS_SVT_READ, ADDR_SVT_FINAL_VOLTS, 4);
        }

        public Message testNumber() {
            return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
        }
    }

    /**
     * Single-register writes go through buildWriteSingle, and whole parameter groups through
     * buildWriteMultiples with a count equal to the number of 4-character values appended.
     */
    public class Write extends Modbus.Write {

        public Message resetConfigChanged() {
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
         * Builds the request text directly rather than through a helper: two 2-character fields,
         * the 4-character register address, then the 16-bit format word from
         * MUtils.getDateTimeFormat. It is tagged with ID -6, a value not among the ID_* constants.
         */
        public Message dateTimeFormat(int dateFormat, int timeFormat) {
            boolean[] bytes = MUtils.getDateTimeFormat(dateFormat, timeFormat);

            String content = MUtils.intToHex(1, 2);
            content += MUtils.intToHex(6, 2);
            content += MUtils.intToHex(ADDR_DATE_TIME_FORMAT, 4);
            content += MUtils.intToHex(MUtils.bitArrayToInt(bytes, 0, 16), 4);

            return new Message(-6, content);
        }

        /**
         * Same hand-built layout as dateTimeFormat, but the value is the language code as given,
         * tagged -8.
         */
        public Message language(int language) {
            String content = MUtils.intToHex(1, 2);
            content += MUtils.intToHex(6, 2);
            content += MUtils.intToHex(ADDR_LANGUAGE, 4);
            content += MUtils.intToHex(language, 4);
            return new Message(-8, content);
        }

        /**
         * The register holds volts in hundreds and integer division truncates, so 2500 and 2550
         * are both sent as 25 and read back by Parse.voltage as 2500.
         */
        public Message voltage(int voltage) {
            return buildWriteSingle(ID_TEST_VOLTAGE_WRITE, ADDR_VOLTAGE_CONTROL, voltage / 100);
        }

        public Message mode(int mode) {
            return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
        }

        /**
         * Writes two registers from 0x2000: the format word, with index 4 of the bit array
         * overwritten by the buzzer flag, then the language. Parse.setup reads the buzzer from the
         * same index 4, so both sides must change together.
         */
        public Message setup(Device device) {
            boolean[] bytes = MUtils.getDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
            bytes[4] = device.getBuzzerStatus();

            String values = "";
            values += MUtils.intToHex(MUtils.bitArrayToInt(bytes, 0, 16), 4);
            values += MUtils.intToHex(device.getLanguage(), 4);

            return buildWriteMultiples(ID_GENERAL_SETUP_WRITE, ADDR_DATE_TIME_FORMAT, 2, values);
        }

        /**
         * Field order must match Parse.manualParams: max voltage in hundreds, then max current
         * unscaled.
         */
        public Message paramsManual(Device device) {
            String values = "";
            values += MUtils.intToHex((device.getParamManual().getMaxVoltage()) / 100, 4);
            values += MUtils.intToHex(device.getParamManual().getMaxCurrent(), 4);

            return buildWriteMultiples(ID_PARAMS_MANUAL_WRITE, ADDR_MANUAL_PARAM, 2, values);
        }

        /**
         * Three values for 0x2018 to 0x201A: voltage / 100, max current, duration; e.g. 3000 is
         * sent as 30.
         */
        public Message paramsAuto(Device device) {
            String values = "";
            values += MUtils.intToHex(device.getParamAuto().getVoltage() / 100, 4);
            values += MUtils.intToHex(device.getParamAuto().getMaxCurrent(), 4);
            values += MUtils.intToHex(device.getParamAuto().getDuration(), 4);

            return buildWriteMultiples(ID_PARAMS_AUTO_WRITE, ADDR_AUTO_PARAM, 3, values);
        }

        /**
         * Five values for 0x2020 to 0x2024; the target, ramp-up and ramp-down voltages are divided
         * by 100, while current and duration go unscaled.
         */
        public Message paramsRamp(Device device) {
            String values = "";
            values += MUtils.intToHex(device.getParamRamp().getVoltage() / 100, 4);
            values += MUtils.intToHex(device.getParamRamp().getMaxCurrent(), 4);
            values += MUtils.intToHex(device.getParamRamp().getDuration(), 4);
            values += MUtils.intToHex(device.getParamRamp().getRampUpVoltage() / 100, 4);
            values += MUtils.intToHex(device.getParamRamp().getRampDownVoltage() / 100, 4);

            return buildWriteMultiples(ID_PARAMS_RAMP_WRITE, ADDR_RAMP_PARAM, 5, values);
        }

        /**
         * Four values for 0x2028 to 0x202B in the order Parse.svtParams reads them: final volts /
         * 100, max current, step time, step volts / 100.
         */
        public Message paramsSVT(Device device) {
            String values = "";
            values += MUtils.intToHex(device.getParamSVT().getFinalVolts() / 100, 4);
            values += MUtils.intToHex(device.getParamSVT().getMaxCurrent(), 4);
            values += MUtils.intToHex(device.getParamSVT().getStepTime(), 4);
            values += MUtils.intToHex(device.getParamSVT().getStepVolts() / 100, 4);

            return buildWriteMultiples(ID_PARAMS_SVT_WRITE, ADDR_SVT_FINAL_VOLTS, 4, values);
        }

    }

    /**
     * Live-reply methods first pass the text through MUtils.cleanResponse; the memoryBlock*
     * decoders take their content as given, so it must already start at the block's leading field.
     */
    public class Parse extends Modbus.Parse {

        /**
         * Stores the decoded value in the inherited FIRMWARE_VERSION field as well as returning
         * it, so it stays on the Protocol after the call.
         */
        @Override
        public int firmware(String reference) {
            reference = MUtils.cleanResponse(reference);
            FIRMWARE_VERSION = MUtils.hexToInt(reference);
            return FIRMWARE_VERSION;
        }

        /**
         * Only the first 4 characters are decoded; anything after them is ignored.
         */
        public boolean[] statusOne(String content) {
            StringBuilder bytes = new StringBuilder(MUtils.cleanResponse(content));
            String status1 = extractString(bytes, 4);
            return MUtils.hexToBitArray(status1);
        }

        /**
         * Skips the first 4-character field and decodes the second as bits.
         */
        public boolean[] statusTwo(String content) {
            StringBuilder bytes = new StringBuilder(MUtils.cleanResponse(content));
            extractString(bytes, 4); // Nothing on status1
            String status2 = extractString(bytes, 4);
            return MUtils.hexToBitArray(status2);
        }

        /**
         * Layout: three leading 4-character fields, of which only the second is kept as stats;
         * then elapsed (4), voltage, current and resistance (8 each), an 8- and a 4-character
         * field skipped, and total elapsed (4), 56 characters in all. The first three reads are
         * unguarded, so fewer than 12 characters throws; after that each field is read only if
         * enough text remains, so a 12-character reply yields a Measurement with just stats set.
         */
        public Measurement statusMeasurement(String content) {
            StringBuilder bytes = new StringBuilder(MUtils.cleanResponse(content));
            extractString(bytes, 4); // Nothing on status1
            int stats = MUtils.hexToInt(extractString(bytes, 4));
            extractString(bytes, 4); // Nothing on status2

            Measurement measurement = new Measurement();
            if (bytes.length() >= 4) measurement.setElapsed(MUtils.hexToInt(extractString(bytes, 4)));
            // The int cast drops the fraction: 230.7 becomes 230.
            if (bytes.length() >= 8) measurement.setVoltage((int) MUtils.hexToFloat(extractString(bytes, 8)).floatValue());
            if (bytes.length() >= 8) measurement.setCurrent(MUtils.hexToFloat(extractString(bytes, 8)));
            if (bytes.length() >= 8) measurement.setResistance(MUtils.hexToFloat(extractString(bytes, 8)));
            if (bytes.length() >= 8) extractString(bytes, 8);
            if (bytes.length() >= 4) extractString(bytes, 4);
            if (bytes.length() >= 4) measurement.setElapsedTotal(MUtils.hexToInt(extractString(bytes, 4)));

            // Set last, from the value read before the optional fields.
            measurement.setStats(stats);
            return measurement;
        }

        /**
         * Fills the given Device from up to six fields: format word, language, three skipped
         * fields, then operation mode. Only the first two fields are required; fewer than 8
         * characters throws.
         */
        public void setup(Device device, String content) {
            StringBuilder bytes = new StringBuilder(MUtils.cleanResponse(content));
            boolean[] dateTimeFormat = MUtils.hexToBitArray(extractString(bytes, 4));
            if (device == null) device = new Device();
            device.setDateFormat(dateFormat(dateTimeFormat));
            device.setTimeFormat(timeFormat(dateTimeFormat));
            device.setLanguage(MUtils.hexToInt(extractString(bytes, 4)));
            // The buzzer flag shares the format word at bit index 4, matching Write.setup.
            device.setBuzzerStatus(dateTimeFormat[4]);
            // These three fields are read past without use, so the mode comes from the sixth
            // field.
            if (bytes.length() >= 4) extractString(bytes, 4);
            if (bytes.length() >= 4) extractString(bytes, 4);
            if (bytes.length() >= 4) extractString(bytes, 4);
            if (bytes.length() >= 4) device.setOperationMode(MUtils.hexToInt(extractString(bytes, 4)));
        }

        /**
         * Reads only the first register and multiplies by 100, the inverse of Write.voltage:
         * 0x0019 (25) becomes 2500.
         */
        public int voltage(String content) {
            content = MUtils.cleanResponse(content);
            return MUtils.hexToInt(content.substring(0, 4)) * 100;
        }

        /**
         * The whole cleaned reply is decoded as one float; pi and svt below work the same way.
         */
        public double voltageDischarge(String content) {
            content = MUtils.cleanResponse(content);
            return MUtils.hexToFloat(content);
        }

        public double pi(String content) {
            content = MUtils.cleanResponse(content);
            return MUtils.hexToFloat(content);
        }

        public double svt(String content) {
            content = MUtils.cleanResponse(content);
            return MUtils.hexToFloat(content);
        }

        /**
         * The whole cleaned reply is decoded as one integer, with no width limit.
         */
        public int mode(String content) {
            content = MUtils.cleanResponse(content);
            return MUtils.hexToInt(content);
        }

        /**
         * Inverse of Write.paramsManual: the first field times 100, the second as is; 0x001E then
         * 0x0005 give max voltage 3000 and max current 5.
         */
        public ParamManual manualParams(String content) {
            StringBuilder values = new StringBuilder(MUtils.cleanResponse(content));
            ParamManual param = new ParamManual();
            param.setMaxVoltage(MUtils.hexToInt(extractString(values, 4)) * 100);
            param.setMaxCurrent(MUtils.hexToInt(extractString(values, 4)));
            return param;
        }

        /**
         * Same order as Write.paramsAuto; only the voltage is scaled back by 100.
         */
        public ParamAuto autoParams(String content) {
            StringBuilder values = new StringBuilder(MUtils.cleanResponse(content));
            ParamAuto param = new ParamAuto();
            param.setVoltage(MUtils.hexToInt(extractString(values, 4)) * 100);
            param.setMaxCurrent(MUtils.hexToInt(extractString(values, 4)));
            param.setDuration(MUtils.hexToInt(extractString(values, 4)));
            return param;
        }

        /**
         * Five fields in Write.paramsRamp order, with the first, fourth and fifth multiplied by
         * 100.
         */
        public ParamRamp rampParams(String content) {
            StringBuilder values = new StringBuilder(MUtils.cleanResponse(content));
            ParamRamp param = new ParamRamp();
            param.setVoltage(MUtils.hexToInt(extractString(values, 4)) * 100);
            param.setMaxCurrent(MUtils.hexToInt(extractString(values, 4)));
            param.setDuration(MUtils.hexToInt(extractString(values, 4)));
            param.setRampUpVoltage(MUtils.hexToInt(extractString(values, 4)) * 100);
            param.setRampDownVoltage(MUtils.hexToInt(extractString(values, 4)) * 100);
            return param;
        }

        /**
         * Four fields in Write.paramsSVT order; final volts and step volts are multiplied by 100.
         */
        public ParamSVT svtParams(String content) {
            StringBuilder values = new StringBuilder(MUtils.cleanResponse(content));
            ParamSVT param = new ParamSVT();
            param.setFinalVolts(MUtils.hexToInt(extractString(values, 4)) * 100);
            param.setMaxCurrent(MUtils.hexToInt(extractString(values, 4)));
            param.setStepTime(MUtils.hexToInt(extractString(values, 4)));
            param.setStepVolts(MUtils.hexToInt(extractString(values, 4)) * 100);
            return param;
        }

        public int testNumber(String content) {
            content = MUtils.cleanResponse(content);
            return MUtils.hexToInt(content);
        }

        /**
         * Only the first two hex characters, one byte, decide the type, which can be compared with
         * the MEM_BLOCK_* codes; the rest of the block is ignored here.
         */
        @Override
        public int memoryGetBlockType(String reference) {
            reference = MUtils.cleanResponse(reference);
            reference = reference.substring(0, 2);
            return MUtils.hexToInt(reference);
        }

        /**
         * Block layout: a 2-character leading field skipped, test number (4), date (8, decoded by
         * MUtils.hexToDate), mode (2).
         */
        public TestData memoryBlockHeader(String content) {
            TestData data = new TestData("", "");
            StringBuilder values = new StringBuilder(content);
            extractString(values, 2); //Nothing here
            int testNumber = MUtils.hexToInt(extractString(values, 4));
            data.setTestNumber(testNumber);
            Date date = MUtils.hexToDate(extractString(values, 8));
            data.setDate(date);
            int mode = MUtils.hexToInt(extractString(values, 2));
            data.setMode(mode);
            return data;
        }

        /**
         * Decodes elapsed (4 characters), voltage (6 characters), and two 1-byte current fields;
         * nickname chooses how those two bytes become a current.
         */
        public Measurement memoryBlockResult_1(String content, int nickname) {
            Measurement measurement = new Measurement();

            StringBuilder result = new StringBuilder(content);
            extractString(result, 2); //Nothing here

            int elapsed = MUtils.hexToInt(extractString(result, 4));
            measurement.setElapsed(elapsed);

            int voltage = MUtils.hexToInt(extractString(result, 6));
            measurement.setVoltage(voltage);

            String currentInt = extractString(result, 2);
            String currentFloat = extractString(result, 2);

            // Up to 7, the bytes are whole and fractional parts joined by a point and divided by
            // 1000: 0x0C and 0x05 give 12.5, so 0.0125. Above 7, they form one 16-bit integer
            // divided by 1,000,000: 0x0C05 is 3077, so 0.003077.
            if (nickname <= 7) {
                String current = MUtils.hexToInt(currentInt) + "." + MUtils.hexToInt(currentFloat);
                measurement.setCurrent(Double.parseDouble(current) / 1000);
            } else {
                String current = MUtils.hexToInt(currentInt + currentFloat) + ".0";
                measurement.setCurrent(Double.parseDouble(current) / 1000000);
            }

            return measurement;
        }

        /**
         * Completes a Measurement passed in, such as one from memoryBlockResult_1, setting only
         * resistance (8 characters as a float) and stats (2 characters).
         */
        public void memoryBlockResult_2(String content, Measurement measurement) {
            StringBuilder result = new StringBuilder(content);
            extractString(result, 2); //Nothing here

            float resistance = MUtils.hexToFloat(extractString(result, 8));
            measurement.setResistance(resistance);

            int stats = MUtils.hexToInt(extractString(result, 2));
            measurement.setStats(stats);
        }

        /**
         * The byte after the skipped leading field is the test result code.
         */
        public void memoryBlockPassFailResult(String content, TestData data) {
            StringBuilder result = new StringBuilder(content);
            extractString(result, 2); //Nothing here

            int testResult = MUtils.hexToInt(extractString(result, 2));
            data.setTestResult(testResult);
        }

        /**
         * PI and SVT blocks share this layout: a skipped leading byte, then an 8-character float.
         */
        public void memoryBlockPI(String content, TestData data) {
            StringBuilder result = new StringBuilder(content);
            extractString(result, 2); //Nothing here

            float piValue = MUtils.hexToFloat(extractString(result, 8));
            data.setPI(piValue);
        }

        public void memoryBlockSVT(String content, TestData data) {
            StringBuilder result = new StringBuilder(content);
            extractString(result, 2); //Nothing here

            float svtValue = MUtils.hexToFloat(extractString(result, 8));
            data.setSVT(svtValue);
        }

        /**
         * Bits 1 and 2 select the format: bit 1 clear and bit 2 set gives 0, bit 1 set and bit 2
         * clear gives 1, and both set or both clear fall through to 2.
         */
        @Override
        public int dateFormat(boolean[] configDateTimeFormat) {
            int dateFormat = 2;
            if (!configDateTimeFormat[1] && configDateTimeFormat[2]) dateFormat = 0;
            if (configDateTimeFormat[1] && !configDateTimeFormat[2]) dateFormat = 1;
            return dateFormat;
        }

        /**
         * Bit 3 set gives 3, otherwise 4; no other value comes out.
         */
        @Override
        public int timeFormat(boolean[] configDateTimeFormat) {
            int timeFormat = 4;
            if (configDateTimeFormat[3]) timeFormat = 3;
            return timeFormat;
        }

        /**
         * Consumes the next field from the front of the builder, so successive calls walk the
         * reply in order; a builder shorter than length makes substring throw
         * StringIndexOutOfBoundsException before anything is deleted.
         */
        private String extractString(StringBuilder content, int length) {
            String result = content.substring(0, length);
            content.delete(0, length);
            return result;
        }

    }

}
