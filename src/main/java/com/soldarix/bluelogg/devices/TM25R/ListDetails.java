/*
 * Adapter that shows a fixed list of Measurement records as rows of list_object_readings. The list
 * is kept by reference from the constructor. getView inflates a fresh row on each call without
 * using the recycled view. It fills test number, date, resistance, compensated resistance,
 * capacitance and inductance, and shows the audio icon when the record's audio file exists.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.TM25R.Measurement;

import java.util.ArrayList;

public class ListDetails extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<Measurement> itens;

    public ListDetails(Context context, ArrayList<Measurement> itens) {

        this.itens = itens;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return itens.size();
    }

    @Override
    public Measurement getItem(int i) {

        return itens.get(i);
    }

    @Override
    public long getItemId(int i) {

        // The position doubles as the id, so ids follow the current order of the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        Measurement item = itens.get(i);

        view = mInflater.inflate(R.layout.list_object_readings, null);

        ((TextView)view.findViewById(R.id.txt_test_num)).setText(item.getTestNumber());

        ((TextView)view.findViewById(R.id.txt_test_date)).setText(item.getDate());
        
        ((TextView)view.findViewById(R.id.txt_r)).setText(item.getResistance());

        ((TextView)view.findViewById(R.id.txt_rc)).setText(item.getResistanceCompensated());

        ((TextView)view.findViewById(R.id.txt_c)).setText(item.getCapacitance());

        ((TextView)view.findViewById(R.id.txt_l)).setText(item.getInductance());

        // Only ever turns the icon on; rows without an audio file keep whatever visibility the
        // layout sets.
        if (item.getAudio().exists()) view.findViewById(R.id.img_audio).setVisibility(View.VISIBLE);

        return view;
    }
}
