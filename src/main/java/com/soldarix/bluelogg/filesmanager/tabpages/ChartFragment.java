/*
 * Builds a vertical column of time charts, one for each ChartData in the list given by setParams,
 * skipping any whose map has fewer than two entries. The list and the line color must be set
 * before the view is created, because onCreateView reads them only then. With the default empty
 * list the fragment shows an empty layout.
 */
package com.soldarix.bluelogg.filesmanager.tabpages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.filesmanager.ViewBuilder;

import java.util.ArrayList;

public class ChartFragment extends Fragment {

	private ArrayList<ChartData> mChartDataList;

	/**
	 * Holds a color resource id, not a color value. It is resolved through the context's resources
	 * when each chart is built, so setLineColor must receive a resource id.
	 */
	private int mLineColor;

	public ChartFragment() {
		super();
		mLineColor = R.color.red;
		mChartDataList = new ArrayList<>();
	}

	public void setParams(ArrayList<ChartData> chartDataList) {
		mChartDataList = chartDataList;
	}

	public void setLineColor(int lineColor) {
		mLineColor = lineColor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context c = inflater.getContext();
		ViewBuilder viewBuilder = new ViewBuilder(c);

		int marginDP = viewBuilder.dpToPx(20);
		LinearLayout ll = viewBuilder.getLinearLayout(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams chartLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
		// With 20 dp converted to pixels as marginDP, each chart gets that margin left and right
		// and half of it above and below, so two neighbouring charts sit one full margin apart.
		chartLP.setMargins(marginDP, marginDP / 2, marginDP, marginDP / 2);
		chartLP.weight = 1;

		// Only charts with at least two points are drawn
		for (ChartData chartData : mChartDataList)
			if (chartData.getValues().size() >= 2) {
				TimeChartView chart = new TimeChartView(c.getApplicationContext(), chartData.getChartTitle(),
                                        chartData.getAxisTitle(), chartData.getValues(), false);
				chart.setLineColor(ResourcesCompat.getColor(c.getResources(), mLineColor, null));
				ll.addView(chart.getView(), chartLP);
			}

		return ll;
	}
}
