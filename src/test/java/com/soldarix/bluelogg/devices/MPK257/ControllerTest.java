/*
 * Drives the MPK257 screen end to end under Robolectric against a simulated instrument. Each test
 * fills the instrument's registers, opens the main activity through Host and taps views or
 * dialogs. It then lets Host run for some milliseconds and checks the Modbus frames the app sent,
 * the registers it wrote back, the texts on screen, the dial and the local Database. The
 * instrument and main fields are rebuilt for every test. setUp must run before open(), and open()
 * must run before any helper that looks up views in main.
 */
package com.soldarix.bluelogg.devices.MPK257;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.TestData;
import com.soldarix.modbus.CoreTestBase;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends CoreTestBase {
    /**
     * Simulated instrument: tests set its registers before or during a session and read them back
     * to see what the app wrote.
     */
    private Instrument instrument;
    /**
     * Activity returned by Host.open. It stays null until open() runs, so tap, text, dial and
     * table all need open() first.
     */
    private Main main;

    @Before
    public void setUp() {
        Host.start();
        // Model and serial here must match those passed to Host.open and to every Database opened
        // in the tests.
        instrument = new Instrument("MPK257", "123456");
        instrument.set(0x2002, 3);            // 1 A range
        // A float takes two registers, so the alpha at 0x2006 is followed by 0x2008 and 0x2009.
        // The connect read of four registers from 0x2006 covers all three values.
        instrument.setFloat(0x2006, 0.00393f); // auto details: alpha, current %, duration s
        // 50 % and 120 s are the defaults that the setup tests either expect to see unchanged or
        // overwrite.
        instrument.set(0x2008, 50);
        instrument.set(0x2009, 120);
    }

    private void open() {
        // Opens the MPK257 screen for this instrument. The same model and serial later open the
        // Database that the tests inspect.
        main = Host.open(instrument, "MPK257", "123456").get();
    }

    /** Status block from 0x0350 while a test runs: battery 80 %, test 7, 01:05, R 15.62 mΩ, I 0.85 A, PWM 400. */
    private void running(int status) {
        // The status word goes first. Callers pass 0x0001 for a running test and 0x0009 when
        // compensation is on, and later tests set 0x0350 to 0 to end a test.
        instrument.set(0x0350, status);
        instrument.set(0x0351, 80);
        // 65 seconds is the 01:05 that the elapsed label must show.
        instrument.set(0x0352, 65);
        instrument.set(0x0353, 7);
        // 0.015625 Ω is 15.625 mΩ, and the screen is expected to read 15.62 mΩ.
        instrument.setFloat(0x0354, 0.015625f);
        instrument.setFloat(0x0358, 0.85f);
        // 0.0105 V is expected on screen as 10 mV.
        instrument.setFloat(0x035C, 0.0105f);
        // PWM 400 is the base that the current-step tests add to.
        instrument.set(0x035E, 400);
        // Gives the app a second of host time to read the new block; every caller's assertions
        // depend on that read.
        Host.run(1000);
    }

    /** A user's tap: only on a shown, enabled view. */
    private void tap(int id) {
        View view = main.findViewById(id);
        assertTrue(shadowOf(view).checkedPerformClick());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private GraphicalView dial() {
        // The gauge container holds the achartengine GraphicalView as its first child. Tests read
        // its chart's private mRenderer and mDataset through ReflectionHelpers.
        return (GraphicalView) ((ViewGroup) main.findViewById(R.id.gauge)).getChildAt(0);
    }

    private boolean sent(String frame) {
        // Joins every frame the instrument received into one hex string. A frame therefore counts
        // as sent if it appears anywhere in the session, in any order; the start test checks order
        // separately with indexOf.
        return String.join("", instrument.frames()).contains(frame);
    }

    @Test
    public void connectReadsIdentitySetupAndRangeIntoTheDial() {
        instrument.set(0x2000, 1);            // auto-save on
        instrument.set(0x2002, 4);            // 5 A range
        open();
        // Extra host time after open lets the connect sequence finish before the frames and labels
        // are checked.
        Host.run(500);

        // Each frame is unit 01, function 03 (read holding registers), a start address and a
        // register count. For example, 010320060004 reads four registers from 0x2006, and
        // 010320000003 reads 0x2000 to 0x2002.
        assertTrue(sent("010300160001") && sent("010300170001") && sent("010320000003")
                && sent("010320020001") && sent("010320060004"));
        assertEquals("Connected", text(R.id.lb_user_message));
        DialRenderer renderer = ReflectionHelpers.getField(dial().getChart(), "mRenderer");
        // Register 0x2002 = 4 must select the 5 A range, whose dial title pairs it with 1000 mΩ
        // and whose scale ends at 6.
        assertEquals("5 A\n1000 m\u03a9", renderer.getChartTitle());
        assertEquals(6.0, renderer.getMaxValue(), 0);
        // Auto-save on in 0x2000 must show the auto-save icon.
        assertEquals(View.VISIBLE, main.findViewById(R.id.icon_autosave).getVisibility());
    }

    @Test
    public void liveReadingsFillTheScreenAndTheDial() {
        open();
        running(0x0001);

        // 010303500011 reads 0x11 = 17 registers, 0x0350 through 0x0360, covering the whole status
        // block set by running().
        assertTrue(sent("010303500011"));
        assertEquals("Running", text(R.id.lb_user_message));
        assertEquals("7", text(R.id.lb_test_number));
        assertEquals("01:05", text(R.id.lb_elapsed));
        assertEquals("0.85 A", text(R.id.lb_current));
        assertEquals("10 mV", text(R.id.tv_voltage));
        assertEquals("15.62 m\u03a9", text(R.id.lb_resistance));
        CategorySeries needle = ReflectionHelpers.getField(dial().getChart(), "mDataset");
        // The needle carries the current, 0.85 A, not the resistance.
        assertEquals(0.85, needle.getValue(0), 1e-6);
        // Battery 80 from 0x0351 picks bat_80, which the app keeps as the icon's tag so the test
        // can read it.
        assertEquals(R.drawable.bat_80, main.findViewById(R.id.ic_battery).getTag());
    }

    @Test
    public void startStopAndPrintWriteTheRemoteControlRegister() {
        open();
        tap(R.id.bt_start);
        // Start asks for confirmation; btn_yes on the latest dialog accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Host.run(500);
        String frames = String.join("", instrument.frames());
        // Function 06 writes to the control register 0x0400. The test expects value 2 to be
        // written before value 1, and stop below writes 2 again.
        assertTrue(frames.indexOf("010604000002") < frames.indexOf("010604000001"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_stop).getVisibility());

        running(0x0001);
        tap(R.id.bt_printer);
        Host.run(500);
        // During a running test, print writes 4 to 0x0400 and queues one entry out of 30.
        assertEquals(4, instrument.get(0x0400));
        assertEquals("Print queue: 1/30", text(R.id.icon_print_queue));

        tap(R.id.bt_stop);
        Host.run(500);
        assertEquals(2, instrument.get(0x0400));
    }

    @Test
    public void currentStepsAreAddedToTheInstrumentsControlOnTheNextStatus() {
        open();
        running(0x0001);
        // The three taps are made with no host time between them, so they must be gathered and
        // applied together. Starting from PWM 400 in the status, the expected value in 0x0401 is
        // 474.
        tap(R.id.bt_30);
        tap(R.id.bt_50);
        tap(R.id.bt_0);
        Host.run(500);

        assertEquals(474, instrument.get(0x0401));
    }

    @Test
    public void currentControlStaysWithinZeroAndThousand() {
        open();
        running(0x0001);
        // PWM 990 plus a 50 step would pass 1000, so 0x0401 must hold exactly 1000.
        instrument.set(0x035E, 990);
        Host.run(300);
        tap(R.id.bt_50);
        Host.run(500);
        assertEquals(1000, instrument.get(0x0401));

        // 0x0401 is reset so the next check sees only the new write. From PWM 1000, the test
        // expects 0 after the same 50 step.
        instrument.set(0x0401, 0);
        instrument.set(0x035E, 1000);
        Host.run(500);
        tap(R.id.bt_50);
        Host.run(500);
        assertEquals(0, instrument.get(0x0401));
    }

    /** Four registers of one memory block (1-based), from 16 hex digits. */
    private void block(int number, String hex) {
        for (int i = 0; i < 4; i++) {
            // Block n starts at 0x8000 + 4(n − 1): block 9 is 0x8020 to 0x8023 and block 10 is
            // 0x8024 to 0x8027. Each register takes four hex digits, so hex must have at least 16
            // digits or substring throws.
            instrument.set(0x8000 + (number - 1) * 4 + i, Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16));
        }
    }

    private static String floatHex(float value) {
        // Eight upper-case hex digits of the float's IEEE 754 bits, filling two block registers.
        // For example, 0.015625f is 3C800000 and 0.85f is 3F59999A.
        return String.format("%08X", Float.floatToIntBits(value));
    }

    /** A running test is saved in the instrument, whose memory blocks 9 and 10 hold its last reading. */
    private void saveTestSevenInTheInstrument() {
        open();
        running(0x0001);
        // Pointer 0x0200 = 10 makes blocks 9 and 10 the last ones written. The save reads them as
        // 010380200008: eight registers from 0x8020.
        instrument.set(0x0200, 10);
        block(9, "CC0041" + floatHex(0.015625f) + "00");
        block(10, "CD" + floatHex(0.85f) + "0000" + "03");
        tap(R.id.bt_save);
        Host.run(1000);
    }

    @Test
    public void saveInTheInstrumentStoresTheLastBlocksInTheDatabase() {
        saveTestSevenInTheInstrument();

        // The save writes 0x10 to 0x0400, reads the pointer at 0x0200 and reads the last two
        // blocks; sent() does not check their order.
        assertTrue(sent("010604000010") && sent("010302000001") && sent("010380200008"));
        Database db = new Database(main, "MPK257", "123456");
        // With no object open, the save creates one named Object 1 and files test 7 under it.
        Database.ObjectData object = db.getObjectsList().get(0);
        assertEquals("Object 1", object.getName());
        TestData test = db.getTestData(object.getId()).get(0);
        assertEquals(7, test.getTestNumber());
        Measurement stored = db.getMeasurements(test.getID()).get(0);
        // The stored values must match those put into blocks 9 and 10 and the 65 s of the status
        // block.
        assertEquals(0.015625, stored.getResistance(), 0);
        assertEquals(0.85, stored.getCurrent(), 1e-6);
        assertEquals(65, stored.getElapsedTime());
        assertEquals("Object 1", text(R.id.tv_object_name));
        assertEquals(1, table().getAdapter().getCount());
        db.close();
    }

    @Test
    public void saveAfterANewObjectMidTestGoesToATestOfThatObject() {
        saveTestSevenInTheInstrument();
        // A new object, Bus B, is made while test 7 is still running. The second save must attach
        // to Bus B, not to Object 1.
        manager().findViewById(R.id.bt_new).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txt_object_name)).setText("Bus B");
        name.findViewById(R.id.btn_object_save).performClick();
        tap(R.id.bt_save);
        Host.run(1000);

        Database db = new Database(main, "MPK257", "123456");
        // The objects list is expected newest first: index 0 is Bus B, and index 1 is the Object 1
        // made by the first save, which keeps its single measurement.
        Database.ObjectData busB = db.getObjectsList().get(0);
        assertEquals("Bus B", busB.getName());
        assertEquals(1, db.getTestData(busB.getId()).size());
        TestData first = db.getTestData(db.getObjectsList().get(1).getId()).get(0);
        assertEquals(1, db.getMeasurements(first.getID()).size());
        db.close();
    }

    private ListView table() {
        ViewGroup chart = main.findViewById(R.id.chart);
        // The reading table is taken as the last child of the chart container; the tests rely on
        // that position.
        return (ListView) chart.getChildAt(chart.getChildCount() - 1);
    }

    @Test
    public void testSetupWritesCompensationRangeAutoDetailsAndSetupAndReadsThemBack() {
        instrument.setFloat(0x2006, 0.0039f); // a custom alpha of 3900 ppm, just under as a float
        open();
        tap(R.id.bt_setup);
        Host.run(500);
        Dialog setup = ShadowDialog.getLatestDialog();
        // 0.0039f is slightly under 0.0039, so the text must round alpha × 1,000,000 rather than
        // cut it; cutting would show 3899 ppm.
        assertEquals("3900 ppm", ((TextView) setup.findViewById(R.id.ui_custom_metal)).getText().toString());
        ((Spinner) setup.findViewById(R.id.spCurrentRange)).setSelection(2);
        ((Spinner) setup.findViewById(R.id.spComp)).setSelection(0);
        ((Spinner) setup.findViewById(R.id.spMode)).setSelection(1);
        // The timer dialog's 2 min 30 s must reach 0x2009 as 2 × 60 + 30 = 150.
        setup.findViewById(R.id.ui_btn_timer).performClick();
        Dialog timer = ShadowDialog.getLatestDialog();
        ((EditText) timer.findViewById(R.id.et_number_mm)).setText("2");
        ((EditText) timer.findViewById(R.id.et_number_ss)).setText("30");
        timer.findViewById(R.id.bt_save).performClick();
        // A typed 62 % is expected back as 60, both in 0x2008 and on screen.
        setup.findViewById(R.id.ui_btn_auto_amp).performClick();
        Dialog amp = ShadowDialog.getLatestDialog();
        ((EditText) amp.findViewById(R.id.et_number)).setText("62");
        amp.findViewById(R.id.bt_save).performClick();
        setup.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);

        // Saving the setup writes 0x20 to the control register 0x0400.
        assertEquals(0x20, instrument.get(0x0400));
        // Range spinner position 2 writes 2 to 0x2002, later shown as the 100 mA dial with 2000
        // mΩ.
        assertEquals(2, instrument.get(0x2002));
        assertEquals(60, instrument.get(0x2008));
        assertEquals(150, instrument.get(0x2009));
        // Only the two top bits of 0x2000 are compared; the mode spinner at position 1 must leave
        // them at 0x4000.
        assertEquals(0x4000, instrument.get(0x2000) & 0xC000);

        instrument.set(0x0350, 0x1000);       // the instrument flags its changed setup
        Host.run(1000);
        // The app must clear the flag by writing 0 to 0x0350 and reload the setup, which the icons
        // below then show.
        assertEquals(0, instrument.get(0x0350));
        assertEquals("Auto", text(R.id.icon_mode));
        assertEquals("60 %", text(R.id.icon_auto_current));
        assertEquals("02:30", text(R.id.icon_auto_timet));
        DialRenderer renderer = ReflectionHelpers.getField(dial().getChart(), "mRenderer");
        assertEquals("100 mA\n2000 m\u03a9", renderer.getChartTitle());
    }

    @Test
    public void autoCurrentOutOfRangeIsRefused() {
        open();
        tap(R.id.bt_setup);
        Host.run(500);
        Dialog setup = ShadowDialog.getLatestDialog();
        setup.findViewById(R.id.ui_btn_auto_amp).performClick();
        Dialog amp = ShadowDialog.getLatestDialog();
        ((EditText) amp.findViewById(R.id.et_number)).setText("105");
        amp.findViewById(R.id.bt_save).performClick();

        // 105 % is refused: the number dialog stays open and the setup keeps the 50 % read from
        // 0x2008.
        assertTrue(amp.isShowing());
        assertEquals("50 %", ((TextView) setup.findViewById(R.id.ui_txw_auto_amp)).getText().toString());
    }

    @Test
    public void temperatureUnitOfTheInstrumentIsKeptInThePreferences() {
        instrument.set(0x2000, 0x0010);       // Fahrenheit
        open();
        // 25 °C in 0x035A must show as 25 × 9/5 + 32 = 77.0 ℉.
        instrument.setFloat(0x035A, 25f);
        running(0x0009);                      // running, compensation on

        // The instrument's unit is copied into the BLUELOGG preferences under TEMP_UNITY, with 1
        // for Fahrenheit.
        assertEquals(1, main.getSharedPreferences("BLUELOGG", 0).getInt("TEMP_UNITY", 0));
        assertEquals("77.0 \u2109", text(R.id.lb_temperature));
    }

    @Test
    public void generalSetupShowsMemoryAndDateSavesThemAndErasesMemory() {
        // Pointer 4096 is expected to show as 50 % memory; after the erase below, pointer 0 shows
        // 100 %.
        instrument.set(0x0200, 4096);
        instrument.set(0x2000, 1 << 3);       // 12-hour time
        instrument.set(0x0018, 0x65E7);       // clock 2024-03-05 22:20
        instrument.set(0x0019, 0x9A90);
        open();
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(1000);
        Dialog setup = ShadowDialog.getLatestDialog();
        assertEquals("50 %", ((TextView) setup.findViewById(R.id.device_memory)).getText().toString());
        assertEquals("05/03/2024", ((TextView) setup.findViewById(R.id.device_date)).getText().toString());
        // The 12-hour flag in 0x2000 turns the instrument's 22:20 into 10:20.
        assertEquals("10:20", ((TextView) setup.findViewById(R.id.device_time)).getText().toString());
        // a new day keeps the instrument's time of day, 22:20 (shown in 12-hour form)
        setup.findViewById(R.id.button_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so 2 is March; the day moves from 5 to 6.
        picker.updateDate(2024, 2, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        ((Spinner) setup.findViewById(R.id.spinnerAutoConnection)).setSelection(1);
        setup.findViewById(R.id.buttonSave).performClick();
        Host.run(500);

        // The clock pair is joined high word first. 0x65E8EC10 − 0x65E79A90 = 0x15180 = 86400,
        // exactly one day, so only the date changed.
        assertEquals(0x65E8EC10L, (long) instrument.get(0x0018) << 16 | instrument.get(0x0019));
        // 011020000002 is function 16 writing two registers from 0x2000 when the setup is saved.
        assertTrue(sent("011020000002"));
        // Auto-connection spinner position 1 stores false under autoConn.
        assertEquals(false, main.getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));

        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(1000);
        // After the second menu click, the test still uses the earlier setup dialog's views, so it
        // relies on the menu reusing that dialog.
        setup.findViewById(R.id.button_memory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Host.run(500);
        assertEquals(0, instrument.get(0x0200));
        assertEquals("100 %", ((TextView) setup.findViewById(R.id.device_memory)).getText().toString());
    }

    private void clickRow(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.list_savedfiles);
        // populateItems makes the ListView build its row views, so getChildAt(position) returns a
        // row instead of null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    private Dialog manager() {
        tap(R.id.bt_manager);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void objectsManagerCreatesRenamesOpensReportsAndDeletes() throws Exception {
        open();
        // A Database opened directly on the same model and serial sees what the screen writes.
        Database db = new Database(main, "MPK257", "123456");
        manager().findViewById(R.id.bt_new).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txt_object_name)).setText("Bus A");
        name.findViewById(R.id.btn_object_save).performClick();
        Host.run(100);
        assertEquals("Bus A", text(R.id.tv_object_name));
        int id = db.getObjectsList().get(0).getId();
        // An earlier test 3 with one measurement is added straight to the database, so the object
        // has a row to show in the table.
        TestData earlier = new TestData("MPK257", "123456");
        earlier.setTestNumber((short) 3);
        earlier.setDate(new java.util.Date(1700000000000L));
        earlier.setSetup(new com.soldarix.modbus.MPK257.Device());
        Measurement m = new Measurement();
        m.setResistance(0.0456);
        m.setCurrent(0.5);
        db.addMeasurement(db.addTestData(id, earlier), m);

        Dialog files = manager();
        clickRow(files, 0);
        files.findViewById(R.id.bt_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txt_object_name)).setText("Bus B");
        rename.findViewById(R.id.btn_object_save).performClick();
        Host.run(100);
        assertEquals("Bus B", db.getObjectsList().get(0).getName());
        assertEquals("Bus B", text(R.id.tv_object_name));
        assertEquals(1, table().getAdapter().getCount());

        // After renaming, the latest dialog is taken to be the manager again.
        files = ShadowDialog.getLatestDialog();
        files.findViewById(R.id.bt_close).performClick();
        Host.run(600);
        // Close must hide the table; open must show it again with the same single row.
        assertEquals(View.GONE, table().getVisibility());
        clickRow(files, 0);
        files.findViewById(R.id.bt_open).performClick();
        Host.run(600);
        assertEquals(View.VISIBLE, table().getVisibility());
        assertEquals(1, table().getAdapter().getCount());

        files = manager();
        clickRow(files, 0);
        files.findViewById(R.id.bt_export).performClick();
        Host.run(500);
        // the report is written on its own thread, then shared
        Intent chooser = null;
        // Polls for up to ten seconds of wall time, advancing the host 50 ms each turn, until the
        // activity records a started intent. If none comes, chooser stays null and the next line
        // throws.
        for (long end = System.currentTimeMillis() + 10000; (chooser = shadowOf(main).getNextStartedActivity()) == null && System.currentTimeMillis() < end; ) {
            Host.run(50);
        }
        // The chooser wraps the share intent in EXTRA_INTENT, and its stream must name a PDF file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".pdf"));

        files = manager();
        clickRow(files, 0);
        files.findViewById(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Confirming the delete must remove the only object from the database.
        assertEquals(0, db.getObjectsList().size());
        db.close();
    }

    @Test
    public void startWithAnOpenObjectAsksForTheSameOrANewObject() {
        open();
        manager().findViewById(R.id.bt_new).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txt_object_name)).setText("Bus A");
        name.findViewById(R.id.btn_object_save).performClick();
        Host.run(100);
        tap(R.id.bt_start);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        ((CheckBox) choice.findViewById(R.id.cb_remember)).setChecked(true);
        choice.findViewById(R.id.bt_new).performClick();
        Host.run(500);

        // bt_new with remember checked starts the test by writing 1 to 0x0400. It also stores both
        // choices as false in the per-model preferences BLUELOGGMPK257.
        assertEquals(1, instrument.get(0x0400));
        assertEquals(false, main.findViewById(R.id.bt_gps).isEnabled()); // no object open
        SharedPreferences prefs = main.getSharedPreferences("BLUELOGGMPK257", 0);
        assertEquals(false, prefs.getBoolean("showDialogSaveOptions", true));
        assertEquals(false, prefs.getBoolean("saveInSameObject", true));
    }

    @Test
    public void startThatTheInstrumentDoesNotRunIsReportedCancelled() {
        open();
        tap(R.id.bt_start);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Host.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_stop).getVisibility());
        // With 0x0350 never showing a running status, after five more seconds the screen must
        // report the test cancelled and offer start again.
        Host.run(5000);

        assertEquals("Test cancelled", text(R.id.lb_user_message));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_start).getVisibility());
    }

    @Test
    public void instrumentThatStopsAnsweringMidTestIsShownAndRecovers() {
        open();
        running(0x0001);
        // A silent instrument stops answering, and after six seconds the message names the model.
        instrument.setSilent(true);
        Host.run(6000);
        assertEquals("MPK257 is not responding", text(R.id.lb_user_message));

        instrument.setSilent(false);
        // Three seconds after it answers again, the running status must return.
        Host.run(3000);
        assertEquals("Running", text(R.id.lb_user_message));
    }

    @Test
    public void autoSaveStoresTheResultWhenTheTestEnds() {
        instrument.set(0x2000, 1);
        open();
        running(0x0001);
        // Pointer 4 makes blocks 3 and 4 the last two. Setting 0x0350 to 0 ends the test, and with
        // auto-save on (0x2000 = 1) the result is saved with no tap.
        instrument.set(0x0200, 4);
        block(3, "CC0041" + floatHex(0.5f) + "02");
        block(4, "CD" + floatHex(0.85f) + "0001" + "03");
        instrument.set(0x0350, 0);
        Host.run(1500);

        assertEquals("Finished", text(R.id.lb_user_message));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Database db = new Database(main, "MPK257", "123456");
        TestData test = db.getTestData(db.getObjectsList().get(0).getId()).get(0);
        Measurement stored = db.getMeasurements(test.getID()).get(0);
        // A stored status of 2 must appear in the table as OVER in place of a resistance.
        assertEquals(2, stored.getStatus());
        assertEquals("OVER", ((TableValues) table().getAdapter().getItem(0)).resistance);
        db.close();
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheOpenObject() {
        open();
        manager().findViewById(R.id.bt_new).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txt_object_name)).setText("Bus A");
        name.findViewById(R.id.btn_object_save).performClick();
        Host.run(600);

        // Record opens a voice dialog with a chronometer, titled with the open object's name.
        // Picture must open another dialog, and gps ends up disabled after its tap.
        tap(R.id.bt_record);
        Dialog voice = ShadowDialog.getLatestDialog();
        assertTrue(voice.findViewById(R.id.chrono) != null);
        assertEquals("Bus A", ((TextView) voice.findViewById(R.id.txt_object_name)).getText().toString());
        tap(R.id.bt_picture);
        Host.run(100);
        assertTrue(ShadowDialog.getLatestDialog() != voice);
        tap(R.id.bt_gps);
        assertEquals(false, main.findViewById(R.id.bt_gps).isEnabled());
    }

    @Test
    public void mpk256SetupHidesTemperatureAndWritesItsShortAutoDetails() {
        // A fresh MPK256 instrument replaces the one from setUp; no alpha register is set for it.
        instrument = new Instrument("MPK256", "654321");
        instrument.set(0x2002, 3);
        instrument.set(0x2008, 50);
        instrument.set(0x2009, 120);
        main = Host.open(instrument, "MPK256", "654321").get();
        tap(R.id.bt_setup);
        Host.run(500);
        Dialog setup = ShadowDialog.getLatestDialog();
        // The temperature compensation line is hidden for this model.
        assertEquals(View.GONE, setup.findViewById(R.id.line_temp_comp).getVisibility());
        ((Spinner) setup.findViewById(R.id.spMode)).setSelection(1);
        setup.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);

        // 0110200800020400320078 writes two registers from 0x2008 (byte count 04): 0x0032 = 50 and
        // 0x0078 = 120. No four-register write from 0x2006 may appear, so the alpha float is left
        // out.
        assertTrue(sent("0110200800020400320078"));
        assertTrue(!sent("011020060004"));
    }
}
