/*
 * Fragment for the first pager page: it inflates its layout with a transparent background and,
 * once started, looks up seven labels in that layout and keeps them in package-visible fields. The
 * lookups run in onStart, not in onCreateView, so they repeat on every start and point at the view
 * tree of that start.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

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
    TextView ui_txw_check_pole_h;
    TextView ui_txw_distance;
    TextView ui_txw_deep;
    TextView ui_txw_ohms;
    TextView ui_txw_rho;
    TextView ui_txw_voltmeter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context mContext = inflater.getContext().getApplicationContext();
        View view = inflater.inflate(R.layout.mtd20kwr_fgr_main, container, false);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a view the fields keep their previous values, which are null on a first start,
        // and findViewById is never called on a missing view.
        if (getView() == null) {
            return; // view not created yet
        }
        ui_txw_voltage_high = getView().findViewById(R.id.lbl_voltage_high);
        ui_txw_check_pole_h = getView().findViewById(R.id.lbl_check_pole_h);
        ui_txw_distance = getView().findViewById(R.id.lbl_distance);
        ui_txw_deep = getView().findViewById(R.id.lbl_deep);
        ui_txw_ohms = getView().findViewById(R.id.lbl_ohms);
        ui_txw_rho = getView().findViewById(R.id.lbl_resistivity);
        ui_txw_voltmeter = getView().findViewById(R.id.lbl_voltmeter);
    }
}
