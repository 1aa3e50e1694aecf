/*
 * Hosts the record list for one site: a RecyclerView built in code through ViewBuilder, with a
 * vertical LinearLayoutManager and an ItemAdapter over the Database, site id and AdapterEM40XX
 * given at construction.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.devices.EM40XX.Database;
import com.soldarix.bluelogg.filesmanager.ViewBuilder;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterEM40XX;

public class TableFragment extends Fragment {

    private final AdapterEM40XX mAdapterEM40XX;
    private final Database mDatabase;
    private final String mSiteId;

    public TableFragment(final Database database, final String siteId, AdapterEM40XX adapterEM40XX) {
        this.mDatabase = database;
        this.mSiteId = siteId;
        this.mAdapterEM40XX = adapterEM40XX;
    }

    /**
     * Used when the framework recreates the fragment; with every field null no adapter is set and
     * the list stays empty.
     */
    public TableFragment() {
        this(null, null, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        final Context context = layoutInflater.getContext();
        RecyclerView resultView = new ViewBuilder(context).getRecyclerView(20);
        resultView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is attached only when a Database was given, so a recreated fragment still
        // returns a view, just with no rows.
        if (mDatabase != null) resultView.setAdapter(new ItemAdapter(mDatabase, mSiteId, mAdapterEM40XX));
        return resultView;
    }
}
