/*
 * Adapter for a list of saved site files, one ListSites each, that can mark one row as selected
 * and show its extra details. The selected index and a six-entry details array are set from
 * outside; the row at that index then shows the details section and a bold site name and date.
 * getView inflates a new list_testsites row each time, so changing the selection or details only
 * shows up once the list redraws.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;

public class ListSitesDetails extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<ListSites> itens;
    /**
     * -1 means no row is selected; the details section then stays hidden on every row.
     */
    private int selectedIndex = -1;
    /**
     * Must have at least six entries when set: file details, audio files, pictures, operator,
     * objects and tests, in that order.
     */
    private String[] details;

    public ListSitesDetails(Context context, ArrayList<ListSites> itens) {

        this.itens = itens;
        mInflater = LayoutInflater.from(context);
    }

    public void setSelectedIndex(int ndx) {
        selectedIndex = ndx;
    }

    public void setSelectedFileDetails(String[] details) {
        this.details = details;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Needs a valid selection; with the default -1, get throws.
     */
    public ListSites getSelectedItem() {
        return itens.get(selectedIndex);
    }

    /**
     * Removing shifts later rows up, but selectedIndex is left as it is, so the caller must update
     * it.
     */
    public void remove(int selIndex) {
        itens.remove(selIndex);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        if (itens == null) return 0;
        return itens.size();
    }

    @Override
    public ListSites getItem(int i) {

        return itens.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        ListSites item = itens.get(i);

        view = mInflater.inflate(R.layout.list_testsites, null);

        // All three conditions must hold, so a selection without details still renders as an
        // unselected row.
        if (selectedIndex!=-1 && selectedIndex==i && details!=null) {
            ((TextView)view.findViewById(R.id.txt_file_details)).setText(details[0]);
            ((TextView)view.findViewById(R.id.txt_audio_files)).setText(details[1]);

            ((TextView)view.findViewById(R.id.txt_pictures)).setText(details[2]);
            ((TextView)view.findViewById(R.id.txt_operator)).setText(details[3]);

            ((TextView)view.findViewById(R.id.txt_objects)).setText(details[4]);
            ((TextView)view.findViewById(R.id.txt_tests)).setText(details[5]);
            ((TextView)view.findViewById(R.id.txt_testsite)).setTypeface(null, Typeface.BOLD);
            ((TextView)view.findViewById(R.id.txt_filedate)).setTypeface(null, Typeface.BOLD);
            view.findViewById(R.id.hidden_params).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.hidden_params).setVisibility(View.GONE);
        }

        ((TextView)view.findViewById(R.id.txt_testsite)).setText(item.getSiteName());
        // Shows the first space-separated part of the date; if that fails, the whole date string
        // is shown.
        try {
            ((TextView)view.findViewById(R.id.txt_filedate)).setText(item.getFileDate().split(" ")[0]);
        } catch (Exception err) {
            ((TextView)view.findViewById(R.id.txt_filedate)).setText(item.getFileDate());
        }

        return view;
    }
}
