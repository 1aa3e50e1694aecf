/*
 * Sets the inherited OVERRANGE value to 10 once the parent constructor has run.
 */
package com.soldarix.modbus.MD10KVR;

public class FormatData extends com.soldarix.modbus.MD15KVR.FormatData {

    public FormatData() {
        OVERRANGE = 10;
    }
}
