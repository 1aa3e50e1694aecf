/*
 * Both constructors finish the parent setup first and then replace formatData with this package's
 * FormatData, so its OVERRANGE of 10 applies.
 */
package com.soldarix.modbus.MD10KVR;

public class TestData extends com.soldarix.modbus.MD15KVR.TestData {

    public TestData() {
        super();
        formatData = new FormatData();
    }

    public TestData(String value, String unit) {
        super(value, unit);
        formatData = new FormatData();
    }

}
