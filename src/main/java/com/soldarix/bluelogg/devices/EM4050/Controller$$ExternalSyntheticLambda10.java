/*
 * Item-click listener built with a Controller, a ListSitesDetails and three buttons. On each click
 * it passes those five values, followed by the adapter view, clicked view, position and row id, to
 * one Controller method, in that order. It keeps no other state. A change to that method's
 * parameters must be matched here and in the constructor.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.soldarix.bluelogg.devices.TM25R.ListSitesDetails;

public final /* synthetic */ class Controller$$ExternalSyntheticLambda10 implements AdapterView.OnItemClickListener {
    public final /* synthetic */ Controller f$0;
    public final /* synthetic */ ListSitesDetails f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ Button f$3;
    public final /* synthetic */ Button f$4;

    public /* synthetic */ Controller$$ExternalSyntheticLambda10(Controller controller, ListSitesDetails listSitesDetails, Button button, Button button2, Button button3) {
        this.f$0 = controller;
        this.f$1 = listSitesDetails;
        this.f$2 = button;
        this.f$3 = button2;
        this.f$4 = button3;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.f$0._lambda$setTabSavedFilesFunctions$16$com_soldarix_bluelogg_devices_EM4050_Controller(this.f$1, this.f$2, this.f$3, this.f$4, adapterView, view, i, j);
    }
}
