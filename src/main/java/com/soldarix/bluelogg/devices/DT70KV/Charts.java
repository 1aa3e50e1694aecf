/*
 * A fragment that shows either a time chart of voltage or current, or a table of measurements, in
 * the R.id.chart container. The type is chosen by setChartType. onCreateView inflates the view and
 * records today's local midnight. onStart then calls createChart, which builds one achartengine
 * time chart (Chart) or one ListView backed by a TableBaseAdapter (Table). update adds one
 * Measurement: chart points get an x of midnight plus elapsed milliseconds and a y scaled by a
 * unit prefix, and table rows get formatted strings. setAllValues replays a list through update,
 * and reset clears whichever display exists. setChartType must run before onStart, or nothing is
 * built.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Charts extends Fragment {
	private final Logger mLog = LoggerFactory.getLogger(this.getClass().getName());
	private LinearLayout layout;
	private GraphicalView mChart;
	private XYSeries mXYSeries;
	private XYMultipleSeriesRenderer mRenderer;
	private TableBaseAdapter adapter;
	private ListView list;
	private View view;
	private Context context;

	/**
	 * Created anew by setChartType and read only by the TABLE branch of update.
	 */
	protected FormatData formatData;
	public static final int VOLTAGE_CHART = 0;
	public static final int CURRENT_CHART = 1;
	public static final int TABLE = 3;
	/**
	 * Stays -1 until setChartType is called, and createChart matches no case for -1.
	 */
	protected int CHART_TYPE = -1;

	/**
	 * The scale factor for y values, where 0 means no prefix has been chosen yet. Whether it
	 * multiplies or divides is decided from the first letter of the Y title.
	 */
	private long POWER = 0;
	/**
	 * Epoch milliseconds of today's local midnight, added to every x so the time axis formats
	 * elapsed time as a clock starting at 00:00.
	 */
	private long CHART_CORRECTION = 0;
	protected String chartTitle = "";

	/**
	 * The Y bounds of a freshly built renderer, which reset puts back.
	 */
	protected double minYdefault;
	protected double maxYdefault;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// For example, 90 s elapsed gives x = midnight + 90000 ms, which the "mm:ss" format shows
		// as 01:30.
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		ca.set(Calendar.MILLISECOND, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.HOUR_OF_DAY, 0);
		CHART_CORRECTION = ca.getTimeInMillis();
		context = inflater.getContext();
		view = inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView has stored the view; Chart and Table both return early while the
		// view is null.
		createChart();
	}

	public void setChartType(int type, String title) {
		this.CHART_TYPE = type;
		this.chartTitle = title;
		formatData = new FormatData();
	}

	public int getChartType() {
		return CHART_TYPE;
	}

	private void createChart() {
		// Clearing POWER makes resolution pick a prefix again from the next value.
		POWER = 0;
		switch (CHART_TYPE) {
			case VOLTAGE_CHART:
				Chart(chartTitle, "V");
				break;
			case CURRENT_CHART:
				Chart(chartTitle, "A");
				break;
			case TABLE:
				Table();
				break;
		}
	}

	/**
	 * Switches grid, label and axis colours to black, reads the view's drawing cache, then
	 * restores the saved colours. Returns null until Chart has built both the renderer and the
	 * chart view.
	 */
	public Bitmap getChartBitmap() {
		if(mRenderer == null || mChart == null) return null;
		int gc = mRenderer.getGridColor(0);
		int lc = mRenderer.getLabelsColor();
		int lcY = mRenderer.getYLabelsColor(0);
		int lcX = mRenderer.getXLabelsColor();
		int lcA = mRenderer.getAxesColor();
		mRenderer.setGridColor(Color.argb(150, 0, 0, 0));
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setAxesColor(Color.BLACK);
		mChart.setDrawingCacheEnabled(true);
		Bitmap b = mChart.getDrawingCache();
		mRenderer.setGridColor(gc);
		mRenderer.setLabelsColor(lc);
		mRenderer.setYLabelsColor(0, lcY);
		mRenderer.setXLabelsColor(lcX);
		mRenderer.setAxesColor(lcA);
		return b;
	}

	public void Table() {
		if (view == null)
			return;
		layout = view.findViewById(R.id.chart);
		// Only the first call adds a list. A layout that already holds it is left as it is.
		if (layout.getChildCount() > 0)
			return;

		// The list and adapter are kept in fields so setGloveClass, setDate, showTable and reset
		// can reach them later.
		list = new ListView(layout.getContext());
		list.setDividerHeight(0);
		layout.addView(list);
		adapter = new TableBaseAdapter(layout.getContext());
		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing until Table has created the adapter; the same holds for setGloveSerial and
	 * setDate.
	 */
	public void setGloveClass(int gClass, String clabe, String desc) {
		if (adapter != null) {
			adapter.setGloveClass(gClass, clabe, desc);
		}
	}

	public void setGloveSerial(String serial) {
		if (adapter != null) {
			adapter.setGloveSerial(serial);
			// Adds the column-title row only when the adapter is empty, so titles are always the
			// first row; setTestNumber and update do the same.
			if (adapter.getCount() == 0) {
				adapter.add(context.getString(R.string.MMSS),
						context.getString(R.string.voltage).toUpperCase(),
						context.getString(R.string.current).toUpperCase());
			}
			adapter.repaint();
			showTable(true);
		}
	}

	public void setTestNumber(int number) {
		if (adapter != null) {
			adapter.setTestNumber(number);
			if (adapter.getCount() == 0) {
				adapter.add(context.getString(R.string.MMSS),
						context.getString(R.string.voltage).toUpperCase(),
						context.getString(R.string.current).toUpperCase());
			}
			adapter.repaint();
		}
		// Called even without an adapter, since showTable checks the list itself.
		showTable(true);
	}

	public void setDate(String date) {
		if (adapter != null) {
			adapter.setDate(date);
			adapter.repaint();
		}
	}

	public void showTable(boolean isOn) {
		if (list != null) {
			if (isOn) {
				list.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.GONE);
			}
		}
	}

	public void Chart(String title, String axisTitle) {
		if (view == null)
			return;
		layout = view.findViewById(R.id.chart);
		// Like Table, this keeps the container to one child, so repeated calls build only one
		// chart.
		if (layout.getChildCount() > 0)
			return;

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		mXYSeries = new XYSeries("Chart");
		dataset.addSeries(mXYSeries);
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(Color.RED);
		renderer.setFillPoints(true);
		renderer.setLineWidth(2);
		// Captured before any axis range is set, so reset can restore the renderer's own defaults.
		minYdefault = mRenderer.getYAxisMin();
		maxYdefault = mRenderer.getYAxisMax();

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mRenderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_label), metrics));
		mRenderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_title), metrics));
		mRenderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_title), metrics));
		mRenderer.addSeriesRenderer(renderer);

		mRenderer.setAntialiasing(false);
		mRenderer.setShowLegend(false);
		mRenderer.setYTitle(axisTitle);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setXTitle("mm:ss");
		mRenderer.setChartTitle(title);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(0);
		mRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));
		mRenderer.setAxesColor(0);
		mRenderer.setShowGrid(true);
		mRenderer.setGridColor(Color.argb(60, 255, 255, 255));
		mRenderer.setYLabels(6);
		mRenderer.setXLabels(8);
		// The X axis starts at midnight, that is, at elapsed time 00:00.
		mRenderer.setXAxisMin(CHART_CORRECTION);
		mRenderer.setMargins(new int[]{25, 65, 0, 10});
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);

		// Without an activity, mChart stays null, and update and getChartBitmap skip the chart.
		if(getActivity() != null) {
			mChart = ChartFactory.getTimeChartView(getActivity().getApplicationContext(), dataset, mRenderer, "mm:ss");
			layout.addView(mChart);
		}
	}

	// Picks a unit prefix on the first value and scales every following value by it
	private double resolution(double p0, String unit) {
		// For example, a first value of 2500 is below 1e6 but above 1000, so POWER becomes 1000,
		// the title becomes "kV" and 2.5 is returned. A first current of 0.0042 A fails the ≥1
		// test, but 4.2 ≥ 1, so the title becomes "mA" and 4.2 is returned. A zero falls through
		// to return 0 and leaves POWER at 0.
		if (POWER == 0 && mRenderer != null) {
			if (p0 >= 1000000000000D) {
				POWER = 1000000000000L;
				mRenderer.setYTitle("T" + unit);
				return p0 / (double) POWER;
			} else if (p0 >= 1000000000D) {
				POWER = 1000000000L;
				mRenderer.setYTitle("G" + unit);
				return p0 / (double) POWER;
			} else if (p0 >= 1000000D) {
				POWER = 1000000L;
				mRenderer.setYTitle("M" + unit);
				return p0 / (double) POWER;
			} else if (p0 > 1000D) {
				POWER = 1000L;
				mRenderer.setYTitle("k" + unit);
				return p0 / (double) POWER;
			} else if (p0 >= 1D) {
				POWER = 1;
				mRenderer.setYTitle(unit);
				return p0 / (double) POWER;
			} else if (p0 * 1000D >= 1D) {
				POWER = 1000L;
				mRenderer.setYTitle("m" + unit);
				return p0 * (double) POWER;
			} else if (p0 * 1000000D >= 1D) {
				POWER = 1000000L;
				mRenderer.setYTitle("µ" + unit);
				return p0 * (double) POWER;
			} else if (p0 * 1000000000D >= 1D) {
				POWER = 1000000000L;
				mRenderer.setYTitle("n" + unit);
				return p0 * (double) POWER;
			} else if (p0 * 1000000000000D >= 1D) {
				POWER = 1000000000000L;
				mRenderer.setYTitle("p" + unit);
				return p0 * (double) POWER;
			} else {
				return 0;
			}
		} else {
			// A sub-unit prefix (m, µ, n, p) means values are multiplied; any other title divides.
			// For example, with "mA" a value of 0.010 becomes 10.
			String yTitle = mRenderer != null ? mRenderer.getYTitle() : null;
			if (yTitle != null && yTitle.length() > 0 && "mµnp".indexOf(yTitle.charAt(0)) >= 0)
				return p0 * (double) POWER;
			else
				return p0 / (double) POWER;
		}
	}

	/**
	 * Pads below the data more when the spread is small relative to the maximum. For min 8 and max
	 * 10: delta 2, percent 20, offset 10·0.8/2 = 4, so the Y axis runs from 4 to 11.
	 */
	private void updateScaleY() {
		double fullHeight = 100D;
		double delta = (mXYSeries.getMaxY() - mXYSeries.getMinY());
		double percent = (delta * 100D) / mXYSeries.getMaxY();
		double offsetPercent = fullHeight - percent;
		offsetPercent /= fullHeight;
		double offsetValue = mXYSeries.getMaxY() * offsetPercent;
		offsetValue = offsetValue / 2D;

		double newminY = mXYSeries.getMinY() - offsetValue;
		// The lower bound never goes below zero, and it is set only when it is finite and not NaN.
		if (newminY < 0) newminY = 0;
		if (newminY != Double.POSITIVE_INFINITY && !Double.isNaN(newminY)) {
			mRenderer.setYAxisMin(newminY);
		}

		offsetValue = mXYSeries.getMaxY() * 0.1D;
		double newmaxY = mXYSeries.getMaxY() + offsetValue;
		mRenderer.setYAxisMax(newmaxY);
	}

	public void setResult(int result) {
		// Needs the table adapter, so this applies only to the TABLE type.
		adapter.setResult(result);
	}

	public void update(Measurement data, boolean repaint) {
		long x = data.getElapsedTotal() * 1000L;
		double voltage = data.getVolt();
		double currentA = data.getAmpRT();

		// A point at the same x as the last one replaces it, so repeated timestamps do not stack.
		if (mXYSeries != null && mXYSeries.getItemCount() > 0) {
			int lastItemIdx = mXYSeries.getItemCount() - 1;
			if (mXYSeries.getX(lastItemIdx) == CHART_CORRECTION + x) {

				mXYSeries.remove(lastItemIdx);
			}
		}
		// A chart hidden by reset reappears on the first update after it.
		if (mChart != null && mChart.getVisibility() != View.VISIBLE) {
			if(mRenderer != null){
				mChart.setVisibility(View.VISIBLE);
				mRenderer.setAxesColor(Color.WHITE);
			}
		}
		// From one hour of elapsed time, the axis switches to h:mm:ss so hours are shown.
		if (CHART_TYPE != TABLE && data.getElapsedTotal() >= 3600) {
			if(mRenderer != null && mChart != null) {
				mRenderer.setXTitle("h:mm:ss");
				((TimeChart) mChart.getChart()).setDateFormat("H:mm:ss");
			}
		}

		if (CHART_TYPE == VOLTAGE_CHART) { // grafico tensao
			// The voltage chart fixes "kV" before resolution runs, so resolution always divides by
			// 1000 here; 5000 V plots as 5.0.
			if(POWER == 0 && mRenderer != null) {
				POWER = 1000;
				mRenderer.setYTitle("kV");
			}
		}

		switch (CHART_TYPE) {
			case VOLTAGE_CHART:
				if (mXYSeries != null) {
					// Readings below 10 V plot as zero.
					if(voltage < 10D) voltage = 0;
					mXYSeries.add(x + CHART_CORRECTION, resolution(voltage, "V"));
					updateScaleY();
					if (mChart != null && repaint)
						mChart.repaint();
				}
				break;
			case CURRENT_CHART:
				if (mXYSeries != null) {
					// Readings below 1 µA plot as zero. With no prefix chosen yet, a zero leaves
					// the choice to the next nonzero value.
					if(currentA < 0.000001D) currentA = 0;
					mXYSeries.add(x + CHART_CORRECTION, resolution(currentA, "A"));
					updateScaleY();
					if (mChart != null && repaint)
						mChart.repaint();
				}
				break;
			case TABLE:
				String t = formatData.elapsed(data.getElapsedTotal());
				String v = formatData.volts(voltage);
				String c = formatData.amps(currentA);
				if (adapter.getCount() == 0) {
					adapter.add(context.getString(R.string.MMSS),
							context.getString(R.string.voltage).toUpperCase(),
							context.getString(R.string.current).toUpperCase());
				}
				// A row whose time string equals the last row's replaces that row.
				if (adapter.getCount() > 0) {
					int lastItemIdx = adapter.getCount() - 1;
					if (adapter.getItem(lastItemIdx).getTime().equals(t)) {
						adapter.remove(lastItemIdx);
					}
				}
				adapter.add(t, v, c);
				if (repaint) {
					adapter.repaint();
				}
				break;
		}
	}

	public void repaint() {
		// Assumes the chart or adapter for the current type has been built.
		switch (CHART_TYPE) {
			case VOLTAGE_CHART:
			case CURRENT_CHART:
				mChart.repaint();
				break;
			case TABLE:
				adapter.repaint();
				break;
		}
	}

	public void setAllValues(ArrayList<Measurement> data) {
		// An empty list leaves the display as it is. Otherwise it clears and replays every item
		// with repaint off, then repaints once. POWER is not cleared here, so the earlier prefix
		// stays.
		if (data.size() <= 0)
			return;
		switch (CHART_TYPE) {
			case VOLTAGE_CHART:
			case CURRENT_CHART:
				if (mXYSeries == null)
					return;
				mXYSeries.clear();
				for (Measurement m : data) {
					update(m, false);
				}
				mChart.repaint();
				break;
			case TABLE:
				adapter.clear();
				for (Measurement m : data) {
					update(m, false);
				}
				adapter.repaint();
				break;
		}
	}

	public void reset() {
		try {
			// For chart types the adapter is always null, so createChart runs on every reset;
			// Chart then returns early because the container already holds the chart.
			if(layout == null || adapter == null)
				createChart();
			if (CHART_TYPE == TABLE) {
				adapter.clear();
				adapter.repaint();
				// Re-adds the same list to an emptied container and hides it until setGloveSerial
				// or setTestNumber shows it again.
				layout.removeAllViews();
				layout.addView(list);
				showTable(false);
			} else {
				mXYSeries.clear();
				mChart.repaint();
				// The chart stays hidden until the next update makes it visible, with the prefix,
				// time format and Y bounds back to their start values.
				mChart.setVisibility(View.GONE);
				POWER = 0;
				mRenderer.setXTitle("mm:ss");
				((TimeChart) mChart.getChart()).setDateFormat("mm:ss");
				mRenderer.setYAxisMin(minYdefault);
				mRenderer.setYAxisMax(maxYdefault);
			}
		} catch (Exception ex) {
			// Any failure is logged instead of thrown.
			mLog.error("reset", ex);
		}
	}
}
