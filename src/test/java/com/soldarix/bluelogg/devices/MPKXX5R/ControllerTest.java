/*
 * Drives the screen for the MPK105R family, with the MPK215R as a second model, end to end under
 * Robolectric against a simulated instrument. Tests fill registers, open the activity through
 * Host, tap toolbar buttons and the overlay page that holds setup and the records manager, and let
 * Host run. They then check frames, written registers, labels, the dial and the local Database. A
 * record name lives in ten registers from 0x2005, which name() fills and the app reads and writes.
 * The instrument and main fields are rebuilt per test; open() must run before any view helper.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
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
     * Simulated instrument whose registers tests set, and whose writes they read back.
     */
    private Instrument instrument;
    /**
     * Null until open() or a model test assigns it; every view helper needs it.
     */
    private Main main;

    @Before
    public void setUp() {
        Host.start();
        instrument = new Instrument("MPK105R", "123456");
        instrument.set(0x2000, 0x0040);       // BSG on, timer on, auto mode
        instrument.set(0x2003, 50);           // auto current A
        instrument.set(0x2004, 60);           // test time s
        // Every test starts with REC A in the name registers; a test may call name() again before
        // open() to change that.
        name("REC A");
    }

    /** The record name registers 0x2005..0x200E. */
    private void name(String text) {
        for (int i = 0; i < 10; i++) {
            // Two characters per register, the first in the high byte, with missing characters as
            // 0. REC A gives 0x2005 = 'R'<<8|'E', 0x2006 = 'C'<<8|' ', 0x2007 = 'A'<<8 and zeros
            // up to 0x200E; text beyond 20 characters is dropped.
            int hi = 2 * i < text.length() ? text.charAt(2 * i) : 0;
            int lo = 2 * i + 1 < text.length() ? text.charAt(2 * i + 1) : 0;
            instrument.set(0x2005 + i, hi << 8 | lo);
        }
    }

    private void open() {
        // The same model and serial open the Database that the tests inspect.
        main = Host.open(instrument, "MPK105R", "123456").get();
    }

    /** Extended status from 0x0350 while a test runs: test 7, 12.5 mΩ, 85 A, clamp 40 A, PWM 400. */
    private void running(int status) {
        instrument.set(0x0350, status);
        // 65 seconds shows as 01:05.
        instrument.set(0x0351, 65);
        instrument.set(0x0352, 7);
        // Floats two registers apart: 12.5 mΩ at 0x0354, 85 A at 0x0356 and the 40 A clamp current
        // at 0x0358.
        instrument.setFloat(0x0354, 0.0125f);
        instrument.setFloat(0x0356, 85f);
        instrument.setFloat(0x0358, 40f);
        instrument.set(0x035C, 0x6553);
        // PWM 400 is the base that the step test adds to.
        instrument.set(0x035E, 400);
        // One second of host time lets the app read the block before the caller asserts.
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
        // The first child of the gauge is the achartengine view, whose private fields are read
        // through ReflectionHelpers.
        return (GraphicalView) ((ViewGroup) main.findViewById(R.id.gauge)).getChildAt(0);
    }

    private boolean sent(String frame) {
        // A match anywhere in the joined frames counts, whatever the order.
        return String.join("", instrument.frames()).contains(frame);
    }

    @Test
    public void connectReadsDeviceInfoAndSetup() {
        open();

        // Function 03 reads from unit 01. 01032000000F reads 15 registers, 0x2000 to 0x200E: the
        // setup plus the ten name registers.
        assertTrue(sent("010300020001") && sent("010300030005") && sent("010300120004")
                && sent("010300170001") && sent("010300160001") && sent("01032000000F"));
        assertEquals("Ready", text(R.id.lb_user_message));
        assertEquals("REC A", text(R.id.ui_main_tv_record_name));
        assertEquals("Auto", text(R.id.ui_main_tv_mode));
        assertEquals("50 A", text(R.id.ui_main_tv_auto_current));
        assertEquals("01:00", text(R.id.ui_main_tv_auto_timer));
        // MPK105R shows the BSG icon and the printer, and its dial ends at 110.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ui_main_iv_bsg).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_printer).getVisibility());
        DialRenderer renderer = ReflectionHelpers.getField(dial().getChart(), "mRenderer");
        assertEquals(110.0, renderer.getMaxValue(), 0);
    }

    @Test
    public void liveReadingsFillTheScreenAndTheDial() {
        open();
        running(0x0001);

        // 01030350000F reads 15 registers, 0x0350 through 0x035E.
        assertTrue(sent("01030350000F"));
        assertEquals("Running", text(R.id.lb_user_message));
        assertEquals("7", text(R.id.ui_main_tv_test_number));
        assertEquals("01:05", text(R.id.ui_main_tv_elapsed));
        assertEquals("12.50 m\u03a9", text(R.id.ui_main_tv_ohm));
        assertEquals("85 A", text(R.id.ui_main_tv_amp));
        // The clamp current is shown with one decimal.
        assertEquals("40.0 A", text(R.id.ui_main_tv_loop));
        CategorySeries needle = ReflectionHelpers.getField(dial().getChart(), "mDataset");
        assertEquals(85.0, needle.getValue(0), 1e-6);
        assertEquals(false, main.findViewById(R.id.bt_30).isEnabled()); // PWM steps only in manual mode
    }

    @Test
    public void startStopAndPrintWriteTheRemoteControlRegister() {
        open();
        // Here print works without a running test and writes 4 to 0x0400; start writes 1 after
        // confirmation and stop writes 2.
        tap(R.id.bt_printer);
        Host.run(300);
        assertEquals(4, instrument.get(0x0400));

        tap(R.id.bt_start);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Host.run(300);
        assertEquals(1, instrument.get(0x0400));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_stop).getVisibility());

        tap(R.id.bt_stop);
        Host.run(300);
        assertEquals(2, instrument.get(0x0400));
    }

    @Test
    public void pwmStepsAreAddedToTheInstrumentsPwmInManualMode() {
        instrument.set(0x2000, 0x8040);       // manual mode
        open();
        running(0x0001);
        assertTrue(main.findViewById(R.id.bt_30).isEnabled());
        // The three taps have no host time between them. From PWM 400, 0x0401 is expected to hold
        // 474.
        tap(R.id.bt_30);
        tap(R.id.bt_50);
        tap(R.id.bt_0);
        Host.run(500);

        assertEquals(474, instrument.get(0x0401));
    }

    /** Four registers of one memory block (1-based), from 16 hex digits. */
    private void block(int number, String hex) {
        for (int i = 0; i < 4; i++) {
            // Block n starts at 0x8000 + 4(n − 1), so block 10 begins at 0x8024; each register
            // takes four of the 16 hex digits.
            instrument.set(0x8000 + (number - 1) * 4 + i, Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16));
        }
    }

    private static String floatHex(float value) {
        // Eight hex digits of the float's IEEE 754 bits, filling two registers of a block.
        return String.format("%08X", Float.floatToIntBits(value));
    }

    private ListView table() {
        ViewGroup chart = main.findViewById(R.id.chart);
        return (ListView) chart.getChildAt(chart.getChildCount() - 1);
    }

    /** The last three blocks before pointer 12: result, current, loop. */
    private void savedBlocks() {
        // Pointer 12 makes blocks 10, 11 and 12 the last three. The save reads them as
        // 01038024000C: twelve registers from 0x8024.
        instrument.set(0x0200, 12);
        block(10, "CC0000" + floatHex(0.0125f) + "00");
        block(11, "CD000041" + floatHex(85f));
        block(12, "CE" + floatHex(40f) + "000000");
    }

    @Test
    public void saveInTheInstrumentStoresTheLastBlocksInTheDatabase() {
        open();
        running(0x0001);
        savedBlocks();
        tap(R.id.bt_save);
        Host.run(1000);

        // The save writes 0x10 to 0x0400, reads the pointer at 0x0200 and reads the blocks; their
        // order is not checked.
        assertTrue(sent("010604000010") && sent("010302000001") && sent("01038024000C"));
        Database db = new Database(main, "MPK105R", "123456");
        // getSavedList gives summaries, and the id of the first one loads the full record.
        RecordData record = db.getRecordData(db.getSavedList().get(0).id);
        assertEquals("REC A", record.getRecordName());
        assertEquals(7, record.getLatstTestData().getTestNumber());
        Measurement stored = record.getLatstTestData().getLastMeasurement();
        // Resistance, current and clamp current must come back from blocks 10 to 12, and 65 s from
        // the status block.
        assertEquals(0.0125, stored.getOhm(), 1e-6);
        assertEquals(85, stored.getAmp(), 1e-6);
        assertEquals(40, stored.getClampAmp(), 1e-6);
        assertEquals(65, stored.getElapsed());
        assertEquals(1, table().getAdapter().getCount());
        db.close();
    }

    @Test
    public void autoSaveReadsTheResultWhenTheTestEnds() {
        // 0x0041 adds the auto-save bit to the 0x0040 default.
        instrument.set(0x2000, 0x0041);       // auto-save on
        open();
        running(0x0001);
        savedBlocks();
        // Setting 0x0350 to 0 ends the test, so auto-save reads the blocks with no tap.
        instrument.set(0x0350, 0);
        Host.run(1500);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, table().getAdapter().getCount());
        Database db = new Database(main, "MPK105R", "123456");
        assertEquals(1, db.getSavedList().size());
        db.close();
    }

    @Test
    public void instrumentThatStopsAnsweringMidTestIsShownAndRecovers() {
        open();
        running(0x0001);
        instrument.setSilent(true);
        // A silent instrument is reported by model name after six seconds, and the running status
        // returns three seconds after it answers again.
        Host.run(6000);
        assertEquals("MPK105R is not responding", text(R.id.lb_user_message));

        instrument.setSilent(false);
        Host.run(3000);
        assertEquals("Running", text(R.id.lb_user_message));
    }

    private void pick(int button, int field, String value) {
        // Clicks a setup button in the main view, fills the number or name field of the dialog it
        // opens and presses save.
        main.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.findViewById(R.id.bt_save).performClick();
    }

    @Test
    public void testSetupWritesAmpTimerSetupAndRecordNameAndReadsThemBack() {
        open();
        tap(R.id.bt_setup);
        pick(R.id.ui_ibtn_auto_amp, R.id.et_number, "73");
        pick(R.id.ui_ibtn_timer, R.id.et_number, "90");
        pick(R.id.ui_ibtn_record_name, R.id.et_name, "REC B");
        ((Spinner) main.findViewById(R.id.ui_spn_mode)).setSelection(1);
        ((SwitchCompat) main.findViewById(R.id.ui_swt_save_here)).setChecked(false);
        // Setup lives in the overlay, not a dialog, so its spinner, switch and save button are
        // found through main.
        main.findViewById(R.id.buttonSave).performClick();
        Host.run(1500);

        assertEquals(73, instrument.get(0x2003));
        assertEquals(90, instrument.get(0x2004));
        // The mask 0x8060 keeps bit 15 and bits 5 and 6. 0x8040 matches the manual-mode word used
        // by the PWM test.
        assertEquals(0x8040, instrument.get(0x2000) & 0x8060);
        // REC B packs as 'R''E', 'C'' ', then 'B' with a zero low byte.
        assertEquals(('R' << 8) | 'E', instrument.get(0x2005));
        assertEquals(('C' << 8) | ' ', instrument.get(0x2006));
        assertEquals(('B' << 8), instrument.get(0x2007));
        assertEquals(View.GONE, main.findViewById(R.id.overlay).getVisibility());
        assertEquals("REC B", text(R.id.ui_main_tv_record_name));
        assertEquals("Manual", text(R.id.ui_main_tv_mode));
        assertEquals("01:30", text(R.id.ui_main_tv_auto_timer));
        // Turning save here off stores false under PREF_SAVE_IN_DEVICE in the per-model
        // preferences.
        assertEquals(false, main.getSharedPreferences("BLUELOGGMPK105R", 0).getBoolean("PREF_SAVE_IN_DEVICE", true));
    }

    @Test
    public void autoCurrentAboveTheModelsMaximumIsRefused() {
        open();
        tap(R.id.bt_setup);
        pick(R.id.ui_ibtn_auto_amp, R.id.et_number, "150");

        // 150 is over the MPK105R limit, so the dialog stays open and 50 A remains; the MPK215R
        // test accepts the same 150.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("50 A", text(R.id.ui_txw_auto_amp));
    }

    @Test
    public void generalSetupShowsMemoryAndDateSavesThemAndErasesMemory() {
        instrument.set(0x0200, 1000);
        instrument.set(0x2000, 1 << 3);           // 12-hour time
        // The seconds count is split, with the high 16 bits in 0x0018 and the rest in 0x0019.
        instrument.set(0x0018, 1700000000 >> 16); // clock 2023-11-14 22:13, shown in 12-hour form
        instrument.set(0x0019, 1700000000);
        open();
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.overlay).getVisibility());
        // Pointer 1000 is expected to show as 75 %; after the erase, pointer 0 shows 100 %.
        assertEquals("75 %", text(R.id.device_memory));
        main.findViewById(R.id.button_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are 0-based here, so 2 is March.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("05/03/2024", text(R.id.device_date));
        ((Spinner) main.findViewById(R.id.spinnerAutoConnection)).setSelection(1);
        main.findViewById(R.id.buttonSave).performClick();
        Host.run(500);

        // The written pair is joined back into seconds and multiplied by 1000 for Date. The date
        // must become 5 March 2024 while 22:13 stays.
        long written = (long) instrument.get(0x0018) << 16 | instrument.get(0x0019);
        assertEquals("2024-03-05 22:13", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(written * 1000)));
        assertTrue(sent("011020000002"));
        assertEquals(false, main.getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));

        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(1000);
        main.findViewById(R.id.button_memory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Host.run(500);
        assertEquals(0, instrument.get(0x0200));
        assertEquals("100 %", text(R.id.device_memory));
    }

    /** A record saved in an earlier session: "OLD", test 3 with one measurement. */
    private Database savedRecord() {
        // Saves one record through saveOrUpdate and returns the open Database; the caller must
        // close it.
        Database db = new Database(main, "MPK105R", "123456");
        RecordData old = new RecordData();
        old.setRecordName("OLD");
        old.setDeviceModel("MPK105R");
        old.setDeviceSerial("123456");
        old.newTestData(3);
        old.setMode(0);
        old.setDate(new java.util.Date(1700000000000L));
        old.saveMeasurement(new Measurement(30, 0.02, 50, 0, 0));
        db.saveOrUpdate(old);
        return db;
    }

    /** A view of the page the overlay shows (the toolbar holds views of the same ids). */
    private View overlay(int id) {
        return main.findViewById(R.id.overlay).findViewById(id);
    }

    private void openManagerRow() {
        tap(R.id.bt_manager);
        // The list sits in the overlay. populateItems builds its rows so the first can be clicked.
        ListView list = main.findViewById(R.id.list_savedfiles);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    @Test
    public void recordsManagerOpensClosesExportsAndDeletes() {
        open();
        Database db = savedRecord();
        openManagerRow();
        // Open loads OLD into the name label and its one measurement into the table, then hides
        // the overlay.
        overlay(R.id.bt_open).performClick();
        Host.run(300);
        assertEquals(View.GONE, main.findViewById(R.id.overlay).getVisibility());
        assertEquals("OLD", text(R.id.tv_object_name));
        assertEquals(1, table().getAdapter().getCount());

        openManagerRow();
        // Close returns the label to the instrument's REC A and empties the table.
        overlay(R.id.bt_close).performClick();
        Host.run(300);
        assertEquals("REC A", text(R.id.tv_object_name));
        assertEquals(0, table().getAdapter().getCount());

        openManagerRow();
        overlay(R.id.bt_export).performClick();
        Host.run(500);
        // the report is written on its own thread, then shared
        Intent chooser = null;
        // Polls for up to ten seconds of wall time, advancing the host 50 ms each turn. If no
        // intent starts, chooser stays null and the next line throws.
        for (long end = System.currentTimeMillis() + 10000; (chooser = shadowOf(main).getNextStartedActivity()) == null && System.currentTimeMillis() < end; ) {
            Host.run(50);
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".pdf"));

        openManagerRow();
        overlay(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Deleting must empty both the database and the manager list's adapter.
        assertEquals(0, db.getSavedList().size());
        db.close();
        assertEquals(0, ((ListView) main.findViewById(R.id.list_savedfiles)).getAdapter().getCount());
    }

    @Test
    public void deletingRecordOneKeepsThePictureOfRecordTen() throws Exception {
        open();
        // Ten records are saved, and the tenth is taken to have id 10. Deleting record 1 must
        // leave record 10's picture file in place.
        for (int i = 0; i < 9; i++) {
            savedRecord().close();
        }
        Database db = savedRecord();
        java.io.File picture = db.getPictureFile(10);
        assertTrue(picture.createNewFile());
        db.deleteRecordData(1);

        assertTrue(picture.exists());
        db.close();
    }

    @Test
    public void startWithAnotherRecordOpenAsksBeforeStarting() {
        open();
        savedRecord().close();
        openManagerRow();
        overlay(R.id.bt_open).performClick();
        Host.run(300);
        tap(R.id.bt_start);
        Dialog warning = ShadowDialog.getLatestDialog();
        // Opening OLD while the instrument holds REC A brings a warning first, then the usual
        // start confirmation.
        assertTrue(((TextView) warning.findViewById(R.id.message)).getText().toString().startsWith("THE RECORD NAME DIFFERS"));
        warning.findViewById(R.id.btn_yes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Host.run(300);

        assertEquals(1, instrument.get(0x0400));
    }

    @Test
    public void startAfterClosingARecordWhileTheInstrumentHasNoRecordNameRunsTheTest() {
        // An empty name zeros all ten name registers.
        name("");
        open();
        savedRecord().close();
        openManagerRow();
        overlay(R.id.bt_open).performClick();
        Host.run(300);
        openManagerRow();
        overlay(R.id.bt_close).performClick();
        Host.run(300);
        tap(R.id.bt_start);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // running() lets the host read test 7 after start writes 1.
        running(0x0001);

        assertEquals(1, instrument.get(0x0400));
        assertEquals("7", text(R.id.ui_main_tv_test_number));
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheOpenRecord() {
        open();
        savedRecord().close();
        openManagerRow();
        overlay(R.id.bt_open).performClick();
        Host.run(300);

        // The voice dialog is titled with the open record's name.
        tap(R.id.bt_record);
        Dialog voice = ShadowDialog.getLatestDialog();
        assertTrue(voice.findViewById(R.id.chrono) != null);
        assertEquals("OLD", ((TextView) voice.findViewById(R.id.txt_object_name)).getText().toString());
        tap(R.id.bt_picture);
        Host.run(100);
        assertTrue(ShadowDialog.getLatestDialog() != voice);
        tap(R.id.bt_gps);
        assertEquals(false, main.findViewById(R.id.bt_gps).isEnabled());
    }

    @Test
    public void mpk215rHidesThePrinterAndScalesTheDialTo220A() {
        instrument = new Instrument("MPK215R", "654321");
        instrument.set(0x2003, 50);
        instrument.set(0x2004, 60);
        // MPK215R opens with its own serial and no setup word set.
        main = Host.open(instrument, "MPK215R", "654321").get();

        assertEquals(View.GONE, main.findViewById(R.id.bt_printer).getVisibility());
        DialRenderer renderer = ReflectionHelpers.getField(dial().getChart(), "mRenderer");
        // MPK215R hides the printer and scales the dial to 220. Its setup shows the fan line and
        // accepts 150 A.
        assertEquals(220.0, renderer.getMaxValue(), 0);
        tap(R.id.bt_setup);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ui_lyt_fan).getVisibility());
        pick(R.id.ui_ibtn_auto_amp, R.id.et_number, "150");
        assertEquals("150 A", text(R.id.ui_txw_auto_amp));
    }
}
