/*
 * Lists saved test records in a ListView, one row per FileDetails showing a test-number label, the
 * record's INDEX, its MODEL and SERIAL, and its DATE. One record can be marked as opened: its
 * INDEX is kept in openedRecordId, and getView shows the opened marker on each row whose INDEX
 * matches. Only the list-taking add notifies the list; single add, remove and clear show after
 * repaint.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.FileDetails;

import java.util.ArrayList;
import java.util.List;

public class TableFilesAdapter extends BaseAdapter {

    /**
     * Starts empty; compared with each row's INDEX in getView and isOpended.
     */
    private       String                openedRecordId = "";
    private       List<FileDetails>     fileDetailsList = new ArrayList<>();
    private final LayoutInflater        inflater;

    TableFilesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return fileDetailsList.size();
    }

    @Override
    public FileDetails getItem(int index) {
        return fileDetailsList.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void add(List<FileDetails> fileDetailsList) {
        // Keeps the caller's list itself, so later add, remove and clear calls change that same
        // list and getAll returns it.
        this.fileDetailsList = fileDetailsList;
        notifyDataSetChanged();
    }

    public void add(FileDetails fileDetails) {
        this.fileDetailsList.add(fileDetails);
    }

    public List<FileDetails> getAll() {
        return this.fileDetailsList;
    }

    /**
     * Stores the id even when nothing matches, then returns the position of the first record whose
     * INDEX equals it, or -1; e.g. records A, B, C and id "B" give 1.
     */
    int setOpenedRecordId(String openedRecordId) {

        this.openedRecordId = openedRecordId;

        for (int i = 0; i < fileDetailsList.size(); i++) {
            if (fileDetailsList.get(i).INDEX.equals(this.openedRecordId)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isOpended(int position) {
        // Any exception, such as a position outside the list, yields false instead of propagating.
        try {
            return fileDetailsList.get(position).INDEX.equals(openedRecordId);
        } catch (Exception ignored) {
            return false;
        }
    }

    public void remove(int index) {
        // No bounds check: an out-of-range index throws from List.remove, and the list is not
        // notified.
        fileDetailsList.remove(index);
    }

    public void clear() {
        fileDetailsList.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // One row layout serves every position, so a recycled view is reused as it is.
            if (convertView == null) {

                viewHolder =  new ViewHolder();
                convertView = inflater.inflate(R.layout.mpkxx5r_table_saved_files, parent, false);

                viewHolder.ui_txw_label_id     = getTXW(R.id.ui_txw_label_id,     convertView);
                viewHolder.ui_txw_record_id    = getTXW(R.id.ui_txw_record_id,    convertView);
                viewHolder.ui_txw_record_name  = getTXW(R.id.ui_txw_record_name,  convertView);
                viewHolder.ui_txw_last_change  = getTXW(R.id.ui_txw_last_change,  convertView);
                viewHolder.ui_lyt_opened       = convertView.findViewById(R.id.ui_lyt_opened);

                convertView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.ui_txw_label_id.setText(R.string.test_number);
            viewHolder.ui_txw_record_id.setText(fileDetailsList.get(position).INDEX);
            viewHolder.ui_txw_record_name.setText(fileDetailsList.get(position).MODEL + " " + fileDetailsList.get(position).SERIAL);
            viewHolder.ui_txw_last_change.setText(fileDetailsList.get(position).DATE);

            // The marker is set on both branches because a recycled view may still show another
            // record's state.
            if(openedRecordId.equals(fileDetailsList.get(position).INDEX)) {
                viewHolder.ui_lyt_opened.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ui_lyt_opened.setVisibility(View.GONE);
            }

        return convertView;
    }

    private TextView getTXW(int id, View view) {
        return view.findViewById(id);
    }

    static class ViewHolder {
        TextView ui_txw_label_id;
        TextView ui_txw_record_id;
        TextView ui_txw_record_name;
        TextView ui_txw_last_change;
        LinearLayout ui_lyt_opened;
    }
}
