/*
 * Shows live measurements as a table. On start it builds, once, an object panel (name and GPS) and
 * a ListView with a TableBaseAdapter inside the R.id.chart container. Callers then add a header
 * per test with setHeader, rows with updateRows and object data with update. These all assume
 * table() has built the views, because adapter and the text views are null until then. reset swaps
 * in an empty adapter for a new session.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TableFragment extends Fragment {
    private Context context;

    private LinearLayout layout;

    private ListView list;

    private TableBaseAdapter adapter;

    private View objectView;

    private TextView tvLongitude, tvLatitude, tvAltitude, tvAccuracy, tvObjectName;

    /**
     * Cleared by reset and handed to the adapter by setAllValues; after that, the adapter's add
     * appends to this same list.
     */
    private final List<TableValues> tableValues = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        table();
    }

    /**
     * Does nothing while the fragment has no view.
     */
    public void table(){
        if(getView() == null) {
            return;
        }

        layout = (LinearLayout) getView().findViewById(R.id.chart);

        // Returns when the panel and list already exist, so repeated onStart calls do not add them
        // a second time.
        if(layout.getChildCount() > 1) {
            return;
        }

        objectView = View.inflate(context, R.layout.mpk257_table_object, null);
        tvLongitude = (TextView) objectView.findViewById(R.id.tv_longitude);
        tvLatitude = (TextView) objectView.findViewById(R.id.tv_latitude);
        tvAltitude = (TextView) objectView.findViewById(R.id.tv_altitude);
        tvAccuracy = (TextView) objectView.findViewById(R.id.tv_accuracy);
        tvObjectName = (TextView) objectView.findViewById(R.id.tv_object_name);

        tvObjectName.setText("");

        layout.addView(objectView);

        list = new ListView(layout.getContext());
        list.setDividerHeight(0);
        layout.addView(list);

        adapter = new TableBaseAdapter(layout.getContext());
        list.setAdapter(adapter);
    }

    /**
     * Only affects views that table() has already built.
     */
    void showTable(boolean visible) {
        if(list != null) {
            if(visible) {
                list.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.GONE);
            }
        }

        if(objectView != null) {
            if(visible) {
                objectView.setVisibility(View.VISIBLE);
            } else {
                objectView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats one measurement and appends it as a row. Equipment 257 formats resistance with the
     * MPK257 rules and any other equipment with the MPK256 rules.
     */
    void updateRows(Measurement m, Device design, boolean repaint) {
        String tmpElapsedTime = FormatData.formatElapsedTime(m.getElapsedTime());
        String tmpCurrent = FormatData.formatCurrent(m.getCurrentRange(), m.getCurrent());
        String tmpResistanceComp = FormatData.formatResistance(m.getCurrentRange(), m.getResistanceCompensated());
        String tmpTemperature = FormatData.formatTemperature(design.getTempUnity(), m.getTemperature());
        String tmpResistance;
        if(Main.equipmentId == 257) {
            tmpResistance = FormatData.formatResistance(m.getCurrentRange(), m.getResistance());
        } else {
            tmpResistance = com.soldarix.modbus.MPK256.FormatData.formatResistance(m.getCurrentRange(), m.getResistance());
        }

        // Temperatures of 0 or less, or above TEMP_MAX, blank both the temperature and the
        // compensated resistance.
        if (m.getTemperature() <= 0 || m.getTemperature() > Protocol.TEMP_MAX) {
            tmpTemperature = "";
            tmpResistanceComp = "";
        }

        // A positive resistance without a positive compensated value also blanks both cells.
        if(m.getResistance() > 0 && m.getResistanceCompensated() <= 0) {
            tmpTemperature = "";
            tmpResistanceComp = "";
        }

        // A non-zero status shows its text in place of the resistance and drops Rc; the
        // temperature keeps whatever the checks above left.
        if(m.getStatus() > 0) {
            tmpResistance = FormatData.getStringStatus(m.getStatus(), Locale.getDefault().getLanguage());
            tmpResistanceComp = "";
        }

        adapter.add(tmpElapsedTime, tmpResistance, tmpResistanceComp, tmpCurrent, tmpTemperature);

        // Passing false lets a caller add many rows and refresh the list once.
        if(repaint) {
            adapter.repaint();
        }
    }

    public void update(Database.ObjectData objectData) {
        tvObjectName.setText(objectData.getName());

        String tmpLongitude, tmpLatitude, tmpAltitude, tmpAccuracy;

        // A non-empty longitude decides whether all four GPS lines are filled or all are cleared.
        if(!objectData.getLongitude().equals("")) {
            tmpLongitude = context.getString(R.string.longitude) +
                    " : " + objectData.getLongitude();
            tmpLatitude = context.getString(R.string.latitude) +
                    " : " + objectData.getLatitude();
            tmpAltitude = context.getString(R.string.altitude) +
                    " : " + objectData.getAltitude() + " m";
            tmpAccuracy = context.getString(R.string.accuracy) +
                    " : ±" + objectData.getGpsAccuracy() + " m";

            tvLongitude.setText(tmpLongitude);
            tvLatitude.setText(tmpLatitude);
            tvAltitude.setText(tmpAltitude);
            tvAccuracy.setText(tmpAccuracy);
        } else {
            tvLongitude.setText("");
            tvLatitude.setText("");
            tvAltitude.setText("");
            tvAccuracy.setText("");
        }
    }

    /**
     * setTestNumber runs first so that the other setters target that test's header. Repeating a
     * test number updates the date, but the temperature set and metal only if they are still
     * empty.
     */
    void setHeader(int testNumber, String date, String temperatureSet, String metal) {
        adapter.setTestNumber(testNumber);
        adapter.setDate(date);
        adapter.setTemperatureSet(temperatureSet);
        adapter.setMetal(metal);
    }

    /**
     * Runs exactly the same steps as setHeader.
     */
    void updateLastHeader(int testNumber, String date, String temperatureSet, String metal) {
        adapter.setTestNumber(testNumber);
        adapter.setDate(date);
        adapter.setTemperatureSet(temperatureSet);
        adapter.setMetal(metal);
    }

    public void repaint() {
        adapter.repaint();
    }

    public void setAllValues() {
        adapter.addAll(tableValues);
    }

    /**
     * Builds the table if it doesn't exist yet. Exceptions are only logged, and the list gets a
     * fresh adapter without old headers or rows.
     */
    public void reset() {
        try {
            if(layout == null) {
                table();
            }
            // When setAllValues was called earlier, this is also the list the old adapter was
            // showing.
            tableValues.clear();
            // The list is null when table() could not build the views, and then only the stored
            // values are cleared.
            if(list != null) {
                adapter = new TableBaseAdapter(layout.getContext());
                list.setAdapter(adapter);
            }
        } catch (Exception e) {
            Log.e("ERROR", "" + e.getMessage());
        }
    }
}
