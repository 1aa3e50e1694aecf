/*
 * Shows a list of tests as one scrolling table. onCreateView builds the RecyclerView in code
 * through ViewBuilder, gives it a vertical linear layout and a fresh ItemAdapter over the stored
 * list each time the view is created.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXX5R;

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
import com.soldarix.modbus.MPKXX5R.TestData;

import java.util.ArrayList;

public class TableFragment extends Fragment {
    // MARK: - Variables
    //
    private final ArrayList<TestData> mTestDataList;

    // MARK: - Initialisation
    //
    public TableFragment(ArrayList<TestData> testDataList) {
        // Keeps the caller's list as given; it is read only when the view is created.
        mTestDataList = testDataList;
    }

    /**
     * The no-argument form produces a table with no rows.
     */
    public TableFragment() {
        this(new ArrayList<>());
    }

    // MARK: - Override
    //
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        RecyclerView recyclerView = new ViewBuilder(context).getRecyclerView(20);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter copies the entries into its own flat list here, so later changes to
        // mTestDataList show only after the view is recreated.
        recyclerView.setAdapter(new ItemAdapter(mTestDataList));

        return recyclerView;
    }
}
