/*
 * Feeds the EM4058 results list with one row per MeasureAndroid. The adapter keeps a single list
 * that add, addAll and clear change before calling notifyDataSetChanged. getView inflates
 * em4058_table_item only when no recycled view is given and caches its child views in a ViewHolder
 * stored as the view's tag. It then fills the fields on every call and toggles the audio icon, the
 * scan table and the distance fields according to the measure's values.
 */
package com.soldarix.bluelogg.devices.EM40XX;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;

public class TableBaseAdapter extends BaseAdapter {

    /**
     * Caches the findViewById lookups for one row, so a recycled row only needs new text and
     * visibility.
     */
    static class ViewHolder {

        ImageView img_audio;

        TextView table_lb_test_number;
        TextView table_lb_test_date;
        TextView table_lb_test_type;
        TextView table_item_measure_unity;
        TextView table_lb_result;
        TextView table_lb_frequency;
        TextView table_lb_distance_label;
        TextView table_lb_distance;
        TextView table_lb_voltage;
        TextView table_lb_270Hz;
        TextView table_lb_570Hz;
        TextView table_lb_870Hz;
        TextView table_lb_1170Hz;
        TextView table_lb_1470Hz;

        TableLayout table_scan_results;
        LinearLayout table_main_container;
    }

    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until items are added.
     */
    private ArrayList<MeasureAndroid> values = new ArrayList<>();

    TableBaseAdapter(Context context) {

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.values.size();
    }

    @Override
    public MeasureAndroid getItem(int position) {
        return this.values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the ids are not stable and cannot tell rows apart.
        return 0;
    }

    /**
     * Replaces the list reference instead of copying or appending, so later add or clear calls
     * change the caller's list too.
     */
    void addAll(ArrayList<MeasureAndroid> newList) {
        this.values = newList;
        this.notifyDataSetChanged();
    }

    /**
     * Empties whichever list is held, which after addAll is the caller's own list.
     */
    public void clear() {
        this.values.clear();
        this.notifyDataSetChanged();
    }

    public void add(MeasureAndroid item) {
        this.values.add(item);
        this.notifyDataSetChanged();
    }

    /**
     * Use after changing items inside the held list so the rows are redrawn.
     */
    public void repaint() {
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        ViewHolder holder;

        // The view is inflated against the parent without attaching it, so it gets the parent's
        // layout params and the list itself places the row.
        if (view == null) {

            // Load table row view
            view = this.inflater.inflate(R.layout.em4058_table_item, viewgroup, false);

            holder = new ViewHolder();

            // Load table row textviews
            holder.img_audio = (ImageView) view.findViewById(R.id.img_audio);

            holder.table_main_container = (LinearLayout) view.findViewById(R.id.table_main_container);

            holder.table_scan_results = (TableLayout) view.findViewById(R.id.table_scan_results);
            holder.table_item_measure_unity = (TextView) view.findViewById(R.id.em4058_table_item_measure_unity);

            holder.table_lb_test_number = (TextView) view.findViewById(R.id.table_lb_test_number);
            holder.table_lb_test_date = (TextView) view.findViewById(R.id.table_lb_test_date);
            holder.table_lb_test_type = (TextView) view.findViewById(R.id.table_lb_test_type);
            holder.table_lb_result = (TextView) view.findViewById(R.id.table_lb_result);
            holder.table_lb_frequency = (TextView) view.findViewById(R.id.table_lb_frequency);
            holder.table_lb_distance_label = (TextView) view.findViewById(R.id.table_lb_distance_label);
            holder.table_lb_distance = (TextView) view.findViewById(R.id.table_lb_distance);
            holder.table_lb_voltage = (TextView) view.findViewById(R.id.table_lb_voltage);
            holder.table_lb_270Hz = (TextView) view.findViewById(R.id.table_lb_270Hz);
            holder.table_lb_570Hz = (TextView) view.findViewById(R.id.table_lb_570Hz);
            holder.table_lb_870Hz = (TextView) view.findViewById(R.id.table_lb_870Hz);
            holder.table_lb_1170Hz = (TextView) view.findViewById(R.id.table_lb_1170Hz);
            holder.table_lb_1470Hz = (TextView) view.findViewById(R.id.table_lb_1470Hz);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // getAudioPath must not be null; an empty path hides the icon with INVISIBLE, which keeps
        // its space so the columns stay aligned.
        if (!this.values.get(i).getAudioPath().equals("")) {
            holder.img_audio.setVisibility(View.VISIBLE);
        } else {
            holder.img_audio.setVisibility(View.INVISIBLE);
        }

        // Only a frequency of exactly "SCAN" shows the per-frequency table; otherwise GONE removes
        // its space entirely.
        if (this.values.get(i).getFrequency().equals("SCAN")) {
            holder.table_scan_results.setVisibility(View.VISIBLE);
        } else {
            holder.table_scan_results.setVisibility(View.GONE);
        }

        // Picks the label in front of the result, for example test type "4" with distance "10"
        // gives "ρ=", while a distance containing "Rx" or a type without "4" gives "R=".
        if (this.values.get(i).getTestType().contains("4") &&
                !this.values.get(i).getDistance().contains("Rx")) {

            holder.table_item_measure_unity.setText("\u03C1=");

        } else {
            holder.table_item_measure_unity.setText("R=");
        }

        // A space is added after the test number, which turns the number into text for setText.
        holder.table_lb_test_number.setText(this.values.get(i).getTestNumber() + " ");
        holder.table_lb_test_date.setText(this.values.get(i).getTestDate());
        holder.table_lb_test_type.setText(this.values.get(i).getTestType());
        holder.table_lb_result.setText(this.values.get(i).getResult());
        holder.table_lb_frequency.setText(this.values.get(i).getFrequency());

        // The distance value and its label are shown or hidden together; with INVISIBLE their
        // space is kept.
        if (!this.values.get(i).getDistance().equals("")) {
            holder.table_lb_distance.setVisibility(View.VISIBLE);
            holder.table_lb_distance_label.setVisibility(View.VISIBLE);
            holder.table_lb_distance.setText(this.values.get(i).getDistance());
        } else {
            holder.table_lb_distance.setVisibility(View.INVISIBLE);
            holder.table_lb_distance_label.setVisibility(View.INVISIBLE);
        }
        holder.table_lb_voltage.setText(this.values.get(i).getVoltage());
        holder.table_lb_270Hz.setText(this.values.get(i).getResult270Hz());
        holder.table_lb_570Hz.setText(this.values.get(i).getResult570Hz());
        holder.table_lb_870Hz.setText(this.values.get(i).getResult870Hz());
        holder.table_lb_1170Hz.setText(this.values.get(i).getResult1170Hz());
        holder.table_lb_1470Hz.setText(this.values.get(i).getResult1470Hz());


        return view;
    }
}
