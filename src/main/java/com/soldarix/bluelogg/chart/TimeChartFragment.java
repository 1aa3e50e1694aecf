/*
 * Hosts a TimeChartView inside a fragment layout. build must run before the view is created,
 * because onCreateView inserts the chart's view into the layout's chart container, and reset and
 * getChart use the same instance.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;

public class TimeChartFragment extends Fragment {
    private TimeChartView chart;

    public void build(final Context context, String yAxisLabel, String unit) {
        chart = new TimeChartView(context, yAxisLabel, unit);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
        final LinearLayout chartView = (LinearLayout)layout.findViewById(R.id.chart);
        chartView.addView(chart.getView());
        return layout;
    }

    /**
     * Forwards to the chart, so build must have been called first.
     */
    public void reset() {
        chart.reset();
    }

    public TimeChartView getChart() {
        return chart;
    }
}
