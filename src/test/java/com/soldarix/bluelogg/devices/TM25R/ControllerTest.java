/*
 * Drives the TM25R screen end to end through Host: each test starts from a Main connected to an
 * Instrument whose registers the screen reads and writes. A test changes those registers or taps
 * views and dialogs, and advances Host's clock so polling runs. It then checks the screen, the
 * registers written, the frames received and what Database reads back from the saved session
 * files. The helpers act on the most recently shown dialog, so the order of taps in each test
 * follows the order in which dialogs open.
 */
package com.soldarix.bluelogg.devices.TM25R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.bluelogg.stub.RealTabHost;
import com.soldarix.modbus.CoreTestBase;
import com.soldarix.modbus.TM25R.FormatData;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The TM25R screen as a user runs it: Main opened for the TM25R and connected to the stand-in
 * instrument; the input is its registers and the taps, the result is the screen, the frames it
 * received and the saved session files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ControllerTest extends CoreTestBase {
    // The frame expected last once the screen is idle and polling; FULL_STATUS is the read the
    // tests expect while a test runs.
    private static final String STATUS_POLL = ":010303460002B1\r\n";
    private static final String FULL_STATUS = ":010303400008B1\r\n";

    private Instrument instrument;
    private Main main;

    @Before
    public void open() {
        Host.start();
        instrument = new Instrument("TM25R", "123456");
        // Register 0x347 is preset to 77, which the connect test expects to show as the bat_80
        // icon.
        instrument.set(0x347, 77);
        // The connect test checks frames without running Host, so opening already carries the
        // connection and the first status poll.
        main = Host.open(instrument, "TM25R", "123456").get();
    }

    // Always the dialog shown last, whichever screen opened it; helpers that take a Dialog let a
    // test keep acting on an older one after a newer one opens.
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String message() {
        return shown(R.id.lb_user_message);
    }

    private void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private void pick(ListView list, int position) {
        // Clicks the row as a user would: the row view is built from the adapter, and both
        // position and id are the index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The instrument runs test 12 and ends it with these readings (R, Rc floats; C, L). */
    private void runTest(float r, float rc, int c, int l) {
        // Register 0x81 carries the test number, which the screen shows in tv_number, "12" here.
        instrument.set(0x81, 12);
        instrument.setFloat(0x340, r);
        instrument.setFloat(0x342, rc);
        instrument.set(0x344, c);
        instrument.set(0x345, l);
        // Bit 0 of 0x346 is held set for one Host.run and then cleared, so the screen first sees a
        // running test and then its end, when it reads the values set above.
        instrument.set(0x346, 1);
        Host.run(3000);
        instrument.set(0x346, 0);
        Host.run(3000);
    }

    /** Save with no session yet: no site, so the site editor, then the test setup naming the object. */
    private void saveAsNewSession(String site, String object) {
        // With no session open, Save starts with the site editor; the setup dialog appears only
        // after the site is saved, so it is fetched after that tap.
        main.findViewById(R.id.bt_save).performClick();
        type(dialog(), R.id.txt_site, site);
        type(dialog(), R.id.txt_site_contact, "Ann");
        tap(dialog(), R.id.btn_site_save);
        Dialog setup = dialog();
        type(setup, R.id.txt_object_name, object);
        tap(setup, R.id.btn_save);
    }

    private Database store() {
        Database store = new Database(main, "TM25R", "123456");
        // createFolder runs before any read so the session folder exists; each call builds a new
        // Database over the same files.
        store.createFolder();
        return store;
    }

    /** The one saved session, read back from its file. */
    private TestData saved() {
        Database store = store();
        // Takes the first saved file, so it assumes exactly one session exists; load fills the
        // fresh TestData passed in.
        return store.load(store.getSavedFiles().get(0).getUrl(), new TestData());
    }

    private void manager(int tab) {
        // Opens the manager and selects a tab: 0 sessions, 1 sites, 2 operators, 3 company, as the
        // tests below use them.
        main.findViewById(R.id.bt_manager).performClick();
        ((TabHost) dialog().findViewById(R.id.tabhost)).setCurrentTab(tab);
    }

    @Test
    public void connectReadsMapFirmwareDateModeThenPollsStatus() {
        List<String> frames = instrument.frames();
        // On connect the first four frames come in this fixed order, and the last frame sent is
        // the status poll.
        assertEquals(":010300000001FB\r\n", frames.get(0));
        assertEquals(":010300160001E5\r\n", frames.get(1));
        assertEquals(":010300180002E2\r\n", frames.get(2));
        assertEquals(":0103008000017B\r\n", frames.get(3));
        assertEquals(STATUS_POLL, frames.get(frames.size() - 1));
        assertEquals(main.getString(R.string.ready), message());
        assertEquals(main.getString(R.string.normal_mode), shown(R.id.tv_mode));
        // The icon is compared by the view's tag, which holds the drawable id picked from the
        // battery register preset to 77.
        assertEquals(R.drawable.bat_80, main.findViewById(R.id.ic_battery).getTag());
        assertTrue(main.findViewById(R.id.bt_test).isEnabled());
    }

    @Test
    public void testRunIsStartedStoppedAndShowsTheObjectsLastMeasurement() {
        main.findViewById(R.id.bt_test).performClick();
        Host.run(1500);
        // Start writes 1 into 0x82 within 1500 ms of host time; Stop later writes 2 and Print
        // writes 4.
        assertEquals(1, instrument.get(0x82));
        instrument.set(0x81, 12);
        instrument.setFloat(0x340, 12.5f);
        instrument.set(0x346, 1);
        Host.run(3000);
        assertEquals(main.getString(R.string.running), message());
        // While running, the screen sends this extra read and the full status read besides the
        // short poll.
        assertTrue(instrument.frames().contains(":0103008100017A\r\n"));
        assertTrue(instrument.frames().contains(FULL_STATUS));
        assertEquals("12", shown(R.id.tv_number));
        main.findViewById(R.id.bt_stop).performClick();
        Host.run(1500);
        assertEquals(2, instrument.get(0x82));
        instrument.set(0x346, 0);
        Host.run(3000);

        // Clearing the running bit after Stop ends the test: the finished message and dialog
        // appear, and tv_resistance holds R as FormatData formats it.
        assertEquals(main.getString(R.string.md_test_finished), message());
        assertEquals(main.getString(R.string.finished), text(dialog(), R.id.dlg_title));
        assertEquals(shown(R.id.tv_resistance), FormatData.resistance(12.5));
        assertTrue(main.findViewById(R.id.bt_save).isEnabled());
    }

    @Test
    public void printIsSentWhenTheInstrumentIsReadyToPrint() {
        // Print stays disabled until the status register carries bit 3; pressing it writes 4 to
        // 0x82 and leaves the button enabled while the bit stays set.
        assertFalse(main.findViewById(R.id.bt_printer).isEnabled());
        instrument.set(0x346, 1 << 3);
        Host.run(1500);
        assertTrue(main.findViewById(R.id.bt_printer).isEnabled());
        main.findViewById(R.id.bt_printer).performClick();
        Host.run(1500);
        assertEquals(4, instrument.get(0x82));
        assertEquals(main.getString(R.string.ready), message());
        assertTrue(main.findViewById(R.id.bt_printer).isEnabled());
    }

    @Test
    public void compensationModeIsWrittenAndShowsRcCapacitanceAndInductance() {
        main.findViewById(R.id.bt_rc).performClick();
        Host.run(1500);
        // R+C mode is a write of 1 to 0x80 and R mode a write of 0; in R+C mode the screen also
        // shows Rc and capacitance from the run below.
        assertEquals(1, instrument.get(0x80));
        assertEquals(main.getString(R.string.compensation_mode), shown(R.id.tv_mode));
        runTest(12.5f, 11.5f, 100, 0);
        assertEquals(FormatData.resistance(11.5), shown(R.id.tv_resistanceC));
        assertEquals(FormatData.capacitance(100), shown(R.id.tv_capacitance));

        main.findViewById(R.id.bt_r).performClick();
        Host.run(1500);
        assertEquals(0, instrument.get(0x80));
        assertEquals(main.getString(R.string.normal_mode), shown(R.id.tv_mode));
    }

    @Test
    public void saveAsksForSiteAndObjectThenStoresTheMeasurement() {
        runTest(12.5f, 0f, 0, 0);
        saveAsNewSession("Plant", "T1");
        TestData saved = saved();
        // Site name and contact come from the site editor, the object name from the setup dialog,
        // and the measurement from the finished run.
        assertEquals("Plant", saved.getSiteName());
        assertEquals("Ann", saved.getSiteContact());
        assertEquals("T1", saved.getObjectName());
        Measurement read = saved.getObject().getLastMeasurement();
        assertEquals("12", read.getTestNumber());
        assertEquals(shown(R.id.tv_resistance), read.getResistance());
        // After a save, Save stays disabled until another test ends, as the second runTest below
        // shows by saving again.
        assertFalse(main.findViewById(R.id.bt_save).isEnabled());
        assertEquals("T1", shown(R.id.tv_object));
        // The second fragment is the table; its chart holds a ListView with one row per
        // measurement of the object.
        View table = main.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(1, ((ListView) ((ViewGroup) table.findViewById(R.id.chart)).getChildAt(0)).getCount());

        // A second test of the same object is appended to the same file
        runTest(13f, 0f, 0, 0);
        // With a session and object already open, Save asks nothing and appends to the same file,
        // giving two measurements.
        main.findViewById(R.id.bt_save).performClick();
        assertEquals(2, saved().getObject().getMeasurements().size());
    }

    @Test
    public void savingAnotherObjectIntoTheSessionKeepsTheFirstOne() {
        runTest(12.5f, 0f, 0, 0);
        saveAsNewSession("Plant", "T1");
        TestData session = saved();
        // addObject makes T2 the current object, so getObject() returns it and the new measurement
        // goes to T2; the saved object list keeps T1 first.
        session.addObject("T2");
        Measurement read = new Measurement();
        read.setTestNumber("13");
        session.getObject().addMeasurement(read);
        store().save(session, false);
        assertEquals(Arrays.asList("T1", "T2"), store().getObjectsList(session.getFile()));
    }

    @Test
    public void sessionIsCreatedClosedLoadedAndDeletedFromTheManager() {
        manager(0);
        // New from the sessions tab goes through the same site editor and object setup as a first
        // save, without any measurement.
        tap(dialog(), R.id.btn_new);
        type(dialog(), R.id.txt_site, "Plant");
        tap(dialog(), R.id.btn_site_save);
        type(dialog(), R.id.txt_object_name, "T1");
        tap(dialog(), R.id.btn_save);
        assertEquals("T1", saved().getObjectName());
        assertTrue(main.findViewById(R.id.bt_details).isEnabled());

        manager(0);
        Dialog manager = dialog();
        // Close is offered while a session is open; closing clears the site label to "- - -" but
        // leaves the file listed.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.btn_close).getVisibility());
        tap(manager, R.id.btn_close);
        assertEquals("- - -", shown(R.id.tv_site_name));
        ListView files = manager.findViewById(R.id.list_savedfiles);
        // Loading the first file opens the object dialog with the site name and restores the site
        // label.
        pick(files, 0);
        tap(manager, R.id.btn_load);
        assertEquals("Plant", text(dialog(), R.id.txt_testsite));
        assertEquals("Plant", shown(R.id.tv_site_name));
        tap(dialog(), R.id.btn_object_cancel);

        manager(0);
        manager = dialog();
        // Delete needs a yes in the confirm dialog; afterwards both the manager list and the store
        // are empty.
        tap(manager, R.id.btn_delete);
        tap(dialog(), R.id.btn_yes);
        assertEquals(0, ((ListView) manager.findViewById(R.id.list_savedfiles)).getAdapter().getCount());
        assertEquals(0, store().getSavedFiles().size());
    }

    @Test
    public void newSessionFromTheManagerDisablesDetailsUntilASiteIsChosen() {
        runTest(12.5f, 0f, 0, 0);
        saveAsNewSession("Plant", "T1");
        assertTrue(main.findViewById(R.id.bt_details).isEnabled());
        manager(0);
        tap(dialog(), R.id.btn_new);
        // Starting a new session from the manager disables Details at once, before any site is
        // picked.
        assertFalse(main.findViewById(R.id.bt_details).isEnabled());
    }

    @Test
    public void managerSavesSitesOperatorsAndCompanyAndReadsThemBack() {
        manager(1);
        tap(dialog(), R.id.btn_sites_new);
        Dialog site = dialog();
        type(site, R.id.txt_site, "Plant");
        tap(site, R.id.btn_site_save);
        Dialog manager = dialog();
        tap(manager, R.id.btn_sites_new);
        site = dialog();
        type(site, R.id.txt_site, "Plant");
        tap(site, R.id.btn_site_save);
        // A second site with an existing name is refused with an error message; the site editor
        // stays open, so it is cancelled through its own reference.
        assertEquals(main.getString(R.string.site_name_alredy_exists), text(dialog(), R.id.message));
        tap(site, R.id.btn_site_cancel);
        manager = dialog();
        pick(manager.findViewById(R.id.list_sites), 0);
        tap(manager, R.id.btn_sites_edit);
        type(dialog(), R.id.txt_site_city, "Town");
        tap(dialog(), R.id.btn_site_save);
        // Index 2 of getSiteDetails holds the city, as this edit shows.
        assertEquals("Town", store().getSiteDetails("Plant")[2]);

        ((TabHost) dialog().findViewById(R.id.tabhost)).setCurrentTab(2);
        tap(dialog(), R.id.btn_operator_new);
        type(dialog(), R.id.txt_operator, "Bob");
        type(dialog(), R.id.txt_email, "bob@example.com");
        tap(dialog(), R.id.btn_operator_save);
        manager = dialog();
        pick(manager.findViewById(R.id.list_operator), 0);
        tap(manager, R.id.btn_operator_edit);
        // The email typed when the operator was created is read back in the edit dialog, and the
        // default operator is found through a new Database.
        assertEquals("bob@example.com", text(dialog(), R.id.txt_email));
        tap(dialog(), R.id.btn_operator_default);
        assertEquals("Bob", store().getDefaultOperator());

        ((TabHost) dialog().findViewById(R.id.tabhost)).setCurrentTab(3);
        type(dialog(), R.id.txt_company, "Acme");
        tap(dialog(), R.id.btn_firm_save);
        manager(3);
        // Reopening the manager on tab 3 shows the saved company name.
        assertEquals("Acme", text(dialog(), R.id.txt_company));
    }

    @Test
    public void objectsAreAddedListedDeletedAndCommented() {
        runTest(12.5f, 0f, 0, 0);
        saveAsNewSession("Plant", "T1");
        main.findViewById(R.id.bt_details).performClick();
        Dialog objects = dialog();
        tap(objects, R.id.btn_object_edit);
        Dialog tests = dialog();
        // Editing an object opens its tests, headed by the object name and its count of
        // measurements.
        assertEquals("T1", text(tests, R.id.lbl_object_name));
        assertEquals("1", text(tests, R.id.lbl_num_tests));
        pick(tests.findViewById(R.id.list_object_details), 0);
        // Deleting the only measurement needs a yes and leaves T1 with none in the saved file.
        tap(tests, R.id.btn_delete);
        tap(dialog(), R.id.btn_yes);
        assertEquals(0, saved().getObject().getMeasurements().size());
        tap(tests, R.id.btn_object_cancel);

        tap(objects, R.id.btn_object_new);
        Dialog add = dialog();
        // A duplicate object name is refused with a message and the add dialog stays open, so T2
        // is typed into the same dialog.
        type(add, R.id.txt_object_name, "T1");
        tap(add, R.id.btn_object_save);
        assertEquals(main.getString(R.string.object_name_alredy_exists), text(dialog(), R.id.message));
        type(add, R.id.txt_object_name, "T2");
        tap(add, R.id.btn_object_save);
        objects = dialog();
        ListView list = objects.findViewById(R.id.list_object);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is T2, added after T1; deleting it leaves one row.
        pick(list, 1);
        tap(objects, R.id.btn_object_delete);
        tap(dialog(), R.id.btn_yes);
        assertEquals(1, list.getAdapter().getCount());

        // Comments are saved and read back on reopening; the site contact edit reaches both the
        // contact field and the session file.
        tap(objects, R.id.btn_comments);
        type(dialog(), R.id.txt_comments, "Oil sample taken");
        tap(dialog(), R.id.btn_save);
        tap(dialog(), R.id.btn_comments);
        assertEquals("Oil sample taken", text(dialog(), R.id.txt_comments));
        tap(dialog(), R.id.btn_cancel);
        tap(dialog(), R.id.btn_edit);
        type(dialog(), R.id.txt_site_contact, "Carl");
        tap(dialog(), R.id.btn_site_save);
        assertEquals("Carl", text(dialog(), R.id.txt_contact));
        assertEquals("Carl", saved().getSiteContact());
        // Only T1 remains in the file, so deleting T2 reached the stored session.
        assertEquals("[T1]", store().getObjectsList(saved().getFile()).toString());
    }

    @Test
    public void reportOfASavedSessionIsWrittenAndShared() {
        runTest(12.5f, 0f, 0, 0);
        saveAsNewSession("Plant", "T1");
        manager(0);
        assertTrue(dialog().findViewById(R.id.btn_email).isEnabled());
        tap(dialog(), R.id.btn_email);
        // the report is written on its own thread, then shared
        for (long end = System.currentTimeMillis() + 10000; main.getCacheDir().list((dir, name) -> name.endsWith(".pdf")).length == 0 && System.currentTimeMillis() < end; ) {
            Host.run(50);
        }
        Host.run(500);
        assertEquals(1, main.getCacheDir().list((dir, name) -> name.endsWith(".pdf")).length);
        // The started activity is a chooser whose wrapped intent is the ACTION_SEND share.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void generalSetupShowsFreeMemoryWritesTheDateAndErasesMemory() {
        instrument.set(0x0200, 1000);
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(2500);
        Dialog options = dialog();
        // With 0x0200 at 1000 the dialog shows "75 %" free memory; after erase it shows "100 %".
        assertEquals("75 %", text(options, R.id.tv_memory));
        tap(options, R.id.bt_date);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePickerDialog months are zero-based, so month 2 is shown as 03.
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("2024-03-15", text(options, R.id.tv_date));
        ((Spinner) options.findViewById(R.id.sp_connection)).setSelection(1);
        tap(options, R.id.bt_save);
        Host.run(1500);
        // The date is written as seconds in two registers, high word first, e.g. high 1 and low 2
        // give 65538 seconds; the cast to long before the shift keeps a high word with its top bit
        // set from turning the value negative.
        long seconds = (long) instrument.get(0x0018) << 16 | instrument.get(0x0019);
        assertEquals("2024-03-15", new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000)));
        assertFalse(main.getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));

        options = dialog();
        tap(options, R.id.bt_memory);
        // Erase needs a yes; it sends this write frame, and the memory field then reads full.
        tap(dialog(), R.id.btn_yes);
        Host.run(1500);
        assertTrue(instrument.frames().contains(":010602000000F7\r\n"));
        assertEquals("100 %", text(dialog(), R.id.tv_memory));
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheSavedObject() {
        runTest(12.5f, 0f, 0, 0);
        saveAsNewSession("Plant", "T1");
        Dialog before = dialog();
        // The picture button opens a new dialog for the saved object.
        main.findViewById(R.id.bt_picture).performClick();
        Host.run(200);
        assertTrue(dialog() != before && dialog().isShowing());
        dialog().dismiss();

        LocationManager locations = main.getSystemService(LocationManager.class);
        // The GPS provider is enabled first; the simulated fix is stored on the saved object, its
        // longitude as text with six decimals, so -46.6 becomes "-46.600000".
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.bt_gps).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        here.setAccuracy(5);
        shadowOf(locations).simulateLocation(here);
        Host.run(200);
        assertEquals("-46.600000", saved().getObject().getLongitude());
        before = dialog();
        main.findViewById(R.id.btn_map).performClick();
        assertTrue(dialog() != before);
    }

    @Test
    public void poleAlarmAndSilentInstrumentAreReported() {
        runTest(12.5f, 0f, 0, 0);
        // Bit 1 of the status register raises the H pole message: Save turns off and the
        // resistance is cleared to "- - -".
        instrument.set(0x346, 1 << 1);
        Host.run(1500);
        assertEquals(main.getString(R.string.check_pole_h), message());
        assertFalse(main.findViewById(R.id.bt_save).isEnabled());
        assertEquals("- - -", shown(R.id.tv_resistance));

        instrument.set(0x346, 1);
        Host.run(2000);
        // After the instrument stops answering, 4000 ms of unanswered polling bring the
        // not-responding message naming the model.
        instrument.setSilent(true);
        Host.run(4000);
        assertEquals(main.getString(R.string.not_responding, "TM25R"), message());
    }
}
