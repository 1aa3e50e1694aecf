/*
 * Captures two spinners and nine text views at construction and, on each click, hands them
 * together with the clicked view to a single Controller method, so all setup behaviour lives in
 * the controller. The listener itself keeps no state beyond these final references.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public final class PageTestSetupListener implements View.OnClickListener {
    private final Controller controller;
    private final Spinner spinner;
    private final Spinner spinner2;
    private final TextView textView1;
    private final TextView textView2;
    private final TextView textView3;
    private final TextView textView4;
    private final TextView textView5;
    private final TextView textView6;
    private final TextView textView7;
    private final TextView textView8;
    private final TextView textView9;

    /**
     * All references are stored as given and are never replaced.
     */
    public PageTestSetupListener(Controller controller, Spinner spinner, Spinner spinner2, TextView textView1, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, TextView textView8, TextView textView9) {

        this.controller = controller;
        this.spinner = spinner;
        this.spinner2 = spinner2;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
        this.textView8 = textView8;
        this.textView9 = textView9;
    }

    @Override
    public final void onClick(View view) {

        // The argument order must match that method's parameter list: both spinners, then text
        // views one to nine, then the clicked view.
        controller._lambda$pageTestSetup$24$com_soldarix_bluelogg_devices_HP60KV_Controller(spinner, spinner2, textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8, textView9, view);
    }
}
