/*
 * Drives the MTD20KWR screen end to end under Robolectric: each test opens Main against a
 * simulated instrument, then changes its registers or taps views and checks the labels, the frames
 * the instrument received and what a separate Database reads back from disk. The helpers share the
 * instrument and Main fields set in open() and locate dialogs through
 * ShadowDialog.getLatestDialog(), so each step acts on whichever dialog opened most recently and
 * the order of taps matters. Host.run is called after each change so the app can poll and react
 * before the assertions run.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.bluelogg.stub.RealTabHost;
import com.soldarix.modbus.CoreTestBase;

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
import java.util.Locale;
import java.util.TimeZone;

/**
 * The MTD20KWR screen as a user runs it: Main opened for the earth tester and connected to the
 * stand-in instrument; the input is its registers and the taps, the result is the screen, the
 * frames it received and the saved session files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ControllerTest extends CoreTestBase {
    // Frames are compared as exact strings, including the trailing CR LF, against the list
    // returned by instrument.frames().
    private static final String STATUS_POLL = ":010303500002A7\r\n";
    private static final String START = ":010604000001F4\r\n";
    private static final String STOP = ":010604000002F3\r\n";

    // The instrument is created fresh in open() for every test, so register values and received
    // frames never carry over between tests.
    private Instrument instrument;
    private Main main;

    @Before
    public void open() {
        // the phone's clock dates each test: a zone where it is now 15:xx, so 12-hour time would show
        long hour = System.currentTimeMillis() / 3600000 % 24;
        // hour is the current UTC hour, and the offset (24 - hour) % 24 - 9 always puts local time
        // at 15:xx; at 10:xx UTC it gives GMT+5, and at 00:xx it gives GMT-9. The offset stays
        // between -9 and +14, which are valid zone offsets.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (24 - hour) % 24 - 9)));
        Host.start();
        instrument = new Instrument("MTD20KWR", "123456");
        // Register 0x0351 is preset before connecting; the connect test expects the value 77 to
        // show as the bat_80 icon.
        instrument.set(0x0351, 77);
        // The instrument must be fully set up before this call, because connecting reads its
        // registers straight away; get() yields the Main activity that every helper uses.
        main = Host.open(instrument, "MTD20KWR", "123456").get();
    }

    // Returns the most recently shown dialog, so a caller that needs a dialog after another one
    // opens must keep its own reference.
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

    // Sets the text directly, without key events, so only the value the save handlers read is
    // changed.
    private void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private void pick(ListView list, int position) {
        // Builds the row view from the adapter and passes the position as both position and id,
        // which is what the list's item listener receives on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Manager, New: with no site yet the site editor opens, then the test setup names the object. */
    private void newSession(String site, String object) {
        // With no site saved yet, New opens the site editor first; after it is saved, the latest
        // dialog is the test setup.
        main.findViewById(R.id.bt_manager).performClick();
        tap(dialog(), R.id.btn_new);
        type(dialog(), R.id.txt_site, site);
        type(dialog(), R.id.txt_site_contact, "Ann");
        tap(dialog(), R.id.btn_site_save);
        // The setup dialog is kept in a variable so the spinner, the name and the save button all
        // act on the same dialog.
        Dialog setup = dialog();
        ((Spinner) setup.findViewById(R.id.spinner_sites)).setSelection(1);
        type(setup, R.id.txt_object_name, object);
        tap(setup, R.id.btn_save);
    }

    /** The instrument runs a test and ends it with this reading. */
    private void runTest(float ohms) {
        // Setting 0x0350 to 1 makes the instrument report a running test with the given reading.
        instrument.set(0x0350, 1);
        instrument.setFloat(0x0355, ohms);
        // Runs the host for 1000 ms while the flag is set, so the app sees the running state
        // before the end.
        Host.run(1000);
        // Clearing the flag is what the app takes as the end of the test, and that is when the
        // reading is stored.
        instrument.set(0x0350, 0);
        Host.run(1000);
    }

    private void manager(int tab) {
        main.findViewById(R.id.bt_manager).performClick();
        ((TabHost) dialog().findViewById(R.id.tabhost)).setCurrentTab(tab);
    }

    private Database store() {
        // A second Database for the same device name, used to read back what the app has written.
        Database store = new Database(main, "MTD20KWR");
        // createFolder() is called before any read, so the lookups work even when the app has not
        // yet created the folder.
        store.createFolder();
        return store;
    }

    /** The folder name of the one saved session. */
    private String session() {
        // Takes entry 0 of the saved files, so this is only meaningful while exactly one session
        // exists; with two sessions the order is not assumed.
        return store().getSavedFiles().get(0).getUrl();
    }

    private int tableRows() {
        // The cast assumes the table screen is the second fragment Main holds.
        return ((TableScreen) main.getSupportFragmentManager().getFragments().get(1)).getAdapter().getCount();
    }

    @Test
    public void connectReadsIdentityThenSetupAndPollsStatus() {
        List<String> frames = instrument.frames();
        // Only the first frame is checked by position; the other two identity reads only need to
        // appear somewhere in the list.
        assertEquals(":010300000001FB\r\n", frames.get(0));
        assertTrue(frames.contains(":010300030005F4\r\n"));
        assertTrue(frames.contains(":010300120004E6\r\n"));
        int setup = frames.indexOf(":010320000001DB\r\n");
        // indexOf gives -1 for a missing frame, so this fails if the setup read is absent, if it
        // is the very first frame, or if it comes after the first status poll.
        assertTrue(setup > 0 && setup < frames.indexOf(STATUS_POLL));
        assertEquals(main.getString(R.string.ready), message());
        assertEquals(R.drawable.bat_80, main.findViewById(R.id.ic_battery).getTag());
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.lbl_resistivity).getVisibility());
    }

    @Test
    public void testRunIsStartedStoppedShownAndStoredWithTheObject() {
        newSession("Plant", "Rod 1");
        // The start button only sends the command; the test then plays the instrument's part by
        // raising the running flag itself.
        main.findViewById(R.id.btn_start).performClick();
        Host.run(200);
        assertTrue(instrument.frames().contains(START));
        instrument.set(0x0350, 1);
        instrument.setFloat(0x0355, 12.5f);
        Host.run(1000);
        assertEquals(main.getString(R.string.running), message());
        assertTrue(instrument.frames().contains(":010303520001A6\r\n"));
        assertTrue(instrument.frames().contains(":01030350000B9E\r\n"));
        // Stop is tapped while the flag is still set, so the app must send STOP and still wait for
        // the flag to clear before it stores anything.
        main.findViewById(R.id.btn_stop).performClick();
        Host.run(200);
        assertTrue(instrument.frames().contains(STOP));
        instrument.set(0x0350, 0);
        Host.run(1000);

        assertEquals("12.50 Ω", shown(R.id.lbl_ohms));
        assertEquals(1, tableRows());
        MeasureAndroid read = store().getTestResultsFromFile(session(), "Rod 1").get(0);
        assertEquals("12.50 Ω", read.getResult());
        // The test number is taken as a time in milliseconds and formatted with 24-hour HH; with
        // the 15:xx zone set in open(), a 12-hour format would show 03 and fail.
        assertEquals(new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US).format(new Date(read.getTestNumber())), read.getTestDate());
        assertEquals(main.getString(R.string.earth_resistance), read.getTestType());
        assertTrue(main.findViewById(R.id.bt_record).isEnabled());
    }

    @Test
    public void voltmeterReadsTheExternalVoltageWhileHeld() {
        instrument.setFloat(0x035B, 230.5f);
        View voltmeter = main.findViewById(R.id.btn_voltmeter);
        // A raw ACTION_DOWN stands in for pressing and holding the button; no ACTION_UP is sent
        // until the reading has been checked.
        voltmeter.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_voltmeter).getVisibility());
        assertEquals("230.5 V", shown(R.id.lbl_voltmeter));

        voltmeter.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Host.run(500);
        // Records where the last voltage read falls after the release, once any read that was
        // already in progress has finished.
        int reads = instrument.frames().lastIndexOf(":0103035B00029C\r\n");
        Host.run(500);
        assertEquals(View.GONE, main.findViewById(R.id.lbl_voltmeter).getVisibility());
        // The index is unchanged after another 500 ms, so no further voltage reads were sent once
        // the button was released.
        assertEquals(reads, instrument.frames().lastIndexOf(":0103035B00029C\r\n"));
    }

    @Test
    public void modesAreWrittenAndResistivityUsesTheRodDistances() {
        main.findViewById(R.id.btn_ro).performClick();
        Host.run(500);
        // Register 0x2000 holds the mode; the resistivity mode writes 1 and the plain resistance
        // mode writes 0.
        assertEquals(1, instrument.get(0x2000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_resistivity).getVisibility());
        assertTrue(main.findViewById(R.id.btn_rod_distances).isEnabled());

        main.findViewById(R.id.btn_rod_distances).performClick();
        Dialog rods = dialog();
        ((Spinner) rods.findViewById(R.id.spn_option)).setSelection(10);
        // A non-numeric depth must keep the dialog open, and the next assertion checks exactly
        // that.
        type(rods, R.id.ui_edt_depth, "x");
        tap(rods, R.id.bt_yes);
        assertTrue(rods.isShowing());
        type(rods, R.id.ui_edt_depth, "0.5");
        tap(rods, R.id.bt_yes);
        assertFalse(rods.isShowing());
        // Spinner position 10 shows as "10 m", and a depth typed as 0.5 is shown with two decimals
        // as "0.50 m".
        assertEquals("10 m", shown(R.id.lbl_distance));
        assertEquals("0.50 m", shown(R.id.lbl_deep));

        newSession("Field", "Grid");
        // The run happens in resistivity mode, so the stored record takes the soil resistivity
        // type, the shown rho value and the rod distance.
        runTest(10f);
        MeasureAndroid read = store().getTestResultsFromFile(session(), "Grid").get(0);
        assertEquals(main.getString(R.string.soil_resistivity), read.getTestType());
        assertEquals(shown(R.id.lbl_resistivity), read.getRho());
        assertEquals("10 m", read.getDistance());

        main.findViewById(R.id.btn_r).performClick();
        Host.run(500);
        assertEquals(0, instrument.get(0x2000));
        assertEquals(View.GONE, main.findViewById(R.id.lbl_resistivity).getVisibility());

        // The instrument's own keys change the mode: the app rereads the setup and clears the flag
        instrument.set(0x2000, 1);
        // Bit 12 of 0x0350 tells the app that the mode was changed on the instrument; 0x2000 is
        // set to 1 first so that the reread finds resistivity mode.
        instrument.set(0x0350, 1 << 12);
        Host.run(1000);
        assertTrue(instrument.frames().contains(":010604002000D5\r\n"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_resistivity).getVisibility());
    }

    @Test
    public void sessionIsCreatedLoadedAndDeletedFromTheManager() {
        newSession("Plant", "Rod 1");
        assertEquals(1, store().getSavedFiles().size());

        main.findViewById(R.id.bt_manager).performClick();
        Dialog manager = dialog();
        ListView files = manager.findViewById(R.id.list_savedfiles);
        assertEquals(1, files.getAdapter().getCount());
        pick(files, 0);
        tap(manager, R.id.btn_load);
        Dialog objects = dialog();
        assertEquals("Plant", text(objects, R.id.txt_testsite));
        assertEquals("Ann", text(objects, R.id.txt_contact));
        // Loading the session lists the one object created by newSession.
        assertEquals(1, ((ListView) objects.findViewById(R.id.list_object)).getAdapter().getCount());
        tap(objects, R.id.btn_object_cancel);

        main.findViewById(R.id.bt_manager).performClick();
        manager = dialog();
        pick(manager.findViewById(R.id.list_savedfiles), 0);
        // Delete asks for confirmation in a new dialog; the manager dialog stays open, and its
        // list is then checked through the reference kept earlier.
        tap(manager, R.id.btn_delete);
        tap(dialog(), R.id.btn_yes);
        assertEquals(0, ((ListView) manager.findViewById(R.id.list_savedfiles)).getAdapter().getCount());
        assertEquals(0, store().getSavedFiles().size());
        // With no session left, the details button is disabled.
        assertFalse(main.findViewById(R.id.bt_details).isEnabled());
    }

    @Test
    public void deletingAnotherSessionKeepsStoringTheCurrentObject() {
        newSession("Plant", "Rod 1");
        String current = session();
        Database other = store();
        // A second session written straight to storage with a zero date, so the manager lists two
        // sessions.
        other.New("Plant", "", new Date(0));
        other.Save();

        main.findViewById(R.id.bt_manager).performClick();
        Dialog manager = dialog();
        // The list order is not assumed: if entry 0 is still the current session, the other one is
        // at 1, otherwise at 0.
        pick(manager.findViewById(R.id.list_savedfiles), current.equals(session()) ? 1 : 0);
        tap(manager, R.id.btn_delete);
        tap(dialog(), R.id.btn_yes);
        manager.dismiss();
        runTest(12.5f);
        // The reading must still go to the session that was open, even after the other session has
        // been deleted.
        assertEquals(1, store().getTestResultsFromFile(current, "Rod 1").size());
    }

    @Test
    public void managerSavesSitesOperatorsAndCompanyAndReadsThemBack() {
        manager(1);
        tap(dialog(), R.id.btn_sites_new);
        type(dialog(), R.id.txt_site, "Plant");
        tap(dialog(), R.id.btn_site_save);
        Dialog manager = dialog();
        ListView sites = manager.findViewById(R.id.list_sites);
        assertEquals(1, sites.getAdapter().getCount());
        tap(manager, R.id.btn_sites_new);
        Dialog site = dialog();
        type(site, R.id.txt_site, "Plant");
        tap(site, R.id.btn_site_save);
        // Saving a site name that already exists opens a message dialog and leaves the site editor
        // open; it is then cancelled through the reference kept earlier.
        assertEquals(main.getString(R.string.site_name_alredy_exists), text(dialog(), R.id.message));
        tap(site, R.id.btn_site_cancel);
        manager = dialog();
        pick(manager.findViewById(R.id.list_sites), 0);
        tap(manager, R.id.btn_sites_edit);
        type(dialog(), R.id.txt_site_city, "Town");
        tap(dialog(), R.id.btn_site_save);
        // Index 2 of the site details array is the city, as this edit shows.
        assertEquals("Town", store().getSiteDetails("Plant")[2]);

        ((TabHost) dialog().findViewById(R.id.tabhost)).setCurrentTab(2);
        tap(dialog(), R.id.btn_operator_new);
        type(dialog(), R.id.txt_operator, "Bob");
        type(dialog(), R.id.txt_email, "bob@example.com");
        tap(dialog(), R.id.btn_operator_save);
        manager = dialog();
        pick(manager.findViewById(R.id.list_operator), 0);
        tap(manager, R.id.btn_operator_edit);
        assertEquals("bob@example.com", text(dialog(), R.id.txt_email));
        // The default button works from the operator editor and records the default straight to
        // storage.
        tap(dialog(), R.id.btn_operator_default);
        assertEquals("Bob", store().getDefaultOperator());

        ((TabHost) dialog().findViewById(R.id.tabhost)).setCurrentTab(3);
        type(dialog(), R.id.txt_company, "Acme");
        type(dialog(), R.id.txt_phone, "555");
        tap(dialog(), R.id.btn_firm_save);
        // The manager is reopened on the company tab, so the fields show values read back from
        // storage, not the ones typed earlier.
        manager(3);
        assertEquals("Acme", text(dialog(), R.id.txt_company));
        assertEquals("555", text(dialog(), R.id.txt_phone));
    }

    @Test
    public void objectsAreAddedListedDeletedAndCommented() {
        newSession("Plant", "Rod 1");
        runTest(3f);
        main.findViewById(R.id.bt_details).performClick();
        Dialog objects = dialog();
        tap(objects, R.id.btn_object_edit);
        Dialog tests = dialog();
        assertEquals("Rod 1", text(tests, R.id.lbl_object_name));
        assertEquals("1", text(tests, R.id.lbl_num_tests));
        pick(tests.findViewById(R.id.list_object_details), 0);
        // Deleting the only test record leaves the object in place with zero tests.
        tap(tests, R.id.btn_delete);
        tap(dialog(), R.id.btn_yes);
        assertEquals(0, store().getTestResultsFromFile(session(), "Rod 1").size());
        tap(tests, R.id.btn_object_cancel);

        tap(objects, R.id.btn_object_new);
        Dialog add = dialog();
        type(add, R.id.txt_object_name, "Rod 1");
        tap(add, R.id.btn_object_save);
        // A duplicate object name shows a message and keeps the add dialog, so the same dialog is
        // reused with a new name.
        assertEquals(main.getString(R.string.object_name_alredy_exists), text(dialog(), R.id.message));
        type(add, R.id.txt_object_name, "Rod 2");
        tap(add, R.id.btn_object_save);
        main.findViewById(R.id.bt_details).performClick();
        objects = dialog();
        ListView list = objects.findViewById(R.id.list_object);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is "Rod 2", the one just added, so the delete leaves only "Rod 1", as the
        // final check confirms.
        pick(list, 1);
        tap(objects, R.id.btn_object_delete);
        tap(dialog(), R.id.btn_yes);
        assertEquals(1, list.getAdapter().getCount());

        tap(objects, R.id.btn_comments);
        type(dialog(), R.id.txt_comments, "Dry soil");
        tap(dialog(), R.id.btn_save);
        tap(dialog(), R.id.btn_comments);
        assertEquals("Dry soil", text(dialog(), R.id.txt_comments));
        tap(dialog(), R.id.btn_cancel);
        // The objects dialog also edits the site; the new contact is shown there straight after
        // saving.
        tap(dialog(), R.id.btn_edit);
        type(dialog(), R.id.txt_site_contact, "Carl");
        tap(dialog(), R.id.btn_site_save);
        assertEquals("Carl", text(dialog(), R.id.txt_contact));
        assertEquals("[Rod 1]", Arrays.toString(store().getObjectsFromFile(session())));
    }

    @Test
    public void reportOfTheLoadedSessionIsWrittenAndShared() {
        newSession("Plant", "Rod 1");
        main.findViewById(R.id.bt_manager).performClick();
        Dialog manager = dialog();
        assertTrue(manager.findViewById(R.id.btn_email).isEnabled());
        tap(manager, R.id.btn_email);
        // the report is written on its own thread, then shared
        for (long end = System.currentTimeMillis() + 10000; main.getCacheDir().list((dir, name) -> name.endsWith(".pdf")).length == 0 && System.currentTimeMillis() < end; ) {
            Host.run(50);
        }
        // The extra 500 ms lets the share step start after the file is written.
        Host.run(500);
        assertEquals(1, main.getCacheDir().list((dir, name) -> name.endsWith(".pdf")).length);
        // The started activity is a wrapper, and the send intent it carries is read from
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void optionsSwitchTheAutoConnection() {
        shadowOf(main).clickMenuItem(R.id.options);
        SwitchCompat autoConnect = dialog().findViewById(R.id.switch_connection);
        assertTrue(autoConnect.isChecked());
        autoConnect.performClick();
        // The preference is read with true as its default, so a missing key would also fail this
        // check; only a stored false passes.
        assertFalse(main.getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));
    }

    @Test
    public void alarmsLockStartAndAnEndedTestWithPoleOpenStoresNothing() {
        newSession("Plant", "Rod 1");
        // Bit 8 of 0x0350 shows the voltage-high warning and disables start.
        instrument.set(0x0350, 1 << 8);
        Host.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_voltage_high).getVisibility());
        assertFalse(main.findViewById(R.id.btn_start).isEnabled());

        instrument.set(0x0350, 1);
        instrument.setFloat(0x0355, 5f);
        Host.run(1000);
        // The running flag clears while bit 1 is set, which the app shows as pole H open; it then
        // stores nothing, shows dashes and adds no table row.
        instrument.set(0x0350, 1 << 1);
        Host.run(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_check_pole_h).getVisibility());
        assertEquals(main.getString(R.string.dashes), shown(R.id.lbl_ohms));
        assertEquals(0, tableRows());
    }

    @Test
    public void instrumentThatStopsAnsweringMidTestIsReported() {
        instrument.set(0x0350, 1);
        Host.run(1000);
        // Silencing the instrument in the middle of a test and running for 3000 ms is enough for
        // the not-responding message to replace the status.
        instrument.setSilent(true);
        Host.run(3000);
        assertEquals(main.getString(R.string.not_responding, "MTD20KWR"), message());
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheCurrentObject() {
        newSession("Plant", "Rod 1");
        runTest(3f);
        main.findViewById(R.id.bt_record).performClick();
        Dialog audio = dialog();
        assertNotNull(audio.findViewById(R.id.chrono));
        assertEquals("Rod 1", text(audio, R.id.txt_object_name));
        audio.dismiss();
        main.findViewById(R.id.bt_picture).performClick();
        Host.run(200);
        // The picture button must open a new dialog of its own, not leave the audio dialog
        // showing.
        assertTrue(dialog() != audio && dialog().isShowing());
        dialog().dismiss();

        LocationManager locations = main.getSystemService(LocationManager.class);
        // The GPS provider has to be enabled before the tap, and the location is simulated only
        // after the app has asked for it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.bt_gps).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        here.setAccuracy(5);
        shadowOf(locations).simulateLocation(here);
        Host.run(200);
        assertTrue(main.findViewById(R.id.btn_map).isEnabled());
        Database store = store();
        store.loadDataFile(session());
        // Index 0 of the stored GPS data is the longitude, written with six decimals: -46.6
        // becomes "-46.600000".
        assertEquals("-46.600000", store.getGpsData("Rod 1")[0]);
        Dialog before = dialog();
        main.findViewById(R.id.btn_map).performClick();
        // Once a location is stored the map button is enabled, and tapping it opens a new dialog.
        assertTrue(dialog() != before);
    }
}
