/*
 * Backs a live measurement list in which each test's first row is drawn with a header above its
 * values. Rows are kept in one flat list, and each header stores the row index where its test
 * begins. Callers must therefore call setTestNumber before adding that test's first row with add,
 * and may then fill the header through setHeaderInfo. getView checks every position against the
 * header indexes and inflates the header layout there, otherwise a plain row that reuses a
 * ViewHolder.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TableBaseAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Replaced wholesale by addAll, so after that call this is the caller's own list, and clear
     * empties it too.
     */
    private List<TableValues> tableValues = new ArrayList<>();
    /**
     * One entry per test, in order of index; each index points into tableValues.
     */
    private final List<TableHeaderValues> headerValues = new ArrayList<>();

    public TableBaseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    // GRAVANDO NOVAS INFORMAÇÕES NO HEADER
    void setHeaderInfo(String date, String mode, String timer, String bsg) {
        // Only the latest header is updated; with no header yet the call does nothing.
        int last_header = headerValues.size() - 1;
        if(last_header>-1) {
            headerValues.get(last_header).date = date;
            headerValues.get(last_header).mode = mode;
            headerValues.get(last_header).timer = timer;
            headerValues.get(last_header).bsg = bsg;
            notifyDataSetChanged();
        }
    }

    public void setTestNumber(int testNumber) {
      // Adiciona um novo header somente quando o número do teste muda
      if(headerValues.size()==0 || headerValues.get((headerValues.size()-1) ).testNumber!=testNumber) {
          TableHeaderValues tblHeaderValues = new TableHeaderValues(tableValues.size(), testNumber);
          headerValues.add(tblHeaderValues);
      }
    }

    /**
     * Needs at least one header; on an empty list the index is -1 and get throws.
     */
    public int getTestNumber() { return headerValues.get((headerValues.size()-1) ).testNumber; }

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
        return 0;
    }

    void addAll(List<TableValues> tableValues) {
        this.tableValues = tableValues;
        notifyDataSetChanged();
    }

    public void add(String time, String ohm, String amp, String clamp) {
        // Does not notify the list; call repaint to show new rows.
        tableValues.add(new TableValues(time, ohm, amp, clamp));
    }

    public void clear() {
        headerValues.clear();
        tableValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Since add does not notify, this is the refresh step after rows have been added.
     */
    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTV(int id, View view) {
        return view.findViewById(id);
    }

    // GET HEADER VALUES
    private TableHeaderValues getHeaderValues(int position) {
        // Linear scan over the headers for every row drawn; returns null when no test starts at
        // this position.
        for(TableHeaderValues thv : headerValues) {
            if(thv.index==position)
                return thv;
        }
        return null;
    }

//    The binding in which its values are loaded in the list is done in getView.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TableHeaderValues thv;
        if((thv=getHeaderValues(position))!=null) {
            // Header rows are always inflated anew rather than reused, and they show the header
            // fields together with that position's row values.
            convertView = inflater.inflate(R.layout.mpkxx5r_table_header, parent, false);
            getTV(R.id.ui_txw_number, convertView).setText(String.format(Locale.US, "%d", thv.testNumber));
            getTV(R.id.ui_txw_date, convertView).setText(thv.date);
            getTV(R.id.ui_txw_mode, convertView).setText(thv.mode);
            getTV(R.id.ui_txw_timer, convertView).setText(thv.timer);
            getTV(R.id.ui_txw_bsg, convertView).setText(thv.bsg);
            getTV(R.id.ui_txw_elapsed, convertView).setText(tableValues.get(position).time);
            getTV(R.id.ui_txw_ohm, convertView).setText(tableValues.get(position).resistance);
            getTV(R.id.ui_txw_amp, convertView).setText(tableValues.get(position).current);
            getTV(R.id.ui_txw_loop, convertView).setText(tableValues.get(position).loop);
        } else {
            ViewHolder holder;
            // If the convertView is being recycled, we take its references and update them for
            // the current row.
            if (convertView == null || convertView.getId()!=R.layout.mpkxx5r_table_item) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.mpkxx5r_table_item, parent, false);
                holder.ui_txw_elapsed = getTV(R.id.tv_elapsed, convertView);
                holder.ui_txw_ohm = getTV(R.id.tv_resistance, convertView);
                holder.ui_txw_amp = getTV(R.id.tv_current, convertView);
                holder.ui_txw_loop = getTV(R.id.tv_loop, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.ui_txw_elapsed.setText(tableValues.get(position).time);
            holder.ui_txw_ohm.setText(tableValues.get(position).resistance);
            holder.ui_txw_amp.setText(tableValues.get(position).current);
            holder.ui_txw_loop.setText(tableValues.get(position).loop);
        }
        return convertView;
    }

    /* Holder to improve performance. */
    static class ViewHolder {
        TextView ui_txw_elapsed;
        TextView ui_txw_ohm;
        TextView ui_txw_amp;
        TextView ui_txw_loop;
    }

}
