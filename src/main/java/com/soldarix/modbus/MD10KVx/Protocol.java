/*
 * Builds Modbus request messages for the instrument and decodes its hex responses. Read and Write
 * call the inherited buildRead and buildWriteSingle with an ID label, a register address and
 * either a word count or a value to write. Parse works on the cleaned response, taking fixed-width
 * chunks from the front: four hex characters per 16-bit register and eight per two-register float.
 * Each parser expects the register order that a matching Read request returns, so for example
 * measurement must be given the response to status(true).
 */
package com.soldarix.modbus.MD10KVx;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

public class Protocol extends Modbus {
    /**
     * Masks for the remote-control register, each given as a 16-character binary string with one
     * set bit.
     */
    private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);

    private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
    private static final int BIT_FILTER = MUtils.bitArrayToInt("0000000000001000", 0, 16);
    private static final int BIT_HOLD = MUtils.bitArrayToInt("0000000000010000", 0, 16);
    private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000100000", 0, 16);

    private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);

    private final int WORD_SIZE = 4;

    /**
     * Label passed with every request built below; the prefixes group real-time, configuration and
     * remote-control items.
     */
    public enum ID {
        FILTER_WRITE,
        HOLD_WRITE,
        START_WRITE,
        STOP_WRITE,
        PRINT_WRITE,

        RT_STATUS,
        RT_BATTERY_LEVEL_READ,
        RT_TIME_ELAPSED_READ,
        RT_TEST_NUMBER_READ,
        RT_RESISTANCE_READ,
        RT_TEST_DATE_READ,
        RT_VOLTAGE_READ,
        RT_VOLTAGE_WRITE,
        RT_CAPACITANCE_READ,
        RT_PI_READ,
        RT_SVT_READ,
        RT_DAI_READ,

        CONF_REMOTE_CONTROL_READ,

        CONF_MODE_READ,
        CONF_MODE_WRITE,
        CONF_BUZZER_READ,
        CONF_BUZZER_WRITE,
        CONFIG_CHANGE_WRITE,
        CONF_TIMEOUT_READ,
        CONF_TIMEOUT_WRITE,
        CONF_VOLTAGE_READ,
        CONF_VOLTAGE_WRITE,
        CONF_LIM_READ,
        CONF_LIM_WRITE,

        REMOTE_CONTROL_READ,

    }

    // Blocos de Memória
    public static final int MEM_BLOCK_EMPTY                               = 0xFF;
    /**
     * One-byte block type codes, two hex characters each.
     */
    public static final int MEM_BLOCK_HEADER                              = 0xCA;
    public static final int MEM_BLOCK_DAI                                 = 0xCD;
    public static final int MEM_BLOCK_PI                                  = 0xCC;
    public static final int MEM_BLOCK_SVT                                 = 0xCE;
    public static final int MEM_BLOCK_CAPACITANCE                         = 0xCF;
    public static final int MEM_BLOCK_DD                                  = 0xD0;
    public static final int MEM_BLOCK_DD_CURRENT                          = 0xD1;
    // STATUS
    public static int ADDR_RT_STATUS             = 0x0350;

    public static int ADDR_BATTERY_LEVEL         = 0x0351;

    public static int ADDR_ELAPSED_MIN           = 0x0352;
    public static int ADDR_ELAPSED_SEC           = 0x0353;
    /**
     * Resistance, voltage, current, PI, SVT and DAI each take two registers, so these addresses
     * step by 2, and their reads and parsers use 2 words or 8 hex characters.
     */
    public static int ADDR_RESISTANCE            = 0x0354;
    public static int ADDR_VOLTAGE               = 0x0356;
    public static int ADDR_CURRENT               = 0x0358;
    /**
     * Capacitance uses a single register, and 0x035B is held as reserved so that PI starts on
     * 0x035C.
     */
    public static int ADDR_CAPACITANCE           = 0x035A;
    public static int ADDR_RT_RESERVED           = 0x035B;

    public static int ADDR_PI                    = 0x035C;
    public static int ADDR_SVT                   = 0x035E;
    public static int ADDR_DAI                   = 0x0360;
    public static int ADDR_TEST_DATE             = 0x0362;

    public static int ADDR_REMOTE_CONTROL        = 0x2002;
    public static int ADDR_TEST_NUMBER           = 0x2001;

    public static int ADDR_CONF_GENERAL          = 0x2000;
    public static int ADDR_CONF_VOLTAGE          = 0x2003;
    public static int ADDR_CONF_MODE             = 0x2004;
    public static int ADDR_CONF_LIM              = 0x2005;
    public static int ADDR_CONF_BUZZER           = 0x2006;
    public static int ADDR_CONF_TIMEOUT          = 0x2007;

    public Read read;
    public Write write;
    public Parse parse;

    public Protocol() {
        this.read = new Read();
        this.write = new Write();
        this.parse = new Parse();

        MAX_MEMORY = 4095;
    }

    public class Read extends Modbus.Read {

        public Message status(boolean extended) {
            // The extended read of 10 words from 0x0350 covers status, battery, minutes, seconds
            // and three two-register floats (1+1+1+1+2+2+2), exactly what measurement consumes;
            // the short read of 2 words covers status and battery for battery().
            int nwords = extended ? 10 : 2;
            return Protocol.this.buildRead(ID.RT_STATUS, ADDR_RT_STATUS, nwords);
        }

        public Message voltage() {
            return Protocol.this.buildRead(ID.RT_VOLTAGE_READ, ADDR_VOLTAGE, 2);
        }

        public Message capacitance() {
            return Protocol.this.buildRead(ID.RT_CAPACITANCE_READ, ADDR_CAPACITANCE, 1);
        }

        public Message dai() {
            return Protocol.this.buildRead(ID.RT_DAI_READ, ADDR_DAI, 2);
        }

        public Message pi() {
            return Protocol.this.buildRead(ID.RT_PI_READ, ADDR_PI, 2);
        }

        public Message svt() {
            return Protocol.this.buildRead(ID.RT_SVT_READ, ADDR_SVT, 2);
        }

        public Message testDate() {
            // Four registers, 16 hex characters, starting at 0x0362.
            return Protocol.this.buildRead(ID.RT_TEST_DATE_READ, ADDR_TEST_DATE, 4);
        }

        public Message testNumber() {
            return Protocol.this.buildRead(ID.RT_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
        }

        public Message remoteControl() {
            return Protocol.this.buildRead(ID.REMOTE_CONTROL_READ, ADDR_REMOTE_CONTROL, 1);
        }

        public Message confVoltage() {
            return Protocol.this.buildRead(ID.CONF_VOLTAGE_READ, ADDR_CONF_VOLTAGE, 1);
        }

        public Message confMode() {
            return Protocol.this.buildRead(ID.CONF_MODE_READ, ADDR_CONF_MODE, 1);
        }

        public Message confLim() {
            return Protocol.this.buildRead(ID.CONF_LIM_READ, ADDR_CONF_LIM, 1);
        }

        public Message confBuzzer() {
            return Protocol.this.buildRead(ID.CONF_BUZZER_READ, ADDR_CONF_BUZZER, 1);
        }

        public Message confTimeout() {
            return Protocol.this.buildRead(ID.CONF_TIMEOUT_READ, ADDR_CONF_TIMEOUT, 1);
        }

    }

    public class Write extends Modbus.Write {
        // Requests
        public Message start() {
            // Start, stop, printer and filter all write to the same remote-control register and
            // differ only in which single bit is set.
            return Protocol.this.buildWriteSingle(ID.START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop() {
            return Protocol.this.buildWriteSingle(ID.STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        public Message printerOnOff() {
            return Protocol.this.buildWriteSingle(ID.PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT);
        }

        public Message filterOnOff() {
            return Protocol.this.buildWriteSingle(ID.FILTER_WRITE, ADDR_REMOTE_CONTROL, BIT_FILTER);
        }

        public Message confVoltage(int voltage) {
            // The value is written as given; it is not checked against Device's voltage range or
            // step.
            return Protocol.this.buildWriteSingle(ID.CONF_VOLTAGE_WRITE, ADDR_CONF_VOLTAGE, voltage);
        }

        public Message confMode(int mode) {
            return Protocol.this.buildWriteSingle(ID.CONF_MODE_WRITE, ADDR_CONF_MODE, mode);
        }

        public Message confLim(int lim) {
            return Protocol.this.buildWriteSingle(ID.CONF_LIM_WRITE, ADDR_CONF_LIM, lim);
        }

        public Message confBuzzer(int level) {

            // Integer division sends hundreds, e.g. 250 becomes 2 and anything under 100 becomes
            // 0.
            return Protocol.this.buildWriteSingle(ID.CONF_BUZZER_WRITE, ADDR_CONF_BUZZER, level / 100);
        }

        public Message confTimeout(int time) {
            // Halved with integer division, e.g. 61 becomes 30.
            return Protocol.this.buildWriteSingle(ID.CONF_TIMEOUT_WRITE, ADDR_CONF_TIMEOUT, time / 2);
        }
    }

    public class Parse extends Modbus.Parse {

        public boolean[] status(String rawResponse) {
            boolean [] status = {};

            // Each extractString call takes the next n characters off the front of the builder,
            // which is what lets the skipped status chunks below move the read position.
            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));

            // Only the first register is decoded, even when the extended status response is passed
            // in.
            status = MUtils.hexToBitArray(MUtils.extractString(sBuilder, 4));

            return status;
        }

        public int battery(String rawResponse) {
            int level = 0;

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));
            // Skips the status register so that the second register, battery level, is read next.
            MUtils.extractString(sBuilder, 4);  // Status

            level = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));

            return level;
        }

        public Measurement measurement(String rawResponse) {
            int elapsed_min, elapsed_sec;
            double resistance, voltage, current;


            Measurement meas = new Measurement();

            StringBuilder sBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));
            // The first two registers are skipped; elapsed time follows as minutes and then
            // seconds, one register each.
            MUtils.extractString(sBuilder, 4);  // Status
            MUtils.extractString(sBuilder, 4);  // Battery level

            elapsed_min = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
            elapsed_sec = MUtils.hexToInt(MUtils.extractString(sBuilder, 4));
            // Each 8-character chunk is two registers decoded as a float; floatValue followed by
            // widening to double keeps only float precision.
            resistance = MUtils.hexToFloat(MUtils.extractString(sBuilder, 8)).floatValue();
            voltage = MUtils.hexToFloat(MUtils.extractString(sBuilder, 8)).floatValue();
            current = MUtils.hexToFloat(MUtils.extractString(sBuilder, 8)).floatValue();

            // Minutes and seconds are merged into total seconds, e.g. 2 and 5 become 125.
            meas.setElapsed(elapsed_min, elapsed_sec);
            meas.setOhms(resistance);
            meas.setVolts(voltage);
            meas.setAmps(current);

            return meas;
        }

        public int capacitance(String rawResponse) {
            int capacitance = 0;

            StringBuilder mBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));

            // Reads the single register that read.capacitance requests.
            capacitance = MUtils.hexToInt(MUtils.extractString(mBuilder, 4));

            return capacitance;
        }

        public double dai(String rawResponse) {
            double dai = 0;

            StringBuilder mBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));
            // Two registers decoded as a float; pi and svt below use the same layout.
            dai = MUtils.hexToFloat(MUtils.extractString(mBuilder, 8)).floatValue();

            return dai;
        }

        public double pi(String rawResponse) {
            double pi = 0;

            StringBuilder mBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));
            pi = MUtils.hexToFloat(MUtils.extractString(mBuilder, 8)).floatValue();

            return pi;
        }

        public double svt(String rawResponse) {
            double svt = 0;

            StringBuilder mBuilder = new StringBuilder(MUtils.cleanResponse(rawResponse));
            svt = MUtils.hexToFloat(MUtils.extractString(mBuilder, 8)).floatValue();

            return svt;
        }

    }
}
