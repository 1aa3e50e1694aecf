/*
 * Shows a scrolling table inside the chart container of its inflated layout. onCreateView only
 * inflates the layout. Each onStart calls Table, which builds the ListView and its
 * TableBaseAdapter only the first time, so later starts keep the same adapter. getAdapter returns
 * null, and repaint cannot work, until onStart has run with a view.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

public class Charts extends Fragment {

    /**
     * Chart type that PagerAdapter passes to setChartType for this fragment.
     */
    public static final int TABLE = 3;
    /**
     * Stays -1 until setChartType is called; createChart builds the table whatever this holds.
     */
    protected int CHART_TYPE = -1;
    protected String chartTitle = "";
    private TableBaseAdapter adapter;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Application context kept here and reused when onStart builds the list and its adapter.
        context = inflater.getContext().getApplicationContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        createChart();
    }

    public void setChartType(int type, String title) {
        this.CHART_TYPE = type;
        this.chartTitle = title;
    }

    public TableBaseAdapter getAdapter() {
        return adapter;
    }

    public int getChartType() {
        return CHART_TYPE;
    }

    private void createChart() {
        Table();
    }

    public void Table() {
        // Before onCreateView has returned a view there is no container to fill, so nothing is
        // built and adapter stays null.
        if (getView() == null) {
            return;
        }
        LinearLayout lL = getView().findViewById(R.id.chart);
        // the list is only added once
        if (lL.getChildCount() > 0) {
            return;
        }
        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setScrollbarFadingEnabled(false);
        // Always-scroll transcript mode with stack-from-bottom keeps the newest rows in view as
        // they are added.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
        listView.setSelector(android.R.color.transparent);
        lL.addView(listView);
        adapter = new TableBaseAdapter(context);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }


    /**
     * Forwards to the adapter, which is only set once Table has built the list.
     */
    public void repaint() {
        adapter.repaint();
    }
}
