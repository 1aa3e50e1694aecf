/*
 * Reuses the parent protocol's read and write request builders unchanged and swaps in a Parse
 * subclass with its own memoryBlockHeader. That header string is consumed left to right in
 * fixed-width hex chunks: a 2-character block ID that is thrown away, a 4-character test number,
 * an 8-character date and a 2-character mode.
 */
package com.soldarix.modbus.MD10KVR;

import com.soldarix.modbus.MUtils;

public class Protocol extends com.soldarix.modbus.MD15KVR.Protocol {
    public static final long OVERRANGE = 10000000000000L;
    public static final int MAX_VOLTAGE = 10000;

    /**
     * Declared with the parent's nested types; only parse gets a subclass instance here.
     */
    public com.soldarix.modbus.MD15KVR.Protocol.Read read;
    public com.soldarix.modbus.MD15KVR.Protocol.Write write;
    public Parse parse;

    public Protocol() {
        read = new com.soldarix.modbus.MD15KVR.Protocol.Read();
        write = new com.soldarix.modbus.MD15KVR.Protocol.Write();
        parse = new Parse();
    }

    public class Parse extends com.soldarix.modbus.MD15KVR.Protocol.Parse {
        public Parse() {
            super();
        }

        @Override
        public TestData memoryBlockHeader(String rawResponse) {
            TestData data = new TestData("", "");

            StringBuilder mBuilder = new StringBuilder(rawResponse);
            extractString(mBuilder, 2);  // Block ID

            // The short cast keeps only the low 16 bits, so a parsed value above 32767 turns
            // negative.
            short test_number = (short) MUtils.hexToInt(extractString(mBuilder, 4));
            data.setTestNumber(test_number);
            data.setDate(MUtils.hexToDate(extractString(mBuilder, 8)));
            data.setMode(MUtils.hexToInt(extractString(mBuilder, 2)));

            return data;
        }
    }


}
