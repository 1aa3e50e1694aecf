/*
 * Shows one live view of a measurement stream: either a time chart of voltage, current or
 * resistance, or a table of formatted rows. setChartType picks the view before the fragment
 * starts, and onStart calls createChart, which builds that chart or list into the layout's chart
 * container. update appends each incoming Measurement, setAllValues rebuilds the view from a whole
 * list, and reset clears it. Chart values pass through resolution, which picks a unit prefix from
 * the first sample and scales later samples by the same factor, and through updateScaleY, which
 * sizes the Y axis around the running minimum and maximum.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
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
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.MUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Charts extends Fragment {


    private Context context;
    private LinearLayout layout;
    private GraphicalView mChart;
    private XYSeries mXYSeries;
    private XYMultipleSeriesRenderer mRenderer;
    private ListView list;
    private TableBaseAdapter adapter;

    static final int VOLTAGE_CHART = 0;
    static final int CURRENT_CHART = 1;
    static final int RESISTANCE_CHART = 2;
    static final int TABLE = 3;
    /**
     * One of the four type constants, or -1 until setChartType runs, in which case createChart
     * builds nothing.
     */
    private int CHART_TYPE = -1;

    /**
     * Smallest and largest scaled values seen so far; createChart and reset restore their start
     * values so that the next positive sample becomes both.
     */
    private double minY, maxY;
    /**
     * Scale factor chosen by resolution; 0 means none has been chosen yet. POWER_MULTIPLIES tells
     * whether raw values are multiplied by it (first input below 1) or divided by it.
     */
    private long POWER;
    private boolean POWER_MULTIPLIES;
    /**
     * Local midnight of the day the view was created, in milliseconds; adding elapsed milliseconds
     * to it lets the time chart print elapsed time as an H:mm:ss clock reading that starts at
     * 0:00:00.
     */
    private long CHART_CORRECTION = 0;
    private String chartTitle = "";

    /**
     * The ID set through setDeviceID goes here, and this object formats every table row.
     */
    protected final FormatData formatData = new FormatData();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        CHART_CORRECTION = calendar.getTimeInMillis();

        context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Runs on each start, but Chart and Table return early when the container already holds a
        // view, so nothing is added twice.
        createChart();
    }

    /**
     * Must be called before onStart, because createChart picks the view to build from this type.
     */
    public void setChartType(int type, String title) {

        CHART_TYPE = type;
        chartTitle = title;
    }

    public int getChartType() {

        return CHART_TYPE;
    }

    private void createChart() {

        // A fresh build forgets the earlier scale, so the first new sample picks its own prefix.
        POWER = 0;
        minY = Double.MAX_VALUE;
        maxY = Double.MIN_VALUE;

        switch (CHART_TYPE) {

            case VOLTAGE_CHART:
                Chart(chartTitle, "V");
                break;
            case CURRENT_CHART:
                Chart(chartTitle, "A");
                break;
            case RESISTANCE_CHART:
                Chart(chartTitle, "GOhm");
                break;
            case TABLE:
                Table();
                break;
        }
    }

    void setDeviceID(final int ID) {

        formatData.setDeviceId(ID);
    }

    public void setLineColor(final int color) {

        // Does nothing before the chart exists; otherwise it recolours every series renderer and
        // redraws.
        if (mRenderer != null && mChart != null) {

            final SimpleSeriesRenderer[] seriesRenderer = mRenderer.getSeriesRenderers();

            for (SimpleSeriesRenderer modifier : seriesRenderer) {

                modifier.setColor(color);
            }
            mChart.repaint();
        }
    }

    public int getLineColor() {

        if (mRenderer != null && mRenderer.getSeriesRenderers().length != 0) {
            return mRenderer.getSeriesRenderers()[0].getColor();
        }
        // Returned when there is no renderer or no series renderer yet.
        return -1;
    }

    /**
     * Switches the grid, labels and axes to black, takes the view's drawing cache as the bitmap,
     * then restores each saved colour. The chart must already be built, because mRenderer and
     * mChart are used without checks.
     */
    Bitmap getChartBitmap() {

        final int gridColorSafe = mRenderer.getGridColor(0);
        final int labelsColorSafe = mRenderer.getLabelsColor();
        final int yLabelsColorSafe = mRenderer.getYLabelsColor(0);
        final int xLabelsColorSafe = mRenderer.getXLabelsColor();
        final int axesColorSafe = mRenderer.getAxesColor();

        mRenderer.setGridColor(Color.argb(60, 0, 0, 0));
        mRenderer.setLabelsColor(0xFF000000);
        mRenderer.setYLabelsColor(0, 0xFF000000);
        mRenderer.setXLabelsColor(0xFF000000);
        mRenderer.setAxesColor(0xFF000000);

        mChart.setDrawingCacheEnabled(true);
        final Bitmap output = mChart.getDrawingCache();

        mRenderer.setGridColor(gridColorSafe);
        mRenderer.setLabelsColor(labelsColorSafe);
        mRenderer.setYLabelsColor(0, yLabelsColorSafe);
        mRenderer.setXLabelsColor(xLabelsColorSafe);
        mRenderer.setAxesColor(axesColorSafe);

        return output;
    }

    private void Table() {

        final View currentView = getView();

        if (currentView != null) {

            layout = currentView.findViewById(R.id.chart);

            // Stops a second list from being added when onStart runs again.
            if(layout.getChildCount() > 0)
                return;

            list = new ListView(layout.getContext());
            list.setDividerHeight(0);

            layout.addView(list);

            adapter = new TableBaseAdapter(layout.getContext());
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This setter and the other adapter setters below work only for a TABLE view after Table has
     * built the adapter.
     */
    public void setMode(final String mode) {

        adapter.setMode(mode);
        adapter.repaint();
    }

    public void setPI(final String PI) {

        adapter.setPI(PI);
        adapter.repaint();
    }

    public void setSVT(final String SVT, final boolean isSVT) {

        adapter.setSVT(SVT, isSVT);
        adapter.repaint();
    }

    public void setTestNumber(final int number) {

        // A new test number makes the list visible again after reset has hidden it.
        showTable(true);
        adapter.setTestNumber(number);
        adapter.repaint();
    }

    public void setDate(final String date) {

        adapter.setDate(date);
        adapter.repaint();
    }

    void setTestResult(final int tot) {

        adapter.setResult(tot);
        adapter.repaint();
    }

    private void showTable(final boolean visible) {

        if (list != null)
            if (visible)
                list.setVisibility(View.VISIBLE);
            else
                list.setVisibility(View.GONE);
    }

    private void Chart(String titleGraph, String units) {

        final View currentView = getView();

        if (currentView != null) {

            layout = currentView.findViewById(R.id.chart);

            // Keeps the first chart when the view restarts.
            if(layout.getChildCount() > 0)
                return;

            final XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
            mRenderer = new XYMultipleSeriesRenderer();

            mXYSeries = new XYSeries("Chart");
            mDataset.addSeries(mXYSeries);

            final XYSeriesRenderer mRendererS = new XYSeriesRenderer();
            mRendererS.setColor(0xFFFF0000);
            mRendererS.setFillPoints(true);
            mRendererS.setLineWidth(2f);

            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            mRenderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_label), metrics));
            mRenderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_title), metrics));
            mRenderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_title), metrics));

            mRenderer.addSeriesRenderer(mRendererS);

            mRenderer.setAntialiasing(false);
            mRenderer.setShowLegend(false);
            mRenderer.setYTitle(units);
            mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
            mRenderer.setXTitle("h:mm:ss");

            mRenderer.setChartTitle(titleGraph);
            mRenderer.setApplyBackgroundColor(true);
            mRenderer.setBackgroundColor(0x00000000);
            mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
            mRenderer.setAxesColor(0x00000000);
            mRenderer.setShowGrid(true);
            mRenderer.setGridColor(Color.argb(60, 255, 255, 255));
            mRenderer.setYLabels(6);
            mRenderer.setXLabels(8);
            // Starts the X axis at midnight, which reads as zero elapsed time.
            mRenderer.setXAxisMin(CHART_CORRECTION);
            mRenderer.setPanEnabled(false, false);
            mRenderer.setZoomEnabled(false, false);

            // Without an activity no GraphicalView is made, and mChart stays null.
            if (getActivity() != null) {

                mRenderer.setMargins(new int[] { getActivity().getResources().getInteger(R.integer.chart_margin_top),
                        getActivity().getResources().getInteger(R.integer.chart_margin_left),
                        getActivity().getResources().getInteger(R.integer.chart_margin_bottom),
                        getActivity().getResources().getInteger(R.integer.chart_margin_right) });

                // The format string renders each X value, which is midnight plus elapsed
                // milliseconds, as elapsed hours, minutes and seconds.
                mChart = (GraphicalView) ChartFactory.getTimeChartView(getActivity().getApplicationContext(), mDataset, mRenderer, "H:mm:ss");

                layout.addView(mChart);
            }
        }
    }

    /**
     * Scales a raw value for plotting. While POWER is 0, the first call picks a power of 1000 from
     * the value's size, sets the Y title to that prefix plus unit i, and records whether to
     * multiply or divide; later calls reuse that choice. For example, a first resistance of 2.5e9
     * gives POWER 1e9, value 2.5 and title GΩ, and a later 5e8 then plots as 0.5. A value of 0 or
     * below matches no branch, so POWER stays 0 and the next value chooses again.
     */
    private double resolution(final double in, final String i) {

        double value = 0;

        // Infinity is drawn at twenty times the largest value so far and does not change the axis
        // range.
        if (in == Double.POSITIVE_INFINITY) {

            return maxY * 20;

        } else if (POWER == 0 && mRenderer != null) {

            if (in >= 1e12 && mRenderer != null) {

                POWER = 1000000000000l;
                value = in / POWER;
                mRenderer.setYTitle("T" + i);

            } else if (in >= 1e9 && mRenderer != null) {

                POWER = 1000000000l;
                value = in / POWER;
                mRenderer.setYTitle("G" + i);

            } else if (in >= 1e6 && mRenderer != null) {

                POWER = 1000000l;
                value = in / POWER;
                mRenderer.setYTitle("M" + i);

            } else if (in > 1e3 && mRenderer != null) {

                // The test above is strict, so exactly 1000 falls through to the next branch and
                // plots as 1000 with no prefix.
                POWER = 1000;
                value = in / POWER;
                mRenderer.setYTitle("k" + i);

            } else if (in >= 1.0 && mRenderer != null) {

                POWER = 1;
                value = in;
                mRenderer.setYTitle(i);

            } else if (in * 1e3 >= 1.0 && mRenderer != null) {

                POWER = 1000;
                value = in * POWER;
                mRenderer.setYTitle("m" + i);

            } else if (in * 1e6 >= 1.0 && mRenderer != null) {

                POWER = 1000000;
                value = in * POWER;
                mRenderer.setYTitle("\u00b5" + i);

            } else if (in * 1e9 >= 1.0 && mRenderer != null) {

                POWER = 1000000000;
                value = in * POWER;
                mRenderer.setYTitle("n" + i);

            } else if (in * 1e12 >= 1.0 && mRenderer != null) {

                POWER = 1000000000000L;
                value = in * POWER;
                mRenderer.setYTitle("p" + i);
            }
            // Inputs below 1 were scaled up, so later values must also be multiplied.
            POWER_MULTIPLIES = in < 1.0;
        } else {
            value = POWER_MULTIPLIES ? in * POWER : in / POWER;
        }

        updateScaleY(value);

        return value;
    }

    /**
     * Keeps the Y axis around the data. Because coefLimite equals minY/maxY, the axis runs from
     * minY/2 to maxY + minY/2. For example, minY 4 and maxY 10 give coefLimite 0.4 and padding 2,
     * so the axis spans 2 to 12. A zero or negative value pins minY and the lower limit to 0;
     * after that the padding is 0 and the upper limit stays at maxY.
     */
    private void updateScaleY(double in) {

        if (in <= 0) {

            minY = 0;
            mRenderer.setYAxisMin(0.0);
            return;
        }

        if (in < minY)
            minY = in;

        if (in > maxY)
            maxY = in;

        final double coLimite = 100.00 - ((maxY - minY) * 100.00 / maxY);
        final double coefLimite = coLimite / 100.00;

        double setVMin = minY - ((coefLimite * maxY) / 2);
        double setVMax = maxY + ((coefLimite * maxY) / 2);

        if (setVMin < 0)
            setVMin = 0;

        mRenderer.setYAxisMax(setVMax);
        mRenderer.setYAxisMin(setVMin);
    }

    /**
     * Adds one sample. Replayed (not real) samples are kept only on multiples of 5 seconds, and
     * any sample before 5 seconds is ignored. A sample with the same time as the last point or row
     * replaces it instead of adding a second entry.
     */
    public void update(final Measurement data, final int ampRange, boolean real) {

        if (!real)
            if (data.getElapsed() % 5 != 0)
                return;

        if (data.getElapsed() * 1000 < 5000)
            return;

        final long timelapsed = data.getElapsed() * 1000;
        final int voltage = data.getVoltage();
        final double current = data.getCurrent();
        final double resistance = data.getResistance();

        //Check double Time
        if (mXYSeries != null && mXYSeries.getItemCount() > 0)
        {
            int last = mXYSeries.getItemCount() - 1;

            // Comparing the full X value catches a repeated elapsed time from the device.
            if (mXYSeries.getX(last) == CHART_CORRECTION + timelapsed) {

                mXYSeries.remove(last);
            }
        }

        // Reveals the chart and turns its axes white once data arrives; reset hides the chart
        // again.
        if (timelapsed >= 5 * 1000 && mRenderer != null) {

            mChart.setVisibility(View.VISIBLE);
            mRenderer.setAxesColor(0xFFFFFFFF);
        }

        switch (CHART_TYPE) {

            case VOLTAGE_CHART:
                if(mXYSeries != null)
                    mXYSeries.add(CHART_CORRECTION + timelapsed, resolution(voltage, "V"));
                break;

            case CURRENT_CHART:
                if(mXYSeries != null)
                    mXYSeries.add(CHART_CORRECTION + timelapsed, resolution(current, "A"));
                break;

            case RESISTANCE_CHART:
                if (mXYSeries != null) {
                    double RESISTENCE = data.getResistance();

                    // Copying into a 16-slot array lets bits 3 to 5 be read even when the
                    // converted array is shorter. Bit 4 plots as infinity, bit 3 or 5 plots as
                    // zero, and otherwise the measured resistance is used.
                    boolean[] synchronousBit = new boolean[16];
                    final boolean[] convert = MUtils.intToBitArray(data.getStats());
                    System.arraycopy(convert, 0, synchronousBit, 0, convert.length);

                    if (synchronousBit[4]) {
                        RESISTENCE = Double.POSITIVE_INFINITY;
                    } else if (synchronousBit[5] || synchronousBit[3]) {
                        RESISTENCE = 0.0;
                    }
                    mXYSeries.add(timelapsed + CHART_CORRECTION, resolution(RESISTENCE, "Ω"));
                }
                break;

            case TABLE:
                final String time = (formatData.formatElapsedTime((short) (timelapsed / 1000)));
                final String voltageText = formatData.formatVoltage(voltage);
                final String currentText = formatData.formatCurrentRT(current, ampRange);
                final String resistanceText = formatData.formatResistance(resistance, data.getStats());

                // Rows are matched by their formatted time string.
                if (adapter.getCount() > 0) {
                    int last = adapter.getCount() - 1;
                    if (adapter.getItem(last).getTime().equals(time))
                        adapter.remove(last);
                }

                adapter.add(time, voltageText, currentText, resistanceText);
                adapter.repaint();
                break;
        }

        if (mChart != null) {
            mChart.repaint();
        }
    }

    /**
     * Expects the view for the current type to exist; does nothing while the type is -1.
     */
    public void repaint() {

        switch (CHART_TYPE) {

            case TABLE:
                adapter.repaint();
                break;

            case VOLTAGE_CHART:
                mChart.repaint();
                break;

            case CURRENT_CHART:
                mChart.repaint();
                break;

            case RESISTANCE_CHART:
                mChart.repaint();
                break;
        }
    }

    void showResistance(final boolean visible) {

        if (CHART_TYPE == TABLE)
            adapter.showResistance(visible);
    }

    void showSVT(final boolean visible) {

        if (CHART_TYPE == TABLE)
            adapter.showSVT(visible);
    }

    /**
     * Replaces all contents with the given list, in order. The chart branches keep any scale
     * already chosen by resolution, because POWER, minY and maxY are not reset here; only reset or
     * a new createChart clears them.
     */
    public void setAllValues(final ArrayList<Measurement> data, final int ampRange) {

        switch (CHART_TYPE) {

            case VOLTAGE_CHART:
                mXYSeries.clear();

                for (final Measurement all : data) {

                    mXYSeries.add(all.getElapsed() * 1000 + CHART_CORRECTION, resolution(all.getVoltage(), "V"));
                }

                mChart.setVisibility(View.VISIBLE);
                mRenderer.setAxesColor(0xFFFFFFFF);
                mChart.repaint();
                break;
            case CURRENT_CHART:
                mXYSeries.clear();

                for (final Measurement all : data) {

                    mXYSeries.add(all.getElapsed() * 1000 + CHART_CORRECTION, resolution(all.getCurrent(), "A"));
                }

                mChart.setVisibility(View.VISIBLE);
                mRenderer.setAxesColor(0xFFFFFFFF);
                mChart.repaint();
                break;
            case RESISTANCE_CHART:
                mXYSeries.clear();

                for (final Measurement all : data) {

                    double RESISTENCE = all.getResistance();
                    boolean[] synchronousBit = new boolean[16];
                    final boolean[] convert = MUtils.intToBitArray(all.getStats());
                    System.arraycopy(convert, 0, synchronousBit, 0, convert.length);

                    if (synchronousBit[4]) {

                        RESISTENCE = Double.POSITIVE_INFINITY;
                    } else if (synchronousBit[5] || synchronousBit[3]) {

                        RESISTENCE = 0.0;
                    }
                    mXYSeries.add(all.getElapsed() * 1000 + CHART_CORRECTION, resolution(RESISTENCE, "Ω"));
                }

                mChart.setVisibility(View.VISIBLE);
                mRenderer.setAxesColor(0xFFFFFFFF);
                mChart.repaint();
                break;
            case TABLE:
                adapter.clear();

                // Rows are added without the duplicate-time check that update applies.
                for (int ir = 0; ir < data.size(); ir++) {

                    final Measurement measurement = data.get(ir);

                    final String time = formatData.formatElapsedTime(measurement.getElapsed());
                    final String voltageText = formatData.formatVoltage(measurement.getVoltage());
                    final String currentText = formatData.formatCurrentRT(measurement.getCurrent(), ampRange);
                    final String resistanceText = formatData.formatResistance(measurement.getResistance(), measurement.getStats());

                    adapter.add(time, voltageText, currentText, resistanceText);
                }
                adapter.repaint();

                break;
        }
    }

    /**
     * Empties the view and hides it until data arrives again. If the view was never built,
     * createChart is tried first, and any exception, such as a missing adapter or chart, is only
     * logged.
     */
    public void reset() {

        try {

            if(layout == null)
                createChart();

            if (CHART_TYPE == TABLE) {

                adapter.clear();
                adapter.repaint();

                // Re-adding the list makes it the container's only child again.
                layout.removeAllViews();
                layout.addView(list);
                showTable(false);

            } else {

                mXYSeries.clear();
                mChart.repaint();

                mChart.setVisibility(View.GONE);

                // Clearing the scale lets the next run pick a new unit prefix and axis range.
                POWER = 0;
                minY = Double.MAX_VALUE;
                maxY = Double.MIN_VALUE;
            }

        } catch (Exception e) {

            Log.e("HP60KV Charts", "" + e.getMessage());
        }
    }
}
