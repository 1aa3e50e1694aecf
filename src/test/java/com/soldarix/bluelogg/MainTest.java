package com.soldarix.bluelogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.soldarix.bluelogg.launcher.Launcher;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * An insulation tester's screen opened as the Devices tab opens it, over the classic link to the
 * stand-in instrument.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends CoreTestBase {
    // read 2 registers at 0x0350: status and battery
    private static final String STATUS = frame("010303500002");
    private Instrument instrument;
    private Main main;

    @Before
    public void open() {
        Host.start();
        instrument = new Instrument("MD10KVR", "123456");
        // get() takes the Main activity out of the controller that Host.open returns.
        main = Host.open(instrument, "MD10KVR", "123456").get();
    }

    private Menu menu() {
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.lb_user_message)).getText().toString();
    }

    @Test
    public void connectsAndShowsTheLinkState() {
        Menu menu = menu();
        LayerDrawable led = (LayerDrawable) ((ImageView) main.findViewById(R.id.status_led)).getDrawable();
        assertEquals("Ready", status());
        assertEquals("MD10KVR 123456", ((TextView) main.findViewById(R.id.lb_model)).getText().toString());
        // Layer 1 of the LED drawable at alpha 255, fully opaque, is the state checked for a
        // connected link.
        assertEquals(255, led.getDrawable(1).getAlpha());
        assertFalse(menu.findItem(R.id.connect).isVisible());
        assertTrue(menu.findItem(R.id.disconnect).isVisible());
        assertTrue(menu.findItem(R.id.options).isEnabled());
        // The very first frame the app writes is a read of one register at address 0.
        assertEquals(frame("010300000001"), instrument.frames().get(0));
    }

    @Test
    public void idlePollReplyReachesTheController() {
        // 0x0351 is the second of the two polled registers, the battery word, so 100 should give
        // the full battery icon.
        instrument.set(0x0351, 100);
        Host.run(1000);
        List<String> frames = instrument.frames();
        // After 1000 ms the last frame written is the idle status poll.
        assertEquals(STATUS, frames.get(frames.size() - 1));
        assertEquals(R.drawable.bat_100, ((ImageView) main.findViewById(R.id.ic_battery)).getTag());
    }

    @Test
    public void unansweredPollIsResentThenNotResponding() {
        instrument.setSilent(true);
        // Counting from here leaves out the frames written while connecting.
        int sent = instrument.frames().size();
        Host.run(3000);
        List<String> frames = instrument.frames();
        // Three identical polls go out within 3000 ms with no reply between them before the screen
        // reports the instrument as not responding.
        assertEquals(List.of(STATUS, STATUS, STATUS), frames.subList(sent, sent + 3));
        assertEquals("MD10KVR is not responding", status());
    }

    @Test
    public void disconnectClosesTheLinkAndChangeDeviceGoesBack() {
        shadowOf(main).clickMenuItem(R.id.disconnect);
        // 100 ms lets the disconnect take effect before counting; the next 1000 ms must then add
        // no frame.
        Host.run(100);
        int sent = instrument.frames().size();
        Host.run(1000);
        assertEquals(sent, instrument.frames().size());
        assertEquals("Disconnected", status());
        assertTrue(menu().findItem(R.id.changedevice).isVisible());

        shadowOf(main).clickMenuItem(R.id.changedevice);
        assertEquals(Launcher.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
