/*
 * Inflates layoutID with a transparent background and, on every start, looks up the text labels
 * for set voltage, limit, timer, test number, live readings and results. It sets no text itself.
 * The package-visible label fields stay null until onStart has run with a view present.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

public class MainFragment extends Fragment {

    /**
     * Public and read only in onCreateView, so assigning another layout before the view is created
     * changes what gets inflated.
     */
    public int layoutID = R.layout.mdxxkvx_fgr_main;

    TextView ui_lb_voltage;
    TextView ui_lb_realtime_resistance;
    TextView ui_lb_realtime_current;
    TextView ui_lb_realtime_voltage;
    TextView ui_lb_realtime_elapsed;
    TextView ui_lb_timer;
    TextView ui_lb_lim;
    TextView ui_lb_realtime_test_number;

    TextView ui_lb_svt;

    TextView ui_lb_result_dai;
    TextView ui_lb_result_pi;
    TextView ui_lb_result_capacitance;
    TextView ui_lb_result_svt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        View view = inflater.inflate(layoutID, container, false);
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a view the lookups are skipped and the label fields keep their earlier values,
        // which are null on the first start.
        if (getView() == null)
            return;

        // findViewById returns null for an id that the inflated layout lacks, so each field is set
        // only if its id appears in the layout.
        ui_lb_realtime_test_number = (TextView) getView().findViewById(R.id.lb_test_number);
        ui_lb_voltage = (TextView) getView().findViewById(R.id.lb_defined_voltage);
        ui_lb_lim = (TextView) getView().findViewById(R.id.lb_lim);
        ui_lb_timer = (TextView) getView().findViewById(R.id.lb_timer);
        ui_lb_svt = (TextView) getView().findViewById(R.id.lb_svt);

        ui_lb_realtime_resistance = (TextView) getView().findViewById(R.id.lb_resistance);
        ui_lb_realtime_elapsed = (TextView) getView().findViewById(R.id.lb_time_elapsed);
        ui_lb_realtime_voltage = (TextView) getView().findViewById(R.id.lb_voltage);
        ui_lb_realtime_current = (TextView) getView().findViewById(R.id.lb_current);

        ui_lb_result_dai = (TextView) getView().findViewById(R.id.lb_result_dai);
        ui_lb_result_pi = (TextView) getView().findViewById(R.id.lb_result_pi);
        ui_lb_result_capacitance = (TextView) getView().findViewById(R.id.lb_result_capacitance);
        ui_lb_result_svt = (TextView) getView().findViewById(R.id.lb_result_svt);
    }
}
