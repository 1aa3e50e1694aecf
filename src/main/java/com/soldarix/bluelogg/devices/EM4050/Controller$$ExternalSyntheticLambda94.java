/*
 * Click listener that stores a Controller, a Spinner, a String, a String array, seven text views
 * and a Dialog given at construction. On every click it hands the eleven stored values after the
 * controller, plus the clicked view, twelve arguments in all, to a single Controller method, in
 * field order. It reads and changes nothing itself. The string and array come after the spinner,
 * and the order must keep matching that method's parameter list.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public final /* synthetic */ class Controller$$ExternalSyntheticLambda94 implements View.OnClickListener {
    public final /* synthetic */ Controller f$0;
    public final /* synthetic */ Spinner f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ TextView f$8;
    public final /* synthetic */ TextView f$9;
    public final /* synthetic */ TextView f$10;
    public final /* synthetic */ Dialog f$11;

    public /* synthetic */ Controller$$ExternalSyntheticLambda94(Controller controller, Spinner spinner, String str, String[] strArr, TextView textView, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, Dialog dialog) {
        this.f$0 = controller;
        this.f$1 = spinner;
        this.f$2 = str;
        this.f$3 = strArr;
        this.f$4 = textView;
        this.f$5 = textView2;
        this.f$6 = textView3;
        this.f$7 = textView4;
        this.f$8 = textView5;
        this.f$9 = textView6;
        this.f$10 = textView7;
        this.f$11 = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$updateTestsiteDetails$63$com_soldarix_bluelogg_devices_EM4050_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, view);
    }
}
