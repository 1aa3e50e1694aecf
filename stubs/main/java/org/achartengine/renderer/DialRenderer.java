// Stand-in for the AChartEngine library, which no registry serves: the settings of a dial.
package org.achartengine.renderer;

public class DialRenderer extends DefaultRenderer {
    public enum Type { NEEDLE, ARROW }

    // Angles in degrees; 0 points down and 180 up (x follows the sine, y the cosine)
    private double angleMin = 330;
    private double angleMax = 30;
    // Unset bounds start at the far end, so the values widen them
    private double minValue = Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;
    // Double.MAX_VALUE: not set, the chart picks a spacing
    private double minorTicksSpacing = Double.MAX_VALUE;
    private final double majorTicksSpacing = Double.MAX_VALUE;
    private Type[] visualTypes = {Type.NEEDLE};

    public void setAngleMin(double angle) {
        angleMin = angle;
    }

    public double getAngleMin() {
        return angleMin;
    }

    public void setAngleMax(double angle) {
        angleMax = angle;
    }

    public double getAngleMax() {
        return angleMax;
    }

    public void setMinValue(double value) {
        minValue = value;
    }

    public double getMinValue() {
        return minValue;
    }

    public boolean isMinValueSet() {
        return minValue != Double.MAX_VALUE;
    }

    public void setMaxValue(double value) {
        maxValue = value;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public boolean isMaxValueSet() {
        return maxValue != -Double.MAX_VALUE;
    }

    public void setMinorTicksSpacing(double spacing) {
        minorTicksSpacing = spacing;
    }

    public double getMinorTicksSpacing() {
        return minorTicksSpacing;
    }

    public double getMajorTicksSpacing() {
        return majorTicksSpacing;
    }

    public void setVisualTypes(Type[] types) {
        visualTypes = types;
    }

    /** Indexes past the given types reuse the first one. */
    public Type getVisualTypeForIndex(int index) {
        return index < visualTypes.length ? visualTypes[index] : visualTypes[0];
    }
}
