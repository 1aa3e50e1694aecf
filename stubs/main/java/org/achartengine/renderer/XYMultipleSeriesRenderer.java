// Stand-in for the AChartEngine library, which no registry serves: the settings of a time chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * Time-chart settings on top of the shared ones; axis bounds hold one value each rather than one
 * per scale, and only the y label colours are kept per scale.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private int yLabels = 5;
    private int xLabels = 5;
    private float yLabelsPadding;
    private float yLabelsVerticalPadding = 2;
    private final Map<Integer, Integer> yLabelsColors = new HashMap<>();
    private int xLabelsColor = Color.LTGRAY;
    // NaN: not set, the range follows the data
    private double xAxisMin = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int marginsColor = Color.TRANSPARENT;
    private int gridColor = Color.argb(75, 200, 200, 200);

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        yLabelsVerticalPadding = padding;
    }

    public float getYLabelsVerticalPadding() {
        return yLabelsVerticalPadding;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors.put(scale, color);
    }

    public int getYLabelsColor(int scale) {
        Integer color = yLabelsColors.get(scale);
        return color != null ? color : Color.LTGRAY;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    /**
     * Pan on either axis turns on the single shared flag, so one axis cannot pan alone, unlike the
     * library's separate x and y flags.
     */
    public void setPanEnabled(boolean x, boolean y) {
        setPanEnabled(x || y);
    }

    /**
     * Zoom is folded the same way into one flag, where the library keeps x and y apart.
     */
    public void setZoomEnabled(boolean x, boolean y) {
        setZoomEnabled(x || y);
    }

    /** One grid colour serves every scale. */
    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor(int scale) {
        return gridColor;
    }
}
