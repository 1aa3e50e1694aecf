package com.soldarix.modbus;

import org.junit.After;
import org.junit.Before;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the protocol core's tests: a fixed Locale and TimeZone, the static Modbus settings put
 * back after each test, and reply frames made up here with their own LRC.
 */
public abstract class CoreTestBase {
    private Locale locale;
    private TimeZone zone;

    @Before
    public void fixLocaleAndZone() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void resetModbus() {
        Modbus.setRevisionMap(1);
        Modbus.enableFrameDelimiters(true);
        Modbus.setMaxMemorySize(0x0FFF);
        Modbus.FIRMWARE_VERSION = 0;
        Modbus.HARDWARE_VERSION = 0;
        Modbus.DEVICE_ID = -1;
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /** A framed FC03 reply from slave 1 carrying the given registers (4 hex digits each). */
    public static String reply(String registers) {
        return frame(String.format("0103%02X", registers.length() / 2) + registers);
    }

    /** ':' + body + LRC (two's complement of the byte sum) + CR LF. */
    public static String frame(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i += 2) {
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        }
        return ":" + body + String.format("%02X", -sum & 0xFF) + "\r\n";
    }
}
