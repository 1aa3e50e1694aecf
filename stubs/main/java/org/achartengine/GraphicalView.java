// Stand-in for the AChartEngine library, which no registry serves: the view that shows a chart.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    public AbstractChart getChart() {
        return chart;
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        // The labels must read on what shows behind the chart: the nearest solid colour up the views
        for (Object v = this; v instanceof View; v = ((View) v).getParent()) {
            Object background = ((View) v).getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getAlpha() == 255) {
                chart.setBackdrop(((ColorDrawable) background).getColor());
                break;
            }
        }
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
        chart.setBackdrop(Color.WHITE);
    }
}
