/*
 * Checks, against fixed strings, how NumberParser, the MD10KVx measurement and the DT70KV
 * FormatData turn numbers into text with units and back. The cases cover unit prefixes, mm:ss
 * times and an out-of-range current.
 */
package com.soldarix.modbus;

import com.soldarix.modbus.DT70KV.FormatData;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Values turned into display text and back. */
public class FormatTest extends CoreTestBase {

    @Test
    public void numberParser() {
        assertEquals(-12, NumberParser.parseInt("-12 V"));
        assertEquals("kΩ", NumberParser.parseIntUnity("10 kΩ"));
        assertEquals(5000000000000L, NumberParser.parseLongStringUnity("5 TΩ"));
        // 1500 Ω gives "1 kΩ", so the fraction is dropped rather than rounded.
        assertEquals("1 kΩ", NumberParser.getOhmFormattedString(1500));
        assertEquals("02:05", NumberParser.getTimeFormattedString(125));
        assertEquals(150, NumberParser.parseTimeMMSS("2:30"));
        // 1.999 gives "1.99", not "2.00", so the value is cut to two decimals.
        assertEquals("1.99", NumberParser.getIndexAsString(1.999));
    }

    @Test
    public void md10kvxCurrentsBelowOneAmpere() {
        com.soldarix.modbus.MD10KVx.Measurement m = new com.soldarix.modbus.MD10KVx.Measurement();
        assertEquals("1.50 mA", m.formatAmps(1.5e-3));
        assertEquals("4.70 µA", m.formatAmps(4.7e-6));
        assertEquals("500 nA", m.formatAmps(5e-7));
    }

    @Test
    public void dt70kvFormatData() {
        FormatData f = new FormatData();
        assertEquals("02:05", f.elapsed(125));
        assertEquals("12.3 kV", f.volts(12345));
        // 9876 V gives "9.87 kV", cut to three digits rather than rounded to 9.88.
        assertEquals("9.87 kV", f.volts(9876.0));
        assertEquals("123 µA", f.amps(0.0001237));
        assertEquals("> 500 µA", f.amps(600));
    }
}
