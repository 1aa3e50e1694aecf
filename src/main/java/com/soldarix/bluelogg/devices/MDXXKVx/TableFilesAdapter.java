/*
 * Lists saved records, each row showing its INDEX, MODEL with SERIAL, and DATE, and marks the row
 * whose INDEX equals the opened record id. add(List) replaces the whole list and redraws.
 * add(item), remove and clear change it without redrawing, so callers follow them with repaint().
 * setOpenedRecordId stores the id and returns that record's row.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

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
    private List<FileDetails> fileDetailsList = new ArrayList<FileDetails>();
    /**
     * Compared with each row's INDEX by getView and isOpended to decide which row is marked as
     * opened.
     */
    private String openedRecordId = "";
    private final LayoutInflater inflater;

    TableFilesAdapter(Context context) {
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return fileDetailsList.size();
    }

    @Override
    public FileDetails getItem(int i) {
        return fileDetailsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void add(List<FileDetails> fileDetailsList) {
        // Keeps the given list object itself rather than a copy, so later changes the caller makes
        // to that list appear here on the next redraw.
        this.fileDetailsList = fileDetailsList;
        notifyDataSetChanged();
    }

    public void add(FileDetails item) {
        // Unlike add(List), this does not request a redraw; call repaint() afterwards.
        this.fileDetailsList.add(item);
    }

    public List<FileDetails> getAll() {
        return fileDetailsList;
    }

    /**
     * Stores the id, then returns the position of the first row whose INDEX equals it, or -1 when
     * none does. For example, INDEX values A, B, C and the id B give 1.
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

    public boolean isOpended(int i) {
        // Any exception, such as a position outside the list, yields false instead of being
        // thrown.
        try {
            return fileDetailsList.get(i).INDEX.equals(openedRecordId);
        } catch (Exception e) {
            return false;
        }
    }

    public void remove(int which) {
        fileDetailsList.remove(which);
    }

    public void clear() {
        fileDetailsList.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTXW(int id, View convertView) {
        return ((TextView) convertView.findViewById(id));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.mpkxx5r_table_saved_files, parent, false);
            holder.ui_txw_label_id = getTXW(R.id.ui_txw_label_id, convertView);
            holder.ui_txw_record_id = getTXW(R.id.ui_txw_record_id, convertView);
            holder.ui_txw_record_name = getTXW(R.id.ui_txw_record_name, convertView);
            holder.ui_txw_last_change = getTXW(R.id.ui_txw_last_change, convertView);
            holder.ui_lyt_opened = ((LinearLayout) convertView.findViewById(R.id.ui_lyt_opened));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label, record id, name (MODEL and SERIAL joined by one space) and date are rewritten
        // on every bind, because recycled rows keep text from earlier positions.
        holder.ui_txw_label_id.setText(R.string.test_number);
        holder.ui_txw_record_id.setText(fileDetailsList.get(position).INDEX);
        holder.ui_txw_record_name.setText(fileDetailsList.get(position).MODEL + " " + fileDetailsList.get(position).SERIAL);
        holder.ui_txw_last_change.setText(fileDetailsList.get(position).DATE);

        // The opened marker is shown or hidden on every bind for the same reason, so a recycled
        // row never keeps another row's marker.
        if (openedRecordId.equals(fileDetailsList.get(position).INDEX)) {
            holder.ui_lyt_opened.setVisibility(View.VISIBLE);
        } else {
            holder.ui_lyt_opened.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView ui_txw_label_id;
        TextView ui_txw_record_id;
        TextView ui_txw_record_name;
        TextView ui_txw_last_change;
        LinearLayout ui_lyt_opened;
    }
}
