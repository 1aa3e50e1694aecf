/*
 * Backs a scrolling table for one test record: a header with test mode, number, date, serial,
 * standard, class, reason and result, followed by rows of time, voltage and current readings.
 * Callers fill the header through the setters and the readings through add, then call repaint,
 * because of all the mutators only setResult refreshes the view itself. getView draws position 0
 * with the header layout, which also carries the first reading, and every later position with the
 * plain row layout. clear resets the header fields and status and drops every reading.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MUtils;

import java.util.ArrayList;
import java.util.List;

public class TableBaseAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Header strings start as the " - - -" placeholder so that an unfilled header shows dashes
     * rather than blank text.
     */
    private String testMode = " - - -";
    private String testNumber = " - - -";
    private String reason = " - - -";
    private String gloveSerial = " - - -";
    private String standardName = " - - -";
    private String gloveClass = " - - -";
    private String result = " - - -";
    private String date = " - - -";
    /**
     * Colour code for the result box, set by setResult: 3 green, 2 red, 1 and 4 yellow, and -1
     * means no colour is applied.
     */
    private int status = -1;

    /**
     * One entry per reading; entry 0 is drawn inside the header, so the header only appears once
     * at least one reading exists.
     */
    private final List<TableValues> tableValues = new ArrayList<>();

    public TableBaseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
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
        return 0;
    }


    /**
     * Appends without refreshing the view, so repaint must follow.
     */
    public void add(String time, String voltage, String current) {
        tableValues.add(new TableValues(time, voltage, current));
    }

    public void remove(int pos) {
        tableValues.remove(pos);
    }

    /**
     * Restores the placeholders, except standardName, which becomes empty; because of the null
     * checks, a field set to null by a setter stays null. Status returns to -1 and all readings
     * are dropped, so getCount becomes 0 and no header is drawn.
     */
    public void clear() {
        if (testMode != null) {
            testMode = " - - -";
        }
        if (testNumber != null) {
            testNumber = " - - -";
        }
        if (reason != null) {
            reason = " - - -";
        }
        if (standardName != null) {
            standardName = "";
        }

        if (gloveClass != null) {
            gloveClass = " - - -";
        }

        if (result != null) {
            result = " - - -";
        }

        if (date != null)
            date = " - - -";

        if (gloveSerial != null)
            gloveSerial = " - - -";

        status = -1;
        tableValues.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTV(int id, View v) {
        return v.findViewById(id);
    }

    public void setTestNumber(int number) {
        // A negative number, such as -1, shows a dash placeholder instead of a number.
        if (number > -1) {
            testNumber = "" + number;
        } else
            testNumber = " - - - ";
    }

    public void setGloveClass(int mode, String standard, String glove_class) {
        // An empty standard keeps the previously stored name.
        if (!standard.isEmpty())
            standardName = standard;

        gloveClass = glove_class;
        // Mode 1 labels the record with the sleeve serial text; any other mode uses the glove
        // serial text.
        if (mode == 1)
            testMode = inflater.getContext().getString(R.string.sleeve_serial);
        else
            testMode = inflater.getContext().getString(R.string.glove_serial);
    }

    public void setGloveSerial(String serial) {
        gloveSerial = serial;
    }

    public void setDate(String dt) {
        date = dt;
    }

    public void setResult(int result_code16) {
        // Turns the 16-bit code into a four-digit hex string and then into a bit array, so the
        // flags below are read by index.
        String bits16 = MUtils.intToHex(result_code16, 4);
        boolean[] bools = MUtils.hexToBitArray(bits16);

        // Reason
        if (bools[0]) {
            reason = inflater.getContext().getString(R.string.spark_detection).toUpperCase();
        } else if (bools[1]) {
            reason = inflater.getContext().getString(R.string.overcurrent).toUpperCase();
        }

        // Test Result
        if (bools[4]) {
            result = inflater.getContext().getString(R.string.invalid_test);
            status = 4; // yellow
        } else if (bools[2] && bools[3]) {
            result = inflater.getContext().getString(R.string.pass);
            status = 3; // green
        } else if (!bools[2] && bools[3]) {
            result = inflater.getContext().getString(R.string.fail);
            status = 2; // red
        } else if (bools[2]) {
            result = inflater.getContext().getString(R.string.aborted);
            status = 1; // yellow
        } else {
            result = " - - - ";
            status = -1; // none
        }
        // Unlike the other setters, this one refreshes the list itself.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        // Row 0 uses the header layout, which shows the test details and the result box together
        // with the first reading.
        if (position == 0) {
            // A new header is inflated and its text views are cached in a ViewHolder tag unless
            // the recycled view passes this id check, in which case its existing tag is reused.
            if (view == null || view.getId() != R.layout.table_item) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.dt70kv_table_header, parent, false);
                holder.tv_mode = getTV(R.id.ui_txv_mode, view);
                holder.tv_test_number = getTV(R.id.tv_number, view);
                holder.tv_test_date = getTV(R.id.tv_date, view);
                holder.ui_txw_glove_serial = getTV(R.id.ui_txw_glove_serial, view);
                holder.tv_standard = getTV(R.id.tv_standard, view);
                holder.tv_glove_class = getTV(R.id.tv_glove_class, view);
                holder.tv_reason = getTV(R.id.tv_reason, view);
                holder.tv_result = getTV(R.id.tv_test_result, view);
                holder.tv_result_title = getTV(R.id.tv_test_result_title, view);
                holder.tv_elapsed = getTV(R.id.col_a, view);
                holder.tv_voltage = getTV(R.id.col_b, view);
                holder.tv_current = getTV(R.id.col_c, view);

                view.setTag(holder);
            }

            holder = (ViewHolder) view.getTag();


            holder.tv_mode.setText(testMode);
            holder.tv_test_number.setText(testNumber);
            holder.tv_test_date.setText(date);
            holder.ui_txw_glove_serial.setText(gloveSerial);
            holder.tv_standard.setText(standardName);
            holder.tv_glove_class.setText(gloveClass);
            holder.tv_reason.setText(reason);
            holder.tv_result.setText(result);
            // The header layout also holds the reading columns, so reading 0 is shown here rather
            // than in a separate row.
            holder.tv_elapsed.setText(tableValues.get(position).getTime());
            holder.tv_voltage.setText(tableValues.get(position).getVoltage());
            holder.tv_current.setText(tableValues.get(position).getCurrent());

            // Sets matching backgrounds on the title and value cells so that they join into one
            // box; yellow uses black text, while green and red use txt_color. For status -1 no
            // branch runs and the previous styling remains. Any exception from the resource
            // lookups is swallowed.
            try {
                if(status == 3) {
                    holder.tv_result_title.setBackground(ResourcesCompat.getDrawable(inflater.getContext().getResources(), R.drawable.box_green_no_bottom, null));
                    holder.tv_result.setBackground(ResourcesCompat.getDrawable(inflater.getContext().getResources(), R.drawable.box_green_no_top, null));
                    holder.tv_result_title.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.txt_color, null));
                    holder.tv_result.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.txt_color, null));
                } else if(status == 2) {
                    holder.tv_result_title.setBackground(ResourcesCompat.getDrawable(inflater.getContext().getResources(), R.drawable.box_red_no_bottom, null));
                    holder.tv_result.setBackground(ResourcesCompat.getDrawable(inflater.getContext().getResources(), R.drawable.box_red_no_top, null));
                    holder.tv_result_title.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.txt_color, null));
                    holder.tv_result.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.txt_color, null));
                } else if(status == 1 || status == 4) {
                    holder.tv_result_title.setBackground(ResourcesCompat.getDrawable(inflater.getContext().getResources(), R.drawable.box_yellow_no_bottom, null));
                    holder.tv_result.setBackground(ResourcesCompat.getDrawable(inflater.getContext().getResources(), R.drawable.box_yellow_no_top, null));
                    holder.tv_result_title.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.black, null));
                    holder.tv_result.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.black, null));
                }
            } catch (Exception ignored){}

        } else {
            // Every other position uses table_item, and its four column views are cached in a
            // ViewHolder.
            if (view == null || view.getId() != R.layout.dt70kv_table_header) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.table_item, parent, false);
                holder.tv_elapsed = getTV(R.id.col_a, view);
                holder.tv_voltage = getTV(R.id.col_b, view);
                holder.tv_current = getTV(R.id.col_c, view);
                holder.ui_txw_ohms = getTV(R.id.col_d, view);

                view.setTag(holder);
            }

            holder = (ViewHolder) view.getTag();

            holder.tv_elapsed.setText(tableValues.get(position).getTime());
            holder.tv_voltage.setText(tableValues.get(position).getVoltage());
            holder.tv_current.setText(tableValues.get(position).getCurrent());
            // hide, not used
            holder.ui_txw_ohms.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Keeps the text views looked up from an inflated view so that findViewById runs once per
     * inflation; header holders fill every field except ui_txw_ohms, and row holders fill only the
     * four column fields.
     */
    static class ViewHolder {
        TextView tv_mode;
        TextView tv_test_number;
        TextView tv_test_date;
        TextView ui_txw_glove_serial;
        TextView tv_reason;
        TextView tv_standard;
        TextView tv_glove_class;
        TextView tv_result_title;
        TextView tv_result;

        TextView tv_elapsed;
        TextView ui_txw_ohms;
        TextView tv_voltage;
        TextView tv_current;
    }
}
