/*
 * Shows saved test summaries as a scrollable list of rows, each with date, time, category name and
 * icon, subgroup, model, serial and a selection checkbox. The full list is held by reference, and
 * a second list holds the rows actually shown. applyFilter, showAll and the private reset rebuild
 * that shown list and tell the RecyclerView to redraw. Selection is stored on each TestSummary, so
 * setCheckedAll and getSelectedList act only on the rows currently shown. Tapping a row hands its
 * summary to SavedTests to open the test file.
 */
package com.soldarix.bluelogg.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.filesmanager.FilterOptions;
import com.soldarix.bluelogg.filesmanager.SavedTests;
import com.soldarix.bluelogg.filesmanager.TestSummary;

import java.util.ArrayList;
import java.util.List;

public class FilesManagerItemAdapter extends RecyclerView.Adapter<FilesManagerItemAdapter.ViewHolders> {

    // data
    private final List<TestSummary> mActualList = new ArrayList<>();
    /**
     * Held by reference. mActualList copies its contents only at construction and on a reset, so
     * later changes to this list appear only after applyFilter or showAll.
     */
    private final List<TestSummary> mTestSummaryList;
    private final List<String> mCategoryList;

    // aux data
    private FilterOptions mFilterOptions;
    /**
     * Set only by setCheckedAll and not cleared when single checkboxes are toggled; isCheckedAll
     * forces it back to false when no rows are shown.
     */
    private boolean mIsCheckedAll = false;
    private final SavedTests mSavedTests;

    // ui
    private Context mContext;

    /**
     * The category list is indexed by TestSummary.getType() when binding, so its order must match
     * the type numbers.
     */
    public FilesManagerItemAdapter(List<TestSummary> mTestSummaryList, List<String> mCategoryList, SavedTests savedTests) {
        this.mTestSummaryList = mTestSummaryList;
        this.mActualList.addAll(mTestSummaryList);
        this.mCategoryList = mCategoryList;
        this.mSavedTests = savedTests;
    }

    public static class ViewHolders extends RecyclerView.ViewHolder {
        public TextView ui_txv_date;
        public TextView ui_txv_time;
        public TextView ui_txv_category;
        public TextView ui_txv_subgroup;
        public TextView ui_txv_model;
        public TextView ui_txv_serial;
        private final CheckBox ui_ckb_selection;
        private final ImageView ui_imv_icon;

        public ViewHolders(View view) {
            super(view);
            ui_txv_date = view.findViewById(R.id.ui_txv_date);
            ui_txv_time = view.findViewById(R.id.ui_txv_time);
            ui_txv_category = view.findViewById(R.id.ui_txv_category);
            ui_txv_subgroup = view.findViewById(R.id.ui_txv_subgroup);
            ui_txv_model = view.findViewById(R.id.ui_txv_model);
            ui_txv_serial = view.findViewById(R.id.ui_txv_serial);
            ui_ckb_selection = view.findViewById(R.id.ui_ckb_selection);
            ui_imv_icon = view.findViewById(R.id.ui_imv_icon);
        }
    }

    public void setFilterOptions(FilterOptions filterOptions) {
        mFilterOptions = filterOptions;
    }

    /**
     * Needs setFilterOptions first, and does nothing without options. A disabled filter restores
     * the full list; an enabled one keeps only the summaries for which isMatch is true, in their
     * original order.
     */
    public void applyFilter() {
        if(mFilterOptions == null) {
            return ;
        }

        if(!mFilterOptions.isFilterEnabled()) {
            clear();

            return ;
        }

        mActualList.clear();

        for(TestSummary testSummary : mTestSummaryList) {
            if(mFilterOptions.isMatch(testSummary)) {
                mActualList.add(testSummary);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Marks or unmarks only the shown summaries, so summaries hidden by a filter keep their flags.
     */
    public void setCheckedAll(boolean isSet) {
        mIsCheckedAll = isSet;

        for(TestSummary testSummary : mActualList) {
            testSummary.setSelected(mIsCheckedAll);
        }

        notifyDataSetChanged();
    }

    public boolean isCheckedAll() {
        // With nothing shown, select-all is reported as off, for example after a filter that
        // matches no summaries.
        if(mActualList.size() == 0) {
            mIsCheckedAll = false;
        }

        return mIsCheckedAll;
    }

    /**
     * Returns a new list, so callers may change it without touching the adapter; its order follows
     * the shown rows.
     */
    public List<TestSummary> getSelectedList() {
        List<TestSummary> temp = new ArrayList<>();

        for(TestSummary testSummary : mActualList) {
            if(testSummary.isSelected()) {
                temp.add(testSummary);
            }
        }

        return temp;
    }

    private void clear() {
        // Compares sizes only. A shown list as long as the full list is taken to be the full list
        // already, and no redraw is made.
        if(mActualList.size() == mTestSummaryList.size()) {
            return ;
        }

        mActualList.clear();
        mActualList.addAll(mTestSummaryList);

        notifyDataSetChanged();
    }

    /**
     * Unlike the private reset, this always rebuilds and redraws, so it picks up changes made to
     * the full list since the last rebuild.
     */
    public void showAll() {
        mActualList.clear();
        mActualList.addAll(mTestSummaryList);

        notifyDataSetChanged();
    }

    /**
     * Judged by size alone, so a filter that matches every summary counts as inactive.
     */
    public boolean isFilterActive() {
        return mActualList.size() != mTestSummaryList.size();
    }

    @NonNull
    @Override
    public ViewHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent's context is kept because onBindViewHolder uses it to load the category icon.
        mContext = parent.getContext();
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.file_manager_fragment_item, parent, false);

        return new ViewHolders(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolders holder, int position) {
        // The date is shown only where a new date group starts. Row 0 always shows it, and a later
        // row hides it when its date string equals the previous row's, so two tests from the same
        // day show one date above the first. Every branch sets visibility because holders are
        // reused.
        if(position > 0) {
            if(mActualList.get(position-1) != null) {
                if(mActualList.get(position).getDateAsString().equals(mActualList.get(position-1).getDateAsString())) {
                    holder.ui_txv_date.setVisibility(View.GONE);
                } else {
                    holder.ui_txv_date.setVisibility(View.VISIBLE);
                    holder.ui_txv_date.setText(mActualList.get(position).getDateAsString());
                }
            } else {
                holder.ui_txv_date.setVisibility(View.VISIBLE);
                holder.ui_txv_date.setText(mActualList.get(position).getDateAsString());
            }
        } else {
            holder.ui_txv_date.setVisibility(View.VISIBLE);
            holder.ui_txv_date.setText(mActualList.get(position).getDateAsString());
        }
        holder.ui_txv_date.setOnClickListener(null);

        holder.ui_txv_time.setText(mActualList.get(position).getTimeAsString());

        int type = mActualList.get(position).getType();
        String str = "Unknown";
        // A type that is not below the list size falls back to "Unknown"; for example, with five
        // categories, type 7 shows Unknown.
        if(type < mCategoryList.size()) {
            str = mCategoryList.get(type);
        }
        holder.ui_txv_category.setText(str);

        // icon by test category
        int imageID = R.drawable.ic_cat_insulation_tester;
        // Types other than 2 to 5 keep the insulation tester icon set above.
        switch(type) {
            case 2: imageID = R.drawable.ic_cat_micro_ohmmeter;  break;
            case 3: imageID = R.drawable.ic_cat_ground_tester;   break;
            case 4: imageID = R.drawable.ic_cat_glove_tester;    break;
            case 5: imageID = R.drawable.ic_cat_hipot;           break;
        }
        holder.ui_imv_icon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), imageID, null));

        holder.ui_txv_subgroup.setText(mActualList.get(position).getSubgroup());
        holder.ui_txv_model.setText(mActualList.get(position).getModel());
        holder.ui_txv_serial.setText(mActualList.get(position).getSerial());
        holder.ui_ckb_selection.setChecked(mActualList.get(position).isSelected());
        // The checkbox state is copied into the summary, so the selection survives scrolling and
        // is what getSelectedList and setCheckedAll work from.
        holder.ui_ckb_selection.setOnClickListener(view -> {
            if(mActualList.get(position).isSelected() != holder.ui_ckb_selection.isChecked()) {
                    mActualList.get(position).setSelected(holder.ui_ckb_selection.isChecked());
                }
        });

        // A row tap opens the bound summary's test file through SavedTests.
        holder.itemView.setOnClickListener(view -> mSavedTests.openTestFile(mActualList.get(position)));
    }

    @Override
    public int getItemCount() {
        return mActualList.size();
    }
}
