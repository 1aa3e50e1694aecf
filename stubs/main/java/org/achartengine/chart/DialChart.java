// Stand-in for the AChartEngine library, which no registry serves: a dial with ticks and one needle
// per value, drawn plainly.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;

public class DialChart extends RoundChart {
    private final DialRenderer dialRenderer;

    public DialChart(CategorySeries dataset, DialRenderer renderer) {
        super(dataset, renderer);
        dialRenderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(dialRenderer.isAntialiasing());
        paint.setTypeface(dialRenderer.getTextTypeface());
        int count = mDataset.getItemCount();
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = mDataset.getCategory(i);
        }
        int legendSize = drawLegend(canvas, dialRenderer, titles, x, x + width, y, width, height, 0, paint, true);
        drawBackground(dialRenderer, canvas, x, y, width, height, paint, false, 0);
        int cx = mCenterX != Integer.MAX_VALUE ? mCenterX : x + width / 2;
        int cy = mCenterY != Integer.MAX_VALUE ? mCenterY : y + (height - legendSize) / 2;
        float radius = Math.min(width, height - legendSize) * 0.4f * dialRenderer.getScale();

        double min = dialRenderer.getMinValue();
        double max = dialRenderer.getMaxValue();
        for (int i = 0; i < count; i++) {
            if (!dialRenderer.isMinValueSet()) {
                min = Math.min(min, mDataset.getValue(i));
            }
            if (!dialRenderer.isMaxValueSet()) {
                max = Math.max(max, mDataset.getValue(i));
            }
        }
        if (count == 0 && !(dialRenderer.isMinValueSet() && dialRenderer.isMaxValueSet())) {
            min = 0;
            max = 1;
        }
        if (min == max) {
            max = min + 1;
        }
        double angleMin = dialRenderer.getAngleMin();
        double angleMax = dialRenderer.getAngleMax();

        // The arc; canvas angles run clockwise from 3 o'clock, the dial's from 6 o'clock the other way
        paint.setColor(dialRenderer.getLabelsColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                (float) (90 - Math.max(angleMin, angleMax)), (float) Math.abs(angleMax - angleMin), false, paint);

        double minor = dialRenderer.getMinorTicksSpacing();
        double major = dialRenderer.getMajorTicksSpacing();
        drawTicks(canvas, min, max, minor == Double.MAX_VALUE ? (max - min) / 30 : minor, cx, cy, radius, 0.95f, paint, false);
        drawTicks(canvas, min, max, major == Double.MAX_VALUE ? (max - min) / 10 : major, cx, cy, radius, 0.88f, paint, true);
        drawTitle(canvas, x, cy + (int) (radius / 3), width, paint);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count && i < dialRenderer.getSeriesRendererCount(); i++) {
            double angle = angleOf(Math.max(min, Math.min(max, mDataset.getValue(i))), min, max, angleMin, angleMax);
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            float side = radius * 0.04f;
            // Both visual types get the same triangle here, with ARROW only reaching further.
            // AChartEngine draws a separate arrow shape for ARROW.
            float length = dialRenderer.getVisualTypeForIndex(i) == DialRenderer.Type.ARROW ? 0.95f : 0.85f;
            paint.setColor(dialRenderer.getSeriesRendererAt(i).getColor());
            drawPath(canvas, new float[]{cx - cos * side, cy + sin * side, cx + sin * radius * length,
                    cy + cos * radius * length, cx + cos * side, cy - sin * side}, paint, true);
            canvas.drawCircle(cx, cy, side * 1.5f, paint);
        }
        drawLegend(canvas, dialRenderer, titles, x, x + width, y, width, height, legendSize, paint, false);
    }

    private static double angleOf(double value, double min, double max, double angleMin, double angleMax) {
        return Math.toRadians(angleMin + (value - min) * (angleMax - angleMin) / (max - min));
    }

    // Ticks from the arc inwards to inner * radius; labels inside them when withLabels
    private void drawTicks(Canvas canvas, double min, double max, double step, int cx, int cy, float radius,
                           float inner, Paint paint, boolean withLabels) {
        if (!(step > 0)) {
            return;
        }
        paint.setTextSize(dialRenderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (double v = min; v <= max + step / 1000; v += step) {
            double angle = angleOf(v, min, max, dialRenderer.getAngleMin(), dialRenderer.getAngleMax());
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx + sin * radius, cy + cos * radius, cx + sin * radius * inner, cy + cos * radius * inner, paint);
            if (withLabels) {
                float r = radius * inner - dialRenderer.getLabelsTextSize();
                String label = v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf((float) v);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(label, cx + sin * r, cy + cos * r + dialRenderer.getLabelsTextSize() / 3, paint);
            }
        }
    }
}
