/*
 * Builds Modbus ASCII request frames for a device and decodes the hex payloads of its replies.
 * Register addresses, frame delimiters and the last-read device identity are static fields, so
 * setRevisionMap, enableFrameDelimiters and the Parse methods affect every Modbus instance at
 * once. Each instance's Read, Write and Parse helpers share one memory-reading cursor.
 * Parse.memoryPointer sets how many blocks exist, Read.memoryFull requests the next batch,
 * Parse.memorySplitBlocks consumes it and advances the cursor, and Read.stillHasMemoryToRead
 * decides whether to loop again. Every request comes back as a Message tagged with an id, either
 * an ID_ constant or an enum ordinal.
 */
package com.soldarix.modbus;

import com.soldarix.DeviceList;
import com.soldarix.DeviceModel;

import java.util.Date;
import java.util.TimeZone;

public class Modbus {
    /**
     * Total memory size, used as the denominator in Parse.memoryFree; setMaxMemorySize replaces it
     * for all instances.
     */
    protected static int MAX_MEMORY = 0x0FFF;

    /**
     * Codes 1 to 3 match the standard Modbus exception codes for an illegal function, address and
     * data value; an exception reply sets the 0x80 bit of the function code, the value
     * FC_EXCEPTION_BASE holds.
     */
    public static final int ERR_FUNCTION_CODE = 1;
    public static final int ERR_ADDRESS = 2;
    public static final int ERR_DATA_VALUE = 3;
    public static final int ERR_UNKNOWN = 4;
    public static final int FC_EXCEPTION_BASE = 0x80;


    /**
     * Message ids used by the int overloads are all negative, so they never collide with the
     * non-negative ordinals that the Enum overloads pass.
     */
    public static final int ID_DATE_READ = -1;
    public static final int ID_DATE_WRITE = -2;
    public static final int ID_MODEL_READ = -3;
    public static final int ID_MEM_POINTER_READ = -4;

    public static final int ID_DATE_TIME_FORMAT_READ = -5;
    public static final int ID_DATE_TIME_FORMAT_WRITE = -6;

    public static final int ID_LANGUAGE_READ = -7;
    public static final int ID_LANGUAGE_WRITE = -8;

    public static final int ID_MEMORY_MAP_READ = -9;
    public static final int ID_MODEL_ID_READ = -10;

    public static final int ID_BRAND_READ = -11;

    public static final int ID_MEM_POINTER_WRITE = -12;
    public static final int ID_SERIAL_NUMBER_READ = -13;

    public static final int ID_MEMORY_READ = -14;
    public static final int ID_BRAND_WRITE = -17;

    public static final int ID_FIRMWARE_READ = -16;
    public static final int ID_HARDWARE_READ = -18;
    public static final int ID_FREE_MEMORY_READ = -19;
    public static final int ID_MEMORY_LAST_READ = -20;

    // Slave address placed at the start of every frame
    protected static final int IP = 1;

    // *** CONFIGURÁVEIS ****************

    public static int ADDR_NETWORK_ID = 0x0001;

    /**
     * setRevisionMap rewrites these identity and clock addresses for the device's memory-map
     * revision, so requests that use them should be built after that call.
     */
    public static int ADDR_MODEL_ID = 0xFFFF;
    public static int ADDR_MODEL = 0x0002;
    public static int ADDR_BRAND = 0xFFFF;
    public static int ADDR_SERIAL_NUMBER = 0x0010;
    public static int ADDR_FIRMWARE_VERSION = 0x000E;
    public static int ADDR_HARDWARE_VERSION = 0x000F;
    public static int ADDR_CURRENT_DATE_TIME = 0x000C;


    public static int ADDR_BACKLIGHT = 0x2003;
    public static int ADDR_CONTRAST = 0x2004;

    /**
     * Log memory is addressed in blocks of four registers, so block n (counted from 1) starts at
     * ADDR_MEMORY + (n - 1) * 4.
     */
    public static int ADDR_MEMORY = 0x8000;
    public static int ADDR_MEMORY_POINTER = 0x0200;
    public static int ADDR_MEMORY_MAP = 0x0000;

    /**
     * Revision last passed to setRevisionMap; MEMORY_MAP_ID_VERSION equals the first revision
     * given the second address layout there, and MEMORY_MAP_MAX_VERSION the last revision it
     * handles.
     */
    public static int MEMORY_MAP = 1;
    public static final int MEMORY_MAP_ID_VERSION = 4;
    public static final int MEMORY_MAP_MAX_VERSION = 5;

    public static final String START_FRAME = ":";
    public static final String END_FRAME = "\r\n";

    /**
     * Overwritten by Parse.model and Parse.equipmentID; HARDWARE_VERSION and FIRMWARE_VERSION are
     * set by Parse.hardware and Parse.firmware.
     */
    public static int DEVICE_ID = -1;
    public static int HARDWARE_VERSION;
    public static int FIRMWARE_VERSION;


    /**
     * Standard Modbus function codes for reading holding registers, writing one register and
     * writing several registers.
     */
    public static final int FC_READ = 0x03;
    public static final int FC_WRITE_SINGLE = 0x06;
    public static final int FC_WRITE_MULTIPLES = 0x10;

    /**
     * Delimiters actually wrapped around each frame; enableFrameDelimiters switches them between
     * the colon/CRLF pair and empty strings.
     */
    private static String SF = START_FRAME;
    private static String EF = END_FRAME;
    private static boolean isFramesEnabled = true;

    /**
     * Revisions 1 to 3 share one address layout and 4 to 5 another; any other value leaves every
     * address unchanged but is still stored in MEMORY_MAP. Frames built before this call keep the
     * addresses they were built with.
     */
    public static void setRevisionMap(int revision) {
        switch (revision) {
            case 1:
            case 2:
            case 3:

                ADDR_MODEL_ID = 0xFFFF;
                ADDR_MODEL = 0x0002;
                ADDR_BRAND = 0xFFFF;
                ADDR_SERIAL_NUMBER = 0x0010;
                ADDR_FIRMWARE_VERSION = 0x000E;
                ADDR_HARDWARE_VERSION = 0x000F;
                ADDR_CURRENT_DATE_TIME = 0x000C;
                break;
            case 4:
            case 5:

                ADDR_MODEL_ID = 0x0002;
                ADDR_MODEL = 0x0003;
                ADDR_BRAND = 0x0008;
                ADDR_SERIAL_NUMBER = 0x0012;
                ADDR_FIRMWARE_VERSION = 0x0016;
                ADDR_HARDWARE_VERSION = 0x0017;
                ADDR_CURRENT_DATE_TIME = 0x0018;

                break;
        }

        MEMORY_MAP = revision;
    }

    public static void setMaxMemorySize(int maxMemory){
        MAX_MEMORY = maxMemory;
    }

    /**
     * Only frames built after the call change, in every instance, because SF and EF are static;
     * Messages already built keep their delimiters.
     */
    public static void enableFrameDelimiters(boolean enable) {
        isFramesEnabled = enable;

        if(isFramesEnabled) {
            SF = START_FRAME;
            EF = END_FRAME;
        } else {
            SF = "";
            EF = "";
        }
    }

    public static boolean isFrameDelimitersEnabled() {
        return isFramesEnabled;
    }

    public static final int LANG_ENGLISH = 0;
    public static final int LANG_SPANISH = 1;
    public static final int LANG_PORTUGUESE = 2;

    protected static final int LANG_MIN_OPT = 0;
    protected static final int LANG_MAX_OPT = 2;

    public static final int DATE_YYYY_MM_DD = 0;
    public static final int DATE_MM_DD_YY = 1;
    public static final int DATE_DD_MM_YY = 2;
    public static final int TIME_12H = 3;
    public static final int TIME_24H = 4;


    private int currentPointer;
    /**
     * memoryPointer is the block count read from the device and initialPointer the 1-based next
     * block to request; isSplitBlock records whether a batch was parsed since the last memoryFull
     * request.
     */
    private int memoryPointer;

    private boolean isSplitBlock = false;

    /**
     * Largest batch, in blocks, that the no-argument memoryFull requests.
     */
    private int numOfBlocks = 5;
    private int initialPointer = 1;

    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    protected Message buildRead(Enum<?> id, int address, int quantity) {
        return buildRead(id.ordinal(), address, quantity);
    }

    /**
     * The slave address, function code, start register and register count are written as hex, then
     * passed through MUtils.setCheckSum and wrapped in SF/EF. Read.model under revision 4 gives
     * address 1, function 3, start 0x0003 and count 5 before the checksum.
     */
    protected Message buildRead(int id, int address, int quantity) {
        String modbusAddr = MUtils.intToHex(IP, 2);
        String functionCode = MUtils.intToHex(FC_READ, 2);
        String startRegister = MUtils.intToHex(address, 4);
        String numOfRegisters = MUtils.intToHex(quantity, 4);

        String data = modbusAddr + functionCode + startRegister + numOfRegisters;
        data = MUtils.setCheckSum(data);

        String frame = SF + data + EF;

        return new Message(id, frame);
    }

    protected Message buildWriteSingle(Enum<?> id, int address, int value) {
        return buildWriteSingle(id.ordinal(), address, value);
    }

    protected Message buildWriteSingle(int id, int address, int value) {
        String modbusAddr = MUtils.intToHex(IP, 2);
        String functionCode = MUtils.intToHex(FC_WRITE_SINGLE, 2);
        String startRegister = MUtils.intToHex(address, 4);
        String data = MUtils.intToHex(value, 4);

        data = modbusAddr + functionCode + startRegister + data;
        data = MUtils.setCheckSum(data);

        String frame = SF + data + EF;
        return new Message(id, frame);
    }

    protected Message buildWriteMultiples(Enum<?> id, int address, int quantity, String data) {
        return buildWriteMultiples(id.ordinal(), address, quantity, data);
    }

    /**
     * The byte count is quantity * 2 because each register holds two bytes, and data is appended
     * as given, so it has to be hex text of that size: 10 registers mean 20 bytes, 40 hex digits.
     */
    protected Message buildWriteMultiples(int id, int address, int quantity, String data) {
        String modbusAddr = MUtils.intToHex(IP, 2);
        String functionCode = MUtils.intToHex(FC_WRITE_MULTIPLES, 2);
        String startRegister = MUtils.intToHex(address, 4);
        String numOfRegisters = MUtils.intToHex(quantity, 4);
        String byteCount = MUtils.intToHex(quantity * 2, 2);

        data = modbusAddr + functionCode +
                startRegister + numOfRegisters +
                byteCount + data;
        data = MUtils.setCheckSum(data);

        String frame = SF + data + EF;
        return new Message(id, frame);
    }

    protected Message buildWriteMultiples(Enum<?> id, int address, int quantity, long data) {
        return buildWriteMultiples(id.ordinal(), address, quantity, data);
    }

    /**
     * The value is appended as Long.toHexString text (lowercase, no leading zeros), so its digit
     * count follows the value rather than quantity.
     */
    protected Message buildWriteMultiples(int id, int address, int quantity, long data) {
        String modbusAddr = MUtils.intToHex(IP, 2);
        String functionCode = MUtils.intToHex(FC_WRITE_MULTIPLES, 2);
        String startRegister = MUtils.intToHex(address, 4);
        String numOfRegisters = MUtils.intToHex(quantity, 4);
        String byteCount = MUtils.intToHex(quantity * 2, 2);

        String string = modbusAddr + functionCode + startRegister + numOfRegisters + byteCount;

        string += Long.toHexString(data);
        string = MUtils.setCheckSum(string);

        String frame = SF + string + EF;

        return new Message(id, frame);
    }

    /**
     * Same as the long overload except that the byte-count field comes from the caller instead of
     * quantity * 2.
     */
    protected Message buildWriteMultiples(int id, int address, int quantity, int byteCount, long data) {
        String modbusAddr = MUtils.intToHex(IP, 2);
        String functionCode = MUtils.intToHex(FC_WRITE_MULTIPLES, 2);
        String startRegister = MUtils.intToHex(address, 4);
        String numOfRegisters = MUtils.intToHex(quantity, 4);
        String byteCountString = MUtils.intToHex(byteCount, 2);

        String string = modbusAddr + functionCode + startRegister + numOfRegisters + byteCountString;

        string += Long.toHexString(data);
        string = MUtils.setCheckSum(string);

        String frame = SF + string + EF;

        return new Message(id, frame);
    }

    /**
     * Each method builds one read request with a fixed register count: brand 10, model 5, serial
     * 4, date 2, the rest 1.
     */
    public class Read {

        public Message memoryMap() {
            return buildRead(Modbus.ID_MEMORY_MAP_READ, Modbus.ADDR_MEMORY_MAP, 1);
        }

        public Message hardware() {
            return buildRead(Modbus.ID_HARDWARE_READ, Modbus.ADDR_HARDWARE_VERSION, 1);
        }

        public Message firmware() {
            return buildRead(Modbus.ID_FIRMWARE_READ, Modbus.ADDR_FIRMWARE_VERSION, 1);
        }

        public Message equipmentID() {
            return buildRead(Modbus.ID_MODEL_ID_READ, Modbus.ADDR_MODEL_ID, 1);
        }

        public Message brand() {
            return buildRead(Modbus.ID_BRAND_READ, Modbus.ADDR_BRAND, 10);
        }

        public Message model() {
            return buildRead(Modbus.ID_MODEL_READ, Modbus.ADDR_MODEL, 5);
        }

        public Message serial() {
            return buildRead(Modbus.ID_SERIAL_NUMBER_READ, Modbus.ADDR_SERIAL_NUMBER, 4);
        }

        public Message memoryPointer() {
            return buildRead(Modbus.ID_MEM_POINTER_READ, Modbus.ADDR_MEMORY_POINTER, 1);
        }

        /**
         * Reads the same pointer register as memoryPointer; only the id differs, and
         * Parse.memoryFree turns that pointer into a free percentage.
         */
        public Message memoryFree() {
            return buildRead(Modbus.ID_FREE_MEMORY_READ, Modbus.ADDR_MEMORY_POINTER, 1);
        }

        /**
         * False before the first batch is parsed, because memoryFull clears isSplitBlock. With
         * memoryPointer 7, the first batch reads blocks 1 to 5 and moves initialPointer to 6,
         * giving true; the second reads 6 to 7 and moves it to 8, giving false.
         */
        public boolean stillHasMemoryToRead() {
            return initialPointer <= memoryPointer && isSplitBlock;
        }

        /**
         * Start blocks of 0 or below map to the first block; block 3 with quantity 2 reads 8
         * registers from 0x8008.
         */
        public Message memoryLast(int startBlockAddress, int quantity) {
            int address = startBlockAddress <= 0 ?
                    ADDR_MEMORY :
                    ADDR_MEMORY + ((startBlockAddress - 1) * 4);

            return buildRead(Modbus.ID_MEMORY_LAST_READ, address, quantity * 4);
        }

        /**
         * Same addressing as memoryLast; only the message id differs.
         */
        public Message memory(int startBlockAddress, int quantity) {
            int address = startBlockAddress <= 0 ?
                    ADDR_MEMORY :
                    ADDR_MEMORY + ((startBlockAddress - 1) * 4);

            return buildRead(Modbus.ID_MEMORY_READ, address, quantity * 4);
        }

        /**
         * Requests the next batch from initialPointer, up to numOfBlocks blocks and fewer near the
         * end. With memoryPointer 12 and initialPointer 1 the gap is 11, so 5 blocks (20
         * registers) are read from 0x8000; with memoryPointer 3 it is 3 blocks.
         */
        public Message memoryFull()  {
            isSplitBlock = false;

            // The gap-of-zero branch yields 1, the same as gap + 1, so a single remaining block is
            // still requested.
            int blocksToRead = memoryPointer - initialPointer >= numOfBlocks ?
                    numOfBlocks :
                    memoryPointer - initialPointer == 0 ? 1 : memoryPointer - initialPointer + 1;

            int address = initialPointer <= 0 ?
                    ADDR_MEMORY :
                    ADDR_MEMORY + ((initialPointer - 1) * 4);

            return buildRead(Modbus.ID_MEMORY_READ, address, blocksToRead * 4);
        }

        /**
         * Like memoryFull() but with a caller-supplied limit; a limit of 10 with memoryPointer 7
         * and initialPointer 1 shrinks to 7 blocks.
         */
        public Message memoryFull(int blockSizes)  {
            isSplitBlock = false;

            if (memoryPointer - initialPointer < blockSizes) {
                blockSizes = memoryPointer - initialPointer == 0 ? 1 : memoryPointer - initialPointer + 1;
            }

            int address = initialPointer <= 0 ?
                    ADDR_MEMORY :
                    ADDR_MEMORY + ((initialPointer - 1) * 4);

            return buildRead(Modbus.ID_MEMORY_READ, address, blockSizes * 4);
        }

        public Message date() {
            return buildRead(Modbus.ID_DATE_READ, Modbus.ADDR_CURRENT_DATE_TIME, 2);
        }
    }

    public class Write {

        public Message date() {
            long time = MUtils.getCurrentTime();

            return buildWriteMultiples(Modbus.ID_DATE_WRITE, Modbus.ADDR_CURRENT_DATE_TIME, 2, time);
        }

        public Message brand(String brand) {
            return buildWriteMultiples(Modbus.ID_BRAND_WRITE, Modbus.ADDR_BRAND, 10, brand);
        }

        public Message date(Date date) {
            long time;

            // The device keeps local time: shift by the zone offset, plus DST when it is in effect now
            if (TimeZone.getDefault().inDaylightTime(new Date())) {
                // Shifting the epoch milliseconds by the zone and dividing by 1000 gives whole
                // local seconds; at UTC-3 without DST, 12:00 UTC is sent as the seconds for 09:00.
                time = (date.getTime() + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings()) / 1000;

            } else {
                time = (date.getTime() + TimeZone.getDefault().getRawOffset()) / 1000;
            }

            return buildWriteMultiples(Modbus.ID_DATE_WRITE, Modbus.ADDR_CURRENT_DATE_TIME, 2, time);
        }

        /**
         * Erasing consists of zeroing the memory pointer register with a single-register write.
         */
        public Message memoryErase() {
            return buildWriteSingle(Modbus.ID_MEM_POINTER_WRITE, Modbus.ADDR_MEMORY_POINTER, 0x0000);
        }
    }

    public class Parse {

        /**
         * Only indexes 1 and 2 are read here and index 3 in timeFormat, so the array needs at
         * least four entries. False/true gives YYYY_MM_DD, true/false gives MM_DD_YY, and equal
         * flags give DD_MM_YY.
         */
        public int dateFormat(boolean[] DHM) {
            if (!DHM[1] && DHM[2]) {
                return DATE_YYYY_MM_DD;
            } else if (DHM[1] && !DHM[2]) {
                return DATE_MM_DD_YY;
            } else {
                return DATE_DD_MM_YY;
            }
        }

        public int timeFormat(boolean[] DHM) {
            return DHM[3] ? TIME_12H : TIME_24H;
        }

        public Date date(String response) {
            response = MUtils.cleanResponse(response);
            return MUtils.hexToDate(response);
        }

        public String serial(String response) {
            response = MUtils.cleanResponse(response);
            // FF pairs become 00 before conversion, and String.trim removes NUL characters as well
            // as spaces from both ends.
            String serial = response.trim().replaceAll("FF", "00");
            return MUtils.hexToString(serial).trim();
        }

        public DeviceModel model(String response) {
            response = MUtils.cleanResponse(response);
            response = response.replaceAll("FF", "00");

            String modelName = MUtils.hexToString(response).trim();
            // A -9999 result from getIdByModel is stored as 0; the lookup runs twice, and the
            // result also replaces the static DEVICE_ID.
            DEVICE_ID = DeviceList.getIdByModel(modelName) != -9999
                    ? DeviceList.getIdByModel(modelName) : 0;

            return new DeviceModel(DEVICE_ID, modelName, "");
        }

        public int memoryMap(String response) {
            response = MUtils.cleanResponse(response);
            // Every FF is replaced only when the reply starts with FF, so FFFF parses as 0 while
            // 00FF stays 255.
            if (response.startsWith("FF")) response = response.replace("FF", "00");
            return MUtils.hexToInt(response);
        }

        public int hardware(String response) {

            try {
                // A failed conversion returns -1 and leaves HARDWARE_VERSION unchanged; firmware
                // and equipmentID have no such guard, so their exceptions reach the caller.
                HARDWARE_VERSION = MUtils.hexToInt(MUtils.cleanResponse(response));
                return HARDWARE_VERSION;
            } catch (Exception e) {
                return -1;
            }
        }

        public int firmware(String response) {
            FIRMWARE_VERSION = MUtils.hexToInt(MUtils.cleanResponse(response));
            return FIRMWARE_VERSION;
        }

        public int equipmentID(String response) {
            DEVICE_ID = MUtils.hexToInt(MUtils.cleanResponse(response));
            return DEVICE_ID;
        }

        public String brand(String response) {
            response = MUtils.cleanResponse(response);

            return MUtils.hexToStringWithoutNonPrintChars(response);
        }

        /**
         * Resetting initialPointer makes the next memoryFull start at block 1; memoryFree goes
         * through this method, so it resets the cursor as well.
         */
        public int memoryPointer(String response) {
            response = MUtils.cleanResponse(response);
            memoryPointer = MUtils.hexToInt(response);

            initialPointer = 1;

            return memoryPointer;
        }

        public String[] memorySplitBlocks(String response) {
            isSplitBlock = true;

            String memory = MUtils.cleanResponse(response);

            // Each block is 16 hex characters long
            int sizeOfByes = 16;
            // Integer division drops a trailing partial block: 90 hex characters give 5 blocks,
            // and the last 10 characters are ignored.
            String[] parsedData = new String[memory.length() / sizeOfByes];

            for (int i = 0; i < parsedData.length; i++) {
                parsedData[i] = memory.substring(0, sizeOfByes);

                if (memory.length() > sizeOfByes) {
                    memory = memory.substring(sizeOfByes, memory.length());
                }
            }

            // The cursor advances by the blocks actually parsed, not by the number requested.
            initialPointer += parsedData.length;

            return parsedData;
        }


        public int memoryGetBlockType(String response) {
            // The block type is the first byte (two hex digits); a cleaned reply shorter than two
            // characters makes substring throw.
            return MUtils.hexToInt(MUtils.cleanResponse(response).substring(0, 2));
        }

        public int memoryFree(String response) {
            int pointer = memoryPointer(response);
            // The percentage is truncated: with MAX_MEMORY 4095 and pointer 1000, (3095 * 100) /
            // 4095 = 75. A MAX_MEMORY of 0 makes this throw ArithmeticException.
            return ((MAX_MEMORY - pointer) * 100) / MAX_MEMORY;
        }
    }
}
