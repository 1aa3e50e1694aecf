/*
 * Shows a test screen: onCreateView inflates the layout chosen by layoutID on a transparent
 * background, and onStart then looks up the pass and fail panels and the text labels for mode,
 * voltages, limit, timer, real-time readings and results, and stores them in fields. Because these
 * lookups run in onStart, the fields are null until the fragment has started with a view. Before
 * any result is shown, both pass and fail panels are hidden.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

public class MainFragment extends Fragment {

    /**
     * Read in onCreateView, so a different layout must be assigned before the view is created; the
     * ids looked up in onStart must exist in that layout.
     */
    public int layoutID = R.layout.md15kvr_fgr_main;

    LinearLayout ui_lb_pass;
    LinearLayout ui_lb_fail;
    TextView ui_lb_realtime_test_number;
    TextView ui_lb_mode;
    TextView ui_lb_voltage;
    TextView ui_lb_max_voltage;
    TextView ui_lb_lim;
    TextView ui_lb_svt;

    TextView ui_lb_timer;
    TextView ui_lb_realtime_resistance;
    TextView ui_lb_realtime_elapsed;
    TextView ui_lb_realtime_voltage;
    TextView ui_lb_realtime_current;

    TextView ui_lb_result_dai;
    TextView ui_lb_result_pi;
    TextView ui_lb_result_capacitance;
    TextView ui_lb_result_dd;
    TextView ui_lb_result_svt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        View view = inflater.inflate(this.layoutID, container, false);
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // getView is null when no view was created; the lookups are then skipped and every field
        // stays null.
        if (getView() == null) return;

        ui_lb_pass = getView().findViewById(R.id.result_pass);
        ui_lb_fail = getView().findViewById(R.id.result_fail);

        ui_lb_realtime_test_number = getView().findViewById(R.id.lb_test_number);
        ui_lb_mode = getView().findViewById(R.id.lb_mode);

        ui_lb_voltage = getView().findViewById(R.id.lb_defined_voltage);
        ui_lb_max_voltage = getView().findViewById(R.id.lb_defined_max_voltage);
        ui_lb_lim = getView().findViewById(R.id.lb_lim);
        ui_lb_timer = getView().findViewById(R.id.lb_timer);
        ui_lb_svt = getView().findViewById(R.id.lb_svt);

        ui_lb_realtime_resistance = getView().findViewById(R.id.lb_resistance);
        ui_lb_realtime_elapsed = getView().findViewById(R.id.lb_time_elapsed);
        ui_lb_realtime_voltage = getView().findViewById(R.id.lb_voltage);
        ui_lb_realtime_current = getView().findViewById(R.id.lb_current);



        ui_lb_result_dai = getView().findViewById(R.id.lb_result_dai);
        ui_lb_result_pi = getView().findViewById(R.id.lb_result_pi);
        ui_lb_result_capacitance = getView().findViewById(R.id.lb_result_capacitance);
        ui_lb_result_dd = getView().findViewById(R.id.lb_result_dd);
        ui_lb_result_svt = getView().findViewById(R.id.lb_result_svt);

        // INVISIBLE keeps the pass panel's space in the layout, while GONE removes the fail panel
        // from the layout entirely.
        ui_lb_pass.setVisibility(View.INVISIBLE);
        ui_lb_fail.setVisibility(View.GONE);


    }


}
