/*
 * Runs the EM4058 screen of Main end to end under Robolectric. Each test starts the host, builds
 * an Instrument with preset register values and opens the screen. It then advances host time with
 * Host.run so the screen's polling runs, and checks the frames the Instrument logged, the views
 * and dialogs, and the stored session text. Values are set before open() when the connect reads
 * must see them, and after it when a later poll must pick up a change. tap, click, text, dialog,
 * finish, stored, table and the fields instrument and main are inherited from EarthTesterScreen;
 * open, row and hex are local.
 */
package com.soldarix.bluelogg.devices.EM40XX;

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

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.EM4050.EarthTesterScreen;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.bluelogg.stub.RealTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The EM4058 screen as a user runs it, against the stand-in instrument (always framed, 1 s timeout). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ControllerTest extends EarthTesterScreen {
    // The tests OR these bits into STATUS. For example, POLE_H | POLE_S | HIGH_VOLTS = 2 + 4 + 256
    // = 262. PRINTER alone (64) is the status under which start and print stay enabled. The
    // address right after STATUS holds the battery level set in setUp.
    private static final int STATUS = 0x0343, RUNNING = 1, POLE_H = 1 << 1, POLE_S = 1 << 2, PRINTER = 1 << 6,
            HIGH_VOLTS = 1 << 8, CONFIG_CHANGED = 1 << 12;
    // The tests pair FREQUENCY values with labels: 1 reads 570 Hz, 2 reads 870 Hz, 5 reads SCAN
    // and 7 reads Error. MODE 1 is scan and MODE 2 is resistivity, and DISTANCE holds metres, so 3
    // shows as 3 m.
    private static final int MODE = 0x2000, TEST_NUMBER = 0x2001, FREQUENCY = 0x2003, DISTANCE = 0x2004;
    // HEADER opens every block list handed to finish. The blocks built with hex carry a float's
    // IEEE 754 bits, so hex(11f) gives 41300000.
    private static final String HEADER = "CA00071E16110C18"; // test 7, 22:30 17/12/24
    // a five-frequency scan at 250 V: the scan result, then 270 to 1470 Hz
    private static final String[] SCAN = {HEADER, "CD050019" + hex(11f), "CD000019" + hex(10f), "CD010019" + hex(20f),
            "CD020019" + hex(30f), "CD030019" + hex(40f), "CD040019" + hex(50f)};

    // Kept after open() so a test can drive the activity's lifecycle, as the connect test does
    // after its first checks.
    private ActivityController<Main> screen;

    // Hands the model name, STATUS and 3500 to the EarthTesterScreen constructor, so STATUS here
    // and in the superclass stay the same value.
    public ControllerTest() {
        super("EM4058", STATUS, 3500);
    }

    // Runs before each test. Host.start() comes before any Instrument or screen exists. The new
    // Instrument, with the model and serial that open() later passes to Host.open, replaces the
    // previous test's, so register values do not carry over between tests.
    @Before
    public void setUp() {
        Host.start();
        instrument = new Instrument("EM4058", "123456");
        // The 80 written here is what the connect test expects as bat_80 and the options test as
        // 80 %.
        instrument.set(STATUS + 1, 80); // battery %
    }

    @Test
    public void connectIdentifiesTheInstrumentAndEnablesTheControls() {
        // MODE 1 and FREQUENCY 5 are set before open, so the connect reads already give the scan
        // layout with its per-frequency labels.
        instrument.set(MODE, 1); // scan
        instrument.set(FREQUENCY, 5);
        open();
        // The first nine logged frames must match this list in this order. trim strips the CR LF
        // that ends each logged frame; the other tests compare frames with it kept.
        assertEquals(Arrays.asList(":010300000001FB", ":010300020001F9", ":010300030005F4", ":010300120004E6",
                ":010300170001E4", ":010300160001E5", ":010320030001D8", ":010320040001D7", ":010320000001DB"),
                instrument.frames().subList(0, 9).stream().map(String::trim).collect(Collectors.toList()));
        assertEquals("Ready", text(R.id.lb_user_message));
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        assertTrue(main.findViewById(R.id.btn_r).isEnabled());
        assertTrue(main.findViewById(R.id.btn_ro).isEnabled());
        assertEquals(R.drawable.bat_80, main.findViewById(R.id.ic_battery).getTag());
        assertEquals("SCAN", text(R.id.lbl_frequency));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_ohms_1470Hz).getVisibility());

        screen.pause().stop().restart().start().resume(); // back from another app
        // Host time after the resume lets polling run again. Both labels must still be visible, so
        // the scan layout survives the activity being stopped and restarted.
        Host.run(1500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_frequency).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_ohms_1470Hz).getVisibility());
    }

    @Test
    public void frequencyOutsideTheTableReadsAsError() {
        // 7 is not among the values the frequency label maps (1, 2 and 5 in the other tests), so
        // the label reads Error instead of a frequency.
        instrument.set(FREQUENCY, 7);
        open();
        assertEquals("Error", text(R.id.lbl_frequency));
    }

    @Test
    public void liveStatusShowsPoleChecksHighVoltagePrinterAndChangedSettings() {
        open();
        // Set after open, so only a poll can pick it up; 2500 ms of host time gives it room. A
        // pole flag or HIGH_VOLTS set means both start and print end up disabled.
        instrument.set(STATUS, POLE_H | POLE_S | HIGH_VOLTS);
        Host.run(2500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_check_pole_h).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_check_pole_s).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_voltage_high).getVisibility());
        assertFalse(main.findViewById(R.id.btn_start).isEnabled());
        assertFalse(main.findViewById(R.id.btn_print).isEnabled());

        // PRINTER alone clears the pole-S and high-voltage labels and enables start and print
        // again. The pole-H label is not checked on this step.
        instrument.set(STATUS, PRINTER);
        Host.run(2500);
        assertEquals(View.GONE, main.findViewById(R.id.lbl_check_pole_s).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lbl_voltage_high).getVisibility());
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        assertTrue(main.findViewById(R.id.btn_print).isEnabled());

        instrument.set(FREQUENCY, 2); // changed on the instrument's keypad
        instrument.set(STATUS, PRINTER | CONFIG_CHANGED);
        // The log is cleared so the check below sees only this poll's frames. CONFIG_CHANGED must
        // make the screen re-read frequency, distance and mode, the same three frames that close
        // the connect sequence, followed by one more frame. The new FREQUENCY 2 then shows as 870
        // Hz.
        instrument.frames().clear();
        Host.run(2500);
        assertTrue(String.join("", instrument.frames()).contains(
                ":010320030001D8\r\n:010320040001D7\r\n:010320000001DB\r\n:010603430000B3\r\n"));
        assertEquals("870 Hz", text(R.id.lbl_frequency));
    }

    @Test
    public void startStopAndPrintWriteTheRemoteControlRegister() {
        // PRINTER is set before open so start and print are enabled from the first status read.
        // The connect frames are cleared before the taps.
        instrument.set(STATUS, PRINTER);
        open();
        instrument.frames().clear();
        tap(R.id.btn_start);
        // The stop button shows straight after the start tap, before any host time passes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_stop).getVisibility());
        Host.run(200);
        tap(R.id.btn_stop);
        Host.run(200);
        tap(R.id.btn_print);
        Host.run(200);
        // Compared for equality, not with contains. Exactly one frame per tap, in the order start,
        // stop, print, and no other frame may be logged during these 600 ms of host time.
        assertEquals(":010620020001D6\r\n:010620020002D5\r\n:010620020004D3\r\n", String.join("", instrument.frames()));
    }

    @Test
    public void finishedScanIsShownTabledAndStoredForTheCurrentObject() throws Exception {
        instrument.set(MODE, 1);
        instrument.set(FREQUENCY, 5);
        open();
        // The scan layout and a session with an object are in place before the test starts, so the
        // finished result is stored for that object.
        newSession("Plant", "Rod 1");
        // RUNNING and the test number are picked up by the next poll. While running, the screen
        // reads the larger status block checked just below.
        instrument.set(STATUS, RUNNING);
        instrument.set(TEST_NUMBER, 7);
        Host.run(2500);
        assertEquals("Running", text(R.id.lb_user_message));
        assertEquals("7", text(R.id.lbl_test_number));
        assertTrue(instrument.frames().contains(":010303400010A9\r\n")); // the running status block
        // finish hands test 7 and the SCAN blocks to the Instrument. The result block (11) and the
        // five frequency blocks (10 to 50) reach the labels, the table row and the stored read.
        // The expected text shows 10, 11 and 20 with two decimals, and 30 and up with one.
        finish(7, SCAN);

        assertEquals("11.00 Ω", text(R.id.lbl_ohms));
        assertEquals("10.00 Ω", text(R.id.lbl_ohms_270Hz));
        assertEquals("50.0 Ω", text(R.id.lbl_ohms_1470Hz));
        View row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.table_scan_results).getVisibility());
        assertEquals("30.0 Ω", ((TextView) row.findViewById(R.id.table_lb_870Hz)).getText().toString());
        // The stored read takes its number and date from HEADER and leaves distance empty in scan
        // mode. It keeps each frequency result under its own tag, from r270Hz to r1470Hz.
        assertTrue(stored().contains("<read><number>7</number><date>17/12/24 22:30</date><type>Earth resistance</type>"
                + "<distance/><frequency>SCAN</frequency><voltage>250 V</voltage><result>11.00 Ω</result><r270Hz>10.00 Ω"
                + "</r270Hz><r570Hz>20.00 Ω</r570Hz><r870Hz>30.0 Ω</r870Hz><r1170Hz>40.0 Ω</r1170Hz><r1470Hz>50.0 Ω</r1470Hz></read>"));
        // With a reading stored for the current object, the record button is enabled.
        assertTrue(main.findViewById(R.id.bt_record).isEnabled());
    }

    @Test
    public void resistivityAndSingleFrequencyResultsComeFromTheirBlocks() {
        // No MODE is set here. Each finish adds one table row, so the second result lands in row 1
        // while row 0 keeps the first.
        open();
        instrument.set(STATUS, RUNNING);
        Host.run(2500);
        finish(2, HEADER, "CC030019" + hex(123.4f)); // 4-pole at 3 m
        assertEquals("123.4 Ω.m", text(R.id.lbl_ohms));
        // A resistivity result is labelled ρ= with Ω.m and shows its distance. The three-pole
        // result below is labelled R= and hides the scan columns.
        assertEquals("ρ=", ((TextView) row(0).findViewById(R.id.em4058_table_item_measure_unity)).getText().toString());
        assertEquals("3 m", ((TextView) row(0).findViewById(R.id.table_lb_distance)).getText().toString());

        instrument.set(STATUS, RUNNING);
        Host.run(2500);
        finish(4, HEADER, "CD020019" + hex(8.5f)); // 3-pole at 870 Hz
        assertEquals("8.50 Ω", text(R.id.lbl_ohms));
        assertEquals("R=", ((TextView) row(1).findViewById(R.id.em4058_table_item_measure_unity)).getText().toString());
        assertEquals(View.GONE, row(1).findViewById(R.id.table_scan_results).getVisibility());
    }

    @Test
    public void testEndingWithoutAResultShowsDashes() {
        open();
        instrument.set(STATUS, RUNNING | POLE_S); // the result of a test with a pole to check is dropped
        Host.run(2500);
        finish(7, SCAN);
        assertEquals("- - -", text(R.id.lbl_ohms));
        // The dropped result adds no table row, so the adapter stays empty. The same holds after
        // the empty-memory case below.
        assertEquals(0, table().getAdapter().getCount());

        instrument.set(STATUS, RUNNING); // an empty memory gives no result
        Host.run(2500);
        finish(0);
        assertEquals("- - -", text(R.id.lbl_ohms));
        assertEquals(0, table().getAdapter().getCount());
    }

    @Test
    public void silentInstrumentIsReportedNotRespondingAndRecovers() {
        // STATUS stays RUNNING throughout. Silence over 9000 ms of host time brings the
        // not-responding message, and 3000 ms after the Instrument answers again, polling restores
        // Running.
        open();
        instrument.set(STATUS, RUNNING);
        Host.run(2500);
        instrument.setSilent(true);
        Host.run(9000);
        assertEquals("EM4058 is not responding", text(R.id.lb_user_message));
        instrument.setSilent(false);
        Host.run(3000);
        assertEquals("Running", text(R.id.lb_user_message));
    }

    @Test
    public void settingsWriteTheFrequencyScanOrResistivityDistance() {
        // FREQUENCY 1 and DISTANCE 5 are set before open, so the two dialogs' spinners open
        // preselected on 570 Hz and 5 m.
        instrument.set(FREQUENCY, 1);
        instrument.set(DISTANCE, 5);
        open();
        instrument.frames().clear();
        tap(R.id.btn_r);
        Spinner frequency = dialog().findViewById(R.id.spn_option);
        assertEquals("570 Hz", frequency.getSelectedItem());
        // Index 2 is 870 Hz. After saving, the first two frames logged since the clear must be
        // this pair, and the frequency label follows the new value.
        frequency.setSelection(2);
        click(R.id.bt_yes);
        Host.run(1500);
        assertEquals(":010620030002D4\r\n:010620000000D9\r\n", String.join("", instrument.frames().subList(0, 2)));
        assertEquals("870 Hz", text(R.id.lbl_frequency));

        // Index 5 of the same spinner is the scan entry. Saving it sets MODE to 1, and the
        // per-frequency labels appear.
        tap(R.id.btn_r);
        ((Spinner) dialog().findViewById(R.id.spn_option)).setSelection(5);
        click(R.id.bt_yes);
        Host.run(1500);
        assertEquals(1, instrument.get(MODE)); // scan
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_ohms_270Hz).getVisibility());

        // The distance dialog writes both DISTANCE and MODE. Index 3 gives DISTANCE 3 and MODE 2,
        // the distance label reads 3 m, and the frequency label is hidden.
        tap(R.id.btn_ro);
        Spinner distance = dialog().findViewById(R.id.spn_option);
        assertEquals("5 m", distance.getSelectedItem());
        distance.setSelection(3);
        click(R.id.bt_yes);
        Host.run(1500);
        assertEquals(3, instrument.get(DISTANCE));
        assertEquals(2, instrument.get(MODE)); // resistivity
        assertEquals("3 m", text(R.id.lbl_distance));
        assertEquals(View.GONE, main.findViewById(R.id.lbl_frequency).getVisibility());
    }

    @Test
    public void filesManagerKeepsSessionsSitesOperatorsAndCompany() throws Exception {
        // The manager's tabs as used here: 0 holds the saved sessions, 1 the sites, 2 the
        // operators and 3 the company. Reopening the manager on a tab must show what an earlier
        // dialog saved.
        open();
        tap(R.id.bt_manager);
        tab(2);
        click(R.id.btn_operator_new);
        type(R.id.txt_operator, "Bob");
        type(R.id.txt_extension, "12");
        click(R.id.btn_operator_save);
        // Editing the saved operator shows the extension entered before. The e-mail is then added
        // in the same dialog, and the operator is made the default.
        pick(R.id.list_operator, 0);
        click(R.id.btn_operator_edit);
        assertEquals("12", text(dialog(), R.id.txt_extension));
        type(R.id.txt_email, "bob@example.org");
        click(R.id.btn_operator_default);
        tab(3);
        type(R.id.txt_company, "ACME");
        click(R.id.btn_firm_save);
        // A new manager dialog on tab 3 still shows the company saved in the previous one.
        tap(R.id.bt_manager);
        tab(3);
        assertEquals("ACME", text(dialog(), R.id.txt_company));

        tab(0);
        // newSession creates a site with the session. That site is deleted, and a new one is
        // written to the sites file with empty tags for the fields left blank.
        newSession("Plant", "Rod 1");
        tap(R.id.bt_manager);
        tab(1);
        // The manager dialog is kept in a local because dialog() moves on to the confirmation once
        // delete is clicked.
        Dialog manager = dialog();
        pick(R.id.list_sites, 0);
        click(R.id.btn_site_delete);
        click(R.id.btn_yes);
        assertEquals(0, ((ListView) manager.findViewById(R.id.list_sites)).getCount());
        click(manager, R.id.btn_sites_new);
        type(R.id.txt_site, "Yard");
        type(R.id.txt_site_phone, "555");
        click(R.id.btn_site_save);
        assertTrue(new String(Files.readAllBytes(lib("testsites.xml")), StandardCharsets.UTF_8)
                .contains("<sitename>Yard</sitename><contact/><address/><city/><state/><zipcode/><phone>555</phone>"));

        tab(0);
        // Loading the only saved session fills the object dialog with its site, contact and the
        // default operator. The stored session holds that operator's full entry.
        pick(R.id.list_savedfiles, 0);
        click(R.id.btn_load);
        assertEquals("Plant", text(dialog(), R.id.txt_testsite));
        assertEquals("Ann", text(dialog(), R.id.txt_contact));
        assertEquals("Bob", text(dialog(), R.id.txt_operator));
        assertTrue(stored().contains("<opname>Bob</opname><extension>12</extension><email>bob@example.org</email>"));
        click(R.id.btn_object_cancel);

        tap(R.id.bt_manager);
        manager = dialog();
        // Deleting the only saved session empties the list, disables the details button and leaves
        // data() with no entries.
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
        instrument.set(TEST_NUMBER, 7);
        Host.run(2500);
        // A finished test 7 for Rod 1 gives the objects dialog one object with one test before any
        // edits.
        finish(7, SCAN);

        tap(R.id.bt_details);
        click(R.id.btn_object_new);
        // The add dialog is kept because dialog() turns to the duplicate-name message after the
        // first save. The name is then changed in place and saved again.
        Dialog add = dialog();
        type(R.id.txt_object_name, "Rod 1");
        click(R.id.btn_object_save);
        assertEquals("An object with this name already exists.", text(dialog(), R.id.message));
        ((TextView) add.findViewById(R.id.txt_object_name)).setText("Rod 2");
        click(add, R.id.btn_object_save);
        tap(R.id.bt_details);
        Dialog objects = dialog();
        // Rod 1 and Rod 2 are listed. Index 0 is Rod 1, the object holding test 7.
        assertEquals(2, ((ListView) objects.findViewById(R.id.list_object)).getCount());

        pick(R.id.list_object, 0);
        click(R.id.btn_object_edit);
        Dialog tests = dialog();
        pick(R.id.list_object_details, 0);
        click(R.id.btn_object_play); // records the voice note of the picked test
        assertEquals("7", text(dialog(), R.id.txt_test_number));
        dialog().dismiss();
        tests.dismiss();
        // A one-byte file written at the recorder's path gives the audio delete a file to remove.
        File note = new File(stored(0).getParent(), "object_Rod_1_test-7_annotation.3gp"); // as recorded
        Files.write(note.toPath(), new byte[]{1});
        click(objects, R.id.btn_object_edit);
        tests = dialog();
        pick(R.id.list_object_details, 0);
        click(R.id.btn_del_audio);
        click(R.id.btn_yes);
        assertFalse(note.exists());
        // The tests dialog is addressed through its local because dialog() now points at the
        // confirmation. Deleting its only test empties the list.
        pick(tests, R.id.list_object_details, 0);
        click(tests, R.id.btn_delete);
        click(R.id.btn_yes);
        assertEquals(0, ((ListView) tests.findViewById(R.id.list_object_details)).getCount());
        tests.dismiss();

        // Index 1 is Rod 2. After it is deleted and a comment is saved, the stored session has Rod
        // 1 with no readings, the comment after the objects, and no Rod 2.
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
        // The latest dialog is noted first, so the check below proves the picture button opened a
        // new, showing dialog.
        Dialog before = dialog();
        tap(R.id.bt_picture);
        Host.run(200);
        assertTrue(dialog() != before && dialog().isShowing());
        dialog().dismiss();

        // The GPS provider is enabled on the shadow before the tap, then one location is
        // simulated. The stored coordinates carry six decimals, so -46.6 is written as -46.600000.
        LocationManager locations = main.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(R.id.bt_gps);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        here.setAccuracy(5);
        shadowOf(locations).simulateLocation(here);
        Host.run(200);
        assertTrue(stored().contains("<longititude>-46.600000</longititude><latitude>-23.500000</latitude>"));
        before = dialog();
        // With a position stored, the map button opens another dialog.
        tap(R.id.btn_map);
        assertTrue(dialog() != before);
    }

    @Test
    public void reportOfASessionIsWrittenAsPdf() throws Exception {
        open();
        newSession("Plant", "Rod 1");
        instrument.set(STATUS, RUNNING);
        Host.run(2500);
        finish(7, SCAN);
        tap(R.id.bt_manager);
        pick(R.id.list_savedfiles, 0);
        click(R.id.btn_email);
        long end = System.currentTimeMillis() + 10000; // the report is written off the main thread
        // Advances host time in 100 ms steps until an activity is started, giving up after 10 s of
        // real time. The PDF is then looked up in the cache directory under the name of the
        // session's folder.
        while (shadowOf(main).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        File pdf = new File(main.getCacheDir(), stored(0).getParentFile().getName() + ".pdf");
        // ISO-8859-1 maps each byte to one char, so the PDF's binary parts cannot break the text
        // search.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("/Count 2")); // the session page and one page for the object
        assertTrue(text.contains("(17/12/24 22:30)"));
        assertTrue(text.contains("(SCAN)"));
        assertTrue(text.contains("(50.0 ")); // the 1470 Hz column of the scan
        assertEquals("android.intent.action.CHOOSER", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsShowEquipmentDetailsSetTheDateAndEraseMemory() {
        // The memory register starts at 100 and is shown as 97 %. After the erase it reads 0 and
        // is shown as 100 %.
        instrument.set(0x0200, 100);
        open();
        shadowOf(main).clickMenuItem(R.id.options);
        click(R.id.btn_switch);
        // The details dialog is kept in a local because the erase confirmation becomes the latest
        // dialog.
        Dialog details = dialog();
        Host.run(1500);
        assertEquals("97 %", text(details, R.id.lbl_mem));
        assertEquals("80 %", text(details, R.id.lbl_battery));
        instrument.frames().clear();
        // Setting the date writes the phone's clock as seconds since the epoch over two registers,
        // high 16 bits first. They are joined back here and must be within 5 s of the current
        // time.
        click(R.id.btn_date);
        Host.run(1500);
        assertTrue(instrument.frames().get(0).startsWith(":011000180002")); // the phone's clock
        long written = (long) instrument.get(0x0018) << 16 | instrument.get(0x0019);
        assertTrue(Math.abs(written - System.currentTimeMillis() / 1000) < 5);
        click(details, R.id.btn_erase);
        click(R.id.btn_yes);
        Host.run(1500);
        assertEquals(0, instrument.get(0x0200));
        assertEquals("100 %", text(details, R.id.lbl_mem));
    }

    // Formats the float's IEEE 754 bits as eight upper-case hex digits, the form the result blocks
    // carry. For example, 11f gives 41300000 and 10f gives 41200000.
    private static String hex(float value) {
        return String.format("%08X", Float.floatToIntBits(value));
    }

    // Opens Main for the Instrument built in setUp and stores the activity in the inherited main.
    // It then gives 1500 ms of host time for the connect sequence.
    private void open() {
        screen = Host.open(instrument, "EM4058", "123456");
        main = screen.get();
        Host.run(1500);
    }

    // Builds the view at the given position through the table's own adapter with nothing to
    // recycle, so row(0) shows the first kept reading.
    private View row(int position) {
        return table().getAdapter().getView(position, null, table());
    }
}
