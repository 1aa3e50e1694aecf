/*
 * Callback reporting a dialog's result as an id plus an untyped object.
 */
package com.soldarix.bluelogg.extended;

public interface DialogsInterface {
    public void dialogsResponse(int dialogID, Object object);
}
