/*
 * Backs a ListView of measurement rows for a test. Row 0 uses a header layout that shows test
 * number, date, mode and optional DAI, PI, SVT, CAP and DD result fields above the first
 * measurement's columns, and every later row uses a plain four-column layout. Rows come from add
 * calls holding time, resistance, voltage and current strings. Header values live in fields that
 * start as dash placeholders and return to them on clear, while the enable flags decide which
 * optional header fields take space. The DAI, PI, SVT, CAP and DD setters notify the list at once,
 * but the flags, titles, mode, date, number, add, remove and clear only show after repaint.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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

    /**
     * Visibility switches for the optional header fields; when false, getView sets both the value
     * and its title to GONE so they take no space.
     */
    private boolean hasIDD = false;
    private boolean hasDaiPi = false;
    private boolean hasSVT = false;

    /**
     * Header texts, each starting as the dash placeholder that clear restores.
     */
    private String testNumber = " - - -";
    private String dai        = " - - -";
    private String pi         = " - - -";
    private String cap        = " - - -";
    private String dd         = " - - -";
    private String mode       = " - - -";
    private String svt        = " - - -";
    /**
     * The base name must stay the first three (DAI) or two (PI) characters, since getView shrinks
     * only the text after them.
     */
    private String daiTitle   = "DAI";
    private String piTitle    = "PI";
    private String date       = " - - -";

    /**
     * One entry per list row; entry 0 is drawn inside the header layout, so the header appears
     * only while at least one entry exists.
     */
    private final List<TableValues> tableValues = new ArrayList<>();
    private final LayoutInflater    inflater;

    public TableBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return tableValues.size();
    }

    @Override
    public TableValues getItem(int id) {
        return tableValues.get(id);
    }

    @Override
    public long getItemId(int id) {
        // Every row reports id 0, so ids cannot tell entries apart.
        return 0;
    }

    public void add(String time, String res, String volt, String curr) {
        tableValues.add(new TableValues(time, res, volt, curr));
    }

    public void remove(int index) {
        // An index at or past the end is ignored instead of throwing.
        if (tableValues.size() > index) {
            tableValues.remove(index);
        }
    }

    public void clear() {

        // Only a non-null field is reset; one that a setter made null stays null after clear.
        if (testNumber != null) {
            testNumber = " - - -";
        }

        if (dai != null) {
            dai = " - - -";
        }

        if (pi != null) {
            pi = " - - -";
        }

        if (cap != null) {
            cap = " - - -";
        }

        if (mode != null) {
            mode = " - - -";
        }

        if (svt != null) {
            svt = " - - -";
        }

        if (daiTitle != null) {
            daiTitle = "DAI";
        }

        if (piTitle != null) {
            piTitle = "PI";
        }

        if (date != null) {
            date = " - - -";
        }

        if (dd != null) {
            dd = " - - -";
        }

        // Nothing is notified here, so callers call repaint afterwards for the cleared state to
        // show.
        tableValues.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Position 0 is inflated from the header layout, which also holds the four measurement
        // columns, so the first entry's values are filled in under the header fields.
        if (position == 0) {

            ViewHolder viewHolder;

            if (convertView == null || convertView.getId() != R.layout.table_item) {

                viewHolder  = new ViewHolder();
                convertView = inflater.inflate(R.layout.md15kvr_table_header, parent, false);

                viewHolder.tvTestNumber = getTV(R.id.tv_number, convertView);
                viewHolder.tvTestDate   = getTV(R.id.tv_date,   convertView);
                viewHolder.tvMode       = getTV(R.id.tv_mode,   convertView);
                viewHolder.tvTitleDAI   = getTV(R.id.tvTitleDAI, convertView);
                viewHolder.tvTitleSVT   = getTV(R.id.tvTitleSVT, convertView);
                viewHolder.tvTitlePI    = getTV(R.id.tvTitlePI,  convertView);
                viewHolder.tvTitleDD    = getTV(R.id.tvTitleDD,  convertView);
                viewHolder.tvDAI        = getTV(R.id.tvDAI,      convertView);
                viewHolder.tvPI         = getTV(R.id.tvPI,       convertView);
                viewHolder.tvSVT        = getTV(R.id.tvSVT,      convertView);
                viewHolder.tvCAP        = getTV(R.id.tvCAP,      convertView);
                viewHolder.tvDD         = getTV(R.id.tvDD,       convertView);

                viewHolder.tv_elapsed     = getTV(R.id.col_a, convertView);
                viewHolder.tv_resistance  = getTV(R.id.col_c, convertView);
                viewHolder.tv_voltage     = getTV(R.id.col_b, convertView);
                viewHolder.tv_current     = getTV(R.id.col_d, convertView);

                // Storing the holder on the view lets a recycled view reuse its looked-up
                // TextViews instead of searching again.
                convertView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.tvDD.setVisibility(hasIDD ? View.VISIBLE : View.GONE);

            viewHolder.tvTitleDD.setVisibility(hasIDD ? View.VISIBLE : View.GONE);

            viewHolder.tvTestNumber.setText(testNumber);
            viewHolder.tvTestDate.setText(date);
            viewHolder.tvMode.setText(mode);
            viewHolder.tvTitleDAI.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            viewHolder.tvDAI.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            viewHolder.tvTitlePI.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            viewHolder.tvPI.setVisibility(hasDaiPi ? View.VISIBLE : View.GONE);
            viewHolder.tvTitleSVT.setVisibility(hasSVT ? View.VISIBLE : View.GONE);
            viewHolder.tvSVT.setVisibility(hasSVT ? View.VISIBLE : View.GONE);

            // Shrinks everything after the base name to 70%; e.g. setTitleDAI("10") gives "DAI
            // (10)", whose span runs from index 3 to 8 and covers " (10)".
            SpannableString spannableString = new SpannableString(daiTitle);
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 3, daiTitle.length(), 0);
            viewHolder.tvTitleDAI.setText(spannableString);

            spannableString = new SpannableString(piTitle);
            // Same for PI with a two-character base name: "PI (5)" shrinks " (5)".
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 2, piTitle.length(), 0);
            viewHolder.tvTitlePI.setText(spannableString);

            viewHolder.tvDAI.setText(dai);
            viewHolder.tvPI.setText(pi);
            viewHolder.tvSVT.setText(svt);
            viewHolder.tvCAP.setText(cap);
            viewHolder.tvDD.setText(dd);

            viewHolder.tv_elapsed.setText(tableValues.get(position).getTime());
            viewHolder.tv_voltage.setText(tableValues.get(position).getVoltage());
            viewHolder.tv_resistance.setText(tableValues.get(position).getResistance());
            viewHolder.tv_current.setText(tableValues.get(position).getCurrent());

        } else {

            if (convertView == null ||
                    convertView.getId() != R.layout.md15kvr_table_header) {

                final ViewHolder viewHolder = new ViewHolder();
                // Later rows take the plain item layout, which holds only the four columns.
                convertView = inflater.inflate(R.layout.table_item, parent, false);

                viewHolder.tv_elapsed = getTV(R.id.col_a, convertView);
                viewHolder.tv_resistance = getTV(R.id.col_c, convertView);
                viewHolder.tv_voltage = getTV(R.id.col_b, convertView);
                viewHolder.tv_current = getTV(R.id.col_d, convertView);
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.tv_elapsed.setText(tableValues.get(position).getTime());
            viewHolder.tv_voltage.setText(tableValues.get(position).getVoltage());
            viewHolder.tv_resistance.setText(tableValues.get(position).getResistance());
            viewHolder.tv_current.setText(tableValues.get(position).getCurrent());
        }

        return convertView;
    }


    private TextView getTV(int id, View view) {
        return view.findViewById(id);
    }

    /**
     * The flags are read only in getView, so they take effect on the next repaint.
     */
    public void setDDEnabled(boolean b) {
        hasIDD = b;
    }

    public void setDaiPiEnabled(boolean b) {
        hasDaiPi = b;
    }

    public void setSVTEnabled(boolean b) {
        hasSVT = b;
    }

    /**
     * Stores the number as decimal text, e.g. 42 becomes "42".
     */
    public void setTestNumber(int number) {
        testNumber = "" + number;
    }

    public void setMode(String s) {
        mode = s;
    }

    public void setDate(String s) {
        date = s;
    }

    public void setTitleDAI(String s) {
        // Wraps the given text in brackets after the base name, e.g. "10" gives "DAI (10)"; clear
        // restores plain "DAI".
        daiTitle = "DAI (" + s + ")";
    }

    public void setTitlePI(String s) {
        piTitle = "PI (" + s + ")";
    }

    public void setDAI(String s) {
        // Unlike the mode, date and title setters, the value setters refresh the list right away.
        dai = s;
        notifyDataSetChanged();
    }

    public void setPI(String s) {
        pi = s;
        notifyDataSetChanged();
    }

    public void setSVT(String s) {
        svt = s;
        notifyDataSetChanged();
    }

    public void setCAP(String s) {
        cap = s;
        notifyDataSetChanged();
    }

    public void setDD(String s) {
        dd = s;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's TextViews; plain rows fill only the four column fields, the header row all of
     * them.
     */
    static class ViewHolder {
        TextView tvTestNumber;
        TextView tvTestDate;
        TextView tvMode;
        TextView tvTitleDAI;
        TextView tvTitlePI;
        TextView tvDAI;
        TextView tvPI;
        TextView tvCAP;
        TextView tvSVT;
        TextView tvTitleSVT;
        TextView tvTitleDD;
        TextView tvDD;
        TextView tv_elapsed;
        TextView tv_voltage;
        TextView tv_resistance;
        TextView tv_current;
    }
}
