/*
 * Bridges a button click to one Controller method used when updating test-site details, carrying a
 * spinner, a string, a string array, seven text views and a dialog, all captured when the listener
 * is built. Each click passes these eleven values in constructor order, followed by the clicked
 * view.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public final class TestsiteDetailsClickListener implements View.OnClickListener {

    private final Controller   controller;
    private final Spinner      spinner;
    /**
     * Fixed at construction: a later change to the spinner's selection does not change this
     * string, while the spinner itself is also passed, so its selection at click time remains
     * reachable.
     */
    private final String       selectedValue;
    private final String[]     options;
    private final TextView     label1;
    private final TextView     label2;
    private final TextView     label3;
    private final TextView     label4;
    private final TextView     label5;
    private final TextView     label6;
    private final TextView     label7;
    private final Dialog       dialog;

    public TestsiteDetailsClickListener(
            Controller controller,
            Spinner spinner,
            String selectedValue,
            String[] options,
            TextView label1,
            TextView label2,
            TextView label3,
            TextView label4,
            TextView label5,
            TextView label6,
            TextView label7,
            Dialog dialog) {
        this.controller = controller;
        this.spinner = spinner;
        this.selectedValue = selectedValue;
        this.options = options;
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
        controller._lambda$updateTestsiteDetails$55$com_soldarix_bluelogg_devices_MTD20KWR_Controller(spinner, selectedValue, options, label1, label2, label3, label4, label5, label6, label7, dialog, view);
    }
}
