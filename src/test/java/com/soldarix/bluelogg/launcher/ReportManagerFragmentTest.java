/*
 * Exercises the Reports tab against a report folder holding two PDFs a day apart and one text
 * file. setUp writes the files with fixed sizes and modification times, and openReports() starts
 * the app and keeps the tab's root view. Helpers measure the RecyclerView, read its rows and click
 * through buttons and dialogs, idling the main looper after each click. Because the base class
 * pins Locale.US and UTC, dates, times and sizes render the same on any machine. The tests cover
 * listing, filtering by name, date range and checked state, then opening, sharing and deleting.
 */
package com.soldarix.bluelogg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * The Reports tab of the Launcher on the PDFs in the reports folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerFragmentTest extends CoreTestBase {
    private File folder;
    private Launcher launcher;
    private View tab;

    /**
     * Clears FileProvider's static cache of path settings so content URIs are built for this
     * test's app rather than one left from an earlier test, then fills the folder.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        folder = StorageManager.getGeneralReportDir(RuntimeEnvironment.getApplication());
        report("Alpha.pdf", 1700000000000L, 512);
        // Written one day (86400000 ms) after Alpha, with 1572864 bytes, which is 1.5 × 1048576
        // and so shows as 1.5 MB.
        report("Beta.pdf", 1700086400000L, 1572864);
        // Not a PDF, so it is never listed or counted, and it survives deletion in the last test.
        report("notes.txt", 1700086400000L, 10);
    }

    private void report(String name, long time, int size) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        // The modification time drives the listed date and the newest-first order, so a failed set
        // would break every row check.
        assertTrue(file.setLastModified(time));
    }

    /** Starts the app as a user does and selects its Reports tab. */
    private void openReports() {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ((ViewPager) launcher.findViewById(R.id.ui_view_pager)).setCurrentItem(2);
        // Lets the page change and fragment creation posted to the main looper run before the
        // fragments are searched.
        idle();
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            // tab stays null if no ReportManagerFragment is attached, and every later lookup would
            // then fail.
            if (fragment instanceof ReportManagerFragment) tab = fragment.getView();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = tab.findViewById(R.id.ui_ltv_files_list);
        // A RecyclerView creates child views only on layout, so it is measured and laid out at a
        // fixed 480 × 1600 before children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String row(int position) {
        View row = list().getChildAt(position);
        // Joins date, time, name and size with single spaces, as in 2023-11-14 22:13 Alpha 0.5 KB.
        return text(row, R.id.ui_txv_date) + " " + text(row, R.id.ui_txv_time) + " " + text(row, R.id.ui_txv_name) + " " + text(row, R.id.ui_txv_size);
    }

    private static Dialog tap(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
        // Returns the most recent dialog shown, which is an older one if this click opened none.
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog tap(Dialog dialog, int id) {
        // A dialog's views are searched through its window's decor view.
        return tap(dialog.getWindow().getDecorView(), id);
    }

    /** Waits until the wall clock's millisecond of the second (which the picker's Calendar keeps) is millis to millis + 99. */
    private static void awaitMillisOfSecond(int millis) throws InterruptedException {
        // Polls every 5 ms; for millis 500 it returns once the millisecond field reads 500 to 599.
        while (Calendar.getInstance().get(Calendar.MILLISECOND) < millis || Calendar.getInstance().get(Calendar.MILLISECOND) >= millis + 100) {
            Thread.sleep(5);
        }
    }

    private Dialog filter() {
        return tap(tab, R.id.ui_ibtn_filter);
    }

    @Test
    public void listsThePdfsNewestFirst() {
        openReports();

        // The first number counts the rows shown and the second counts all PDFs; notes.txt is left
        // out of both.
        assertEquals("2 / 2", text(tab, R.id.ui_txv_files_count));
        // 1700000000000 ms is 2023-11-14 22:13:20 UTC, so Beta falls on the 15th; names are shown
        // without .pdf, and 512 bytes show as 0.5 KB.
        assertEquals("2023-11-15 22:13 Beta 1.5 MB", row(0));
        assertEquals("2023-11-14 22:13 Alpha 0.5 KB", row(1));
        assertEquals(View.GONE, tab.findViewById(R.id.ui_ibtn_report).getVisibility());
    }

    @Test
    public void anEmptyFolderListsNothingAndNothingIsShared() {
        // Removes notes.txt too, leaving the folder empty.
        for (File file : folder.listFiles()) assertTrue(file.delete());
        openReports();

        assertEquals("0 / 0", text(tab, R.id.ui_txv_files_count));
        tap(tab, R.id.ui_ibtn_check_all);
        // The button's tag holds the drawable id of its current icon, which is the only icon state
        // the test reads.
        assertEquals(R.drawable.ic_uncheck_all, tab.findViewById(R.id.ui_ibtn_check_all).getTag());
        // Sharing with nothing checked shows a message dialog and starts no activity.
        assertEquals("Select at least one item.", text(tap(tab, R.id.ui_ibtn_share).getWindow().getDecorView(), R.id.ui_txv_message));
        assertTrue(shadowOf(launcher).peekNextStartedActivity() == null);
    }

    @Test
    public void filtersByNameDateRangeAndCheckedOnly() throws Exception {
        openReports();
        Dialog filter = filter();
        ((TextView) filter.findViewById(R.id.ui_edt_name)).setText(" alp ");
        // ' alp ' matches Alpha, so both the surrounding spaces and the letter case are ignored in
        // the match.
        tap(filter, R.id.ui_btn_save);
        assertEquals("1 / 2", text(tab, R.id.ui_txv_files_count));
        assertEquals("2023-11-14 22:13 Alpha 0.5 KB", row(0));

        filter = filter();
        ((TextView) filter.findViewById(R.id.ui_edt_name)).setText("");
        ((Spinner) filter.findViewById(R.id.ui_spn_date_option)).setSelection(4);
        // One day for both ends is a range, whatever the moments of the picks: the end early in a second, the start later.
        for (int id : new int[]{R.id.ui_txv_up_to_date, R.id.ui_txv_from_date}) {
            DatePickerDialog picker = (DatePickerDialog) tap(filter, id);
            // Calendar months are zero-based, so 10 is November, and both ends fall on 2023-11-15,
            // Beta's day.
            picker.updateDate(2023, 10, 15);
            // The up-to date is confirmed at 0–99 ms into a second and the from date at 500–599
            // ms. The start therefore carries a later millisecond than the end, and Beta still
            // being listed shows that a same-day range is accepted.
            awaitMillisOfSecond(id == R.id.ui_txv_from_date ? 500 : 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        tap(filter, R.id.ui_btn_save);
        assertEquals("1 / 2", text(tab, R.id.ui_txv_files_count));
        assertEquals("2023-11-15 22:13 Beta 1.5 MB", row(0));

        // Clearing the filter lists both PDFs again, so child 1 is Alpha.
        tap(filter(), R.id.ui_btn_clean);
        list().getChildAt(1).findViewById(R.id.ui_ckb_selection).performClick();
        filter = filter();
        ((Spinner) filter.findViewById(R.id.ui_spn_checked_only)).setSelection(0);
        // With only checked rows kept, just Alpha, checked above, remains.
        tap(filter, R.id.ui_btn_save);
        assertEquals("1 / 2", text(tab, R.id.ui_txv_files_count));
        assertEquals("2023-11-14 22:13 Alpha 0.5 KB", row(0));

        filter = filter();
        ((TextView) filter.findViewById(R.id.ui_edt_name)).setText("Beta");
        tap(filter, R.id.ui_btn_save);
        // The checked-only choice is still in force from the last save and Beta is not checked, so
        // nothing matches.
        assertEquals("0 / 2", text(tab, R.id.ui_txv_files_count));
        tap(filter(), R.id.ui_btn_clean);
        tap(tab, R.id.ui_ibtn_check_all);
        assertEquals(R.drawable.ic_check_all, tab.findViewById(R.id.ui_ibtn_check_all).getTag());
    }

    @Test
    public void opensOneSharesTheCheckedAndDeletesThem() {
        openReports();
        // Row 0 is Beta, the newest, so the view intent points at Beta.pdf.
        list().getChildAt(0).performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String uri = view.getData().toString();
        // The content URI carries the app's FileProvider authority and a path ending under
        // reports.
        assertTrue(uri, uri.startsWith("content://com.soldarix.bluelogg/") && uri.endsWith("/reports/Beta.pdf"));
        assertEquals("application/pdf", view.getType());

        tap(tab, R.id.ui_ibtn_check_all);
        tap(tab, R.id.ui_ibtn_share);
        Intent send = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(uri, streams.get(0).toString());
        // The streams follow list order: Beta, then Alpha.
        assertEquals(uri.replace("Beta", "Alpha"), streams.get(1).toString());

        // Delete opens a dialog whose confirm button removes both checked PDFs.
        tap(tap(tab, R.id.ui_ibtn_delete), R.id.ui_btn_confirm);
        assertEquals("0 / 0", text(tab, R.id.ui_txv_files_count));
        assertFalse(new File(folder, "Beta.pdf").exists());
        // Only the non-PDF file is left.
        assertEquals("[notes.txt]", java.util.Arrays.toString(folder.list()));
    }
}
