package com.soldarix.bluelogg.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.launcher.Launcher;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;
import com.soldarix.modbus.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The link's error paths, and the BLE link, with the stand-in instrument.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends CoreTestBase {
    private Instrument instrument;

    @Before
    public void start() {
        Host.start();
        instrument = new Instrument("MD10KVR", "123456");
    }

    private static String status(Main main) {
        return ((TextView) main.findViewById(R.id.lb_user_message)).getText().toString();
    }

    @Test
    public void repliesWithBadLrcOrErrorCodeAreNotAccepted() throws InterruptedException {
        instrument.setSilent(true);
        BluetoothDevice device = Host.pair(instrument, "MD10KVR", "123456", "00:11:22:33:44:55");
        List<String> replies = new ArrayList<>();
        // The callback returns true for every message; only what == 2 is recorded, as arg2 (the
        // request's id) followed by obj (the reply hex).
        Handler handler = new Handler(Looper.getMainLooper(), m -> m.what != 2 || replies.add(m.arg2 + " " + m.obj));
        BluetoothClassic link = new BluetoothClassic(RuntimeEnvironment.getApplication(), device, handler, new Message(1, "010303500002A7"));
        link.connect(false);
        // Polls in real time, up to 2000 × 5 ms = 10 s, until getState() returns 2.
        for (int wait = 0; wait < 2000 && link.getState() != 2; wait++) {
            Thread.sleep(5);
        }
        Host.run(100);
        link.addMessage(new Message(7, "010300000001FB"));
        Host.run(100);
        // frame appends the LRC, so the expected reply ends in F6; changing that to F7 leaves the
        // data intact but makes the check fail.
        String reply = frame("0103020004");
        instrument.send(reply.replace("F6", "F7"));
        Host.run(700);
        // Function 0x83 with code 02 is a Modbus exception reply to the read.
        instrument.send(frame("018302"));
        Host.run(700);
        assertEquals(List.of(), replies);
        assertEquals(3, instrument.frames().size());

        instrument.send(reply);
        Host.run(100);
        // The correct reply is then delivered under the id 7 given to addMessage.
        assertEquals(List.of("7 0103020004F6"), replies);
        link.stop();
    }

    @Test
    public void linkLostBeforeAnyReplyCountsDownAndReconnects() {
        instrument.setSilent(true);
        Main main = Host.open(instrument, "MD10KVR", "123456").get();
        // drop() cuts the link while the instrument is silent, so no reply has ever arrived.
        instrument.drop();
        Host.await(main, 5);
        Host.run(1000);
        assertTrue(status(main), status(main).startsWith("MD10KVR not read. Retrying in"));

        instrument.setSilent(false);
        // 21 s covers the countdown; with replies back on, the reconnect reaches Ready.
        Host.run(21000);
        Host.await(main, 2);
        Host.run(2000);
        assertEquals("Ready", status(main));
    }

    @Test
    public void closingTheScreenDuringTheCountdownOpensNoLink() {
        instrument.setSilent(true);
        Main main = Host.open(instrument, "MD10KVR", "123456").get();
        instrument.drop();
        Host.await(main, 5);
        Host.run(1000);
        // The private field is read by reflection so the link object can be compared before and
        // after closing.
        BluetoothDev link = ReflectionHelpers.getField(main, "bluetooth");
        main.closeApp();

        Host.run(21000);
        // The same object afterwards means the countdown created no new link once the screen was
        // closed.
        assertSame(link, ReflectionHelpers.getField(main, "bluetooth"));
    }

    @Test
    public void savedLeInstrumentIsReachedOverGatt() {
        BluetoothDevice device = Host.le(instrument, "MD10KVR", "123456", "00:11:22:33:44:99");
        new Database(RuntimeEnvironment.getApplication()).insert(
                new MBluetoothDevice(null, device, "MD10KVR", "123456", 10000, BluetoothDevice.DEVICE_TYPE_LE));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Main is built from the intent the Launcher started, just as the app would open it.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Host.run(3000);
        assertEquals("Ready", status(main));
        // Over GATT, as over the classic link, the first frame sent is a read of register 0.
        assertEquals(frame("010300000001"), instrument.frames().get(0));
    }
}
