/*
 * List adapter that keeps TM25R measurements in insertion order and binds each one to a row
 * inflated from the table header layout, together with the two resistance column labels. Callers
 * change the data with add, remove or clear and must then call repaint so the ListView redraws;
 * ViewHolder caches a row's TextViews so recycled rows skip the id lookups.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.TM25R.Measurement;

import java.util.ArrayList;
import java.util.List;

public class TableBaseAdapter extends BaseAdapter {

    private final List<Measurement> values;
    private final LayoutInflater inflater;

    /**
     * Both labels stay empty until setLabelR and setLabelRc are called.
     */
    private String labelR = "", labelRc = "";

    public TableBaseAdapter(Context context) {
        values = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return values.size();
    }

    public void setLabelR(String txt) {
        labelR = txt;
    }

    public void setLabelRc(String txt) {
        labelRc = txt;
    }

    public Measurement getItem(int position) {
        return values.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public void add(Measurement measurement) {
        values.add(measurement);
    }

    /**
     * position must be between 0 and getCount() - 1, or List.remove throws.
     */
    public void remove(int position) {
        values.remove(position);
    }

    public void clear() {
        values.clear();
    }

    /**
     * The ListView reads the data only through getCount and getView, so changes show only after
     * this notification.
     */
    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTV(int id, View view) {
        return (TextView) view.findViewById(id);
    }

    public View getView(int position, View view, ViewGroup parent) {

        // A null view means there is no recycled row, so a new row is inflated and its holder
        // stored in the tag, which the next line reads for both new and reused rows.
        if (view == null) {

            ViewHolder holder = new ViewHolder();
            view = inflater.inflate(R.layout.tm25r_table_header, parent, false);

            holder.tv_text_number = getTV(R.id.tv_number, view);
            holder.tv_date = getTV(R.id.tv_date, view);
            holder.tv_r = getTV(R.id.tv_r, view);
            holder.tv_rc = getTV(R.id.tv_rc, view);
            holder.tv_c = getTV(R.id.tv_c, view);
            holder.tv_l = getTV(R.id.tv_l, view);
            holder.tv_label_resistance = getTV(R.id.tv_label_resistance, view);
            holder.tv_label_resistanceC = getTV(R.id.tv_label_resistanceC, view);

            view.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.tv_text_number.setText(values.get(position).getTestNumber());
        holder.tv_date.setText(values.get(position).getDate());
        holder.tv_r.setText(values.get(position).getResistance());
        holder.tv_rc.setText(values.get(position).getResistanceCompensated());
        holder.tv_c.setText(values.get(position).getCapacitance());
        holder.tv_l.setText(values.get(position).getInductance());
        // The labels are written into every row, so a label change reaches all visible rows on the
        // next repaint.
        holder.tv_label_resistance.setText(labelR);
        holder.tv_label_resistanceC.setText(labelRc);

        return view;
    }

    /**
     * Holds a row's TextViews, looked up once for each inflated row.
     */
    static class ViewHolder {
        TextView tv_text_number;
        TextView tv_date;
        TextView tv_label_resistance;
        TextView tv_label_resistanceC;
        TextView tv_r;
        TextView tv_rc;
        TextView tv_c;
        TextView tv_l;
    }
}
