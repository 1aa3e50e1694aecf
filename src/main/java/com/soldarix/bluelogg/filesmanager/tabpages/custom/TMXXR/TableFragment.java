/*
 * Hosts the object and measurement table. onCreateView builds a RecyclerView in code, gives it a
 * vertical LinearLayoutManager and attaches an ItemAdapter for the site.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.devices.TM25R.Database;
import com.soldarix.bluelogg.filesmanager.ViewBuilder;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterTMXXR;

public class TableFragment extends Fragment {
	private final Database mDatabase;
	private final String mSiteId;
	private final AdapterTMXXR mAdapterTMXXR;

	public TableFragment(Database database, String siteId, AdapterTMXXR adapterTMXXR) {
		mDatabase = database;
		mSiteId = siteId;
		mAdapterTMXXR = adapterTMXXR;
	}

	/**
	 * Needed when the framework recreates the fragment; with a null database, onCreateView
	 * attaches no adapter and the list stays empty.
	 */
	public TableFragment() {
		this(null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		RecyclerView mRecyclerView = new ViewBuilder(context).getRecyclerView(20);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		// ItemAdapter queries the database in its constructor, so each newly created view reloads
		// the report.
		if (mDatabase != null) mRecyclerView.setAdapter(new ItemAdapter(mDatabase, mSiteId, mAdapterTMXXR));
		return mRecyclerView;
	}
}
