/*
 * Feeds a ListView with measurement rows grouped by test. tableValues holds one text row per
 * measurement, and headerValues records the row index at which each test begins, with its number,
 * date, temperature set and metal. getView draws a row that starts a test with the header layout,
 * showing the header fields and that row's values, and draws every other row with the item layout.
 * setTestNumber must run before setDate, setTemperatureSet, setMetal or getTestNumber, because
 * those act on the last header and fail when there is none. add appends without notifying the
 * list; repaint does that.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

public class TableBaseAdapter extends BaseAdapter {
    /**
     * Not final because addAll replaces it with the caller's list object. Header indices stay
     * unchanged and keep pointing at positions in the new list.
     */
    private List<TableValues> tableValues  = new ArrayList<>();
    private final List<TableHeaderValues> headerValues = new ArrayList<>();

    private final LayoutInflater inflater;

    public TableBaseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A new header is created only when the number differs from the last header's number, and it
     * is attached to the next row to be added. For example, after 3 rows setTestNumber(2) creates
     * a header at index 3, and a second call with 2 changes nothing.
     */
    public void setTestNumber(int testNumber) {
        if(headerValues.size() == 0 || headerValues.get(headerValues.size() - 1).testNumber != testNumber) {
            TableHeaderValues object = new TableHeaderValues(tableValues.size(), testNumber);
            headerValues.add(object);
        }
    }

    public int getTestNumber() {
        return headerValues.get(headerValues.size() - 1).testNumber;
    }

    public void setDate(String date) {
        headerValues.get(headerValues.size() - 1).date = date;
    }

    /**
     * The temperature set and the metal are written only while still empty, so the first value for
     * a test is kept; the date is overwritten on every call.
     */
    void setTemperatureSet(String temperatureSet){
        if(headerValues.get(headerValues.size() - 1).temperatureSet.equals("")) {
            headerValues.get(headerValues.size() - 1).temperatureSet = temperatureSet;
        }
    }

    public void setMetal(String metal) {
        if(headerValues.get(headerValues.size() - 1).metal.equals("")) {
            headerValues.get(headerValues.size() - 1).metal = metal;
        }
    }

    @Override
    public int getCount() {
        return tableValues.size();
    }

    @Override
    public TableValues getItem(int position) {
        return tableValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    void addAll(List<TableValues> values) {
        this.tableValues = values;
        notifyDataSetChanged();
    }

    public void add(String elapsedTime, String resistance, String resistanceComp, String current,
                      String temperature) {
        TableValues values = new TableValues(elapsedTime,resistance, resistanceComp, current, temperature);
        tableValues.add(values);
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTV(int id, View view) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Linear search; null means the row does not start a test. If two headers share an index, the
     * earlier one in the list wins.
     */
    private TableHeaderValues getHeaderValues(int index) {

        for (TableHeaderValues values : headerValues) {
            if (values.index == index){
                return values;
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        TableHeaderValues header = getHeaderValues(position);
        if(header != null) {
            // Header rows are inflated anew on each call and are given no holder tag.
            v = inflater.inflate(R.layout.mpk257_table_header, parent, false);
            String n = header.testNumber + "";
            getTV(R.id.tv_number, v).setText(n);
            getTV(R.id.tv_date, v).setText(header.date);
            getTV(R.id.tv_elapsed, v).setText(tableValues.get(position).time);
            getTV(R.id.tv_resistance, v).setText(tableValues.get(position).resistance);
            getTV(R.id.tv_current, v).setText(tableValues.get(position).current);

            // Equipment 257 shows the temperature, metal and compensated resistance fields. Any
            // other equipment hides both these values and their labels.
            if(Main.equipmentId == 257) {
                getTV(R.id.tv_temperature_set, v).setText(header.temperatureSet);
                getTV(R.id.tv_metal, v).setText(header.metal);
                getTV(R.id.tv_resistance_comp, v).setText(tableValues.get(position).resistanceC);
                getTV(R.id.tv_temperature, v).setText(tableValues.get(position).temperature);
            } else {
                getTV(R.id.tv_temperature_set, v).setVisibility(View.GONE);
                getTV(R.id.tv_metal, v).setVisibility(View.GONE);
                getTV(R.id.tv_resistance_comp, v).setVisibility(View.GONE);
                getTV(R.id.tv_temperature, v).setVisibility(View.GONE);

                getTV(R.id.lb_metal, v).setVisibility(View.GONE);
                getTV(R.id.lb_temp, v).setVisibility(View.GONE);
                getTV(R.id.lb_rc, v).setVisibility(View.GONE);
                getTV(R.id.lb_temp_meas, v).setVisibility(View.GONE);
            }
        } else {
            if(v == null || v.getId() != R.layout.mpk257_table_item) {
                holder = new ViewHolder();
                // A newly inflated item view stores its five text views in a holder kept in its
                // tag, so later calls skip the findViewById lookups.
                v = inflater.inflate(R.layout.mpk257_table_item, parent, false);
                holder.tv_elapsed = getTV(R.id.tv_elapsed, v);
                holder.tv_resistance = getTV(R.id.tv_resistance, v);
                holder.tv_current = getTV(R.id.tv_current, v);
                holder.tv_resistance_comp = getTV(R.id.tv_resistance_comp, v);
                holder.tv_temperature = getTV(R.id.tv_temperature, v);
                v.setTag(holder);
            }

            holder = (ViewHolder) v.getTag();

            holder.tv_elapsed.setText(tableValues.get(position).time);
            holder.tv_resistance.setText(tableValues.get(position).resistance);
            holder.tv_current.setText(tableValues.get(position).current);
            if(Main.equipmentId == 257) {
                holder.tv_resistance_comp.setText(tableValues.get(position).resistanceC);
                holder.tv_temperature.setText(tableValues.get(position).temperature);
            } else {
                // Only hidden here, never made visible again on this path.
                holder.tv_resistance_comp.setVisibility(View.GONE);
                holder.tv_temperature.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Caches the text views of one item row.
     */
    static class ViewHolder {
        TextView tv_elapsed;

        TextView tv_resistance;

        TextView tv_current;

        TextView tv_resistance_comp;

        TextView tv_temperature;
    }
}
