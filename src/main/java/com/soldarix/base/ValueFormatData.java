/*
 * Stores one formatting range in base units, with the Factor and pattern used to display numbers
 * inside it.
 */
package com.soldarix.base;

class ValueFormatData {
    private final double start;
    private final double end;
    private final ValueFormat.Factor factor;
    private final String pattern;

    /**
     * Dividing by the factor converts prefixed bounds to base units, e.g. 5..500 with MILI (1e3)
     * becomes 0.005..0.5.
     */
    ValueFormatData(double start, double end, ValueFormat.Factor factor, String pattern)  {
        this.start = start / factor.getValue();
        this.end = end / factor.getValue();
        this.factor = factor;
        this.pattern = pattern;
    }
    
    public double getStart() { return start; }
    public double getEnd() { return end; }
    public ValueFormat.Factor getFactor() { return factor; }
    public String getPattern() { return pattern; }

    /**
     * Both bounds are inclusive, so a value exactly at start or end matches. Number types other
     * than Integer, Long, Float and Double never match.
     */
    public boolean isInRange(Number value) {
        if (value instanceof Integer) {
            return ((start <= ((Integer) value).intValue()) && (((Integer) value).intValue() <= end));
        } else if (value instanceof Long) {
            return ((start <= ((Long) value).longValue()) && (((Long) value).longValue() <= end));
        } else if (value instanceof Float) {
            return ((start <= ((Float) value).floatValue()) && (((Float) value).floatValue() <= end));
        } else if (value instanceof Double) {
            return ((start <= ((Double) value).doubleValue()) && (((Double) value).doubleValue() <= end));
        }
        return false;
    }
}
