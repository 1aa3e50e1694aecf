/*
 * Turns a list of test records into one flat RecyclerView list in which each test header is
 * followed by its own measurement rows, and binds both row kinds. The constructor builds the flat
 * content list once. getItemViewType gives TestData entries the header type and everything else
 * the item type. onCreateViewHolder inflates the matching layout and, for headers, loads the two
 * string arrays that header binding needs. onBindViewHolder fills the text views; a measurement
 * row looks back to the nearest test above it to decide how its clamp current is formatted.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXX5R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.TestData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // MARK - Variables
    //
    private final List<Object> mContentList;
    /**
     * Test of the most recently bound header; a measurement row falls back to it only when the
     * backward search finds no TestData above that row.
     */
    private TestData mTestData;
    /**
     * Locale.US keeps the digits and separators of the formatted date independent of the device
     * locale.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Loaded from resources the first time a header holder is created, then reused; the mode value
     * indexes mModes and the BSG flag picks entry 0 or 1 of mEnabledDisabled.
     */
    private String[] mModes, mEnabledDisabled;

    // MARK - Constants
    //
    final private int TYPE_HEADER = 0;
    final private int TYPE_ITEM = 1;

    // MARK - Init
    //
    public ItemAdapter(List<TestData> testData) {
        mContentList = new ArrayList<>();

        // Adding each test before its measurements is what lets a measurement row find its owning
        // test by scanning backwards.
        for (TestData testDataModel: testData) {
            mContentList.add(testDataModel);
            mContentList.addAll(testDataModel.getMeasurements());
        }
    }

    // MARK - RecyclerView.Adapter override methods
    //
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Header binding needs a ViewHolderHeader, and one can only come from this branch, so
            // both arrays are always loaded before any header is bound.
            if (mModes == null) {
                mModes = parent.getContext().getResources().getStringArray(R.array.mpkxx5r_mode_auto_manual);
            }

            if (mEnabledDisabled == null) {
                mEnabledDisabled = parent.getContext().getResources().getStringArray(R.array.enable_disable);
            }

            // attachToRoot is false because RecyclerView attaches the row view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header_fragment_mpkxx5r, parent, false);
            return new ViewHolderHeader(itemView);
        }
        else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_fragment_mpkxx5r, parent, false);
            return new ViewHolderItem(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both the holder type and the content type must match; on a mismatch nothing is bound and
        // the row keeps its previous text.
        if (holder instanceof ViewHolderHeader && mContentList.get(position) instanceof TestData) {
            ViewHolderHeader viewHolder = (ViewHolderHeader) holder;
            mTestData = (TestData) mContentList.get(position);

            viewHolder.ui_txv_test_number.setText(String.valueOf(mTestData.getTestNumber()));
            viewHolder.ui_txv_date.setText(mSimpleDateFormat.format(mTestData.getDate()));
            // The mode value is used directly as an array index.
            viewHolder.ui_txv_mode.setText(mModes[mTestData.getMode()]);
            viewHolder.ui_txv_bsg.setText(mTestData.isBsgEnabled() ? mEnabledDisabled[0] : mEnabledDisabled[1]);
            // A disabled timer shows a fixed placeholder instead of a time.
            viewHolder.ui_txv_timer.setText(mTestData.isTimerEnabled() ? mTestData.getTimerAsString() : "- - -");

            // Only the very first header gets no top gap; in the example list, B at position 3
            // gets 20 dp to separate it from a2.
            if (position > 0) {
                viewHolder.setMarginTop(20);
            }
            else {
                viewHolder.setMarginTop(0);
            }
        }
        else if (holder instanceof ViewHolderItem && mContentList.get(position) instanceof Measurement) {
            ViewHolderItem viewHolder = (ViewHolderItem) holder;
            Measurement measurement = (Measurement) mContentList.get(position);

            // The measurement belongs to the nearest test header above it
            TestData testData = mTestData;
            // Walks upwards to the nearest TestData; for b1 at position 4 the scan stops at
            // position 3 (B). Its cost grows with the number of measurements above the row in the
            // same test.
            for (int index = position - 1; index >= 0; index--) {
                if (mContentList.get(index) instanceof TestData) {
                    testData = (TestData) mContentList.get(index);
                    break;
                }
            }

            viewHolder.ui_txv_elapsed.setText(measurement.getElapsedString());
            viewHolder.ui_txv_ohm.setText(measurement.getOhmString());
            viewHolder.ui_txv_amp.setText(measurement.getAmpString());
            // Clamp current formatting depends on the BSG flag of the test that owns this
            // measurement.
            viewHolder.ui_txv_clamp.setText(measurement.getClampAmpString(testData.isBsgEnabled()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only TestData entries are headers; anything else is shown as a measurement row.
        if (mContentList.get(position) instanceof TestData) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() { return mContentList.size(); }
}
