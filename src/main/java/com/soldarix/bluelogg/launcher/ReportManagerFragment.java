/*
 * Shows the saved PDF reports as a list where the user can open one, share or delete several
 * selected ones, and narrow the list through a filter dialog. onCreateView loads the reports from
 * SavedTests into a list that ReportManagerItemAdapter also holds. The adapter keeps its own shown
 * subset of that list, so after the fragment changes the list it must call applyFilter or update.
 * An adapter observer refreshes the check-all icon, the filter icon and the shown/total counter on
 * every full data change. The filter dialog edits one FilterOptions instance that the adapter
 * reads when filtering, so values saved once appear again the next time the dialog opens.
 */
package com.soldarix.bluelogg.launcher;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.Database;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.bluelogg.filesmanager.FilterOptions;
import com.soldarix.bluelogg.filesmanager.ReportPdfSummary;
import com.soldarix.bluelogg.filesmanager.SavedTests;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Report manager allows
 * to (1) view one by one,
 * (2) multi share, and
 * (3) multi delete.
 *
 */
public class ReportManagerFragment extends Fragment {

  private View mView;

  private SavedTests               mSavedTests;
  private ReportProvider           mReportProvider;
  /**
   * The fragment owns this list and the adapter holds the same instance. Clearing it or removing
   * from it changes the adapter's source without notifying the adapter until update or applyFilter
   * runs.
   */
  private final List<ReportPdfSummary> mReportSummaryList = new ArrayList<>();
  private ReportManagerItemAdapter mAdapter;
  private FilterOptions        mFilterOptions;
  private Activity                 mActivity;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created in onCreate, before any view exists, so it is ready when uiInit hands it to the
    // adapter for opening and sharing files.
    mReportProvider = new ReportProvider(requireActivity());
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    mView = inflater.inflate(R.layout.files_manager, container, false);

    mFilterOptions = new FilterOptions(requireContext());
    // SavedTests receives the absolute path of the app's database file, from which getReportsList
    // builds the report summaries.
    mSavedTests = new SavedTests(requireActivity(), requireContext().getDatabasePath(Database.Entry.getDbName()).getAbsolutePath());
    // The list field outlives the view. When onCreateView runs again for a recreated view,
    // clearing first keeps reports from being listed twice.
    mReportSummaryList.clear();
    mReportSummaryList.addAll(mSavedTests.getReportsList());
    uiInit();
    // updateUi posts through this activity, so updateUi must not be called before this assignment.
    mActivity = requireActivity();
    return mView;
  }

  private void uiInit() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());

    RecyclerView list = mView.findViewById(R.id.ui_ltv_files_list);
    list.addItemDecoration(new DividerItemDecoration(list.getContext(), layoutManager.getOrientation()));

    list.setLayoutManager(layoutManager);
    mAdapter = new ReportManagerItemAdapter(mReportSummaryList, mReportProvider);
    mAdapter.setFilterOptions(mFilterOptions);
    list.setAdapter(mAdapter);

    // Sets the first counter value; later changes arrive through the observer registered below.
    uiUpdateFileCount();

    // Only onChanged is overridden, so the icons and counter follow notifyDataSetChanged, which is
    // the only notification the adapter methods send.
    mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        changeDrawable(
            mView.findViewById(R.id.ui_ibtn_check_all),
            R.drawable.ic_check_all,
            R.drawable.ic_uncheck_all,
            mAdapter.isCheckedAll()
        );
        changeDrawable(
            mView.findViewById(R.id.ui_ibtn_filter),
            R.drawable.ic_filter_on,
            R.drawable.ic_filter_off,
            mAdapter.isFilterActive()
        );
        uiUpdateFileCount();
      }
    });

    mView.findViewById(R.id.ui_ibtn_filter).setOnClickListener(view -> uiShowFilterOptions());

    // Toggles the shared flag; setCheckedAll marks or unmarks only the reports currently shown,
    // not those hidden by the filter.
    mView.findViewById(R.id.ui_ibtn_check_all).setOnClickListener(view -> mAdapter.setCheckedAll(!mAdapter.isCheckedAll()));

    // Not in use
    mView.findViewById(R.id.ui_ibtn_report).setVisibility(View.GONE);

    mView.findViewById(R.id.ui_ibtn_share).setOnClickListener(view -> {
      // getSelectedList looks only at shown items, so a report selected earlier and then hidden by
      // the filter is not shared.
      final List<ReportPdfSummary> selected = mAdapter.getSelectedList();
      if (selected.size() > 0) {
        if (mReportProvider != null) {
          // sendFiles takes an array, so the selected summaries are mapped to their PDF files in
          // selection order.
          File[] files = new File[selected.size()];
          for (int i = 0; i < selected.size(); i++) {
            files[i] = selected.get(i).getFile();
          }
          mReportProvider.sendFiles(files);
        }
      } else {
        uiShowAlert();
      }
    });

    mView.findViewById(R.id.ui_ibtn_delete).setOnClickListener(view -> {
      final List<ReportPdfSummary> selected = mAdapter.getSelectedList();
      if (selected.size() > 0) {
        // Nothing is deleted until the user presses confirm in the yes/no dialog.
        uiShowConfirmationAlert(view1 -> {
          if (mSavedTests != null) {
            for (ReportPdfSummary r : selected) {
              // A report leaves the list only if its file was actually deleted; a failed delete
              // keeps the entry and leaves it visible.
              if (r.getFile().delete()) { // This exactly deletes the PDF file
                mReportSummaryList.remove(r); // The file has already been deleted. Now delete from the list
              }
            }
            // Rebuilds the shown list from the reduced source. With no filter enabled, clear()
            // refreshes only because the shown list still holds the removed entries and its size
            // now differs.
            mAdapter.applyFilter();
          }
        });
      } else {
        uiShowAlert();
      }
    });
  }

  /**
   * The new thread only posts the work back to the UI thread, so reloading and the adapter refresh
   * both run on the main thread. update copies every report into the shown list, so an active
   * filter stops applying until applyFilter runs again.
   */
  public void updateUi() {
    (new Thread(() -> mActivity.runOnUiThread(() -> {
      mReportSummaryList.clear();
      mReportSummaryList.addAll(mSavedTests.getReportsList());
      mAdapter.update();
    }))).start();
  }

  /**
   * Skips the update while the view or the adapter is not yet set. The text reads shown over
   * total; for example, a filter that keeps 3 of 10 reports shows "3 / 10".
   */
  private void uiUpdateFileCount() {
    if (mView != null && mAdapter != null) {
      ((TextView) mView.findViewById(R.id.ui_txv_files_count)).setText(
          mAdapter.getItemCount() +
              " / " +
              mReportSummaryList.size()
      );
    }
  }

  // Confirmation dialog
  private void uiShowConfirmationAlert(View.OnClickListener action) {
    // Uses the standard delete-confirmation text as the message.
    uiShowConfirmationAlert(
        getString(R.string.delete_confirmation),
        action
    );
  }

  /**
   * The action receives the confirm button as its view and runs before the dialog is dismissed.
   */
  private void uiShowConfirmationAlert(String message, View.OnClickListener action) {
    final Dialog dialog = new Dialog(requireContext());
    dialog.setContentView(R.layout.dialog_alert_yes_no_white);

    if (dialog.getWindow() != null) {
      // Makes the window background transparent so that only the inflated layout is drawn.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    TextView ui_txv_title = dialog.findViewById(R.id.ui_txv_title);
    TextView ui_txv_message = dialog.findViewById(R.id.ui_txv_message);
    ImageButton dialogButton = dialog.findViewById(R.id.ui_ibtn_close_dialog);

    Button cancel = dialog.findViewById(R.id.ui_btn_cancel);
    Button confirm = dialog.findViewById(R.id.ui_btn_confirm);

    ui_txv_title.setText(R.string.warning);
    ui_txv_message.setText(message);

    dialogButton.setOnClickListener(view -> dialog.dismiss());

    cancel.setOnClickListener(view -> dialog.dismiss());

    confirm.setOnClickListener(view -> {
      action.onClick(confirm);
      dialog.dismiss();
    });

    dialog.show();
  }

  /**
   * Informational alert shown when share or delete is pressed with nothing selected; both of its
   * buttons only dismiss it.
   */
  private void uiShowAlert() {
    final Dialog dialog = new Dialog(requireContext());
    dialog.setContentView(R.layout.dialog_alert_white);

    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    TextView ui_txv_title = dialog.findViewById(R.id.ui_txv_title);
    TextView ui_txv_message = dialog.findViewById(R.id.ui_txv_message);
    ImageButton dialogButton = dialog.findViewById(R.id.ui_ibtn_close_dialog);

    Button confirm = dialog.findViewById(R.id.ui_btn_confirm);

    ui_txv_title.setText(R.string.warning);
    ui_txv_message.setText(R.string.You_must_select_one_item);

    dialogButton.setOnClickListener(view -> dialog.dismiss());

    confirm.setOnClickListener(view -> dialog.dismiss());

    dialog.show();
  }

  /**
   * Builds a full-screen dialog whose edits stay in local fields and arrays. FilterOptions changes
   * only when Save passes its checks or Clear is pressed.
   */
  private void uiShowFilterOptions() {
    // Main dialog
    final Dialog dl = new Dialog(requireContext(), R.style.MyThemeCompat_FullScreen);
    dl.setContentView(R.layout.reports_filter_options);

    Group ui_grp_date_range = dl.findViewById(R.id.ui_grp_date_range);
    Spinner ui_spn_date_option = dl.findViewById(R.id.ui_spn_date_option);

    // Hidden by default; the spinner listener shows it when the last date option is selected.
    ui_grp_date_range.setVisibility(View.GONE);

    // Date options
    ui_spn_date_option.setAdapter(new ArrayAdapter<>(
        requireContext(),
        R.layout.simple_spinner_item,
        mFilterOptions.getDateOptions()
    ));

    ui_spn_date_option.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the last entry of the date options uses the start/end range, so only that entry
        // shows the two date fields.
        ui_grp_date_range.setVisibility(position == mFilterOptions.getDateOptions().length - 1 ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Restores the stored date type; the selection listener then shows the range group if that
    // type is the last option.
    ui_spn_date_option.setSelection(mFilterOptions.getDateType());

    Spinner ui_spn_checked_only = dl.findViewById(R.id.ui_spn_checked_only);

    ui_spn_checked_only.setAdapter(new ArrayAdapter<>(
        requireContext(),
        R.layout.simple_spinner_item,
        requireContext().getResources().getStringArray(R.array.yes_no)
    ));

    // The yes_no array is mapped by position: position 0 means only checked reports, any other
    // position means all reports.
    ui_spn_checked_only.setSelection(mFilterOptions.isOnlyChecked() ? 0 : 1);

    // Date start
    final Date[] dateStart = new Date[1];
    // The one-element arrays let the picker lambdas change the dates. They are prefilled only when
    // the stored type is the range option; otherwise they stay null, so Save requires both dates
    // to be picked.
    dateStart[0] = (mFilterOptions.getDateType() == mFilterOptions.getDateOptions().length - 1) ?
        mFilterOptions.getDateStart() :
        null;
    dl.findViewById(R.id.ui_txv_from_date).setOnClickListener(view -> {
      Calendar now = Calendar.getInstance();
      if (dateStart[0] != null) {
        now.setTime(dateStart[0]);
      }
      DatePickerDialog datePickerDialog = new DatePickerDialog(
          requireActivity(),
          (view1, year, month, dayOfMonth) -> {
            Calendar selectedDate = Calendar.getInstance();
            // Sets the time to midnight with zero milliseconds, so picking any day stores that day
            // at 00:00:00.000. This holds for the end date too.
            selectedDate.set(year, month, dayOfMonth, 0, 0, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);
            dateStart[0] = selectedDate.getTime();
            TextView tmp = dl.findViewById(R.id.ui_txv_from_date);
            tmp.setText(mFilterOptions.formatDate(selectedDate.getTime()));
            // Replaces any error background that a failed Save put on this field.
            tmp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black, null));
          },
          now.get(Calendar.YEAR),
          now.get(Calendar.MONTH),
          now.get(Calendar.DAY_OF_MONTH)
      );
      datePickerDialog.show();
    });

    ((TextView) dl.findViewById(R.id.ui_txv_from_date)).setText(
        (mFilterOptions.getDateType() == mFilterOptions.getDateOptions().length - 1) ?
            mFilterOptions.getDateStartAsString() :
            requireContext().getString(R.string.dashes)
    );

    // Date end
    final Date[] dateEnd = new Date[1];
    // Prefilled under the same rule as the start date, for the same reason.
    dateEnd[0] = (mFilterOptions.getDateType() == mFilterOptions.getDateOptions().length - 1) ?
        mFilterOptions.getDateEnd() :
        null;
    dl.findViewById(R.id.ui_txv_up_to_date).setOnClickListener(view -> {
      Calendar now = Calendar.getInstance();
      if (dateEnd[0] != null) {
        now.setTime(dateEnd[0]);
      }
      DatePickerDialog datePickerDialog = new DatePickerDialog(
          requireActivity(),
          (view1, year, month, dayOfMonth) -> {
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(year, month, dayOfMonth, 0, 0, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);
            dateEnd[0] = selectedDate.getTime();
            TextView tmp = dl.findViewById(R.id.ui_txv_up_to_date);
            tmp.setText(mFilterOptions.formatDate(selectedDate.getTime()));
            tmp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black, null));
          },
          now.get(Calendar.YEAR),
          now.get(Calendar.MONTH),
          now.get(Calendar.DAY_OF_MONTH)
      );
      datePickerDialog.show();
    });

    ((TextView) dl.findViewById(R.id.ui_txv_up_to_date)).setText(
        (mFilterOptions.getDateType() == mFilterOptions.getDateOptions().length - 1) ?
            mFilterOptions.getDateEndAsString() :
            requireContext().getString(R.string.dashes)
    );

    // Cancel
    dl.findViewById(R.id.ui_btn_cancel).setOnClickListener(view -> dl.dismiss());

    // Clear
    dl.findViewById(R.id.ui_btn_clean).setOnClickListener(view -> {
      // Clear resets the stored options and refilters at once, discarding any unsaved edits in the
      // dialog.
      mFilterOptions.clear();
      mAdapter.applyFilter();
      dl.dismiss();
    });

    // Name
    EditText ui_edt_name = dl.findViewById(R.id.ui_edt_name);
    ui_edt_name.setText(mFilterOptions.getName());

    TextView ui_txv_warning = dl.findViewById(R.id.ui_txv_warning);
    ui_txv_warning.setVisibility(View.GONE);

    // Save
    dl.findViewById(R.id.ui_btn_save).setOnClickListener(view -> {
      // Both missing dates are marked before returning, so the user sees every missing field in
      // one attempt.
      boolean bailOut = false;

      if (ui_spn_date_option.getSelectedItemPosition() == mFilterOptions.getDateOptions().length - 1) {
        if (dateStart[0] == null) {
          dl.findViewById(R.id.ui_txv_from_date).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black_error, null));
          bailOut = true;
        }

        if (dateEnd[0] == null) {
          dl.findViewById(R.id.ui_txv_up_to_date).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_tiny_black_error, null));
          bailOut = true;
        }

        if (bailOut) {
          return;
        }

        // A start after the end shows the warning and keeps the dialog open. Equal dates pass, so
        // a single-day range is allowed.
        if (dateStart[0].getTime() > dateEnd[0].getTime()) {
          ui_txv_warning.setVisibility(View.VISIBLE);
          return;
        }

        mFilterOptions.setDateType(ui_spn_date_option.getSelectedItemPosition());
        mFilterOptions.setDateStart(dateStart[0]);
        mFilterOptions.setDateEnd(dateEnd[0]);
      } else {
        // Non-range options store only the type and leave the previously stored start and end
        // untouched.
        mFilterOptions.setDateType(ui_spn_date_option.getSelectedItemPosition());
      }

      mFilterOptions.setName(ui_edt_name.getText().toString());
      // Position 0 of the yes_no spinner maps to true, matching how the spinner was preselected.
      mFilterOptions.setOnlyChecked(ui_spn_checked_only.getSelectedItemPosition() == 0);

      // Apply filter
      mAdapter.applyFilter();

      dl.dismiss();
    });

    // Invoke modal window
    dl.show();
  }

  /**
   * The button's tag holds the drawable id currently shown, so the image is replaced only when the
   * id changes. The id is boxed to Integer so equals can compare it with the tag object. Views
   * that are not ImageButtons are ignored.
   */
  private void changeDrawable(View button, int drawableIdOn, int drawableIdOff, boolean takeOn) {
    if (button instanceof ImageButton) {
      ImageButton tmp = (ImageButton) button;
      Drawable drawable;
      Integer drawableId;
      if (takeOn) {
        drawable = ResourcesCompat.getDrawable(getResources(), drawableIdOn, null);
        drawableId = drawableIdOn;
      } else {
        drawable = ResourcesCompat.getDrawable(getResources(), drawableIdOff, null);
        drawableId = drawableIdOff;
      }
      if (!drawableId.equals(tmp.getTag())) {
        tmp.setTag(drawableId);
        tmp.setImageDrawable(drawable);
      }
    }
  }
}
