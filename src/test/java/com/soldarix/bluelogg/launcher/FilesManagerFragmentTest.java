/*
 * Robolectric tests seed two MDXXKVR tests and one EM40XX session through the instruments' own
 * Database classes, then drive the Launcher's Files tab: listing, filtering, opening, editing,
 * deleting, sharing and PDF reports. setUp writes the data using a bare FragmentActivity as the
 * Context, so the stores exist before openFiles builds the Launcher and moves its pager to the
 * Files page. Helpers lay out RecyclerViews at a fixed size so that their rows exist, run the
 * paused main looper, and poll for work done on export or report threads. Results are checked on
 * started Intents, on files read back through the content resolver, and on the stores themselves.
 */
package com.soldarix.bluelogg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.EM40XX.MeasureAndroid;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.stub.Decoder;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.modbus.MDXXKVR.Device;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MDXXKVR.TestData;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Files tab of the Launcher on tests saved by the instrument screens' own stores: MDXXKVR
 * (SQLite, one table per test) and EM40XX (XML folder per session).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Decoder.class)
public class FilesManagerFragmentTest extends CoreTestBase {
    /** 2023-11-14 22:13 UTC; the EM40XX session is 12 h later, the second MDXXKVR test a day later. */
    private static final long T0 = 1700000000000L;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * This plain activity serves only as the Context for the stores, both before the Launcher
     * exists and when the tests read back what the Launcher changed.
     */
    private FragmentActivity screen;
    /**
     * Kept so that a test can add a GPS position and store the same test again with saveOrUpdate.
     */
    private TestData md8;
    private Launcher launcher;
    /**
     * The root view of the FilesManagerFragment; openFiles sets it, and it is null before that.
     */
    private View tab;

    @Before
    public void setUp() {
        Host.start();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The times are T0 for number 7, T0 + DAY for number 8, and T0 + DAY / 2 for the earth
        // session, so newest first lists number 8, then the session, then number 7.
        saveMd(7, T0);
        md8 = saveMd(8, T0 + DAY);
        saveEm(T0 + DAY / 2);
    }

    /** A test as the MDXXKVR screen saves it: Database.save of the device's TestData. */
    private TestData saveMd(int number, long time) {
        DeviceInfo info = new DeviceInfo("MD10KVR");
        info.setSerial("123456");
        TestData test = new TestData(info);
        test.setTestNumber(number);
        test.setDate(new Date(time));
        // This gives three measures at 15, 30 and 45 s, all at 1000 V, with 1, 2 and 3 GΩ and 1,
        // 0.5 and about 0.333 µA; the opened test's table shows them as 1000 MΩ / 1.00 µA, 2.00 GΩ
        // / 500 nA and 3.00 GΩ / 333 nA.
        for (int i = 1; i <= 3; i++) {
            Measure measure = new Measure();
            measure.setElapsed(15 * i);
            measure.setVolts(1000);
            measure.setOhms(1e9 * i);
            measure.setAmps(1e-6 / i);
            test.addMeasure(measure);
        }
        // The Database is AutoCloseable and is closed as soon as the test is saved.
        try (com.soldarix.bluelogg.devices.MDXXKVR.Database db = mdStore()) {
            db.save(test);
        }
        return test;
    }

    private com.soldarix.bluelogg.devices.MDXXKVR.Database mdStore() {
        return new com.soldarix.bluelogg.devices.MDXXKVR.Database(screen, "MD10KVR");
    }

    /** A session of the EM40XX screen: a site, a new file, an object and one finished test. */
    private void saveEm(long time) {
        com.soldarix.bluelogg.devices.EM40XX.Database db = emStore();
        // The calls follow the screen's order: the company and sites files, the site, a new
        // session for that site at the given time and its Save, and only then the object and its
        // result.
        db.createCompanyFile();
        db.createSitesFile();
        db.addSite("Plant", "Ann", "Main St", "Town", "ST", "1000", "555", "556");
        db.New("Plant", "", new Date(time));
        db.Save();
        db.addTestObject("Rod 1");
        db.setCurrentObject("Rod 1");
        db.addNewMeasuredValues(3);
        MeasureAndroid measure = db.getLastMeasuredValues();
        // hh is the 12-hour field, and Locale.US fixes the format whatever the default locale is.
        measure.setTestDate(new SimpleDateFormat("dd/MM/yy hh:mm", Locale.US).format(new Date(time)));
        measure.setTestType("Earth resistance");
        measure.setFrequency("570 Hz");
        measure.setVoltage("20 V");
        measure.setResult("12.5 Ω");
        db.addTestResult(measure);
    }

    private com.soldarix.bluelogg.devices.EM40XX.Database emStore() {
        // Each call returns a new Database for the same model and folder; the tests call it again
        // to read what the Files tab has written or deleted.
        com.soldarix.bluelogg.devices.EM40XX.Database db = new com.soldarix.bluelogg.devices.EM40XX.Database(screen, "EM4058");
        db.setEquipmentModel("EM4058", "654321");
        db.createFolder();
        return db;
    }

    /** Starts the app as a user does and selects its Files tab. */
    private void openFiles() {
        // Pager item 1 is the Files page; idle lets the fragment be created before its view is
        // looked up among the FragmentManager's fragments.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ((ViewPager) launcher.findViewById(R.id.ui_view_pager)).setCurrentItem(1);
        idle();
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FilesManagerFragment) tab = fragment.getView();
        }
    }

    private static void idle() {
        // Robolectric's main looper is paused, so posted tasks, dialogs and fragment transactions
        // run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the export or report thread run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop makes at most 250 tries 20 ms apart, about 5 s, and idles each time so that
        // messages the worker thread posts back to the main thread are handled; the final assert
        // fails the test if the condition never holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Robolectric does no real layout, so a measure and layout at 480 × 1600 px make the
        // RecyclerView create its rows; getChildAt(n) then equals position n while every row fits
        // and the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private RecyclerView list() {
        return laidOut(tab.findViewById(R.id.ui_ltv_files_list));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What a row of the list shows: date header (if shown), time, type, subgroup, model, serial. */
    private String row(int position) {
        View row = list().getChildAt(position);
        // The date header is visible only on the first row of each day; in the listing test, row 1
        // shares its day with row 0 and shows only its time.
        String date = row.findViewById(R.id.ui_txv_date).getVisibility() == View.VISIBLE ? text(row, R.id.ui_txv_date) + " " : "";
        return date + text(row, R.id.ui_txv_time) + " " + text(row, R.id.ui_txv_category) + " / " + text(row, R.id.ui_txv_subgroup).trim()
                + " / " + text(row, R.id.ui_txv_model) + " " + text(row, R.id.ui_txv_serial);
    }

    private void check(int position) {
        list().getChildAt(position).findViewById(R.id.ui_ckb_selection).performClick();
    }

    private static Dialog tap(View parent, int id) {
        // If the click opens no dialog, this returns whichever dialog was shown last; callers
        // either expect a new dialog or ignore the result.
        parent.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog tap(Dialog dialog, int id) {
        // Views of a dialog are searched in its window's decor view.
        return tap(dialog.getWindow().getDecorView(), id);
    }

    /** Picks a day while the wall clock's millisecond of the second (which the picker's Calendar keeps) is millis to millis + 99. */
    private static void pickDate(Dialog filter, int id, int year, int month, int day, int millis) throws InterruptedException {
        // Months count from 0 here, so 10 is the eleventh month.
        DatePickerDialog picker = (DatePickerDialog) tap(filter, id);
        picker.updateDate(year, month, day);
        // The picker's Calendar keeps the current time of day, so the picked moment's milliseconds
        // follow the clock; the filter test picks up-to at 0–99 ms and from at 500–599 ms on the
        // same day, making from slightly later than up-to.
        while (Calendar.getInstance().get(Calendar.MILLISECOND) < millis || Calendar.getInstance().get(Calendar.MILLISECOND) >= millis + 100) {
            Thread.sleep(2);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View page(String tag) {
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, so "f0" is
        // the first page.
        View page = launcher.getSupportFragmentManager().findFragmentByTag(tag).getView();
        if (page instanceof RecyclerView) laidOut((RecyclerView) page);
        return page;
    }

    /** The texts of a view tree, in order. */
    private static String texts(View view) {
        // A TextView, and so also a Button, contributes its text followed by "|"; groups recurse
        // into their children in order, and any other view contributes nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The stream the share Intent (wrapped by the chooser) hands to the receiving app. */
    private Uri shared() throws InterruptedException {
        // The export runs on another thread, so the wait lasts until the chooser has been started.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private String read(Uri uri) throws Exception {
        // Reading through the content resolver goes through the FileProvider, as the receiving app
        // would.
        try (InputStream in = launcher.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void listsTheTestsOfEveryStoreNewestFirst() {
        openFiles();

        // The count reads shown / total.
        assertEquals("3 / 3", text(tab, R.id.ui_txv_files_count));
        assertEquals("2023-11-15 22:13 Insulation tester / Number 8 / MD10KVR 123456", row(0));
        assertEquals("10:13 Earth ground tester / Plant / EM4058 654321", row(1));
        assertEquals("2023-11-14 22:13 Insulation tester / Number 7 / MD10KVR 123456", row(2));
    }

    @Test
    public void anUnreadableStoreIsLeftOutAndAnEmptySelectionIsRefused() throws Exception {
        // A database file holding plain text and a session folder with truncated XML are both
        // present, yet the count stays 3 / 3 with the valid tests only.
        Files.write(screen.getDatabasePath("MD5KVR_REGISTERS.db").toPath(), "not a database".getBytes());
        File yard = new File(StorageManager.getRootDir(screen), "EM4058/data/Yard_2023-11-16_0900");
        assertTrue(yard.mkdir());
        Files.write(new File(yard, yard.getName() + ".xml").toPath(), "<test><equipment>".getBytes());
        openFiles();

        assertEquals("3 / 3", text(tab, R.id.ui_txv_files_count));
        // Share, delete and report each refuse to act when nothing is checked and show the same
        // message.
        for (int id : new int[]{R.id.ui_ibtn_share, R.id.ui_ibtn_delete, R.id.ui_ibtn_report}) {
            assertEquals("Select at least one item.", text(tap(tab, id).getWindow().getDecorView(), R.id.ui_txv_message));
        }
    }

    @Test
    public void filtersByTypeModelAndDateRangeAndChecksAll() throws Exception {
        openFiles();
        Dialog filter = tap(tab, R.id.ui_ibtn_filter);
        ((Spinner) filter.findViewById(R.id.ui_spn_type_option)).setSelection(3);
        tap(filter, R.id.ui_btn_save);

        assertEquals("1 / 3", text(tab, R.id.ui_txv_files_count));
        // The filter button's tag holds the drawable it shows.
        assertEquals(R.drawable.ic_filter_on, tab.findViewById(R.id.ui_ibtn_filter).getTag());
        tap(tab, R.id.ui_ibtn_check_all);
        filter = tap(tab, R.id.ui_ibtn_filter);
        tap(filter, R.id.ui_btn_clean);
        assertEquals("3 / 3", text(tab, R.id.ui_txv_files_count));
        assertTrue(((android.widget.CheckBox) list().getChildAt(1).findViewById(R.id.ui_ckb_selection)).isChecked());
        assertFalse(((android.widget.CheckBox) list().getChildAt(0).findViewById(R.id.ui_ckb_selection)).isChecked());

        filter = tap(tab, R.id.ui_ibtn_filter);
        ((Spinner) filter.findViewById(R.id.ui_spn_date_option)).setSelection(4);
        // A start after the end is refused; one day for both ends is a range, whatever the moments of the picks.
        pickDate(filter, R.id.ui_txv_up_to_date, 2023, 10, 15, 0);
        pickDate(filter, R.id.ui_txv_from_date, 2023, 10, 16, 0);
        tap(filter, R.id.ui_btn_save);
        // A start after the end shows the warning in the still-open dialog and leaves the list
        // unchanged at 3 / 3.
        assertEquals(View.VISIBLE, filter.findViewById(R.id.ui_txv_warning).getVisibility());
        assertEquals("3 / 3", text(tab, R.id.ui_txv_files_count));
        // With both ends on the same day, the range is accepted and keeps the two tests of that
        // day, number 8 and the earth session.
        pickDate(filter, R.id.ui_txv_from_date, 2023, 10, 15, 500);
        tap(filter, R.id.ui_btn_save);
        assertEquals("2 / 3", text(tab, R.id.ui_txv_files_count));
        assertEquals("2023-11-15 22:13 Insulation tester / Number 8 / MD10KVR 123456", row(0));

        filter = tap(tab, R.id.ui_ibtn_filter);
        ((TextView) filter.findViewById(R.id.ui_edt_model)).setText("MD5");
        tap(filter, R.id.ui_btn_save);
        assertEquals("0 / 3", text(tab, R.id.ui_txv_files_count));
        assertEquals(R.drawable.ic_uncheck_all, tab.findViewById(R.id.ui_ibtn_check_all).getTag());
    }

    @Test
    public void opensATestWithItsPagesAndItsHelpers() {
        openFiles();
        list().getChildAt(0).performClick();
        idle();
        Dialog test = ShadowDialog.getLatestDialog();
        ViewPager2 pager = test.findViewById(R.id.ui_view_pager);

        // An insulation test opens with three tabs; its summary page shows the test number and the
        // date from saveMd.
        assertEquals(3, ((TabLayout) test.findViewById(R.id.ui_tab_layout)).getTabCount());
        assertTrue(texts(page("f0")), texts(page("f0")).contains("Test number|:|8|Date|:|2023-11-15 22:13|"));
        pager.setCurrentItem(1, false);
        idle();
        assertEquals(3, ((android.view.ViewGroup) page("f1")).getChildCount());
        pager.setCurrentItem(2, false);
        idle();
        // Each measure becomes one table row: elapsed time as MM:SS, then voltage, resistance and
        // current with scaled units, for example 1e9 / 2 Ω shown as 2.00 GΩ and 1e-6 / 2 A shown
        // as 500 nA.
        assertEquals("MM:SS|U|R|I|00:15|1.00 kV|1000 MΩ|1.00 µA|00:30|1.00 kV|2.00 GΩ|500 nA|00:45|1.00 kV|3.00 GΩ|333 nA|", texts(page("f2")));

        // The voice dialog is named after the test number.
        assertEquals("8", text(tap(test, R.id.ui_ibtn_voice).getWindow().getDecorView(), R.id.txt_object_name));
        assertNotNull(tap(test, R.id.ui_ibtn_picture).findViewById(R.id.button_capture));
        tap(test, R.id.ui_ibtn_gps);
        // A tap on GPS disables the button; without a stored position the map button only shows a
        // message.
        assertFalse(test.findViewById(R.id.ui_ibtn_gps).isEnabled());
        assertEquals("Get the GPS data first.", text(tap(test, R.id.ui_ibtn_map).getWindow().getDecorView(), R.id.ui_txv_message));
        md8.setGpsLatitude(-23.5);
        md8.setGpsLongitude(-46.6);
        md8.setGpsAcuraccy(5);
        // The position is written through a new Database, and the map button reads it from there
        // on its next tap.
        try (com.soldarix.bluelogg.devices.MDXXKVR.Database db = mdStore()) {
            db.saveOrUpdate(md8);
        }
        // With a position the map helper is reached: here it finds no Google Play services.
        assertTrue(texts(tap(test, R.id.ui_ibtn_map).getWindow().getDecorView()).contains("Google Play services"));
        test.dismiss();

        list().getChildAt(1).performClick();
        idle();
        test = ShadowDialog.getLatestDialog();
        // An earth session opens with only two tabs and no voice button, while the map button
        // stays visible.
        assertEquals(2, ((TabLayout) test.findViewById(R.id.ui_tab_layout)).getTabCount());
        assertEquals(View.GONE, test.findViewById(R.id.ui_ibtn_voice).getVisibility());
        assertEquals(View.VISIBLE, test.findViewById(R.id.ui_ibtn_map).getVisibility());
    }

    @Test
    public void editsTheSiteOfAnEarthTest() throws Exception {
        openFiles();
        list().getChildAt(1).performClick();
        idle();
        View summary = page("f0");
        // The contact is edited from the summary page's site button; both the summary and the
        // session file show the new value, which sits at index 1 of the stored site fields, where
        // "Ann" was saved.
        Dialog site = tap(summary, R.id.ui_ibtn_site_edit);
        ((TextView) site.findViewById(R.id.txt_site_contact)).setText("Bob");
        tap(site, R.id.btn_site_save);

        assertEquals("Bob", text(summary, R.id.ui_txv_site_contact));
        String file = emStore().getSavedFiles().get(0).getUrl();
        assertEquals("Bob", emStore().getTestsiteFromFile(file)[1]);
    }

    @Test
    public void deletesOneTestAndThenSeveral() {
        openFiles();
        // Row 1 is the earth session; after deleting it, the count is 2 / 2 and its store holds no
        // saved files.
        check(1);
        tap(tap(tab, R.id.ui_ibtn_delete), R.id.ui_btn_confirm);

        assertEquals("2 / 2", text(tab, R.id.ui_txv_files_count));
        assertEquals(0, emStore().getSavedFiles().size());
        tap(tab, R.id.ui_ibtn_check_all);
        tap(tap(tab, R.id.ui_ibtn_delete), R.id.ui_btn_confirm);
        assertEquals("0 / 0", text(tab, R.id.ui_txv_files_count));
        // Deleting all three also drops the MDXXKVR tables, so the device's table list is empty.
        Device device = new Device(new DeviceInfo(10000, "MD10KVR", "123456"), null);
        try (com.soldarix.bluelogg.devices.MDXXKVR.Database db = mdStore()) {
            assertEquals(0, db.getFullTableList(device).size());
        }
    }

    @Test
    public void sharesCsvAndTheInstrumentsOwnFormat() throws Exception {
        openFiles();
        check(0);
        tap(tap(tab, R.id.ui_ibtn_share), R.id.ui_btn_csv);

        Uri csv = shared();
        // The CSV name is built from the test's date, time, model and serial; lines end in \r\n,
        // and each measure row gives value and unit in separate columns.
        assertTrue(csv.getPath().endsWith("/2023-11-15_22-13_MD10KVR_123456.csv"));
        assertTrue(read(csv), read(csv).startsWith("Test number,8,\r\nDate,2023-11-15 22:13,\r\n"));
        assertTrue(read(csv), read(csv).contains("\r\n00:30,1.00,kV,2.00,GΩ,500,nA,\r\n"));
        // the export thread's last message re-enables the buttons and closes its progress dialog
        waitFor(() -> tab.findViewById(R.id.ui_ibtn_share).isEnabled() && !ShadowDialog.getLatestDialog().isShowing());

        // Check-all selects all three rows, including row 0, which was already checked.
        tap(tab, R.id.ui_ibtn_check_all);
        tap(tap(tab, R.id.ui_ibtn_share), R.id.ui_btn_proprietary);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(launcher.getContentResolver().openInputStream(shared()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                // ISO_8859_1 maps each byte to one char, so a binary SQLite header stays
                // comparable; in "MD10KVR_123456_00008_231115.test" index 19 is the last digit of
                // the test number, here 8.
                String body = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(body, entry.getName().endsWith(".dbtest") ? body.startsWith("SQLite format 3")
                        : body.contains("<testNumber>" + entry.getName().charAt(19) + "</testNumber>"));
            }
        }
        // Entries follow the list's newest-first order; the earth session is packed as a .dbtest
        // file.
        assertEquals("[MD10KVR_123456_00008_231115.test, EM4058_654321_Plant_2023-11-15_1013.dbtest, "
                + "MD10KVR_123456_00007_231114.test]", names.toString());
    }

    @Test
    public void twoRecordsOfOneDayAreSharedAsTwoTestFiles() throws Exception {
        // Both records use test number 1 and the same date, one day before T0; they sort last, at
        // rows 3 and 4.
        for (String name : new String[]{"Feeder A", "Feeder B"}) {
            RecordData record = new RecordData();
            record.setRecordName(name);
            record.setDeviceId(105);
            record.setDeviceModel("MPK105R");
            record.setDeviceSerial("246810");
            record.newTestData(1);
            record.setDate(new Date(T0 - DAY));
            record.saveMeasurement(new Measurement(5, 0.0012, 10.0, 0, 0));
            try (com.soldarix.bluelogg.devices.MPKXX5R.Database db = new com.soldarix.bluelogg.devices.MPKXX5R.Database(screen, "MPK105R", "246810")) {
                db.saveOrUpdate(record);
            }
        }
        openFiles();
        check(3);
        check(4);
        tap(tap(tab, R.id.ui_ibtn_share), R.id.ui_btn_proprietary);

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(launcher.getContentResolver().openInputStream(shared()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // Sorting makes the check independent of entry order; the shared names carry 00001 and
        // 00002, so the two same-day records get separate files.
        java.util.Collections.sort(names);
        assertEquals("[MPK105R_246810_00001_231113.test, MPK105R_246810_00002_231113.test]", names.toString());
    }

    @Test
    public void writesAPdfReportWithItsCoverIndexAndTestsInTheDraggedOrder() throws Exception {
        openFiles();
        check(0);
        check(1);
        Dialog settings = tap(tab, R.id.ui_ibtn_report);
        ((TextView) settings.findViewById(R.id.ui_edt_title)).setText("Site survey");
        ((TextView) settings.findViewById(R.id.ui_edt_subtitle)).setText("Rods");
        ((TextView) settings.findViewById(R.id.ui_edt_recipient)).setText("ACME");
        ((TextView) settings.findViewById(R.id.ui_edt_author)).setText("Ann");
        Dialog logo = tap(settings, R.id.ui_btn_next);
        tap(logo, R.id.ui_btn_logo_import);
        // getNextStartedActivity removes the same start from the plain started list, so
        // waitForReport's peek later sees only the report's Intent.
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File png = new File(launcher.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The document result is a FileProvider Uri whose authority is the package name, pointing
        // to a 40 × 20 PNG in the cache dir.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(launcher, launcher.getPackageName(), png)));
        idle();
        // The imported logo is stored with the same length as the picked PNG.
        assertEquals(png.length(), StorageManager.getLogo(launcher).length());
        logo = ShadowDialog.getLatestDialog();
        // With two tests selected, the logo step leads on with Next; with one test it reads
        // Create.
        assertEquals("Next", text(logo.getWindow().getDecorView(), R.id.ui_btn_next));
        Dialog order = tap(logo, R.id.ui_btn_next);
        RecyclerView rows = laidOut(order.findViewById(R.id.ui_ltv_files_list));
        // Dragging the first row below the second swaps them, so the earth session comes first in
        // the report's index.
        drag(rows, rows.getChildAt(0), rows.getChildAt(1).getBottom());
        tap(order, R.id.ui_btn_create);

        Uri report = waitForReport();
        File pdf = new File(StorageManager.getGeneralReportDir(launcher), "Site survey.pdf");
        assertTrue(report.getPath(), report.getPath().endsWith("/reports/Site survey.pdf"));
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The PDF has five pages; its text streams hold words with doubled spaces, the cover holds
        // recipient, title, subtitle and author, and the index gives each test's starting page.
        assertTrue(text, text.contains("/Count 5 >>"));
        String[] pages = text.split("stream\n");
        assertTrue(pages[1], pages[1].contains("(ACME) '\n(Site  survey) '\n(Rods) '\n(Ann) '"));
        assertTrue(pages[3], pages[3].contains("(Earth  ground  tester  -  Plant  ) '\n(3) '\n(Insulation  tester  -  Number  8) '\n(5) '"));
        assertTrue(pages[9], pages[9].contains("(TEST  NUMBER) '\n(8) '"));
        // The title is remembered in the BLUELOGG preferences, and the Reports tab then lists the
        // new file.
        assertEquals("Site survey", launcher.getSharedPreferences("BLUELOGG", 0).getString("PREFS_REPORT_TITLE", ""));
        waitFor(() -> "1 / 1".equals(text(reportsTab(), R.id.ui_txv_files_count)));
    }

    @Test
    public void aReportOfOneTestAsksBeforeReplacingAndHasNoIndex() throws Exception {
        // An older Report.pdf sits in the report dir; with no title typed, the report of row 2,
        // number 7, uses that name.
        File old = new File(StorageManager.getGeneralReportDir(screen), "Report.pdf");
        Files.write(old.toPath(), "old".getBytes());
        openFiles();
        check(2);
        Dialog settings = tap(tab, R.id.ui_ibtn_report);
        Dialog confirm = tap(settings, R.id.ui_btn_next);
        assertEquals("Report.pdf already exists. Replace it?", text(confirm.getWindow().getDecorView(), R.id.ui_txv_message));
        // Confirming the replacement leads to the logo step, whose button reads Create because
        // only one test is selected.
        Dialog logo = tap(confirm, R.id.ui_btn_confirm);
        assertEquals("Create", text(logo.getWindow().getDecorView(), R.id.ui_btn_next));
        tap(logo, R.id.ui_btn_next);

        waitForReport();
        String text = new String(Files.readAllBytes(old.toPath()), StandardCharsets.ISO_8859_1);
        // The old file is overwritten by a one-page report that has no cover or index page, just
        // test number 7.
        assertTrue(text, text.contains("/Count 1 >>") && text.contains("(TEST  NUMBER) '\n(7) '"));
    }

    @Test
    public void theExportThreadLeavesItsLooperOnceTheExportEnds() throws Exception {
        openFiles();
        check(0);
        tap(tap(tab, R.id.ui_ibtn_share), R.id.ui_btn_csv);
        shared();
        // The wait lasts until no thread named with the Timer prefix still has Looper frames on
        // its stack, that is, until the export thread has left its looper.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getName().startsWith("Timer")
                && java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals("android.os.Looper"))));
    }

    @Test
    public void aReusedHeaderHolderAtTheTopOfAnEarthTestHasNoTopGap() {
        // The adapter is built directly on the session's file so that a single holder can be bound
        // by hand.
        String session = emStore().getSavedFiles().get(0).getUrl();
        com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX.ItemAdapter adapter =
                new com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX.ItemAdapter(emStore(), session, null);
        RecyclerView parent = new RecyclerView(screen);
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(screen));
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        // as bound at a later position before being reused for the first
        ((com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX.ViewHolderHeader) header).setMarginTop(20);
        // Binding at position 0 must reset a top margin left from an earlier binding to 0.
        adapter.onBindViewHolder(header, 0);
        assertEquals(0, ((android.view.ViewGroup.MarginLayoutParams) header.itemView.getLayoutParams()).topMargin);
    }

    @Test
    public void theLauncherIsRecreatedAfterTestsWereShownInFiles() {
        openFiles();
        // Rows 0 and 1 are opened in turn, every page of each is visited, and the dialog is
        // dismissed; the test passes when the recreate that follows throws nothing.
        for (int position = 0; position < 2; position++) {
            list().getChildAt(position).performClick();
            idle();
            Dialog test = ShadowDialog.getLatestDialog();
            ViewPager2 pager = test.findViewById(R.id.ui_view_pager);
            for (int page = 1; page < pager.getAdapter().getItemCount(); page++) {
                pager.setCurrentItem(page, false);
                idle();
            }
            test.dismiss();
        }
        // the system re-creates its pages, which no dialog shows any more, with the Launcher
        launcher.recreate();
        idle();
    }

    /** Drags a row by its handle, as a finger does, to the given height. */
    private static void drag(RecyclerView rows, View row, int toY) {
        View handle = row.findViewById(R.id.ui_imv_handler);
        // The handle's left is relative to its parent, so the parent's left is added to reach the
        // row's coordinates; y is the row's vertical centre.
        float x = handle.getLeft() + handle.getWidth() / 2f + ((View) handle.getParent()).getLeft();
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // MOVE events step by 10 px from the row's centre down to toY, then UP ends the drag at
        // toY.
        for (float step = y; step <= toY; step += 10) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, step, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** The report is opened for viewing through the FileProvider once written. */
    private Uri waitForReport() throws InterruptedException {
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // The report is opened through a chooser whose EXTRA_INTENT is an ACTION_VIEW of type
        // application/pdf.
        Intent view = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        return view.getData();
    }

    private View reportsTab() {
        // This returns the Reports page's view, or null while that fragment does not exist.
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReportManagerFragment) return fragment.getView();
        }
        return null;
    }
}
