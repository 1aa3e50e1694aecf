/*
 * Lists saved records with id, name and last-change time, and marks the one currently opened. The
 * list is filled either by replacing it with add(List) or by appending single entries.
 * setOpenedRecordId chooses the marked record and returns its position to the caller. Only
 * add(List) refreshes the view itself; after the other changes, callers call repaint.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MPKXX5R.FormatData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TableFilesAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * -1 until a record is opened, so no row shows the marker unless a record has that id.
     */
    private int openedRecordId = -1;
    /**
     * Format codes passed unchanged to FormatData.getDateFormatted when a row is drawn;
     * setDateTimeFormat takes effect only on the next redraw.
     */
    private int dateFormat = 0;
    private int timeFormat = 4;
    private List<FileDetails> fileDetailsList = new ArrayList<>();

    TableFilesAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setDateTimeFormat(int dFormat, int tFormat) {
        dateFormat = dFormat;
        timeFormat = tFormat;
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

    public void add(List<FileDetails> fileDetailsList) {
        // Keeps the given list itself rather than a copy, so later add, remove or clear calls
        // change the caller's list.
        this.fileDetailsList = fileDetailsList;
        notifyDataSetChanged();
    }

    public void add(int recordId, String recordName, Date date) {
        FileDetails fileDetails = new FileDetails();
        fileDetails.id = recordId;
        fileDetails.recordName = recordName;
        fileDetails.lastChanged = date;
        fileDetailsList.add(fileDetails);
    }

    /**
     * Returns the position of the first entry with that id, or -1 if none. The list is not
     * refreshed here, so the marker moves only after repaint. Every row holding this id is marked,
     * even though only the first position is returned.
     */
    int setOpenedRecordId(int recordId) {
        openedRecordId = recordId;
        for(int i=0;i<fileDetailsList.size();i++) {
           if(fileDetailsList.get(i).id==openedRecordId)
               return i;
        }
        return -1;
    }

    public void remove(int position) {
        // position must lie within 0 to getCount() - 1; no refresh happens here.
        fileDetailsList.remove(position);
    }

    public void clear() {
        fileDetailsList.clear();
    }

    public void repaint() {
        notifyDataSetChanged();
    }

    private TextView getTXW(int id, View view) {
        return view.findViewById(id);
    }

//    If the View is not recycled, this method inflates the layout. If it is, the holder's fields
//    are updated with new values. In either case, the contents of the View represent the item at the given position in the
//    data set.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // If the convertView is being recycled, we take its references and update them for
        // the current row.
        if (convertView == null) {
            holder = new TableFilesAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.mpkxx5r_table_saved_files, parent, false);
            holder.ui_txw_record_id = getTXW(R.id.ui_txw_record_id, convertView);
            holder.ui_txw_record_name = getTXW(R.id.ui_txw_record_name, convertView);
            holder.ui_txw_last_change = getTXW(R.id.ui_txw_last_change, convertView);
            holder.ui_lyt_opened = convertView.findViewById(R.id.ui_lyt_opened);
            convertView.setTag(holder);
        } else {
            holder = (TableFilesAdapter.ViewHolder) convertView.getTag();
        }
        holder.ui_txw_record_id.setText(String.format(Locale.US, "%d", fileDetailsList.get(position).id));
        holder.ui_txw_record_name.setText(fileDetailsList.get(position).recordName);
        holder.ui_txw_last_change.setText(FormatData.getDateFormatted(fileDetailsList.get(position).lastChanged, dateFormat, timeFormat));
        // Visibility is set on both branches because a recycled row may still carry the previous
        // row's marker; INVISIBLE rather than GONE keeps the marker's space so rows stay aligned.
        if(openedRecordId == fileDetailsList.get(position).id)
            holder.ui_lyt_opened.setVisibility(View.VISIBLE);
        else
            holder.ui_lyt_opened.setVisibility(View.INVISIBLE);
        return convertView;
    }

    /* Holder to improve performance. */
    static class ViewHolder {
        TextView ui_txw_record_id;
        TextView ui_txw_record_name;
        TextView ui_txw_last_change;
        LinearLayout ui_lyt_opened;
    }
}
