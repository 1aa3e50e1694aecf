/*
 * Extends the HP60KV protocol and adds an 80000 V device voltage constant.
 */
package com.soldarix.modbus.HP80KV;

public class Protocol extends com.soldarix.modbus.HP60KV.Protocol {
    
    public static final int DEVICE_MAX_VOLTAGE = 80000;
}
