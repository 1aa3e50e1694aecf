/*
 * Parses sample lines of the older text protocol with the MD and MPKXX3x parsers, checking the id
 * each line is routed by and the values read from it.
 */
package com.soldarix.legacy;

import com.soldarix.DeviceModel;
import com.soldarix.legacy.MD.Measure;
import com.soldarix.legacy.MD.Protocol;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The older text protocol, as the MD family speaks it. */
public class LegacyTest {
    private final Protocol protocol = new Protocol();

    @Test
    public void modelLineGivesModelSerialAndId() {
        String line = "nMD10KVR 01234*";
        // The line is routed as an unrequested model read, and 10000 is the id given for MD10KVR.
        assertEquals(Legacy.ID_MODEL_READ, protocol.parse.nonRequestedId(line));
        DeviceModel model = protocol.parse.model(line);
        assertEquals("MD10KVR", model.getModel());
        assertEquals("01234", model.getSerial());
        assertEquals(10000, model.getId());
    }

    @Test
    public void readingLineGivesElapsedVoltsOhmsAmps() {
        String line = " 1:30 5.0 2.5G";
        assertEquals(Protocol.ID_MEASURE, protocol.parse.nonRequestedId(line));
        Measure m = protocol.parse.measure(line);
        // 1:30 is read as 90 s, 5.0 as 5000 volts and 2.5G as 2.5e9 ohms; the expected amps equal
        // 5000 / 2.5e9 = 2e-6.
        assertEquals(90, m.getElapsed());
        assertEquals(5000, m.getVolts(), 1e-9);
        assertEquals(2.5e9, m.getOhms(), 1);
        assertEquals(2e-6, m.getAmps(), 1e-15);
    }

    @Test
    public void mpkxx3xReadingWithADecimalCurrentIsParsed() {
        com.soldarix.legacy.MPKXX3x.Protocol mpk = new com.soldarix.legacy.MPKXX3x.Protocol();
        String line = "1:05  10.0  2.35m";
        assertEquals(com.soldarix.legacy.MPKXX3x.Protocol.ID_MEASURE, mpk.parse.nonRequestedId(line));
        com.soldarix.legacy.MPKXX3x.Measure m = mpk.parse.measure(line);
        // 1:05 gives 65 s; for this family the middle value is the current, and the ohms are kept
        // as the text 2.35m.
        assertEquals(65, m.getElapsed());
        assertEquals(10, m.getAmps());
        assertEquals("2.35m", m.getOhmsAsString());
    }
}
