/*
 * Draws an AChartEngine dial gauge with its own tick layout, title placement and needle shapes.
 * draw sizes the dial from the chart area and settles the value range and tick spacing. It then
 * calls drawTicks twice (faint minor ticks, then labelled major ticks), then drawTitle, then
 * drawNeedle once per series renderer. These calls share one centre point and one Paint, whose
 * colour, alpha, stroke and text settings each step resets. Values map to angles linearly through
 * getAngleForValue. The constructor's majorTicksRatio sets the default major tick count, and an
 * optional Context from setContext sets the tick label size.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import com.soldarix.bluelogg.R;

import org.achartengine.chart.DialChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;

public class CustomDialChart extends DialChart {
    /**
     * Half the width, in pixels, of each needle triangle's base.
     */
    private static final int NEEDLE_RADIUS = 3;
    private final DialRenderer mRenderer;
    private Context context;
    /**
     * Divisor for the default major tick spacing: a range of 0 to 100 with a ratio of 10 puts
     * major ticks every 10 units.
     */
    private final int majorTicksRatio;

    CustomDialChart(CategorySeries series, DialRenderer renderer, int majorTicksRatio) {
        super(series, renderer);
        this.mRenderer = renderer;
        this.majorTicksRatio = majorTicksRatio;
    }

    /**
     * Draws the dial chart.
     *
     * @param canvas  the canvas to paint to
     * @param x       the top x value of the displayed chart
     * @param y       the top y value of the displayed chart
     * @param width   the width of the displayed chart
     * @param height  the height of the displayed chart
     * @param paint   the paint to be used for drawing
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        int legendSize = 0;

        int right = x + width;
        int bottom = y + height;
        int itemCount = mDataset.getItemCount();

        String[] titles = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            titles[i] = mDataset.getCategory(i);
        }

        if (mRenderer.isFitLegend()) {
            // With fit-legend on, the legend is only measured here so its height can be taken off
            // the dial area before sizing.
            legendSize = drawLegend(canvas, mRenderer, titles, x, right, y, width, height, 0, paint, true);
        }

        drawBackground(mRenderer, canvas, x, y, width, height, paint, false, 0);
        bottom -= legendSize;
        int xdelta = Math.abs(right - x);
        // Height is doubled before taking the smaller side, so a 400 by 150 area gives diameter
        // min(400, 300) = 300 and, at scale 1, radius 0.35 × 300 = 105.
        int ydelta = Math.abs(bottom - y) * 2;
        double diameter = Math.min(xdelta, ydelta);
        int radius = (int) (0.35 * diameter * mRenderer.getScale());
        // Integer.MAX_VALUE marks a centre that is not yet set; once computed it is stored in the
        // field and reused by later draws.
        if (mCenterX == Integer.MAX_VALUE) {
            mCenterX = (x + right) / 2;
        }
        if (mCenterY == Integer.MAX_VALUE) {
            // The centre is pushed below the middle of the area by radius / 2.6, for example 40
            // pixels for radius 104.
            mCenterY = (y + bottom) / 2 + (int) (radius / 2.6);
        }
        // Minor ticks span radius to 1.1 × radius and major ticks span 0.95 × radius to 1.1 ×
        // radius, so majors reach further inward; needles end at the major inner radius.
        final float majorTickRadius = radius * 0.95f;
        final float minorTickRadius = radius * 1.1f;

        double minValue = mRenderer.getMinValue();
        double maxValue = mRenderer.getMaxValue();

        double angleMin = mRenderer.getAngleMin();
        double angleMax = mRenderer.getAngleMax();

        // Any bound not set on the renderer starts from the renderer's own value and is widened to
        // include each series value.
        if (!mRenderer.isMinValueSet() || !mRenderer.isMaxValueSet()) {
            int seriesCount = mRenderer.getSeriesRendererCount();
            for (int i = 0; i < seriesCount; i++) {
                double value = mDataset.getValue(i);
                if (!mRenderer.isMinValueSet()) {
                    minValue = Math.min(minValue, value);
                }
                if (!mRenderer.isMaxValueSet()) {
                    maxValue = Math.max(maxValue, value);
                }
            }
        }

        // An empty range is spread around the value, so a range of 10 to 10 becomes 5 to 15.
        if (minValue == maxValue) {
            minValue *= 0.5;
            maxValue *= 1.5;
        }

        paint.setColor(mRenderer.getLabelsColor());

        double minorTicksSpacing = mRenderer.getMinorTicksSpacing();
        double majorTicksSpacing = mRenderer.getMajorTicksSpacing();

        // Double.MAX_VALUE means no spacing was set; the minor default gives 30 steps across the
        // range, so 0 to 60 puts a tick every 2 units.
        if (minorTicksSpacing == Double.MAX_VALUE) {
            minorTicksSpacing = (maxValue - minValue) / 30;
        }
        if (majorTicksSpacing == Double.MAX_VALUE) {
            majorTicksSpacing = (maxValue - minValue) / majorTicksRatio;
        }

        // Minor ticks are thin, half transparent and unlabelled; alpha and stroke are raised again
        // before the labelled majors.
        paint.setStrokeWidth(1);
        paint.setAlpha(125);
        drawTicks(canvas, minValue, maxValue, angleMin, angleMax, mCenterX, mCenterY, minorTickRadius, radius, minorTicksSpacing, paint, false);

        paint.setAlpha(255);
        paint.setStrokeWidth(2);
        drawTicks(canvas, minValue, maxValue, angleMin, angleMax, mCenterX, mCenterY, minorTickRadius, majorTickRadius, majorTicksSpacing, paint, true);

        int seriesCount = mRenderer.getSeriesRendererCount();

        // The title is placed 20 pixels above the vertical middle of the chart area, not at its
        // top.
        drawTitle(canvas, x, y+height/2-20, width, paint);

        for (int i = 0; i < seriesCount; i++) {
            double value, angle;
            // Values above the maximum are pinned to it so the needle stops at the end of the
            // scale; values below the minimum pass through unchanged.
            if (mDataset.getValue(i) <= maxValue) {
                value = mDataset.getValue(i);
                angle = getAngleForValue(value, angleMin, angleMax, minValue, maxValue);
            } else {
                value = maxValue;
                angle = getAngleForValue(value, angleMin, angleMax, minValue, maxValue);
            }

            paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());

            // ARROW draws a shaft with an arrow head; any other type draws a triangle from the
            // centre with a hub circle.
            DialRenderer.Type pointStyle = mRenderer.getVisualTypeForIndex(i);
            drawNeedle(canvas, angle, mCenterX, mCenterY, majorTickRadius, pointStyle == DialRenderer.Type.ARROW, paint);
        }

        // Painted last, over the dial, using the size measured earlier (0 when fit-legend is off).
        drawLegend(canvas, mRenderer, titles, x, right, y, width, height, legendSize, paint, false);
    }

    /**
     * Draws the title of the chart.
     *
     * @param canvas the canvas to paint to
     * @param x      the top x value of the displayed chart
     * @param y      the top y value of the title
     * @param width  the width of the displayed chart
     * @param paint  the paint to be used for drawing
     */
    @Override
    public void drawTitle(Canvas canvas, int x, int y, int width, Paint paint) {
        // Drawn only when labels are shown, in the labels colour.
        if (mRenderer.isShowLabels()) {
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(mRenderer.getChartTitleTextSize());
            // Only the first two lines are drawn; the second is two-thirds of the title size and
            // one reduced line lower, so title size 30 gives a 20-pixel line at y + 50.
            String[] titles = mRenderer.getChartTitle().split("\n");
            drawString(canvas, titles[0], x + width / 2, y + mRenderer.getChartTitleTextSize(), paint);
            if (titles.length > 1) {
                int lineHeight = (int) (mRenderer.getChartTitleTextSize() / 3f * 2);
                paint.setTextSize(lineHeight);
                drawString(canvas, titles[1], x + width / 2, y + lineHeight + mRenderer.getChartTitleTextSize(), paint);
            }
        }
    }

    private double getAngleForValue(double value, double angleMin, double angleMax, double min, double max) {
        // Linear map from value to degrees, then radians: with angles 330 to 30 and range 0 to
        // 100, value 50 gives 330 + 50 × (−300) / 100 = 180 degrees.
        return Math.toRadians(angleMin + (value - min) * (angleMax - angleMin) / (max - min));
    }

    /**
     * Without a context, tick labels use a 20-pixel text size.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    // Each tick runs from maxRadius out to minRadius; labels sit inside maxRadius.
    private void drawTicks(Canvas canvas, double min, double max, double angleMin, double angleMax, int centreX, int centreY, double minRadius, double maxRadius, double tickInc, Paint paint, boolean showTickLabel) {
        // Ticks step up from min by tickInc for as long as they do not pass max, so max gets a
        // tick only when a step lands on it exactly.
        double currentTickValue = min;
        while (currentTickValue <= max) {
            double angle = getAngleForValue(currentTickValue, angleMin, angleMax, min, max);
            double sinVal = Math.sin(angle);
            double cosVal = Math.cos(angle);
            // x uses sine and y uses cosine, so on the downward-growing canvas 0 degrees points
            // straight down and 180 degrees straight up.
            int minX = Math.round(centreX + (float) (maxRadius * sinVal));
            int minY = Math.round(centreY + (float) (maxRadius * cosVal));
            float labelFontSizeFloat = 20f;
            if (context != null) {
                // The resource dimension is truncated to an int and then converted from dp to
                // pixels.
                int labelFontSize = (int) context.getResources().getDimension(R.dimen.mpk257_dial_tick_font);
                labelFontSizeFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, labelFontSize, context.getResources().getDisplayMetrics());
            }
            // The label anchor sits one font size inward from maxRadius, along the tick's angle.
            int maxX = Math.round(centreX + (float) ((maxRadius - labelFontSizeFloat) * sinVal));
            int maxY = Math.round(centreY + (float) ((maxRadius - labelFontSizeFloat) * cosVal));

            canvas.drawLine(minX, minY, Math.round(centreX + (float) (minRadius * sinVal)), Math.round(centreY + (float) (minRadius * cosVal)), paint);

            if (showTickLabel) {
                paint.setTextSize(labelFontSizeFloat);
                paint.setTextAlign(Paint.Align.CENTER);
                String label = "" + (float) currentTickValue;
                // Labels drop the decimal only when max is itself whole: with max 100, tick 20.0
                // shows "20", while 3.3333 keeps its float form.
                if (max == (int) max && (float) currentTickValue == Math.round(currentTickValue)) {
                    label = "" + Math.round(currentTickValue);
                }
                Rect r = new Rect();
                // Half the height of "0" is added to the baseline so the label is centred
                // vertically on its anchor.
                paint.getTextBounds("0", 0, 1, r);
                canvas.drawText(label, maxX, (float) maxY + (r.height() / 2f), paint);
            }
            currentTickValue += tickInc;
        }
    }

    private void drawNeedle(Canvas canvas, double angle, int xCenter, int yCenter, double strokeLength, boolean halfNeedle, Paint paint) {
        // Offsetting 90 degrees from the needle direction by NEEDLE_RADIUS pixels gives the
        // half-width of the triangle base on each side.
        double angleLowerEnd = angle - Math.toRadians(90);
        int filledArrowLowerEndX = (int) (Math.sin(angleLowerEnd) * NEEDLE_RADIUS);
        int filledArrowLowerEndY = (int) (Math.cos(angleLowerEnd) * NEEDLE_RADIUS);
        int arrowX = (int) (Math.sin(angle) * strokeLength) + xCenter;
        int arrowY = (int) (Math.cos(angle) * strokeLength) + yCenter;

        float[] filledPoints;
        if (halfNeedle) {
            // Arrow head starts at 85% of the needle length, the shaft is a thick line.
            int xChar = (int) (Math.sin(angle) * (strokeLength * 0.85)) + xCenter;
            int yChar = (int) (Math.cos(angle) * (strokeLength * 0.85)) + yCenter;
            // The triangle runs from a base 85% along the needle to the tip; the 5-pixel line
            // underneath forms the shaft, and the earlier stroke width is restored afterwards.
            filledPoints = new float[]{xChar - filledArrowLowerEndX, yChar - filledArrowLowerEndY, arrowX, arrowY, xChar + filledArrowLowerEndX, yChar + filledArrowLowerEndY};
            float stroke = paint.getStrokeWidth();
            paint.setStrokeWidth(5);
            canvas.drawLine(xCenter, yCenter, arrowX, arrowY, paint);
            paint.setStrokeWidth(stroke);
        } else {
            // The triangle has a 6-pixel base at the centre and its tip at strokeLength, and a hub
            // circle one tenth of that length covers the base.
            filledPoints = new float[]{xCenter - filledArrowLowerEndX, yCenter - filledArrowLowerEndY, arrowX, arrowY, xCenter + filledArrowLowerEndX, yCenter + filledArrowLowerEndY};
            canvas.drawCircle(xCenter, yCenter, (int) (0.1 * strokeLength), paint);
        }
        // draw set the paint style to FILL and nothing since has changed it, so the triangle is
        // filled in the series colour.
        drawPath(canvas, filledPoints, paint, true);
    }
}
