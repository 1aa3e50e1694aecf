/*
 * Turns a list of test records into one flat RecyclerView list in which each test header is
 * followed by its measurement rows, and binds both row kinds. Unlike the adapter that uses a
 * string-array lookup, this one carries a device id that every new holder receives so it can show
 * or hide the compensated-resistance and temperature columns. Headers show the test's setup: its
 * temperature reference and metal type. A measurement row formats its temperature with the unit of
 * the setup of the nearest test above it, found by scanning backwards. The constructor builds the
 * content list once and later binds only read it.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXXX;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.TestData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // MARK - Variables
    //
    private final List<Object> mContentList;
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Same for every row; passed to each holder when it is created, never changed while binding.
     */
    private final int DEVICE_ID;
    /**
     * Setup of the most recently bound header; a measurement row falls back to it only when the
     * backward search finds no TestData above it.
     */
    private Device mDevice;

    // MARK - Constants
    //
    final private int TYPE_HEADER = 0;
    final private int TYPE_ITEM = 1;

    // MARK - Init
    //
    public ItemAdapter(List<TestData> testData, int deviceId) {
        DEVICE_ID = deviceId;
        mContentList = new ArrayList<>();

        for (TestData testDataModel: testData) {
            mContentList.add(testDataModel);
            // Placing each test before its measurements is what the backward search in
            // onBindViewHolder depends on.
            mContentList.addAll(testDataModel.getMeasurement());
        }
    }

    // MARK - RecyclerView.Adapter override methods
    //
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header_fragment_mpkxxx, parent, false);
            ViewHolderHeader viewHolderHeader = new ViewHolderHeader(itemView);
            // Column visibility is set once at creation, because the id is the same for every row
            // and binding never changes it.
            viewHolderHeader.setDeviceId(DEVICE_ID);
            return viewHolderHeader;
        }
        else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_fragment_mpkxxx, parent, false);
            ViewHolderItem viewHolderItem = new ViewHolderItem(itemView);
            viewHolderItem.setDeviceId(DEVICE_ID);
            return viewHolderItem;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both the holder type and the content type must match; on a mismatch nothing is bound.
        if (holder instanceof ViewHolderHeader && mContentList.get(position) instanceof TestData) {
            ViewHolderHeader viewHolder = (ViewHolderHeader) holder;
            TestData testData = (TestData) mContentList.get(position);

            viewHolder.ui_txv_test_number.setText(String.valueOf(testData.getTestNumber()));
            viewHolder.ui_txv_date.setText(mSimpleDateFormat.format(testData.getDate()));

            // The setup of this test supplies the temperature unit and range shown in its header.
            mDevice = testData.getSetup();
            viewHolder.ui_txv_temp_ref.setText(FormatData.getStringTempRange(mDevice.getTempUnity(), mDevice.getTempRange()));
            viewHolder.ui_txv_metal.setText(FormatData.getStringMetal(mDevice.getMetalType()));

            // Only the first header gets no top gap; every later header is pushed 20 dp away from
            // the previous test's last row.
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

            // The measurement belongs to the setup of the nearest test header above it
            Device device = mDevice;
            // Walks upwards to the nearest TestData so the temperature is formatted with its own
            // test's unit, not with whichever header happened to be bound last.
            for (int index = position - 1; index >= 0; index--) {
                if (mContentList.get(index) instanceof TestData) {
                    device = ((TestData) mContentList.get(index)).getSetup();
                    break;
                }
            }

            viewHolder.ui_txv_elapsed.setText(FormatData.formatElapsedTime(measurement.getElapsedTime()));
            // Resistance, compensated resistance and current are each formatted using the
            // measurement's own current range.
            viewHolder.ui_txv_ohm.setText(FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistance()));
            // Compensated resistance and temperature are filled in even when setDeviceId has
            // hidden their views.
            viewHolder.ui_txv_ohm_comp.setText(FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistanceCompensated()));
            viewHolder.ui_txv_amp.setText(FormatData.formatCurrent(measurement.getCurrentRange(), measurement.getCurrent()));
            viewHolder.ui_txv_temp.setText(FormatData.formatTemperature(device.getTempUnity(), measurement.getTemperature()));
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
