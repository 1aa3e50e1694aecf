/*
 * Shows a list of tests as one scrolling table for a given device id. onCreateView builds the
 * RecyclerView in code through ViewBuilder, sets a vertical linear layout and creates a new
 * ItemAdapter from the stored list and id each time the view is created.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXXX;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.filesmanager.ViewBuilder;
import com.soldarix.modbus.MPK257.TestData;

import java.util.ArrayList;

public class TableFragment extends Fragment {
    // MARK: - Variables
    //
    private final ArrayList<TestData> mTestDataList;
    /**
     * Passed to the adapter, which hands it to every row holder to choose which columns are
     * visible.
     */
    private final int mDeviceId;

    // MARK: - Initialisation
    //
    public TableFragment(ArrayList<TestData> testDataList, int deviceId) {
        mTestDataList = testDataList;
        // Stores the caller's list as given; the adapter copies its entries only when the view is
        // created.
        mDeviceId = deviceId;
    }

    public TableFragment() {
        // The no-argument form gives an empty table with id 0, and since only 257 shows the extra
        // columns, they stay hidden.
        this(new ArrayList<>(), 0);
    }

    // MARK: - Override
    //
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        RecyclerView recyclerView = new ViewBuilder(context).getRecyclerView(20);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ItemAdapter(mTestDataList, mDeviceId));

        return recyclerView;
    }
}
