/*
 * Feeds a list view with a measurement table. Each added row of time, voltage, current and ohms
 * strings becomes one list row, and position 0 is drawn with a header layout that also shows
 * test-level summary values (number, date, mode, reason, result, PI, SVT) next to the first row's
 * values. Callers add rows with add and summary values with the setters, then call repaint to
 * redraw; only setResult redraws by itself. Two flags decide whether the ohms, PI and SVT cells
 * are visible, and clear resets the summary and the rows but leaves those flags alone.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MUtils;

import java.util.ArrayList;
import java.util.List;

public class TableBaseAdapter extends BaseAdapter {

    /**
     * When false, getView hides the ohms cells and the PI cells in both the header and every data
     * row.
     */
    private boolean showResistance = true;
    /**
     * Shows the SVT cells and hides the PI cells in the header; it is set by showSVT or by setSVT.
     */
    private boolean showSVT = false;

    void showResistance(boolean option) { showResistance = option; }
    void showSVT(boolean option) { showSVT = option; }

    /**
     * Caches the cell lookups of an inflated row through setTag; a header holder fills every
     * field, a data-row holder only the four column fields.
     */
    static class ViewHolder {
        TextView tv_elapsed, tv_voltage, tv_current, tv_ohms;
        TextView tv_test_date;
        TextView tv_test_number;
        TextView tv_mode;
        TextView tv_reason;
        TextView tv_result;
        TextView tv_title_col_d;
        TextView ui_tv_pi_title, ui_tv_pi;
        TextView ui_tv_svt_title, ui_tv_svt;
    }

    /**
     * One entry per list row, in order; entry 0 is shown inside the header, so with an empty list
     * getCount is 0 and no header appears at all.
     */
    final private List<TableValues> tableValues = new ArrayList<>();

    private final LayoutInflater inflater;

    public TableBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() { return tableValues.size(); }

    @Override
    public TableValues getItem(int position) { return tableValues.get(position); }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Appends a row without notifying the view, so it shows up only after repaint or setResult.
     */
    public void add(String time, String voltage, String current, String ohms) {
        tableValues.add(new TableValues(time, voltage, current, ohms));
    }

    /**
     * The index must exist in the list; like add, this does not redraw.
     */
    public void remove(int position) { tableValues.remove(position); }

    /**
     * Summary values that only the header row displays; each keeps the placeholder until its
     * setter runs.
     */
    private String testNumber = " - - -";
    private String reason = " - - -";
    private String mode = " - - -";
    private String result = " - - -";
    private String date = " - - -";
    private String pi = " - - -";
    private String svt = " - - -";

    /**
     * Puts every summary value back to the placeholder and drops all rows without redrawing;
     * showResistance and showSVT keep their current values.
     */
    public void clear() {
        if (testNumber != null) testNumber = " - - -";
        if (reason != null) reason = " - - -";
        if (mode != null) mode = " - - -";
        if (result != null) result = " - - -";
        if (date != null) date = " - - -";
        if (pi != null) pi = " - - -";
        if (svt != null) svt = " - - -";
        tableValues.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTV(int id, View convertView) {
        return convertView.findViewById(id);
    }

    public void setTestNumber(int nTest) {
        testNumber = "" + nTest;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPI(String pi) {
        this.pi = pi;
    }

    /**
     * Also switches the SVT cells on or off, which in turn hides the PI cells or lets them show.
     */
    public void setSVT(String svt, boolean showSvt) {
        this.svt = svt;
        this.showSVT = showSvt;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Turns status into four hex digits and then into a bit array: bits 0 and 1 choose the reason,
     * and bits 2 and 3 choose the result. If neither bit 0 nor bit 1 is set, reason keeps its
     * earlier value. For example, bits 2 and 3 both set give pass, bit 3 alone gives fail, bit 2
     * alone gives aborted, and neither gives the placeholder.
     */
    public void setResult(int status) {
        boolean[] bits = MUtils.hexToBitArray(MUtils.intToHex(status, 4));

        if (bits[0]) reason = inflater.getContext().getString(R.string.spark_detection).toUpperCase();
        else if (bits[1]) reason = inflater.getContext().getString(R.string.overcurrent).toUpperCase();

        if (bits[2] && bits[3]) result = inflater.getContext().getString(R.string.pass);
        else if (!bits[2] && bits[3]) result = inflater.getContext().getString(R.string.fail);
        else if (bits[2]) result = inflater.getContext().getString(R.string.aborted);
        else result = " - - - ";

        // Redraws at once, unlike the other setters, which rely on repaint.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Row 0 uses the header layout, which carries the summary cells plus its own copy of the
        // four data columns.
        if(position == 0) {
            if(convertView == null || convertView.getId() != R.layout.table_item) {

                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.hp60kv_table_header, parent, false);

                holder.tv_test_number = getTV(R.id.tv_number, convertView);
                holder.tv_test_date = getTV(R.id.tv_date, convertView);
                holder.tv_mode = getTV(R.id.tv_mode, convertView);
                holder.tv_reason = getTV(R.id.tv_reason, convertView);
                holder.tv_result = getTV(R.id.tv_test_result, convertView);

                holder.tv_elapsed = getTV(R.id.col_a, convertView);
                holder.tv_voltage = getTV(R.id.col_b, convertView);
                holder.tv_current = getTV(R.id.col_c, convertView);
                holder.tv_ohms = getTV(R.id.col_d, convertView);
                holder.tv_title_col_d = getTV(R.id.title_col_d, convertView);

                holder.ui_tv_pi_title = getTV(R.id.ui_tv_pi_title, convertView);
                holder.ui_tv_pi = getTV(R.id.ui_tv_pi, convertView);

                holder.ui_tv_svt_title = getTV(R.id.ui_tv_svt_title, convertView);
                holder.ui_tv_svt = getTV(R.id.ui_tv_svt, convertView);

                // Keeps the holder on the view so that a reused view skips the findViewById
                // lookups.
                convertView.setTag(holder);

            } else {
                // Reuse the ViewHolder stored on the recycled view.
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_test_number.setText(testNumber);
            holder.tv_test_date.setText(date);
            holder.tv_mode.setText(mode);
            holder.tv_reason.setText(reason);
            holder.tv_result.setText(result);

            holder.ui_tv_pi.setText(pi);
            holder.ui_tv_svt.setText(svt);


            // The header also shows the first row's values, so tableValues must not be empty here;
            // getCount being the list size ensures that.
            holder.tv_elapsed.setText(tableValues.get(position).getTime());
            holder.tv_voltage.setText(tableValues.get(position).getVoltage());
            holder.tv_current.setText(tableValues.get(position).getCurrent());
            holder.tv_ohms.setText(tableValues.get(position).getOhms());

            holder.tv_title_col_d.setVisibility(showResistance ? View.VISIBLE : View.GONE);
            holder.tv_ohms.setVisibility(showResistance ? View.VISIBLE : View.GONE);

            // PI shows only when resistance is on and SVT is off, while the SVT cells below ignore
            // showResistance.
            holder.ui_tv_pi_title.setVisibility(showResistance && !showSVT ? View.VISIBLE : View.GONE);
            holder.ui_tv_pi.setVisibility(showResistance && !showSVT ? View.VISIBLE : View.GONE);

            holder.ui_tv_svt_title.setVisibility(showSVT ? View.VISIBLE : View.GONE);
            holder.ui_tv_svt.setVisibility(showSVT ? View.VISIBLE : View.GONE);

        } else {
            if (convertView == null || convertView.getId() != R.layout.hp60kv_table_header) {

                holder = new ViewHolder();

                // Rows after 0 use the plain item layout, which has only the four columns.
                convertView = inflater.inflate(R.layout.table_item, parent, false);

                holder.tv_elapsed = getTV(R.id.col_a, convertView);
                holder.tv_voltage = getTV(R.id.col_b, convertView);
                holder.tv_current = getTV(R.id.col_c, convertView);
                holder.tv_ohms = getTV(R.id.col_d, convertView);

                convertView.setTag(holder);

            } else {
                // Reuse the ViewHolder stored on the recycled view.
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_elapsed.setText(tableValues.get(position).getTime());
            holder.tv_voltage.setText(tableValues.get(position).getVoltage());
            holder.tv_current.setText(tableValues.get(position).getCurrent());
            holder.tv_ohms.setText(tableValues.get(position).getOhms());

           // Data rows hide only the ohms cell, since they have no PI or SVT cells.
           if(showResistance) holder.tv_ohms.setVisibility(View.VISIBLE);
           else holder.tv_ohms.setVisibility(View.GONE);
        }

        return convertView;
    }
}
