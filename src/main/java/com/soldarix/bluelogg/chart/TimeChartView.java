/*
 * Plots values keyed by seconds as a single line on an AChartEngine time chart, and renders the
 * same chart to a canvas, a bitmap or a PNG file. build wires one series and one renderer into the
 * view, then reset hides it. addOrUpdate shows the view, stores each point in milliseconds with
 * its y value divided by an SI prefix factor, and refits the y axis. The factor and the prefix in
 * the y title are chosen from early values, kept in POWER and cleared by reset. The draw methods
 * use the same renderer as the on-screen view, so they change text sizes, margins and line width
 * for one pass only and then restore them.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Dynamic Power Time Chart View Class
 *
 */
public class TimeChartView {

    /**
     * Shared styling for the chart. Both the on-screen view and the draw methods read it, so
     * changes made for an off-screen render are undone after each one.
     */
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * The only series. Its x values are milliseconds and its y values are the raw values divided
     * by POWER once a scale has been chosen.
     */
    private XYSeries mXYSeries;
    private GraphicalView mChart;

    /**
     * Divisor applied to stored y values, taken from getPower. A value of 0 means no scale has
     * been chosen yet, and reset sets it back to 0.
     */
    protected double POWER = 0;
    protected double margin = 0.15;

    /**
     * Set once the scale has been chosen with a nonzero POWER already in place. Before that, the
     * next value may still revise the scale; after it, later values leave the scale fixed.
     */
    private boolean mSwitchScale = false;
    /**
     * Cleared while a whole map is added, so that each point does not trigger its own repaint.
     */
    private boolean repaint = true;
    private final String UNIT;
    private final Context context;


    /**
     * Constructor
     *
     * @param context The Context to set
     * @param UNIT    Unit to set for y axis (ex: Watts or BPM)
     */
    public TimeChartView(Context context, String title, String UNIT) {
        // Both fields must be set before build runs, because build reads them.
        this.context = context;
        this.UNIT = UNIT;
        build(title, UNIT);
        setDarkMode(true);
    }

    public TimeChartView(Context context, String title, String UNIT, Map<Integer, Double> mXYValuesMap) {
        this(context, title, UNIT);
        // Adding points makes the chart visible again, since build ended with reset hiding it.
        addOrUpdate(mXYValuesMap);
        setDarkMode(true);
    }

    public TimeChartView(Context context, String title, String UNIT, Map<Integer, Double> mXYValuesMap, boolean DarkMode) {
        this(context, title, UNIT, mXYValuesMap);
        // Replaces the dark styling that the chained constructors applied.
        setDarkMode(DarkMode);
    }

    /**
     * Creates the series, its red renderer and the multi-series renderer, and joins them in a time
     * chart view. It ends with reset, so the view starts hidden and with no scale.
     */
    private void build(String title, String UNIT) {
        mRenderer = new XYMultipleSeriesRenderer();
        mXYSeries = new XYSeries("Chart");

        XYMultipleSeriesDataset mXYMultipleSeriesDataset = new XYMultipleSeriesDataset();
        mXYMultipleSeriesDataset.addSeries(mXYSeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(Color.RED);
        renderer.setFillPoints(true);
        renderer.setLineWidth(2);

        // Uses the default TextView typeface so chart text matches the app's other text. Any
        // failure here leaves the renderer's own typeface in place.
        try {
            TextView tv = new TextView(context);
            mRenderer.setTextTypeface(tv.getTypeface());
        } catch (Exception ignore) {
        }

        mRenderer.setLabelsTextSize(
                getFontSize(context, R.dimen.chart_label)
        );
        mRenderer.setChartTitleTextSize(
                getFontSize(context, R.dimen.chart_title)
        );
        mRenderer.setAxisTitleTextSize(
                getFontSize(context, R.dimen.chart_title)
        );
        mRenderer.addSeriesRenderer(renderer);
        mRenderer.setShowLegend(false);
        mRenderer.setYTitle(UNIT);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setXTitle("mm:ss");
        mRenderer.setChartTitle(title);

        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.TRANSPARENT);
        // Fully transparent margin color, so the area around the plot shows whatever lies behind
        // the view.
        mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
        mRenderer.setShowGrid(true); // dashed lines in chart

        mRenderer.setYLabels(6);
        mRenderer.setXAxisMin(0d);

        // Margins are given as top, left, bottom, right. The top and left ones grow with the title
        // size to leave room for the chart title and for the y labels and axis title.
        mRenderer.setMargins(
                convertDpToPx(
                        context,
                        (int) (context.getResources().getDimension(R.dimen.chart_title) * 1.5),
                        (int) (context.getResources().getDimension(R.dimen.chart_title) * 3),
                        0,
                        3)
        );

        mRenderer.setYLabelsPadding(
                (int) (mRenderer.getLabelsTextSize() * 0.4)
        );

        // The negative padding moves each y label vertically by a third of the label text size.
        mRenderer.setYLabelsVerticalPadding(
                -mRenderer.getLabelsTextSize() / 3f
        );

        // Enable/Disable panning with x/y axies
        mRenderer.setPanEnabled(false, false);
        // Enable/Disable zooming with x/y axies
        mRenderer.setZoomEnabled(false, false);

        // This format string sets the starting x label format. addOrUpdate and reset change it
        // later through the TimeChart.
        mChart = ChartFactory.getTimeChartView(context, mXYMultipleSeriesDataset, mRenderer, "mm:ss");

        reset();
    }

    public View getView() {
        return mChart;
    }

    /**
     * Only the renderer is changed and the view is not repainted here, so the new colors appear on
     * the next repaint.
     */
    public void setDarkMode(boolean DarkMode) {
        if (DarkMode) {
            mRenderer.setBackgroundColor(Color.TRANSPARENT);
            mRenderer.setGridColor(Color.argb(0x3c, 0xff, 0xff, 0xff));
            mRenderer.setLabelsColor(Color.LTGRAY);
            mRenderer.setYLabelsColor(0, Color.LTGRAY);
            mRenderer.setXLabelsColor(Color.LTGRAY);
            mRenderer.setAxesColor(Color.WHITE);
        } else {
            mRenderer.setBackgroundColor(Color.WHITE);
            mRenderer.setGridColor(Color.argb(0x3c, 0x00, 0x00, 0x00));
            mRenderer.setLabelsColor(Color.BLACK);
            mRenderer.setYLabelsColor(0, Color.BLACK);
            mRenderer.setXLabelsColor(Color.BLACK);
            mRenderer.setAxesColor(Color.BLACK);
        }
    }

    /**
     * Applies to every series renderer; build adds exactly one.
     */
    public void setLineColor(int color) {
        for (SimpleSeriesRenderer r : mRenderer.getSeriesRenderers()) {
            r.setColor(color);
        }
    }

    /**
     * Reads the dimension from resources, already in pixels, and scales that number again as a dip
     * value. On a density 2 display, a getDimension result of 24 becomes 48.
     */
    private float getFontSize(final Context context, final int resource_dimension) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(resource_dimension), metrics);
    }

    // Converts dip values into their equivalent px, in place
    private int[] convertDpToPx(final Context context, int... dp) {
        // Convert the dps to pixels, based on density scale
        for (int i = 0; i < dp.length; i++) {
            // The varargs array is overwritten in place and returned, so it can go straight to
            // setMargins. At density 1.5, 3 dp is 4.5 and rounds to 5 px.
            dp[i] = Math.round(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp[i], context.getResources().getDisplayMetrics()));
        }
        return dp;
    }

    /**
     * Entries go through the single-point addOrUpdate in the map's own iteration order. Only a
     * point whose time matches the current last point is replaced.
     */
    public void addOrUpdate(Map<Integer, Double> mXYValuesMap) {
        repaint = false;
        for (Map.Entry<Integer, Double> entry : mXYValuesMap.entrySet()) {
            addOrUpdate(entry.getKey(), entry.getValue());
        }
        repaint = true;
        if (mChart != null) {
            mChart.repaint();
        }
    }

    /**
     * Add or update value to graph
     *
     * @param time  time in seconds
     * @param value value at that time
     */
    public void addOrUpdate(int time, double value) {

        // Any new point makes the view visible again after reset hid it.
        if(mChart.getVisibility() != View.VISIBLE) {
            mChart.setVisibility(View.VISIBLE);
        }

        // Once a time reaches one hour, the hour format stays in use until reset() switches it
        // back.
        if (time >= 60 * 60) {
            mRenderer.setXTitle("h:mm:ss");
            ((TimeChart) mChart.getChart()).setDateFormat("H:mm:ss");
        }

        // Time is stored in milliseconds because the time chart formats x values as dates.
        // Multiplying by 1000L keeps large second counts from overflowing an int.
        long timeMillis = time * 1000L;
        if (mXYSeries != null) {
            // A point with the same time as the last one replaces it, so repeated samples for one
            // second update the point instead of stacking. Matches at earlier indexes are not
            // checked.
            if (mXYSeries.getItemCount() > 0 && mXYSeries.getX(mXYSeries.getItemCount() - 1) == timeMillis) {
                mXYSeries.remove(mXYSeries.getItemCount() - 1);
            }
        }

        // Negative values are drawn as 0, which also keeps the y axis minimum at or above 0.
        if (value < 0d) {
            value = 0d;
        }

        if (mXYSeries != null) {
            // update scale power
            if (POWER == 0 || !mSwitchScale) {
                // The scale is chosen when POWER is 0. It is revised once more on the next call,
                // after a nonzero scale exists; then mSwitchScale stays true and the scale is
                // fixed until reset sets POWER back to 0.
                mSwitchScale = POWER != 0;

                Tuple<Number, String> tuple = getPower(value);
                // A zero value gives a factor of 0 and leaves the scale as it is. Otherwise stored
                // points are multiplied back by the old POWER and divided by the new factor.
                // Example: with POWER 1 and a stored 800, a new value of 2500 gives factor 1000,
                // so 800 becomes 0.8 and the title becomes kW for unit W.
                if (tuple.getFirst().doubleValue() != 0) {
                    for (int i = 0; i < mXYSeries.getItemCount(); i++) {
                        double x = mXYSeries.getX(i);
                        double y = mXYSeries.getY(i) * POWER;

                        // Removing and then inserting at the same index keeps the points in x
                        // order.
                        mXYSeries.remove(i);
                        mXYSeries.add(i, x, y / tuple.getFirst().doubleValue());
                    }

                    POWER = tuple.getFirst().doubleValue();
                    mRenderer.setYTitle(tuple.getLast() + UNIT);
                }
            }

            // add new time & value
            if (value == 0d || POWER == 0d) {
                mXYSeries.add(timeMillis, value);
            } else {
                mXYSeries.add(timeMillis, value / POWER);
            }

            // The y range is recomputed after every point.
            updateScaleY();
        }

        //update view
        if (mChart != null && repaint) {
            mChart.repaint();
        }
    }

    /**
     * Clear all value related to graph
     */
    public void reset() {
        mXYSeries.clear();
        mChart.repaint();

        // Hiding the view and setting POWER to 0 makes the next value show the chart and choose a
        // fresh scale. The x title and format return to mm:ss.
        mChart.setVisibility(View.GONE);
        POWER = 0;
        mRenderer.setXTitle("mm:ss");
        ((TimeChart) mChart.getChart()).setDateFormat("mm:ss");
    }

    /**
     * All ranges of magnitude
     *
     * @param num value to classify
     * @return the scale factor and its unit prefix
     */
    private Tuple<Number, String> getPower(double num) {

        // The thresholds pick the largest prefix not above the value, so 2500 gives 1000 with k
        // and 0.004 gives 0.001 with m. Anything below the lowest threshold, including 0, gives 0
        // with an empty prefix, which addOrUpdate treats as no scale.
        Tuple<Number, String> tuple = new Tuple<>();

        if (num >= 1e12) {
            tuple.setPair(1000000000000L, "T");
        } else if (num >= 1e9) {
            tuple.setPair(1000000000L, "G");
        } else if (num >= 1e6) {
            tuple.setPair(1000000L, "M");
        } else if (num >= 1e3) {
            tuple.setPair(1000L, "k");
        } else if (num >= 1) {
            tuple.setPair(1L, "");
        } else if (num >= 1e-3) {
            tuple.setPair(1e-3, "m");
        } else if (num >= 1e-6) {
            tuple.setPair(1e-6, "\u00b5");
        } else if (num >= 9.999999999999999e-10) {
            tuple.setPair(9.999999999999999e-10, "n");
        } else if (num >= 9.999999999999998e-13) {
            tuple.setPair(9.999999999999998e-13, "p");
        } else {
            tuple.setPair(0L, "");
        }

        return tuple;
    }

    // Sets the Y axis range around the series values, with headroom above the maximum
    private void updateScaleY() {
        // The proportion works out to min divided by max, so diff is half the minimum and the axis
        // starts at half the lowest value. With values from 2 to 5, the axis runs from 1 to 5.5,
        // the top being 10 percent above the maximum.
        double proportion = (100 - ((mXYSeries.getMaxY() - mXYSeries.getMinY()) * 100 / mXYSeries.getMaxY())) / 100;
        double diff = (mXYSeries.getMaxY() * proportion) / 2;

        double min = mXYSeries.getMinY() - diff;
        if (min < 0) {
            min = 0d;
        }
        double max = mXYSeries.getMaxY() + (mXYSeries.getMaxY() * 0.1);

        // If every value is 0, then 0/0 makes min NaN, and the previous axis minimum is kept. An
        // over-range point is infinite, and the previous maximum is kept.
        if (min != Double.POSITIVE_INFINITY && !Double.isNaN(min)) {
            mRenderer.setYAxisMin(min);
        }
        if (max != Double.POSITIVE_INFINITY) {
            mRenderer.setYAxisMax(max);
        }
    }

    public void draw(Canvas canvas, Rect rect) {
        // Draw the chart into the given area with small text, then restore the renderer settings
        if (mRenderer != null && mChart != null) {
            Paint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(0.5f);

            // Every setting changed for this pass is saved first and put back after drawing,
            // because the on-screen view uses the same renderer.
            float chartTitleTextSize = mRenderer.getChartTitleTextSize();
            float axisTitleTextSize = mRenderer.getAxisTitleTextSize();
            float labelsTextSize = mRenderer.getLabelsTextSize();
            float yLabelsPadding = mRenderer.getYLabelsPadding();
            int[] margins = mRenderer.getMargins();
            float yLabelsVerticalPadding =
                    mRenderer.getYLabelsVerticalPadding();
            float seriesLineWidth = ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0)).getLineWidth();

            // Fixed small sizes in canvas pixels, with no density scaling.
            mRenderer.setChartTitleTextSize(9);
            mRenderer.setAxisTitleTextSize(8);
            mRenderer.setLabelsTextSize(6);
            mRenderer.setYLabelsPadding(5);
            mRenderer.setMargins(new int[]{13, 26, 0, 3});
            mRenderer.setYLabelsVerticalPadding(-mRenderer.getLabelsTextSize() / 3f);
            ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0)).setLineWidth(1);

            // Draws through the chart object directly rather than the view, at the rectangle's
            // position and size.
            mChart.getChart().draw(canvas, rect.left, rect.top, rect.width(), rect.height(), paint);

            mRenderer.setChartTitleTextSize(chartTitleTextSize);
            mRenderer.setAxisTitleTextSize(axisTitleTextSize);
            mRenderer.setLabelsTextSize(labelsTextSize);
            mRenderer.setYLabelsPadding(yLabelsPadding);
            mRenderer.setMargins(margins);
            mRenderer.setYLabelsVerticalPadding(yLabelsVerticalPadding);
            ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0)).setLineWidth(seriesLineWidth);
        }
    }

    public void draw(Canvas canvas, Rect rect, int lineWidth, float chartTitleSize, float axisTitleSize, float labelsSize) {
        // Draw the chart into the given area with the given sizes, then restore the renderer settings
        if (mRenderer != null && mChart != null) {
            Paint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(0.8f);

            float chartTitleTextSize = mRenderer.getChartTitleTextSize();
            float axisTitleTextSize = mRenderer.getAxisTitleTextSize();
            float labelsTextSize = mRenderer.getLabelsTextSize();
            float yLabelsPadding = mRenderer.getYLabelsPadding();
            int[] margins = mRenderer.getMargins();
            float yLabelsVerticalPadding = mRenderer.getYLabelsVerticalPadding();
            float seriesLineWidth = ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0)).getLineWidth();

            // The caller's sizes replace the stored ones for this draw only; padding and margins
            // use fixed values.
            mRenderer.setChartTitleTextSize(chartTitleSize);
            mRenderer.setAxisTitleTextSize(axisTitleSize);
            mRenderer.setLabelsTextSize(labelsSize);
            mRenderer.setYLabelsPadding(5);
            mRenderer.setMargins(new int[]{20, 30, 3, 3});
            mRenderer.setYLabelsVerticalPadding(-mRenderer.getLabelsTextSize() / 3f);
            ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0)).setLineWidth(lineWidth);

            mChart.getChart().draw(canvas, rect.left, rect.top, rect.width(), rect.height(), paint);

            mRenderer.setChartTitleTextSize(chartTitleTextSize);
            mRenderer.setAxisTitleTextSize(axisTitleTextSize);
            mRenderer.setLabelsTextSize(labelsTextSize);
            mRenderer.setYLabelsPadding(yLabelsPadding);
            mRenderer.setMargins(margins);
            mRenderer.setYLabelsVerticalPadding(yLabelsVerticalPadding);
            ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0)).setLineWidth(seriesLineWidth);
        }
    }

    public Bitmap createBitmap(int pDestWidth, int pDestHeight) {
        // A white fill goes under the chart, since the renderer background is transparent in dark
        // mode.
        Bitmap bitmap = Bitmap.createBitmap(pDestWidth, pDestHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.rgb(255, 255, 255));
        // Line width 2, with title, axis title and label sizes of 28, 24 and 20 px.
        draw(c, new Rect(0, 0, pDestWidth, pDestHeight), 2, 28f, 24f, 20f);
        return bitmap;
    }

    public void saveAsBitmapFile(File pFile, int pDestWidth, int pDestHeight) {
        try {
            // A null file does nothing.
            if (pFile == null) {
                return;
            }

            // Render bitmap and compress to PNG
            Bitmap b = createBitmap(pDestWidth, pDestHeight);
            FileOutputStream st = new FileOutputStream(pFile);
            b.compress(Bitmap.CompressFormat.PNG, 100, st);
            st.close();
        } catch (Exception pException) {
            // Errors from rendering, opening or writing are only printed, and the method returns
            // normally either way.
            pException.printStackTrace();
        }
    }

}
