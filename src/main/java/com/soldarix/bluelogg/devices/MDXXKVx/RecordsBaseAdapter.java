/*
 * Shows saved record files in a ListView, one row each with date and time, index, model and
 * serial, plus an optional checkbox mode for picking rows. The check marks live in checkState, an
 * array parallel to records; the row listener writes to it, and hasItemChecked and isSelected read
 * from it. enableSelection switches rows between checkbox and arrow display and clears the marks
 * when selection is turned off.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.FileDetails;

import java.util.List;

public class RecordsBaseAdapter extends BaseAdapter {

    private final List<FileDetails> records;
    /**
     * One flag per row position, sized to records when the adapter is built; clear() resets it to
     * length 0 together with the list.
     */
    private boolean[] checkState;
    private final LayoutInflater inflater;
    private boolean enableSelection = false;

    /**
     * The list is kept as passed, not copied, so clear() also empties the caller's list.
     */
    RecordsBaseAdapter(Context context, List<FileDetails> records) {
        checkState = new boolean[records.size()];
        this.records = records;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public FileDetails getItem(int position) {
        return records.get(position);
    }

    public void clear() {
        records.clear();
        checkState = new boolean[0];
        notifyDataSetChanged();
    }

    void enableSelection(boolean enable) {

        enableSelection = enable;
        // Turning selection off unchecks every row, so hidden checkboxes keep no old marks;
        // turning it on keeps the existing marks.
        if (!enable) {
            int i = 0;
            for(boolean checkBox : checkState) {
                checkState[i] = false;
                i += 1;
            }
        }
        notifyDataSetChanged();
    }

    boolean hasItemChecked() {
        for (boolean cb : checkState) {
            if (cb)
                return true;
        }
        return false;
    }

    boolean isSelected(int position) {
        return checkState[position];
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused, so each row starts
        // from the layout defaults, with no listener left over from another position.
        convertView = inflater.inflate(R.layout.recorded_item, parent, false);

        CheckBox cb = convertView.findViewById(R.id.selection_erase);

        // The checked state is restored before the listener is attached, so restoring it does not
        // write back into checkState.
        cb.setChecked(checkState[position]);
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> checkState[position] = isChecked);

        TextView recordedHeader = convertView.findViewById(R.id.header);
        String header = records.get(position).DATE + " " + records.get(position).TIME;
        recordedHeader.setText(header);

        TextView recordIndex = convertView.findViewById(R.id.recorded_index);
        recordIndex.setText("# " + records.get(position).INDEX);

        TextView recordedDesc = convertView.findViewById(R.id.recorded_description);
        String desc = records.get(position).MODEL +
                " " + records.get(position).SERIAL;
        recordedDesc.setText(desc);

        // In selection mode the arrow is hidden and the checkbox is shown and focusable; otherwise
        // the reverse holds, and the checkbox stops taking focus away from the row.
        if (enableSelection) {
            // only select item
            convertView.findViewById(R.id.imageArrow).setVisibility(View.GONE);
            convertView.findViewById(R.id.selection_erase).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.selection_erase).setFocusable(true);
        } else {
            // open existing record
            convertView.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.selection_erase).setVisibility(View.GONE);
            convertView.findViewById(R.id.selection_erase).setFocusable(false);
        }

        return convertView;
    }

    /**
     * IDs are just row positions, so an item's ID changes when rows before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
