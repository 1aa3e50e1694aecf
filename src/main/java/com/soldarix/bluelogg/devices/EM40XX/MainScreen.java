/*
 * Inflates the EM4058 main layout on a transparent background and, on each start, looks up twelve
 * labels into package-visible fields so other code in the package can write readings into them.
 */
package com.soldarix.bluelogg.devices.EM40XX;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

/**
 * Fragment for the main readings page of the EM4058: the EM4050 labels plus the frequency and the
 * five results of a frequency scan, which the Controller shows or hides by mode.
 */
public class MainScreen extends Fragment {

    /**
     * These label fields are null until onStart has run with a view, and are looked up again on
     * every start so they point at the current view's labels.
     */
    TextView ui_txw_voltage_high;
    TextView ui_txw_check_pole_s;
    TextView ui_txw_check_pole_h;
    TextView ui_txw_test_number;
    TextView ui_txw_distance;
    TextView ui_txw_ohms;
    TextView ui_txw_frequency;
    TextView ui_txw_ohms_270Hz;
    TextView ui_txw_ohms_570Hz;
    TextView ui_txw_ohms_870Hz;
    TextView ui_txw_ohms_1170Hz;
    TextView ui_txw_ohms_1470Hz;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.em4058_fgr_main, container, false);
        // getResources needs the fragment attached, which holds while onCreateView runs.
        view.setBackgroundColor(getResources().getColor(R.color.transparent));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        // With no view there is nothing to look up, and the fields keep whatever they held before.
        if (view == null) {
            return;
        }
        ui_txw_voltage_high = view.findViewById(R.id.lbl_voltage_high);
        ui_txw_check_pole_s = view.findViewById(R.id.lbl_check_pole_s);
        ui_txw_check_pole_h = view.findViewById(R.id.lbl_check_pole_h);
        ui_txw_test_number = view.findViewById(R.id.lbl_test_number);
        ui_txw_distance = view.findViewById(R.id.lbl_distance);
        ui_txw_ohms = view.findViewById(R.id.lbl_ohms);
        ui_txw_frequency = view.findViewById(R.id.lbl_frequency);
        ui_txw_ohms_270Hz = view.findViewById(R.id.lbl_ohms_270Hz);
        ui_txw_ohms_570Hz = view.findViewById(R.id.lbl_ohms_570Hz);
        ui_txw_ohms_870Hz = view.findViewById(R.id.lbl_ohms_870Hz);
        ui_txw_ohms_1170Hz = view.findViewById(R.id.lbl_ohms_1170Hz);
        ui_txw_ohms_1470Hz = view.findViewById(R.id.lbl_ohms_1470Hz);
    }
}
