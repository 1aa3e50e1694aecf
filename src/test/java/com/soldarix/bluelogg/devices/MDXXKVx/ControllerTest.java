/*
 * Drives the MD10KVx screen through Robolectric against an Instrument whose registers each test
 * presets, then checks labels, dialogs, charts and saved records, and uses sent() to check the
 * frames the instrument received. open() sets voltage code 40, mode 3 and limit 2, opens Main on
 * the instrument and polls until Ready; close() destroys the activity. run() confirms a start and
 * feeds elapsed seconds and readings through the live registers. finish() clears the run flag and
 * answers the capacitance calculation that follows, so tests that stop a run call the two in that
 * order.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;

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

import java.io.FilenameFilter;

/**
 * The MDXXKVx screen (MD10KVx) run as a user runs it, against the stand-in instrument: the input is
 * what the instrument's registers hold and what is tapped, the result is the screen, the frames the
 * instrument received and what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends CoreTestBase {
    /**
     * Register model the screen talks to, written with set and setFloat and read back with get.
     */
    private Instrument instrument;
    private ActivityController<Main> screen;
    private Main main;

    @Before
    public void open() {
        Host.start();
        instrument = new Instrument("MD10KVx", "123456");
        // Voltage is held in 25 V steps: 40 × 25 gives the 1000 V that connect shows.
        instrument.set(0x2003, 40);
        // Mode 3: normal with a 30 s timer; limit 2: 100 MΩ
        instrument.set(0x2004, 3);
        instrument.set(0x2005, 2);
        screen = Host.open(instrument, "MD10KVx", "123456");
        main = screen.get();
        // A slow host may need a little longer to read the setup
        for (int i = 0; i < 30 && !"Ready".equals(text(R.id.lb_user_message)); i++) {
            Host.run(100);
        }
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    @Test
    public void connectIdentifiesTheInstrumentAndReadsItsSetup() {
        // Only the presence of each read fragment in some frame is checked, not the order or the
        // count.
        for (String read : new String[]{"0300000001", "0300030005", "0300120004", "0300170001", "0300160001",
                "0320060001", "0320040002", "0320070001", "0320030001", "0302000001", "0303500002"}) {
            assertTrue(read, sent(read));
        }
        // The buzzer held 0 ms: the app sets it to 500 ms
        assertEquals(5, instrument.get(0x2006));
        assertEquals("Ready", text(R.id.lb_user_message));
        assertEquals("1000 V", text(R.id.lb_defined_voltage));
        assertEquals("100 MΩ", text(R.id.lb_lim));
        assertEquals("00:30", text(R.id.lb_timer));
        // This family offers no general setup: the menu keeps Options hidden
        assertFalse(((Menu) ReflectionHelpers.getField(main, "menu")).findItem(R.id.options).isVisible());
    }

    @Test
    public void liveReadingsAndTheResultsTheInstrumentFlags() {
        run(10);
        assertEquals("Test running", text(R.id.lb_user_message));
        assertEquals("7", text(R.id.lb_test_number));
        assertEquals("00:10", text(R.id.lb_time_elapsed));
        assertEquals("1000 MΩ", text(R.id.lb_resistance));
        // 1.04e9 Ω is shown as 1040 MΩ, so the label stays in MΩ above 1000.
        instrument.setFloat(0x0354, 1.04e9f);
        Host.run(1000);
        assertEquals("1040 MΩ", text(R.id.lb_resistance));
        assertEquals("1.00 kV", text(R.id.lb_voltage));
        assertEquals("499 nA", text(R.id.lb_current));
        // This read is among the frames sent once the run is under way.
        assertTrue(sent("0303620002"));

        instrument.setFloat(0x035C, 2.5f);
        instrument.setFloat(0x0360, 1.25f);
        // 0x0061 keeps bit 0 from run() and raises bits 5 and 6, after which the PI and DAI floats
        // above are shown with two decimals.
        instrument.set(0x0350, 0x0061);
        Host.run(600);
        assertEquals("2.50", text(R.id.lb_result_pi));
        assertEquals("1.25", text(R.id.lb_result_dai));
    }

    @Test
    public void stopThenCapacitanceFinishTheTestAndTheChartsAndTableHoldTheReadings() {
        tap(main.findViewById(R.id.bt_start));
        assertEquals("Test starting", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText());
        // The 5 s sample is taken but dropped from the charts and table, which keep only 10 s and
        // 15 s.
        run(5, 10, 15);
        // The start and stop frames differ only in their last value: 0001 for start, 0002 for
        // stop.
        assertTrue(sent("0620020001"));
        tap(main.findViewById(R.id.bt_stop));
        // finish() drives the discharge and capacitance steps that follow the stop tap.
        finish();
        assertTrue(sent("0620020002"));
        assertEquals("1.50 µF", text(R.id.lb_result_capacitance));
        assertEquals("Test finished", dialogMessage());
        assertTrue(main.findViewById(R.id.bt_save).isEnabled());

        PagerAdapter pages = (PagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        // Samples before 10 s are left out; the charts hold values in the scale of the first one
        assertEquals("10000:1.0 15000:1.5", points(pages.chartResistance()));
        // Voltage is charted in volts as 1000.0, and current as 500.0 nA after rounding.
        assertEquals("10000:1000.0 15000:1000.0", points(pages.chartVoltage()));
        assertEquals("10000:500.0 15000:500.0", points(pages.chartCurrent()));
        ListView table = (ListView) ((LinearLayout) pages.table().getView().findViewById(R.id.chart)).getChildAt(0);
        assertEquals(2, table.getAdapter().getCount());
        View row = table.getAdapter().getView(1, null, table);
        assertEquals("00:15 1.00 kV 1.50 GΩ 499 nA", ((TextView) row.findViewById(R.id.col_a)).getText() + " "
                + ((TextView) row.findViewById(R.id.col_b)).getText() + " " + ((TextView) row.findViewById(R.id.col_c)).getText()
                + " " + ((TextView) row.findViewById(R.id.col_d)).getText());
    }

    @Test
    public void aScreenStoppedAndStartedAgainKeepsTheChartScale() {
        run(10, 15);
        // A full stop and restart of the activity between samples; afterwards the 20 s reading of
        // 5e8 Ω must still be charted as 0.5 in the GΩ scale set by the first point.
        screen.pause().stop().restart().resume();
        instrument.setFloat(0x0354, 5e8f);
        instrument.set(0x0353, 20);
        Host.run(600);
        PagerAdapter pages = (PagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        assertEquals("10000:1.0 15000:1.5 20000:0.5", points(pages.chartResistance()));
    }

    @Test
    public void overRangeReadingsLeaveTheResistanceAxisAsTheReadingsBeforeSetIt() {
        run(10, 15);
        // With zero current, two more readings at 20 s and 25 s are still added, giving four
        // points, while the axis keeps the bounds set before.
        instrument.setFloat(0x0358, 0f);
        for (int seconds : new int[]{20, 25}) {
            instrument.set(0x0353, seconds);
            Host.run(600);
        }
        PagerAdapter pages = (PagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        assertEquals(4, ((XYSeries) ReflectionHelpers.getField(pages.chartResistance(), "mXYSeries")).getItemCount());
        // 1.0 and 1.5 give the axis 0.5 to 2.0
        XYMultipleSeriesRenderer axis = ReflectionHelpers.getField(pages.chartResistance(), "mRenderer");
        assertEquals(0.5, axis.getYAxisMin(), 1e-9);
        assertEquals(2.0, axis.getYAxisMax(), 1e-9);
    }

    @Test
    public void aStartTheInstrumentDoesNotFollowIsCancelled() {
        tap(main.findViewById(R.id.bt_start));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        Host.run(1000);
        assertEquals("Test starting", text(R.id.lb_user_message));
        // The start delay is counted on the wall clock
        sleep(4500);
        Host.run(600);
        assertEquals("Test canceled", dialogMessage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_start).getVisibility());
        assertEquals("Ready", text(R.id.lb_user_message));
    }

    @Test
    public void anInstrumentThatStopsAnsweringMidTestIsReported() {
        run(10);
        instrument.setSilent(true);
        Host.run(2000);
        assertEquals("MD10KVx is not responding", text(R.id.lb_user_message));
    }

    @Test
    public void printerButtonTogglesTheInstrument() {
        tap(main.findViewById(R.id.bt_printer));
        instrument.set(0x0350, 0x0002);
        Host.run(600);
        // The printer write uses the same frame prefix as start and stop, with value 0004.
        assertTrue(sent("0620020004"));
        assertEquals(R.drawable.ic_printer_on_states,
                shadowOf(((ImageButton) main.findViewById(R.id.bt_printer)).getDrawable()).getCreatedFromResId());
        // The button stays enabled after the instrument reports the printer on.
        assertTrue(main.findViewById(R.id.bt_printer).isEnabled());
    }

    @Test
    public void testSetupWritesVoltageModeAndLimitAndReadsThemBack() {
        tap(main.findViewById(R.id.bt_setup));
        Dialog setup = ShadowDialog.getLatestDialog();
        // Voltage is picked as a thousands choice plus a second list whose entries depend on it.
        Spinner thousands = setup.findViewById(R.id.spinner1);
        Spinner hundreds = setup.findViewById(R.id.Spinner01);
        // Below 1000 V only 500 V to 975 V is offered
        thousands.setSelection(0);
        Host.run(100);
        // 500 to 975 in 25 V steps makes 20 entries.
        assertEquals(20, hundreds.getAdapter().getCount());
        assertEquals("500", hundreds.getAdapter().getItem(0));
        thousands.setSelection(2);
        Host.run(100);
        // With 2 thousands, index 30 times the 25 V step is 750, which gives 2750 V.
        hundreds.setSelection(30);
        ((Spinner) setup.findViewById(R.id.sp_timer)).setSelection(2);
        ((Spinner) setup.findViewById(R.id.sp_lim)).setSelection(3);
        Host.run(100);
        assertEquals("002,750 V", ((TextView) setup.findViewById(R.id.lb_voltage_set)).getText().toString());
        tap(setup.findViewById(R.id.bt_save));
        Host.run(1000);
        // 2750 / 25 = 110 is the voltage code; timer index 2 is written as mode 4 and limit index
        // 3 as 3.
        assertEquals(110, instrument.get(0x2003));
        assertEquals(4, instrument.get(0x2004));
        assertEquals(3, instrument.get(0x2005));
        assertEquals("2750 V", text(R.id.lb_defined_voltage));
        // Mode 4 reads back as a 60 s timer and limit 3 as 1 GΩ, against the 30 s and 100 MΩ of
        // mode 3 and limit 2 from open().
        assertEquals("01:00", text(R.id.lb_timer));
        assertEquals("1 GΩ", text(R.id.lb_lim));
    }

    @Test
    public void savedTestsAreListedOpenedExportedAndDeletedTogether() {
        // Two runs numbered 7 and 8 through 0x2001; each is stopped, finished, confirmed and
        // saved, then the status is cleared and polled before the next start.
        for (int number = 7; number <= 8; number++) {
            instrument.set(0x2001, number);
            run(10, 15);
            tap(main.findViewById(R.id.bt_stop));
            finish();
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
            tap(main.findViewById(R.id.bt_save));
            assertTrue(main.findViewById(R.id.bt_export).isEnabled());
            instrument.set(0x0350, 0);
            Host.run(600);
        }
        tap(main.findViewById(R.id.bt_manager));
        Dialog files = ShadowDialog.getLatestDialog();
        ListView list = files.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping a row opens that test at once and closes the dialog; row 0 is test 7.
        shadowOf(list).performItemClick(0);
        assertFalse(files.isShowing());
        assertEquals("7", text(R.id.lb_test_number));
        assertEquals("1.50 µF", text(R.id.lb_result_capacitance));
        assertEquals("00:15", text(R.id.lb_time_elapsed));
        // The report of the opened test, with the images of its three charts
        tap(main.findViewById(R.id.bt_export));
        // The report name carries model, serial and test number; the rest of the name is not
        // checked.
        FilenameFilter pdf = (dir, name) -> name.startsWith("Report_MD10KVx_123456_7_") && name.endsWith(".pdf");
        for (int wait = 0; wait < 60 && shadowOf(main).peekNextStartedActivity() == null; wait++) {
            sleep(50);
            Host.run(50);
        }
        assertEquals(1, main.getCacheDir().list(pdf).length);
        // One PNG per chart, named after the chart and the test number.
        for (String chart : new String[]{"resistance-7", "voltage-7", "current-7"}) {
            assertEquals(chart, 1, main.getCacheDir().list((dir, name) -> name.startsWith(chart) && name.endsWith(".png")).length);
        }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        tap(main.findViewById(R.id.bt_manager));
        files = ShadowDialog.getLatestDialog();
        list = files.findViewById(R.id.listview);
        tap(files.findViewById(R.id.bt_confirm));
        // Both rows are marked through the views the adapter hands out and deleted with one tap;
        // the opened test is cleared too, so the number label reads - - -.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.selection_erase)).setChecked(true);
        }
        tap(files.findViewById(R.id.bt_delete_selected));
        assertEquals("- - -", text(R.id.lb_test_number));
        tap(main.findViewById(R.id.bt_manager));
        list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void toolbarButtonsReachTheirHelpersForTheSavedTest() {
        run(10);
        tap(main.findViewById(R.id.bt_stop));
        finish();
        tap(main.findViewById(R.id.bt_save));
        // The map button is hidden in this family even when a test is saved.
        assertEquals(View.GONE, main.findViewById(R.id.btn_map).getVisibility());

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
        // A second tap offers to replace the stored fix, showing it
        tap(main.findViewById(R.id.bt_gps));
        Dialog replace = ShadowDialog.getLatestDialog();
        assertEquals("-46.6", ((TextView) replace.findViewById(R.id.longitude)).getText().toString());
        assertEquals("-23.5", ((TextView) replace.findViewById(R.id.latitude)).getText().toString());
    }

    /** Taps start, confirms, and lets the instrument run through the given elapsed seconds (test 7 unless set). */
    private void run(int... elapsed) {
        if (main.findViewById(R.id.bt_start).getVisibility() == View.VISIBLE) {
            tap(main.findViewById(R.id.bt_start));
        }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        Host.run(300);
        // The test number lives in 0x2001 here; run() writes 7 only when a caller has not set one.
        if (instrument.get(0x2001) == 0) {
            instrument.set(0x2001, 7);
        }
        // Status 1 marks the run, and 1000 V and 5e-7 A are held for every sample.
        instrument.set(0x0350, 1);
        instrument.setFloat(0x0356, 1000f);
        instrument.setFloat(0x0358, 5e-7f);
        for (int seconds : elapsed) {
            instrument.set(0x0353, seconds);
            // Resistance grows 1e8 Ω per second: 10 s gives 1e9 Ω, charted as 1.0.
            instrument.setFloat(0x0354, (float) (seconds * 1e8));
            Host.run(600);
        }
    }

    /** The run ends, the object discharges and the instrument flags the capacitance. */
    private void finish() {
        Host.run(300);
        instrument.set(0x0350, 0);
        // With the run flag cleared and the voltage down to 10 V, the screen opens the capacitance
        // dialog.
        instrument.setFloat(0x0356, 10f);
        Host.run(1000);
        assertEquals("Calculating capacitance…", dialogMessage());
        // 1500 in 0x035A, flagged by 0x0010, is shown as 1.50 µF.
        instrument.set(0x035A, 1500);
        instrument.set(0x0350, 0x0010);
        Host.run(1000);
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

    /** What the screen handed the chart: x (ms from the start of the axis) and y of each point. */
    private static String points(ChartFragment chart) {
        XYSeries series = ReflectionHelpers.getField(chart, "mXYSeries");
        // CHART_CORRECTION is subtracted from each x, so points print as whole milliseconds from
        // the axis start, for example 10000.
        long start = ReflectionHelpers.getField(chart, "CHART_CORRECTION");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < series.getItemCount(); i++) {
            text.append(i > 0 ? " " : "").append((long) series.getX(i) - start).append(':')
                    .append(Math.round(series.getY(i) * 100) / 100.0);
        }
        return text.toString();
    }
}
