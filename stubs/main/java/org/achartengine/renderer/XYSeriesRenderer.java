// Stand-in for the AChartEngine library, which no registry serves: how one line series is drawn.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean fillPoints;
    private float lineWidth = 1;

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
