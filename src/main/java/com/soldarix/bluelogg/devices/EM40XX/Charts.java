package com.soldarix.bluelogg.devices.EM40XX;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

/**
 * The table page: the readings of the current object as a list that keeps the newest row in
 * view. The list and its adapter are built once, when the page first starts.
 */
public class Charts extends Fragment {

    private TableBaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() == null || adapter != null) {
            return;
        }
        ListView listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
        listView.setSelector(android.R.color.transparent);
        ((LinearLayout) getView().findViewById(R.id.chart)).addView(listView);
        adapter = new TableBaseAdapter(getContext());
        listView.setAdapter(adapter);
    }

    public TableBaseAdapter getAdapter() {
        return adapter;
    }
}
