/*
 * Checks, family by family, the framed status request each Protocol builds and the values its
 * parser takes from a reply made with CoreTestBase.reply. The reply helper adds slave 1, function
 * 03 and a byte count, so each reply's register list must match the count asked for. Some parsers
 * also depend on static Modbus settings, such as the firmware version in the MPK257 test, which
 * the base class puts back after each test.
 */
package com.soldarix.modbus;

import com.soldarix.DeviceInfo;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * For each family the app drives: its status request (slave 1, FC 03, first register, count,
 * LRC) and the values a made-up reply carries. Floats are IEEE hex: 447A0000 = 1000,
 * 459C4000 = 5000, 4EEE6B28 = 2e9, 35C9539C = 1.5e-6, 3627C5AC = 2.5e-6, 350637BD = 5e-7,
 * 41480000 = 12.5, 40700000 = 3.75, 41CC0000 = 25.5, 42C80000 = 100, 3E800000 = 0.25,
 * 3B03126F = 0.002, 3AA3D70A = 0.00125. 5F5E1000 is 2020-09-13 12:26:40 UTC.
 */
public class FamilyStatusTest extends CoreTestBase {
    /**
     * 0x5F5E1000 is 1600000000 seconds, and the parsers must return it as this Date in
     * milliseconds.
     */
    private static final Date DATE = new Date(1600000000000L);

    @Test
    public void dt70kv() {
        com.soldarix.modbus.DT70KV.Protocol p = new com.soldarix.modbus.DT70KV.Protocol();
        // 0350 is the first register and 000C the count 12; the LRC 9D is 256 minus the byte sum
        // 01+03+03+50+00+0C = 0x63.
        assertEquals(":01030350000C9D\r\n", p.read.status(12).getMessage());
        // 48 hex digits make 24 bytes, the 12 registers requested; 0x78 = 120 is the total elapsed
        // and 0x1E = 30 the elapsed.
        String r = reply("0002" + "0001" + "0078" + "0007" + "5F5E1000" + "001E" + "0000" + "459C4000" + "35C9539C");
        // The first two registers are the status words 0002 and 0001, and each asserted flag is
        // the one bit its word has set.
        assertTrue(p.parse.statusOne(r)[1]);
        assertTrue(p.parse.statusTwo(r)[0]);
        assertEquals(DATE, p.parse.statusMeasurementDate(r));
        com.soldarix.modbus.DT70KV.Measurement m = p.parse.statusMeasurement(r);
        assertEquals(120, m.getElapsedTotal());
        assertEquals(30, m.getElapsed());
        assertEquals(5000, m.getVolt(), 1e-9);
        assertEquals(1.5e-6, m.getAmpRT(), 1e-12);
    }

    @Test
    public void dt70kvStatusEndingInsideTheAmpsLeavesThemAtZero() {
        com.soldarix.modbus.DT70KV.Protocol p = new com.soldarix.modbus.DT70KV.Protocol();
        // 11 registers: the reply ends one register into the amps
        String r = reply("0002" + "0001" + "0078" + "0007" + "5F5E1000" + "001E" + "0000" + "459C4000" + "35C9");
        // Eleven registers leave only half of the amps float, yet the parse still returns the
        // voltage and leaves the amps at 0 instead of failing.
        com.soldarix.modbus.DT70KV.Measurement m = p.parse.statusMeasurement(r);
        assertEquals(5000, m.getVolt(), 1e-9);
        assertEquals(0, m.getAmpRT(), 0);
    }

    @Test
    public void hp60kv() {
        com.soldarix.modbus.HP60KV.Protocol p = new com.soldarix.modbus.HP60KV.Protocol();
        // The count is 0x0E = 14, so the byte sum is 0x65 and the LRC is 0x9B.
        assertEquals(":01030350000E9B\r\n", p.read.status(14).getMessage());
        // Four one-register words, four floats and two more words make the 14 registers; 0x3C = 60
        // is the elapsed and 0x78 = 120 the total.
        String r = reply("0001" + "0004" + "0032" + "003C" + "459C4000" + "3627C5AC" + "4EEE6B28" + "00000000" + "0003" + "0078");
        assertTrue(p.parse.statusOne(r)[0]);
        // Index 2 is the single bit set in 0004, which getStats also returns as 4.
        assertTrue(p.parse.statusTwo(r)[2]);
        com.soldarix.modbus.HP60KV.Measurement m = p.parse.statusMeasurement(r);
        assertEquals(4, m.getStats());
        assertEquals(60, m.getElapsed());
        assertEquals(5000, m.getVoltage());
        assertEquals(2.5e-6, m.getCurrent(), 1e-12);
        assertEquals(2e9, m.getResistance(), 1);
        assertEquals(120, m.getElapsedTotal());
    }

    @Test
    public void em4050() {
        com.soldarix.modbus.EM4050.Protocol p = new com.soldarix.modbus.EM4050.Protocol();
        // The EM4050 request takes no count and asks for 2 registers from 0350.
        assertEquals(":010303500002A7\r\n", p.read.status().getMessage());
        String r = reply("0001" + "0064");
        assertTrue(p.parse.status(r)[0]);
        assertFalse(p.parse.status(r)[1]);
        // 0x0064 is the battery level 100.
        assertEquals(100, p.parse.battery(r));
    }

    @Test
    public void em40xx() {
        com.soldarix.modbus.EM40XX.Protocol p = new com.soldarix.modbus.EM40XX.Protocol();
        // 16 registers from 0340; the reply below holds one float, four words and five floats, 2 +
        // 4 + 10 registers.
        assertEquals(":010303400010A9\r\n", p.read.statusFull().getMessage());
        String full = reply("41CC0000" + "0002" + "0001" + "0050" + "0000" + "41480000".repeat(5));
        assertTrue(p.parse.status(full)[0]);
        // Status is the third register and battery (0x50 = 80) the fourth in the full reply, and
        // the same parse methods also accept the two-register read below.
        assertEquals(80, p.parse.battery(full));
        // the short status read starts at the status register
        String shortRead = reply("0001" + "0050");
        assertTrue(p.parse.status(shortRead)[0]);
        assertEquals(80, p.parse.battery(shortRead));
    }

    @Test
    public void mdxxkvr() {
        com.soldarix.modbus.MDXXKVR.Protocol p = new com.soldarix.modbus.MDXXKVR.Protocol();
        // statusRunning asks for 10 registers from 0350.
        assertEquals(":01030350000A9F\r\n", p.read.statusRunning().getMessage());
        String r = reply("0001" + "0055" + "005A" + "000C" + "4EEE6B28" + "447A0000" + "350637BD");
        assertTrue(p.parse.status(r)[0]);
        // 0x55 = 85 is the battery, 0x5A = 90 the elapsed and 0x0C = 12 the test number; the amps
        // 5e-7 equal 1000 / 2e9.
        assertEquals(85, p.parse.batteryLevel(r));
        assertEquals(12, p.parse.statusTestNumber(r));
        com.soldarix.modbus.MDXXKVR.Measure m = p.parse.statusMeasurement(r);
        assertEquals(90, m.getElapsed());
        assertEquals(2e9, m.getOhms(), 1);
        assertEquals(1000, m.getVolts());
        assertEquals(5e-7, m.getAmps(), 1e-12);
    }

    @Test
    public void mdxxkvx() {
        com.soldarix.modbus.MDXXKVx.Protocol p = new com.soldarix.modbus.MDXXKVx.Protocol();
        assertEquals(":01030350000A9F\r\n", p.read.status(true).getMessage());
        String r = reply("0001" + "0064" + "0002" + "001E" + "4EEE6B28" + "447A0000" + "350637BD");
        assertTrue(p.parse.status(r)[0]);
        assertEquals(100, p.parse.batteryLevel(r));
        com.soldarix.modbus.MDXXKVx.Measure m = p.parse.statusMeasure(r);
        // 150 equals 0x0002 × 60 + 0x001E.
        assertEquals(150, m.getElapsed());
        assertEquals(2e9, m.getOhms(), 1);
        assertEquals(1000, m.getVolts(), 1e-9);
        assertEquals(5e-7, m.getAmps(), 1e-12);
    }

    @Test
    public void md5kvrTestDateIsTheRegisterAt0x364() {
        com.soldarix.modbus.MD5KVR.Protocol p = new com.soldarix.modbus.MD5KVR.Protocol();
        // status, battery, elapsed, test number, then ohms, volts, amps, capacity, PI, SVT, DAI, DD, date
        String r = reply("0001" + "0004" + "0078" + "0007" + "4EEE6B28" + "447A0000" + "350637BD" + "00000000"
                + "41480000" + "40700000" + "41CC0000" + "42C80000" + "5F5E1000");
        // Four one-register words and eight floats fill 0x350 to 0x363, so the date's two
        // registers start at 0x364.
        assertEquals(DATE, p.parse.statusTestDate(r));
    }

    @Test
    public void mpk257() {
        com.soldarix.modbus.MPK257.Protocol p = new com.soldarix.modbus.MPK257.Protocol();
        // The count 0x11 = 17 gives the byte sum 0x68 and the LRC 0x98.
        assertEquals(":01030350001198\r\n", p.read.status(17).getMessage());
        String r = reply("0040" + "0004" + "0078" + "0009" + "3B03126F" + "3AA3D70A" + "42C80000" + "41CC0000"
                + "3E800000" + "0BB8" + "5F5E1000");
        // Index 6 is the one bit set in 0x0040, 0x0004 is the battery and 0x0009 is the test
        // number.
        assertTrue(p.parse.statusDevice(r)[6]);
        assertEquals(4, p.parse.statusBatteryLevel(r));
        assertEquals(9, p.parse.statusTestNumber(r));
        com.soldarix.modbus.MPK257.Measurement m = p.parse.statusMeasurement(r);
        assertEquals(2, m.getStatus());
        // 0x78 = 120 is the elapsed time.
        assertEquals(120, m.getElapsedTime());
        assertEquals(0.002, m.getResistance(), 1e-9);
        assertEquals(0.00125, m.getResistanceCompensated(), 1e-9);
        assertEquals(100, m.getCurrent(), 1e-9);
        assertEquals(25.5, m.getTemperature(), 1e-6);
        // voltage, PWM and date follow only from firmware 3 on
        Modbus.FIRMWARE_VERSION = com.soldarix.modbus.MPK257.Protocol.FIRMWARE_VOLTAGE;
        assertEquals(0.25, p.parse.statusVoltage(r), 1e-6);
        // 0x0BB8 = 3000 is the PWM word before the date.
        assertEquals(3000, p.parse.statusPWM(r));
        assertEquals(DATE, p.parse.statusTestDate(r));
    }

    @Test
    public void mpkxx5r() {
        com.soldarix.modbus.MPKXX5R.Protocol p = new com.soldarix.modbus.MPKXX5R.Protocol();
        // 15 registers (0x0F): four words, four floats, the date and the PWM word 0x01F4 = 500.
        assertEquals(":01030350000F9A\r\n", p.read.status(true).getMessage());
        String r = reply("0004" + "005A" + "0011" + "0000" + "3B03126F" + "42C80000" + "41480000" + "40700000"
                + "5F5E1000" + "01F4");
        assertTrue(p.parse.status(r)[com.soldarix.modbus.MPKXX5R.Protocol.ST_WAIT]);
        // 0x11 = 17 is the test number and 0x5A = 90 the elapsed.
        assertEquals(17, p.parse.testNumber(r));
        assertEquals(500, p.parse.pwm(r));
        assertEquals(DATE, p.parse.testDate(r));
        com.soldarix.modbus.MPKXX5R.Measurement m = p.parse.testMeasurement(r);
        assertEquals(1, m.getStatus());
        assertEquals(90, m.getElapsed());
        assertEquals(0.002, m.getOhm(), 1e-9);
        assertEquals(100, m.getAmp(), 1e-9);
        assertEquals(12.5, m.getClampAmp(), 1e-9);
    }

    @Test
    public void mtd20kwr() {
        com.soldarix.modbus.MTD20KWR.Protocol p = new com.soldarix.modbus.MTD20KWR.Protocol();
        // Eleven registers (0x0B): three words, the date, one float and four zero registers.
        assertEquals(":01030350000B9E\r\n", p.read.statusFull().getMessage());
        String r = reply("0011" + "005A" + "0005" + "5F5E1000" + "41480000" + "0000000000000000");
        assertTrue(p.parse.status(r)[0]);
        // 0x5A = 90 is the battery.
        assertEquals(90, p.parse.battery(r));
        // statusMeasure takes a Device as well as the reply, so one is built here with a null
        // CommInterface.
        com.soldarix.modbus.MTD20KWR.Device d = new com.soldarix.modbus.MTD20KWR.Device(new DeviceInfo(20, "MTD20KWR"), null);
        com.soldarix.modbus.MTD20KWR.Measure m = p.parse.statusMeasure(r, d);
        assertEquals(12.5, m.getOhms(), 1e-9);
        assertEquals(com.soldarix.modbus.MTD20KWR.Measure.STATUS_OVERRANGE, m.getStatus());
    }

    @Test
    public void tm25r() {
        com.soldarix.modbus.TM25R.Protocol p = new com.soldarix.modbus.TM25R.Protocol();
        // Eight registers from 0340, two floats and four words; the byte sum 01+03+03+40+00+08 =
        // 0x4F gives the LRC B1.
        assertEquals(":010303400008B1\r\n", p.read.statusFull().getMessage());
        String r = reply("41480000" + "40700000" + "0064" + "0195" + "2001" + "0050");
        com.soldarix.modbus.TM25R.Device d = new com.soldarix.modbus.TM25R.Device();
        // Compensation mode is set before parsing, and the test then expects both the plain and
        // the compensated resistance.
        d.setMode(com.soldarix.modbus.TM25R.Protocol.MODE_COMPENSATION);
        com.soldarix.modbus.TM25R.Measurement m = new com.soldarix.modbus.TM25R.Measurement();
        p.parse.statusFull(d, m, r);
        assertTrue(d.getStatus(com.soldarix.modbus.TM25R.Device.ST_TEST_RUNNING));
        assertEquals(80, d.getBattery());
        // Locale.US from the base class fixes the decimal point in 12.50; 0x64 = 100 gives 100 nF,
        // 0x195 = 405 gives 405 µH, and 0x50 = 80 is the battery.
        assertEquals("12.50 Ω", m.getResistance());
        assertEquals("3.75 Ω", m.getResistanceCompensated());
        assertEquals("100 nF", m.getCapacitance());
        assertEquals("405 µH", m.getInductance());
    }

    @Test
    public void tm25rMemoryHeaderBlockGivesTheTestNumberAndResistance() {
        // The header is parsed from a bare hex string rather than a framed reply: one byte, the
        // test number word 0007, then the resistance float.
        com.soldarix.modbus.TM25R.Measurement m = new com.soldarix.modbus.TM25R.Protocol().parse.memoryBlockHeader("02" + "0007" + "41480000");
        assertEquals("7", m.getTestNumber());
        assertEquals("12.50 Ω", m.getResistance());
    }
}
