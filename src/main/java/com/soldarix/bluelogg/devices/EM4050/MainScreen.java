/*
 * Shows the main reading screen from its inflated layout on a transparent background. On each
 * start it looks up six labels into package-visible fields, then hides the frequency label and
 * five per-frequency resistance labels. The fields stay null until onStart has run with a view.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

public class MainScreen extends Fragment {

    TextView ui_txw_voltage_high;
    TextView ui_txw_check_pole_s;
    TextView ui_txw_check_pole_h;
    TextView ui_txw_test_number;
    TextView ui_txw_distance;
    TextView ui_txw_ohms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext().getApplicationContext();
        View view = inflater.inflate(R.layout.em4058_fgr_main, container, false);
        // Transparent background lets whatever lies behind the fragment show through.
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no view yet there is nothing to look up, so the fields stay as they were.
        if (getView() == null) {
            return;
        }

        // The lookups rerun on every start and replace the fields with views from the current
        // layout.
        ui_txw_voltage_high = getView().findViewById(R.id.lbl_voltage_high);
        ui_txw_check_pole_s = getView().findViewById(R.id.lbl_check_pole_s);
        ui_txw_check_pole_h = getView().findViewById(R.id.lbl_check_pole_h);

        ui_txw_test_number = getView().findViewById(R.id.lbl_test_number);
        ui_txw_distance = getView().findViewById(R.id.lbl_distance);

        ui_txw_ohms = getView().findViewById(R.id.lbl_ohms);

        // Hiding runs on every start. The layout's other labels keep the visibility the layout
        // gives them.
        getView().findViewById(R.id.lbl_frequency).setVisibility(View.GONE);

        getView().findViewById(R.id.lbl_ohms_270Hz).setVisibility(View.GONE);
        getView().findViewById(R.id.lbl_ohms_570Hz).setVisibility(View.GONE);
        getView().findViewById(R.id.lbl_ohms_870Hz).setVisibility(View.GONE);
        getView().findViewById(R.id.lbl_ohms_1170Hz).setVisibility(View.GONE);
        getView().findViewById(R.id.lbl_ohms_1470Hz).setVisibility(View.GONE);

    }

}
