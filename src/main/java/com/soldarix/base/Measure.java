/*
 * Groups an elapsed count with the values sampled at that point, and prints them as a
 * comma-separated line.
 */
package com.soldarix.base;

public class Measure {
    private final int mElapsed;
    private final Value[] mValues;

    public Measure(int elapsed, Value... values) {
        mElapsed = elapsed;
        mValues = values;
    }

    public int getElapsed() {
        return mElapsed;
    }

    public Value[] getValues() {
        return mValues;
    }

    /**
     * Calling with no values gives an empty array and a size of 0; -1 appears only when null was
     * passed explicitly.
     */
    public int size() {
        return (mValues !=  null) ? mValues.length : -1;
    }

    /**
     * For example, elapsed 5 with values 3 V and 2 A prints "5, 3 V, 2 A".
     */
    public String toString() {
        String result;

        if (mValues !=  null) {
            result = "" + mElapsed;

            for (Value value : mValues) {
                result += ", " + value.toString();
            }
            return result;
        } else {
            return  "Value are null!";
        }
    }
}
