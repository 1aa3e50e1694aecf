/*
 * Fragment that shows TM25R measurements in a ListView added at runtime to the layout's chart
 * container, with TableBaseAdapter behind it. createTable builds the list on onStart, and update,
 * setAllValues and isImpedance then change the adapter's rows or column labels and repaint.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.TM25R.Measurement;

import java.util.ArrayList;

public class Table extends Fragment {

    private TableBaseAdapter adapter;
    private ListView listView;
    private LinearLayout layout;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        createTable();
    }

    /**
     * Returns early when the view does not exist yet or the container already has children, so
     * repeated onStart calls never add a second ListView.
     */
    public void createTable() {

        if (view == null)
            return;

        layout = view.findViewById(R.id.chart);
        if (layout.getChildCount() > 0)
            return;

        listView = new ListView(layout.getContext());
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        listView.setScrollbarFadingEnabled(false);

        layout.addView(listView);

        adapter = new TableBaseAdapter(layout.getContext());
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs createTable to have run, since adapter stays null until then; each call appends one
     * row and refreshes the list.
     */
    public void update(Measurement measurement) {
        adapter.add(measurement);
        adapter.repaint();
    }

    public void isImpedance(Boolean value) {
        if (adapter == null)
            return;
        // Null or false gives the labels R and Rc, and true gives Z and R, the same pairs used in
        // the PDF table header.
        if (value != null && value) {
            adapter.setLabelRc("R");
            adapter.setLabelR("Z");
        } else {
            adapter.setLabelRc("Rc");
            adapter.setLabelR("R");
        }
        adapter.repaint();
    }

    public void repaint() {
        adapter.repaint();
    }

    /**
     * Replaces every row with the given list, keeping its order.
     */
    public void setAllValues(ArrayList<Measurement> list) {
        adapter.clear();
        for (Measurement measurement : list)
            adapter.add(measurement);
        adapter.repaint();
    }

    /**
     * Builds the table if it was never made, empties it and leaves only the list in the container;
     * any exception is logged.
     */
    public void reset() {
        try {
            if (layout == null)
                createTable();
            adapter.clear();
            adapter.repaint();
            layout.removeAllViews();
            layout.addView(listView);
        } catch (Exception err) {
            Log.e("ERROR", "" + err.getMessage());
        }
    }
}
