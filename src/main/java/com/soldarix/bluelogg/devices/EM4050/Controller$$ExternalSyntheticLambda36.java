/*
 * Item-click listener holding a Controller, a TableBaseAdapter, a Button, a ListView and two more
 * buttons. Each click forwards them in that order, one button before the list view, followed by
 * the adapter view, clicked view, position and row id, to one Controller method. Nothing else
 * happens here, so the parameter order is the only thing to keep in step.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public final /* synthetic */ class Controller$$ExternalSyntheticLambda36 implements AdapterView.OnItemClickListener {
    public final /* synthetic */ Controller f$0;
    public final /* synthetic */ TableBaseAdapter f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ ListView f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ Button f$5;

    public /* synthetic */ Controller$$ExternalSyntheticLambda36(Controller controller, TableBaseAdapter tableBaseAdapter, Button button, ListView listView, Button button2, Button button3) {
        this.f$0 = controller;
        this.f$1 = tableBaseAdapter;
        this.f$2 = button;
        this.f$3 = listView;
        this.f$4 = button2;
        this.f$5 = button3;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.f$0._lambda$createObjectTestDetailsDialog$69$com_soldarix_bluelogg_devices_EM4050_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, adapterView, view, i, j);
    }
}
