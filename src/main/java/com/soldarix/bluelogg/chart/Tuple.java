package com.soldarix.bluelogg.chart;

/**
 * A pair of values: the first and the last. TimeChartView keeps a scale factor and its unit
 * prefix in one.
 */
public class Tuple<A, B> {
    private A first;
    private B last;

    public void setPair(A first, B last) {
        this.first = first;
        this.last = last;
    }

    public A getFirst() {
        return first;
    }

    public B getLast() {
        return last;
    }
}
