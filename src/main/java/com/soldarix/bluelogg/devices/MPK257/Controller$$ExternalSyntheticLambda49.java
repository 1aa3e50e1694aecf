package com.soldarix.bluelogg.devices.MPK257;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click listener that holds the values given when the number dialog was set up. On click it passes
 * them, in f$1 to f$9 order, plus the clicked view to Controller's
 * _lambda$uiDialogPickNumber$53$com_soldarix_bluelogg_devices_MPK257_Controller.
 */
public final class Controller$$ExternalSyntheticLambda49 implements View.OnClickListener {
    public final Controller f$0;
    public final EditText f$1;
    public final String f$2;
    public final int f$3;
    public final int f$4;
    public final int f$5;
    public final TextView f$6;
    public final InputMethodManager f$7;
    public final Dialog f$8;
    public final TextView f$9;

    public Controller$$ExternalSyntheticLambda49(Controller controller, EditText editText, String str, int i, int i2, int i3, TextView textView, InputMethodManager inputMethodManager, Dialog dialog, TextView textView2) {
        this.f$0 = controller;
        this.f$1 = editText;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = i3;
        this.f$6 = textView;
        this.f$7 = inputMethodManager;
        this.f$8 = dialog;
        this.f$9 = textView2;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$uiDialogPickNumber$53$com_soldarix_bluelogg_devices_MPK257_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
