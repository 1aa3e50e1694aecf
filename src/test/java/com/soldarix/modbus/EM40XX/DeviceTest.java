/*
 * Drives the EM40XX Device with made-up replies and checks the ids of the Messages it queues and
 * the changes it reports. Each test feeds replies through messageReceived and drains the queued
 * ids with sentIds(), so every check sees only what the last reply caused.
 */
package com.soldarix.modbus.EM40XX;

import com.soldarix.DeviceInfo;
import com.soldarix.modbus.CoreTestBase;
import com.soldarix.modbus.Message;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.soldarix.modbus.EM40XX.Device.Changed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The EM40XX driver: requests it queues on its CommInterface, and what it tells its Observer. */
public class DeviceTest extends CoreTestBase {
    private final List<Message> sent = new ArrayList<>();
    private final List<Object> told = new ArrayList<>();
    private Device device;

    @Before
    public void setUp() {
        // sent::add serves as the CommInterface, so each queued Message is kept in order, and the
        // observer records each change.
        device = new Device(new DeviceInfo(4050, "EM4050"), sent::add);
        device.addObserver((o, change) -> told.add(change));
    }

    private List<Integer> sentIds() {
        List<Integer> ids = new ArrayList<>();
        for (Message m : sent) {
            ids.add(m.getID());
        }
        // Clearing here makes each call return only the ids queued since the previous call.
        sent.clear();
        return ids;
    }

    @Test
    public void syncIdentifiesTheInstrumentThenReadsItsSettings() {
        device.syncDevice();
        assertEquals(Arrays.asList(-9), sentIds());
        device.messageReceived(-9, reply("0001")); // memory map 1: model, serial, hw, fw, frequency, distance, mode
        assertEquals(Arrays.asList(-3, -13, -18, -16, 9, 11, 2), sentIds());
        device.messageReceived(-18, reply("0002"));
        device.messageReceived(-16, reply("000C"));
        // The firmware reply 0x000C gives version 12, after which -19 and the three setting reads
        // are queued again.
        assertEquals(12, device.info().getFirmware());
        assertEquals(Arrays.asList(-19, 9, 11, 2), sentIds());
        assertEquals(Arrays.asList(DEVICE_INFO, BUSY), told);
    }

    @Test
    public void finishedTestIsReadBackFromMemory() {
        device.messageReceived(1, reply("0001" + "0050")); // running, battery 80
        assertEquals(Arrays.asList(BATTERY_LEVEL, TEST_RUNNING), told);
        // 0x0050 gives the battery level 80 checked below.
        assertEquals(Arrays.asList(4, 1), sentIds()); // test number, full status
        assertEquals(80, device.getBatteryLevel());

        device.messageReceived(1, reply("0000" + "0050")); // stopped
        assertEquals(STANDY_BY, device.getCurrentState());
        assertEquals(Arrays.asList(13), sentIds());
        device.messageReceived(13, reply("0014")); // pointer 20: the last 7 blocks, 14 to 20
        // Asks for 0x1C = 28 registers, 4 per block; the LRC 2C is 256 minus the byte sum
        // 01+03+80+34+00+1C = 0xD4.
        assertEquals(":01038034001C2C\r\n", sent.get(0).getMessage());
        assertEquals(Arrays.asList(-20), sentIds());

        // header: test 7, 10:30 17/12/24; result at 270 Hz: 250 V, 12.5 ohm
        device.messageReceived(-20, reply("CA00071E0A110C18" + "CD00001941480000"));
        // The memory reply completes the test: the state becomes TEST_FINISHED and the parsed
        // Measure is returned by getRtMeasure.
        assertEquals(TEST_FINISHED, device.getCurrentState());
        Measure m = device.getRtMeasure();
        assertNotNull(m);
        assertEquals(7, m.getTestNumber());
        assertEquals(250, m.getVolts());
        assertEquals(12.5, m.getResult270Hz(), 1e-9);
    }
}
