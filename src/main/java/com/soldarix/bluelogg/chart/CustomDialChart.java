/*
 * Draws a dial gauge on a Canvas, replacing the drawing step of the achartengine DialChart with
 * its own ticks, labels, title and needles. draw sets up the legend, background and radius, works
 * out the value range and tick spacing, and then calls drawTicks twice: first for faint minor
 * ticks, then for bold labelled major ticks. It then calls drawTitle, and drawNeedle once per
 * series renderer. getAngleForValue maps values to angles for both ticks and needles. setContext
 * is optional: with a Context, the tick label size comes from a dimension resource, otherwise a
 * fixed 20 is used.
 */
package com.soldarix.bluelogg.chart;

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
     * Half-width in pixels of the needle base, applied as a perpendicular offset on each side of
     * the needle line.
     */
    private static final int NEEDLE_RADIUS = 3;
    private final DialRenderer mRenderer;
    /**
     * Divisor applied to the value range to get the major tick spacing when the renderer leaves
     * that spacing unset; with a range of 0..100 and a ratio of 5, major ticks fall every 20.
     */
    private final int majorTicksRatio;
    /**
     * May stay null; only drawTicks reads it, to size the tick labels.
     */
    private Context context;

    public CustomDialChart(CategorySeries dataset, DialRenderer renderer, int majorTicksRatio) {
        super(dataset, renderer);
        mRenderer = renderer;
        this.majorTicksRatio = majorTicksRatio;
    }

    /**
     * Paint state carries over between steps, so each stage sets the colour, alpha, text size and
     * stroke width it needs before drawing.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        paint.setTypeface(mRenderer.getTextTypeface());
        int legendSize = 0;
        int right = x + width;
        int sLength = mDataset.getItemCount();
        String[] titles = new String[sLength];
        for (int i = 0; i < sLength; i++) {
            titles[i] = mDataset.getCategory(i);
        }
        if (mRenderer.isFitLegend()) {
            // This first call, with true, only supplies legendSize, which shrinks the dial area
            // below; the legend itself is drawn at the end with false.
            legendSize = drawLegend(canvas, mRenderer, titles, x, right, y, width, height,
                    legendSize, paint, true);
        }
        drawBackground(mRenderer, canvas, x, y, width, height, paint, false, 0);
        int bottom = y + height - legendSize;
        // The radius is bounded by the width and by twice the usable height, so a box 400 wide and
        // 150 tall gives min(400, 300) = 300 and, at scale 1, a radius of 105.
        double min = Math.min(Math.abs(right - x), Math.abs((bottom - y) * 2));
        int radius = (int) (min * 0.35d * mRenderer.getScale());
        // Integer.MAX_VALUE marks an unset centre; once either coordinate holds a value, it is not
        // recomputed here.
        if (mCenterX == Integer.MAX_VALUE) {
            mCenterX = (x + right) / 2;
        }
        if (mCenterY == Integer.MAX_VALUE) {
            // The centre is pushed down by radius/2.6; with radius 105 that is 40 pixels below the
            // middle.
            mCenterY = (y + bottom) / 2 + (int) (radius / 2.6d);
        }
        float f = (float) radius;
        float ticksRadiusInset = f * 0.95f;
        float ticksRadiusOutset = f * 1.1f;
        double minScale = mRenderer.getMinValue();
        double maxScale = mRenderer.getMaxValue();
        double minAngle = mRenderer.getAngleMin();
        double maxAngle = mRenderer.getAngleMax();
        // When either bound is unset, the series values widen the range, read by series renderer
        // index.
        if (!mRenderer.isMinValueSet() || !mRenderer.isMaxValueSet()) {
            int length = mRenderer.getSeriesRendererCount();
            for (int i2 = 0; i2 < length; i2++) {
                double value = mDataset.getValue(i2);
                if (!mRenderer.isMinValueSet()) {
                    minScale = Math.min(minScale, value);
                }
                if (!mRenderer.isMaxValueSet()) {
                    maxScale = Math.max(maxScale, value);
                }
            }
        }
        // A single value is widened by half either way, so a range of 10..10 becomes 5..15.
        if (minScale == maxScale) {
            minScale *= 0.5d;
            maxScale *= 1.5d;
        }
        paint.setColor(mRenderer.getLabelsColor());
        double minor = mRenderer.getMinorTicksSpacing();
        double major = mRenderer.getMajorTicksSpacing();
        // Double.MAX_VALUE means the renderer spacing is unset; the default minor spacing splits
        // the range into 30 steps.
        if (minor == Double.MAX_VALUE) {
            minor = (maxScale - minScale) / 30.0d;
        }
        if (major == Double.MAX_VALUE) {
            major = (maxScale - minScale) / majorTicksRatio;
        }
        paint.setStrokeWidth(1.0f);
        paint.setAlpha(125);
        // Minor ticks run from 1.1 to 1.0 of the radius at half alpha; the major pass below spans
        // 1.1 to 0.95 of the radius and also prints the labels.
        drawTicks(canvas, minScale, maxScale, minAngle, maxAngle, mCenterX, mCenterY, ticksRadiusOutset, radius, minor, paint, false);
        paint.setAlpha(255);
        paint.setStrokeWidth(2.0f);
        drawTicks(canvas, minScale, maxScale, minAngle, maxAngle, mCenterX, mCenterY, ticksRadiusOutset, ticksRadiusInset, major, paint, true);
        int count = mRenderer.getSeriesRendererCount();
        // The title is anchored 20 pixels above the vertical middle of the whole chart box,
        // independent of the dial centre.
        drawTitle(canvas, x, (y + (height / 2)) - 20, width, paint);
        for (int i3 = 0; i3 < count; i3++) {
            double value2 = mDataset.getValue(i3);
            // Values above maxScale are pinned to the maximum angle, so the needle stops at the
            // end of the scale.
            if (value2 <= maxScale) {
                value2 = getAngleForValue(mDataset.getValue(i3), minAngle, maxAngle, minScale, maxScale);
            } else {
                value2 = getAngleForValue(maxScale, minAngle, maxAngle, minScale, maxScale);
            }
            paint.setColor(mRenderer.getSeriesRendererAt(i3).getColor());
            // Each needle uses its series colour and reaches the inner end of the major ticks.
            drawNeedle(canvas, value2, mCenterX, mCenterY, ticksRadiusInset, mRenderer.getVisualTypeForIndex(i3) == DialRenderer.Type.ARROW, paint);
        }
        drawLegend(canvas, mRenderer, titles, x, right, y, width, height, legendSize, paint, false);
    }

    /**
     * Draws only when labels are shown. The first line of the chart title uses the renderer's
     * title size, and an optional second line uses two thirds of it, just below. With size 30,
     * line one has its baseline at y+30, and line two at y+50 in size 20.
     */
    public void drawTitle(Canvas canvas, int x, int y, int width, Paint paint) {
        if (mRenderer.isShowLabels()) {
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(mRenderer.getChartTitleTextSize());
            String[] titlesPage = mRenderer.getChartTitle().split("\n");
            String string1 = titlesPage[0];
            float f = (float) (x + (width / 2));
            float f2 = (float) y;
            drawString(canvas, string1, f, f2 + mRenderer.getChartTitleTextSize(), paint);
            if (titlesPage.length > 1) {
                int size1 = (int) ((mRenderer.getChartTitleTextSize() / 3.f) * 2.f);
                paint.setTextSize(size1);
                drawString(canvas, titlesPage[1], f, f2 + (float) size1 + mRenderer.getChartTitleTextSize(), paint);
            }
        }
    }

    /**
     * Maps the value range linearly onto the angle range in degrees and returns radians; with
     * values 0..100 and angles 0..270, a value of 50 gives 135 degrees.
     */
    private double getAngleForValue(double value, double minAngle, double maxAngle, double minValue, double maxValue) {
        return Math.toRadians(((value - minValue) * (maxAngle - minAngle) / (maxValue - minValue)) + minAngle);
    }

    /**
     * Must be set before drawing for the resource-based tick label size to apply.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Steps from minValue to maxValue by step, drawing a line between the two radii at each value.
     * Using sin for x and cos for y makes angle 0 point straight down from the centre; growing
     * angles turn through the right toward the top.
     */
    private void drawTicks(Canvas canvas, double minValue, double maxValue, double minAngle, double maxAngle, final int cX, final int cY,
                           double ticksRadiusIn, double ticksRadiusOut, double step, Paint paint, boolean drawText) {
        for (double i = minValue; i <= maxValue; i = i + step) {
            double angle = getAngleForValue(i, minAngle, maxAngle, minValue, maxValue);
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            int x1 = Math.round((float) cX + (float) (ticksRadiusOut * sin));
            int y1 = Math.round((float) cY + (float) (ticksRadiusOut * cos));
            float f = 20;
            // Without a Context the label size stays at 20; with one, the dimension value is
            // converted as density-independent pixels.
            if (context != null) {
                int size = (int) context.getResources().getDimension(R.dimen.mpk257_dial_tick_font);
                f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
            }
            // Labels sit one label size further inward than ticksRadiusOut.
            double textAndTickOffset = ticksRadiusOut - f;
            int x2 = Math.round((float) cX + (float) (textAndTickOffset * sin));
            int y2 = Math.round((float) cY + (float) (textAndTickOffset * cos));
            canvas.drawLine(x1,
                    y1,
                    Math.round((float) cX + (float) (ticksRadiusIn * sin)),
                    Math.round((float) cY + (float) (ticksRadiusIn * cos)),
                    paint);
            if (drawText) {
                paint.setTextSize(f);
                paint.setTextAlign(Paint.Align.CENTER);
                String text = "" + (float) i;
                // Whole values print without a decimal only when maxValue is itself whole: with
                // max 100 the tick 20 prints as "20", with max 7.5 the tick 3 prints as "3.0".
                if (maxValue == (int) maxValue && (float) i == Math.round(i)) {
                    text = "" + Math.round(i);
                }
                Rect bounds = new Rect();
                // Half the height of a "0" is added to the baseline so each label is roughly
                // centred vertically on its point.
                paint.getTextBounds("0", 0, 1, bounds);
                canvas.drawText(text, x2, y2 + bounds.height() / 2.0f, paint);
            }
        }
    }

    private void drawNeedle(Canvas canvas, double angle, final int cX, final int cY, double needleRadius, boolean arrow, Paint paint) {
        // Offsets perpendicular to the needle direction give its base width
        double perpendicular = angle - Math.toRadians(90);
        int offsetX = (int) (Math.sin(perpendicular) * NEEDLE_RADIUS);
        int offsetY = (int) (Math.cos(perpendicular) * NEEDLE_RADIUS);
        // The tip lies at needleRadius along the angle, while offsetX and offsetY place the two
        // base corners either side.
        int tipX = (int) (Math.sin(angle) * needleRadius) + cX;
        int tipY = (int) (Math.cos(angle) * needleRadius) + cY;
        float[] needle;
        // An arrow is a 5-pixel-wide shaft from the centre to the tip, plus a triangular head
        // whose base sits at 85% of the radius; the stroke width is restored afterwards so later
        // drawing is unaffected.
        if (arrow) {
            double needleTailRadius = 0.85 * needleRadius;
            int needleMidX = (int) (needleTailRadius * Math.sin(angle)) + cX;
            int needleMidY = (int) (needleTailRadius * Math.cos(angle)) + cY;
            float originalWidth = paint.getStrokeWidth();
            float arrowWidth = 5;
            needle = new float[]{needleMidX - offsetX, needleMidY - offsetY, tipX, tipY, needleMidX + offsetX, needleMidY + offsetY};
            paint.setStrokeWidth(arrowWidth);
            canvas.drawLine(cX, cY, tipX, tipY, paint);
            paint.setStrokeWidth(originalWidth);
        } else {
            // The plain needle is a triangle from a 6-pixel-wide base at the centre to the tip,
            // over a hub circle one tenth of the radius.
            needle = new float[]{cX - offsetX, cY - offsetY, tipX, tipY, cX + offsetX, cY + offsetY};
            int cdRadius = (int) (0.1 * needleRadius);
            canvas.drawCircle(cX, cY, cdRadius, paint);
        }
        // Joins the three points into a closed triangle, filled because draw set the FILL style.
        drawPath(canvas, needle, paint, true);
    }
}
