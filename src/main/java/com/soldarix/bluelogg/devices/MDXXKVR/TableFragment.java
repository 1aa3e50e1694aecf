/*
 * Shows a growing table of measurements inside the chart layout of its inflated view, using a
 * ListView backed by TableBaseAdapter. The list and adapter are created by build, which needs
 * onCreateView to have run; loading data calls build when no adapter exists yet. Each Measure
 * becomes a row of elapsed time, ohms, volts and amps, and one with the same elapsed text as the
 * last row replaces it. reset empties the adapter and hides the table.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MDXXKVR.Measure;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableFragment extends Fragment {

    private final Logger            log  = LoggerFactory.getLogger(TableFragment.class);

    private View                    view;
    private TableBaseAdapter        adapter;
    private LinearLayout            layout;
    private ListView                list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dropping the adapter makes the next load call build again for the new view.
        view = inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
        adapter = null;
        return view;
    }

    public void build() {

        if (view == null) {
            return;
        }

        layout = view.findViewById(R.id.chart);

        // A chart that already holds more than one child is left as it is, with no new list or
        // adapter.
        if (layout.getChildCount() > 1) {
            return;
        }

        list = new ListView(layout.getContext());
        list.setDividerHeight(0);
        layout.addView(list);
        adapter = new TableBaseAdapter(layout.getContext());
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
    }

    public TableBaseAdapter getHeader() {
        showTable(true);
        return adapter;
    }

    public void showTable(boolean b) {
        // Visibility changes only when it differs from the requested state.
        if (list != null && b != (list.getVisibility() == View.VISIBLE)) {
            list.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    public void update(Measure measure) {

        loadData(measure);

        if (adapter != null) {
            adapter.repaint();
        }
    }

    private void loadData(Measure measure) {

        if (adapter == null) {
            build();
        }

        // A reading with the same elapsed text as the last row replaces it; e.g. a last row at
        // "00:10" and a new "00:10" measure leave one "00:10" row holding the new values.
        if (adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1).getTime().equals(measure.getElapsedAsString())) {
            adapter.remove(adapter.getCount() - 1);
        }

        adapter.add(measure.getElapsedAsString(), measure.getOhmsAsString(), measure.getVoltsAsString(), measure.getAmpsAsString());
    }

    public void repaint() {
        adapter.repaint();
    }

    /**
     * Loads every measure before a single repaint, so the list redraws once for the whole batch.
     */
    public void setAllValues(ArrayList<Measure> measures) {
        for (Measure measure : measures) {
            loadData(measure);
        }

        if (adapter != null) {
            adapter.repaint();
        }
    }

    public void reset() {

        try {
            if (layout == null || adapter == null) {
                build();
            }

            adapter.clear();
            adapter.repaint();
            // Leaves the list as the chart layout's only child.
            layout.removeAllViews();
            layout.addView(list);

            showTable(false);
            
        } catch (Exception e) {
            log.error("reset", e);
        }
    }
}
