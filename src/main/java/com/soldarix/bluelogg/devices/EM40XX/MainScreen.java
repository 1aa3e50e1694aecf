package com.soldarix.bluelogg.devices.EM40XX;

import android.view.View;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

/**
 * The EM4050 main readings page with the labels of the EM4058 too: the frequency and the five
 * results of a frequency scan, which the Controller shows or hides by mode.
 */
public class MainScreen extends com.soldarix.bluelogg.devices.EM4050.MainScreen {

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
    public void onStart() {
        // The EM4050 page hides the frequency and scan labels on every start; back from another
        // screen they keep what the Controller last showed (hidden before the first mode).
        TextView[] labels = {ui_txw_frequency, ui_txw_ohms_270Hz, ui_txw_ohms_570Hz, ui_txw_ohms_870Hz, ui_txw_ohms_1170Hz, ui_txw_ohms_1470Hz};
        int[] shown = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            shown[i] = labels[i] == null ? View.GONE : labels[i].getVisibility();
        }
        super.onStart();
        View view = getView();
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
        labels = new TextView[]{ui_txw_frequency, ui_txw_ohms_270Hz, ui_txw_ohms_570Hz, ui_txw_ohms_870Hz, ui_txw_ohms_1170Hz, ui_txw_ohms_1470Hz};
        for (int i = 0; i < labels.length; i++) {
            labels[i].setVisibility(shown[i]);
        }
    }
}
