/*
 * Supplies a ListView with one row per reading in values, which starts empty and is either
 * replaced by addAll or changed in place by add and clear, each followed by notifyDataSetChanged
 * so the list asks getCount and getView again. getView fills recycled rows, so every label, text
 * and visibility it sets is set again on each call, and only the step inside the inflate branch
 * runs once per row view.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;

/**
 * Binds MeasureAndroid readings to em4058_table_item rows. This instrument has no frequency
 * scan, so the row's scan table stays hidden.
 */
public class TableBaseAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * After addAll this is the caller's list, so clear and add below also empty or grow that list.
     */
    private ArrayList<MeasureAndroid> values = new ArrayList<>();

    TableBaseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public MeasureAndroid getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not tied to a reading once rows move.
        return position;
    }

    /**
     * Shows the caller's own list, so later changes to it are seen after notifyDataSetChanged.
     */
    void addAll(ArrayList<MeasureAndroid> newList) {
        values = newList;
        notifyDataSetChanged();
    }

    public void clear() {
        values.clear();
        notifyDataSetChanged();
    }

    public void add(MeasureAndroid item) {
        values.add(item);
        notifyDataSetChanged();
    }

    /**
     * For readings changed inside the list itself, where no add or clear announced the change.
     */
    public void repaint() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.em4058_table_item, viewgroup, false);
            // Hidden only when a row is first inflated; nothing in this adapter shows it again, so
            // recycled rows keep it hidden.
            view.findViewById(R.id.table_scan_results).setVisibility(View.GONE);
        }
        MeasureAndroid measure = values.get(i);
        view.findViewById(R.id.img_audio).setVisibility(measure.getAudioPath().equals("") ? View.INVISIBLE : View.VISIBLE);
        // Four-pole tests with a distance are resistivity readings.
        boolean rho = measure.getTestType().contains("4") && !measure.getDistance().contains("Rx");
        ((TextView) view.findViewById(R.id.em4058_table_item_measure_unity)).setText(rho ? "\u03C1=" : "R=");
        ((TextView) view.findViewById(R.id.table_lb_test_number)).setText(measure.getTestNumber() + " ");
        ((TextView) view.findViewById(R.id.table_lb_test_date)).setText(measure.getTestDate());
        ((TextView) view.findViewById(R.id.table_lb_test_type)).setText(measure.getTestType());
        ((TextView) view.findViewById(R.id.table_lb_result)).setText(measure.getResult());
        ((TextView) view.findViewById(R.id.table_lb_frequency)).setText(measure.getFrequency());
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not a distance was
        // given.
        int distance = measure.getDistance().equals("") ? View.INVISIBLE : View.VISIBLE;
        view.findViewById(R.id.table_lb_distance_label).setVisibility(distance);
        TextView distanceView = view.findViewById(R.id.table_lb_distance);
        distanceView.setVisibility(distance);
        distanceView.setText(measure.getDistance());
        ((TextView) view.findViewById(R.id.table_lb_voltage)).setText(measure.getVoltage());
        return view;
    }
}
