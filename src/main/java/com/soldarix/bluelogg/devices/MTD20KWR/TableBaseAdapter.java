/*
 * Adapter that turns a list of MeasureAndroid records into rows of the mtd20kwr_table_item layout
 * for a list view. The list it reads from is either its own, filled through add, or one handed
 * over whole through addAll; each change calls notifyDataSetChanged so the list view asks for its
 * rows again. getView reuses recycled row views through a ViewHolder kept in the view tag. It
 * shows or hides the audio icon, the rho pair and the distance/depth pairs from each record's
 * data.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;

public class TableBaseAdapter extends BaseAdapter {

    /**
     * Backing rows; replaced by reference in addAll, so after that call this is the caller's list
     * and the caller's later edits show here after a repaint.
     */
    private ArrayList<MeasureAndroid> values = new ArrayList<>();

    private final LayoutInflater inflater;

    TableBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public MeasureAndroid getItem(int position) {
        return values.get(position);
    }

    /**
     * Every position reports id 0, so the list view cannot tell rows apart by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the row's child views so findViewById runs only once, when a row view is first
     * inflated, and not each time the row is reused.
     */
    static class ViewHolder {
        TextView table_lb_test_date;
        TextView table_lb_test_type;
        TextView table_lb_result;
        TextView table_lb_rho_label;
        TextView table_lb_rho;
        TextView table_lb_distance;
        TextView table_lb_distance_label;
        TextView table_lb_deep;
        TextView table_lb_deep_label;
        ImageView img_audio;
        LinearLayout table_main_container;
    }

    /**
     * Keeps the given list itself rather than copying its items, then asks for a redraw; clear and
     * add on this adapter will then change the caller's list too.
     */
    void addAll(ArrayList<MeasureAndroid> publicValues) {
        values = publicValues;
        notifyDataSetChanged();
    }

    public void clear(){
        values.clear();
        notifyDataSetChanged();
    }
    public void add(MeasureAndroid obj){
        values.add(obj);
        notifyDataSetChanged();
    }

    /**
     * Redraws after the records in the list were changed in place, where size and order may be the
     * same but field values differ.
     */
    public void repaint(){
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row exists, so a new one is inflated, bound to a
        // new holder and tagged; otherwise the holder comes from the tag set here earlier.
        if(convertView == null){
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row to it, since the list view adds it.
            convertView = inflater.inflate(R.layout.mtd20kwr_table_item, parent,false);
            holder = new ViewHolder();

            holder.img_audio = (ImageView) convertView.findViewById(R.id.img_audio);
            holder.table_main_container = (LinearLayout) convertView.findViewById(R.id.table_main_container);

            holder.table_lb_test_date = (TextView) convertView.findViewById(R.id.table_lb_test_date);
            holder.table_lb_test_type = (TextView) convertView.findViewById(R.id.table_lb_test_type);
            holder.table_lb_result = (TextView) convertView.findViewById(R.id.table_lb_result);
            holder.table_lb_rho_label = (TextView) convertView.findViewById(R.id.table_lb_rho_label);
            holder.table_lb_rho = (TextView) convertView.findViewById(R.id.table_lb_rho);
            holder.table_lb_distance_label = (TextView) convertView.findViewById(R.id.table_lb_distance_label);
            holder.table_lb_distance = (TextView) convertView.findViewById(R.id.table_lb_distance);
            holder.table_lb_deep_label = (TextView) convertView.findViewById(R.id.table_lb_deep_label);
            holder.table_lb_deep = (TextView) convertView.findViewById(R.id.table_lb_deep);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // An empty audio path means no recording; INVISIBLE rather than GONE keeps the icon's
        // space, so columns line up across rows.
        if (values.get(position).getAudioPath().equals("")) holder.img_audio.setVisibility(View.INVISIBLE);
        else holder.img_audio.setVisibility(View.VISIBLE);

        // Rho is only shown for mode 1; its text is still set below in every mode, so a recycled
        // row never carries an older value.
        if (values.get(position).getMode() == 1) {
            holder.table_lb_rho_label.setVisibility(View.VISIBLE);
            holder.table_lb_rho.setVisibility(View.VISIBLE);
        } else {
            holder.table_lb_rho_label.setVisibility(View.INVISIBLE);
            holder.table_lb_rho.setVisibility(View.INVISIBLE);
        }

            holder.table_lb_test_date.setText(values.get(position).getTestDate());
            holder.table_lb_test_type.setText(values.get(position).getTestType());
            holder.table_lb_result.setText(values.get(position).getResult());
            holder.table_lb_rho.setText(values.get(position).getRho());

            // Each branch sets visibility explicitly, because a recycled row may still show the
            // state of the record it drew before.
            if (!values.get(position).getDistance().equals("")) {
                // Distance & rod deep
                holder.table_lb_distance.setVisibility(View.VISIBLE);
                holder.table_lb_distance_label.setVisibility(View.VISIBLE);
                holder.table_lb_distance.setText(values.get(position).getDistance());
                holder.table_lb_deep.setVisibility(View.VISIBLE);
                holder.table_lb_deep_label.setVisibility(View.VISIBLE);
                holder.table_lb_deep.setText(values.get(position).getRodDeep());
            } else {
                holder.table_lb_distance.setVisibility(View.INVISIBLE);
                holder.table_lb_distance_label.setVisibility(View.INVISIBLE);
                holder.table_lb_deep.setVisibility(View.INVISIBLE);
                holder.table_lb_deep_label.setVisibility(View.INVISIBLE);
            }

        return convertView;
    }
}
