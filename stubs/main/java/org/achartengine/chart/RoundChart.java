// Stand-in for the AChartEngine library, which no registry serves: the base of round charts (dials).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public abstract class RoundChart extends AbstractChart {
    protected CategorySeries mDataset;
    protected DefaultRenderer mRenderer;
    // Integer.MAX_VALUE: the centre is not set yet
    protected int mCenterX = Integer.MAX_VALUE;
    protected int mCenterY = Integer.MAX_VALUE;

    public RoundChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    /** The chart title, centred, its top at y. */
    public void drawTitle(Canvas canvas, int x, int y, int width, Paint paint) {
        if (mRenderer.isShowLabels()) {
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(mRenderer.getChartTitleTextSize());
            drawString(canvas, mRenderer.getChartTitle(), x + width / 2f, y + mRenderer.getChartTitleTextSize(), paint);
        }
    }
}
