/*
 * Builds and decodes messages for a Modbus instrument. Read creates register-read requests and
 * Write creates single- and multi-register writes. Each request is tagged with an ID_ constant and
 * aimed at an ADR_ address. Parse turns the cleaned hex replies back into measurements, dates,
 * test parameters and device settings, consuming each reply left to right through extractString,
 * so the order of its extraction calls must follow the register layout that the matching read
 * requested. The three helpers are inner classes exposed through the read, write and parse fields,
 * so they share the owning Protocol's constants and MAX_MEMORY. Memory dumps are decoded
 * separately: memoryGetBlockType reads a block's kind and a memoryBlock* method decodes it.
 */
package com.soldarix.modbus.MD5KVR;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;
import com.soldarix.modbus.MD15KVR.Measurement;

import java.util.Date;

/**
 * Adds this model's register map, masks and message builders on top of Modbus; buildRead,
 * buildWriteSingle and buildWriteMultiples come from the Modbus base types that Read and Write
 * extend.
 */
public class Protocol extends Modbus {


    /*** MESSAGING ID ******/
    public static final int ID_REAL_TIME_READ = 1;
    /**
     * Ids run from 1 to 43 and are passed as the first argument of every buildRead or buildWrite*
     * call that uses them, tagging the Message. Read.setup and Read.setupInitial read the same
     * registers, and only the id tells their replies apart.
     */
    public static final int ID_BATTERY_LEVEL_READ = 2;
    public static final int ID_TIME_ELAPSED_READ = 3;
    public static final int ID_TEST_NUMBER_READ = 4;
    public static final int ID_RESISTANCE_READ = 5;
    public static final int ID_ADJUST_FACTOR_READ = 6;
    public static final int ID_REMOTE_CONTROL_READ = 7;
    public static final int ID_GENERAL_SETUP_READ = 8;
    public static final int ID_GENERAL_SETUP_WRITE = 9;
    public static final int ID_START_WRITE = 10;
    public static final int ID_STOP_WRITE = 11;
    public static final int ID_PRINT_WRITE = 12;
    public static final int ID_ADJUST_MODE_WRITE = 13;
    public static final int ID_TEST_VOLTAGE_READ = 14;
    public static final int ID_TEST_VOLTAGE_WRITE = 15;
    public static final int ID_TESTS_PARAMS_READ = 16;
    public static final int ID_TESTS_PARAMS_WRITE = 17;
    public static final int ID_CAPACITANCE_READ = 18;
    public static final int ID_PI_READ = 19;
    public static final int ID_SVT_READ = 20;
    public static final int ID_DAI_READ = 21;
    public static final int ID_DD_READ = 22;
    public static final int ID_BUZZER_WRITE = 23;
    public static final int ID_FILTER_WRITE = 24;
    public static final int ID_HOLD_WRITE = 25;
    public static final int ID_MODE_READ = 26;
    public static final int ID_MODE_WRITE = 27;
    public static final int ID_PARAMS_MANUAL_READ = 28;
    public static final int ID_PARAMS_MANUAL_WRITE = 29;
    public static final int ID_PARAMS_TIMER_READ = 30;
    public static final int ID_PARAMS_TIMER_WRITE = 31;
    public static final int ID_PARAMS_SVT_READ = 32;
    public static final int ID_PARAMS_SVT_WRITE = 33;
    public static final int ID_PARAMS_RAMP_READ = 34;
    public static final int ID_PARAMS_RAMP_WRITE = 35;
    public static final int ID_BUZZER_PARAM_WRITE = 36;
    public static final int ID_BUZZER_PARAM_READ = 37;
    public static final int ID_CONFIG_CHANGE_WRITE = 38;
    public static final int ID_TIMEOUT_READ = 39;
    public static final int ID_TIMEOUT_WRITE = 40;
    public static final int ID_TEST_DATE_READ = 41;
    public static final int ID_INITIAL_SETUP_READ = 42;
    public static final int ID_WAITING_CAP_OR_DD_READ = 43;

    /*** ADDRESS ******/
    public static final int ADR_REMOTE_CONTROL = 0x0400;
    /**
     * The real-time block starts at ADR_RT_STATUS. From ADR_RT_OHMS on, most values take two
     * registers, so addresses step by 2. The status parsers in Parse locate fields by these
     * offsets, e.g. ADR_RT_OHMS is 0x0354 - 0x0350 = 4 registers, which is 16 characters after the
     * start of a status reply.
     */
    public static final int ADR_RT_STATUS      = 0x0350;
    public static final int ADR_RT_BATTERY     = 0x0351;
    public static final int ADR_RT_ELAPSED     = 0x0352;
    public static final int ADR_RT_TEST_NUMBER = 0x0353;
    public static final int ADR_RT_OHMS        = 0x0354;
    public static final int ADR_RT_VOLTS       = 0x0356;
    public static final int ADR_RT_AMPS        = 0x0358;
    public static final int ADR_RT_CAP         = 0x035A;
    public static final int ADR_RT_PI          = 0x035C;
    public static final int ADR_RT_SVT         = 0x035E;
    public static final int ADR_RT_DAI         = 0x0360;
    public static final int ADR_RT_DD          = 0x0362;
    public static final int ADR_RT_DATE        = 0x0364;
    public static final int ADR_RT_DD_AMPS     = 0x0366;
    public static final int ADR_RT_DD_ELAPSED  = 0x0368;
    /**
     * Read.setup reads three registers from ADR_DATE_TIME_FORMAT, covering 0x2000 format, 0x2001
     * language and 0x2002 mode in that order. Parse.setup and Write.setup keep that same order.
     */
    public static final int ADR_TEST_VOLTAGE   = 0x2003;
    public static final int ADR_TIMEOUT        = 0x2005;
    /**
     * Each parameter block writes its limit as an 8-character float over two registers at base+1,
     * so the next named field sits at base+3, e.g. ADR_PRM_TIMER_TIME 0x2023 and ADR_PRM_RAMP_TIME
     * 0x2043.
     */
    public static final int ADR_PRM_TIMER_VOLT = 0x2020;
    public static final int ADR_PRM_TIMER_LIM  = 0x2021;
    public static final int ADR_PRM_TIMER_PI_A = 0x2024;
    public static final int ADR_PRM_TIMER_PI_B = 0x2025;
    public static final int ADR_PRM_TIMER_DAI_A = 0x2026;
    public static final int ADR_PRM_TIMER_DAI_B = 0x2027;
    public static final int ADR_PRM_TIMER_TIME = 0x2023;
    public static final int ADR_PRM_MANUAL_VOLT = 0x2010;
    public static final int ADR_PRM_MANUAL_LIM = 0x2011;
    public static final int ADR_PRM_MANUAL_PI_A = 0x2014;
    public static final int ADR_PRM_MANUAL_PI_B = 0x2015;
    public static final int ADR_PRM_MANUAL_DAI_A = 0x2016;
    public static final int ADR_PRM_MANUAL_DAI_B = 0x2017;
    public static final int ADR_PRM_SVT_VOLT   = 0x2030;
    public static final int ADR_PRM_SVT_LIM    = 0x2031;
    public static final int ADR_PRM_SVT_STEP_TIME = 0x2038;
    public static final int ADR_PRM_SVT_STEP_VOLT = 0x2039;
    public static final int ADR_PRM_RAMP_VOLT  = 0x2040;
    public static final int ADR_PRM_RAMP_LIM   = 0x2041;
    public static final int ADR_PRM_RAMP_TIME  = 0x2043;
    public static final int ADR_MODE = 0x2002;
    public static final int ADR_LANGUAGE = 0x2001;
    public static final int ADR_DATE_TIME_FORMAT = 0x2000;
    /**
     * Read.adjustFactor adds a current-range index to this base, so range 3 is read from 0x103.
     */
    public static final int ADR_ADJUST_FACTOR = 0x100;
    public static final int ADR_BUZZER = 0x2004;

    /*** MEMORY BLOCK TYPES *****/
    public static final int MEM_BLOCK_HEADER = 0xCA;
    /**
     * memoryGetBlockType decodes the leading two characters of a block. Every memoryBlock* parser
     * except memoryBlockResult skips that same 2-character prefix before its fields.
     */
    public static final int MEM_BLOCK_DAI = 0xCD;
    public static final int MEM_BLOCK_PI = 0xCC;
    public static final int MEM_BLOCK_SVT = 0xCE;
    public static final int MEM_BLOCK_CAPACITANCE = 0xCF;
    public static final int MEM_BLOCK_DD = 0xD0;
    public static final int MEM_BLOCK_DD_CURRENT = 0xD1;
    public static final int MEM_BLOCK_EMPTY = 0xFF;


    public static final int ST_DEVICE  = 1;
    public static final int ST_BATTERY = 2;
    public static final int ST_ELAPSED = 3;
    public static final int ST_TEST_NUMBER = 4;
    public static final int ST_RESISTANCE = 6;
    public static final int ST_VOLTAGE = 8;
    public static final int ST_CURRENT = 10;
    public static final int ST_CAPACITANCE = 11;
    public static final int ST_PI = 14;
    public static final int ST_SVT = 16;
    public static final int ST_DAI = 18;
    public static final int ST_DD = 20;
    public static final int ST_DATE_TIME = 24;
    public static final int ST_IDD = 27;

    /***** MASKS ******/
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
    private static final int BIT_FILTER = MUtils.bitArrayToInt("0000000000001000", 0, 16);
    private static final int BIT_HOLD = MUtils.bitArrayToInt("0000000000010000", 0, 16);
    private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000100000", 0, 16);
    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);

    private static final int BIT_ADJUST_MODE = MUtils.bitArrayToInt("1000000000000000", 0, 16);
    /**
     * The three helpers are inner instances bound to this Protocol, so they see its constants
     * directly. Parse.setup reaches dateFormat and timeFormat through the parse field rather than
     * through this.
     */
    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    public Protocol() {
        super();

        // Replaces the inherited MAX_MEMORY value for this model.
        this.MAX_MEMORY = 0xFFF;
    }


    /**
     * Every decoder that starts with cleanResponse works on the cleaned reply text. The
     * memoryBlock* decoders instead use the block string exactly as given.
     */
    public class Parse extends Modbus.Parse {

        @Override
        public int dateFormat(boolean[] bits){
            int idx;

            if( (!bits[1]) && bits[2] )  idx = 0;
            else if (bits[1] && (!bits[2]) ) idx = 1;
            else idx = 2;

            return idx;
        }

        @Override
        public int timeFormat(boolean[] bits){
            int idx;

            if( bits[3] )  idx = 3;
            else  idx = 4;

            return idx;
        }



        /**
         * Pairs with Write.buzzer, which divides by 100 before sending. Writing 250 sends 2, and
         * reading that back yields 200, so values below 100 read back as 0.
         */
        public int buzzer(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToInt(s) * 100;
        }


        /**
         * The whole cleaned reply is decoded as one value, matching the single register that
         * Read.timeout requests.
         */
        public int timeout(String s) {
            s = MUtils.cleanResponse(s);
            return MUtils.hexToInt(s);
        }


        public int currentRange(String s){
            s = MUtils.cleanResponse(s);
            // Only the first 4 characters, one register, are used. Any further registers in the
            // reply are ignored, and a reply shorter than 4 characters throws
            // StringIndexOutOfBoundsException from substring.
            s = s.substring(0, 4);

            return MUtils.hexToInt(s);
        }


        public int voltage(String s) {
            s = MUtils.cleanResponse(s);
            s = s.substring(0, 4);

            return MUtils.hexToInt(s);
        }

        public int adjustFactor(String s) {
            s = MUtils.cleanResponse(s);
            s = s.substring(0, 4);

            return MUtils.hexToInt(s);
        }

        public int testNumber(String s) {
            s = MUtils.cleanResponse(s);
            return MUtils.hexToInt(s);
        }

        public int mode(String s) {
            s = MUtils.cleanResponse(s);
            return MUtils.hexToInt(s);
        }

        /**
         * Only the first register of a status reply is decoded into bits. Parse.setup reads its
         * own bit field the same way.
         */
        public boolean[] statusDevice(String s) {
            s = MUtils.cleanResponse(s);

            StringBuilder buffer = new StringBuilder(s);

            s = extractString(buffer, 4); // bit Field
            boolean[] bits = MUtils.hexToBitArray(s);

            return  bits;
        }

        /**
         * The first register is skipped unconditionally. The level comes from the second register
         * (ADR_RT_BATTERY) only if at least 4 characters remain, otherwise 0 is returned.
         */
        public short statusBatteryLevel(String s){
            s = MUtils.cleanResponse(s);

            StringBuilder buffer = new StringBuilder(s);

            short level = 0;



            // Runs without a length check, so a reply shorter than 4 characters throws from
            // extractString.
            s = extractString(buffer, 4); // bit Field
            if(buffer.length() >= 4) {
                s = extractString(buffer, 4);
                level = (short) MUtils.hexToInt(s);
            }

            return level;
        }

        /**
         * Returns 0 unless the reply holds at least four registers (16 characters). The fourth
         * register matches ADR_RT_TEST_NUMBER = 0x0350 + 3.
         */
        public short statusTestNumber(String s){
            s = MUtils.cleanResponse(s);

            StringBuilder buffer = new StringBuilder(s);

            short number = 0;

            if(buffer.length() >= 4*4 ) {
                s = extractString(buffer, 4 * 3); // bit Field...
                s = extractString(buffer, 4);
                number = (short) MUtils.hexToInt(s);
            }
            return  number;
        }

        /**
         * Walks the status block from ADR_RT_STATUS: 8 characters for two registers, elapsed at
         * 0x0352, 4 more characters at 0x0353, then resistance, voltage and current as 8-character
         * floats at 0x0354, 0x0356 and 0x0358. Each float is set only if enough characters remain.
         */
        public Measurement statusMeasurement(String s){
            s = MUtils.cleanResponse(s);

            StringBuilder buffer = new StringBuilder(s);

            // clear initial 8 (byte) no reconocidos!
            s = extractString(buffer, 8);

            Measurement m = new Measurement();

            // A reply covering only the first two registers returns a Measurement with nothing set
            // except the fallback current below.
            if(buffer.length() >= 4) {
                s = extractString(buffer, 4);
                m.setElapsed(MUtils.hexToInt(s));
            }

            // Without a length check, so a reply that ends after the elapsed field throws here
            // instead of returning a partial Measurement.
            s = extractString(buffer, 4); // bitfield

            if(buffer.length() >= 8) {
                s = extractString(buffer, 8);
                m.setResistance(MUtils.hexToFloat(s));

            }

            if(buffer.length() >= 8) {
                s = extractString(buffer, 8);
                // The voltage float is truncated to int, so 999.7 is stored as 999.
                m.setVoltage((int)MUtils.hexToFloat(s).floatValue());

            }

            if(buffer.length() >= 8) {
                s = extractString(buffer, 8);
                m.setCurrent(MUtils.hexToFloat(s));
            }else {
                // When the current registers are absent, current is derived as voltage /
                // resistance. Because the numerator is cast to double, a zero resistance gives
                // infinity or NaN rather than an exception.
                m.setCurrent((double) m.getVoltage() / m.getResistance());
            }

            return m;
        }


        /**
         * Expects a status read that reaches past the dielectric-discharge registers, such as
         * Read.watingCapOrDD's 27 registers. Every skip and field is length-guarded, so a short
         * reply returns a DielectricDischarge with neither value set.
         */
        public DielectricDischarge statusDielectricDischarge(String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);

            // skip the status registers preceding the discharge current

            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 4) s = extractString(buffer, 4);
            if(buffer.length() >= 4) s = extractString(buffer, 4);

            // With the 8+4+4 characters above, these nine 8-character skips pass 88 characters,
            // which is 22 registers. That puts the amps field at 0x0350 + 0x16 = ADR_RT_DD_AMPS
            // and elapsed at 0x0368 = ADR_RT_DD_ELAPSED.
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);
            if(buffer.length() >= 8) s = extractString(buffer, 8);



            DielectricDischarge dd = new DielectricDischarge();

            if(buffer.length() >= 8) {
                s = extractString(buffer, 8);
                dd.setAmps(MUtils.hexToFloat(s));
            }

            if(buffer.length() >= 4) {
                s = extractString(buffer, 4);
                dd.setElapsed(MUtils.hexToInt(s));
            }


            return dd;
        }

        /**
         * Skips 80 characters (20 registers) without a length check, then decodes the next 8 if
         * present. When they are missing the current time is returned, so a caller cannot tell a
         * missing date from a real one.
         */
        public Date statusTestDate(String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);
            Date date = new Date();

            s = extractString(buffer, 16);
            s = extractString(buffer, 64);
            // The 80 characters skipped above are 20 registers, so the date field starts at 0x0350
            // + 0x14 = ADR_RT_DATE.
            if(buffer.length() >= 8) {
                s = extractString(buffer, 8);
                date = MUtils.hexToDate(s);
            }


            return date;
        }



        /**
         * Decodes the two-register reply of Read.testDate directly. If fewer than 8 characters
         * arrive, the current time from new Date() is returned.
         */
        public Date testDate(String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);
            Date date = new Date();


            if(buffer.length() >= 8) {
                s = extractString(buffer, 8);
                date = MUtils.hexToDate(s);
            }


            return date;
        }


        /**
         * Consumes 24 four-character fields in all (8 manual, 8 timer, 5 SVT, 3 ramp), which is
         * the 24 registers that Read.testsParams requests. None of the extractions are guarded, so
         * a shorter reply throws partway and leaves the device with only the earlier parameter
         * objects set.
         */
        public void testsParams(Device device, String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);

            ParamManual paramManual = new ParamManual();

            // TEST PARAMS
            s = extractString(buffer, 4);
            paramManual.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            // This field is decoded but not stored, so it only advances the buffer by one
            // register.
            MUtils.hexToInt(s);

            s = extractString(buffer, 4);
            paramManual.setLimitOhms(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            MUtils.hexToInt(s);

            s = extractString(buffer, 4);
            paramManual.setPiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramManual.setPiTimeB(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramManual.setDaiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramManual.setDaiTimeB(MUtils.hexToInt(s));

            // Each parameter object is handed to the device as soon as its fields are read, before
            // the next block is parsed.
            device.setParamManual(paramManual);


            ParamTimer paramTimer = new ParamTimer();

            // TEST PARAMS
            s = extractString(buffer, 4);
            paramTimer.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            MUtils.hexToInt(s);

            s = extractString(buffer, 4);
            paramTimer.setLimitOhms(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramTimer.setTimer(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramTimer.setPiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramTimer.setPiTimeB(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramTimer.setDaiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramTimer.setDaiTimeB(MUtils.hexToInt(s));

            device.setParamTimer(paramTimer);



            ParamSVT paramSVT = new ParamSVT();

            // TEST PARAMS
            s = extractString(buffer, 4);
            paramSVT.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            MUtils.hexToInt(s);

            s = extractString(buffer, 4);
            paramSVT.setLimitOhms(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramSVT.setStepSeconds(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramSVT.setStepVolts(MUtils.hexToInt(s));

            device.setParamSVT(paramSVT);

            ParamRamp paramRamp = new ParamRamp();

            // TEST PARAMS
            s = extractString(buffer, 4);
            paramRamp.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramRamp.setLimitOhms(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            paramRamp.setTimer(MUtils.hexToInt(s));

            device.setParamRamp(paramRamp);

        }




        /**
         * Layout of the 8 registers at ADR_PRM_MANUAL_VOLT: volts at 0x2010, the limit float over
         * 0x2011-0x2012, one unused register at 0x2013, then PI and DAI times at 0x2014-0x2017.
         * That is 4+8+4+16 = 32 characters.
         */
        public ParamManual paramsManual(String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);

            ParamManual params = new ParamManual();


            // TEST PARAMS
            s = extractString(buffer, 4);
            params.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 8);
            params.setLimitOhms(MUtils.hexToFloat(s));

            // Skips register 0x2013, the slot that Write.paramsManual fills with FFFF.
            s = extractString(buffer, 4);
            MUtils.hexToInt(s);

            s = extractString(buffer, 4);
            params.setPiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setPiTimeB(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setDaiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setDaiTimeB(MUtils.hexToInt(s));

            return params;
        }


        /**
         * Same 8-register shape as the manual block, except that register base+3
         * (ADR_PRM_TIMER_TIME) carries the timer instead of being skipped.
         */
        public ParamTimer testsParamsTimer(String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);

            ParamTimer params = new ParamTimer();

            // TEST PARAMS
            s = extractString(buffer, 4);
            params.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 8);
            params.setLimitOhms(MUtils.hexToFloat(s));

            s = extractString(buffer, 4);
            params.setTimer(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setPiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setPiTimeB(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setDaiTimeA(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setDaiTimeB(MUtils.hexToInt(s));

            return params;
        }


        /**
         * Ten registers: volts, the limit float, five unused registers, then step time and step
         * volts at ADR_PRM_SVT_STEP_TIME 0x2038 and ADR_PRM_SVT_STEP_VOLT 0x2039.
         */
        public ParamSVT testsParamsSVT(String s) {

            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);


            ParamSVT params = new ParamSVT();

            // TEST PARAMS
            s = extractString(buffer, 4);
            params.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 8);
            params.setLimitOhms(MUtils.hexToFloat(s));

            // 20 characters are five registers, 0x2033-0x2037, matching the 20 F characters that
            // Write.paramsSVT sends there.
            s = extractString(buffer, 4*5);

            s = extractString(buffer, 4);
            params.setStepSeconds(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            params.setStepVolts(MUtils.hexToInt(s));

            return params;
        }


        /**
         * Four registers: volts at 0x2040, the limit float over 0x2041-0x2042, and the timer at
         * ADR_PRM_RAMP_TIME 0x2043.
         */
        public ParamRamp testsParamsRamp(String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);

            ParamRamp params = new ParamRamp();

            // TEST PARAMS
            s = extractString(buffer, 4);
            params.setMaxVolts(MUtils.hexToInt(s));

            s = extractString(buffer, 8);
            params.setLimitOhms(MUtils.hexToFloat(s));

            s = extractString(buffer, 4);
            params.setTimer(MUtils.hexToInt(s));

            return params;
        }

        /**
         * Decodes the three setup registers in Read.setup's order: the format bit field, then
         * language, then operation mode. The Device passed in is filled in place.
         */
        public void setup(Device equipment, String s) {
            s = MUtils.cleanResponse(s);
            StringBuilder buffer = new StringBuilder(s);

            s = extractString(buffer, 4); // bit Field
            boolean[] bits = MUtils.hexToBitArray(s);
            if(equipment == null) equipment = new Device();

            // Formats are decoded through the outer Protocol's parse field, so whatever Parse
            // instance that field holds does the decoding.
            Parse parser = Protocol.this.parse;

            equipment.setDateFormat( parser.dateFormat(bits) );
            equipment.setTimeFormat( parser.timeFormat(bits) );
            // Bits 4 and 5 are the same positions that Write.setup sets for dielectric discharge
            // and capacitance, so a read-modify-write keeps the flags.
            equipment.setDDEnabled( bits[4] );
            equipment.setCapEnabled( bits[5]);

            s = extractString(buffer, 4);
            equipment.setLanguage(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            equipment.setOperationMode(MUtils.hexToInt(s));
        }

        /**
         * Decodes the whole cleaned reply as one integer, matching the single register that
         * Read.capacitance requests.
         */
        public int capacitance(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToInt(s);
        }

        /**
         * pi, svt, dai, dd and dischargingPotentials each decode the whole reply as one float, the
         * two registers their reads request. They widen it through floatValue, so the double
         * carries only float precision.
         */
        public double pi(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToFloat(s).floatValue();
        }

        public double svt(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToFloat(s).floatValue();
        }

        public double dai(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToFloat(s).floatValue();
        }

        public double dd(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToFloat(s).floatValue();
        }

        public double dischargingPotentials(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToFloat(s).floatValue();
        }

        @Override
        public int memoryGetBlockType(String s) {
            s = MUtils.cleanResponse(s);

            return MUtils.hexToInt(s.substring(0, 2));
        }

        /**
         * Header block: 2-character type, 4-character test number, 8-character date and
         * 2-character mode, which is 16 characters. The date uses the same 8-character form as the
         * status date.
         */
        public TestData memoryBlockHeader(String data) {
            TestData t = new TestData("", "");

            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)


            s = extractString(buffer, 4);
            t.setTestNumber((short)MUtils.hexToInt(s));

            s = extractString(buffer, 8);

            t.setDate(MUtils.hexToDate(s));

            s = extractString(buffer, 2);
            t.setMode(MUtils.hexToInt(s));

            return t;
        }

        /**
         * Unlike the other block parsers, this one has no type prefix to skip: the data starts
         * with elapsed. Current is derived from voltage and resistance with the same
         * zero-resistance behaviour as statusMeasurement.
         */
        public Measurement memoryBlockResult(String data) {
            Measurement m = new Measurement();


            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 4);
            m.setElapsed(MUtils.hexToInt(s));

            s = extractString(buffer, 4);
            m.setVoltage(MUtils.hexToInt(s));

            s = extractString(buffer, 8);
            m.setResistance(MUtils.hexToFloat(s));

            m.setCurrent( (double) m.getVoltage() / m.getResistance());

            return m;
        }

        /**
         * DAI block: type, 8-character float result, then two time bytes followed by two nibbles
         * that hold the high parts of both times.
         */
        public ResultDAI memoryBlockDAI(String data) {
            ResultDAI r = new ResultDAI();

            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)

            s = extractString(buffer, 8); // 4 BYTE (value!)
            double result = MUtils.hexToFloat(s).floatValue();

            String s2;
            String s3;
            String s4;
            s = extractString(buffer, 2); // 1 BYTE (!)
            s2 = extractString(buffer, 2); // 1 BYTE (!)
            // The first nibble (s3) is the high part of time B and the second (s4) is the high
            // part of time A, which is the reverse of the byte order.
            s3 = extractString(buffer, 1); // 1/2 BYTE (!)
            s4 = extractString(buffer, 1); // 1/2 BYTE (!)

            // each time is 12 bits: a low byte plus a high nibble
            s = "0" + s4 + s;
            int ta = MUtils.hexToInt(s);

            s = "0" + s3 + s2;
            int tb = MUtils.hexToInt(s);

            r.setResult(result);
            r.setTimeA(ta);
            r.setTimeB(tb);

            return r;
        }

        /**
         * PI block: type, 8-character float, then times A and B as one full byte each, with no
         * nibble packing.
         */
        public ResultPI memoryBlockPI(String data) {
            ResultPI r = new ResultPI();

            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)

            s = extractString(buffer, 8); // 4 BYTE (value!)
            double result = MUtils.hexToFloat(s).floatValue();

            s = extractString(buffer, 2); // 1 BYTE (!)
            int ta = MUtils.hexToInt(s);

            s = extractString(buffer, 2); // 1 BYTE (!)
            int tb = MUtils.hexToInt(s);

            r.setResult(result);
            r.setTimeA(ta);
            r.setTimeB(tb);

            return r;
        }

        /**
         * SVT and DD blocks have the same layout, a type and then one float. Any characters after
         * the float are ignored.
         */
        public double memoryBlockSVT(String data) {
            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)

            s = extractString(buffer, 8); // 4 BYTE (value!)
            double voltage = MUtils.hexToFloat(s).floatValue();

            return voltage;
        }

        /**
         * Reads a 2-byte integer value after the type, unlike the float-valued blocks.
         */
        public int memoryBlockCapacitance(String data) {
            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)

            s = extractString(buffer, 4); // 2 BYTE (value!)
            int co = MUtils.hexToInt(s);

            return co;
        }

        public double memoryBlockDD(String data) {
            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)

            s = extractString(buffer, 8); // 4 BYTE (value!)
            double voltage = MUtils.hexToFloat(s).floatValue();

            return voltage;
        }

        /**
         * The current float is followed by a single elapsed byte, so elapsed values in these
         * blocks fit in one byte.
         */
        public DielectricDischarge memoryBlockDDCurrent(String data) {
            DielectricDischarge dd;
            StringBuilder buffer = new StringBuilder(data);

            String s = extractString(buffer, 2); // 1 BYTE (type!)

            s = extractString(buffer, 8); // 4 BYTE (value!)
            double voltage = MUtils.hexToFloat(s).floatValue();



            s = extractString(buffer, 2); // 1 BYTE (elapsed!)
            int elapsed = MUtils.hexToInt(s);

            dd = new DielectricDischarge(elapsed, voltage);

            return dd;
        }


        /**
         * The shared cursor of every parser: returns the next length characters and deletes them
         * from the builder, so each call depends on the ones before it. Asking for more than
         * remains throws StringIndexOutOfBoundsException from substring.
         */
        protected String extractString(StringBuilder b, int length) {
            String s = b.substring(0, length);


            b.delete(0, length);

            return s;
        }
    }


    /**
     * Every method returns an unsent read Message. The quantity argument is the number of
     * registers the matching Parse method expects to consume.
     */
    public class Read extends Modbus.Read {

        /**
         * The caller chooses how far into the real-time block to read. statusTestNumber needs at
         * least 4 registers, and the dielectric-discharge fields need 25.
         */
        public Message status(int quantity) {
            return buildRead(ID_REAL_TIME_READ,
                    ADR_RT_STATUS, quantity);
        }

        public Message capacitance() {
            return buildRead(ID_CAPACITANCE_READ,
                    ADR_RT_CAP, 1);
        }

        public Message pi() {
            // PI, SVT, DAI and DD each request 2 registers, the 8 characters that their Parse
            // counterparts decode as one float.
            return buildRead(ID_PI_READ,
                    ADR_RT_PI, 2);
        }

        public Message svt() {
            return buildRead(ID_SVT_READ,
                    ADR_RT_SVT, 2);
        }

        public Message dai() {
            return buildRead(ID_DAI_READ,
                    ADR_RT_DAI, 2);
        }

        public Message dd() {
            return buildRead(ID_DD_READ,
                    ADR_RT_DD, 2);
        }


        public Message batteryLevel() {
            return buildRead(ID_BATTERY_LEVEL_READ,
                    ADR_RT_BATTERY, 1);
        }



        /**
         * Each current range has its own register, offset from ADR_ADJUST_FACTOR by currentRange.
         */
        public Message adjustFactor(int currentRange) {
            return buildRead(ID_ADJUST_FACTOR_READ,
                    ADR_ADJUST_FACTOR + currentRange, 1);
        }

        public Message buzzer() {
            return buildRead(ID_BUZZER_PARAM_READ,
                    ADR_BUZZER, 1);
        }


        public Message timeout() {
            return buildRead(ID_TIMEOUT_READ,
                    ADR_TIMEOUT, 1);
        }


        public Message timeElapsed() {
            return buildRead(ID_TIME_ELAPSED_READ,
                    ADR_RT_ELAPSED, 1);
        }

        public Message testNumber() {
            return buildRead(ID_TEST_NUMBER_READ,
                    ADR_RT_TEST_NUMBER, 1);
        }

        public Message testDate() {
            return buildRead(ID_TEST_DATE_READ,
                    ADR_RT_DATE, 2);
        }

        public Message resistance() {
            return buildRead(ID_RESISTANCE_READ,
                    ADR_RT_OHMS, 2);
        }

        public Message voltage() {
            return buildRead(ID_TEST_VOLTAGE_READ,
                    ADR_TEST_VOLTAGE, 1);
        }


        public Message remoteControl() {
            return buildRead(ID_REMOTE_CONTROL_READ,
                    ADR_REMOTE_CONTROL, 1);
        }

        public Message mode() {
            return buildRead(ID_MODE_READ,
                    ADR_MODE, 1);
        }

        public Message dateTimeFormat() {
            // Uses the literal id -5, which matches none of the ID_ constants.
            return buildRead(-5,
                    ADR_DATE_TIME_FORMAT, 1);
        }

        public Message language() {
            return buildRead(-7,
                    ADR_LANGUAGE, 1);
        }

        /**
         * Three registers cover format, language and mode.
         */
        public Message setup() {
            return buildRead(ID_GENERAL_SETUP_READ,
                    ADR_DATE_TIME_FORMAT, 3);
        }

        /**
         * Requests the same three registers as setup but under ID_INITIAL_SETUP_READ, so the reply
         * can be routed differently.
         */
        public Message setupInitial() {
            return buildRead(ID_INITIAL_SETUP_READ,
                    ADR_DATE_TIME_FORMAT, 3);
        }



        /**
         * 24 registers starting at the manual block, the amount that Parse.testsParams consumes.
         */
        public Message testsParams() {
            return buildRead(ID_TESTS_PARAMS_READ,
                    ADR_PRM_MANUAL_VOLT, 24);
        }

        public Message testsParamsManual() {
            return buildRead(ID_PARAMS_MANUAL_READ,
                    ADR_PRM_MANUAL_VOLT, 8);
        }

        public Message testsParamsTimer() {
            return buildRead(ID_PARAMS_TIMER_READ,
                    ADR_PRM_TIMER_VOLT, 8);
        }

        public Message testsParamsSVT() {
            return buildRead(ID_PARAMS_SVT_READ,
                    ADR_PRM_SVT_VOLT, 10);
        }

        public Message testsParamsRamp() {
            return buildRead(ID_PARAMS_RAMP_READ,
                    ADR_PRM_RAMP_VOLT, 4);
        }

        /**
         * 27 registers from ADR_RT_STATUS, which reaches ADR_RT_DD_ELAPSED at offset 24 and its
         * register at 25.
         */
        public Message watingCapOrDD() {
            return buildRead(ID_WAITING_CAP_OR_DD_READ,
                    ADR_RT_STATUS, 27);
        }

    }

    /**
     * Builds write Messages. The multi-register builders lay fields out exactly as the matching
     * Parse method reads them.
     */
    public class Write extends Modbus.Write {




        /**
         * Integer division truncates toward zero, so 250 is sent as 2 and reads back as 200
         * through Parse.buzzer.
         */
        public Message buzzer(int buzzer) {
            buzzer = buzzer / 100;

            return buildWriteSingle(ID_BUZZER_PARAM_WRITE, ADR_BUZZER,
                    buzzer);
        }


        public Message timeout(int timeout) {
            return buildWriteSingle(ID_TIMEOUT_WRITE, ADR_TIMEOUT,
                    timeout);
        }


        /**
         * Writes BIT_CONFIG_CHANGE to the status register rather than to the remote-control
         * register.
         */
        public Message resetConfigChanged(){
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADR_RT_STATUS,
                    BIT_CONFIG_CHANGE);
        }



        /**
         * start, stop, print and the toggles below each send one mask to ADR_REMOTE_CONTROL. The
         * register's other flags are not included, so each write carries only its own bit.
         */
        public Message start() {
            return buildWriteSingle(ID_START_WRITE, ADR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop() {
            return buildWriteSingle(ID_STOP_WRITE, ADR_REMOTE_CONTROL, BIT_STOP);
        }

        public Message print() {
            return buildWriteSingle(ID_PRINT_WRITE, ADR_REMOTE_CONTROL, BIT_PRINT);
        }

        public Message filterOnOff() {
            return buildWriteSingle(ID_FILTER_WRITE, ADR_REMOTE_CONTROL, BIT_FILTER);
        }

        public Message holdOnOff() {
            return buildWriteSingle(ID_HOLD_WRITE, ADR_REMOTE_CONTROL, BIT_HOLD);
        }

        public Message buzzerOnOff() {
            return buildWriteSingle(ID_BUZZER_WRITE, ADR_REMOTE_CONTROL, BIT_BUZZER);
        }

        public Message adjustModeOnOff() {
            return buildWriteSingle(ID_ADJUST_MODE_WRITE, ADR_REMOTE_CONTROL, BIT_ADJUST_MODE);
        }


        public Message voltage(int volts) {
            return buildWriteSingle(ID_TEST_VOLTAGE_WRITE, ADR_TEST_VOLTAGE, volts);
        }


        /**
         * Converts the two format indices to a bit array with MUtils.getDateTimeFormat and sends
         * it as one register under the literal id -6.
         */
        public Message dateTimeFormat(int dateFormat, int timeFormat){
             boolean[] bits;
            bits = MUtils.getDateTimeFormat(dateFormat, timeFormat);

            int value = MUtils.bitArrayToInt(bits, 0, 16);

             return buildWriteSingle(-6, ADR_DATE_TIME_FORMAT, value);
        }


        public Message language(int value){
            return buildWriteSingle(-8, ADR_LANGUAGE, value);
        }

        public Message mode(int value){
            return buildWriteSingle(ID_MODE_WRITE, ADR_MODE, value);
        }


        /**
         * Needs a Device, and a bit array from getDateTimeFormat with at least six entries. Bits 4
         * and 5 are overwritten after the formats are set.
         */
        public Message setup(Device device){
            boolean[] bits;
            bits = MUtils.getDateTimeFormat(device.getDateFormat(), device.getTimeFormat());

            // bit 4: dielectric discharge enabled, bit 5: capacitance enabled
            bits[4] = device.getDDEnabled();
            bits[5] = device.getCapEnabled();


            // Three 4-character fields, 12 characters in all, matching the quantity 3 and the
            // order that Parse.setup reads.
            String message = "";
            int value = MUtils.bitArrayToInt(bits, 0, 16);
            message += MUtils.intToHex(value, 4);
             value = device.getLanguage();
            message += MUtils.intToHex(value, 4);
            value = device.getOperationMode();
            message += MUtils.intToHex(value, 4);

            return buildWriteMultiples(ID_GENERAL_SETUP_WRITE,
                    ADR_DATE_TIME_FORMAT, 3, message);
        }

        /**
         * The layout mirrors Parse.paramsManual: 4 + 8 + 4 + 16 = 32 characters, which is the 8
         * registers passed explicitly below.
         */
        public Message paramsManual(ParamManual params){
            String message = "";

            message += MUtils.intToHex(params.getMaxVolts(),4);
            message += MUtils.floatToHex((float)params.getLimitOhms(),8);


            // Fills register 0x2013, which Parse.paramsManual skips.
            message += "FFFF";

            message += MUtils.intToHex(params.getPiTimeA(),4);
            message += MUtils.intToHex(params.getPiTimeB(),4);
            message += MUtils.intToHex(params.getDaiTimeA(),4);
            message += MUtils.intToHex(params.getDaiTimeB(),4);

            return buildWriteMultiples(ID_PARAMS_MANUAL_WRITE,
                    ADR_PRM_MANUAL_VOLT,
                    8,
                    message);
        }

        public Message paramsTimer(ParamTimer params){
            String message = "";

            message += MUtils.intToHex(params.getMaxVolts(),4);
            message += MUtils.floatToHex((float)params.getLimitOhms(),8);


            message += MUtils.intToHex(params.getTimer(),4);

            message += MUtils.intToHex(params.getPiTimeA(),4);
            message += MUtils.intToHex(params.getPiTimeB(),4);
            message += MUtils.intToHex(params.getDaiTimeA(),4);
            message += MUtils.intToHex(params.getDaiTimeB(),4);


            // The register count comes from the message length: 4 + 8 + 4 + 16 = 32 characters
            // gives 8, the count Read.testsParamsTimer asks for.
            return buildWriteMultiples(ID_PARAMS_TIMER_WRITE,
                    ADR_PRM_TIMER_VOLT,
                    message.length() / 4,
                    message);
        }

        public Message paramsSVT(ParamSVT params){
            String message = "";

            message += MUtils.intToHex(params.getMaxVolts(),4);
            message += MUtils.floatToHex((float)params.getLimitOhms(),8);

            // Five padding registers cover 0x2033-0x2037, so the step fields land at 0x2038 and
            // 0x2039. The total is 4 + 8 + 20 + 8 = 40 characters, which is 10 registers.
            message += "FFFFFFFFFFFFFFFFFFFF";

            message += MUtils.intToHex(params.getStepSeconds(),4);
            message += MUtils.intToHex(params.getStepVolts(),4);


            return buildWriteMultiples(ID_PARAMS_SVT_WRITE,
                    ADR_PRM_SVT_VOLT,
                    message.length() / 4,
                    message);
        }

        public Message paramsRamp(ParamRamp params){
            String message = "";

            message += MUtils.intToHex(params.getMaxVolts(),4);
            message += MUtils.floatToHex((float)params.getLimitOhms(),8);
            message += MUtils.intToHex(params.getTimer(),4);

            // 4 + 8 + 4 = 16 characters gives 4 registers, matching Read.testsParamsRamp.
            return buildWriteMultiples(ID_PARAMS_RAMP_WRITE,
                    ADR_PRM_RAMP_VOLT,
                    message.length() / 4,
                    message);
        }
    }


}
