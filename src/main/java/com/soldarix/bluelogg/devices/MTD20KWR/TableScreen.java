/*
 * Fragment that puts one table, a ListView backed by a TableBaseAdapter, into the chart container
 * of its layout. The view is inflated in onCreateView and the table is built on each onStart
 * through Table, which returns early when the table already exists. The adapter is only created
 * there, so getAdapter and repaint depend on onStart having run with a view.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

public class TableScreen extends Fragment {

    /**
     * Stored by setChartType and returned by getChartType; -1 means no type has been set yet.
     */
    protected int CHART_TYPE = -1;
    protected String chartTitle = "";
    private Context context;
    private TableBaseAdapter adapter;

    public static final int TABLE = 3;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Uses the application context for the inflater and ListView, not the hosting activity.
        context = inflater.getContext().getApplicationContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Table();
    }

    public void setChartType(int type, String title) {
        CHART_TYPE = type;
        chartTitle = title;
    }

    public TableBaseAdapter getAdapter() {
        return adapter;
    }

    public int getChartType() {
        return CHART_TYPE;
    }

    public void Table() {
        // Without a view there is no container yet, so nothing is built and adapter stays as it
        // was.
        if (getView() == null) return;
        LinearLayout layoutChart = (LinearLayout) getView().findViewById(R.id.chart);
        // onStart runs again each time the fragment comes back, so this check keeps a second
        // ListView and adapter from being added.
        if (layoutChart.getChildCount() > 0 && layoutChart.getChildAt(0) instanceof ListView) return;

        // Prepara tabela
        ListView table = new ListView(context);
        table.setDividerHeight(0);
        table.setScrollbarFadingEnabled(false);
        // Together with stack-from-bottom, this keeps the newest rows at the bottom in view as
        // items are added.
        table.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        table.setStackFromBottom(true);
        table.setSelector(android.R.color.transparent);

        // Apresenta gerenciador de layout
        layoutChart.addView(table);

        // Atualiza tabela
        adapter = new TableBaseAdapter(context);
        table.setAdapter(adapter);
        table.setVisibility(ListView.VISIBLE);
    }

    /**
     * Needs Table to have created the adapter; before that adapter is null and this throws.
     */
    public void repaint(){
        adapter.repaint();
    }

}
