/*
 * Describes a device spoken to over Modbus: register addresses, request ids, record codes, and
 * three inner helpers that the constructor creates on each instance. Read and Write build request
 * Messages through the inherited builders, each tagged with an id. Parse takes the hex text of a
 * reply, strips it with MUtils.cleanResponse, then consumes fixed-width hex fields from the front,
 * so the order of extractString calls must follow the register order on the device. Readers and
 * parsers that belong together, such as setup, gloveParams and the status reads, must agree on the
 * register count.
 */
package com.soldarix.modbus.DT70KV;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Protocol extends Modbus {

    // --------------------------------------------------------------
    // memory block
    // --------------------------------------------------------------
    public static final int MEM_BLOCK_HEADER = 202;
    /**
     * Record type codes 202, 203 and 204, in the same form that memoryGetBlockType reads from the
     * first two hex digits of a record.
     */
    public static final int MEM_BLOCK_MEASURE = MEM_BLOCK_HEADER + 1;
    public static final int MEM_BLOCK_RESULT = MEM_BLOCK_HEADER + 2;

    // --------------------------------------------------------------
    // status structure
    // --------------------------------------------------------------
    public static final int ST_STATUS_1 = 1;
    public static final int ST_STATUS_2 = 2;
    public static final int ST_TEST_ELAPSED = 3;
    public static final int ST_TEST_NUMBER = 4;
    public static final int ST_RAMP_ELAPSED = 7;
    public static final int ST_TEST_DATE = 6;
    public static final int ST_RESERVED = 8;
    public static final int ST_VOLTS = 10;
    public static final int ST_AMPS = 12;
    public static final int ST_VOLTS_DISCHARGE = 14;

    // --------------------------------------------------------------
    // result
    // --------------------------------------------------------------
    public static final int RESULT_ABORTED = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_PASSED = 3;
    public static final int RESULT_INVALID = 4;

    // --------------------------------------------------------------
    // read
    // --------------------------------------------------------------
    public static final int ID_REAL_TIME_READ = 1;
    public static final int ID_REAL_TIME_2_READ = 2;
    public static final int ID_GENERAL_SETUP_READ = 4;
    public static final int ID_TEST_NUMBER_READ = 8;
    public static final int ID_MODE_READ = 6;
    public static final int ID_TOTAL_ELAPSED_READ = 12;
    public static final int ID_DISCHARGE_READ = 17;
    public static final int ID_GLOVE_STANDARD_READ = 18;
    public static final int ID_GLOVE_TEST_TIME_READ = 20;
    public static final int ID_GLOVE_CLASS_READ = 13;
    public static final int ID_GLOVE_MAX_AMP_READ = 15;
    public static final int ID_GLOVE_PARAMS_READ = 30;
    public static final int ID_SLEEVE_STANDARD_READ = 22;
    public static final int ID_SLEEVE_TEST_TIME_READ = 24;
    public static final int ID_SLEEVE_CLASS_READ = 26;
    public static final int ID_SLEEVE_MAX_AMP_READ = 28;
    public static final int ID_SLEEVE_PARAMS_READ = 32;


    // --------------------------------------------------------------
    // write
    // --------------------------------------------------------------
    public static final int ID_CONFIG_CHANGE_WRITE = 9;
    public static final int ID_GENERAL_SETUP_WRITE = 5;
    public static final int ID_START_WRITE = 10;
    public static final int ID_STOP_WRITE = 3;
    public static final int ID_MODE_WRITE = 7;
    public static final int ID_GLOVE_STANDARD_WRITE = 19;
    public static final int ID_GLOVE_TEST_TIME_WRITE = 21;
    public static final int ID_GLOVE_CLASS_WRITE = 14;
    public static final int ID_GLOVE_MAX_AMP_WRITE = 16;
    public static final int ID_GLOVE_PARAMS_WRITE = 31;
    public static final int ID_SLEEVE_STANDARD_WRITE = 23;
    public static final int ID_SLEEVE_TEST_TIME_WRITE = 25;
    public static final int ID_SLEEVE_CLASS_WRITE = 27;
    public static final int ID_SLEEVE_MAX_AMP_WRITE = 29;
    public static final int ID_SLEEVE_PARAMS_WRITE = 33;
    public static final int ID_BUZZER_WRITE = 11;

    // --------------------------------------------------------------
    // Addresses
    // --------------------------------------------------------------
    public static int ADDR_VOLTS = 856;
    public static int ADDR_AMPS = 858;
    public static int ADDR_VOLTS_DISCHARGE = 860;
    public static int ADDR_LANGUAGE = 8193;
    /**
     * ADDR_DATE_TIME_FORMAT (0x2000) and ADDR_LANGUAGE are adjacent, so Write.setup can write both
     * in one two-register block.
     */
    public static int ADDR_DATE_TIME_FORMAT = 8192;
    public static int ADDR_MODE = 0x2005;
    public static int ADDR_RAMP_ELAPSED = 854;
    public static int ADDR_TOTAL_ELAPSED = 850;
    public static int ADDR_REAL_TIME = 0x0350;
    public static int ADDR_REAL_TIME2 = 0x0351;
    public static int ADDR_TEST_NUMBER = 851;
    public static int ADDR_TEST_DATE = 852;

    /**
     * Glove registers 8208 to 8211 and sleeve registers 8212 to 8215 hold standard, class, max
     * amps and test time in that order; the multi-register reads and writes below rely on that
     * order.
     */
    public static int ADDR_GLOVE_STANDARD = 8208;
    public static int ADDR_GLOVE_CLASS = 8209;
    public static int ADDR_GLOVE_MAX_AMPS = 8210;
    public static int ADDR_GLOVE_TEST_TIME = 8211;

    public static int ADDR_SLEEVE_STANDARD = 8212;
    public static int ADDR_SLEEVE_CLASS = 8213;
    public static int ADDR_SLEEVE_MAX_AMPS = 8214;
    public static int ADDR_SLEEVE_TEST_TIME = 8215;

    public static int ADDR_REMOTE_CONTROL = 0x0400;

    // --------------------------------------------------------------
    // command bits
    // --------------------------------------------------------------
    private final static int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private final static int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000000100", 0, 16);
    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);

    /**
     * FormatData.amps prints "> DEVICE_MAX_AMPS" for any current above this value, read at call
     * time.
     */
    public static int DEVICE_MAX_AMPS = 500;
    public static int DEVICE_MIN_AMPS = 5;
    public static int DEVICE_STEP_AMPS = 5;

    public static String DEVICE_CURRENT_UNIT = "µA";
    public static double DEVICE_CURRENT_FACTOR = 1e-6;

    /**
     * Inner non-static classes, so they need this Protocol instance; the constructor creates all
     * three.
     */
    public Protocol.Read read;
    public Protocol.Write write;
    public Protocol.Parse parse;

    public Protocol() {
        super();
        this.read = new Read();
        this.write = new Write();
        this.parse = new Parse();
        // Runs after super(), so this value replaces any MAX_MEMORY the base constructor sets.
        MAX_MEMORY = 8192;
    }

    public class Read extends Modbus.Read {

        /**
         * Reads statusStructureSize registers from 848. A size of 14 reaches the end of the
         * discharge float at 861 and gives Parse.statusMeasurement every field; 1 is enough for
         * statusOne and 2 for statusTwo.
         */
        public Message status(int statusStructureSize) {
            return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, statusStructureSize);
        }

        public Message voltageDischarge() {
            // Two registers because the discharge voltage is one 32-bit float, decoded by
            // Parse.voltageDischarge.
            return buildRead(ID_DISCHARGE_READ, ADDR_VOLTS_DISCHARGE, 2);
        }

        public Message setup() {
            // Reads the format word and the language word in one request, the layout Parse.setup
            // expects.
            return buildRead(ID_GENERAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 2);
        }

        public Message mode() {
            return buildRead(ID_MODE_READ, ADDR_MODE, 1);
        }

        public Message gloveParams() {
            // Four registers in one read, decoded in order by Parse.gloveParams.
            return buildRead(ID_GLOVE_PARAMS_READ, ADDR_GLOVE_STANDARD, 4);
        }

        public Message sleeveParams() {
            return buildRead(ID_SLEEVE_PARAMS_READ, ADDR_SLEEVE_STANDARD, 4);
        }

        public Message gloveStandard() {
            return buildRead(ID_GLOVE_STANDARD_READ, ADDR_GLOVE_STANDARD, 1);
        }

        public Message gloveTestDuration() {
            return buildRead(ID_GLOVE_TEST_TIME_READ, ADDR_GLOVE_TEST_TIME, 1);
        }

        public Message gloveClass() {
            return buildRead(ID_GLOVE_CLASS_READ, ADDR_GLOVE_CLASS, 1);
        }

        public Message gloveMaxAmp() {
            return buildRead(ID_GLOVE_MAX_AMP_READ, ADDR_GLOVE_MAX_AMPS, 1);
        }

        public Message testNumber() {
            return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
        }

    }

    public class Write extends Modbus.Write {
        public Message resetConfigChanged() {
            // Writes the config-change pattern, which has no bit set, to the first status register
            // ADDR_REAL_TIME rather than to ADDR_REMOTE_CONTROL.
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_REAL_TIME, BIT_CONFIG_CHANGE);
        }

        public Message start() {
            // Start, stop and buzzer each write one single-bit value to ADDR_REMOTE_CONTROL,
            // 0x0400.
            return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop() {
            return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        public Message buzzer() {
            return buildWriteSingle(ID_BUZZER_WRITE, ADDR_REMOTE_CONTROL, BIT_BUZZER);
        }

        public Message dateTimeFormat(int date_format, int time_format) {
            // Builds the frame by hand instead of through buildWriteSingle. It holds unit 1,
            // Modbus function 6 (write single register), the address as 4 hex digits and the
            // 16-bit format word as 4 more. The id is -6, outside the 1 to 33 range of the id
            // constants.
            boolean[] bb = MUtils.getDateTimeFormat(date_format, time_format);

            return new Message(-6,
                    MUtils.intToHex(1, 2) +
                            MUtils.intToHex(6, 2) +
                            MUtils.intToHex(ADDR_DATE_TIME_FORMAT, 4) +
                            MUtils.intToHex(MUtils.bitArrayToInt(bb, 0, 16), 4));
        }

        public Message language(int lang) {
            // Same hand-built write-single frame as dateTimeFormat, under id -8, carrying the
            // language number as a 4-hex-digit value at ADDR_LANGUAGE.
            return new Message(-8,
                    MUtils.intToHex(1, 2) +
                            MUtils.intToHex(6, 2) +
                            MUtils.intToHex(ADDR_LANGUAGE, 4) +
                            MUtils.intToHex(lang, 4));
        }

        public Message mode(int mode) {
            return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
        }

        public Message setup(Device d) {
            // The format word and the language are concatenated as two 4-digit values and written
            // starting at 8192, so the language lands in 8193; the value string length must match
            // the count of 2.
            boolean[] bb = MUtils.getDateTimeFormat(d.getDateFormat(), d.getTimeFormat());

            String values = "";
            values += MUtils.intToHex(MUtils.bitArrayToInt(bb, 0, 16), 4);
            values += MUtils.intToHex(d.getLanguage(), 4);

            return buildWriteMultiples(ID_GENERAL_SETUP_WRITE, ADDR_DATE_TIME_FORMAT, 2, values);
        }

        public Message gloveParams(Settings s) {
            String values = "";
            // Appended in register order (standard, class, max amps, timer), so each lands at 8208
            // to 8211; all four fields are sent, including any still at the -1 default of
            // Settings.
            values += MUtils.intToHex(s.standard, 4);
            values += MUtils.intToHex(s.testClass, 4);
            values += MUtils.intToHex(s.maxAmp, 4);
            values += MUtils.intToHex(s.timer, 4);

            return buildWriteMultiples(ID_GLOVE_PARAMS_WRITE, ADDR_GLOVE_STANDARD, 4, values);
        }

        public Message sleeveParams(Settings s) {
            String values = "";
            // Same order as gloveParams, landing at 8212 to 8215.
            values += MUtils.intToHex(s.standard, 4);
            values += MUtils.intToHex(s.testClass, 4);
            values += MUtils.intToHex(s.maxAmp, 4);
            values += MUtils.intToHex(s.timer, 4);

            return buildWriteMultiples(ID_SLEEVE_PARAMS_WRITE, ADDR_SLEEVE_STANDARD, 4, values);
        }

        public Message standard(int value) {
            // Writes the glove standard register only; the sleeve registers are written only
            // through sleeveParams.
            return buildWriteSingle(ID_GLOVE_STANDARD_WRITE, ADDR_GLOVE_STANDARD, value);
        }

        public Message gloveTestDuration(int duration) {
            return buildWriteSingle(ID_GLOVE_TEST_TIME_WRITE, ADDR_GLOVE_TEST_TIME, duration);
        }

        public Message gloveClass(int value) {
            return buildWriteSingle(ID_GLOVE_CLASS_WRITE, ADDR_GLOVE_CLASS, value);
        }

        public Message maxAmp(int value) {
            // Targets the glove max-amps register, 8210, only.
            return buildWriteSingle(ID_GLOVE_MAX_AMP_WRITE, ADDR_GLOVE_MAX_AMPS, value);
        }

    }

    public class Parse extends Modbus.Parse {
        @Override
        public int firmware(String data) {
            // Also stores the value in the shared static Modbus.FIRMWARE_VERSION, so every
            // instance sees the last version parsed.
            Modbus.FIRMWARE_VERSION = MUtils.hexToInt(MUtils.cleanResponse(data));
            return Modbus.FIRMWARE_VERSION;
        }

        public boolean[] statusOne(String data) {
            // The first 4 hex digits are status word 1; a reply with fewer than 4 throws
            // StringIndexOutOfBoundsException from extractString.
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            return MUtils.hexToBitArray(this.extractString(sb, 4));
        }

        public boolean[] statusTwo(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // Status word 1 is consumed and dropped so that the next 4 digits are status word 2.
            extractString(sb, 4); // status 1
            return MUtils.hexToBitArray(this.extractString(sb, 4));
        }

        public Measurement statusMeasurement(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            extractString(sb, 4); // status 1
            extractString(sb, 4); // status 2

            Measurement m = new Measurement();
            // Each later field is read only if enough digits remain, so a shorter status read
            // leaves the rest at zero; with size 3, for example, only total elapsed is set.
            // Skipped fields must still be consumed to keep the offsets aligned.
            if (sb.length() >= 4) m.setElapsedTotal(MUtils.hexToInt(extractString(sb, 4))); // total test elapsed
            if (sb.length() >= 4) extractString(sb, 4); // test number
            if (sb.length() >= 8) extractString(sb, 8); // test date
            if (sb.length() >= 4) m.setElapsed(MUtils.hexToInt(extractString(sb, 4))); // ramp elapsed
            if (sb.length() >= 4) extractString(sb, 4); // reserved
            // Volts and live current are 8 hex digits each, two registers decoded as floats.
            if (sb.length() >= 8) m.setVolt(MUtils.hexToFloat(extractString(sb, 8))); // volts
            if (sb.length() >= 8) m.setAmpRT(MUtils.hexToFloat(extractString(sb, 8))); // amps
            if (sb.length() >= 8) extractString(sb, 8); // discharge volt

            return m;
        }

        public Date statusMeasurementDate(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // Falls back to the current time when the reply ends before the 8 date digits.
            Date d = new Date();

            extractString(sb, 4); // status 1
            extractString(sb, 4); // status 2
            if (sb.length() >= 4) extractString(sb, 4); // total test elapsed
            if (sb.length() >= 4) extractString(sb, 4); // test number
            if (sb.length() >= 8) d = MUtils.hexToDate(extractString(sb, 8)); // test date
            return d;
        }

        public void setup(Device d, String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));

            // The first word holds the date and time format bits, decoded from one bit array; the
            // second is the language, matching what Write.setup sends.
            boolean[] bb = MUtils.hexToBitArray(this.extractString(sb, 4));
            if (d == null) {
                d = new Device();
            }
            d.setDateFormat(dateFormat(bb)); // date and time format
            d.setTimeFormat(timeFormat(bb)); // date and time format

            d.setLanguage(MUtils.hexToInt(this.extractString(sb, 4))); // language
        }

        public int voltage(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // Only the first 4 digits are used; 1000 / 10 is integer 100, so register 0x0078 = 120
            // becomes 12000, which FormatData.volts(int) shows as "12.0 kV".
            int volt = MUtils.hexToInt(sb.substring(0, 4));
            volt = volt * (1000 / 10);
            return volt;
        }

        public double voltageDischarge(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // The whole cleaned reply, 8 hex digits from Read.voltageDischarge, is read as one
            // float.
            return MUtils.hexToFloat(sb.toString());
        }

        public Map<Integer, Integer> gloveParams(String data) {
            Map<Integer, Integer> m = new HashMap<>();
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // Keys are the register addresses, filled in the order the four registers arrive.
            m.put(ADDR_GLOVE_STANDARD, MUtils.hexToInt(extractString(sb, 4)));
            m.put(ADDR_GLOVE_CLASS, MUtils.hexToInt(extractString(sb, 4)));
            m.put(ADDR_GLOVE_MAX_AMPS, MUtils.hexToInt(extractString(sb, 4)));
            m.put(ADDR_GLOVE_TEST_TIME, MUtils.hexToInt(extractString(sb, 4)));
            return m;
        }

        public Map<Integer, Integer> sleeveParams(String data) {
            Map<Integer, Integer> m = new HashMap<>();
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            m.put(ADDR_SLEEVE_STANDARD, MUtils.hexToInt(extractString(sb, 4)));
            m.put(ADDR_SLEEVE_CLASS, MUtils.hexToInt(extractString(sb, 4)));
            m.put(ADDR_SLEEVE_MAX_AMPS, MUtils.hexToInt(extractString(sb, 4)));
            m.put(ADDR_SLEEVE_TEST_TIME, MUtils.hexToInt(extractString(sb, 4)));
            return m;
        }

        public int standard(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // Single-register replies such as this one and the ones below are decoded from the
            // whole cleaned string.
            return MUtils.hexToInt(sb.toString());
        }

        public int gloveTestDuration(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            return MUtils.hexToInt(sb.toString());
        }

        public int gloveClass(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            return MUtils.hexToInt(sb.toString());
        }

        public int maxAmp(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            return MUtils.hexToInt(sb.toString());
        }

        public int mode(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            return MUtils.hexToInt(sb.toString());
        }

        public int testNumber(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            return MUtils.hexToInt(sb.toString());
        }

        @Override
        public int memoryGetBlockType(String data) {
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(data));
            // The type is the first 2 hex digits; unlike the memoryBlock methods, this one cleans
            // the reply first.
            int type = MUtils.hexToInt(sb.substring(0, 2));
            return type;
        }

        public TestData memoryBlockHeader(String record) {
            // A header record is 16 hex digits: type 2, test number 4, date 8, glove class 2.
            TestData td = new TestData(null, "", "");
            StringBuilder sb = new StringBuilder(record);
            extractString(sb, 2);
            td.setTestNumber(MUtils.hexToInt(extractString(sb, 4)));
            td.setDate(MUtils.hexToDate(extractString(sb, 8)));
            td.setGloveClass(MUtils.hexToInt(extractString(sb, 2)));
            return td;
        }

        public Measurement memoryBlockMeasure(String record) {
            Measurement m = new Measurement();
            StringBuilder sb = new StringBuilder(record);
            extractString(sb, 2);
            // After the 2-digit type come total elapsed in 4 digits, voltage as a 6-digit integer
            // and current as a 4-digit integer.
            m.setElapsedTotal(MUtils.hexToInt(extractString(sb, 4)));
            m.setVolt(MUtils.hexToInt(extractString(sb, 6)));
            m.setAmp(MUtils.hexToInt(extractString(sb, 4)));

            return m;
        }

        public int memoryBlockResult(String record) {
            StringBuilder sb = new StringBuilder(record);
            extractString(sb, 2);
            // Skips the 2-digit type and returns the next 2 digits as the result code.
            return MUtils.hexToInt(extractString(sb, 2));
        }

        private String extractString(StringBuilder sb, int length) {
            // Consumes length characters from the front of sb and returns them; every parser
            // depends on this moving cursor, and fewer remaining characters throw
            // StringIndexOutOfBoundsException.
            String response = sb.substring(0, length);
            sb.delete(0, length);
            return response;
        }
    }

}
