/*
 * Drives the MD10KVR screen through Robolectric against an Instrument whose registers each test
 * presets. It then checks the labels, dialogs, charts and stored records the screen produces, and
 * uses sent() to check the frames the instrument received. Every test starts from open(), which
 * gives the instrument a 1000 V test voltage and the manual-mode parameters, opens Main on it and
 * polls until the screen reads Ready. close() tears the activity down afterwards. The run() helper
 * confirms a start, then feeds elapsed seconds, resistance, voltage and current through the
 * live-reading registers. Tests place Host.run calls between register changes and their
 * assertions.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartFragment;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;
import com.soldarix.modbus.MDXXKVR.Device;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The MDXXKVR screen (MD10KVR) run as a user runs it, against the stand-in instrument: the input is
 * what the instrument's registers hold and what is tapped, the result is the screen, the frames the
 * instrument received and what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends CoreTestBase {
    /**
     * Register model the screen talks to: tests write registers with set and setFloat, and read
     * back what the app wrote with get.
     */
    private Instrument instrument;
    /**
     * Kept so close() and the 12-hour test can pause, stop and destroy the activity.
     */
    private ActivityController<Main> screen;
    private Main main;

    @Before
    public void open() {
        Host.start();
        instrument = new Instrument("MD10KVR", "123456");
        // Test-voltage register: the 1000 written here is what connect shows as 1000 V.
        instrument.set(0x2003, 1000);
        // Manual mode parameters: max 5000 V, limit 1 GΩ, PI 10/1, DAI 60/30
        instrument.set(0x2010, 5000);
        instrument.setFloat(0x2011, 1e9f);
        instrument.set(0x2014, 10);
        instrument.set(0x2015, 1);
        instrument.set(0x2016, 60);
        instrument.set(0x2017, 30);
        // Opens Main on this instrument with the same model name and serial the instrument was
        // built with.
        screen = Host.open(instrument, "MD10KVR", "123456");
        main = screen.get();
        // A slow host may need a little longer to read the setup
        for (int i = 0; i < 30 && !"Ready".equals(text(R.id.lb_user_message)); i++) {
            // At most 30 polls of 100 ms; if Ready never appears the loop simply ends, and the
            // test's own assertions fail.
            Host.run(100);
        }
    }

    @After
    public void close() {
        // Tears the activity down in lifecycle order, so the next test gets a fresh screen from
        // open().
        screen.pause().stop().destroy();
    }

    @Test
    public void connectIdentifiesTheInstrumentAndReadsItsSetup() {
        // Each hex fragment only has to appear in some received frame; neither the order nor the
        // repetition of the reads is checked.
        for (String read : new String[]{"0300000001", "0300020001", "0300030005", "0300120004", "0300170001",
                "0300160001", "0320040001", "0320000006", "0302000001", "0320100008", "0320200008", "032030000A",
                "0320400004", "0303500002"}) {
            assertTrue(read, sent(read));
        }
        // The buzzer held 0 ms: the app sets it to 500 ms
        assertEquals(5, instrument.get(0x2004));
        assertEquals("Ready", text(R.id.lb_user_message));
        assertEquals("Manual", text(R.id.lb_mode));
        assertEquals("1000 V", text(R.id.lb_defined_voltage));
        assertEquals("5000 V", text(R.id.lb_defined_max_voltage));
        // The limit, written as the float 1e9 at 0x2011, reads back as 1 GΩ.
        assertEquals("1 GΩ", text(R.id.lb_lim));
        assertTrue(main.findViewById(R.id.bt_start).isEnabled());
    }

    @Test
    public void liveReadingsAndTheResultsTheInstrumentFlags() {
        // run(10) leaves 10 s elapsed, resistance 10 × 1e8 = 1e9 Ω, voltage 1000 V and current
        // 5e-7 A in the registers, which gives the labels below.
        run(10);
        assertEquals("Test running", text(R.id.lb_user_message));
        assertEquals("7", text(R.id.lb_test_number));
        assertEquals("00:10", text(R.id.lb_time_elapsed));
        assertEquals("1000 MΩ", text(R.id.lb_resistance));
        assertEquals("1.00 kV", text(R.id.lb_voltage));
        // 499 rather than 500, because the float nearest 5e-7 lies just below it.
        assertEquals("499 nA", text(R.id.lb_current));
        assertTrue(sent("0303640002"));
        // 1 GΩ is not below the limit: pass
        assertEquals(View.VISIBLE, main.findViewById(R.id.result_pass).getVisibility());

        instrument.setFloat(0x035C, 2.5f);
        instrument.setFloat(0x0360, 1.25f);
        instrument.setFloat(0x035E, 3f);
        // 0x00E1 keeps bit 0 set, as run() left it, while raising further bits; after the next
        // poll the three float results written above are shown.
        instrument.set(0x0350, 0x00E1);
        Host.run(600);
        // Each ratio is shown with two decimals, so 2.5f becomes 2.50.
        assertEquals("2.50", text(R.id.lb_result_pi));
        assertEquals("1.25", text(R.id.lb_result_dai));
        assertEquals("3.00", text(R.id.lb_result_svt));
    }

    @Test
    public void startIsConfirmedAndStopFinishesTheTest() {
        tap(main.findViewById(R.id.bt_start));
        assertEquals("Test starting", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText());
        run(10, 15);
        // The start and stop frames checked here differ only in their last value: 0001 for start,
        // 0002 for stop.
        assertTrue(sent("0604000001"));
        tap(main.findViewById(R.id.bt_stop));
        Host.run(300);
        assertTrue(sent("0604000002"));
        // Clearing the status register ends the run on the instrument side; the screen then
        // reports the finish, returns to Ready and enables Save.
        instrument.set(0x0350, 0);
        Host.run(1000);
        assertEquals("Test finished", dialogMessage());
        assertEquals("Ready", text(R.id.lb_user_message));
        assertTrue(main.findViewById(R.id.bt_save).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_start).getVisibility());
    }

    @Test
    public void aStartTheInstrumentDoesNotFollowIsCancelled() {
        tap(main.findViewById(R.id.bt_start));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        Host.run(1000);
        // One second after confirming, the screen is still waiting for the run flag in 0x0350,
        // which this test never sets.
        assertEquals("Test starting", text(R.id.lb_user_message));
        // The start delay is counted on the wall clock
        sleep(4500);
        Host.run(600);
        // After the real-time wait and another poll, the screen gives up on the start, reports the
        // cancel and shows Start again.
        assertEquals("Test canceled", dialogMessage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_start).getVisibility());
        assertEquals("Ready", text(R.id.lb_user_message));
    }

    @Test
    public void anInstrumentThatStopsAnsweringMidTestIsReported() {
        run(10);
        // From here the instrument answers no frames; 2 s of polling is enough for the screen to
        // report that.
        instrument.setSilent(true);
        Host.run(2000);
        assertEquals("MD10KVR is not responding", text(R.id.lb_user_message));
    }

    @Test
    public void printerAndFilterButtonsToggleTheInstrument() {
        tap(main.findViewById(R.id.bt_printer));
        // The status register reports 0x0002 before the printer icon is checked.
        instrument.set(0x0350, 0x0002);
        Host.run(600);
        tap(main.findViewById(R.id.bt_filter));
        Host.run(600);
        // The printer and filter taps produce frames that differ only in their last value: 0004
        // for the printer, 0008 for the filter.
        assertTrue(sent("0604000004"));
        assertTrue(sent("0604000008"));
        assertEquals(R.drawable.ic_printer_on_states,
                shadowOf(((android.widget.ImageButton) main.findViewById(R.id.bt_printer)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void testVoltageIsPickedWithinRangeAndStep() {
        tap(main.findViewById(R.id.bt_voltage));
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText number = picker.findViewById(R.id.et_number);
        // 1010 is not a multiple of the 25 V step, so the dialog offers the neighbours 1000 and
        // 1025 instead of saving.
        number.setText("1010");
        tap(picker.findViewById(R.id.bt_save));
        assertEquals("Did you mean 1000 V or 1025 V?", ((TextView) picker.findViewById(R.id.tv_tips)).getText().toString());
        // 5100 is above the 5000 V maximum preset in 0x2010, so the dialog stays open and no frame
        // containing 062003 goes out.
        number.setText("5100");
        tap(picker.findViewById(R.id.bt_save));
        assertTrue(picker.isShowing());
        assertFalse(sent("062003"));
        number.setText("2500");
        tap(picker.findViewById(R.id.bt_save));
        Host.run(600);
        assertFalse(picker.isShowing());
        // 2500 is a whole step inside the range, so it is written to 0x2003, the dialog closes and
        // the label follows.
        assertEquals(2500, instrument.get(0x2003));
        assertEquals("2500 V", text(R.id.lb_defined_voltage));
    }

    @Test
    public void testSetupWritesTheModeAndItsParametersAndReadsThemBack() {
        tap(main.findViewById(R.id.bt_setup));
        Dialog setup = ShadowDialog.getLatestDialog();
        ((Spinner) setup.findViewById(R.id.ui_spn_mode)).setSelection(1);
        ((SwitchCompat) setup.findViewById(R.id.ui_swt_dd)).setChecked(true);
        ((TextView) setup.findViewById(R.id.ui_txw_timer_max_volts)).setText("3000");
        ((TextView) setup.findViewById(R.id.ui_txw_timer_time)).setText("02:00");
        tap(setup.findViewById(R.id.ui_btn_save));
        Host.run(1000);
        // DD takes capacitance along (bits 4 and 5 of the general register)
        assertEquals(0x30, instrument.get(0x2000) & 0x30);
        assertEquals(1, instrument.get(0x2002));
        assertEquals(3000, instrument.get(0x2020));
        assertEquals(120, instrument.get(0x2023));
        // The timer-mode block is read again after the save, and the labels below come from that
        // read.
        assertTrue(sent("0320200008"));
        assertEquals("Timer", text(R.id.lb_mode));
        assertEquals("3000 V", text(R.id.lb_defined_max_voltage));
        assertEquals("02:00", text(R.id.lb_timer));
        assertEquals("Ready", text(R.id.lb_user_message));
    }

    @Test
    public void generalSetupShowsMemoryAndDateSavesAndErases() {
        instrument.set(0x0200, 1024);
        // 0x0018 and 0x0019 hold the instrument clock as one seconds count, high word first; the
        // 12-hour test reassembles it the same way with a 16-bit shift.
        instrument.set(0x0018, 0x6638);
        instrument.set(0x0019, 0x9A00);
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(600);
        Dialog setup = ShadowDialog.getLatestDialog();
        // 74 % comes from the 1024 used records preset in 0x0200; once the erase writes 0, the
        // label reads 100 %.
        assertEquals("74 %", ((TextView) setup.findViewById(R.id.device_memory)).getText().toString());
        assertEquals("06/05/2024", ((TextView) setup.findViewById(R.id.device_date)).getText().toString());
        assertEquals("08:51", ((TextView) setup.findViewById(R.id.device_time)).getText().toString());

        tap(setup.findViewById(R.id.button_memory));
        // The erase only happens after Yes is tapped in the confirmation dialog it opens.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        Host.run(600);
        assertEquals(0, instrument.get(0x0200));
        assertEquals("100 %", ((TextView) setup.findViewById(R.id.device_memory)).getText().toString());

        ((Spinner) setup.findViewById(R.id.spinnerAutoConnection)).setSelection(1);
        tap(setup.findViewById(R.id.buttonSave));
        Host.run(1000);
        // Both writes must be among the received frames after the save; only their presence is
        // checked.
        assertTrue(sent("1020000003"));
        assertTrue(sent("1000180002"));
        assertFalse(main.getSharedPreferences("BLUELOGG", Context.MODE_PRIVATE).getBoolean("autoConn", true));
        assertEquals("Ready", text(R.id.lb_user_message));
    }

    @Test
    public void pickingADateKeepsTheAfternoonTimeOfA12HourInstrument() {
        // The 12-hour flag is set on a freshly opened screen: the one from open() is torn down
        // first, and a new one is opened after 0x2000 is written.
        screen.pause().stop().destroy();
        instrument.set(0x2000, 1 << 3);     // 12-hour time
        screen = Host.open(instrument, "MD10KVR", "123456");
        main = screen.get();
        // A flat 3 s gives the new screen time to read its setup; unlike open(), nothing polls for
        // Ready here.
        Host.run(3000);
        instrument.set(0x0018, 0x6638);
        // 0xEE60 is 21600 s (six hours) past the 0x9A00 used in the general-setup test, which
        // showed 08:51.
        instrument.set(0x0019, 0xEE60);     // 06/05/2024 14:51
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(600);
        Dialog setup = ShadowDialog.getLatestDialog();
        // On a 12-hour instrument, 14:51 is shown as 02:51.
        assertEquals("02:51", ((TextView) setup.findViewById(R.id.device_time)).getText().toString());

        tap(setup.findViewById(R.id.button_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 4 is May and the chosen date is 7 May 2024.
        picker.updateDate(2024, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        tap(setup.findViewById(R.id.buttonSave));
        Host.run(3000);
        // Rebuilds the seconds count high word first and formats it in the default time zone, to
        // check that the afternoon hour survived the date change.
        long seconds = ((long) instrument.get(0x0018) << 16) | instrument.get(0x0019);
        assertEquals("2024-05-07 14:51", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000)));
    }

    @Test
    public void capacitanceAndDischargeFinishTheTestAndFillTheChartsAndTable() {
        // Bits 4 and 5 of 0x2000 enable capacitance and DD, so the run ends with the two extra
        // calculations below.
        instrument.set(0x2000, 0x30);
        instrument.set(0x0350, 0x1000);
        Host.run(600);
        instrument.set(0x0350, 0);
        Host.run(1000);
        // The 5 s sample is taken but left out of the charts and the table, which start at 10 s.
        run(5, 10, 15);
        instrument.set(0x0350, 0);
        // 3e-6 at 0x0366 with 2 at 0x0368 becomes the single DD chart point 2000 ms : 3.0.
        instrument.setFloat(0x0366, 3e-6f);
        instrument.set(0x0368, 2);
        Host.run(1000);
        // With capacitance enabled, clearing the run flag opens the calculation dialog instead of
        // Test finished.
        assertEquals("Calculating capacitance…", dialogMessage());
        instrument.set(0x0350, 0x0010);
        // 1500 in 0x035A is shown as 1.50 µF once 0x0010 flags the capacitance.
        instrument.set(0x035A, 1500);
        Host.run(1000);
        assertEquals("1.50 µF", text(R.id.lb_result_capacitance));
        assertEquals("Calculating DD…", dialogMessage());
        instrument.setFloat(0x0362, 1.25f);
        // 0x0110 keeps the capacitance bit and adds another; only then does the dialog reach Test
        // finished.
        instrument.set(0x0350, 0x0110);
        Host.run(1000);
        assertEquals("1.25", text(R.id.lb_result_dd));
        assertEquals("Test finished", dialogMessage());

        PagerAdapter pages = pages();
        // Samples before 10 s are left out; the charts hold values in the scale of the first one
        assertEquals("10000.0:1.0 15000.0:1.5", points(pages.getOhmFragment()));
        // 1000 V in the kV scale is 1.0, and 5e-7 A in the nA scale rounds to 500.0 at two
        // decimals.
        assertEquals("10000.0:1.0 15000.0:1.0", points(pages.getVoltFragment()));
        assertEquals("10000.0:500.0 15000.0:500.0", points(pages.getAmpFragment()));
        assertEquals("2000.0:3.0", points(pages.getIddFragment()));
        ListView table = (ListView) ((LinearLayout) pages.tableFragment().getView().findViewById(R.id.chart)).getChildAt(0);
        // Two rows, for 10 s and 15 s; row 1 is the 15 s sample.
        assertEquals(2, table.getAdapter().getCount());
        View row = table.getAdapter().getView(1, null, table);
        assertEquals("00:15 1.00 kV 1.50 GΩ 499 nA", row(row));
    }

    @Test
    public void anOverRangeReadingLeavesTheResistanceAxisAsItWas() {
        run(10, 15);
        // The chart's private renderer is read by reflection, and its bounds are taken after the
        // 15 s reading.
        XYMultipleSeriesRenderer axis = ReflectionHelpers.getField(pages().getOhmFragment().getChart(), "mRenderer");
        double min = axis.getYAxisMin(), max = axis.getYAxisMax();
        // A zero current at 20 s still adds a third point, but the y-axis bounds must stay exactly
        // where the 15 s reading left them.
        instrument.setFloat(0x0358, 0f);
        instrument.set(0x0352, 20);
        Host.run(600);
        assertEquals(3, ((XYSeries) ReflectionHelpers.getField(pages().getOhmFragment().getChart(), "mXYSeries")).getItemCount());
        assertEquals(min, axis.getYAxisMin(), 0);
        assertEquals(max, axis.getYAxisMax(), 0);
    }

    @Test
    public void savedTestIsListedClosedOpenedExportedAndDeleted() {
        // The test date the instrument gives the run
        instrument.set(0x0364, 0x6638);
        // Together with 0x6638, this is the seconds count 1,715,000,000; times 1000, it is the
        // millisecond stamp in the report name below.
        instrument.set(0x0365, 0xD2C0);
        run(10, 15);
        instrument.set(0x0350, 0);
        Host.run(1000);
        // Answers Yes in the dialog left open at the end of the run before Save is tapped.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        tap(main.findViewById(R.id.bt_save));
        // After one save, the button is disabled.
        assertFalse(main.findViewById(R.id.bt_save).isEnabled());

        tap(main.findViewById(R.id.bt_manager));
        Dialog files = ShadowDialog.getLatestDialog();
        ListView list = files.findViewById(R.id.list_savedfiles);
        assertEquals(1, list.getAdapter().getCount());
        // The record is listed under the test number 7 that run() put in 0x0353.
        assertEquals("7", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ui_txw_record_id)).getText());
        tap(files.findViewById(R.id.bt_close));
        // Closing the test from the manager empties the charts and leaves the saved-files dialog
        // as the latest one, which the next steps reuse.
        assertEquals("", points(pages().getOhmFragment()));

        files = ShadowDialog.getLatestDialog();
        list = files.findViewById(R.id.list_savedfiles);
        shadowOf(list).performItemClick(0);
        tap(files.findViewById(R.id.bt_open));
        assertFalse(files.isShowing());
        assertEquals("10000.0:1.0 15000.0:1.5", points(pages().getOhmFragment()));
        // Opening a record also switches the pager to page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        tap(main.findViewById(R.id.bt_manager));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_export));
        String report = "MD10KVR_123456_1715000000000_report.pdf";
        // Waits up to 60 rounds of 50 ms real time plus 50 ms of Host.run for the export to start
        // the share chooser.
        for (int wait = 0; wait < 60 && shadowOf(main).peekNextStartedActivity() == null; wait++) {
            sleep(50);
            Host.run(50);
        }
        assertTrue(new File(main.getCacheDir(), report).exists());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        tap(main.findViewById(R.id.bt_manager));
        files = ShadowDialog.getLatestDialog();
        tap(files.findViewById(R.id.bt_delete));
        // After Yes, the refreshed list is empty and the opened test is cleared from the charts.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        list = ShadowDialog.getLatestDialog().findViewById(R.id.list_savedfiles);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", points(pages().getOhmFragment()));
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheSavedTest() {
        run(10);
        instrument.set(0x0350, 0);
        Host.run(1000);
        // The recording, photo, GPS and map buttons below all act on the test saved here.
        tap(main.findViewById(R.id.bt_save));

        tap(main.findViewById(R.id.bt_record));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.chrono) != null);
        tap(main.findViewById(R.id.bt_picture));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_capture) != null);
        tap(main.findViewById(R.id.bt_gps));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-46.6);
        fix.setLatitude(-23.5);
        fix.setAccuracy(5);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.run(200);
        // The fix is stored with the saved test
        Database database = new Database(main, "MD10KVR");
        // The first entry of this device's table list is the test just saved; its stored accuracy
        // must equal the 5 m of the simulated location.
        String table = database.getFullTableList(new Device(new DeviceInfo("MD10KVR"), null)).get(0).FILENAME;
        assertEquals(5.0, database.getTestData(table).getGpsAcuraccy(), 0);
        database.close();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(main.findViewById(R.id.btn_map));
        // The map button must open a new dialog, not leave the previous one on top.
        assertTrue(ShadowDialog.getLatestDialog() != before);
    }

    /** Taps start, confirms, and lets the instrument run through the given elapsed seconds. */
    private void run(int... elapsed) {
        // Start is tapped only while it is visible, so a caller that already tapped it just
        // confirms the open dialog.
        if (main.findViewById(R.id.bt_start).getVisibility() == View.VISIBLE) {
            tap(main.findViewById(R.id.bt_start));
        }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        Host.run(300);
        // Status 1 marks the run; 0x0353 gives test number 7, and 0x0356 and 0x0358 hold 1000 V
        // and 5e-7 A for every sample.
        instrument.set(0x0350, 1);
        instrument.set(0x0353, 7);
        instrument.setFloat(0x0356, 1000f);
        instrument.setFloat(0x0358, 5e-7f);
        for (int seconds : elapsed) {
            instrument.set(0x0352, seconds);
            // Resistance grows 1e8 Ω per second: 10 s gives 1e9 Ω and 15 s gives 1.5e9 Ω, charted
            // as 1.0 and 1.5.
            instrument.setFloat(0x0354, (float) (seconds * 1e8));
            // Each sample stays in the registers for 600 ms of Host.run before the next one
            // overwrites it.
            Host.run(600);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** A user taps only what is enabled. */
    private static void tap(View view) {
        assertTrue(view.isEnabled());
        view.performClick();
    }

    private boolean sent(String body) {
        // Substring match over every frame in instrument.frames(), so a fragment matches at any
        // position and in any earlier frame.
        return instrument.frames().stream().anyMatch(frame -> frame.contains(body));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message of the most recent dialog only.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private PagerAdapter pages() {
        return (PagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
    }

    /** What the screen handed the chart: x (ms) and y of each point. */
    private static String points(TimeChartFragment chart) {
        XYSeries series = ReflectionHelpers.getField(chart.getChart(), "mXYSeries");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < series.getItemCount(); i++) {
            // y is rounded to two decimals, so a value like 1.4999 prints as 1.5; x prints as the
            // stored double, for example 10000.0.
            text.append(i > 0 ? " " : "").append(series.getX(i)).append(':').append(Math.round(series.getY(i) * 100) / 100.0);
        }
        return text.toString();
    }

    private static String row(View row) {
        // Joins the four table columns with spaces: time, voltage, resistance, current.
        return ((TextView) row.findViewById(R.id.col_a)).getText() + " " + ((TextView) row.findViewById(R.id.col_b)).getText()
                + " " + ((TextView) row.findViewById(R.id.col_c)).getText() + " " + ((TextView) row.findViewById(R.id.col_d)).getText();
    }
}
