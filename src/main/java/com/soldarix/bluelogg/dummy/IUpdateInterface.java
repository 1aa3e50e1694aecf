/*
 * Single-method callback; implementers decide what updateUi refreshes.
 */
package com.soldarix.bluelogg.dummy;

public interface IUpdateInterface {
    void updateUi();
}
