// Stand-in for the AChartEngine library, which no registry serves: the base of the charts and the
// drawing helpers that subclasses call.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.renderer.DefaultRenderer;

public abstract class AbstractChart {
    // What shows through where the chart has no background of its own: set by the view while it
    // draws, else white (a report page)
    protected int backdrop = Color.WHITE;

    public void setBackdrop(int color) {
        backdrop = color;
    }

    /** The colour where it reads on the background (contrast 3:1 or more), else black on light, white on dark. */
    protected static int readable(int color, int background) {
        float c = Color.luminance(color) + 0.05f;
        float b = Color.luminance(background) + 0.05f;
        if (Color.alpha(color) > 127 && Math.max(c, b) / Math.min(c, b) >= 3) {
            return color;
        }
        return b > 0.23f ? Color.BLACK : Color.WHITE;
    }

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /**
     * Draws one row of titles, each after a square in its series colour, along the bottom of the
     * area. Returns the legend height (0 when the legend is hidden); with calculate set nothing
     * is drawn.
     */
    protected int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left, int right, int y,
                             int width, int height, int legendSize, Paint paint, boolean calculate) {
        if (!renderer.isShowLegend()) {
            return 0;
        }
        float textSize = renderer.getLabelsTextSize();
        int size = legendSize > 0 ? legendSize
                : renderer.getLegendHeight() > 0 ? renderer.getLegendHeight() : (int) (textSize * 2);
        if (calculate) {
            return size;
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = y + height - size / 2f + textSize / 2f;
        float currentX = left + textSize;
        int count = Math.min(titles.length, renderer.getSeriesRendererCount());
        for (int i = 0; i < count && currentX < right; i++) {
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawRect(currentX, baseline - textSize * 0.8f, currentX + textSize * 0.8f, baseline, paint);
            currentX += textSize * 1.3f;
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(titles[i], currentX, baseline, paint);
            currentX += paint.measureText(titles[i]) + textSize * 2;
        }
        return size;
    }

    /**
     * Fills the area with the given colour when newColor is set, else with the renderer's
     * background colour if it is applied.
     */
    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y, int width, int height,
                                  Paint paint, boolean newColor, int color) {
        if (newColor || renderer.isApplyBackgroundColor()) {
            paint.setColor(newColor ? color : renderer.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /** Draws the text line by line, each "\n" starting a new line below. */
    protected void drawString(Canvas canvas, String text, float x, float y, Paint paint) {
        if (text == null) {
            return;
        }
        String[] lines = text.split("\n");
        float lineHeight = paint.getTextSize() * 1.2f;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * lineHeight, paint);
        }
    }

    /** Joins the points (x0, y0, x1, y1, ...) with lines; circular closes the shape. */
    protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
        if (points.length < 4) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (circular) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }
}
