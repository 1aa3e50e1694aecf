/*
 * Shows a scrollable summary table built from one or more string maps. Each entry becomes a row of
 * key, separator and bold value, and each map ends with a blank row. Values equal to the localized
 * pass, invalid test, aborted or fail strings get a green, yellow or red box; other values get
 * none. setParams must be called before the view is created, since the maps are read only in
 * onCreateView.
 */
package com.soldarix.bluelogg.filesmanager.tabpages;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.filesmanager.ViewBuilder;

import java.util.HashMap;
import java.util.Map;

public class SummaryFragment extends Fragment {

	private Map<String, String>[] mValuesMap;
	private Map<String, Drawable> mColorMap;

	/**
	 * Calling setParams with no maps leaves an empty array, so the table shows only its title row
	 * until real maps are set.
	 */
	public SummaryFragment() {
		setParams();
	}

	public void setParams(Map<String, String>... variables) {
		mValuesMap = variables;
		// A new, empty color map is made here and filled in onCreateView, where the localized
		// strings are available through the context.
		mColorMap = new HashMap<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context c = inflater.getContext();
		// Add colors
		mColorMap.put(c.getString(R.string.pass),
				ResourcesCompat.getDrawable(c.getResources(), R.drawable.box_green_no_top, null));
		mColorMap.put(c.getString(R.string.invalid_test),
				ResourcesCompat.getDrawable(c.getResources(), R.drawable.box_yellow_no_top, null));
		mColorMap.put(c.getString(R.string.aborted),
				ResourcesCompat.getDrawable(c.getResources(), R.drawable.box_yellow_no_top, null));
		mColorMap.put(c.getString(R.string.fail),
				ResourcesCompat.getDrawable(c.getResources(), R.drawable.box_red_no_top, null));

		ViewBuilder viewBuilder = new ViewBuilder(c);

		// Create the table
		TableLayout table = viewBuilder.getTableLayout(20);
		table.addView(viewBuilder.createRow().addTitle(R.string.summary, 3).getRow());

		// Add all the value maps, each followed by an empty row
		for (Map<String, String> connector : mValuesMap) {
			for (Map.Entry<String, String> entry : connector.entrySet()) {
				// The lookup uses the displayed value itself, so a value that matches none of the
				// four strings yields a null drawable.
				Drawable drawable = mColorMap.get(entry.getValue());
				table.addView(viewBuilder.createRow().addText(entry.getKey()).addText(R.string.two_points)
						.addText(entry.getValue(), Typeface.DEFAULT_BOLD, drawable).getRow());
			}
			table.addView(viewBuilder.createRow().addText("").addText("").addText("").getRow());
		}

		// Create the scrollview
		ScrollView scrollView = new ScrollView(c);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.addView(table);
		return scrollView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getArguments();
        }
}
