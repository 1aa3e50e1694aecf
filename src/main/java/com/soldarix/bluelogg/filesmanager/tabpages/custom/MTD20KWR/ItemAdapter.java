/*
 * Shows one site's measurement file as a single scrolling list. Each object's name is a header
 * row, followed by one row per test result. The constructor flattens the data once into
 * mContentList. getItemViewType picks the row kind from each entry's class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Header and item buttons pass the
 * database and object name to AdapterMTD20KWR, which runs the picture, GPS and audio actions.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MTD20KWR.Database;
import com.soldarix.bluelogg.devices.MTD20KWR.MeasureAndroid;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterMTD20KWR;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AdapterMTD20KWR mAdapterMTD20KWR;
    private final Database mDatabase;
    private final String mSiteId;
    /**
     * These two values are what getItemViewType returns and what onCreateViewHolder compares
     * against to choose a layout.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_ITEM = 1;
    /**
     * Holds String object names mixed with result objects, in display order. It is filled only in
     * the constructor, so later database changes show only when a new adapter is made.
     */
    private final List<Object> mContentList = new ArrayList<>();

    public ItemAdapter(final Database database, final String outFileNumber, final AdapterMTD20KWR adapterMTD20KWR) {

        mAdapterMTD20KWR = adapterMTD20KWR;
        mDatabase = database;
        mSiteId = outFileNumber;

        final String[] arrayObjectNames = mDatabase.getObjectsFromFile(mSiteId);

        // Each object name is followed by its test results
        for (String objectName : arrayObjectNames) {
            // For objects A and B with two results and one result, the list becomes A, a1, a2, B,
            // b1, so the header rows sit at positions 0 and 3.
            mContentList.add(objectName);
            mContentList.addAll(mDatabase.getTestResultsFromFile(mSiteId, objectName));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        if (viewType == TYPE_HEADER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header_fragment_ground_tester, parent, false);
            return new ViewHolderHeader(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_fragment_mtd20kwr, parent, false);
            return new ViewHolderItem(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // Both checks use the same String test as getItemViewType, so a header holder always meets
        // a String entry and an item holder a non-String one. An item entry is bound only if it is
        // a MeasureAndroid.
        if (holder instanceof ViewHolderHeader && mContentList.get(position) instanceof String) {

            final ViewHolderHeader viewHolder = (ViewHolderHeader) holder;
            final String objectName = (String) mContentList.get(position);

            // GPS values are read from the database on every bind. The array must hold at least
            // four entries, used in order as longitude, latitude, altitude and accuracy.
            final String[] arrayGpsData = mDatabase.getGpsDataFromFile(objectName, mSiteId);

            viewHolder.ui_txv_object_name.setText(objectName);
            viewHolder.ui_txv_longitude.setText(arrayGpsData[0]);
            viewHolder.ui_txv_latitude.setText(arrayGpsData[1]);
            viewHolder.ui_txv_altitude.setText(arrayGpsData[2]);
            viewHolder.ui_txv_accuracy.setText(arrayGpsData[3]);

            // Listeners are set again on each bind so that a recycled holder acts on the object it
            // now shows. The GPS callback gets the text views so it can write new values into
            // them.
            viewHolder.ui_ibtn_picture.setOnClickListener(view -> mAdapterMTD20KWR.takePicture(mDatabase, objectName));
            viewHolder.ui_ibtn_gps.setOnClickListener(view -> mAdapterMTD20KWR.getGPS(mDatabase, objectName, viewHolder.ui_ibtn_gps, viewHolder.ui_txv_longitude, viewHolder.ui_txv_latitude, viewHolder.ui_txv_altitude, viewHolder.ui_txv_accuracy));

            // In the A/B example, the header at position 0 gets no top gap and the header at
            // position 3 gets 20 dp, which separates the groups.
            if (position > 0) {
                viewHolder.setMarginTop(20);
            } else {
                viewHolder.setMarginTop(0);
            }
        } else if (holder instanceof ViewHolderItem && mContentList.get(position) instanceof MeasureAndroid) {

            final ViewHolderItem viewHolder = (ViewHolderItem) holder;
            final MeasureAndroid measure = (MeasureAndroid) mContentList.get(position);

            viewHolder.ui_txv_mode.setText(measure.getTestType());
            viewHolder.ui_txv_date.setText(measure.getTestDate());
            viewHolder.ui_txv_ohm.setText(measure.getResult());
            viewHolder.ui_txv_rho.setText(measure.getRho());
            viewHolder.ui_txv_distance.setText(measure.getDistance());
            viewHolder.ui_txv_deep.setText(measure.getRodDeep());

            // An empty rho, distance or depth hides both its label and its value with GONE, so
            // they take no space. Each bind sets visibility both ways, so a recycled row never
            // keeps a hidden state from an earlier result. All three getters must return non-null
            // strings for isEmpty.
            viewHolder.ui_lbl_rho.setVisibility(measure.getRho().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.ui_lbl_distance.setVisibility(measure.getDistance().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.ui_lbl_deep.setVisibility(measure.getRodDeep().isEmpty() ? View.GONE : View.VISIBLE);

            viewHolder.ui_txv_rho.setVisibility(measure.getRho().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.ui_txv_distance.setVisibility(measure.getDistance().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.ui_txv_deep.setVisibility(measure.getRodDeep().isEmpty() ? View.GONE : View.VISIBLE);

            // The test number is turned into a String by appending an empty string.
            viewHolder.ui_ibtn_record.setOnClickListener(view -> mAdapterMTD20KWR.recordAudio(mDatabase, measure.getObjectName(), measure.getTestNumber() + ""));
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Any entry that is not a String counts as an item row.
        return mContentList.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mContentList.size();
    }
}
