/*
 * Click listener that holds a Controller, seven text views and a Dialog, all given at construction
 * and never changed. On every click it hands the seven text views, the dialog and the clicked
 * view, in field order, to a single Controller method, and does nothing else. The fields are
 * public and final, and the argument order here must keep matching that method's parameter list if
 * either side changes.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

public final /* synthetic */ class Controller$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ Controller f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ Dialog f$8;

    public /* synthetic */ Controller$$ExternalSyntheticLambda2(Controller controller, TextView textView, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, Dialog dialog) {
        this.f$0 = controller;
        this.f$1 = textView;
        this.f$2 = textView2;
        this.f$3 = textView3;
        this.f$4 = textView4;
        this.f$5 = textView5;
        this.f$6 = textView6;
        this.f$7 = textView7;
        this.f$8 = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$setTabCompanyFunctions$35$com_soldarix_bluelogg_devices_EM4050_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
