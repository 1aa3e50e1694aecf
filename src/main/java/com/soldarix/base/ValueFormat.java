/*
 * Turns a Value into text with an SI prefix, using ranges that are registered with addRange before
 * format is called. Each range carries a Factor and a DecimalFormat pattern; addRange also keeps
 * the overall lowest start and highest end and pre-builds the "<" and ">" messages for values
 * outside them. format first tests those outer bounds, then uses the first registered range that
 * contains the number, scales it and appends the prefix and the value's own type. The single
 * DecimalFormat is shared state: every addRange and matching format call applies a new pattern to
 * it.
 */
package com.soldarix.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ValueFormat {
    private double mMin = Double.MAX_VALUE;
    private double mMax = Double.MIN_VALUE;
    private String mMinMsg;
    private String mMaxMsg;

    private final ArrayList<ValueFormatData> mFormatList = new ArrayList<>();
    private final DecimalFormat mDecimalFormat = new DecimalFormat();

    /**
     * Each factor multiplies a base-unit number into its prefixed unit, e.g. MILI turns 0.0025
     * into 2.5 "m", and KILO turns 2500 into 2.5 "k".
     */
    public enum Factor {
        NONE(1,""),
        MILI(1e3, "m"),
        MICRO(1e6, "\u00B5"),
        NANO(1e9,"n"),
        PICO(1e12,"p"),
        KILO(1e-3,"k"),
        MEGA(1e-6,"M"),
        GIGA(1e-9,"G"),
        TERA(1e-12,"T");

        private final double mFactor;
        private final String mUnit;

        Factor(double factor, String unit) {
            mFactor = factor;
            mUnit = unit;
        }

        public String getUnit() { return mUnit; }
        public double getValue() {
            return mFactor;
        }
    };

    public ValueFormat() {
        // Rounding down truncates toward zero, e.g. 1.239 with pattern "0.00" prints 1.23, not
        // 1.24.
        mDecimalFormat.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * Start and end are given in the prefixed unit and stored in base units. For example,
     * addRange(1, 999, MILI, "0") stores 0.001..0.999, sets mMinMsg to "< 1 m" and mMaxMsg to ">
     * 999 m". A range starting at 0 gives a min message without "<". Messages change only when a
     * new range widens the bounds. Returns this so calls can be chained.
     */
    public ValueFormat addRange(double start, double end, Factor factor, String pattern) {
        ValueFormatData data = new ValueFormatData(start, end, factor, pattern);

        mFormatList.add(data);

        if (data.getStart() < mMin) {
            mDecimalFormat.applyPattern(data.getPattern());
            mMin = data.getStart();
            if (data.getStart() == 0) {
                mMinMsg = mDecimalFormat.format(mMin * data.getFactor().getValue()) + " " + data.getFactor().getUnit();
            } else {
                mMinMsg = "< " + mDecimalFormat.format(mMin * data.getFactor().getValue()) + " " + data.getFactor().getUnit();
            }
        }

        if (data.getEnd() > mMax) {
            mDecimalFormat.applyPattern(data.getPattern());
            mMax = data.getEnd();
            mMaxMsg = "> " + mDecimalFormat.format(mMax * data.getFactor().getValue()) + " " + data.getFactor().getUnit();
        }

        return this;
    }

    /**
     * Because the messages end in the prefix, appending the type completes the unit, e.g. "< 1 m"
     * + "V" gives "< 1 mV".
     */
    public String format(Value value) {
        String result = value.toString();
        BigDecimal number = null;

        if (isSmaller((Number) value.getValue())) {
            return  mMinMsg + value.getType();
        }

        if (isBigger((Number) value.getValue())) {
            return  mMaxMsg + value.getType();
        }

        // The ranges are tested in insertion order, so when ranges overlap the earliest one wins.
        for (ValueFormatData data : mFormatList) {
            if (data.isInRange((Number) value.getValue())) {
                // Only Integer, Long, Float and Double are converted. Any other Number type leaves
                // number null, so the loop goes on and the method returns value.toString().
                if (value.getValue() instanceof Integer) {
                    number = new BigDecimal( "" + ((Integer) value.getValue()).intValue() );
                } else if (value.getValue() instanceof Long) {
                    number = new BigDecimal( "" + ((Long) value.getValue()).longValue() );
                } else if (value.getValue() instanceof Float) {
                    number = new BigDecimal( "" + ((Float) value.getValue()).floatValue() );
                } else if (value.getValue() instanceof Double) {
                    number = new BigDecimal( "" + ((Double) value.getValue()).doubleValue() );
                }

                if (number != null) {
                    // Both operands are built from decimal strings, so the product is exact in
                    // decimal. For example, 0.0025 times 1000.0 gives 2.5 rather than a binary
                    // product slightly off, which the DOWN rounding could otherwise cut to a lower
                    // digit.
                    BigDecimal factor = new BigDecimal("" + data.getFactor().getValue());
                    mDecimalFormat.applyPattern(data.getPattern());
                    return mDecimalFormat.format(number.multiply(factor).doubleValue()) + " " + data.getFactor().getUnit() + value.getType();
                }
            }
        }
        return result;
    }

    /**
     * Compares against mMin, which is in base units. Number types other than the four handled are
     * never treated as out of range.
     */
    private boolean isSmaller(Number value) {
        if (value instanceof Integer) {
            return (value.intValue() < mMin);
        } else if (value instanceof Long) {
            return (value.longValue() < mMin);
        } else if (value instanceof Float) {
            return (value.floatValue() < mMin);
        } else if (value instanceof Double) {
            return (value.doubleValue() < mMin);
        }
        return false;
    }

    private boolean isBigger(Number value) {
        if (value instanceof Integer) {
            return (value.intValue() > mMax);
        } else if (value instanceof Long) {
            return (value.longValue() > mMax);
        } else if (value instanceof Float) {
            return (value.floatValue() > mMax);
        } else if (value instanceof Double) {
            return (value.doubleValue() > mMax);
        }
        return false;
    }
}
