/*
 * Builds Modbus request messages for a resistance-measuring instrument and decodes its hex replies
 * into Device, Measurement and TestData objects. Register addresses and request IDs are constants.
 * The Read and Write inner classes pair an ID with a start address and either a register count or
 * a value. The Parse inner class strips most replies with MUtils.cleanResponse and then consumes
 * them left to right in fixed-width hex fields through extractString. Setup and status layouts
 * depend on the static Modbus.FIRMWARE_VERSION, so Parse.firmware should run before setup, status
 * or memory data is handled. Parse.firmware also raises the static TEMP_MAX, which is shared by
 * every instance.
 */
package com.soldarix.modbus.MPK257;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;

public class Protocol extends Modbus {

    // Addresses
    protected static int ADDR_REAL_TIME = 0x0350;
    protected static int ADDR_BATTERY_LEVEL = 0x0351;
    protected static int ADDR_TIME_ELAPSED = 0x0352;
    protected static int ADDR_TEST_NUMBER = 0x0353;
    protected static int ADDR_RESISTANCE = 0x0354;
    protected static int ADDR_REMOTE_CONTROL = 0x0400;
    protected static int ADDR_CURRENT_CONTROL = 0x0401;
    protected static int ADDR_PWM = 0x035E;
    /**
     * Setup registers 0x2000 to 0x2002 are contiguous, so Read.setup fetches all three with one
     * read and Write.setup writes the first two together.
     */
    protected static int ADDR_DATE_TIME_FORMAT = 0x2000;
    protected static int ADDR_LANGUAGE = 0x2001;
    protected static int ADDR_CURRENT_RANGE = 0x2002;
    /**
     * Equals ADDR_AUTO_DETAILS plus 2, the register where the auto current follows the
     * two-register alpha float, so the 256 requests reach only current and duration.
     */
    protected static int ADDR_AUTO_DETAILS_256 = 0x2008;
    protected static int ADDR_AUTO_DETAILS = 0x2006;
    /**
     * Base of the per-range adjust factor registers; Read.adjustFactor adds the range index to it.
     */
    protected static int ADDR_ADJUST_FACTOR = 0x0100;

    // Memory block types
    public static final int MEM_BLOCK_HEADER = 0xCB;
    /**
     * The type byte at the head of each stored memory block is returned by
     * Parse.memoryGetBlockType and skipped by each memoryBlock parser.
     */
    public static final int MEM_BLOCK_RESULT = 0xCC;
    public static final int MEM_BLOCK_CURRENT = 0xCD;
    public static final int MEM_BLOCK_TEMPERATURE = 0xCE;

    // Test Parameters
    public static int MAX_PRINT_QUEUE = 30;
    /**
     * Upper temperature limit; Parse.firmware raises this static to 150 when the firmware is at
     * least FIRMWARE_AUTO_MODE.
     */
    public static int TEMP_MAX = 70;

    public static final int TEMP_CELCIUS = 0;
    public static final int TEMP_FAHRENHEIT = 1;
    /**
     * Below FIRMWARE_AUTO_MODE the metal is a single flag bit, so only copper and aluminium can be
     * told apart; newer firmware stores four bits, which covers 0 to 15 and so every value up to
     * METAL_CUSTOM.
     */
    public static final int METAL_COPPER = 0;
    public static final int METAL_ALUMINUM = 1;
    public static final int METAL_GOLD = 2;
    public static final int METAL_IRON = 3;
    public static final int METAL_NICKEL = 4;
    public static final int METAL_PLATINUM = 5;
    public static final int METAL_SILVER = 6;
    public static final int METAL_ZINC = 7;
    public static final int METAL_CUSTOM = 8;

    // Current Ranges
    public static final int RANGE_1mA = 0;
    public static final int RANGE_10mA = 1;
    public static final int RANGE_100mA = 2;
    public static final int RANGE_1A = 3;
    public static final int RANGE_5A = 4;
    public static final int RANGE_10A = 5;

    /**
     * Display labels indexed by the RANGE_ constants, each giving the test current and, on a
     * second line, a resistance value.
     */
    public static String[] CURRENT_RANGE = new String[]{
            "1 mA\n2000 \u03a9",
            "10 mA\n20 \u03a9",
            "100 mA\n2000 m\u03a9",
            "1 A\n200 m\u03a9",
            "5 A\n1000 m\u03a9",
            "10 A\n200 m\u03a9"
    };

    public static final int TEMP_RANGE_20C = 0;
    public static final int TEMP_RANGE_25C = 1;
    /**
     * The first two labels match TEMP_RANGE_20C and TEMP_RANGE_25C, and the last two are the same
     * temperatures in Fahrenheit (68 °F = 20 °C, 77 °F = 25 °C).
     */
    public static String [] TEMP_RANGE = {
            "20 \u00baC", "25 \u00baC", "68 \u00baF", "77 \u00baF"
    };

    // Auto Parameters
    public static final int AUTO_ALPHA_MIN = -50000;
    /**
     * Alpha limits are in millionths: Write.autoDetails divides by 1,000,000, so 50000 becomes a
     * coefficient of 0.05.
     */
    public static final int AUTO_ALPHA_MAX = 50000;
    public static final int AUTO_ALPHA_STEP = 1;
    public static final int AUTO_TIME_MIN = 30;
    public static final int AUTO_TIME_MAX = 5400;
    public static final int AUTO_TIME_STEP = 1;
    public static final int AUTO_VALUE_MIN = 20;
    public static final int AUTO_VALUE_MAX = 100;
    public static final int AUTO_VALUE_STEP = 5;

    // Firmware versions to display settings
    public static final int FIRMWARE_VOLTAGE = 3;
    /**
     * Thresholds compared with Modbus.FIRMWARE_VERSION. From FIRMWARE_VOLTAGE the status reply
     * carries voltage, PWM and date at later offsets, and from FIRMWARE_AUTO_MODE the setup word
     * holds a four-bit metal type and the test mode.
     */
    public static final int FIRMWARE_AUTO_MODE = 14;
    public static final int FIRMWARE_PRINT_QUEUE = 15;
    public static final int HARDWARE_AUTO_MODE_EXCEPTION = 3;

    // Status positions
    public static final int ST_DEVICE = 1;
    public static final int ST_BATTERY = 2;
    public static final int ST_ELAPSED = 3;
    public static final int ST_TEST_NUMBER = 4;
    public static final int ST_RESISTANCE = 6;
    public static final int ST_RESISTANCE_COMP = 8;
    public static final int ST_CURRENT = 10;
    public static final int ST_TEMPERATURE = 12;
    public static final int ST_VOLTAGE = 14;
    public static final int ST_PWM = 15;
    public static final int ST_DATE_TIME = 17;

    // Remote control bit sequences
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    /**
     * The start, stop, print, filter, save, temperature-compensation and adjust-mode patterns each
     * hold a single 1, so each such write asks for one action.
     */
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
    private static final int BIT_FILTER = MUtils.bitArrayToInt("0000000000001000", 0, 16);
    private static final int BIT_SAVE = MUtils.bitArrayToInt("0000000000010000", 0, 16);
    private static final int BIT_TEMPERATURE_COMP_ON = MUtils.bitArrayToInt("0000000000100000", 0, 16);
    private static final int BIT_ADJUST_MODE = MUtils.bitArrayToInt("1000000000000000", 0, 16);
    private static final int BIT_AUTO_PILOT = MUtils.bitArrayToInt("0000000000000000", 0, 16);
    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);

    // Modbus ID's
    public static final int ID_REAL_TIME_READ = 0x01;
    /**
     * Identifiers passed as the first argument of most read and write builders below, one per
     * request kind.
     */
    public static final int ID_BATTERY_LEVEL_READ = 0x02;
    public static final int ID_TIME_ELAPSED_READ = 0x03;
    public static final int ID_TEST_NUMBER_READ = 0x04;
    public static final int ID_RESISTANCE_READ = 0x05;
    public static final int ID_REMOTE_CONTROL_READ = 0x06;
    public static final int ID_CURRENT_CONTROL_READ = 0x07;
    public static final int ID_CURRENT_RANGE_READ = 0x08;
    public static final int ID_CURRENT_RANGE_WRITE = 0x09;

    public static final int ID_START_WRITE = 0x0A;
    public static final int ID_STOP_WRITE = 0x0B;
    public static final int ID_PRINT_WRITE = 0x0C;
    public static final int ID_FILTER_WRITE = 0x0D;
    public static final int ID_SAVE_WRITE = 0x0E;
    public static final int ID_TEMPERATURE_COMP_WRITE = 0x0F;
    public static final int ID_CURRENT_CONTROL_WRITE = 0x10;
    public static final int ID_GENERAL_SETUP_READ = 0x11;
    public static final int ID_GENERAL_SETUP_WRITE = 0x12;
    public static final int ID_ADJUST_FACTOR_READ = 0x13;
    public static final int ID_ADJUST_MODE_WRITE = 0x14;
    public static final int ID_AUTO_PILOT_WRITE = 0x15;
    public static final int ID_CONFIG_CHANGE_WRITE = 0x16;
    public static final int ID_AUTO_DETAILS_READ = 0x17;
    public static final int ID_AUTO_DETAILS_WRITE = 0x18;
    public static final int ID_PWM_READ = 0x19;
    public static final int ID_AUTO_DETAILS_256_READ = 0x1A;
    public static final int ID_AUTO_DETAILS_256_WRITE = 0x1B;

    /**
     * These are inner instances, so each is bound to this Protocol; Parse reaches back through the
     * parse field to call autoSave and the date and time decoders.
     */
    public Read  read  = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    public Protocol() {
        super();
        // Sets the inherited MAX_MEMORY limit to 8192 for this device.
        MAX_MEMORY = 8192;
    }

    /**
     * Each method returns a read request for a start address and a count of 16-bit registers. The
     * counts match the data, for example two for the resistance float and four for the alpha float
     * plus current and duration.
     */
    public class Read extends Modbus.Read {

        /**
         * The caller chooses how many registers to fetch from ADDR_REAL_TIME; the Parse status
         * methods read most later fields only when enough text remains, so shorter replies are
         * accepted.
         */
        public Message status(int size) {
            return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, size);
        }

        public Message batteryLevel() {
            return buildRead(ID_BATTERY_LEVEL_READ, ADDR_BATTERY_LEVEL, 1);
        }

        public Message pwm() {
            return buildRead(ID_PWM_READ, ADDR_PWM, 1);
        }

        /**
         * Adjust factors sit one register per range from 0x0100, so RANGE_5A (4) reads register
         * 0x0104.
         */
        public Message adjustFactor(int range) {
            return buildRead(ID_ADJUST_FACTOR_READ, ADDR_ADJUST_FACTOR + range, 1);
        }

        public Message timeElapsed() {
            return buildRead(ID_TIME_ELAPSED_READ, ADDR_TIME_ELAPSED, 1);
        }

        public Message testNumber() {
            return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
        }

        public Message resistance() {
            return buildRead(ID_RESISTANCE_READ, ADDR_RESISTANCE, 2);
        }

        public Message remoteControl() {
            return buildRead(ID_REMOTE_CONTROL_READ, ADDR_REMOTE_CONTROL, 1);
        }
        public Message currentControl() {
            return buildRead(ID_CURRENT_CONTROL_READ, ADDR_CURRENT_CONTROL, 1);
        }

        public Message currentRange() {
            return buildRead(ID_CURRENT_RANGE_READ, ADDR_CURRENT_RANGE, 1);
        }

        public Message dateTimeFormat() {
            return buildRead(-5, ADDR_DATE_TIME_FORMAT, 1);
        }

        public Message language() {
            return buildRead(-7, ADDR_LANGUAGE, 1);
        }

        /**
         * Reads three consecutive registers from 0x2000: the flag word, the language and the
         * current range, which Parse.setup decodes in that order.
         */
        public Message setup() {
            return buildRead(ID_GENERAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 3);
        }

        public Message autoDetails() {
            return buildRead(ID_AUTO_DETAILS_READ, ADDR_AUTO_DETAILS, 4);
        }

        /**
         * Reads only the current and duration words at 0x2008, skipping the alpha float.
         */
        public Message autoDetails256() {
            return buildRead(ID_AUTO_DETAILS_256_READ, ADDR_AUTO_DETAILS_256, 2);
        }

    }

    /**
     * Single-register writes pass one 16-bit value to buildWriteSingle. Setup and the auto details
     * pack several words into one hex string for buildWriteMultiples, four hex digits per
     * register.
     */
    public class Write extends Modbus.Write {

        /**
         * Like print, filter, save and the on/off toggles below, this writes a one-bit pattern to
         * the remote-control register.
         */
        public Message start() {
            return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop() {
            return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        public Message resetConfigChanged() {
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_REAL_TIME, BIT_CONFIG_CHANGE);
        }

        public Message print() {
            return buildWriteSingle(ID_PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT);
        }

        public Message filterOnOff() {
            return buildWriteSingle(ID_FILTER_WRITE, ADDR_REMOTE_CONTROL, BIT_FILTER);
        }

        public Message adjustModeOnOff() {
            return buildWriteSingle(ID_ADJUST_MODE_WRITE, ADDR_REMOTE_CONTROL, BIT_ADJUST_MODE);
        }

        public Message save() {
            return buildWriteSingle(ID_SAVE_WRITE, ADDR_REMOTE_CONTROL, BIT_SAVE);
        }

        public Message temperatureCompensationOnOff() {
            return buildWriteSingle(ID_TEMPERATURE_COMP_WRITE, ADDR_REMOTE_CONTROL, BIT_TEMPERATURE_COMP_ON);
        }

        /**
         * Clamps the set point to 0..1000 before sending, so 1500 is sent as 1000 and -3 as 0.
         */
        public Message currentControl(int value) {
            if (value > 1000) value = 1000;
            if (value < 0) value = 0;
            return buildWriteSingle(ID_CURRENT_CONTROL_WRITE, ADDR_CURRENT_CONTROL, value);
        }

        /**
         * The range index is sent as given; the RANGE_ constants span 0 to 5.
         */
        public Message currentRange(int range) {
            return buildWriteSingle(ID_CURRENT_RANGE_WRITE, ADDR_CURRENT_RANGE, range);
        }

        /**
         * The two format codes become a bit array through MUtils.getDateTimeFormat, which is
         * packed into one 16-bit word.
         */
        public Message dateTimeFormat(int dateFormat, int timeFormat) {
            boolean[] dateTime = MUtils.getDateTimeFormat(dateFormat, timeFormat);
            return buildWriteSingle(-6, ADDR_DATE_TIME_FORMAT,
                    MUtils.bitArrayToInt(dateTime, 0, 16));
        }

        public Message language(int language) {
            return buildWriteSingle(-8, ADDR_LANGUAGE, language);
        }

        /**
         * Starts from the date and time bits and overlays the other settings at fixed indexes,
         * which Parse.setup reads back from the same places: 0 auto-save, 4 Fahrenheit, 5 the 25
         * degree reference, 6 to 9 the metal, and 14 to 15 the test mode.
         */
        public Message setup(Device device) {
            boolean[] dateTime = MUtils.getDateTimeFormat(
                    device.getDateFormat(), device.getTimeFormat());
            dateTime[0] = device.getAutoSave();
            dateTime[4] = (device.getTempUnity() == 1);
            dateTime[5] = (device.getTempRange() == 1);
            // Older firmware keeps one metal bit, set only for aluminium (1); any other type reads
            // back as copper.
            if (Modbus.FIRMWARE_VERSION < FIRMWARE_AUTO_MODE) {
                dateTime[6] = (device.getMetalType() == 1);
            } else {
                // The metal type's first four bit-array entries go to indexes 6 to 9; Parse.setup
                // rebuilds the type with bitArrayToInt(bits, 6, 4).
                boolean [] hexMetal = MUtils.intToBitArray(device.getMetalType());
                dateTime[6] = hexMetal[0];
                dateTime[7] = hexMetal[1];
                dateTime[8] = hexMetal[2];
                dateTime[9] = hexMetal[3];
                // Test mode uses two bits: mode 2 sets only index 15, mode 1 sets only index 14,
                // and any other mode clears both, so modes above 2 read back as 0.
                if(device.getTestMode() == 2) {
                    dateTime[14] = false;
                    dateTime[15] = true;
                } else if( device.getTestMode() == 1) {
                    dateTime[14] = true;
                    dateTime[15] = false;
                } else {
                    dateTime[14] = false;
                    dateTime[15] = false;
                }
            }

            // Two words make eight hex digits: the flag word, then the language. They are written
            // as two registers from 0x2000, so the language lands at ADDR_LANGUAGE (0x2001).
            String str = "";
            str += MUtils.intToHex(MUtils.bitArrayToInt(dateTime, 0, 16), 4);
            str += MUtils.intToHex(device.getLanguage(), 4);

            return buildWriteMultiples(ID_GENERAL_SETUP_WRITE, ADDR_DATE_TIME_FORMAT, 2, str);
        }

        /**
         * Four registers from 0x2006: the alpha as a float in eight hex digits, then current and
         * duration. Alpha is kept in millionths, so 3930 is sent as 0.00393.
         */
        public Message autoDetails(Device device) {
            String str = "";
            str += MUtils.floatToHex( (float)(device.getAlphaMetal() / 1000000.0), 8);
            str += MUtils.intToHex(device.getAutoCurrent(), 4);
            str += MUtils.intToHex(device.getAutoDuration(), 4);

            return buildWriteMultiples(ID_AUTO_DETAILS_WRITE, ADDR_AUTO_DETAILS, 4, str);
        }

        /**
         * Writes the same current and duration words that follow the float in the four-register
         * block, starting at 0x2008.
         */
        public Message autoDetails256(Device device) {
            String str = "";
            str += MUtils.intToHex(device.getAutoCurrent(), 4);
            str += MUtils.intToHex(device.getAutoDuration(), 4);

            return buildWriteMultiples(ID_AUTO_DETAILS_256_WRITE, ADDR_AUTO_DETAILS_256, 2, str);
        }

    }


    /**
     * Each method strips the reply with MUtils.cleanResponse, except the memoryBlock parsers,
     * which take the text as given, and then consumes fixed-width fields. extractString fails if
     * fewer characters remain than requested, which is why most optional fields check the length
     * first.
     */
    public class Parse extends Modbus.Parse {

        @Override
        public int firmware(String hex) {
            // Stores the version in the static field that the setup and status decoders consult;
            // from version 14 the temperature limit becomes 150, and that change stays in the
            // shared static.
            Modbus.FIRMWARE_VERSION = MUtils.hexToInt(MUtils.cleanResponse(hex));
            if (Modbus.FIRMWARE_VERSION >= FIRMWARE_AUTO_MODE) TEMP_MAX = 150;
            return Modbus.FIRMWARE_VERSION;
        }

        public int pwm(String hex) {
            return (MUtils.hexToInt(MUtils.cleanResponse(hex)));
        }

        /**
         * Auto-save is the first entry of the setup flag word, as Write.setup places it.
         */
        private boolean autoSave(boolean[] bitArray) {
            return (bitArray[0]);
        }


        /**
         * Takes only the first four hex digits, one register, and ignores anything after them.
         */
        public int currentRange(String hex) {
            return (MUtils.hexToInt(MUtils.cleanResponse(hex).substring(0, 4)));
        }

        public int currentControl(String hex) {
            return (MUtils.hexToInt(MUtils.cleanResponse(hex).substring(0, 4)));
        }

        public int adjustFactor(String hex) {
            return (MUtils.hexToInt(MUtils.cleanResponse(hex).substring(0, 4)));
        }

        /**
         * The device status word is the first four hex digits of the status reply.
         */
        public boolean[] statusDevice(String hex) {
            return MUtils.hexToBitArray(extractString(new StringBuilder(MUtils.cleanResponse(hex)), 4));
        }

        /**
         * Skips the four-digit device word; returns 0 when the reply ends before the battery
         * field.
         */
        public short statusBatteryLevel(String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            extractString(str, 4);
            if (str.length() >= 4) {
                return (short) MUtils.hexToInt(extractString(str, 4));
            }
            return 0;
        }

        /**
         * Skips the device, battery and elapsed words (twelve digits) to reach the test number;
         * returns 0 if the reply is shorter.
         */
        public short statusTestNumber(String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            extractString(str, 12);
            if (str.length() >= 4) {
                return (short) MUtils.hexToInt(extractString(str, 4));
            }
            return 0;
        }

        /**
         * Walks the status layout in order: device word, battery, elapsed time and test number,
         * then four eight-digit floats for resistance, compensated resistance, current and
         * temperature, 48 digits in all. The device word and battery are taken unconditionally, so
         * the reply must hold at least eight digits.
         */
        public Measurement statusMeasurement(String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            boolean[] bits = MUtils.hexToBitArray(extractString(str, 4));
            extractString(str, 4); // Battery level

            Measurement measurement = new Measurement();
            // Bits 5, 6 and 7 map to statuses 1, 2 and 4 and are checked in that order, so the
            // first set one wins; with none set the status is 0.
            if (bits[5]) measurement.setStatus(1);
            else if (bits[6]) measurement.setStatus(2);
            else if (bits[7]) measurement.setStatus(4);
            else measurement.setStatus(0);

            if (str.length() >= 4)
                measurement.setElapsedTime((short) MUtils.hexToInt(extractString(str, 4)));

            extractString(str, 4); // Test Number

            // Each float is read only if eight digits remain, so a shorter reply leaves the later
            // values unset.
            if (str.length() >= 8)
                measurement.setResistance(MUtils.hexToFloat(
                        extractString(str, 8)));
            if (str.length() >= 8)
                measurement.setResistanceCompensated(MUtils.hexToFloat(
                        extractString(str, 8)));
            if (str.length() >= 8)
                measurement.setCurrent(MUtils.hexToFloat(
                        extractString(str, 8)));
            if (str.length() >= 8)
                measurement.setTemperature(
                        MUtils.hexToFloat(extractString(str, 8)));
            return measurement;
        }

        /**
         * On version 3 or later with at least 60 digits, the 56 digits before PWM are skipped (the
         * 48 digits decoded by statusMeasurement plus the eight-digit voltage), which reaches PWM
         * at digits 56 to 59.
         */
        public int statusPWM(String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            if (str.length() >= 60 && FIRMWARE_VERSION >= FIRMWARE_VOLTAGE) {
                extractString(str, 56); // skip preceding fields
            }
            return MUtils.hexToInt(extractString(str, 4));
        }

        /**
         * Voltage follows the 48 digits of the measurement fields, so on version 3 or later with a
         * full reply it is read from digits 48 to 55.
         */
        public float statusVoltage(String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            if (str.length() >= 60 && FIRMWARE_VERSION >= FIRMWARE_VOLTAGE) {
                extractString(str, 48); // skip preceding fields
            }
            return MUtils.hexToFloat(extractString(str, 8));
        }

        /**
         * Skips 16 digits of device, battery, elapsed and test-number words, then 44 more on
         * version 3 or later (four floats, voltage and PWM) or 32 on older firmware (four floats
         * only), so the date sits at digit 60 or 48. When fewer than eight digits remain, the
         * current time from new Date() is returned.
         */
        public Date statusTestDate(String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            Date date = new Date();

            extractString(str, 16); // skip preceding fields
            if (FIRMWARE_VERSION >= FIRMWARE_VOLTAGE) {
                extractString(str, 44);
            } else {
                extractString(str, 32);
            }
            if (str.length() >= 8) {
                date = MUtils.hexToDate(extractString(str, 8));
            }
            return date;
        }

        /**
         * Mirrors Write.setup: it reads the same flag indexes from the first word, then the
         * language and current range when present.
         */
        public void setup(Device device, String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));
            boolean[] bits = MUtils.hexToBitArray(extractString(str, 4));
            if (device == null) device = new Device();

            device.setAutoSave(parse.autoSave(bits));
            device.setDateFormat(parse.dateFormat(bits));
            device.setTimeFormat(parse.timeFormat(bits));

            if (bits[4]) device.setTempUnity(TEMP_FAHRENHEIT);
            else device.setTempUnity(TEMP_CELCIUS);

            if(bits[5]) device.setTempRange(TEMP_RANGE_25C);
            else device.setTempRange(TEMP_RANGE_20C);

            // Indexes 6 to 15 are decoded by firmware version, as in Write.setup, so
            // Parse.firmware must have run first.
            if (Modbus.FIRMWARE_VERSION < FIRMWARE_AUTO_MODE) {
                if (bits[6]) device.setMetalType(METAL_ALUMINUM);
                else device.setMetalType(METAL_COPPER);
            } else {
                device.setMetalType(MUtils.bitArrayToInt(bits, 6, 4));
                // Only (14 off, 15 on) and (14 on, 15 off) give modes 2 and 1; both set or both
                // clear give 0.
                if(!bits[14] && bits[15]) {
                    device.setTestMode(2);
                } else if(bits[14] && !bits[15]) {
                    device.setTestMode(1);
                } else {
                    device.setTestMode(0);
                }
            }

            // Language and current range are optional trailing words, read in that order whenever
            // four digits remain.
            if (str.length() >= 4) {
                device.setLanguage(MUtils.hexToInt(
                        extractString(str, 4)));
            }
            if (str.length() >= 4) {
                device.setCurrentRange(MUtils.hexToInt(
                        extractString(str, 4)));
            }
        }

        /**
         * Inverts Write.autoDetails: the float is scaled back to millionths and rounded, so
         * 0.00393 becomes 3930. The reply must hold all sixteen digits.
         */
        public void autoDetails(Device device, String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));

            device.setAlphaMetal((int) Math.round(MUtils.hexToFloat(
                    extractString(str, 8)) * 1000000.0));
            device.setAutoCurrent(MUtils.hexToInt(
                    extractString(str, 4)));
            device.setAutoDuration(MUtils.hexToInt(
                    extractString(str, 4)));
        }

        public void autoDetails256(Device device, String hex) {
            StringBuilder str = new StringBuilder(MUtils.cleanResponse(hex));

            device.setAutoCurrent(MUtils.hexToInt(
                    extractString(str, 4)));
            device.setAutoDuration(MUtils.hexToInt(
                    extractString(str, 4)));
        }

        /**
         * The block type is the first byte, two hex digits; the MEM_BLOCK_ constants give the
         * known values.
         */
        @Override
        public int memoryGetBlockType(String hex) {
            return MUtils.hexToInt(MUtils.cleanResponse(hex).substring(0, 2));
        }

        /**
         * Skips the type byte, then reads a four-digit test number and an eight-digit date.
         */
        public TestData memoryBlockHeader(String hex) {
            TestData testData = new TestData("", "");
            StringBuilder str = new StringBuilder(hex);
            extractString(str, 2);
            testData.setTestNumber((short) MUtils.hexToInt(extractString(str, 4)));
            testData.setDate(MUtils.hexToDate(extractString(str, 8)));
            return testData;
        }

        /**
         * After the type byte, elapsed time and resistance, the rest of the text is the flag word;
         * bits 0, 1 and 2 map to statuses 1, 2 and 4 in that priority. Result blocks mark the
         * measurement as uncompensated, while temperature blocks mark it as compensated.
         */
        public void memoryBlockResult(String hex, Measurement measurement) {
            StringBuilder str = new StringBuilder(hex);
            extractString(str, 2);
            measurement.setElapsedTime((short) MUtils.hexToInt(extractString(str, 4)));
            measurement.setResistance(MUtils.hexToFloat(extractString(str, 8)));
            boolean[] bits = MUtils.hexToBitArray(str.toString());
            if (bits[0]) measurement.setStatus(1);
            else if (bits[1]) measurement.setStatus(2);
            else if (bits[2]) measurement.setStatus(4);
            else measurement.setStatus(0);
            measurement.setCompensationEnabled(false);
        }

        /**
         * Holds the current float, then a flag word in the setup-word layout, decoded into the
         * device with the same firmware-dependent rules as Parse.setup; the remaining text is
         * taken as the current range.
         */
        public void memoryBlockCurrent(String hex, Device device, Measurement measurement) {
            StringBuilder str = new StringBuilder(hex);
            extractString(str, 2);
            measurement.setCurrent(MUtils.hexToFloat(extractString(str, 8)));
            boolean[] bits = MUtils.hexToBitArray(extractString(str, 4));
            device.setAutoSave(parse.autoSave(bits));
            device.setDateFormat(parse.dateFormat(bits));
            device.setTimeFormat(parse.timeFormat(bits));
            if (bits[4]) device.setTempUnity(TEMP_FAHRENHEIT);
            else device.setTempUnity(TEMP_CELCIUS);
            if(bits[5]) device.setTempRange(TEMP_RANGE_25C);
            else device.setTempRange(TEMP_RANGE_20C);
            if (Modbus.FIRMWARE_VERSION < FIRMWARE_AUTO_MODE) {
                if (bits[6]) device.setMetalType(METAL_ALUMINUM);
                else device.setMetalType(METAL_COPPER);
            } else {
                device.setMetalType(MUtils.bitArrayToInt(bits, 6, 4));
                if(!bits[14] && bits[15]) {
                    device.setTestMode(2);
                } else if(bits[14] && !bits[15]) {
                    device.setTestMode(1);
                } else {
                    device.setTestMode(0);
                }
            }
            measurement.setCurrentRange((short) MUtils.hexToInt(str.toString()));
        }

        /**
         * Temperature is stored as two bytes, whole part then fraction, joined as decimal text:
         * bytes 0x19 and 0x0C give "25.12", parsed as 25.12.
         */
        public void memoryBlockTemperature(String hex, Measurement measurement) {
            StringBuilder str = new StringBuilder(hex);
            extractString(str, 2);
            measurement.setResistanceCompensated(MUtils.hexToFloat(extractString(str, 8)));
            measurement.setTemperature(Float.parseFloat(MUtils.hexToInt(extractString(str, 2)) + "." +
                    MUtils.hexToInt(extractString(str, 2))));
            measurement.setCompensationEnabled(true);
        }

        /**
         * Removes and returns the first size characters, which moves the cursor to the next field;
         * substring throws StringIndexOutOfBoundsException when fewer characters remain.
         */
        private String extractString(StringBuilder str, int size) {
            String temp = str.substring(0, size);
            str.delete(0, size);
            return temp;
        }

    }

}
