/*
 * Builds Modbus request messages for this instrument and decodes its hex replies. Read and Write
 * create Message objects from the register addresses and command ids declared here, using builders
 * inherited from Modbus. Parse cleans a reply with MUtils.cleanResponse and then consumes
 * fixed-width hex fields from its front, in the same order as the registers that start at
 * ADDR_RT_STATUS. The three inner objects are non-static, so each one belongs to a single Protocol
 * instance.
 */
package com.soldarix.modbus.MTD20KWR;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;

public class Protocol extends Modbus {
    /*Memory map*/
    public static int ADDR_RT_STATUS = 0x0350;
    public static int ADDR_RT_BATTERY = 0x0351;
    public static int ADDR_RT_TEST_NUMBER = 0x0352;
    public static int ADDR_RT_TEST_DATE = 0x0353;
    public static int ADDR_RT_OHM = 0x0355;
    public static int ADDR_RT_EXT_VOLT = 0x035B;

    public static int ADDR_CF_GENERAL = 0x2000;
    public static int ADDR_REMOTE_CONTROL = 0x0400;

    /*Command id*/
    public static final int ID_STATUS_READ = 1;
    public static final int ID_SETUP_READ = 2;
    public static final int ID_SETUP_WRITE = 3;
    public static final int ID_TEST_NUMBER_READ = 4;
    public static final int ID_START_WRITE = 5;
    public static final int ID_STOP_WRITE = 6;
    public static final int ID_BATTERY_READ = 7;
    public static final int ID_CONFIG_CHANGE_WRITE = 8;
    public static final int ID_EXT_VOLTAGE_READ = 9;

    /*Coils*/
    private static final int BIT_START          = MUtils.bitArrayToInt("0000000000000001", 0, 16);
    private static final int BIT_STOP           = MUtils.bitArrayToInt("0000000000000010", 0, 16);
    private static final int BIT_CONFIG_CHANGE  = MUtils.bitArrayToInt("0010000000000000", 0, 16);

    /*Size of information to read*/
    protected static final int SIZE_STATUS = 2;
    protected static final int SIZE_STATUS_FULL = 11;

    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();
    public class Read extends Modbus.Read {
        public Message status() {
            return buildRead(ID_STATUS_READ, ADDR_RT_STATUS, SIZE_STATUS);
        }

        /**
         * Uses the same command id as status() but reads the full block that statusMeasure
         * expects.
         */
        public Message statusFull() { return buildRead(ID_STATUS_READ, ADDR_RT_STATUS, SIZE_STATUS_FULL); }

        public Message setup() {
            return buildRead(ID_SETUP_READ, ADDR_CF_GENERAL, 1);
        }

        public Message testNumber() {
            return buildRead(ID_TEST_NUMBER_READ, ADDR_RT_TEST_NUMBER, 1);
        }

        public Message extVoltage() {
            return buildRead(ID_EXT_VOLTAGE_READ, ADDR_RT_EXT_VOLT, 2);
        }
    }

    public class Write extends Modbus.Write {
        public Message start() {
            return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
        }

        public Message stop() {
            return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
        }

        /**
         * Only bit 0 is ever set, true when the device mode is 1; the 16 bits become four hex
         * digits written to one register.
         */
        public Message setup(Device device) {
            boolean[] bits = new boolean[16];
            bits[0] = (device.getMode() == 1);
            String value = "" + MUtils.intToHex(MUtils.bitArrayToInt(bits, 0, 16), 4);
            return buildWriteMultiples(ID_SETUP_WRITE, ADDR_CF_GENERAL, 1, value);
        }

        public Message clearConfigChanged() {
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_REMOTE_CONTROL, BIT_CONFIG_CHANGE);
        }
    }

    public class Parse extends Modbus.Parse{
        /**
         * Returns the bits of the first register, which is the status word.
         */
        public boolean[] status(String response) {
            response = MUtils.cleanResponse(response);
            StringBuilder sb = new StringBuilder(response);
            String realStatus = extractString(sb, 4);
            return MUtils.hexToBitArray(realStatus);
        }

        public Measure statusMeasure(String response, Device device) {
            // status() works on its own copy of the reply, so the fields are read again here from
            // the start.
            boolean[] status = status(response);
            StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
            extractString(sb, 4);    //Real status
            extractString(sb, 4);    //Battery
            extractString(sb, 4);    //Test number
            extractString(sb, 8);    //Date
            Measure result = new Measure();
            result.setTestMode(device.getMode());
            // The timestamp is the time of parsing; the instrument's own date field is skipped
            // above.
            result.setDate(new Date());
            result.setOhms(MUtils.hexToFloat(extractString(sb, 8)));
            // Bit 4 wins over bit 3, so a reply with both set is reported as overrange.
            result.setStatus(status[4] ? Measure.STATUS_OVERRANGE : status[3] ? Measure.STATUS_WAIT : Measure.STATUS_NORMAL);
            result.setDistance(device.getDistance());
            result.setRodDeep(device.getRodDeep());
            return result;
        }

        /**
         * Fits the reply to status(): status first, then battery.
         */
        public int battery(String response) {
            response = MUtils.cleanResponse(response);
            StringBuilder sb = new StringBuilder(response);
            extractString(sb, 4);//Real status
            return MUtils.hexToInt(extractString(sb, 4));
        }

        public void setup(Device device, String response) {
            if(device == null)
                return;
            response = MUtils.cleanResponse(response);
            StringBuilder sb = new StringBuilder(response);
            // Only the first three bits of the register make up the mode value.
            int setup = MUtils.bitArrayToInt(MUtils.hexToBitArray(extractString(sb, 4)), 0, 3);
            device.setMode(setup);
        }

        public int testNumber(String response) {
            response = MUtils.cleanResponse(response);
            StringBuilder sb = new StringBuilder(response);
            return MUtils.hexToInt(extractString(sb, 4));
        }

        public double extVoltage(String response) {
            response = MUtils.cleanResponse(response);
            StringBuilder sb = new StringBuilder(response);

            double result;
            // A short reply or bad hex gives NaN instead of an exception.
            try { result = MUtils.hexToFloat(extractString(sb, 8)); }
            catch (Exception e) { result = Double.NaN; }
            return result;
        }

        /**
         * Removes and returns the first length characters; substring throws if fewer remain.
         */
        private String extractString(StringBuilder sb, int length) {
            String out = sb.substring(0, length);
            sb.delete(0, length);
            return out;
        }
    }
}
