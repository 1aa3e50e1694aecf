/*
 * Drives the instrument screen through Robolectric the way a user would, with an Instrument from
 * the stub package answering behind it. Each test starts the host, sets instrument registers,
 * opens the screen, then taps views, runs the host for some milliseconds and checks either the
 * views or the frames the screen wrote. Register writes are the only way to steer the instrument,
 * so status bits, the memory pointer and result blocks are set before time is advanced. The
 * inherited helpers act on the newest dialog and read the session files stored under the app's
 * files folder.
 */
package com.soldarix.bluelogg.devices.EM4050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.bluelogg.stub.RealTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The EM4050 screen as a user runs it, against the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ControllerTest extends EarthTesterScreen {
    // STATUS is the first status register, and the other constants are bit masks of its value; the
    // tests read STATUS + 1 as battery and STATUS + 2 as the test number. RUNNING is bit 0, the
    // bit that finish clears to end a test.
    private static final int STATUS = 0x0350, RUNNING = 1, POLE_H = 1 << 1, POLE_S = 1 << 2, PRINTER = 1 << 6, HIGH_VOLTS = 1 << 8;
    // test 7 of 2023-11-14 22:13 UTC in mode 0; 12.5 ohm measured with 0 m
    private static final String HEADER = "CA00076553F10000", RESULT = "CB414800000000" + "00";

    // Passes the model that names the data folder, the status register whose running bit finish
    // clears, and 2000 ms as the wait after a test ends.
    public ControllerTest() {
        super("EM4050", STATUS, 2000);
    }

    @Before
    public void setUp() {
        // Host.start runs before each test and a new Instrument is built each time, so each test
        // begins from its own registers and recorded frames.
        Host.start();
        instrument = new Instrument("EM4050", "123456");
        // Battery 80 later shows as the bat_80 icon and as 80 % in the equipment details.
        instrument.set(STATUS + 1, 80); // battery %
    }

    @Test
    public void connectIdentifiesTheInstrumentAndEnablesTheControls() {
        instrument.set(0x2000, 0b101); // resistivity, dates as MM/DD/YYYY
        instrument.set(0x2002, 5);
        open();
        // The first eight frames are the connect sequence in order; trim drops the CR LF that each
        // recorded frame ends with, as the joined frames in the start-stop test show.
        assertEquals(Arrays.asList(":010300000001FB", ":010300020001F9", ":010300030005F4", ":010300120004E6",
                ":010300170001E4", ":010300160001E5", ":010320020001D9", ":010320000002DA"),
                instrument.frames().subList(0, 8).stream().map(String::trim).collect(Collectors.toList()));
        assertEquals("Ready", text(R.id.lb_user_message));
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        assertTrue(main.findViewById(R.id.btn_r).isEnabled());
        assertTrue(main.findViewById(R.id.btn_ro).isEnabled());
        // The battery view carries its drawable id as a tag, so 80 % maps to bat_80.
        assertEquals(R.drawable.bat_80, main.findViewById(R.id.ic_battery).getTag());
        // The distance label shows here because 0b101 was written to 0x2000; the mode test hides
        // it again with 0b100.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_distance).getVisibility());
        assertEquals("5 m", text(R.id.lbl_distance));
    }

    @Test
    public void liveStatusShowsPoleChecksHighVoltageAndPrinter() {
        open();
        // Both pole checks and high voltage together show their warnings and disable start and
        // print.
        instrument.set(STATUS, POLE_H | POLE_S | HIGH_VOLTS);
        Host.run(1500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_check_pole_h).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_check_pole_s).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_voltage_high).getVisibility());
        assertFalse(main.findViewById(R.id.btn_start).isEnabled());
        assertFalse(main.findViewById(R.id.btn_print).isEnabled());

        // Writing PRINTER alone clears the other bits: the warnings go, start comes back, and
        // print follows bit 6.
        instrument.set(STATUS, PRINTER);
        Host.run(1500);
        assertEquals(View.GONE, main.findViewById(R.id.lbl_check_pole_h).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lbl_voltage_high).getVisibility());
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        assertTrue(main.findViewById(R.id.btn_print).isEnabled());
    }

    @Test
    public void startStopAndPrintWriteTheRemoteControlRegister() {
        // PRINTER is set before open so print is already enabled; clearing the frames after open
        // leaves only the three writes, which must arrive in the order tapped.
        instrument.set(STATUS, PRINTER);
        open();
        instrument.frames().clear();
        tap(R.id.btn_start);
        // Start shows the stop button at once, before any host time has run.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_stop).getVisibility());
        Host.run(200);
        tap(R.id.btn_stop);
        Host.run(200);
        tap(R.id.btn_print);
        Host.run(200);
        assertEquals(":010604000001F4\r\n:010604000002F3\r\n:010604000004F1\r\n", String.join("", instrument.frames()));
    }

    @Test
    public void finishedTestIsShownTabledAndStoredForTheCurrentObject() throws Exception {
        open();
        // The session and its object must exist before the test ends, or there is nothing to store
        // the reading under.
        newSession("Plant", "Rod 1");
        instrument.set(STATUS, RUNNING);
        instrument.set(STATUS + 2, 7);
        Host.run(1500);
        assertEquals("Running", text(R.id.lb_user_message));
        assertEquals("7", text(R.id.lbl_test_number));
        assertTrue(instrument.frames().contains(":010303500009A0\r\n")); // the running status block
        // Two blocks ending at pointer 2 put HEADER in 0x8000 to 0x8003 and RESULT in 0x8004 to
        // 0x8007.
        finish(2, HEADER, RESULT);

        // The result is shown with two decimals, both on screen and in the table row.
        assertEquals("12.50 Ω", text(R.id.lbl_ohms));
        MeasureAndroid row = (MeasureAndroid) table().getAdapter().getItem(0);
        assertEquals("14/11/23 22:13", row.getTestDate());
        assertEquals("12.50 Ω", row.getResult());
        // The stored reading repeats the number, date and result the screen shows.
        assertTrue(stored().contains("<read><number>7</number><date>14/11/23 22:13</date><type>Earth resistance</type>"
                + "<distance/><frequency>1470 Hz</frequency><voltage>0 V</voltage><result>12.50 Ω</result></read>"));
        // Record becomes enabled once a reading is stored for the current object.
        assertTrue(main.findViewById(R.id.bt_record).isEnabled());
    }

    @Test
    public void testEndingWithoutAResultShowsDashes() {
        open();
        instrument.set(STATUS, RUNNING | POLE_H); // the result of a test with a pole to check is dropped
        instrument.set(STATUS + 2, 7);
        Host.run(1500);
        // finish clears only bit 0, so POLE_H is still set when the test ends.
        finish(2, HEADER, RESULT);
        assertEquals("- - -", text(R.id.lbl_ohms));
        assertEquals(0, table().getAdapter().getCount());

        instrument.set(STATUS, RUNNING); // an empty memory gives no result
        Host.run(1500);
        // finish(0) with no blocks writes pointer 0 and no result registers.
        finish(0);
        assertEquals("- - -", text(R.id.lbl_ohms));
        assertEquals(0, table().getAdapter().getCount());
    }

    @Test
    public void silentInstrumentIsReportedNotRespondingAndRecovers() {
        open();
        instrument.set(STATUS, RUNNING);
        Host.run(1500);
        // With the instrument silent, 5000 ms is enough for the screen to report it.
        instrument.setSilent(true);
        Host.run(5000);
        assertEquals("EM4050 is not responding", text(R.id.lb_user_message));
        instrument.setSilent(false);
        // Status is still RUNNING, so the first answers after recovery show Running again.
        Host.run(2000);
        assertEquals("Running", text(R.id.lb_user_message));
    }

    @Test
    public void modeButtonsWriteResistivityWithItsDistanceAndResistance() {
        instrument.set(0x2000, 0b100); // resistance, dates as MM/DD/YYYY
        instrument.set(0x2002, 5);
        open();
        instrument.frames().clear();
        // The resistivity button opens a dialog whose spinner starts at the distance read from
        // 0x2002.
        tap(R.id.btn_ro);
        Spinner distance = dialog().findViewById(R.id.spn_option);
        assertEquals("5 m", distance.getSelectedItem());
        // Position 3 is the item later shown as 3 m.
        distance.setSelection(3);
        click(R.id.bt_yes);
        Host.run(1000);
        // The distance write comes before the mode write.
        assertEquals(":010620020003D4\r\n", instrument.frames().get(0));
        assertEquals(":0110200000020400050000C4\r\n", instrument.frames().get(1)); // mode bit and date format
        assertEquals("3 m", text(R.id.lbl_distance));

        // Back to resistance: 0x2000 reads 0b100 again, the distance label hides and the screen is
        // Ready.
        tap(R.id.btn_r);
        Host.run(1000);
        assertEquals(0b100, instrument.get(0x2000));
        assertEquals(View.GONE, main.findViewById(R.id.lbl_distance).getVisibility());
        assertEquals("Ready", text(R.id.lb_user_message));
    }

    @Test
    public void filesManagerKeepsSessionsSitesOperatorsAndCompany() throws Exception {
        open();
        // The manager's tabs are used as 0 saved files, 1 sites, 2 operators and 3 company.
        tap(R.id.bt_manager);
        tab(2);
        click(R.id.btn_operator_new);
        type(R.id.txt_operator, "Bob");
        type(R.id.txt_extension, "12");
        click(R.id.btn_operator_save);
        // Editing the saved operator shows its extension back, so the save kept it; the email is
        // then added and the operator made default.
        pick(R.id.list_operator, 0);
        click(R.id.btn_operator_edit);
        assertEquals("12", text(dialog(), R.id.txt_extension));
        type(R.id.txt_email, "bob@example.org");
        click(R.id.btn_operator_default);
        tab(3);
        type(R.id.txt_company, "ACME");
        click(R.id.btn_firm_save);
        // Reopening the manager still shows the saved company.
        tap(R.id.bt_manager);
        tab(3);
        assertEquals("ACME", text(dialog(), R.id.txt_company));

        tab(0);
        newSession("Plant", "Rod 1");
        tap(R.id.bt_manager);
        tab(1);
        pick(R.id.list_sites, 0);
        click(R.id.btn_sites_edit);
        type(R.id.txt_site_phone, "555");
        click(R.id.btn_site_save);
        // A new site with an existing name is refused with a message dialog, while the phone edit
        // of the existing site reaches testsites.xml.
        click(R.id.btn_sites_new);
        type(R.id.txt_site, "Plant");
        click(R.id.btn_site_save);
        assertEquals("A site with this name already exists.", text(dialog(), R.id.message));
        assertTrue(new String(Files.readAllBytes(lib("testsites.xml")), StandardCharsets.UTF_8).contains("<phone>555</phone>"));

        // Loading the saved session fills the object dialog with its site, contact and operator,
        // and the session file holds the default operator's details.
        tap(R.id.bt_manager);
        pick(R.id.list_savedfiles, 0);
        click(R.id.btn_load);
        assertEquals("Plant", text(dialog(), R.id.txt_testsite));
        assertEquals("Ann", text(dialog(), R.id.txt_contact));
        assertEquals("Bob", text(dialog(), R.id.txt_operator));
        assertTrue(stored().contains("<opname>Bob</opname><extension>12</extension><email>bob@example.org</email>"));
        click(R.id.btn_object_cancel);

        // Deleting the only session empties the list and disables details; Files.walk in data
        // throws if the folder itself is gone, so the count of 0 also shows the folder is kept.
        tap(R.id.bt_manager);
        Dialog manager = dialog();
        click(R.id.btn_delete);
        click(R.id.btn_yes);
        assertEquals(0, ((ListView) manager.findViewById(R.id.list_savedfiles)).getCount());
        assertFalse(main.findViewById(R.id.bt_details).isEnabled());
        assertEquals(0, data().count());
    }

    @Test
    public void objectsAndTheirTestsAreEditedInTheObjectsDialog() throws Exception {
        open();
        newSession("Plant", "Rod 1");
        instrument.set(STATUS, RUNNING);
        instrument.set(STATUS + 2, 7);
        Host.run(1500);
        finish(2, HEADER, RESULT);
        tap(R.id.bt_record);
        assertEquals("7", text(dialog(), R.id.txt_test_number)); // the voice note of the last test
        dialog().dismiss();

        tap(R.id.bt_details);
        click(R.id.btn_object_new);
        // The add dialog is kept in a variable because the duplicate-name message becomes the
        // latest dialog, and the retry must go back to the add dialog.
        Dialog add = dialog();
        type(R.id.txt_object_name, "Rod 1");
        click(R.id.btn_object_save);
        assertEquals("An object with this name already exists.", text(dialog(), R.id.message));
        ((TextView) add.findViewById(R.id.txt_object_name)).setText("Rod 2");
        click(add, R.id.btn_object_save);
        tap(R.id.bt_details);
        Dialog objects = dialog();
        assertEquals(2, ((ListView) objects.findViewById(R.id.list_object)).getCount());

        // The note file sits next to the session XML; one byte is enough for play to become
        // enabled.
        File note = new File(stored(0).getParent(), "object_Rod_1_test-7_annotation.3gp"); // as recorded
        Files.write(note.toPath(), new byte[]{1});
        pick(R.id.list_object, 0);
        click(R.id.btn_object_edit);
        Dialog tests = dialog();
        pick(R.id.list_object_details, 0);
        assertTrue(tests.findViewById(R.id.btn_object_play).isEnabled());
        // Deleting the audio removes that file; the only reading of the object is then deleted
        // too.
        click(R.id.btn_del_audio);
        click(R.id.btn_yes);
        assertFalse(note.exists());
        // The tests dialog is passed in explicitly because the confirmation dialog was the latest.
        pick(tests, R.id.list_object_details, 0);
        click(tests, R.id.btn_delete);
        click(R.id.btn_yes);
        assertEquals(0, ((ListView) tests.findViewById(R.id.list_object_details)).getCount());
        tests.dismiss();

        // Position 1 is the object added second; once it is deleted, the remaining object has no
        // readings and the comments follow the objects.
        pick(objects, R.id.list_object, 1);
        click(objects, R.id.btn_object_delete);
        click(R.id.btn_yes);
        click(objects, R.id.btn_comments);
        type(R.id.txt_comments, "Dry soil");
        click(R.id.btn_save);
        assertTrue(stored().contains("<readings/></object></objects><comments>Dry soil</comments>"));
        assertFalse(stored().contains("Rod 2"));
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheCurrentObject() throws Exception {
        open();
        newSession("Plant", "Rod 1");
        // The latest dialog is noted so the picture tap can be shown to open a new one.
        Dialog before = dialog();
        tap(R.id.bt_picture);
        Host.run(200);
        assertTrue(dialog() != before && dialog().isShowing());
        dialog().dismiss();

        LocationManager locations = main.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the tap and the fix is simulated after it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(R.id.bt_gps);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        here.setAccuracy(5);
        shadowOf(locations).simulateLocation(here);
        Host.run(200);
        // Coordinates are stored with six decimals.
        assertTrue(stored().contains("<longititude>-46.600000</longititude><latitude>-23.500000</latitude>"));
        before = dialog();
        // The map button, like the picture button, is checked only by a new dialog appearing.
        tap(R.id.btn_map);
        assertTrue(dialog() != before);
    }

    @Test
    public void reportOfASessionIsWrittenAsPdf() throws Exception {
        open();
        newSession("Plant", "Rod 1");
        instrument.set(STATUS, RUNNING);
        Host.run(1500);
        finish(2, HEADER, RESULT);
        tap(R.id.bt_manager);
        pick(R.id.list_savedfiles, 0);
        click(R.id.btn_email);
        long end = System.currentTimeMillis() + 10000; // the report is written off the main thread
        // Polls in 100 ms host steps until an activity is started or ten seconds of wall clock
        // pass.
        while (shadowOf(main).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        // The PDF in the cache folder takes the name of the folder that holds the session XML.
        File pdf = new File(main.getCacheDir(), stored(0).getParentFile().getName() + ".pdf");
        // ISO_8859_1 maps each byte to one char, so the plain parts of the PDF can be searched as
        // text.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("/Count 2")); // the session page and one page for the object
        assertTrue(text.contains("(14/11/23 22:13)"));
        assertEquals("android.intent.action.CHOOSER", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsShowEquipmentDetailsSetTheDateAndEraseMemory() {
        // 0x0200 is the memory pointer that finish also writes; 100 there shows as 97 % and 0 as
        // 100 %.
        instrument.set(0x0200, 100);
        open();
        // The options menu and then btn_switch open the equipment details dialog, kept as details
        // for later clicks.
        shadowOf(main).clickMenuItem(R.id.options);
        click(R.id.btn_switch);
        Dialog details = dialog();
        Host.run(1000);
        assertEquals("97 %", text(details, R.id.lbl_mem));
        assertEquals("80 %", text(details, R.id.lbl_battery));
        instrument.frames().clear();
        click(R.id.btn_date);
        Host.run(1000);
        assertTrue(instrument.frames().get(0).startsWith(":011000180002")); // the phone's clock
        // The high word at 0x0018 is cast to long before the shift so values from 0x8000 up stay
        // positive; joined with the low word it gives seconds, which must be within 5 s of the
        // phone clock.
        long written = (long) instrument.get(0x0018) << 16 | instrument.get(0x0019);
        assertTrue(Math.abs(written - System.currentTimeMillis() / 1000) < 5);
        // Erase asks for confirmation, then resets the pointer to 0.
        click(details, R.id.btn_erase);
        click(R.id.btn_yes);
        Host.run(1000);
        assertEquals(0, instrument.get(0x0200));
        assertEquals("100 %", text(details, R.id.lbl_mem));
    }

    // Keeps the opened activity in main, then runs 600 ms so the connect frames are exchanged
    // before the test goes on.
    private void open() {
        main = Host.open(instrument, "EM4050", "123456").get();
        Host.run(600);
    }
}
