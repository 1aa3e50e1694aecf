/*
 * Backs the list of saved test files, each row showing the glove serial, test number and date from
 * a FileDetails entry. Every row uses one layout whose header section is shown only at position 0,
 * so any recycled view can be reused as it is. Check images appear on the header and on every row
 * while showCheckBox is on, and turning it off clears every entry's checked flag before
 * refreshing. add, remove and clear change the list without refreshing, so repaint must follow
 * them.
 */
package com.soldarix.bluelogg.devices.DT70KV;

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
import java.util.List;

public class TableFilesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Controls whether the check images are visible on the header and on each row.
     */
    private boolean showCheckBox = false;
    private final List<FileDetails> fileDetailsList = new ArrayList<>();

    public TableFilesAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return fileDetailsList.size();
    }

    @Override
    public FileDetails getItem(int position) {
        return fileDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public boolean isCheckBoxVisible() {
        return showCheckBox;
    }

    public void setShowCheckBox(boolean visible) {
        showCheckBox = visible;

        // Hiding the checks unselects every entry, so the next selection starts empty.
        if(!visible) {
            for(int i = 0; i < fileDetailsList.size(); i++) {
                fileDetailsList.get(i).checked = false;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Appends without refreshing, so repaint must follow.
     */
    public void add(String serial, int order_num, String date) {
        FileDetails fileDetails = new FileDetails();
        fileDetails.GLOVE_SERIAL = serial;
        fileDetails.TEST_NUMBER = order_num;
        fileDetails.DATE = date;
        fileDetailsList.add(fileDetails);
    }

    public void remove(int pos) {
        fileDetailsList.remove(pos);
    }

    public void clear() {
        fileDetailsList.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTXW(int id, View v) {
        return v.findViewById(id);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        // Only a missing view is inflated; a recycled view already has the single layout and its
        // ViewHolder tag.
        if(view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.dt70kv_table_saved_files, parent, false);
            holder.ui_lyt_header = view.findViewById(R.id.ui_lyt_header);
            holder.ui_imw_check = view.findViewById(R.id.ui_imw_check);
            holder.ui_imw_check_header = view.findViewById(R.id.ui_imw_check_header);
            holder.ui_txw_glove_serial = getTXW(R.id.ui_txw_glove_serial, view);
            holder.ui_txw_test_number = getTXW(R.id.ui_txw_test_number, view);
            holder.ui_txw_date = getTXW(R.id.ui_txw_date, view);

            view.setTag(holder);
        }

        String test_number = "" + fileDetailsList.get(position).TEST_NUMBER;

        holder = (ViewHolder) view.getTag();

        // Row 0 shows the column header inside its own layout, so the header scrolls with the
        // first entry.
        holder.ui_lyt_header.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.ui_imw_check_header.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        holder.ui_imw_check.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        holder.ui_txw_glove_serial.setText(fileDetailsList.get(position).GLOVE_SERIAL);
        // A test number of 0 or below blanks both the number and the date; for example,
        // TEST_NUMBER 0 shows the serial alone.
        if(fileDetailsList.get(position).TEST_NUMBER > 0) {
            holder.ui_txw_test_number.setText(test_number);
            holder.ui_txw_date.setText(fileDetailsList.get(position).DATE);
        } else {
            holder.ui_txw_test_number.setText("");
            holder.ui_txw_date.setText("");
        }

        return view;
    }

    static class ViewHolder {
        LinearLayout ui_lyt_header;
        ImageView ui_imw_check;
        ImageView ui_imw_check_header;
        TextView ui_txw_glove_serial;
        TextView ui_txw_test_number;
        TextView ui_txw_date;
    }
}
