/*
 * Item-click listener built with a Controller, a ListView, a TextView and three buttons. Each
 * click forwards the list view, text view and buttons, followed by the adapter view, clicked view,
 * position and row id, to one Controller method. Nothing is read or changed here. The argument
 * order has to track that method's parameters.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public final /* synthetic */ class Controller$$ExternalSyntheticLambda23 implements AdapterView.OnItemClickListener {
    public final /* synthetic */ Controller f$0;
    public final /* synthetic */ ListView f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ Button f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ Button f$5;

    public /* synthetic */ Controller$$ExternalSyntheticLambda23(Controller controller, ListView listView, TextView textView, Button button, Button button2, Button button3) {
        this.f$0 = controller;
        this.f$1 = listView;
        this.f$2 = textView;
        this.f$3 = button;
        this.f$4 = button2;
        this.f$5 = button3;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.f$0._lambda$createObjectsDialog$37$com_soldarix_bluelogg_devices_EM4050_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, adapterView, view, i, j);
    }
}
