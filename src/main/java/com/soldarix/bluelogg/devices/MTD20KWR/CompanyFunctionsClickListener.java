/*
 * Lets a view click reach one Controller method: the constructor captures a controller, seven text
 * views and a dialog, and each onClick call hands all eight non-controller values back unchanged,
 * followed by the clicked view. Nothing is read or changed here, so any work on the labels or the
 * dialog happens in the controller.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Forwards clicks to the Controller's setTabCompanyFunctions handler.
 */
public final class CompanyFunctionsClickListener implements View.OnClickListener {

    /**
     * Each field holds a reference, not a copy, so text set on these views elsewhere before a
     * click is what the controller receives.
     */
    private final Controller   controller;
    private final TextView     label1;
    private final TextView     label2;
    private final TextView     label3;
    private final TextView     label4;
    private final TextView     label5;
    private final TextView     label6;
    private final TextView     label7;
    private final Dialog       dialog;

    public CompanyFunctionsClickListener(
            Controller controller,
            TextView label1,
            TextView label2,
            TextView label3,
            TextView label4,
            TextView label5,
            TextView label6,
            TextView label7,
            Dialog dialog) {
        this.controller = controller;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The clicked view goes last, after the captured values in constructor order.
        controller._lambda$setTabCompanyFunctions$27$com_soldarix_bluelogg_devices_MTD20KWR_Controller(label1, label2, label3, label4, label5, label6, label7, dialog, view);
    }
}
