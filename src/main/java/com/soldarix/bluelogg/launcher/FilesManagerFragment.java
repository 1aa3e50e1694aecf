/*
 * Shows the saved test records from the app database as a selectable, filterable list, and lets
 * the user delete them, export them as CSV or in the proprietary format, or build a report from
 * them. onCreate registers the logo picker and creates the ReportProvider, then onCreateView
 * builds FilterOptions and SavedTests, loads the full list and wires the toolbar in uiInit.
 * mTestSummaryList is the unfiltered list handed to the adapter, and it is changed in place.
 * Report creation chains full-screen dialogs (settings, logo, order when more than one test is
 * selected); each new dialog dismisses the one before it once it is shown. Exports and reports
 * report progress through main-looper Handlers into one reused progress dialog.
 */
package com.soldarix.bluelogg.launcher;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.PermissionsManager;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.Database;
import com.soldarix.bluelogg.dummy.IUpdateInterface;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.filesmanager.DragListener;
import com.soldarix.bluelogg.filesmanager.FilesOrderItemAdapter;
import com.soldarix.bluelogg.filesmanager.FilterOptions;
import com.soldarix.bluelogg.filesmanager.SavedTests;
import com.soldarix.bluelogg.filesmanager.TestSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements DragListener so the order adapter can request a drag through requestDrag, which
 * forwards it to the ItemTouchHelper built in uiShowReportOrder.
 */
public class FilesManagerFragment extends Fragment implements DragListener {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private View mView;
    /**
     * Handed to SavedTests when it is constructed in onCreateView, so setPermissionsManager must
     * be called before the view is created. A later call does not reach the SavedTests instance
     * that already exists.
     */
    private PermissionsManager mPermissionsManager;
    private SavedTests mSavedTests;
    private FilterOptions mFilterOptions;
    private FilesManagerItemAdapter mAdapter;
    private FilesOrderItemAdapter mOrderAdapter;
    /**
     * Unfiltered list, passed by reference to the adapter's constructor. Reloads and deletes use
     * clear, addAll and remove on this same object rather than assigning a new list.
     */
    private List<TestSummary> mTestSummaryList;
    /**
     * Assigned after uiInit in onCreateView and null before that, which is why getListUpdater
     * checks it.
     */
    private Activity mActivity;
    /**
     * Created lazily by the first uiUpdateProgressBar call and then reused by every CSV,
     * proprietary and report run.
     */
    private Dialog ui_dlg_progress;
    /**
     * Rebuilt each time the order dialog opens. It stays null until that first happens, and
     * requestDrag does nothing while it is null.
     */
    private ItemTouchHelper mItemTouchHelper;
    private ActivityResultLauncher<Intent> mResultLauncherPickImage;
    private ReportProvider mReportProvider;
    /**
     * Optional. When set, it is told to refresh once a report finishes.
     */
    private ReportManagerFragment mReportFragment;

    /**
     * Must be called before onCreateView; see mPermissionsManager.
     */
    public void setPermissionsManager(PermissionsManager permissionsManager) {
        mPermissionsManager = permissionsManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate because the activity-result API requires registration before the
        // fragment is started.
        mResultLauncherPickImage = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // On success, copies the picked document into the file returned by
                    // StorageManager.getLogo, replacing its contents, then reopens the logo
                    // dialog. The logo dialog was already dismissed when the picker started, so it
                    // is rebuilt here. A cancelled pick leaves the file alone and opens no dialog.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getData() != null && data.getData().getPath() != null) {
                            final Uri uri = data.getData();
                            final File logo = StorageManager.getLogo(requireContext());
                            // Resources are opened in order and closed in reverse, even when an
                            // exception occurs. If opening the input throws, the output is never
                            // opened, so the logo file keeps its contents. Opening the
                            // FileOutputStream empties the file before any bytes are copied.
                            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri);
                                 OutputStream outputStream = new FileOutputStream(logo)) {

                                if (inputStream != null) {
                                    // Copies in 1024-byte chunks. For example, a 2500-byte image
                                    // is written as 1024, 1024 and 452 bytes, then read returns -1
                                    // and the loop ends.
                                    byte[] buffer = new byte[1024];
                                    int length;

                                    while ((length = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                }
                            } catch (Exception ex) {
                                // Copy errors are only logged. The dialog below still opens and
                                // shows whatever the logo file now holds.
                                mLog.error("resultLauncherPickImage", ex);
                            }
                        }

                        // Passes null because no earlier dialog is still open to dismiss.
                        uiShowReportLogo(null);
                    }
                });

        // Holds the report title, subtitle, recipient and author between dialogs, and is passed to
        // SavedTests.createReport.
        mReportProvider = new ReportProvider(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.files_manager, container, false);

        mFilterOptions = new FilterOptions(requireContext());
        // SavedTests gets the absolute path of the app database named by
        // Database.Entry.getDbName(), plus the permissions manager.
        mSavedTests = new SavedTests(requireActivity(), requireContext().getDatabasePath(Database.Entry.getDbName()).getAbsolutePath(), mPermissionsManager);
        // Loaded synchronously before uiInit, because the adapter built there takes this list.
        mTestSummaryList = mSavedTests.getTestDataList();

        uiInit();

        mActivity = requireActivity();

        return mView;
    }

    /**
     * Optional. If it is never called, finished reports simply skip the refresh.
     */
    public void setReportFragment(ReportManagerFragment reportFragment) {
        mReportFragment = reportFragment;
    }

    /**
     * Returns a callback other screens can run to reload the list. It does nothing until the view,
     * adapter and activity exist. The new thread only posts a runnable, so the database read, the
     * clear and the refill all run on the UI thread, where the adapter may be changed.
     */
    public IUpdateInterface getListUpdater() {
        return () -> {
            if (mTestSummaryList == null || mSavedTests == null || mAdapter == null || mActivity == null) return;

            new Thread(() -> mActivity.runOnUiThread(() -> {
                // Refills the existing list object so the adapter's reference stays valid, then
                // asks the adapter to show all rows.
                mTestSummaryList.clear();
                mTestSummaryList.addAll(mSavedTests.getTestDataList());
                mAdapter.showAll();
            })).start();
        };
    }

    private void uiInit() {
        // The divider uses the layout manager's orientation, vertical by default, so the dividers
        // run between rows.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireContext());
        RecyclerView recyclerView = mView.findViewById(R.id.ui_ltv_files_list);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());

        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter receives the full list, the type option labels and SavedTests. It is then
        // given the same FilterOptions that the filter dialog edits, so applyFilter uses the saved
        // choices.
        mAdapter = new FilesManagerItemAdapter(mTestSummaryList, Arrays.asList(mFilterOptions.getTypeOptions()), mSavedTests);
        mAdapter.setFilterOptions(mFilterOptions);
        recyclerView.setAdapter(mAdapter);

        // Sets the initial count; the observer registered next keeps it current after that.
        uiUpdateFileCount();

        // Only onChanged is overridden, so the check-all icon, the filter icon and the count are
        // updated on full data-set notifications, not on item-range ones.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                View ui_ibtn_check_all = mView.findViewById(R.id.ui_ibtn_check_all);
                changeDrawable(ui_ibtn_check_all, R.drawable.ic_check_all, R.drawable.ic_uncheck_all, mAdapter.isCheckedAll());
                View ui_ibtn_filter = mView.findViewById(R.id.ui_ibtn_filter);
                changeDrawable(ui_ibtn_filter, R.drawable.ic_filter_on, R.drawable.ic_filter_off, mAdapter.isFilterActive());

                uiUpdateFileCount();
            }
        });

        mView.findViewById(R.id.ui_ibtn_filter).setOnClickListener(view -> uiShowFilterOptions());

        // Toggles the selection of every row. The observer then swaps the check-all icon.
        mView.findViewById(R.id.ui_ibtn_check_all).setOnClickListener(viw -> mAdapter.setCheckedAll(!mAdapter.isCheckedAll()));

        // A report needs at least one selected test; with none, the "select one item" alert is
        // shown instead.
        mView.findViewById(R.id.ui_ibtn_report).setOnClickListener(view -> {
            if (mAdapter.getSelectedList().size() > 0) {
                uiShowReportSettings();

            } else {
                uiShowAlert();
            }
        });

        // The selection is captured when the button is clicked. After confirmation, each test is
        // removed from the full list only if SavedTests.delete returns true, so a test that failed
        // to delete stays listed.
        mView.findViewById(R.id.ui_ibtn_delete).setOnClickListener(view -> {
            List<TestSummary> testSummaryList = mAdapter.getSelectedList();

            if (testSummaryList.size() > 0) {
                uiShowConfirmationAlert(viw -> {
                    if (mSavedTests != null) {
                        for (TestSummary testSummary : testSummaryList) {
                            if (mSavedTests.delete(testSummary)) {
                                mTestSummaryList.remove(testSummary);
                            }
                        }

                        // The filter is reapplied once after the loop rather than once per deleted
                        // test.
                        mAdapter.applyFilter();
                    }
                });

            } else {
                uiShowAlert();
            }
        });

        // Opens the format choice for the selected tests, or the alert when nothing is selected.
        mView.findViewById(R.id.ui_ibtn_share).setOnClickListener(view -> {
            List<TestSummary> testSummaryList = mAdapter.getSelectedList();

            if (testSummaryList.size() > 0) {
                uiShowShareDialog(testSummaryList);

            } else {
                uiShowAlert();
            }
        });
    }

    private void uiPickImage() {
        String[] mimeTypes = {"image/jpg", "image/jpeg", "image/png"};
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        mResultLauncherPickImage.launch(intent);
    }

    /**
     * Shows the dialog when current is 0 and dismisses it when current equals total; values in
     * between only update the status text. For 3 files: (0,3) shows, (1,3) and (2,3) update, (3,3)
     * dismisses. With (0,0) the first branch matches, so that call shows the dialog instead of
     * dismissing it.
     */
    private void uiUpdateProgressBar(int current, int total) {
        if (ui_dlg_progress == null) {
            ui_dlg_progress = new Dialog(mActivity);
            ui_dlg_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ui_dlg_progress.setCanceledOnTouchOutside(false);
            ui_dlg_progress.setContentView(R.layout.progress_bar_white);
            // A transparent window background lets the layout's own background define the dialog's
            // shape.
            if (ui_dlg_progress.getWindow() != null)
                ui_dlg_progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView ui_txv_title = ui_dlg_progress.findViewById(R.id.dlg_title);
            ui_txv_title.setText(R.string.please_wait);
            TextView ui_txv_message = ui_dlg_progress.findViewById(R.id.message);
            ui_txv_message.setText(R.string.saving_data_in_file);

            View ui_imv_icon = ui_dlg_progress.findViewById(R.id.dlg_icon);
            ui_imv_icon.setVisibility(View.GONE);
            View ui_btn_close = ui_dlg_progress.findViewById(R.id.btn_close_dlg);
            ui_btn_close.setVisibility(View.GONE);

            ProgressBar ui_pgb_progress = ui_dlg_progress.findViewById(R.id.ui_pgb_progress);
            if (ui_pgb_progress != null) {
                // Tints the spinning indicator with the dark app colour using MULTIPLY.
                int color = ResourcesCompat.getColor(getResources(), R.color.app_background_dark, null);
                ui_pgb_progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Looked up on every call because the dialog is shared by all runs.
        TextView ui_txv_status = ui_dlg_progress.findViewById(R.id.status);
        ui_txv_status.setText(String.format("%s / %s", current, total));

        if (current == 0) {
            ui_dlg_progress.show();

        } else if (current == total) {
            ui_dlg_progress.dismiss();
        }
    }

    /**
     * Returns early if called before the view, list or adapter exist. Shows the adapter's item
     * count over the full list size, e.g. "4 / 10" when a filter leaves 4 of 10 tests.
     */
    private void uiUpdateFileCount() {
        if (mView == null || mTestSummaryList == null || mAdapter == null) return;

        TextView ui_txv_files_count = mView.findViewById(R.id.ui_txv_files_count);
        ui_txv_files_count.setText(String.format("%s / %s", mAdapter.getItemCount(), mTestSummaryList.size()));
    }

    /**
     * Preset used by delete: warning title and the delete confirmation text.
     */
    private void uiShowConfirmationAlert(View.OnClickListener onClickListener) {
        uiShowConfirmationAlert(R.string.warning, getString(R.string.delete_confirmation), onClickListener);
    }

    private void uiShowConfirmationAlert(int titleResId, String messageStr, View.OnClickListener onClickListener) {
        Dialog ui_dialog = new Dialog(requireContext());
        ui_dialog.setContentView(R.layout.dialog_alert_yes_no_white);
        if (ui_dialog.getWindow() != null)
            ui_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView ui_txv_title = ui_dialog.findViewById(R.id.ui_txv_title);
        TextView ui_txv_message = ui_dialog.findViewById(R.id.ui_txv_message);
        ImageButton ui_close_dialog = ui_dialog.findViewById(R.id.ui_ibtn_close_dialog);
        Button ui_btn_cancel = ui_dialog.findViewById(R.id.ui_btn_cancel);
        Button ui_btn_confirm = ui_dialog.findViewById(R.id.ui_btn_confirm);

        ui_txv_title.setText(titleResId);
        ui_txv_message.setText(messageStr);

        ui_close_dialog.setOnClickListener(view -> ui_dialog.dismiss());
        ui_btn_cancel.setOnClickListener(view -> ui_dialog.dismiss());
        // Runs the callback, passing the confirm button as the view, before dismissing. Cancel and
        // the close icon only dismiss.
        ui_btn_confirm.setOnClickListener(view -> {
            onClickListener.onClick(ui_btn_confirm);
            ui_dialog.dismiss();
        });

        ui_dialog.show();
    }

    /**
     * Shared by report, delete and share when nothing is selected.
     */
    private void uiShowAlert() {
        Dialog ui_dialog = new Dialog(requireContext());
        ui_dialog.setContentView(R.layout.dialog_alert_white);
        if (ui_dialog.getWindow() != null)
            ui_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView ui_txv_title = ui_dialog.findViewById(R.id.ui_txv_title);
        TextView ui_txv_message = ui_dialog.findViewById(R.id.ui_txv_message);
        ImageButton ui_close_dialog = ui_dialog.findViewById(R.id.ui_ibtn_close_dialog);
        Button ui_btn_confirm = ui_dialog.findViewById(R.id.ui_btn_confirm);

        ui_txv_title.setText(R.string.warning);
        ui_txv_message.setText(R.string.You_must_select_one_item);

        ui_close_dialog.setOnClickListener(view -> ui_dialog.dismiss());
        ui_btn_confirm.setOnClickListener(view -> ui_dialog.dismiss());

        ui_dialog.show();
    }

    /**
     * Fields start from mFilterOptions and nothing is written back until Save. Clean resets the
     * options and refilters at once, and Cancel discards the edits.
     */
    private void uiShowFilterOptions() {
        Dialog uiDialog = new Dialog(requireContext(), R.style.MyThemeCompat_FullScreen);
        uiDialog.setContentView(R.layout.files_filter_options);

        Group ui_grp_date_range = uiDialog.findViewById(R.id.ui_grp_date_range);

        Spinner ui_spn_date_option = uiDialog.findViewById(R.id.ui_spn_date_option);
        // The from/to date group starts hidden. The listener shows it only while the last date
        // option, the one that uses both dates, is selected.
        ui_grp_date_range.setVisibility(View.GONE);
        ui_spn_date_option.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.simple_spinner_item, mFilterOptions.getDateOptions()));
        ui_spn_date_option.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean isLastIndex = (i == mFilterOptions.getDateOptions().length - 1);
                ui_grp_date_range.setVisibility(isLastIndex ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The listener is set before the selection, so the group's visibility follows the stored
        // date type once the spinner reports it.
        ui_spn_date_option.setSelection(mFilterOptions.getDateType());

        Spinner ui_spn_type_option = uiDialog.findViewById(R.id.ui_spn_type_option);
        ui_spn_type_option.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.simple_spinner_item, mFilterOptions.getTypeOptions()));
        ui_spn_type_option.setSelection(mFilterOptions.getType());

        Spinner ui_spn_checked_only = uiDialog.findViewById(R.id.ui_spn_checked_only);
        ui_spn_checked_only.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.simple_spinner_item, requireContext().getResources().getStringArray(R.array.yes_no)));
        // Index 0 of the yes/no array means checked only; Save reads it back with the same
        // mapping.
        ui_spn_checked_only.setSelection(mFilterOptions.isOnlyChecked() ? 0 : 1);

        final int lastDateIndex = mFilterOptions.getDateOptions().length - 1;
        // A one-element array so the picker lambda can replace the value. It holds the stored
        // start only when the stored date type is the last option, otherwise null, which forces a
        // pick before a range can be saved.
        final Date[] finalDate = {mFilterOptions.getDateType() == lastDateIndex ? mFilterOptions.getDateStart() : null};

        uiDialog.findViewById(R.id.ui_txv_from_date).setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            if (finalDate[0] != null) calendar.setTime(finalDate[0]);

            DatePickerDialog.OnDateSetListener onDateSetListener = (view1, year, month, dayOfMonth) -> {
                Calendar newDate = Calendar.getInstance();
                // Truncated to local midnight, e.g. picking 5 March gives 5 March 00:00:00.000.
                // Both ends are truncated the same way, so a one-day range has equal start and
                // end.
                newDate.set(year, month, dayOfMonth, 0, 0, 0);
                newDate.set(Calendar.MILLISECOND, 0);

                finalDate[0] = newDate.getTime();

                TextView ui_txv_from_date = uiDialog.findViewById(R.id.ui_txv_from_date);
                ui_txv_from_date.setText(mFilterOptions.formatDate(newDate.getTime()));
                // Restores the normal background in case Save had marked this field as an error.
                ui_txv_from_date.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black, null));
            };

            // The picker opens on the chosen date if there is one, otherwise on today.
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        });

        TextView ui_txv_from_date = uiDialog.findViewById(R.id.ui_txv_from_date);
        // Shows the stored start only when the stored type is the range option, otherwise the
        // dashes string.
        ui_txv_from_date.setText(mFilterOptions.getDateType() == lastDateIndex ? mFilterOptions.getDateStartAsString() : requireContext().getString(R.string.dashes));

        // Same pattern as finalDate, for the end of the range.
        final Date[] finalDate2 = {mFilterOptions.getDateType() == lastDateIndex ? mFilterOptions.getDateEnd() : null};

        uiDialog.findViewById(R.id.ui_txv_up_to_date).setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            if (finalDate2[0] != null) calendar.setTime(finalDate2[0]);

            DatePickerDialog.OnDateSetListener onDateSetListener = (view1, year, month, dayOfMonth) -> {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, dayOfMonth, 0, 0, 0);
                newDate.set(Calendar.MILLISECOND, 0);

                finalDate2[0] = newDate.getTime();

                TextView ui_txv_up_to_date = uiDialog.findViewById(R.id.ui_txv_up_to_date);
                ui_txv_up_to_date.setText(mFilterOptions.formatDate(newDate.getTime()));
                ui_txv_up_to_date.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black, null));
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        });

        TextView ui_txv_up_to_date = uiDialog.findViewById(R.id.ui_txv_up_to_date);
        // Shown the same way as the start label.
        ui_txv_up_to_date.setText(mFilterOptions.getDateType() == lastDateIndex ? mFilterOptions.getDateEndAsString() : requireContext().getString(R.string.dashes));

        uiDialog.findViewById(R.id.ui_btn_cancel).setOnClickListener(view -> uiDialog.dismiss());

        uiDialog.findViewById(R.id.ui_btn_clean).setOnClickListener(view -> {
            // Resets every option and applies the result immediately, without needing Save.
            mFilterOptions.clear();

            mAdapter.applyFilter();
            uiDialog.dismiss();
        });

        EditText ui_edt_model = uiDialog.findViewById(R.id.ui_edt_model);
        ui_edt_model.setText(mFilterOptions.getModel());

        EditText ui_edt_serial = uiDialog.findViewById(R.id.ui_edt_serial);
        ui_edt_serial.setText(mFilterOptions.getSerial());

        TextView ui_txv_warning = uiDialog.findViewById(R.id.ui_txv_warning);
        // Hidden until Save finds a start later than the end.
        ui_txv_warning.setVisibility(View.GONE);

        uiDialog.findViewById(R.id.ui_btn_save).setOnClickListener(view -> {
            // With the range option selected, both dates are required: each missing one gets the
            // error background and Save stops. A start later than the end shows the warning and
            // stops as well. Any other option stores only the date type and leaves the previous
            // start and end in mFilterOptions.
            if (ui_spn_date_option.getSelectedItemPosition() == (mFilterOptions.getDateOptions().length - 1)) {
                boolean dateIsValid = true;

                if (finalDate[0] == null) {
                    View ui_txv_from_date1 = uiDialog.findViewById(R.id.ui_txv_from_date);
                    ui_txv_from_date1.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black_error, null));
                    dateIsValid = false;
                }

                if (finalDate2[0] == null) {
                    View ui_txv_up_to_date1 = uiDialog.findViewById(R.id.ui_txv_up_to_date);
                    ui_txv_up_to_date1.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black_error, null));
                    dateIsValid = false;
                }

                if (!dateIsValid) return;

                // Equal dates pass this check, so a single-day range is accepted.
                if (finalDate[0].getTime() > finalDate2[0].getTime()) {
                    ui_txv_warning.setVisibility(View.VISIBLE);
                    return;
                }

                mFilterOptions.setDateType(ui_spn_date_option.getSelectedItemPosition());
                mFilterOptions.setDateStart(finalDate[0]);
                mFilterOptions.setDateEnd(finalDate2[0]);

            } else {
                mFilterOptions.setDateType(ui_spn_date_option.getSelectedItemPosition());
            }

            // Model and serial are stored exactly as typed, including empty text.
            mFilterOptions.setType(ui_spn_type_option.getSelectedItemPosition());
            mFilterOptions.setModel(ui_edt_model.getText().toString());
            mFilterOptions.setSerial(ui_edt_serial.getText().toString());
            mFilterOptions.setOnlyChecked(ui_spn_checked_only.getSelectedItemPosition() == 0);

            // Filters first and then closes the dialog. The adapter observer updates the filter
            // icon and the count.
            mAdapter.applyFilter();
            uiDialog.dismiss();
        });

        uiDialog.show();
    }

    /**
     * Fields start from ReportProvider. Next stores all four values in the provider before
     * getReportFile is called. If the user then cancels the replace prompt, the settings dialog
     * stays open and the new values remain stored.
     */
    private void uiShowReportSettings() {
        Dialog uiDialog = new Dialog(requireContext(), R.style.MyThemeCompat_FullScreen);
        uiDialog.setContentView(R.layout.report_settings);

        EditText ui_edt_title = uiDialog.findViewById(R.id.ui_edt_title);
        EditText ui_edt_subtitle = uiDialog.findViewById(R.id.ui_edt_subtitle);
        EditText ui_edt_recipient = uiDialog.findViewById(R.id.ui_edt_recipient);
        EditText ui_edt_author = uiDialog.findViewById(R.id.ui_edt_author);
        Button ui_btn_cancel = uiDialog.findViewById(R.id.ui_btn_cancel);
        Button ui_btn_next = uiDialog.findViewById(R.id.ui_btn_next);

        ui_edt_title.setText(mReportProvider.getReportTitle());
        ui_edt_subtitle.setText(mReportProvider.getReportSubtitle());
        ui_edt_recipient.setText(mReportProvider.getReportRecipient());
        ui_edt_author.setText(mReportProvider.getReportAuthor());

        ui_btn_cancel.setOnClickListener(viw -> uiDialog.dismiss());

        ui_btn_next.setOnClickListener(viw -> {
            mReportProvider.setReportTitle(ui_edt_title.getText().toString());
            mReportProvider.setReportSubtitle(ui_edt_subtitle.getText().toString());
            mReportProvider.setReportRecipient(ui_edt_recipient.getText().toString());
            mReportProvider.setReportAuthor(ui_edt_author.getText().toString());

            File finalFile = mReportProvider.getReportFile();

            // If a report file already exists, the user must confirm replacing it before moving
            // on.
            if (finalFile.exists()) {
                String message = getString(R.string.confirm_replace_var, finalFile.getName());

                // Confirming opens the logo dialog, which closes this settings dialog once it is
                // shown.
                uiShowConfirmationAlert(R.string.confirmation, message, viw1 -> uiShowReportLogo(uiDialog));

            } else {
                uiShowReportLogo(uiDialog);
            }
        });

        uiDialog.show();
    }

    /**
     * Dismissing the previous dialog in the show listener means the new screen is already visible
     * before the old one closes.
     */
    private void uiShowReportLogo(Dialog previousUiDialog) {
        Dialog uiDialog = new Dialog(requireContext(), R.style.MyThemeCompat_FullScreen);
        uiDialog.setContentView(R.layout.report_logo);

        ImageView ui_imv_logo = uiDialog.findViewById(R.id.ui_imv_logo);
        Button ui_btn_logo_import = uiDialog.findViewById(R.id.ui_btn_logo_import);
        Button ui_btn_logo_delete = uiDialog.findViewById(R.id.ui_btn_logo_delete);
        Button ui_btn_cancel = uiDialog.findViewById(R.id.ui_btn_cancel);
        Button ui_btn_next = uiDialog.findViewById(R.id.ui_btn_next);

        final File logo = StorageManager.getLogo(requireContext());
        // Leaves the image empty when no logo file exists.
        if (logo.exists()) ui_imv_logo.setImageURI(Uri.fromFile(logo));

        ui_btn_logo_delete.setOnClickListener(view -> {
            // The && stops at exists(), and the image is cleared only when delete() returns true.
            if (logo.exists() && logo.delete()) {
                ui_imv_logo.setImageURI(null);
            }
        });

        // This dialog closes while the picker runs; the picker result opens a new one.
        ui_btn_logo_import.setOnClickListener(view -> {
            uiPickImage();
            uiDialog.dismiss();
        });

        ui_btn_cancel.setOnClickListener(view -> uiDialog.dismiss());

        // The selection size is read both here and at click time. More than one test leads to the
        // order screen; exactly one creates the report directly.
        ui_btn_next.setText(mAdapter.getSelectedList().size() > 1 ? R.string.next : R.string.create);
        ui_btn_next.setOnClickListener(view -> {
            if (mAdapter.getSelectedList().size() > 1) {
                uiShowReportOrder(uiDialog);

            } else {
                // A single test still goes through FilesOrderItemAdapter so createReport always
                // gets its list from the same kind of object.
                mOrderAdapter = new FilesOrderItemAdapter(mAdapter.getSelectedList(), Arrays.asList(mFilterOptions.getTypeOptions()), this);
                createReport(mOrderAdapter);

                uiDialog.dismiss();
            }
        });

        uiDialog.setOnShowListener(dialogInterface -> {
            if (previousUiDialog != null) previousUiDialog.dismiss();
        });

        uiDialog.show();
    }

    /**
     * Builds a drag-to-reorder list of the selected tests. A new ItemTouchHelper replaces
     * mItemTouchHelper each time, so requestDrag acts on the list currently shown.
     */
    private void uiShowReportOrder(Dialog previousUiDialog) {
        Dialog uiDialog = new Dialog(requireContext(), R.style.MyThemeCompat_FullScreen);
        uiDialog.setContentView(R.layout.files_order_manager);

        RecyclerView recyclerView = uiDialog.findViewById(R.id.ui_ltv_files_list);
        Button ui_btn_cancel = uiDialog.findViewById(R.id.ui_btn_cancel);
        Button ui_btn_create = uiDialog.findViewById(R.id.ui_btn_create);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(mLayoutManager);

        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Swaps made while dragging change the order adapter's list, and Create reads that list.
        mOrderAdapter = new FilesOrderItemAdapter(mAdapter.getSelectedList(), Arrays.asList(mFilterOptions.getTypeOptions()), this);
        recyclerView.setAdapter(mOrderAdapter);

        ui_btn_cancel.setOnClickListener(view -> uiDialog.dismiss());

        ui_btn_create.setOnClickListener(view -> {
            createReport(mOrderAdapter);

            uiDialog.dismiss();
        });

        uiDialog.setOnShowListener(dialogInterface -> {
            if (previousUiDialog != null) previousUiDialog.dismiss();
        });

        uiDialog.show();
    }

    /**
     * The zip suffix is added only when more than one test is shared.
     */
    private void uiShowShareDialog(final List<TestSummary> testSummaryList) {
        Dialog uiDialog = new Dialog(requireContext());
        uiDialog.setContentView(R.layout.dialog_share_format_white);
        if (uiDialog.getWindow() != null)
            uiDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button ui_btn_csv = uiDialog.findViewById(R.id.ui_btn_csv);
        Button ui_btn_proprietary = uiDialog.findViewById(R.id.ui_btn_proprietary);
        Button ui_btn_cancel = uiDialog.findViewById(R.id.ui_btn_cancel);
        ImageButton ui_close_dialog = uiDialog.findViewById(R.id.ui_ibtn_close_dialog);

        if (testSummaryList.size() > 1) {
            // A label "X" becomes "X (.zip)".
            ui_btn_csv.setText(String.format("%s (.zip)", ui_btn_csv.getText()));
            ui_btn_proprietary.setText(String.format("%s (.zip)", ui_btn_proprietary.getText()));
        }

        ui_btn_csv.setOnClickListener(viw -> {
            createCsv(testSummaryList);
            uiDialog.dismiss();
        });
        ui_btn_proprietary.setOnClickListener(view -> {
            createProprietary(testSummaryList);
            uiDialog.dismiss();
        });
        ui_btn_cancel.setOnClickListener(view -> uiDialog.dismiss());
        ui_close_dialog.setOnClickListener(view -> uiDialog.dismiss());

        uiDialog.show();
    }

    /**
     * The Handler runs on the main looper, so progress messages can touch views. The share button
     * is disabled on each progress message and enabled again on the finish message. Progress
     * messages carry current and total in arg1 and arg2, and the progress dialog closes itself
     * once they are equal.
     */
    private void createCsv(List<TestSummary> testSummaryList) {
        mSavedTests.createCsv(testSummaryList, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                mView.findViewById(R.id.ui_ibtn_share).setEnabled(msg.what == 2); // 2 = finish

                if (msg.what != 2) {
                    uiUpdateProgressBar(msg.arg1, msg.arg2);
                }
            }
        });
    }

    /**
     * Same message handling as createCsv, for the proprietary export.
     */
    private void createProprietary(List<TestSummary> testSummaryList) {
        mSavedTests.createProprietary(testSummaryList, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                mView.findViewById(R.id.ui_ibtn_share).setEnabled(msg.what == 2); // 2 = finish

                if (msg.what != 2) {
                    uiUpdateProgressBar(msg.arg1, msg.arg2);
                }
            }
        });
    }

    /**
     * The report uses the order adapter's list, in its current order, plus the type labels. The
     * report button is disabled until the finish message arrives, which also refreshes the report
     * fragment if one is set.
     */
    private void createReport(FilesOrderItemAdapter orderAdapter) {
        mSavedTests.createReport(mReportProvider, orderAdapter.getTestSummaryList(), Arrays.asList(mFilterOptions.getTypeOptions()), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                mView.findViewById(R.id.ui_ibtn_report).setEnabled(msg.what == 2); // 2 = finish

                if (msg.what != 2) {
                    uiUpdateProgressBar(msg.arg1, msg.arg2);

                } else {
                    if (mReportFragment != null) mReportFragment.updateUi();
                }
            }
        });
    }

    /**
     * The button's tag records which resource is shown, so the drawable is reloaded only when the
     * wanted one differs. On the first call the tag is null and the image is always set. Views
     * that are not ImageButtons are ignored.
     */
    private void changeDrawable(View view, int imageResId1, int imageResId2, boolean showImage1) {
        if (view instanceof ImageButton) {
            ImageButton imageButton = (ImageButton) view;

            Drawable wantedDrawable;
            Integer wantedTag;

            if (showImage1) {
                wantedDrawable = ResourcesCompat.getDrawable(getResources(), imageResId1, null);
                wantedTag = imageResId1;

            } else {
                wantedDrawable = ResourcesCompat.getDrawable(getResources(), imageResId2, null);
                wantedTag = imageResId2;
            }

            if (!wantedTag.equals(imageButton.getTag())) {
                imageButton.setTag(wantedTag);
                imageButton.setImageDrawable(wantedDrawable);
            }
        }
    }

    /**
     * Allows dragging up, down and toward the start. The swipe flags are 0, so onSwiped is left
     * empty.
     */
    private final ItemTouchHelper.SimpleCallback mItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder sourceViewHolder, @NonNull RecyclerView.ViewHolder targetViewHolder) {
            // Each onMove swaps two neighbouring rows as the drag crosses them. Dragging row 0 to
            // row 2 gives swap(0,1) and then swap(1,2), so the list order and the displayed order
            // stay the same.
            int sourcePosition = sourceViewHolder.getBindingAdapterPosition();
            int targetPosition = targetViewHolder.getBindingAdapterPosition();

            if (recyclerView.getAdapter() instanceof FilesOrderItemAdapter) {
                FilesOrderItemAdapter adapter = (FilesOrderItemAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    Collections.swap(adapter.getTestSummaryList(), sourcePosition, targetPosition);
                    adapter.notifyItemMoved(sourcePosition, targetPosition);
                }
            }

            // Returning true tells the helper the move was applied. That happens only for the
            // order adapter.
            return recyclerView.getAdapter() instanceof FilesOrderItemAdapter;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any non-idle state means a row was picked up, so the order adapter is told which
            // row.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof FilesOrderItemAdapter.ViewHolders) {
                    FilesOrderItemAdapter.ViewHolders myViewHolder = (FilesOrderItemAdapter.ViewHolders) viewHolder;
                    mOrderAdapter.onRowSelected(myViewHolder);
                }
            }

            // Called after the adapter hook so the helper's own handling still runs.
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Runs when the interaction ends, letting the order adapter undo whatever
            // onRowSelected changed on the row.
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof FilesOrderItemAdapter.ViewHolders) {
                FilesOrderItemAdapter.ViewHolders myViewHolder = (FilesOrderItemAdapter.ViewHolders) viewHolder;
                mOrderAdapter.onRowClear(myViewHolder);
            }
        }
    };

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }
}
