/*
 * Builds Modbus request messages for a tester and decodes its hex replies into settings, live
 * measurements and stored test records. Read and Write tag each request with an ID_ constant and
 * pass a register address from the ADDR_ table plus a register count or value to the builders
 * inherited from Modbus. Parse strips each reply with MUtils.cleanResponse and then walks it left
 * to right with extractString, which consumes fixed-width hex fields from a StringBuilder. Field
 * order in every parser must therefore follow the register layout. Each Protocol owns one Read,
 * Write and Parse instance, and all three share its static addresses and bit masks.
 */
package com.soldarix.modbus.DTXXKV;

import com.soldarix.DeviceInfo;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Protocol extends Modbus
{
    /**
     * Request identifiers passed as the first argument to the message builders; each read or write
     * kind has its own value, from 1 to 34.
     */
    public final static int ID_REAL_TIME_READ = 1;
    public final static int ID_REAL_TIME_2_READ = 2;
    public final static int ID_STOP_WRITE = 3;
    public final static int ID_GENERAL_SETUP_READ = 4;
    public final static int ID_GENERAL_SETUP_WRITE = 5;
    public final static int ID_MODE_READ = 6;
    public final static int ID_MODE_WRITE = 7;
    public final static int ID_TEST_NUMBER_READ = 8;
    public final static int ID_CONFIG_CHANGE_WRITE = 9;
    public final static int ID_START_WRITE = 10;
    public final static int ID_BUZZER_WRITE = 11;
    public final static int ID_TOTAL_ELAPSED_READ = 12;
    public final static int ID_GLOVE_CLASS_READ = 13;
    public final static int ID_GLOVE_CLASS_WRITE = 14;
    public final static int ID_MAX_AMP_READ = 15;
    public final static int ID_MAX_AMP_WRITE = 16;
    public final static int ID_DISCHARGE_READ = 17;
    public final static int ID_STANDARD_READ = 18;
    public final static int ID_STANDARD_WRITE = 19;
    public final static int ID_GLOVE_TEST_TIME_READ = 20;
    public final static int ID_GLOVE_TEST_TIME_WRITE = 21;
    public final static int ID_TEST_DATE_READ = 22;
    public final static int ID_SLEEVE_STANDARD_READ = 23;
    public final static int ID_SLEEVE_STANDARD_WRITE = 24;
    public final static int ID_SLEEVE_CLASS_READ = 25;
    public final static int ID_SLEEVE_CLASS_WRITE = 26;
    public final static int ID_SLEEVE_MAX_AMP_READ = 27;
    public final static int ID_SLEEVE_MAX_AMP_WRITE = 28;
    public final static int ID_SLEEVE_TEST_TIME_READ = 29;
    public final static int ID_SLEEVE_TEST_TIME_WRITE = 30;
    public final static int ID_GLOVE_PARAMS_READ = 31;
    public final static int ID_GLOVE_PARAMS_WRITE = 32;
    public final static int ID_SLEEVE_PARAMS_READ = 33;
    public final static int ID_SLEEVE_PARAMS_WRITE = 34;

    /**
     * Status block registers, read together by Read.status from ADDR_REAL_TIME. A gap of two
     * between addresses (852 to 854, 856 to 858 and so on) marks a two-register field such as the
     * test date or the float volts, amps and discharge voltage.
     */
    public static int ADDR_REAL_TIME = 848;
    public static int ADDR_REAL_TIME2 = 849;
    public static int ADDR_TOTAL_ELAPSED = 850;
    public static int ADDR_TEST_NUMBER = 851;
    public static int ADDR_TEST_DATE = 852;
    public static int ADDR_RAMP_ELAPSED = 854;
    public static int ADDR_VOLTS = 856;
    public static int ADDR_AMPS = 858;
    public static int ADDR_VOLTS_DISCHARGE = 860;

    /**
     * Setup registers. Glove settings occupy 8208 to 8211 and sleeve settings 8212 to 8215, four
     * consecutive registers each, so gloveParams and sleeveParams can read or write a whole block
     * in one request.
     */
    public static int ADDR_DATE_TIME_FORMAT = 8192;
    public static int ADDR_LANGUAGE = 8193;
    public static int ADDR_MODE = 8197;
    public static int ADDR_GLOVE_STANDARD = 8208;
    public static int ADDR_GLOVE_CLASS = 8209;
    public static int ADDR_GLOVE_MAX_AMPS = 8210;
    public static int ADDR_GLOVE_TEST_TIME = 8211;
    public static int ADDR_SLEEVE_STANDARD = 8212;
    public static int ADDR_SLEEVE_CLASS = 8213;
    public static int ADDR_SLEEVE_MAX_AMPS = 8214;
    public static int ADDR_SLEEVE_TEST_TIME = 8215;

    /**
     * Register that takes the start, stop and buzzer commands, each written as one of the BIT_
     * masks.
     */
    public static int ADDR_REMOTE_CONTROL = 1024;

    /**
     * Type codes carried in the first two hex characters of a stored memory block, the value
     * memoryGetBlockType returns.
     */
    public final static int MEM_BLOCK_HEADER = 0xCA;
    public final static int MEM_BLOCK_MEASURE = 0xCB;
    public final static int MEM_BLOCK_RESULT = 0xCC;

    public final static int RESULT_ABORTED = 1;
    public final static int RESULT_FAIL = 2;
    public final static int RESULT_PASSED = 3;
    public final static int RESULT_INVALID = 4;

    /**
     * 1e-06 is the same divisor memoryBlockMeasure applies to its amps field, turning a
     * microampere count into amperes. The amp limit runs from 5 to 500 in steps of 5, which gives
     * 100 selectable values.
     */
    public static double DEVICE_CURRENT_FACTOR = 1.e-06;
    public static int DEVICE_MIN_AMPS = 5;
    public static int DEVICE_MAX_AMPS = 500;
    public static int DEVICE_STEP_AMPS = 5;
    public static String DEVICE_CURRENT_UNIT = "\u00B5A";

    /**
     * Position of each field in the status block, in the order statusMeasure walks them: the two
     * status words, total elapsed, test number, date, ramp elapsed, reserved, then volts, amps and
     * discharge volts.
     */
    public final static int ST_STATUS_1 = 1;
    public final static int ST_STATUS_2 = 2;
    public final static int ST_TEST_ELAPSED = 3;
    public final static int ST_TEST_NUMBER = 4;
    public final static int ST_RESERVED = 8;
    public final static int ST_TEST_DATE = 6;
    public final static int ST_RAMP_ELAPSED = 7;
    public final static int ST_VOLTS = 10;
    public final static int ST_AMPS = 12;
    public final static int ST_VOLTS_DISCHARGE = 14;

    /**
     * Command masks for ADDR_REMOTE_CONTROL. Each is built from a 16-character bit string, so one
     * set bit selects one command.
     */
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000000100", 0, 16);

    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);

    /**
     * Because these are inner classes, each instance works with this Protocol's state, and
     * Parse.setup calls back into parse for the date and time formats.
     */
    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    {
        // Instance initializer that sets the inherited MAX_MEMORY field to 8192 on every Protocol,
        // before any constructor body runs.
        MAX_MEMORY = 8192;
    }

    /**
     * Read requests. Each method names the first register and how many registers to fetch, and the
     * matching Parse method reads that many fields back.
     */
    public class Read extends Modbus.Read
    {
        /**
         * The caller chooses how many status registers to fetch. statusMeasure needs the full
         * block because it rejects replies under 40 characters, while statusOne and statusTwo need
         * only the first one or two registers.
         */
        public Message status(int registersCount)
        {
            return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, registersCount);
        }

        /**
         * Two registers holding the discharge voltage, which parse.voltageDischarge decodes as one
         * float.
         */
        public Message voltageDischarge()
        {
            return buildRead(ID_DISCHARGE_READ, ADDR_VOLTS_DISCHARGE, 2);
        }

        public Message setup()
        {
            return buildRead(ID_GENERAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 2);
        }

        public Message mode()
        {
            return buildRead(ID_MODE_READ, ADDR_MODE, 1);
        }

        /**
         * Fetches standard, class, max amps and test time in one request; parse.gloveParams splits
         * the four registers into a map keyed by address.
         */
        public Message gloveParams()
        {
            return buildRead(ID_GLOVE_PARAMS_READ, ADDR_GLOVE_STANDARD, 4);
        }

        public Message sleeveParams()
        {
            return buildRead(ID_SLEEVE_PARAMS_READ, ADDR_SLEEVE_STANDARD, 4);
        }

        /**
         * The single-register reads from here on each fetch one setting and pair with a Parse
         * method that decodes one value.
         */
        public Message standard()
        {
            return buildRead(ID_STANDARD_READ, ADDR_GLOVE_STANDARD, 1);
        }

        public Message sleeveStandard()
        {
            return buildRead(ID_SLEEVE_STANDARD_READ, ADDR_SLEEVE_STANDARD, 1);
        }

        public Message gloveTestDuration()
        {
            return buildRead(ID_GLOVE_TEST_TIME_READ, ADDR_GLOVE_TEST_TIME, 1);
        }

        public Message sleeveTestDuration()
        {
            return buildRead(ID_SLEEVE_TEST_TIME_READ, ADDR_SLEEVE_TEST_TIME, 1);
        }

        public Message gloveClass()
        {
            return buildRead(ID_GLOVE_CLASS_READ, ADDR_GLOVE_CLASS, 1);
        }

        public Message sleeveClass()
        {
            return buildRead(ID_SLEEVE_CLASS_READ, ADDR_SLEEVE_CLASS, 1);
        }

        public Message ampsLim()
        {
            return buildRead(ID_MAX_AMP_READ, ADDR_GLOVE_MAX_AMPS, 1);
        }

        public Message sleeveAmpsLim()
        {
            return buildRead(ID_SLEEVE_MAX_AMP_READ, ADDR_SLEEVE_MAX_AMPS, 1);
        }

        public Message testNumber()
        {
            return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
        }

        public Message testDate()
        {
            return buildRead(ID_TEST_DATE_READ, ADDR_TEST_DATE, 2);
        }
    }

    /**
     * Write requests. Single-register settings go through buildWriteSingle, while the two-register
     * setup and the four-register parameter blocks go through buildWriteMultiples with hex data
     * concatenated in register order.
     */
    public class Write extends Modbus.Write
    {
        /**
         * Writes BIT_CONFIG_CHANGE to the status register ADDR_REAL_TIME, not to the
         * remote-control register used by start, stop and buzzer.
         */
        public Message resetConfigChanged()
        {
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_REAL_TIME, BIT_CONFIG_CHANGE);
        }

        public Message start()
        {
            return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop()
        {
            return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        public Message buzzer()
        {
            return buildWriteSingle(ID_BUZZER_WRITE, ADDR_REMOTE_CONTROL, BIT_BUZZER);
        }

        /**
         * Builds the frame by hand instead of through buildWriteSingle. It holds unit 1, Modbus
         * function 6 (write single register), the address and one 16-bit value packed from the
         * date and time format flags, each as a fixed-width hex field. The negative ID keeps the
         * message apart from the ID_ constants, which are 1 to 34.
         */
        public Message dateTimeFormat(int date, int time)
        {
            boolean[] dateTime = MUtils.getDateTimeFormat(date, time);

            return new Message(-6, MUtils.intToHex(1, 2)
                + MUtils.intToHex(6, 2)
                + MUtils.intToHex(ADDR_DATE_TIME_FORMAT, 4)
                + MUtils.intToHex(MUtils.bitArrayToInt(dateTime, 0, 16), 4));
        }

        /**
         * Uses the same hand-built function 6 frame as dateTimeFormat, writing the language value
         * to ADDR_LANGUAGE under ID -8.
         */
        public Message language(int language)
        {
            return new Message(-8, MUtils.intToHex(1, 2)
                + MUtils.intToHex(6, 2)
                + MUtils.intToHex(ADDR_LANGUAGE, 4)
                + MUtils.intToHex(language, 4));
        }

        public Message mode(int mode)
        {
            return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
        }

        /**
         * Packs the four fields in register order (standard, class, max amp, timer), each as 4 hex
         * characters, into a 16-character payload. Settings fields still at their -1 default are
         * sent unchanged.
         */
        public Message gloveParams(Settings settings)
        {
            String data = "";

            data += MUtils.intToHex(settings.standard, 4);
            data += MUtils.intToHex(settings.testClass, 4);
            data += MUtils.intToHex(settings.maxAmp, 4);
            data += MUtils.intToHex(settings.timer, 4);

            return buildWriteMultiples(ID_GLOVE_PARAMS_WRITE, ADDR_GLOVE_STANDARD, 4, data);
        }

        public Message sleeveParams(Settings settings)
        {
            String data = "";

            data += MUtils.intToHex(settings.standard, 4);
            data += MUtils.intToHex(settings.testClass, 4);
            data += MUtils.intToHex(settings.maxAmp, 4);
            data += MUtils.intToHex(settings.timer, 4);

            return buildWriteMultiples(ID_SLEEVE_PARAMS_WRITE, ADDR_SLEEVE_STANDARD, 4, data);
        }

        /**
         * Writes the date/time format flags and the language together to the two consecutive
         * registers at ADDR_DATE_TIME_FORMAT; Read.setup and Parse.setup handle the same pair.
         */
        public Message setup(int date, int time, int language)
        {
            boolean[] dateTime = MUtils.getDateTimeFormat(date, time);

            String data = "";

            data += MUtils.intToHex(MUtils.bitArrayToInt(dateTime, 0, 16), 4);
            data += MUtils.intToHex(language, 4);

            return buildWriteMultiples(ID_GENERAL_SETUP_WRITE, ADDR_DATE_TIME_FORMAT, 2, data);
        }

        public Message standard(int standard)
        {
            return buildWriteSingle(ID_STANDARD_WRITE, ADDR_GLOVE_STANDARD, standard);
        }

        public Message sleeveStandard(int standard)
        {
            return buildWriteSingle(ID_SLEEVE_STANDARD_WRITE, ADDR_SLEEVE_STANDARD, standard);
        }

        public Message gloveTestDuration(int seconds)
        {
            return buildWriteSingle(ID_GLOVE_TEST_TIME_WRITE, ADDR_GLOVE_TEST_TIME, seconds);
        }

        public Message sleeveTestDuration(int seconds)
        {
            return buildWriteSingle(ID_SLEEVE_TEST_TIME_WRITE, ADDR_SLEEVE_TEST_TIME, seconds);
        }

        public Message gloveClass(int testClass)
        {
            return buildWriteSingle(ID_GLOVE_CLASS_WRITE, ADDR_GLOVE_CLASS, testClass);
        }

        public Message sleeveClass(int testClass)
        {
            return buildWriteSingle(ID_SLEEVE_CLASS_WRITE, ADDR_SLEEVE_CLASS, testClass);
        }

        public Message ampsLim(int amps)
        {
            return buildWriteSingle(ID_MAX_AMP_WRITE, ADDR_GLOVE_MAX_AMPS, amps);
        }

        public Message sleeveAmpsLim(int amps)
        {
            return buildWriteSingle(ID_SLEEVE_MAX_AMP_WRITE, ADDR_SLEEVE_MAX_AMPS, amps);
        }
    }

    /**
     * Response decoders. Most first strip the reply with cleanResponse; the memory block parsers
     * take the block text as given, starting at its type byte.
     */
    public class Parse extends Modbus.Parse
    {
        /**
         * Stores the decoded version in the inherited FIRMWARE_VERSION field as a side effect, so
         * code that reads that field later sees the last parsed value.
         */
        @Override
        public int firmware(String response)
        {
            response = MUtils.cleanResponse(response);

            FIRMWARE_VERSION = MUtils.hexToInt(response);

            return FIRMWARE_VERSION;
        }

        /**
         * Decodes only the first 4 characters, the first status register, into bits; extractString
         * throws if the cleaned reply is shorter.
         */
        public boolean[] statusOne(String response)
        {
            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            return MUtils.hexToBitArray(extractString(s, 4));
        }

        public boolean[] statusTwo(String response)
        {
            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            extractString(s, 4); // status 1
            return MUtils.hexToBitArray(extractString(s, 4));
        }

        /**
         * The length check runs on the raw reply before cleaning, so a short reply yields null
         * instead of a partial Measure. After that, status 1 is skipped, status 2 is kept as
         * stats, and the later fields are read only while text remains. Test number, date and
         * reserved are consumed but not stored.
         */
        public Measure statusMeasure(String response)
        {
            if (response.length() < 40) return null; // force response to have full message.

            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            extractString(s, 4);
            int stats = MUtils.hexToInt(extractString(s, 4));

            Measure measure = new Measure();

            measure.setStats(stats);

            if (s.length() >= 4)
            {
                int total = MUtils.hexToInt(extractString(s, 4)); // total elapsed time

                measure.setElapsedTotal(total);
            }

            if (s.length() >= 4) extractString(s, 4); // test number
            if (s.length() >= 8) extractString(s, 8); // test date

            if (s.length() >= 4)
            {
                int elapsed = MUtils.hexToInt(extractString(s, 4)); // partial elapsed time

                measure.setElapsed(elapsed);
            }

            if (s.length() >= 4) extractString(s, 4); // reserved

            if (s.length() >= 4)
            {
                // Volts and amps each span two registers (8 characters) and are decoded as a
                // float.
                float volts = MUtils.hexToFloat(extractString(s, 8));

                measure.setVolts(volts);
            }

            if (s.length() >= 4)
            {
                float amps = MUtils.hexToFloat(extractString(s, 8));

                measure.setAmps(amps);
            }

            return measure;
        }

        /**
         * Skips the two status words and the elapsed time to reach the test number; returns -1
         * when the reply ends before that field.
         */
        public int statusTestNumber(String response)
        {
            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            extractString(s, 4); // status 1
            extractString(s, 4); // status 2
            if (s.length() >= 4) extractString(s, 4); // total elapsed time
            if (s.length() >= 4)
            {
                int testNumber = MUtils.hexToInt(extractString(s, 4)); // test number

                return testNumber;
            }

            return -1;
        }

        /**
         * Starts from the current time, so a reply too short to hold the test date returns now
         * rather than null.
         */
        public Date statusDate(String response)
        {
            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            Date date = new Date();

            extractString(s, 4); // status 1
            extractString(s, 4); // status 2
            if (s.length() >= 4) extractString(s, 4); // total elapsed time
            if (s.length() >= 4) extractString(s, 4); // test number
            if (s.length() >= 8) date = MUtils.hexToDate(extractString(s, 8)); // test date

            return date;
        }

        /**
         * Splits the first register's bits into date and time formats through this Protocol's
         * parse helpers, then stores them on the device together with the language from the second
         * register. It expects the two registers fetched by Read.setup.
         */
        public void setup(Device device, String response)
        {
            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            boolean[] dateTimeFormat = MUtils.hexToBitArray(extractString(s, 4));

            device.setDateFormat(Protocol.this.parse.dateFormat(dateTimeFormat));
            device.setTimeFormat(Protocol.this.parse.timeFormat(dateTimeFormat));
            device.setLanguage(MUtils.hexToInt(extractString(s, 4)));
        }

        /**
         * Uses only the first 4 characters and multiplies the value by 100; for example, a raw
         * 0x0019 (25) gives 2500.
         */
        public int voltage(String response)
        {
            response = MUtils.cleanResponse(response);

            return /* device volts */MUtils.hexToInt(response.substring(0, 4)) * 100;
        }

        public double voltageDischarge(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToFloat(response);
        }

        /**
         * Returns values keyed by register address, so callers look them up with
         * ADDR_GLOVE_STANDARD and the like. The extraction order must match the register order
         * read by Read.gloveParams.
         */
        public Map<Integer, Integer> gloveParams(String response)
        {
            Map<Integer, Integer> params = new HashMap<>();

            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            params.put(ADDR_GLOVE_STANDARD, MUtils.hexToInt(extractString(s, 4)));
            params.put(ADDR_GLOVE_CLASS, MUtils.hexToInt(extractString(s, 4)));
            params.put(ADDR_GLOVE_MAX_AMPS, MUtils.hexToInt(extractString(s, 4)));
            params.put(ADDR_GLOVE_TEST_TIME, MUtils.hexToInt(extractString(s, 4)));

            return params;
        }

        public Map<Integer, Integer> sleeveParams(String response)
        {
            Map<Integer, Integer> params = new HashMap<>();

            response = MUtils.cleanResponse(response);

            StringBuilder s = new StringBuilder(response);

            params.put(ADDR_SLEEVE_STANDARD, MUtils.hexToInt(extractString(s, 4)));
            params.put(ADDR_SLEEVE_CLASS, MUtils.hexToInt(extractString(s, 4)));
            params.put(ADDR_SLEEVE_MAX_AMPS, MUtils.hexToInt(extractString(s, 4)));
            params.put(ADDR_SLEEVE_TEST_TIME, MUtils.hexToInt(extractString(s, 4)));

            return params;
        }

        /**
         * The single-value parsers from here on decode the whole cleaned reply as one integer, so
         * each expects a reply holding only its register.
         */
        public int standard(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response);
        }

        public int testTimer(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response);
        }

        public int testClass(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response);
        }

        public int maxAmp(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response);
        }

        public int mode(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response);
        }

        public int testNumber(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response);
        }

        public Date testDate(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToDate(response);
        }

        /**
         * Reads the type byte from the first 2 characters; a caller can compare it with the
         * MEM_BLOCK_ codes to pick the matching block parser.
         */
        @Override
        public int memoryGetBlockType(String response)
        {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToInt(response.substring(0, 2));
        }

        /**
         * Header block layout after the 2-character type: test number (4), date (8) and class (2).
         * cleanResponse is not called, so the string must already begin at the type byte.
         */
        public TestData memoryBlockHeader(DeviceInfo deviceInfo, String response)
        {
            TestData testData = new TestData(deviceInfo);

            StringBuilder s = new StringBuilder(response);

            extractString(s, 2); // block type

            testData.setTestNumber(MUtils.hexToInt(extractString(s, 4)));
            testData.setDate(MUtils.hexToDate(extractString(s, 8)));
            testData.setGloveClass(MUtils.hexToInt(extractString(s, 2)));

            return testData;
        }

        /**
         * Measure block layout: total elapsed (4), volts (6) and amps (4). The amps integer is
         * divided by 1E06, so 250 becomes 0.00025.
         */
        public Measure memoryBlockMeasure(String response)
        {
            Measure measure = new Measure();

            StringBuilder s = new StringBuilder(response);

            extractString(s, 2); // block type

            measure.setElapsedTotal(MUtils.hexToInt(extractString(s, 4)));
            measure.setVolts(MUtils.hexToInt(extractString(s, 6)));
            measure.setAmps(MUtils.hexToInt(extractString(s, 4)) / 1E06);

            return measure;
        }

        /**
         * Returns only the result byte, so a caller can check it without filling a TestData as the
         * overload below does.
         */
        public int memoryBlockResult(String response)
        {
            StringBuilder s = new StringBuilder(response);

            extractString(s, 2); // block type

            return MUtils.hexToInt(extractString(s, 2));
        }

        /**
         * Reads result, mode and standard as consecutive 2-character fields after the type and
         * stores them on the given TestData.
         */
        public void memoryBlockResult(TestData testData, String response)
        {
            StringBuilder s = new StringBuilder(response);

            extractString(s, 2); // block type

            int result = MUtils.hexToInt(extractString(s, 2));
            int mode = MUtils.hexToInt(extractString(s, 2));
            int standard = MUtils.hexToInt(extractString(s, 2));

            testData.setTestMode(mode);
            testData.setTestResult(result);
            testData.setStandardId(standard);
        }

        /**
         * Removes and returns the first length characters, so each call moves the read position
         * forward. StringBuilder.substring throws StringIndexOutOfBoundsException when fewer
         * characters remain, which is why the optional fields are checked against s.length()
         * first.
         */
        private String extractString(StringBuilder s, int length)
        {
            String ret = s.substring(0, length);
            s.delete(0, length);

            return ret;
        }
    }
}
