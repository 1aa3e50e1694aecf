package com.soldarix.bluelogg.devices.DT70KV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportItem;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The DT70KV screen's jobs, run as a user runs them: Main opened with the Devices tab's extras and
 * connected to the stand-in instrument, which holds glove mode (IEC, class 1, 20 µA, 180 s) and
 * sleeve parameters (ASTM D1051, class 0, no limit, 60 s).
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends CoreTestBase {
    private static final String DB = "DT70KV_123456_REGISTERS.db";
    private Instrument instrument;
    private ActivityController<Main> screen;
    private Main main;

    @Before
    public void open() {
        Host.start();
        instrument = new Instrument("DT70KV", "123456");
        // From 0x2010: glove standard 0, class value 2, limit 20 and time 180, which the screen
        // shows as Class 1, 20 µA and 03:00.
        setRegisters(8208, 0, 2, 20, 180);
        // From 0x2014: the same four sleeve values, with class value 1 and limit 0.
        setRegisters(8212, 1, 1, 0, 60);
        // Register 0x0200 feeds the memory figure, shown as 75 % on the options page.
        instrument.set(0x0200, 2048);
        screen = Host.open(instrument, "DT70KV", "123456");
        main = screen.get();
        // Waiting for the limit as well as Ready means the glove parameters are on screen before
        // any test begins.
        await(() -> text(R.id.lb_user_message).equals("Ready") && text(R.id.lb_max_current).equals("20 µA"));
    }

    @Test
    public void connectReadsIdentityModeAndParameters() {
        await(() -> sent("010320140004"));
        // memory map, firmware, hardware, mode, glove and (firmware >= 5) sleeve parameters
        for (String read : new String[]{"010300000001", "010300160001", "010300170001", "010320050001",
                "010320100004", "010320140004"}) {
            assertTrue(read, sent(read));
        }
        assertEquals("Glove", text(R.id.lb_mode));
        assertEquals("IEC 60903:2014 (an. E)", text(R.id.lb_standard));
        assertEquals("Class 1", text(R.id.lb_glove_class));
        assertEquals("40.0 kV", text(R.id.lb_max_voltage));
        assertEquals("03:00", text(R.id.lb_timer));
        assertEquals("v1.1.16", text(R.id.lb_firmware));
        assertTrue(main.findViewById(R.id.bt_start).isEnabled());
    }

    @Test
    public void firmwareBeforeSleeveSupportReadsGloveOnly() {
        screen.pause().stop().destroy();
        Instrument old = new Instrument("DT70KV", "654321");
        // Firmware register 0x0016 is set to 4, below the 5 that sleeve support needs.
        old.set(0x0016, 4);
        // Only the glove time (8211) is set, to 60 s; the other glove registers are left unset and
        // the limit shows as dashes.
        old.set(8211, 60);
        main = Host.open(old, "DT70KV", "654321").get();
        instrument = old;
        await(() -> text(R.id.lb_timer).equals("01:00"));
        assertTrue(sent("010320100004"));
        assertFalse(sent("010320140004"));
        assertEquals("- - -", text(R.id.lb_max_current));
        click(main, R.id.bt_setup);
        assertEquals(View.GONE, dialog().findViewById(R.id.ui_lyt_mode).getVisibility());
    }

    @Test
    public void liveReadingsFlagsAndRampWhileATestRuns() {
        // Ramp word 1, elapsed 5 s, test 7, 5000 V and 2.5 µA; 5000 V shows as 5.00 kV and 2.5 µA
        // as 2 µA.
        status(2, 1, 5, 7, 5000f, 2.5e-6f);
        await(() -> text(R.id.lb_voltage).equals("5.00 kV"));
        assertEquals("2 µA", text(R.id.lb_current));
        // 750 µA is above the 500 µA display range, so it shows as > 500 µA.
        status(2, 1, 5, 7, 5000f, 7.5e-4f);
        await(() -> text(R.id.lb_current).equals("> 500 µA"));
        status(2, 1, 5, 7, 5000f, 2.5e-6f);
        await(() -> text(R.id.lb_current).equals("2 µA"));
        assertEquals("00:05", text(R.id.lb_time_elapsed));
        // Ramp time left is the 180 s timer less 5 s elapsed, 175 s, shown as 02:55.
        assertEquals("02:55", text(R.id.lb_time_ramp));
        assertEquals("7", text(R.id.lb_test_number));
        assertEquals("Test running", text(R.id.lb_user_message));
        assertTrue(shown(R.id.ic_ramp_up));
        // While a test runs, the app reads 12 registers from 0x0350 and one from 0x0353.
        assertTrue(sent("01030350000C") && sent("010303530001"));
        // generation lock, emergency stop, spark and overcurrent while the ramp holds
        status(2 | 4 | 8 | 16 | 32, 2, 10, 7, 12000f, 2.5e-6f);
        await(() -> shown(R.id.result_spark));
        assertTrue(shown(R.id.result_lock) && shown(R.id.result_emergency) && shown(R.id.result_overcurrent));
        assertTrue(shown(R.id.ic_ramp_fix) && !shown(R.id.ic_ramp_up));
        // Readings have three significant digits: 5000 V gives 5.00 kV and 12000 V gives 12.0 kV.
        assertEquals("12.0 kV", text(R.id.lb_voltage));
    }

    @Test
    public void remoteLockAndInternalErrorHoldStartBack() {
        // Bit 13 of status word 848 (0x0350) brings up the remote-lock dialog and disables Start.
        instrument.set(848, 1 << 13);
        await(() -> dialog() != null && dialog().isShowing());
        assertEquals("Remote control locked", ((TextView) dialog().findViewById(R.id.dlg_title)).getText().toString());
        assertFalse(main.findViewById(R.id.bt_start).isEnabled());
        click(dialog(), R.id.btn_yes);
        instrument.set(848, 0);
        await(() -> main.findViewById(R.id.bt_start).isEnabled());
        // Bit 6 of the second status word, 849, disables Start again and shows a dialog.
        instrument.set(849, 1 << 6);
        await(() -> !main.findViewById(R.id.bt_start).isEnabled());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void startStopFinishedDialogDischargeAndSerialDialogs() {
        click(main, R.id.bt_start);
        assertEquals("Test starting", ((TextView) dialog().findViewById(R.id.dlg_title)).getText().toString());
        click(dialog(), R.id.btn_yes);
        // Yes writes 1 to register 0x0400 with function 06.
        await(() -> sent("010604000001"));
        // Status word 1 marks a running test, which swaps Start for Stop.
        instrument.set(848, 1);
        await(() -> shown(R.id.bt_stop));
        status(2, 1, 5, 7, 5000f, 2.5e-6f);
        await(() -> text(R.id.lb_voltage).equals("5.00 kV"));
        click(main, R.id.bt_stop);
        await(() -> sent("010604000002"));
        // 860 (0x035C) holds the discharge voltage as a float, read as two registers.
        instrument.setFloat(860, 5000f);
        // Status 64 ends the test; after a Stop the result reads Aborted.
        instrument.set(848, 64);
        await(() -> dialog().findViewById(R.id.observation) != null);
        Dialog finished = dialog();
        assertEquals("RESULT : Aborted", ((TextView) finished.findViewById(R.id.message)).getText().toString());
        assertFalse(finished.findViewById(R.id.btn_yes).isEnabled());
        // the discharge voltage is polled until it is 100 V or less
        await(() -> ((TextView) finished.findViewById(R.id.observation)).getText().toString().equals("POTENTIAL: 5.00 kV"));
        assertFalse(finished.findViewById(R.id.btn_yes).isEnabled());
        instrument.setFloat(860, 50f);
        // At 50 V the 100 V threshold is met, and the dialog can be closed.
        await(() -> finished.findViewById(R.id.btn_yes).isEnabled());
        assertEquals("POTENTIAL: < 100 V", ((TextView) finished.findViewById(R.id.observation)).getText().toString());
        assertTrue(sent("0103035C0002"));
        click(finished, R.id.btn_yes);
        // Closing the result opens the serial dialog, and G-1 names the record.
        type("G-1");
        // Start on a saved record offers to replace it or to start a new one with its own serial
        click(main, R.id.bt_start);
        assertTrue(((TextView) dialog().findViewById(R.id.message)).getText().toString().contains("glove G-1"));
        // No keeps the G-1 record and asks for the serial of a new one.
        click(dialog(), R.id.btn_no);
        type("G-2");
        assertEquals("Test starting", ((TextView) dialog().findViewById(R.id.dlg_title)).getText().toString());
        // Cleared so the next sent() sees only the frames of this second start.
        instrument.frames().clear();
        click(dialog(), R.id.btn_yes);
        await(() -> sent("010604000001"));
        assertEquals(2, rows("SELECT * FROM FILE_LIST WHERE GLOVE_SERIAL IN (?, ?)", "G-1", "G-2"));
    }

    @Test
    public void finishedTestIsSavedWithItsGloveSerial() {
        // Test 7 passes with two readings and a 50 V discharge.
        runTest(7);
        click(dialog(), R.id.btn_yes);
        Dialog serial = dialog();
        click(serial, R.id.ui_btn_yes);
        // Yes with an empty field leaves the serial dialog open and saves nothing.
        assertTrue("an empty serial is not saved", serial.isShowing());
        type("G-77");
        long id;
        // FILE_LIST holds one row per record; FILE_ID names that record's own table, ID<id>.
        try (SQLiteDatabase db = database(); Cursor c = db.rawQuery("SELECT FILE_ID, GLOVE_SERIAL, TEST_NUMBER FROM FILE_LIST", null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            assertEquals("G-77", c.getString(1));
            assertEquals(7, c.getInt(2));
            assertEquals(1, c.getCount());
        }
        assertEquals("G-77", value(id, "GLOVE_SERIAL"));
        // The per-record table stores each value as text in COL_A, keyed by DESCRIPTION.
        assertEquals("12", value(id, "RESULT"));
        assertEquals("0", value(id, "STANDARD_ID"));
        // GLOVE_CLASS keeps the register value 2 set in open(), not the displayed class number.
        assertEquals("2", value(id, "GLOVE_CLASS"));
        // One MEASURE row for each of the two readings pass() sent.
        assertEquals(2, rows("SELECT * FROM ID" + id + " WHERE DESCRIPTION = ?", "MEASURE"));
        assertFalse(main.findViewById(R.id.bt_save).isEnabled());
        // Replace drops the stored test and keeps the serial on a new empty record
        click(main, R.id.bt_start);
        click(dialog(), R.id.btn_yes);
        // Replace drops the ID<id> table itself, so sqlite_master no longer lists it.
        assertEquals(0, rows("SELECT name FROM sqlite_master WHERE name = ?", "ID" + id));
        assertEquals(1, rows("SELECT * FROM FILE_LIST WHERE GLOVE_SERIAL = ? AND FILE_ID <> ?", "G-77", "" + id));
        assertEquals("Test starting", ((TextView) dialog().findViewById(R.id.dlg_title)).getText().toString());
    }

    @Test
    public void aNewRecordSavedBeforeItHasADateStoresDateZero() {
        // the record New makes, saved as a test that finished before its first reading saves it
        com.soldarix.modbus.DT70KV.TestData record = new com.soldarix.modbus.DT70KV.TestData(null, "DT70KV", "123456");
        record.setGloveSerial("G-78");
        record.isIncomplete(true);
        Database database = new Database(main, "DT70KV", "123456", DB);
        database.addNewTable(record);
        database.save(record);
        // With no date ever set, the DATE row holds 0.
        assertEquals("0", value(record.getID(), "DATE"));
        assertEquals(1, rows("SELECT * FROM FILE_LIST WHERE GLOVE_SERIAL = ?", "G-78"));
    }

    @Test
    public void savedTestsPageOpensAddsAndDeletesRecords() {
        runTest(7);
        click(dialog(), R.id.btn_yes);
        type("G-77");
        click(main, R.id.bt_manager);
        Dialog page = dialog();
        ListView list = page.findViewById(R.id.list_savedfiles);
        // The finished and saved G-77 test is the only record.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("G-77", ((FileDetails) list.getAdapter().getItem(0)).GLOVE_SERIAL);
        assertTrue(page.findViewById(R.id.bt_close).isEnabled());
        click(page, R.id.bt_close);
        assertFalse(main.findViewById(R.id.bt_picture).isEnabled());
        // Clicking the row loads that record, and the page closes after a short run.
        list.performItemClick(null, 0, 0);
        Host.run(200);
        assertFalse(page.isShowing());
        // header and the two stored readings
        assertEquals(3, table().getCount());
        assertTrue(main.findViewById(R.id.bt_picture).isEnabled() && main.findViewById(R.id.bt_gps).isEnabled());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The voltage chart's first child is visible once a record with readings is loaded.
            if (f instanceof Charts && ((Charts) f).getChartType() == Charts.VOLTAGE_CHART) {
                ViewGroup chart = f.getView().findViewById(R.id.chart);
                assertEquals(View.VISIBLE, chart.getChildAt(0).getVisibility());
            }
        }
        click(main, R.id.bt_manager);
        // New asks for a serial straight away, and saving it closes the page.
        click(page, R.id.bt_new);
        type("G-78");
        assertFalse(page.isShowing());
        click(main, R.id.bt_manager);
        // the new record has no date yet and is listed first
        assertEquals(2, list.getAdapter().getCount());
        // A long click starts selection: Delete is enabled and New is disabled.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(page.findViewById(R.id.bt_delete).isEnabled() && !page.findViewById(R.id.bt_new).isEnabled());
        click(page, R.id.bt_delete);
        // Confirming removes the undated G-78 record at the top, leaving G-77.
        click(dialog(), R.id.btn_yes);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("G-77", ((FileDetails) list.getAdapter().getItem(0)).GLOVE_SERIAL);
        assertEquals(1, rows("SELECT * FROM FILE_LIST"));
    }

    @Test
    public void pdfExportAndReportsList() throws Exception {
        runTest(7);
        click(dialog(), R.id.btn_yes);
        type("G-77");
        click(main, R.id.bt_start);
        click(dialog(), R.id.btn_no);
        type("G-78");
        click(dialog(), R.id.btn_yes);
        pass(8);
        click(dialog(), R.id.btn_yes);
        click(main, R.id.bt_manager);
        Dialog page = dialog();
        ListView list = page.findViewById(R.id.list_savedfiles);
        // the open record (G-78) stays checked: two records, one page each, named after the day
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(page, R.id.bt_export);
        String name = ((TextView) dialog().findViewById(R.id.ui_edt_name)).getText().toString();
        // A report of several records is named after the model and the day.
        assertEquals("DT70KV_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_report.pdf", name);
        click(dialog(), R.id.btn_export);
        // Reports are written under the app's files folder, in DEVICES/reports.
        File reports = new File(main.getFilesDir(), "DEVICES/reports");
        String pdf = pdf(new File(reports, name));
        // /Count 2 is the page count in the PDF page tree; 612 × 792 points is a US Letter page.
        assertTrue(pdf.contains("/Count 2 ") && pdf.contains("/MediaBox [0 0 612 792]"));
        // One click in selection mode leaves a single record checked, and a single record names
        // the report after its serial.
        list.performItemClick(null, 1, 1);
        click(page, R.id.bt_export);
        assertEquals("DT70KV_G-77_report.pdf", ((TextView) dialog().findViewById(R.id.ui_edt_name)).getText().toString());
        click(dialog(), R.id.btn_export);
        pdf = pdf(new File(reports, "DT70KV_G-77_report.pdf"));
        assertTrue(pdf.contains("/Count 1 "));
        // the reports list: rename, share, delete
        click(page, R.id.bt_manage_reports);
        Dialog manager = dialog();
        ListView files = manager.findViewById(R.id.ui_ltw_reports);
        assertEquals(2, files.getAdapter().getCount());
        // The order of the reports list is not assumed; the index of the single-record report is
        // found by its file.
        int single = new File(reports, "DT70KV_G-77_report.pdf").equals(((ReportItem) files.getAdapter().getItem(0)).getFile()) ? 0 : 1;
        // Selecting it and renaming it to glove gives glove.pdf in the same folder.
        files.getOnItemLongClickListener().onItemLongClick(files, null, single, single);
        click(manager, R.id.ui_btn_rename);
        ((EditText) dialog().findViewById(R.id.ui_edt_field)).setText("glove");
        click(dialog(), R.id.ui_btn_yes);
        assertTrue(new File(reports, "glove.pdf").exists());
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        click(manager, R.id.ui_btn_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Share sends the selected reports in one ACTION_SEND_MULTIPLE intent, and one report is
        // selected here.
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        click(manager, R.id.ui_btn_delete);
        click(dialog(), R.id.btn_yes);
        assertEquals(1, files.getAdapter().getCount());
        // Delete removes the file on disk as well as the list row.
        assertEquals(1, reports.list().length);
    }

    @Test
    public void testSetupWritesModeAndParametersAndReadsThemBack() {
        click(main, R.id.bt_setup);
        Dialog setup = dialog();
        ((Spinner) setup.findViewById(R.id.ui_spr_glove_class)).setSelection(3);
        click(setup, R.id.ui_btn_glove_max_amp);
        Dialog number = dialog();
        ((EditText) number.findViewById(R.id.et_number)).setText("600");
        click(number, R.id.bt_save);
        assertTrue("a limit above 500 µA is refused", number.isShowing());
        ((EditText) number.findViewById(R.id.et_number)).setText("37");
        click(number, R.id.bt_save);
        click(setup, R.id.buttonSave);
        await(() -> text(R.id.lb_max_current).equals("35 µA"));
        // Mode 0 goes to 0x2005 first, then one function 16 write of four registers at 0x2010:
        // standard 0, class 3, limit 0x0023 = 35 and time 0x00B4 = 180.
        assertTrue(sent("010620050000") && sent("0110201000040800000003002300B4"));
        assertEquals("Class 2", text(R.id.lb_glove_class));
        // Class 2 raises the shown maximum from 40.0 kV to 50.0 kV.
        assertEquals("50.0 kV", text(R.id.lb_max_voltage));
        // sleeve mode: class positions are stored from 1
        click(main, R.id.bt_setup);
        ((Spinner) setup.findViewById(R.id.ui_spn_mode)).setSelection(1);
        // A short run lets the mode change take effect before the sleeve class is picked.
        Host.run(100);
        ((Spinner) setup.findViewById(R.id.ui_spr_sleeve_class)).setSelection(2);
        click(setup, R.id.buttonSave);
        await(() -> text(R.id.lb_standard).equals("ASTM D1051-23"));
        assertEquals("Sleeve", text(R.id.lb_mode));
        assertEquals(1, instrument.get(0x2005));
        // Sleeve class position 2 is stored as 3, one more than the position.
        assertEquals(3, instrument.get(8213));
        assertEquals("Class 2", text(R.id.lb_glove_class));
        await(() -> text(R.id.lb_user_message).equals("Ready"));
    }

    @Test
    public void generalSettingsReadSaveAndEraseMemory() {
        // 2023-11-14 22:13:20, month first, 12 hours (format bits 1 and 3), language 1
        setRegisters(0x0018, 0x6553, 0xF100);
        setRegisters(8192, 0b1010, 1);
        shadowOf(main).clickMenuItem(R.id.options);
        await(() -> dialog() != null && dialog().findViewById(R.id.txw_device_memory) != null && dialog().isShowing());
        Dialog page = dialog();
        // Opening the options reads the instrument time (two registers at 0x0018), the memory
        // (0x0200) and the settings (two registers at 0x2000).
        assertTrue(sent("010300180002") && sent("010302000001") && sent("010320000002"));
        assertEquals("75 %", ((TextView) page.findViewById(R.id.txw_device_memory)).getText().toString());
        // 22:13 in 12-hour form is 10:13.
        assertEquals("10:13", ((TextView) page.findViewById(R.id.txw_device_time)).getText().toString());
        assertEquals(1, ((Spinner) page.findViewById(R.id.spn_date_format)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) page.findViewById(R.id.spn_time_format)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) page.findViewById(R.id.spn_lang)).getSelectedItemPosition());
        click(page, R.id.btn_memory);
        click(dialog(), R.id.btn_yes);
        await(() -> ((TextView) page.findViewById(R.id.txw_device_memory)).getText().toString().equals("100 %"));
        // Erasing writes 0 to 0x0200, after which memory shows 100 %.
        assertTrue(sent("010602000000"));
        // a new day keeps the instrument's time of day
        click(page, R.id.btn_date);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePickerDialog months start at 0, so 0 is January.
        picker.updateDate(2024, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        ((Spinner) page.findViewById(R.id.spn_date_format)).setSelection(0);
        ((Spinner) page.findViewById(R.id.spn_time_format)).setSelection(0);
        ((Spinner) page.findViewById(R.id.spn_lang)).setSelection(2);
        click(page, R.id.btn_save);
        // Language position 2 is written to 8193 as 2, and the format bits go to 8192 as 0.
        await(() -> instrument.get(8193) == 2);
        assertEquals(0, instrument.get(8192));
        // The time is a count of seconds held in two registers, with the high word at 0x0018.
        long written = (long) instrument.get(0x0018) << 16 | instrument.get(0x0019);
        // Whole days since the epoch: 19724 is the picked day.
        assertEquals(19724, written / 86400);
        // Minute of the day: 22 × 60 + 13 = 1333, the instrument's original time of day.
        assertEquals(22 * 60 + 13, written % 86400 / 60);
        await(() -> text(R.id.lb_user_message).equals("Ready"));
    }

    @Test
    public void configurationChangedOnTheInstrumentIsClearedAndReread() {
        // The glove parameters are now standard 1 and class value 3.
        setRegisters(8208, 1, 3, 0, 180);
        // Bit 12 of 848 reports a configuration change made on the instrument.
        instrument.set(848, 1 << 12);
        await(() -> text(R.id.lb_standard).equals("ASTM D120-22"));
        // The app clears the status word by writing 0 to 0x0350, then rereads the mode and
        // parameters.
        assertTrue(sent("010603500000"));
        assertEquals(0, instrument.get(848));
        assertEquals("Class 2", text(R.id.lb_glove_class));
        assertTrue(sent("010320050001") && sent("010320140004"));
    }

    @Test
    public void instrumentThatStopsAnsweringMidTest() {
        status(2, 1, 5, 7, 5000f, 2.5e-6f);
        await(() -> text(R.id.lb_voltage).equals("5.00 kV"));
        instrument.setSilent(true);
        await(() -> text(R.id.lb_user_message).equals("DT70KV is not responding"));
        // The reading changes while the instrument is silent, so the first reply after it resumes
        // carries 9000 V.
        status(2, 2, 10, 7, 9000f, 2.5e-6f);
        instrument.setSilent(false);
        await(() -> text(R.id.lb_voltage).equals("9.00 kV"));
        assertEquals("Test running", text(R.id.lb_user_message));
        assertTrue(shown(R.id.bt_stop));
    }

    @Test
    public void toolbarButtonsReachTheirHelpers() {
        runTest(7);
        click(dialog(), R.id.btn_yes);
        type("G-77");
        click(main, R.id.bt_manager);
        ((ListView) dialog().findViewById(R.id.list_savedfiles)).performItemClick(null, 0, 0);
        click(main, R.id.bt_record);
        assertTrue(dialog().findViewById(R.id.chrono) != null && dialog().isShowing());
        click(main, R.id.bt_picture);
        assertTrue(dialog().findViewById(R.id.texture) != null);
        // a GPS fix goes into the open record, and the map then has a place to show
        click(main, R.id.bt_gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7);
        fix.setAccuracy(5);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.run(200);
        try (SQLiteDatabase db = database(); Cursor c = db.rawQuery("SELECT FILE_ID FROM FILE_LIST", null)) {
            assertTrue(c.moveToFirst());
            // The latitude is stored as the text 38.7 in the open record's table, under
            // GPS_LATITUDE.
            assertEquals(1, rows("SELECT * FROM ID" + c.getLong(0) + " WHERE DESCRIPTION = ? AND COL_A = ?", "GPS_LATITUDE", "38.7"));
        }
        click(main, R.id.btn_map);
        // the host has no Play services: the map helper says so
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));
    }

    // --- the user's and the instrument's side

    /**
     * A test started from the Start button that passes with two stored readings and discharges.
     */
    private void runTest(int number) {
        // Start, confirm, wait for the start write (1 to 0x0400), then play the instrument's part.
        click(main, R.id.bt_start);
        click(dialog(), R.id.btn_yes);
        await(() -> sent("010604000001"));
        pass(number);
    }

    /**
     * The instrument's side of a started test.
     */
    private void pass(int number) {
        instrument.frames().clear();
        instrument.set(848, 1);
        await(() -> shown(R.id.bt_stop));
        status(2, 1, 5, number, 5000f, 2.5e-6f);
        await(() -> text(R.id.lb_voltage).equals("5.00 kV"));
        // A second reading at the hold stage (ramp word 2), at 10 kV and 3 µA, so two readings are
        // stored.
        status(2, 2, 10, number, 10000f, 3e-6f);
        await(() -> text(R.id.lb_voltage).equals("10.0 kV"));
        // 50 V is under the 100 V discharge limit, so Yes in the result dialog becomes enabled.
        instrument.setFloat(860, 50f);
        // 0xC0 sets bit 6, the end-of-test bit seen in the Stop case, together with bit 7.
        instrument.set(848, 0xC0);
        instrument.set(849, 4);
        // Waits until the result dialog is up and the discharge check has enabled Yes.
        await(() -> dialog().findViewById(R.id.observation) != null && dialog().findViewById(R.id.btn_yes).isEnabled());
    }

    /**
     * Writes one full reading: the ramp word at 849, elapsed time at 850, the test number at 851,
     * at 852 and 853 a time whose low word adds the number, elapsed time again at 854, then floats
     * at 856 (volts) and 858 (amps), and the status word 848 last, after the values it goes with.
     */
    private void status(int one, int two, int elapsed, int number, float volts, float amps) {
        instrument.set(849, two);
        setRegisters(850, elapsed, number, 0x6553, 0xF100 + number, elapsed);
        instrument.setFloat(856, volts);
        instrument.setFloat(858, amps);
        instrument.set(848, one);
    }

    private void setRegisters(int first, int... values) {
        for (int i = 0; i < values.length; i++) {
            instrument.set(first + i, values[i]);
        }
    }

    /**
     * Types into the serial dialog on top and saves.
     */
    private void type(String serial) {
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.ui_edt_field)).setText(serial);
        click(input, R.id.ui_btn_yes);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Each click is followed by 100 ms of Host time, so posted work runs and new dialogs
        // appear.
        Host.run(100);
    }

    private static void click(Main main, int id) {
        main.findViewById(id).performClick();
        Host.run(100);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString().trim();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Whether the app wrote a frame starting with these hex digits.
     */
    private boolean sent(String hex) {
        // Iterates a copy, so frames added while it looks cannot disturb the loop; each recorded
        // frame is unwrapped with MUtils.removeFrame before the prefix test.
        for (String frame : new ArrayList<>(instrument.frames())) {
            if (MUtils.removeFrame(frame).startsWith(hex)) {
                return true;
            }
        }
        return false;
    }

    private static void await(BooleanSupplier condition) {
        // Up to 200 steps of 100 ms, 20 s of Host time, stopping as soon as the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Host.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private TableBaseAdapter table() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Charts && ((Charts) f).getChartType() == Charts.TABLE) {
                // The table page's chart view holds a ListView whose adapter is the table.
                ViewGroup chart = f.getView().findViewById(R.id.chart);
                return (TableBaseAdapter) ((ListView) chart.getChildAt(0)).getAdapter();
            }
        }
        throw new AssertionError("no table page");
    }

    /**
     * The report once the export's worker thread has written it.
     */
    private static String pdf(File file) throws Exception {
        // Waits up to 400 rounds of 50 ms Host time plus 50 ms of real sleep, since the report is
        // written on another thread.
        for (int i = 0; i < 400 && file.length() == 0; i++) {
            Host.run(50);
            Thread.sleep(50);
        }
        Host.run(200);
        // ISO-8859-1 maps each byte to one char, so binary content cannot break the text being
        // searched.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private SQLiteDatabase database() {
        return SQLiteDatabase.openDatabase(main.getDatabasePath(DB).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private int rows(String query, String... args) {
        try (SQLiteDatabase db = database(); Cursor c = db.rawQuery(query, args)) {
            return c.getCount();
        }
    }

    private String value(long id, String key) {
        // Each record's ID<id> table holds key rows: DESCRIPTION is the key and COL_A its value.
        try (SQLiteDatabase db = database();
             Cursor c = db.rawQuery("SELECT COL_A FROM ID" + id + " WHERE DESCRIPTION = ?", new String[]{key})) {
            assertTrue(key, c.moveToFirst());
            return c.getString(0);
        }
    }
}
