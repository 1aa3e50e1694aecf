// Stand-in for the AChartEngine library, which no registry serves: a line chart over time, drawn
// plainly (background, axes, grid, labels, one line per series).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeChart extends AbstractChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /**
     * This stub defaults to "mm:ss", whereas AChartEngine leaves the pattern unset and picks one
     * from the x range.
     */
    private String dateFormat = "mm:ss";

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** The pattern of the x labels, which show the time elapsed since the start of the x axis. */
    public void setDateFormat(String format) {
        dateFormat = format;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = renderer;
        int[] m = r.getMargins();
        float labelSize = r.getLabelsTextSize();
        float titleSize = r.getAxisTitleTextSize();
        int left = x + m[1];
        int top = y + m[0];
        int right = x + width - m[3];
        int bottom = y + height - m[2] - (int) (labelSize * 1.5f + titleSize * 1.2f);
        paint.setAntiAlias(r.isAntialiasing());
        if (r.getTextTypeface() != null) {
            paint.setTypeface(r.getTextTypeface());
        }
        float stroke = paint.getStrokeWidth();

        // Ranges: the renderer's limits where set, else the data's
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
            }
            if (series.getItemCount() > 0) {
                minY = Math.min(minY, series.getMinY());
                maxY = Math.max(maxY, series.getMaxY());
            }
        }
        // The renderer's x maximum is never read here, so the axis ends at the largest x in the
        // data, or 60 s after the start. AChartEngine honours a set x maximum.
        if (!Double.isNaN(r.getXAxisMin())) {
            minX = r.getXAxisMin();
        }
        if (!Double.isNaN(r.getYAxisMin())) {
            minY = r.getYAxisMin();
        }
        if (!Double.isNaN(r.getYAxisMax())) {
            maxY = r.getYAxisMax();
        }
        if (minX == Double.MAX_VALUE) {
            minX = 0;
        }
        if (!(maxX > minX)) {
            maxX = minX + 60000;
        }
        if (minY == Double.MAX_VALUE || maxY == -Double.MAX_VALUE) {
            minY = 0;
            maxY = 1;
        }
        if (!(maxY > minY)) {
            maxY = minY + 1;
        }
        // Room on the left for the y title and the widest y label, on top for the chart title and the
        // top label
        paint.setTextSize(labelSize);
        NumberFormat number = NumberFormat.getNumberInstance();
        number.setMaximumFractionDigits(2);
        int yLabels = Math.max(1, r.getYLabels());
        float widest = 0;
        for (int i = 0; i <= yLabels; i++) {
            widest = Math.max(widest, paint.measureText(number.format(minY + (maxY - minY) * i / yLabels)));
        }
        left = Math.max(left, x + (int) (titleSize * 1.3f + widest + r.getYLabelsPadding()));
        top = Math.max(top, y + (int) (r.getChartTitleTextSize() * 1.25f + r.getYLabelsVerticalPadding() - paint.ascent()));
        if (right <= left || bottom <= top) {
            return;
        }
        if (r.isApplyBackgroundColor()) {
            drawBackground(r, canvas, x, y, width, height, paint, true, r.getMarginsColor());
            drawBackground(r, canvas, left, top, right - left, bottom - top, paint, false, 0);
        }
        // The text sits on the margins, or on what shows through them
        int under = r.isApplyBackgroundColor() && Color.alpha(r.getMarginsColor()) == 255 ? r.getMarginsColor() : backdrop;
        double scaleX = (right - left) / (maxX - minX);
        double scaleY = (bottom - top) / (maxY - minY);

        // Grid and labels; a label that would touch the one drawn before it is left out
        paint.setStyle(Paint.Style.FILL);
        float last = Float.MAX_VALUE;
        for (int i = 0; i <= yLabels; i++) {
            double value = minY + (maxY - minY) * i / yLabels;
            float py = (float) (bottom - (value - minY) * scaleY);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor(0));
                canvas.drawLine(left, py, right, py, paint);
            }
            if (py <= last - paint.getFontSpacing()) {
                last = py;
                // A label colour with less than 3:1 contrast against the backdrop is swapped for
                // black or white. AChartEngine draws labels in the colour as set.
                paint.setColor(readable(r.getYLabelsColor(0), under));
                paint.setTextAlign(r.getYLabelsAlign());
                // The align places the label in the column of the widest one
                float px = left - r.getYLabelsPadding() - widest * (2 - r.getYLabelsAlign().ordinal()) / 2;
                canvas.drawText(number.format(value), px, py - r.getYLabelsVerticalPadding(), paint);
            }
        }
        SimpleDateFormat time = new SimpleDateFormat(dateFormat);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        int xLabels = Math.max(1, r.getXLabels());
        paint.setTextAlign(Paint.Align.CENTER);
        last = -Float.MAX_VALUE;
        for (int i = 0; i <= xLabels; i++) {
            double value = minX + (maxX - minX) * i / xLabels;
            float px = (float) (left + (value - minX) * scaleX);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor(0));
                canvas.drawLine(px, top, px, bottom, paint);
            }
            // This stub formats the offset from the axis start in UTC. AChartEngine formats the x
            // value itself as an absolute date.
            String label = time.format(new Date(Math.round(value - minX)));
            float half = paint.measureText(label) / 2;
            // Kept inside the view; left out when it would touch the label before it
            px = Math.max(x + half, Math.min(x + width - half, px));
            if (px - half >= last) {
                last = px + half + labelSize / 2;
                paint.setColor(readable(r.getXLabelsColor(), under));
                canvas.drawText(label, px, bottom + labelSize * 1.2f, paint);
            }
        }
        paint.setColor(readable(r.getAxesColor(), under));
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Titles
        paint.setColor(readable(r.getLabelsColor(), under));
        paint.setTextSize(r.getChartTitleTextSize());
        drawString(canvas, r.getChartTitle(), x + width / 2f, y + r.getChartTitleTextSize(), paint);
        paint.setTextSize(titleSize);
        drawString(canvas, r.getXTitle(), (left + right) / 2f, bottom + labelSize * 1.5f + titleSize, paint);
        canvas.save();
        canvas.rotate(-90, x + titleSize, (top + bottom) / 2f);
        drawString(canvas, r.getYTitle(), x + titleSize, (top + bottom) / 2f, paint);
        canvas.restore();

        // The series, clipped to the plot area
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // Only a line per series is drawn, so point styles and fills set on a series renderer are
        // ignored, unlike in AChartEngine.
        paint.setStyle(Paint.Style.STROKE);
        for (int s = 0; s < dataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(r.getSeriesRendererAt(s).getColor());
            if (r.getSeriesRendererAt(s) instanceof XYSeriesRenderer) {
                paint.setStrokeWidth(((XYSeriesRenderer) r.getSeriesRendererAt(s)).getLineWidth());
            }
            float[] points = new float[series.getItemCount() * 2];
            for (int i = 0; i < series.getItemCount(); i++) {
                points[2 * i] = (float) (left + (series.getX(i) - minX) * scaleX);
                points[2 * i + 1] = (float) (bottom - (series.getY(i) - minY) * scaleY);
            }
            if (points.length == 2) {
                canvas.drawCircle(points[0], points[1], paint.getStrokeWidth() * 2, paint);
            }
            drawPath(canvas, points, paint, false);
        }
        canvas.restore();
        paint.setStrokeWidth(stroke);
    }
}
