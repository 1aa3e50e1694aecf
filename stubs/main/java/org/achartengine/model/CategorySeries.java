// Stand-in for the AChartEngine library, which no registry serves: named values, one per dial needle.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps names and values in two parallel lists; unlike the library, nothing returns the stored
 * title.
 */
public class CategorySeries {
    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public synchronized void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public synchronized void set(int index, String category, double value) {
        categories.set(index, category);
        values.set(index, value);
    }

    public synchronized void clear() {
        categories.clear();
        values.clear();
    }

    public synchronized int getItemCount() {
        return categories.size();
    }

    public synchronized String getCategory(int index) {
        return categories.get(index);
    }

    public synchronized double getValue(int index) {
        return values.get(index);
    }
}
