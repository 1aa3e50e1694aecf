package com.soldarix.bluelogg.devices.MPK257;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Click listener for the signed-number pick. It holds the values given at setup, including the
 * Spinner in f$3, and on click passes them in field order with the clicked view to Controller's
 * _lambda$pickSignedNumber$55$com_soldarix_bluelogg_devices_MPK257_Controller.
 */
public final class Controller$$ExternalSyntheticLambda62 implements View.OnClickListener {
    public final Controller f$0;
    public final EditText f$1;
    public final String f$2;
    public final Spinner f$3;
    public final int f$4;
    public final int f$5;
    public final int f$6;
    public final TextView f$7;
    public final InputMethodManager f$8;
    public final Dialog f$9;
    public final TextView f$10;

    public Controller$$ExternalSyntheticLambda62(Controller controller, EditText editText, String str, Spinner spinner, int i, int i2, int i3, TextView textView, InputMethodManager inputMethodManager, Dialog dialog, TextView textView2) {
        this.f$0 = controller;
        this.f$1 = editText;
        this.f$2 = str;
        this.f$3 = spinner;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = i3;
        this.f$7 = textView;
        this.f$8 = inputMethodManager;
        this.f$9 = dialog;
        this.f$10 = textView2;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$pickSignedNumber$55$com_soldarix_bluelogg_devices_MPK257_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
