/*
 * Shows a saved MPKXX5R record as a header block above a scrolling measurement list, inside the
 * chart container. onStart calls table, which builds the header text views and a ListView backed
 * by a TableBaseAdapter. loadSavedData then resets and refills them: first the record name and GPS
 * fields, then, for each test, the test number, the header line and its measurements. The update
 * methods write to views and an adapter that table creates, so table must have run first; reset
 * runs it on demand when no layout is held.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.annotation.SuppressLint;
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

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MPKXX5R.FormatData;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.MPKXX5R.TestData;

import java.util.ArrayList;
import java.util.List;

public class ChartFragment extends Fragment {
    private LinearLayout layout;
    private TableBaseAdapter adapter;

    private TextView ui_txw_longitude;
    private TextView ui_txw_latitude;
    private TextView ui_txw_altitude;
    private TextView ui_txw_accuracy;
    private TextView ui_table_txw_record_name;

    /**
     * Cleared by reset and handed to the adapter by setAllValues; nothing in this class adds to
     * it.
     */
    private final List<TableValues> tableValues = new ArrayList<>();

    /**
     * Re-read from string resources on every table call; modes is indexed by the test mode, and
     * enableDisable holds the enabled label at index 0 and the disabled label at index 1.
     */
    private String[] modes;
    private String[] enableDisable;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so table can inflate the header view later, from onStart or reset.
        context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        table();
    }

    public void table() {
        // Loaded before the view check and the early return, so they are refreshed even when no
        // table is built.
        modes = getResources().getStringArray(R.array.mpkxx5r_mode_auto_manual);
        enableDisable = getResources().getStringArray(R.array.enable_disable);

        // Without a view nothing is built, and layout, adapter and the header text views keep
        // whatever they held before.
        if (getView() != null) {
            layout = getView().findViewById(R.id.chart);
            // Once the header and the list have been added the container has more than one child,
            // so later onStart calls return here instead of stacking a second table.
            if (layout.getChildCount() > 1) {
                return;
            }
            // Inflated without a parent and added to the container below, so the header fields are
            // looked up on this view.
            @SuppressLint("InflateParams") View v = View.inflate(context, R.layout.mpkxx5r_table_object, null);

            ui_txw_longitude = v.findViewById(R.id.tv_longitude);
            ui_txw_latitude = v.findViewById(R.id.tv_latitude);
            ui_txw_altitude = v.findViewById(R.id.tv_altitude);
            ui_txw_accuracy = v.findViewById(R.id.tv_accuracy);
            ui_table_txw_record_name = v.findViewById(R.id.tv_object_name);

            ui_table_txw_record_name.setText("");
            ui_txw_longitude.setText("");
            ui_txw_latitude.setText("");
            ui_txw_altitude.setText("");
            ui_txw_accuracy.setText("");

            layout.addView(v);

            // Transcript mode with stack-from-bottom keeps the newest rows in view as measurements
            // are appended.
            ListView lv = new ListView(layout.getContext());
            lv.setDividerHeight(0);
            lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            lv.setStackFromBottom(true);
            layout.addView(lv);

            adapter = new TableBaseAdapter(layout.getContext());
            lv.setAdapter(adapter);
        }
    }

    /**
     * A null record clears the table and blanks the name and GPS fields instead of filling them.
     */
    void loadSavedData(RecordData recordData) {
        if (recordData != null) {
            reset();
            updateRecordData(recordData.getRecordName());
            updateGps(recordData);

            for (TestData testData : recordData.getTestDatas()) {
                updateTestNumber(testData.getTestNumber());
                updateHeaderInfo(testData);
                int count = 0;
                for (Measurement measurement : testData.getMeasurements()) {
                    // True only for a test's final measurement, so the adapter repaints once per
                    // test: with three measurements, counts 0 and 1 skip the repaint and count 2
                    // triggers it, while a test with none triggers no repaint.
                    boolean lastOne = count == testData.getMeasurements().size() - 1;
                    updateMeasurement(measurement, testData.isBsgEnabled(), lastOne);
                    count++;
                }
            }
        } else {
            reset();
            updateRecordData("");
            updateGps(null);
        }
    }

    private void updateGps(RecordData recordData) {
        if (recordData != null) {
            ui_txw_longitude.setText(recordData.getGpsLongitudeAsString());
            ui_txw_latitude.setText(recordData.getGpsLatitudeAsString());
            ui_txw_altitude.setText(recordData.getGpsAltitudeAsString());
            ui_txw_accuracy.setText(recordData.getGpsAccuracyAsString());
        } else {
            ui_txw_longitude.setText("");
            ui_txw_latitude.setText("");
            ui_txw_altitude.setText("");
            ui_txw_accuracy.setText("");
        }
    }

    void updateTestNumber(int number) {
        adapter.setTestNumber(number);
    }

    void updateHeaderInfo(TestData testData) {
        // Mode values past the end of the resource array show as an empty string; with a two-entry
        // array, mode 2 gives "".
        String mode = testData.getMode() < modes.length ? modes[testData.getMode()] : "";
        String timer = testData.isTimerEnabled() ? FormatData.elapsed(testData.getTimer()) : "- - -";
        // With fewer than two labels in the resource the placeholder dashes are shown whatever the
        // flag.
        String bsgEnabled = enableDisable.length >= 2 ? testData.isBsgEnabled() ? enableDisable[0] : enableDisable[1] : "- - -";
        adapter.setHeaderInfo(testData.getDateAsString(), mode, timer, bsgEnabled);
    }

    void updateRecordData(String name) {
        ui_table_txw_record_name.setText(name);
    }

    /**
     * Passing repaint false lets callers append many rows and refresh the list once.
     */
    void updateMeasurement(Measurement measurement, boolean bsgEnabled, boolean repaint) {
        adapter.add(measurement.getElapsedString(), measurement.getOhmString(), measurement.getAmpString(), measurement.getClampAmpString(bsgEnabled));
        if (repaint) {
            adapter.repaint();
        }
    }

    public void repaint() {
        adapter.repaint();
    }

    public void setAllValues() {
        adapter.addAll(tableValues);
    }

    /**
     * Builds the table first if no layout is held, then empties the value list and the adapter.
     * Any exception, including one from an adapter that is still unset because no view exists, is
     * logged with its message and not rethrown.
     */
    public void reset() {
        try {
            if (layout == null) {
                table();
            }
            tableValues.clear();
            adapter.clear();
        } catch (Exception e) {
            Log.e("MPKXX5R reset ERROR", "" + e.getMessage());
        }
    }
}
