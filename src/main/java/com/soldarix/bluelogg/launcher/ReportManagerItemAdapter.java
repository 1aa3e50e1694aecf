/*
 * Shows a filtered subset of the report list owned by the fragment, one row per report, with a
 * date header on the first row of each day. mReportSummaryList is the shared source and
 * mActualList is the shown subset, rebuilt by update, applyFilter and clear; every position and
 * count refers to the shown subset. Selection is stored on the report objects themselves, so it
 * survives refiltering, while the check-all flag is kept separately.
 */
package com.soldarix.bluelogg.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.bluelogg.filesmanager.FilterOptions;
import com.soldarix.bluelogg.filesmanager.ReportPdfSummary;

import java.util.ArrayList;
import java.util.List;

public class ReportManagerItemAdapter extends RecyclerView.Adapter<ReportManagerItemAdapter.ViewHolders> {

  /**
   * The same list instance the fragment edits; it is never copied.
   */
  private final List<ReportPdfSummary> mReportSummaryList;
  /**
   * The rows actually shown. It starts as a full copy of the source.
   */
  private final List<ReportPdfSummary> mActualList = new ArrayList<>();

  private final ReportProvider mReportProvider;

  private FilterOptions mFilterOptions;

  /**
   * Set only by setCheckedAll and reset when the shown list is empty; ticking single boxes does
   * not change it.
   */
  private boolean mIsCheckedAll = false;

  public ReportManagerItemAdapter(
      List<ReportPdfSummary> reportSummaryList,
      ReportProvider reportProvider
  ) {
    mReportSummaryList = reportSummaryList;
    mActualList.addAll(mReportSummaryList);
    mReportProvider = reportProvider;
  }

  public void update() {
    mActualList.clear();
    mActualList.addAll(mReportSummaryList);
    notifyDataSetChanged();
  }

  public void setFilterOptions(FilterOptions options) {
    mFilterOptions = options;
  }

  public void applyFilter() {
    if (mFilterOptions != null) {
      // With filtering disabled, clear restores the full list and notifies only if the sizes
      // differ.
      if (!mFilterOptions.isFilterReportEnabled()) {
        clear();
      } else {
        mActualList.clear();
        for (ReportPdfSummary f : mReportSummaryList) {
          if (mFilterOptions.isMatch(f)) {
            mActualList.add(f);
          }
        }
        notifyDataSetChanged();
      }
    }
  }

  public void setCheckedAll(boolean isCheckedAll) {
    mIsCheckedAll = isCheckedAll;
    // Only shown reports change; reports hidden by the filter keep their selection.
    for (ReportPdfSummary f : mActualList) {
      f.setSelected(mIsCheckedAll);
    }
    notifyDataSetChanged();
  }

  public boolean isCheckedAll() {
    // An empty shown list resets the flag, so the fragment shows the unchecked icon when no row is
    // listed.
    if (mActualList.size() == 0) {
      mIsCheckedAll = false;
    }
    return mIsCheckedAll;
  }

  public List<ReportPdfSummary> getSelectedList() {
    List<ReportPdfSummary> rtl = new ArrayList<>();
    for (ReportPdfSummary r : mActualList) {
      if (r.isSelected()) {
        rtl.add(r);
      }
    }
    return rtl;
  }

  private void clear() {
    // Compares sizes only. Equal sizes are taken to mean the lists already match, and in that case
    // no notification is sent.
    if (mActualList.size() != mReportSummaryList.size()) {
      mActualList.clear();
      mActualList.addAll(mReportSummaryList);
      notifyDataSetChanged();
    }
  }

  public boolean isFilterActive() {
    // Judged by size, so a filter that matches every report counts as inactive and shows the
    // filter-off icon.
    return mActualList.size() != mReportSummaryList.size();
  }

  @NonNull
  @Override
  public ViewHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_manager_fragment_item, parent, false);
    return new ViewHolders(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolders viewHolder, final int position) {
    // A header appears on row 0 and on each row whose date string differs from the previous row.
    // For example, rows dated A, A, B show headers on rows 0 and 2.
    if (position > 0) {
      if (mActualList.get(position - 1) == null || !mActualList.get(position).getDateAsString().equals(mActualList.get(position - 1).getDateAsString())) {
        viewHolder.ui_txv_date.setVisibility(View.VISIBLE);
        viewHolder.ui_txv_date.setText(mActualList.get(position).getDateAsString());
      } else {
        viewHolder.ui_txv_date.setVisibility(View.GONE);
      }
    } else {
      viewHolder.ui_txv_date.setVisibility(View.VISIBLE);
      viewHolder.ui_txv_date.setText(mActualList.get(position).getDateAsString());
    }

    viewHolder.ui_txv_date.setOnClickListener(null);

    viewHolder.ui_txv_time.setText(mActualList.get(position).getTimeAsString());
    viewHolder.ui_txv_name.setText(mActualList.get(position).getName());
    viewHolder.ui_txv_size.setText(mActualList.get(position).getSizeAsString());

    viewHolder.ui_ckb_selection.setChecked(mActualList.get(position).isSelected());

    // Copies the checkbox state into the report only when the two differ.
    viewHolder.ui_ckb_selection.setOnClickListener(view -> {
      if (mActualList.get(position).isSelected() != viewHolder.ui_ckb_selection.isChecked()) {
        mActualList.get(position).setSelected(viewHolder.ui_ckb_selection.isChecked());
      }
    });

    // Tapping anywhere on the row opens that report's PDF through ReportProvider.
    viewHolder.itemView.setOnClickListener(view -> mReportProvider.openFile(mActualList.get(position).getFile()));

  }

  @Override
  public int getItemCount() {
    return mActualList.size();
  }

  public static class ViewHolders extends RecyclerView.ViewHolder {

    public TextView ui_txv_date;
    public TextView ui_txv_time;
    public TextView ui_txv_name;
    public TextView ui_txv_size;
    private final CheckBox ui_ckb_selection;

    public ViewHolders(View itemView) {
      super(itemView);
      ui_txv_date = itemView.findViewById(R.id.ui_txv_date);
      ui_txv_time = itemView.findViewById(R.id.ui_txv_time);
      ui_txv_name = itemView.findViewById(R.id.ui_txv_name);
      ui_txv_size = itemView.findViewById(R.id.ui_txv_size);

      ui_ckb_selection = itemView.findViewById(R.id.ui_ckb_selection);
    }
  }

}
