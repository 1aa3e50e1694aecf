/*
 * Shows live meter readings in one of four forms, chosen by setChartType before the fragment
 * starts: a resistance, voltage or current time chart, or a scrolling table. onStart calls
 * createChart, which builds either the chart or the table into the inflated layout. Each Measure
 * passed to update or setAllValues goes through loadData, which places it on the chart's time axis
 * or adds it as a table row, then repaints. Chart values are scaled by a unit prefix chosen from
 * the first value, and the Y axis bounds are recomputed as values arrive. reset clears the data so
 * that the next first value chooses the prefix again, and getChartBitmap and saveChartImage export
 * the chart as a PNG.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MDXXKVx.Measure;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFragment extends Fragment {

    public final static int RESISTANCE_CHART = 0;
    public final static int VOLTAGE_CHART = 1;
    public final static int CURRENT_CHART = 2;
    public final static int TABLE = 3;

    /**
     * -1 matches no case, so createChart builds nothing until setChartType has been called.
     */
    protected int CHART_TYPE = -1;
    /**
     * Divisor or multiplier for the unit prefix; 0 means no prefix has been chosen yet.
     */
    private long POWER = 0;
    /**
     * True when the first value was below 1, so later values are multiplied by POWER instead of
     * divided.
     */
    private boolean POWER_MULTIPLIES;
    private TableBaseAdapter adapter;
    private LinearLayout layout;
    /**
     * Epoch milliseconds of today's local midnight, added to every X value so the time chart's
     * H:mm:ss labels read as elapsed time.
     */
    private long CHART_CORRECTION = 0;
    private Context context;

    private ListView list;

    protected double minY;
    protected double maxY;
    protected double minYdefault;
    protected double maxYdefault;

    protected String chartTitle = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Truncating to midnight makes an elapsed value of 0 plot as 0:00:00.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        CHART_CORRECTION = cal.getTimeInMillis();

        context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view exists by now, so createChart can find the chart container.
        createChart();
    }

    /**
     * Must be called before onStart, because createChart reads CHART_TYPE there.
     */
    public void setChartType(final int CHART_TYPE, String title) {
        this.CHART_TYPE = CHART_TYPE;
        chartTitle = title;
    }

    public int getChartType() {
        return CHART_TYPE;
    }

    private void createChart() {
        minY = Double.MAX_VALUE;
        maxY = Double.MIN_VALUE;

        switch (CHART_TYPE) {
            case RESISTANCE_CHART:
                Chart(chartTitle, "GOhm");
                break;
            case VOLTAGE_CHART:
                Chart(chartTitle, "V");
                break;
            case CURRENT_CHART:
                Chart(chartTitle, "A");
                break;
            case TABLE:
                table();
                break;
        }
    }

    public Bitmap getChartBitmap() {
        if (mRenderer == null || mChart == null) {
            return null;
        }

        // The current colours are saved so the capture can use fixed dark colours and the screen
        // look can be restored afterwards.
        final int colorGrid = mRenderer.getGridColor(0);
        final int colorLabel = mRenderer.getLabelsColor();
        final int colorYLabel = mRenderer.getYLabelsColor(0);
        final int colorXLabel = mRenderer.getXLabelsColor();
        final int colorAxes = mRenderer.getAxesColor();

        //the chart will be written to the image file with this particular looks
        mRenderer.setGridColor(Color.argb(150, 0, 0, 0));
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setYLabelsColor(0, Color.BLACK);
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setAxesColor(Color.BLACK);

        mChart.setDrawingCacheEnabled(true);

        // The bitmap is read while the black colours are set, and the colours are restored only
        // after this call.
        final Bitmap imageBitmap = mChart.getDrawingCache();

        //reverting chart setting to original
        mRenderer.setGridColor(colorGrid);
        mRenderer.setLabelsColor(colorLabel);
        mRenderer.setYLabelsColor(0, colorYLabel);
        mRenderer.setXLabelsColor(colorXLabel);
        mRenderer.setAxesColor(colorAxes);

        return imageBitmap;
    }

    /**
     * Returns null when there is no chart, when external storage is not mounted, or when writing
     * fails; otherwise returns the written file, named after the chart type.
     */
    public File saveChartImage(final File dir) {
        String chartName = "";

        switch (CHART_TYPE) {
            case RESISTANCE_CHART:
                chartName = "resistance";
                break;
            case VOLTAGE_CHART:
                chartName = "voltage";
                break;
            case CURRENT_CHART:
                chartName = "current";
                break;
        }

        final Bitmap imageBitmap = getChartBitmap();
        if (imageBitmap == null) {
            return null;
        }

        //writing the image into png file
        File imageFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            final String fileFullPath = dir.getAbsolutePath() + File.separator + (chartName + ".png");
            imageFile = new File(fileFullPath);
        }

        if (imageFile != null) {
            try {
                final FileOutputStream outStream = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument has no effect on the output.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 10, outStream);
                outStream.close();
            } catch (final Exception e) {
                e.printStackTrace();
                imageFile = null;
            }
        }
        return imageFile;
    }

    private GraphicalView mChart;


    public void table() {

        if (getView() == null) return;
        layout = getView().findViewById(R.id.chart);
        // A container that already has a child was built by an earlier onStart, so nothing is
        // added a second time.
        if (layout.getChildCount() > 0) return;

        list = new ListView(layout.getContext());
        list.setDividerHeight(0);
        layout.addView(list);
        adapter = new TableBaseAdapter(layout.getContext());
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the table visible before handing out the adapter, since reset hides it.
     */
    public TableBaseAdapter getHeader() {
        showTable(true);
        return adapter;
    }

    public void showTable(final boolean show) {
        // Visibility is changed only when it differs from the requested state.
        if (list != null && show != (list.getVisibility() == View.VISIBLE)) {
            list.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private XYSeries mXYSeries;
    private XYMultipleSeriesRenderer mRenderer;

    public void Chart(final String title, final String unity) {

        if (getView() == null) return;
        layout = getView().findViewById(R.id.chart);
        // As in table(), an already filled container means the chart exists, which keeps repeated
        // onStart calls from stacking charts.
        if (layout.getChildCount() > 0) return;

        final XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

        final String seriesTitle = "Chart";
        // create a new series of data
        mRenderer = new XYMultipleSeriesRenderer();
        mDataset.addSeries(mXYSeries = new XYSeries(seriesTitle));
        // The first value of the new series chooses the unit prefix again.
        POWER = 0;

        final XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();
        mCurrentRenderer.setColor(Color.RED);
        mCurrentRenderer.setFillPoints(true);
        mCurrentRenderer.setLineWidth(2);

        minYdefault = mRenderer.getYAxisMin();
        maxYdefault = mRenderer.getYAxisMax();

        //resize text
        final float labelSize = context.getResources().getDimension(R.dimen.chart_label);
        final float titlesSize = context.getResources().getDimension(R.dimen.chart_title);

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mRenderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, labelSize, metrics));
        mRenderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titlesSize, metrics));
        mRenderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titlesSize, metrics));

        // add single renderer to multiple renderer
        mRenderer.addSeriesRenderer(mCurrentRenderer);

        mRenderer.setAntialiasing(false);
        mRenderer.setShowLegend(false);
        // This plain unit is a placeholder; resolution replaces the Y title with a prefixed unit
        // when the first value arrives.
        mRenderer.setYTitle(unity);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setXTitle("h:mm:ss");
        mRenderer.setChartTitle(title);
        mRenderer.setApplyBackgroundColor(true);

        mRenderer.setBackgroundColor(Color.TRANSPARENT);

        mRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        // do not show the axes
        mRenderer.setAxesColor(Color.TRANSPARENT);

        // show the grid lines
        mRenderer.setShowGrid(true);

        mRenderer.setGridColor(Color.argb(60, 255, 255, 255));

        mRenderer.setYLabels(6);
        mRenderer.setXLabels(8);

        // The axis starts at midnight, which is elapsed time zero.
        mRenderer.setXAxisMin(CHART_CORRECTION);

        // Margins in top, left, bottom, right order; the wide left margin leaves room for the
        // right-aligned Y labels.
        mRenderer.setMargins(new int[]{25, 65, 0, 10});

        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);

        if (getActivity() != null) {
            // A time chart formats X values, which are epoch milliseconds, with the given pattern.
            mChart = (GraphicalView) ChartFactory.getTimeChartView(getActivity().getApplicationContext(), mDataset, mRenderer, "H:mm:ss");
            // add the chart to the layout
            layout.addView(mChart);
        }
    }

    /**
     * The first value sets POWER and the prefix in the Y title, and later values are scaled by the
     * same POWER. For example, a first value of 2.5e9 becomes 2.5 under "G". After that, 3e9
     * becomes 3 and 0.5 becomes 0.5e-9.
     */
    private double resolution(double value, final String unity) {

        // Values of exactly 1000 fall through to the plain-unit branch, because the kilo branch
        // needs more than 1000. Zero, negative or sub-pico first values become 0 and leave POWER
        // at 0, so the next value tries again.
        if (POWER == 0 && mRenderer != null) {
            POWER_MULTIPLIES = value < 1;
            if (value >= 1000e9) {
                value /= 1e12;
                POWER = 1000000000000L;
                mRenderer.setYTitle("T" + unity);
            } else if (value >= 1000e6) {
                value /= 1e9;
                POWER = 1000000000L;
                mRenderer.setYTitle("G" + unity);
            } else if (value >= 1000e3) {
                value /= 1e6;
                POWER = 1000000L;
                mRenderer.setYTitle("M" + unity);
            } else if (value > 1000) {
                value /= 1000;
                POWER = 1000L;
                mRenderer.setYTitle("k" + unity);
            } else if (value >= 1) {
                POWER = 1;
                mRenderer.setYTitle(unity);
            } else if (value * 1e3 >= 1) {
                value *= 1e3;
                POWER = 1000L;
                mRenderer.setYTitle("m" + unity);
            } else if (value * 1e6 >= 1) {
                value *= 1e6;
                POWER = 1000000L;
                mRenderer.setYTitle("\u00b5" + unity);
            } else if (value * 1e9 >= 1) {
                value *= 1e9;
                POWER = 1000000000L;
                mRenderer.setYTitle("n" + unity);
            } else if (value * 1e12 >= 1) {
                value *= 1e12;
                POWER = 1000000000000L;
                mRenderer.setYTitle("p" + unity);
            } else {
                value = 0;
            }
        } else {
            if (POWER_MULTIPLIES) {
                value = value * POWER;
            } else {
                value = value / POWER;
            }
        }

        // This runs before the caller adds the new point, so the bounds come from the points
        // already in the series.
        updateScaleY();

        return value;
    }

    private void updateScaleY() {
        //updating coordinates y
        final double magnify = 100.0;
        // This reduces to minY/maxY. For min 2 and max 4, fitY is 0.5, each border is 4*0.5/2 = 1,
        // and the axis spans 1 to 5. If both are 0, the division is 0/0 and gives NaN too.
        final double fitY = ((magnify - ((mXYSeries.getMaxY() - mXYSeries.getMinY()) * magnify) / mXYSeries.getMaxY()) / magnify);
        // An over-range point is infinite, and so is the maximum: fitY is NaN, and the axis keeps
        // its bounds.
        if (Double.isNaN(fitY)) return;
        final double maxY = mXYSeries.getMaxY();
        double borderMax = maxY * fitY / 2;
        final double borderMin = maxY * fitY / 2;

        final double min = mXYSeries.getMinY() - borderMin;
        final double max = maxY + borderMax;

        // A negative lower bound is clamped to 0, so the axis never goes below zero.
        borderMax = (min < 0) ? 0 : min;
        mRenderer.setYAxisMin(borderMax);
        mRenderer.setYAxisMax(max);
    }

    public void update(final Measure value) {
        loadData(value);
        if (CHART_TYPE == TABLE) {
            if (adapter != null) adapter.repaint();
        } else {
            if (mChart != null) mChart.repaint();
        }
    }

    private void loadData(final Measure data) {

        // Elapsed is scaled by 1000 into milliseconds for the time axis.
        final long x = data.getElapsed() * 1000;
        double y0 = data.getVolts();
        double y1 = data.getAmps();
        double y2 = data.getOhms();

        // An over-range reading plots current as 0 and resistance as infinity; voltage is kept.
        if (data.isOverrange()) {
            y1 = 0;
            y2 = Double.POSITIVE_INFINITY;
        }

        if (mXYSeries != null && mXYSeries.getItemCount() > 0) {
            final int index = mXYSeries.getItemCount() - 1;
            // A reading with the same timestamp as the last point replaces it instead of adding a
            // second point at that X.
            if (mXYSeries.getX(index) == CHART_CORRECTION + x) {
                mXYSeries.remove(index);
            }
        }

        // reset hides the chart, so the first value afterwards shows it again and makes the axes
        // visible.
        if (mChart != null && mChart.getVisibility() != View.VISIBLE && mRenderer != null) {
            mChart.setVisibility(View.VISIBLE);
            mRenderer.setAxesColor(Color.WHITE);
        }

        switch (CHART_TYPE) {
            case RESISTANCE_CHART:
                if (mXYSeries != null) {
                    mXYSeries.add(x + CHART_CORRECTION, resolution(y2, "\u03a9"));
                }
                break;
            case VOLTAGE_CHART:
                if (mXYSeries != null) {
                    mXYSeries.add(x + CHART_CORRECTION, resolution(y0, "V"));
                }
                break;
            case CURRENT_CHART:
                if (mXYSeries != null) {
                    mXYSeries.add(x + CHART_CORRECTION, resolution(y1, "A"));
                }
                break;
            case TABLE:

                // As with the chart, a row with the same elapsed time string as the last row is
                // replaced.
                if (adapter.getCount() > 0) {
                    final int index = adapter.getCount() - 1;
                    if (adapter.getItem(index).getTime().equals(data.getElapsedAsString())) {
                        adapter.remove(index);
                    }
                }

                adapter.add(data.getElapsedAsString(),
                        data.getOhmsAsString(),
                        data.getVoltsAsString(),
                        data.getAmpsAsString());
                break;
        }
    }

    /**
     * Expects the chart or table for the current type to have been built already.
     */
    public void repaint() {
        switch (CHART_TYPE) {
            case RESISTANCE_CHART:
            case VOLTAGE_CHART:
            case CURRENT_CHART:
                mChart.repaint();
                break;
            case TABLE:
                adapter.repaint();
                break;
        }
    }

    /**
     * Loads every measure first and repaints once at the end, not after each point.
     */
    public void setAllValues(final ArrayList<Measure> listNodes) {

        for (final Measure node : listNodes) {
            loadData(node);
        }

        if (CHART_TYPE == TABLE) {
            if (adapter != null) adapter.repaint();
        } else {
            if (mChart != null) mChart.repaint();
        }
    }

    public void reset() {
        try {
            // For chart types the adapter stays null, so createChart runs on every reset, and
            // Chart returns early once the container is filled.
            if (layout == null || adapter == null) {
                createChart();
            }

            if (CHART_TYPE == TABLE) {
                adapter.clear();
                adapter.repaint();
                // Rebuilds the container with only the list, dropping any other child, then hides
                // the table until getHeader shows it.
                layout.removeAllViews();
                layout.addView(list);
                showTable(false);
            } else {
                mXYSeries.clear();
                mChart.repaint();
                mChart.setVisibility(View.GONE);

                // Clearing POWER lets the next first value choose the unit prefix and Y title
                // again.
                POWER = 0;
                minY = Double.MAX_VALUE;
                maxY = Double.MIN_VALUE;

            }
        } catch (final Exception e) {
            // Any failure, such as resetting before the view exists, is logged and does not
            // propagate.
            Log.e("ERROR", "" + e.getMessage());
        }
    }
}
