/*
 * Feeds a list view with one measurement table: rows of time, voltage, resistance and current,
 * plus summary strings (test number, date, DAI, PI, SVT, CAP) drawn only in the first row's header
 * layout. Add, clear, each setter and an in-range remove change the list or a field and then call
 * notifyDataSetChanged, so the list redraws. getView reads this shared state each time it draws a
 * row. The two enable flags show or hide the DAI/PI and SVT parts of the header.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.TableValues;

import java.util.ArrayList;
import java.util.List;

public class TableBaseAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Read by getView to set header visibility; false sets the title and value views to GONE, so
     * they take no space in the layout.
     */
    private boolean hasDaiPi = false;
    private boolean hasSVT = false;
    /**
     * Summary strings start at the placeholder " - - -" and clear() restores it; a field shows the
     * placeholder until its setter is called.
     */
    private String testNumber = " - - -";
    private String dai = " - - -";
    private String pi = " - - -";
    private String cap = " - - -";
    private String svt = " - - -";
    private String date = " - - -";
    /**
     * One entry per row. Row 0 feeds both the header and the first measurement columns, so
     * getCount equals the number of measurements, not measurements plus one.
     */
    private final List<TableValues> tableValues = new ArrayList<TableValues>();

    public TableBaseAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return tableValues.size();
    }

    @Override
    public TableValues getItem(int which) {
        return tableValues.get(which);
    }

    @Override
    public long getItemId(int which) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Appends at the end, so rows appear in call order; after three calls, the third call's values
     * are row 2.
     */
    public void add(String time, String voltage, String resistance, String current) {
        tableValues.add(new TableValues(time, voltage, resistance, current));
        notifyDataSetChanged();
    }

    public void remove(int which) {
        // An index at or past the end is ignored, and in that case no redraw is requested.
        if (tableValues.size() > which) {
            tableValues.remove(which);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        // Each summary field is reset to the placeholder only if it is not null, so a field a
        // setter made null stays null. The row list is also emptied, which makes getCount 0, so no
        // header row is drawn until a row is added.
        if (testNumber != null) testNumber = " - - -";
        if (dai != null) dai = " - - -";
        if (pi != null) pi = " - - -";
        if (cap != null) cap = " - - -";
        if (svt != null) svt = " - - -";
        if (date != null) date = " - - -";
        tableValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Asks the list to redraw without changing any data.
     */
    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTV(int id, View convertView) {
        return ((TextView) convertView.findViewById(id));
    }

    public void setDaiPiEnabled(boolean enabled) {
        hasDaiPi = enabled;
        notifyDataSetChanged();
    }

    public void setSVTEnabled(boolean enabled) {
        hasSVT = enabled;
        notifyDataSetChanged();
    }

    /**
     * The int is turned into text by string concatenation, so 7 becomes "7".
     */
    public void setTestNumber(int textNumber) {
        this.testNumber = textNumber + "";
        notifyDataSetChanged();
    }

    public void setTestNumber(String textNumber) {
        this.testNumber = textNumber;
        notifyDataSetChanged();
    }

    public void setDate(String date) {
        this.date = date;
        notifyDataSetChanged();
    }

    public void setDAI(String dai) {
        this.dai = dai;
        notifyDataSetChanged();
    }

    public void setPI(String pi) {
        this.pi = pi;
        notifyDataSetChanged();
    }

    public void setSVT(String svt) {
        this.svt = svt;
        notifyDataSetChanged();
    }

    public void setCAP(String cap) {
        this.cap = cap;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Row 0 uses the header layout, which holds the summary fields as well as the four
        // measurement columns. Every other row uses the plain table_item layout, which has only
        // the columns.
        if (position == 0) {
            // A new view is inflated when none is given or when the given view's id differs from
            // the compared layout id. Otherwise the ViewHolder stored in its tag is reused, so the
            // views need not be looked up again.
            if ((convertView == null) || (convertView.getId() != R.layout.table_item)) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.md10kvx_table_header, parent, false);
                holder.ui_txw_test_number = getTV(R.id.tv_number, convertView);
                holder.ui_txw_date = getTV(R.id.tv_date, convertView);
                holder.ui_txw_title_dai = getTV(R.id.tvTitleDAI, convertView);
                holder.ui_txw_title_svt = getTV(R.id.tvTitleSVT, convertView);
                holder.ui_txw_title_pi = getTV(R.id.tvTitlePI, convertView);
                holder.ui_txw_dai = getTV(R.id.tvDAI, convertView);
                holder.ui_txw_pi = getTV(R.id.tvPI, convertView);
                holder.ui_txw_svt = getTV(R.id.tvSVT, convertView);
                holder.ui_txw_cap = getTV(R.id.tvCAP, convertView);
                holder.ui_txw_elapsed = getTV(R.id.col_a, convertView);
                holder.ui_txw_ohms = getTV(R.id.col_c, convertView);
                holder.ui_txw_volts = getTV(R.id.col_b, convertView);
                holder.ui_txw_amps = getTV(R.id.col_d, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Summary text and visibility are set on every bind, because a reused header view may
            // still hold values from an earlier draw.
            holder.ui_txw_test_number.setText(testNumber);
            holder.ui_txw_date.setText(date);
            holder.ui_txw_title_dai.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            holder.ui_txw_dai.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            holder.ui_txw_title_pi.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            holder.ui_txw_pi.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            holder.ui_txw_title_svt.setVisibility(hasSVT ? View.VISIBLE : View.GONE);
            holder.ui_txw_svt.setVisibility(hasSVT ? View.VISIBLE : View.GONE);
            holder.ui_txw_dai.setText(dai);
            holder.ui_txw_pi.setText(pi);
            holder.ui_txw_svt.setText(svt);
            holder.ui_txw_cap.setText(cap);
            // The header row also shows the first measurement, from tableValues index 0.
            holder.ui_txw_elapsed.setText(tableValues.get(position).getTime());
            holder.ui_txw_volts.setText(tableValues.get(position).getVoltage());
            holder.ui_txw_ohms.setText(tableValues.get(position).getResistance());
            holder.ui_txw_amps.setText(tableValues.get(position).getCurrent());
        } else {
            if ((convertView == null) || (convertView.getId() != R.layout.md10kvx_table_header)) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.table_item, parent, false);
                holder.ui_txw_elapsed = getTV(R.id.col_a, convertView);
                holder.ui_txw_ohms = getTV(R.id.col_c, convertView);
                holder.ui_txw_volts = getTV(R.id.col_b, convertView);
                holder.ui_txw_amps = getTV(R.id.col_d, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Column mapping is the same as in the header: col_a time, col_b voltage, col_c
            // resistance, col_d current.
            holder.ui_txw_elapsed.setText(tableValues.get(position).getTime());
            holder.ui_txw_volts.setText(tableValues.get(position).getVoltage());
            holder.ui_txw_ohms.setText(tableValues.get(position).getResistance());
            holder.ui_txw_amps.setText(tableValues.get(position).getCurrent());
        }
        return convertView;
    }

    /**
     * Caches the TextViews found in a row so getView can fill them without calling findViewById
     * each time. For plain rows only the four column fields are set and the rest stay null.
     */
    static class ViewHolder {
        TextView ui_txw_test_number;
        TextView ui_txw_date;
        TextView ui_txw_title_dai;
        TextView ui_txw_title_pi;
        TextView ui_txw_title_svt;
        TextView ui_txw_dai;
        TextView ui_txw_pi;
        TextView ui_txw_svt;
        TextView ui_txw_cap;
        TextView ui_txw_elapsed;
        TextView ui_txw_volts;
        TextView ui_txw_ohms;
        TextView ui_txw_amps;
    }
}
