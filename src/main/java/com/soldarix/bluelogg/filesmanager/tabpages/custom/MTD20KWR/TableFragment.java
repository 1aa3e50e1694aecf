/*
 * Builds the table tab of one site's file as a vertical RecyclerView whose rows come from an
 * ItemAdapter. The database, site id and action adapter given to the constructor are passed
 * straight to that adapter.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.devices.MTD20KWR.Database;
import com.soldarix.bluelogg.filesmanager.ViewBuilder;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterMTD20KWR;

public class TableFragment extends Fragment {

    private final Database mDatabase;
    private final String mSiteId;
    private final AdapterMTD20KWR mAdapterMTD20KWR;

    public TableFragment(final Database database, final String outFileNumber, final AdapterMTD20KWR adapterMTD20KWR) {

        mDatabase = database;
        mSiteId = outFileNumber;
        mAdapterMTD20KWR = adapterMTD20KWR;
    }

    /**
     * With null fields, onCreateView sets no adapter, so the list shows no rows.
     */
    public TableFragment() {
        this(null, null, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewBuilder viewBuilder = new ViewBuilder(inflater.getContext());
        final RecyclerView recyclerView = viewBuilder.getRecyclerView(20);

        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter reads all its rows from the database when it is built, so it is made only
        // when a database is present.
        if (mDatabase != null) recyclerView.setAdapter(new ItemAdapter(mDatabase, mSiteId, mAdapterMTD20KWR));

        return recyclerView;
    }
}
