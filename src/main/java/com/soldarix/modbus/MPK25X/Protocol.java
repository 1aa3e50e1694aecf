/*
 * Builds Modbus request messages for the resistance meter and decodes its hex responses. The
 * register map is kept in static address constants. The inner Read and Write objects, created once
 * per Protocol, pair those addresses with request IDs through the base builders. Parse takes the
 * replies apart field by field into Measure, Device or TestData objects, consuming four hex
 * characters per 16-bit register and eight per float. Some register counts depend on the firmware
 * and hardware versions held statically in Modbus.
 */
package com.soldarix.modbus.MPK25X;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.util.Date;

public class Protocol extends Modbus {
    
    public Read read;
    public Write write;
    public Parse parse;
    
    /**
     * Real-time registers run from 848 to 863. Each float takes two consecutive registers, which
     * is why ohms, compensated ohms, amps, temperature and volts are two addresses apart.
     */
    public static int ADDR_RT_STATUS = 848;
    public static int ADDR_RT_ELAPSED = 850;
    public static int ADDR_RT_TEST_NUMBER = 851;
    public static int ADDR_RT_OHMS = 852;
    public static int ADDR_RT_OHMS_COMP = 854;
    public static int ADDR_RT_AMPS = 856;
    public static int ADDR_RT_TEMP = 858;
    public static int ADDR_RT_VOLTS = 860;
    public static int ADDR_RT_BATTERY = 849;
    public static int ADDR_RC_GENERAL = 1024;
    public static int ADDR_RC_PWM = 1025;
    public static int ADDR_CF_GENERAL = 8192;
    public static int ADDR_CF_LANGUAGE = 8193;
    public static int ADDR_CF_AMP_RANGE = 8194;
    public static int ADDR_CF_ALPHA_METAL = 8198;
    public static int ADDR_CF_AUTO_AMPS = 8200;
    public static int ADDR_CF_AUTO_TIMER = 8201;
    public static int ADDR_RT_PWM = 862;
    public static int ADDR_RT_DATE = 863;
    
    public static final int ID_RT_STATUS_READ = 1;
    public static final int ID_BATTERY_LEVEL_READ = 2;
    public static final int ID_TIME_ELAPSED_READ = 3;
    public static final int ID_TEST_NUMBER_READ = 4;
    public static final int ID_RESISTANCE_READ = 5;
    public static final int ID_REMOTE_CONTROL_READ = 6;
    public static final int ID_CURRENT_CONTROL_READ = 7;
    public static final int ID_CURRENT_RANGE_READ = 8;
    public static final int ID_CURRENT_RANGE_WRITE = 9;
    public static final int ID_START_WRITE = 10;
    public static final int ID_STOP_WRITE = 11;
    public static final int ID_PRINT_WRITE = 12;
    public static final int ID_FILTER_WRITE = 13;
    public static final int ID_SAVE_WRITE = 14;
    public static final int ID_TEMPERATURE_COMP_WRITE = 15;
    public static final int ID_CURRENT_CONTROL_WRITE = 16;
    public static final int ID_CF_GENERAL_READ = 17;
    public static final int ID_CF_GENERAL_WRITE = 18;
    public static final int ID_ADJUST_FACTOR_READ = 19;
    public static final int ID_ADJUST_MODE_WRITE = 20;
    public static final int ID_AUTO_PILOT_WRITE = 21;
    public static final int ID_CONFIG_CHANGE_WRITE = 22;
    public static final int ID_AUTO_DETAILS_READ = 23;
    public static final int ID_AUTO_DETAILS_WRITE = 24;
    public static final int ID_PWM_READ = 25;
    public static final int ID_PWM_WRITE = 26;
    public static final int ID_MEM_POINTER_TO_SAVE_READ = 27;
    public static final int ID_RT_DATE_READ = 28;
    
    //MEMORY BLOCKS
    public static final int MEM_BLOCK_HEADER = 203;
    public static final int MEM_BLOCK_RESULT = 204;
    public static final int MEM_BLOCK_CURRENT = 205;
    public static final int MEM_BLOCK_TEMPERATURE = 206;
    
    //REGISTER BITS
    private static final int BIT_START          = MUtils.bitArrayToInt("0000000000000001",0,16);
    private static final int BIT_STOP           = MUtils.bitArrayToInt("0000000000000010",0,16);
    private static final int BIT_PRINT          = MUtils.bitArrayToInt("0000000000000100",0,16);
    private static final int BIT_FILTER         = MUtils.bitArrayToInt("0000000000001000",0,16);
    private static final int BIT_SAVE           = MUtils.bitArrayToInt("0000000000010000",0,16);
    private static final int BIT_TEMPERATURE_COMP_ON= MUtils.bitArrayToInt("0000000000100000",0,16);
    private static final int BIT_ADJUST_MODE    = MUtils.bitArrayToInt("1000000000000000",0,16);
    private static final int BIT_AUTO_PILOT     = MUtils.bitArrayToInt("0000000000000000",0,16);
    private static final int BIT_CONFIG_CHANGE  = MUtils.bitArrayToInt("0000000000000000",0,16);

    public Protocol() {
        read = new Read();
        write = new Write();
        parse = new Parse();
    }
    
    public class Read extends Modbus.Read{

        /**
         * While a test runs, 15 registers from 848 are read, covering 848 to 862. One reply then
         * carries status, battery, elapsed time, test number, both resistances, amps, temperature,
         * volts and PWM. When idle, only status and battery are read.
         */
        public Message status(boolean running) {
            int nb = running ? 15 : 2;
            return buildRead(ID_RT_STATUS_READ, ADDR_RT_STATUS, nb);
        }

        public Message setup() {
            int nb = 10;

            // Firmware above 14, or 14 on any hardware revision other than 3, reads 10 registers
            // up to 8201, which covers metal alpha, auto amps and auto timer. Otherwise 6
            // registers stop at 8197.
            if(Modbus.FIRMWARE_VERSION > 14 || (Modbus.FIRMWARE_VERSION == 14 && Modbus.HARDWARE_VERSION != 3))
                nb = 10;
            else
                nb = 6;

            return buildRead(ID_CF_GENERAL_READ, ADDR_CF_GENERAL, nb);
        }
        
        public Message testDate() {
            // The test date spans two registers, returned as eight hex characters for
            // Parse.testDate.
            return buildRead(ID_RT_DATE_READ, ADDR_RT_DATE, 2);
        }

        public Message memoryPointerToSave() {
            int address = Modbus.ADDR_MEMORY_POINTER;
            return buildRead(ID_MEM_POINTER_TO_SAVE_READ, address, 1);
        }

    }
    
    public class Write extends Modbus.Write{
        
        public Message start() {
            return buildWriteSingle(ID_START_WRITE, ADDR_RC_GENERAL, BIT_START);
        }

        public Message stop() {
            return buildWriteSingle(ID_STOP_WRITE, ADDR_RC_GENERAL, BIT_STOP);
        }

        public Message printer() {
            return buildWriteSingle(ID_PRINT_WRITE, ADDR_RC_GENERAL, BIT_PRINT);
        }

        public Message filter() {
            return buildWriteSingle(ID_FILTER_WRITE, ADDR_RC_GENERAL, BIT_FILTER);
        }
        
        public Message tempCompOnOff() {
            return buildWriteSingle(ID_TEMPERATURE_COMP_WRITE, ADDR_RC_GENERAL, BIT_TEMPERATURE_COMP_ON);
        }
        
        /**
         * Clamps the value to 0..950 before writing to 1025, so 1200 is sent as 950 and -5 as 0.
         */
        public Message pwm(int pwmPercent) {
            int pwm = pwmPercent;
            if(pwm > 950) pwm = 950;
            if(pwm < 0) pwm = 0;
            
            return buildWriteSingle(ID_PWM_WRITE, ADDR_RC_PWM, pwm);
        }
        
        public Message setup(Device device) {
            // Starts from the date and time format bits, then sets bit 0 for auto-save, bit 4 for
            // Fahrenheit and bit 5 for the temperature reference.
            boolean[] bitsDate = MUtils.getDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
            bitsDate[0] = device.getAutoSave();
            bitsDate[4] = device.getTempUnity() == 1;
            bitsDate[5] = device.getTempRef() == 1;

            // Older firmware keeps a single metal bit at 6. Auto-mode firmware copies the first
            // four entries of the metal type's bit array into bits 6 to 9 and stores the mode in
            // bits 14 and 15: mode 1 sets 14, mode 2 sets 15, and any other mode clears both.
            if(!device.fwHasAutoMode()) {
                bitsDate[6] = device.getMetalType() == 1;
            }
            else {
                boolean[] bitsMetal = MUtils.intToBitArray(device.getMetalType());
                for (int i = 0; i < 4; i++) {
                    bitsDate[6 + i] = bitsMetal[i];
                }

                if (device.getMode() == 2) {
                    bitsDate[14] = false;
                    bitsDate[15] = true;
                } else if (device.getMode() == 1) {
                    bitsDate[14] = true;
                    bitsDate[15] = false;
                } else {
                    bitsDate[14] = false;
                    bitsDate[15] = false;
                }
            }

            // The general bits, language and amp range are concatenated as 12 hex characters and
            // written together to the three registers from 8192, the same layout Parse.setup reads
            // back.
            String hex = "";

            hex += MUtils.intToHex(MUtils.bitArrayToInt(bitsDate, 0, 16), 4);
            hex += MUtils.intToHex(device.getLanguage(), 4);
            hex += MUtils.intToHex(device.getAmpRange(), 4);

            return buildWriteMultiples(ID_CF_GENERAL_WRITE, ADDR_CF_GENERAL, 3, hex);
        }

        public Message autoSetup(Device device) {
            String hex = "";
            // Metal alpha is held scaled by one million and sent as a float, so 3930 goes out as
            // 0.00393. Together with auto amps and auto timer it fills four registers from 8198.
            hex += MUtils.floatToHex((float) (device.getMetalAlpha() / 1e6), 8);
            hex += MUtils.intToHex(device.getAutoAmps(), 4);
            hex += MUtils.intToHex(device.getAutoTimer(), 4);

            return buildWriteMultiples(ID_AUTO_DETAILS_WRITE, ADDR_CF_ALPHA_METAL, 4, hex);
        }
        
        public Message clearConfigChanged() {
            // Writes to the status register at 848 rather than the control register at 1024.
            return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_RT_STATUS, BIT_CONFIG_CHANGE);
        }
        
        public Message save() {
            return buildWriteSingle(ID_SAVE_WRITE, ADDR_RC_GENERAL, BIT_SAVE);
        }
        
    }
    
    public class Parse extends Modbus.Parse{
        
        /**
         * Only the first register is used; its four hex characters become the status bit array.
         */
        public boolean[] status(String response) {
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));
            String statusHex = MUtils.extractString(response2, 4);

            return MUtils.hexToBitArray(statusHex);
        }
        
        /**
         * Skips the status register and returns the next one as the battery level, or 0 when the
         * reply ends after status.
         */
        public int batteryLevel(String response) {
            int retorno = 0;
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));
            MUtils.extractString(response2, 4);
            
            if(response2.length() >= 4) {
                retorno = MUtils.hexToInt(MUtils.extractString(response2, 4));
            }

            return retorno;
        }
        
        /**
         * Needs four registers. Skipping status, battery and elapsed leaves the test number from
         * 851; a shorter reply gives -1.
         */
        public int testNumber(String response) {
            int retorno = -1;
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));
            
            if(response2.length() >= 16) {
                MUtils.extractString(response2, 12);
                retorno = MUtils.hexToInt(MUtils.extractString(response2, 4));
            }

            return retorno;
        }
        
        /**
         * Expects the 15-register running status reply, 60 hex characters, and returns null for
         * anything shorter. The amp range is not in the reply, so the caller supplies it.
         */
        public Measure testMeasure(String response, int ampRange) {
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));
            Measure retorno = null;

            if(response2.length() >= 60) {
                boolean[] bitsControl = MUtils.hexToBitArray(MUtils.extractString(response2, 4));

                MUtils.extractString(response2, 4);

                retorno = new Measure();
                retorno.setAmpsRange(ampRange);
                // Status is three bits starting at bit 5 of the status register; FormatData reads
                // 1, 2 and 4 as wait, over and low.
                retorno.setStatus(MUtils.bitArrayToInt(bitsControl, 5, 3));
                retorno.setElapsed(MUtils.hexToInt(MUtils.extractString(response2, 4)));
                // Skips the test number register at 851, so the next eight characters are the ohms
                // float at 852.
                MUtils.extractString(response2, 4);
                retorno.setOhms(MUtils.hexToFloat(MUtils.extractString(response2, 8)));

                // If this value throws, the exception is swallowed and ohmsComp keeps its -1
                // default.
                try {
                    retorno.setOhmsComp(MUtils.hexToFloat(MUtils.extractString(response2, 8)));
                }
                catch(Exception e) {}

                retorno.setAmps(MUtils.hexToFloat(MUtils.extractString(response2, 8)));

                // A failed temperature read leaves it at -1, which Measure treats as no
                // compensation.
                try {
                    retorno.setTemperature(MUtils.hexToFloat(MUtils.extractString(response2, 8)));
                }
                catch(Exception e) {}
            }

            return retorno;
        }
        
        public Date testDate(String response) {
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));
            
            // The date needs eight hex characters, the two registers at 863; a shorter reply gives
            // null.
            if(response2.length() >= 8) {
                return MUtils.hexToDate(MUtils.extractString(response2, 8));
            }
            else {
                return null;
            }
        }
        
        public int pwm(String response) {
            int retorno = 0;
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));

            // Skipping 56 characters, 14 registers from 848, leaves the PWM register at 862.
            if(response2.length() >= 60) {
                MUtils.extractString(response2, 56);
                retorno = MUtils.hexToInt(MUtils.extractString(response2, 4));
            }

            return retorno;
        }
        
        public void setup(Device device, String response) {
            StringBuilder response2 = new StringBuilder(MUtils.cleanResponse(response));

            // The first register holds the general configuration bits, in the layout Write.setup
            // builds.
            boolean[] bitsDate = MUtils.hexToBitArray(MUtils.extractString(response2, 4));
            device.setAutoSaveEnabled(bitsDate[0]);

            device.setDateFormat(dateFormat(bitsDate));
            device.setTimeFormat(timeFormat(bitsDate));

            device.setTempUnity(bitsDate[4] ? 1 : 0);
            device.setTempRef(bitsDate[5] ? 1 : 0);

            int metal = 0;
            int mode = 0;
            // Which metal and mode bits are read depends on the firmware, as in Write.setup; older
            // firmware always gets mode 0.
            if(device.fwHasAutoMode()) {
                metal = MUtils.bitArrayToInt(bitsDate, 6, 4);
                mode = MUtils.bitArrayToInt(bitsDate, 14, 2);
            }
            else {
                metal = bitsDate[6] ? 1 : 0;
            }
            device.setMetalType(metal);
            device.setMode(mode);

            // Language and amp range are each read only if another register remains. A shorter
            // reply leaves those device settings unchanged.
            if(response2.length() >= 4) {
                device.setLanguage(MUtils.hexToInt(MUtils.extractString(response2, 4)));
            }

            if(response2.length() >= 4) {
                device.setAmpRange(MUtils.hexToInt(MUtils.extractString(response2, 4)));
            }

            // The 12 skipped characters are registers 8195 to 8197. Alpha at 8198, auto amps and
            // auto timer follow, 28 characters in all. Alpha is scaled back up by one million and
            // truncated to int.
            if(device.fwHasAutoMode() && response2.length() >= 28) {
                MUtils.extractString(response2, 12);
                device.setMetalAlpha((int)(MUtils.hexToFloat(MUtils.extractString(response2, 8)).floatValue() * 1e6));
                device.setAutoAmps(MUtils.hexToInt(MUtils.extractString(response2, 4)));
                device.setAutoTimer(MUtils.hexToInt(MUtils.extractString(response2, 4)));
            }

        }

        /**
         * Memory block replies are not cleaned. The first two characters, one byte, are skipped,
         * then the test number and date follow. Model and serial stay empty.
         */
        public TestData memoryBlockHeader(String response) {
            TestData retorno;

            StringBuilder response2 = new StringBuilder(response);
            TestData t = new TestData("", "");
            
            MUtils.extractString(response2, 2);
            t.setTestNumber(MUtils.hexToInt(MUtils.extractString(response2, 4)));
            t.setDate(MUtils.hexToDate(MUtils.extractString(response2, 8)));
            
            retorno = t;
            return retorno;
        }

        public void memoryBlockResult(String response, Measure m) {
            StringBuilder response2 = new StringBuilder(response);
            
            MUtils.extractString(response2, 2);
            m.setElapsed(MUtils.hexToInt(MUtils.extractString(response2, 4)));
            m.setOhms(MUtils.hexToFloat(MUtils.extractString(response2, 8)));

            String buffer2 = response2.toString();
            // Everything left after elapsed time and ohms is taken as the status.
            m.setStatus(MUtils.hexToInt(buffer2));

        }

        public void memoryBlockCurrent(String response, TestData data, Measure m) {
            StringBuilder response2 = new StringBuilder(response);
            
            MUtils.extractString(response2, 2);
            m.setAmps(MUtils.hexToFloat(MUtils.extractString(response2, 8)));
            // These bits share the general configuration layout: bit 4 unit, bit 5 reference, bits
            // 6 to 9 metal, bits 14 and 15 mode.
            boolean[] bitText = MUtils.hexToBitArray(MUtils.extractString(response2, 4));
            
            data.setTempUnity(bitText[4] ? 1 : 0);
            data.setTempRef(bitText[5] ? 1 : 0);
            data.setMetalType(MUtils.bitArrayToInt(bitText, 6, 4));
            data.setTestMode(MUtils.bitArrayToInt(bitText, 14, 2));
            
            String buffer2 = response2.toString();
            // The characters left after the bits give the amp range.
            m.setAmpsRange(MUtils.hexToInt(buffer2));
        }
        
        public void memoryBlockTemperature(String response, Measure m) {
            StringBuilder response2 = new StringBuilder(response);
            
            MUtils.extractString(response2, 2);
            m.setOhmsComp(MUtils.hexToFloat(MUtils.extractString(response2, 8)));
            // temperature is stored as one byte for the integer part and one for the decimal part
            int integerPart = MUtils.hexToInt(MUtils.extractString(response2, 2));
            int decimalPart = MUtils.hexToInt(MUtils.extractString(response2, 2));
            // The two bytes are joined as text, so 0x19 and 0x07 give 25.7.
            m.setTemperature(Float.parseFloat(integerPart + "." + decimalPart));

        }

        
    }
    
}
