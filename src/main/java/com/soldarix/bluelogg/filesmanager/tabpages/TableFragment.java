/*
 * Shows a table of string rows in a RecyclerView with a vertical list layout. It hands the titles
 * and rows given to the constructor to ItemAdapter, which puts the titles in a header row above
 * the data.
 */
package com.soldarix.bluelogg.filesmanager.tabpages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.filesmanager.ViewBuilder;

import java.util.ArrayList;

public class TableFragment extends Fragment {

	private final String[] mTitleArray;
	private final ArrayList<String[]> mDataList;

	public TableFragment(String[] titleArray, ArrayList<String[]> mList) {
		mTitleArray = titleArray;
		mDataList = mList;
	}

	/**
	 * With no titles and no rows the adapter reports one item, the header, and hides all four
	 * columns, so the page is blank.
	 */
	public TableFragment() {
		this(new String[0], new ArrayList<>());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context c = inflater.getContext();

		ViewBuilder viewBuilder = new ViewBuilder(c);

		RecyclerView recyclerView = viewBuilder.getRecyclerView(20);
		recyclerView.setLayoutManager(new LinearLayoutManager(c));
		recyclerView.setAdapter(new ItemAdapter(mTitleArray, mDataList));

		return recyclerView;
	}
}
