/*
 * Holds a number and a type label, either of which may stay null until set.
 */
package com.soldarix.base;

public class Value<N extends Number> {
    private N mVal;
    private String mType;

    public Value() { }

    public Value(N val) {
        mVal = val;
    }

    public Value(N val, String type) {
        this(val);
        mType = type;
    }

    public void setValue(N val) { mVal = val; }
    public void setType(String type) { mType = type; }
    public void set(N val, String type) {
        setValue(val);
        setType(type);
    }
    public N getValue() { return  mVal; }
    public String getType() { return mType; }

    /**
     * The value is checked first, so a Value with neither part set prints "Value not set!".
     */
    public String toString() {
        if (mVal ==  null) {
            return "Value not set!";
        }
        if (mType == null) {
            return "Type not set!";
        }
        return mVal + " " + mType;
    }
}
