/*
 * Contract for a number paired with a type label, set separately or together.
 */
package com.soldarix.base;

public interface IValue<N extends Number> {
    void setValue(N val);
    void setType(String phType);
    void set(N val, String type);
    N getValue();
    String getType();
}
