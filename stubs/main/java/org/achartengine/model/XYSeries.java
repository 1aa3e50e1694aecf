// Stand-in for the AChartEngine library, which no registry serves: a series of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points sit as (x, y) pairs in one list in the order added, and each y bound comes from a fresh
 * scan of that list.
 */
public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public synchronized void add(int index, double x, double y) {
        points.add(index, new double[]{x, y});
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    // Without points the minimum is Double.MAX_VALUE and the maximum -Double.MAX_VALUE
    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (double[] p : points) {
            min = Math.min(min, p[1]);
        }
        return min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double[] p : points) {
            max = Math.max(max, p[1]);
        }
        return max;
    }
}
