/*
 * Runs the HP30KV, HP60KV and HP80KV screens of Main under Robolectric against an Instrument whose
 * registers each test sets before and after opening. Tests advance host time with Host.run so the
 * screen polls. They then check the logged frames through sent, along with the views, dialogs,
 * table adapter and pager. The fields instrument, screen and main are shared by the helpers.
 * instrument(...) must build the Instrument before open(model) uses it, and open tears down any
 * earlier screen so one test can open several models in turn.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The HP60KV, HP30KV and HP80KV screens, each opened as the Devices tab opens it and talking to the
 * stand-in instrument. Parameters: manual 30 kV / 5 mA, auto 20 kV / 3 mA / 60 s, test voltage 10 kV.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends CoreTestBase {
    private Instrument instrument;
    private ActivityController<Main> screen;
    private Main main;

    /** A stand-in of the model with its firmware and the test parameters above. */
    private Instrument instrument(String model, int firmware) {
        instrument = new Instrument(model, "123456");
        // Firmware goes in 0x0016, and the tests show its thresholds: an HP60KV below 4 is
        // refused, and firmware 5, 8 and 16 change the pages and the reads made.
        instrument.set(0x0016, firmware);
        instrument.set(0x0352, 100);
        // The tests trace these values to the screen. 0x2010's 300 shows as 30.0 kV and 0x2011's
        // 5000 as 5.00 mA. The setup dialog shows 0x2018's 200 as 20000 V and 0x201A's 60 as
        // 01:00.
        instrument.set(0x2010, 300);
        instrument.set(0x2011, 5000);
        instrument.set(0x2018, 200);
        instrument.set(0x2019, 3000);
        instrument.set(0x201A, 60);
        instrument.set(0x2020, 250);
        instrument.set(0x2021, 2000);
        instrument.set(0x2022, 120);
        instrument.set(0x2028, 150);
        instrument.set(0x2029, 1000);
        instrument.set(0x202A, 30);
        instrument.set(0x202B, 10);
        return instrument;
    }

    /** Opens the model's screen on the stand-in and lets it identify the instrument. */
    private void open(String model) {
        // A previous screen is paused, stopped and destroyed before the host starts again and a
        // new screen opens, so the last test can open four screens. 4000 ms of host time lets the
        // connect sequence finish.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Host.start();
        screen = Host.open(instrument, model, "123456");
        main = screen.get();
        Host.run(4000);
    }

    private void open(String model, int firmware) {
        // A fresh Instrument is built each time, so registers set for one model do not carry over
        // to the next.
        instrument(model, firmware);
        open(model);
    }

    /** The instrument runs a test: test 42 at the given elapsed seconds, 12 kV, 1.2 mA, 5 GOhm. */
    private void running(int status, int elapsed) {
        // 0x0353 is the time a table row carries and 0x035D the one the elapsed label shows, so
        // elapsed 10 gives a row at 00:10 and a label of 00:40. The readings trace as 12000f to
        // 12.0 kV and 0.0012f to 1.200 mA.
        instrument.set(0x035C, 42);
        instrument.set(0x0353, elapsed);
        instrument.set(0x035D, elapsed + 30);
        instrument.setFloat(0x0354, 12000f);
        instrument.setFloat(0x0356, 0.0012f);
        instrument.setFloat(0x0358, 5e9f);
        // The caller's flags are ORed with 0x0002. 6000 ms of host time follows, giving the poll
        // room to pick the values up.
        instrument.set(0x0350, status | 0x0002);
        Host.run(6000);
    }

    /** A test run to its end: passed, the finished dialog closed (firmware below 8 has no discharge). */
    private void finishedTest() {
        running(0, 20);
        // 0x00C0 ends the test. Clicking yes at once depends on the finished dialog's button being
        // enabled straight away.
        instrument.set(0x0350, 0x00C0);
        Host.run(3000);
        click(dialog(), R.id.btn_yes);
    }

    private boolean sent(String hex) {
        // Looks for any frame logged since the last clear that starts with a colon and the given
        // hex. The checksum and line end need not be given, and frame order is not checked.
        for (String frame : instrument.frames()) {
            if (frame.startsWith(":" + hex)) {
                return true;
            }
        }
        return false;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog dialog() {
        // Robolectric's latest dialog. It moves on whenever a click opens a new one, so tests keep
        // earlier dialogs in locals.
        return ShadowDialog.getLatestDialog();
    }

    private void click(int id) {
        // Each click is followed by 100 ms of host time so work the click starts can run before
        // the next check.
        main.findViewById(id).performClick();
        Host.run(100);
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.run(100);
    }

    /** The table page's list: the test's header and one row a kept reading. */
    private TableBaseAdapter table() {
        // Finds the Charts fragment of TABLE type. Its chart layout holds the list as its last
        // child, and that list's adapter is the TableBaseAdapter. Fails the test with an
        // AssertionError when no such page exists.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Charts && ((Charts) fragment).getChartType() == Charts.TABLE) {
                LinearLayout layout = fragment.getView().findViewById(R.id.chart);
                return (TableBaseAdapter) ((ListView) layout.getChildAt(layout.getChildCount() - 1)).getAdapter();
            }
        }
        throw new AssertionError("no table page");
    }

    private View tableHeader() {
        // Renders position 0 into a throwaway LinearLayout. The tests read the header fields
        // (number, result, PI, SVT) from this view.
        return table().getView(0, null, new LinearLayout(main));
    }

    private int pages() {
        // The tests expect 4 pages for an HP60KV with firmware 16 or an HP30KV with 8, and 5 for
        // an HP60KV with 8.
        return ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount();
    }

    @Test
    public void connectReadsTheSetupAndEnablesTheTest() {
        open("HP60KV", 16);

        // Each read must appear somewhere in the log, in any order. The registers then show as
        // Manual, 30.0 kV and 5.00 mA.
        for (String read : new String[]{"010300000001", "010300170001", "010300160001", "010303520001",
                "010320100002", "010320180003", "010320200005", "010320280004", "010320000006"}) {
            assertTrue(read, sent(read));
        }
        assertEquals("Manual", text(R.id.lb_mode));
        assertEquals("30.0 kV", text(R.id.lb_defined_max_voltage));
        assertEquals("5.00 mA", text(R.id.lb_max_current));
        assertTrue(main.findViewById(R.id.bt_start).isEnabled());
        assertTrue(main.findViewById(R.id.bt_setup).isEnabled());
        assertEquals(4, pages());
    }

    @Test
    public void anHp60kvBelowFirmware4IsWarnedAndDisconnected() {
        // With firmware 3, the firmware update message is shown and the screen disconnects before
        // the read that firmware 16 sends during connect.
        open("HP60KV", 3);

        assertEquals(main.getString(R.string.equipment_firmware_update, main.getString(R.string.company)),
                text(dialog(), R.id.message));
        assertFalse(sent("010303520001"));
        assertEquals(main.getString(R.string.disconnected), text(R.id.lb_user_message));
    }

    @Test
    public void aRunningRampTestShowsAndKeepsItsReadings() {
        // 0x2005 is set to 2 before open so the connect reads see it. While running, the screen
        // sends the block read checked below, and the table holds one row at 00:10 with 12.0 kV.
        instrument("HP60KV", 16).set(0x2005, 2);
        open("HP60KV");
        running(0, 10);

        assertTrue(sent("01030350000E"));
        assertEquals("42", text(R.id.lb_test_number));
        assertEquals("12.0 kV", text(R.id.lb_voltage));
        assertEquals("1.200 mA", text(R.id.lb_current));
        assertEquals("00:40", text(R.id.lb_time_elapsed));
        assertEquals(View.GONE, main.findViewById(R.id.bt_start).getVisibility());
        assertEquals(1, table().getCount());
        assertEquals("00:10", table().getItem(0).getTime());
        assertEquals("12.0 kV", table().getItem(0).getVoltage());
    }

    @Test
    public void startIsConfirmedStopWrittenAndTheFinishedTestDischarges() {
        open("HP60KV", 16);
        // bt_start first asks for confirmation, and nothing is written until yes is clicked. Stop
        // then writes its own frame.
        click(R.id.bt_start);
        assertFalse(sent("010604000001"));
        click(dialog(), R.id.btn_yes);
        Host.run(1000);
        assertTrue(sent("010604000001"));
        running(0, 20);
        click(R.id.bt_stop);
        Host.run(1000);
        assertTrue(sent("010604000002"));

        // A potential of 900 at 0x0360 keeps the finished dialog discharging, with yes disabled.
        // Once it drops to 50, the observation reads < 100 V, yes is enabled and the start button
        // is visible again.
        instrument.setFloat(0x0360, 900f);
        instrument.set(0x0350, 0x00C0);
        Host.run(5000);
        Dialog finished = dialog();
        assertEquals("RESULT : Pass", text(finished, R.id.message));
        assertEquals(main.getString(R.string.discharging_potential), text(finished, R.id.dlg_title));
        assertFalse(finished.findViewById(R.id.btn_yes).isEnabled());
        instrument.setFloat(0x0360, 50f);
        Host.run(5000);
        assertEquals("POTENTIAL: < 100 V", text(finished, R.id.observation));
        assertTrue(finished.findViewById(R.id.btn_yes).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_start).getVisibility());
    }

    @Test
    public void anOvercurrentIsReadAgainBeforeTheResultShows() {
        // With firmware 5, status 0x00A0 first shows the wait text and no dialog. The log is then
        // cleared so the check finds the fresh block read, after which the fail dialog gives the
        // overcurrent reason.
        open("HP60KV", 5);
        running(0, 20);
        instrument.set(0x0350, 0x00A0);
        Host.run(1500);
        assertEquals(main.getString(R.string.wait), text(R.id.lb_voltage));
        assertFalse(dialog() != null && dialog().isShowing());
        instrument.frames().clear();
        Host.run(4000);
        assertTrue(sent("01030350000A"));
        assertEquals("RESULT : Fail\r\nREASON : OVERCURRENT", text(dialog(), R.id.message));
    }

    @Test
    public void theManualVoltageIsCheckedAgainstItsRangeThenWritten() {
        open("HP60KV", 16);
        running(0, 20);
        click(R.id.bt_voltage);
        // The picker is kept in a local. 40000 keeps it open, 12050 closes it, and the two frame
        // checks tell the accepted value's write apart from the frame that must not appear.
        Dialog picker = dialog();
        ((EditText) picker.findViewById(R.id.et_number)).setText("40000");
        click(picker, R.id.bt_save);
        assertTrue(picker.isShowing());
        ((EditText) picker.findViewById(R.id.et_number)).setText("12050");
        click(picker, R.id.bt_save);
        Host.run(1000);
        assertFalse(picker.isShowing());
        assertFalse(sent("010604010190"));
        assertTrue(sent("010604010078"));
    }

    @Test
    public void aPiIsReadAfterTenMinutesWhenTheFirmwareShowsOhms() {
        // Firmware 8 with flag 0x0400 at 600 s, ten minutes, makes the screen read the float at
        // 0x035A. 2.5 shows as 2.50 in the header's PI field.
        open("HP60KV", 8);
        instrument.setFloat(0x035A, 2.5f);
        running(0x0400, 600);

        assertTrue(sent("0103035A0002"));
        assertEquals("2.50", text(tableHeader(), R.id.ui_tv_pi));
    }

    @Test
    public void anSvtIsReadWhenTheInstrumentFlagsIt() {
        // 0x2005 is set to 3 before open. Flag 0x0800 during the run makes the screen read the
        // float at 0x0362, shown as 1.25 in the SVT field.
        instrument("HP60KV", 16).set(0x2005, 3);
        open("HP60KV");
        instrument.setFloat(0x0362, 1.25f);
        running(0x0800, 20);

        assertTrue(sent("010303620002"));
        assertEquals("1.25", text(tableHeader(), R.id.ui_tv_svt));
    }

    @Test
    public void theTestSetupWritesTheModeAndItsParameters() {
        open("HP60KV", 16);
        click(R.id.bt_setup);
        Dialog setup = dialog();
        ((Spinner) setup.findViewById(R.id.spMode)).setSelection(1);
        Host.run(200);
        assertEquals("20000 V", text(setup, R.id.tvManualVoltage));
        assertEquals("01:00", text(setup, R.id.tv_timer));
        // The nested picker takes 25000 V, and saving writes the mode and the auto parameters.
        // 0x2018 then holds 250, shown as 25.0 kV, so the register keeps volts divided by 100,
        // like 300 for 30.0 kV.
        click(setup, R.id.bt_set_voltage);
        ((EditText) dialog().findViewById(R.id.et_number)).setText("25000");
        click(dialog(), R.id.bt_save);
        click(setup, R.id.buttonSave);
        Host.run(3000);

        assertTrue(sent("010620050001"));
        assertTrue(sent("0110201800030600FA0BB8003C"));
        assertEquals(1, instrument.get(0x2005));
        assertEquals(250, instrument.get(0x2018));
        assertEquals("Auto", text(R.id.lb_mode));
        assertEquals("25.0 kV", text(R.id.lb_defined_max_voltage));
        assertEquals("01:00", text(R.id.lb_timer));
    }

    @Test
    public void aFinishedTestIsSavedListedOpenedExportedAndDeleted() throws InterruptedException {
        // External storage is mounted for the save. Firmware 5 lets finishedTest close the result
        // dialog at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("HP60KV", 5);
        finishedTest();
        click(R.id.bt_save);
        // Saving disables the save button. The manager lists the test with its number padded to
        // five digits, 00042.
        assertFalse(main.findViewById(R.id.bt_save).isEnabled());

        click(R.id.bt_manager);
        Dialog files = dialog();
        ListView list = files.findViewById(R.id.list_savedfiles);
        assertEquals(1, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().startsWith(main.getString(R.string.test_number) + " 00042 - "));
        click(files, R.id.bt_close);
        assertEquals(0, table().getCount());

        files = dialog();
        list = files.findViewById(R.id.list_savedfiles);
        // The item is clicked and marked checked before open. Opening restores the one reading and
        // the header with number 42 and a pass.
        list.performItemClick(null, 0, 0);
        list.setItemChecked(0, true);
        click(files, R.id.bt_open);
        assertEquals(1, table().getCount());
        assertEquals("12.0 kV", table().getItem(0).getVoltage());
        assertEquals("42", text(tableHeader(), R.id.tv_number));
        assertEquals(main.getString(R.string.pass), text(tableHeader(), R.id.tv_test_result));

        click(R.id.bt_manager);
        click(dialog(), R.id.bt_export);
        // the export's own thread draws the chart images, then writes the report beside them
        FilenameFilter pdf = (dir, name) -> name.endsWith(".pdf");
        // Waits up to 100 rounds of 50 ms real sleep plus 50 ms host time for a .pdf to appear.
        // The export runs on its own thread, so host time alone does not finish it.
        for (int wait = 0; wait < 100 && main.getCacheDir().list(pdf).length == 0; wait++) {
            Thread.sleep(50);
            Host.run(50);
        }
        assertTrue(new File(main.getCacheDir(), "voltage.png").exists());
        assertTrue(new File(main.getCacheDir(), "current.png").exists());
        assertEquals(1, main.getCacheDir().list(pdf).length);

        click(R.id.bt_manager);
        files = dialog();
        click(files, R.id.bt_delete);
        click(dialog(), R.id.btn_yes);
        assertEquals(0, ((ListView) dialog().findViewById(R.id.list_savedfiles)).getCount());
    }

    @Test
    public void generalSettingsAreReadSavedAndTheMemoryErased() {
        // 0x0200 at 4096 shows as 50 %. The clock value 1700000000 goes in as its high 16 bits at
        // 0x0018, with the whole number passed for 0x0019.
        instrument("HP60KV", 16).set(0x0200, 4096);
        instrument.set(0x2000, 1 << 3);     // 12-hour time
        instrument.set(0x0018, 1700000000 >> 16);
        instrument.set(0x0019, 1700000000);
        open("HP60KV");
        instrument.frames().clear();
        shadowOf(main).clickMenuItem(R.id.options);
        // Opening the options sends the three reads checked below, then shows the date and the
        // memory level.
        Host.run(3000);
        Dialog general = dialog();
        assertTrue(sent("010300180002") && sent("010302000001") && sent("010320000006"));
        assertEquals("14/11/2023", text(general, R.id.device_date));
        assertEquals("50 %", text(general, R.id.device_memory));

        // Erasing writes the memory register to zero. The level then reads 100%, without the space
        // the 50 % reading has.
        click(general, R.id.button_memory);
        click(dialog(), R.id.btn_yes);
        Host.run(2000);
        assertTrue(sent("010602000000"));
        assertEquals("100%", text(general, R.id.device_memory));

        // a new day keeps the instrument's time of day, 22:13 (shown in 12-hour form as 10:13)
        assertEquals("10:13", text(general, R.id.device_time));
        // DatePicker months are zero-based. Saving keeps the time of day, so the seconds written
        // hold 19724 whole days and 1333 minutes (22 × 60 + 13) into the day.
        click(general, R.id.button_date);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(2024, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        ((Spinner) general.findViewById(R.id.spinnerDateFormat)).setSelection(1);
        click(general, R.id.buttonSave);
        Host.run(2000);
        long written = (long) instrument.get(0x0018) << 16 | instrument.get(0x0019);
        assertEquals(19724, written / 86400);
        assertEquals(22 * 60 + 13, written % 86400 / 60);
        assertTrue(sent("011020000002"));
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(3000);
        assertEquals(1, ((Spinner) general.findViewById(R.id.spinnerDateFormat)).getSelectedItemPosition());
    }

    @Test
    public void aConfigurationChangedOnTheInstrumentIsClearedAndReadAgain() {
        open("HP60KV", 16);
        instrument.frames().clear();
        // A changed 0x2010 with status 0x1000 makes the screen clear the status, so 0x0350 reads 0
        // afterwards. It then reads the setup again, so 400 shows as 40.0 kV.
        instrument.set(0x2010, 400);
        instrument.set(0x0350, 0x1000);
        Host.run(6000);

        assertTrue(sent("010603500000"));
        assertEquals(0, instrument.get(0x0350));
        assertTrue(sent("010320100002") && sent("010320000006"));
        assertEquals("40.0 kV", text(R.id.lb_defined_max_voltage));
    }

    @Test
    public void anInstrumentThatStopsAnsweringMidTestIsReportedAndFollowedAgain() {
        open("HP60KV", 16);
        running(0, 20);
        // 6000 ms of silence mid-test brings the not-responding message. Once the Instrument
        // answers again, the new 25 s and 15000 V add a second table row and show as 15.0 kV.
        instrument.setSilent(true);
        Host.run(6000);
        assertEquals(main.getString(R.string.not_responding, "HP60KV"), text(R.id.lb_user_message));

        instrument.set(0x0353, 25);
        instrument.setFloat(0x0354, 15000f);
        instrument.setSilent(false);
        Host.run(3000);
        assertEquals("15.0 kV", text(R.id.lb_voltage));
        assertEquals(2, table().getCount());
    }

    @Test
    public void theToolbarButtonsReachTheirHelpers() {
        open("HP60KV", 5);
        finishedTest();
        click(R.id.bt_save);
        // After a saved test, record opens a dialog with a chronometer and picture one with a
        // texture view. The map button opens no alert while no location is known.
        click(R.id.bt_record);
        assertNotNull(dialog().findViewById(R.id.chrono));
        click(R.id.bt_picture);
        assertNotNull(dialog().findViewById(R.id.texture));
        click(R.id.btn_map);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.bt_gps);
        // One location is simulated after bt_gps. 500 ms of host time lets the screen take it
        // before the map is asked for again.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.15);
        fix.setLongitude(-8.61);
        fix.setAccuracy(5f);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.run(500);
        click(R.id.btn_map);
        // no Play Services under the host: the map helper answers with their error dialog
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachModelsOwnFirmwareThresholdsDecide() {
        // With firmware 8, an HP30KV has 4 pages and hides the resistance label, while an HP60KV
        // has 5.
        open("HP30KV", 8);
        assertEquals(4, pages());
        assertEquals(View.GONE, main.findViewById(R.id.lb_resistance).getVisibility());
        open("HP60KV", 8);
        assertEquals(5, pages());

        // After a finished test, an HP80KV with firmware 5 reads 0x0360 and an HP60KV with the
        // same firmware does not. Each open builds a fresh Instrument, so the log checked belongs
        // to that model alone.
        open("HP80KV", 5);
        running(0, 20);
        instrument.set(0x0350, 0x00C0);
        Host.run(5000);
        assertTrue(sent("010303600002"));
        open("HP60KV", 5);
        running(0, 20);
        instrument.set(0x0350, 0x00C0);
        Host.run(5000);
        assertFalse(sent("010303600002"));
    }
}
