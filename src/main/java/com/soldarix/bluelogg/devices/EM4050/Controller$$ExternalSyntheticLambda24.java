/*
 * Click listener that captures a Controller, a List, a ListView, an ArrayAdapter, a TextView and
 * three buttons when built. On every click it passes the seven captured values and then the
 * clicked view to one Controller method, in field order. It holds no state of its own beyond these
 * final references. Any change to that method's parameters must be mirrored here and in the
 * constructor.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public final /* synthetic */ class Controller$$ExternalSyntheticLambda24 implements View.OnClickListener {
    public final /* synthetic */ Controller f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ ListView f$2;
    public final /* synthetic */ ArrayAdapter f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ Button f$5;
    public final /* synthetic */ Button f$6;
    public final /* synthetic */ Button f$7;

    public /* synthetic */ Controller$$ExternalSyntheticLambda24(Controller controller, List list, ListView listView, ArrayAdapter arrayAdapter, TextView textView, Button button, Button button2, Button button3) {
        this.f$0 = controller;
        this.f$1 = list;
        this.f$2 = listView;
        this.f$3 = arrayAdapter;
        this.f$4 = textView;
        this.f$5 = button;
        this.f$6 = button2;
        this.f$7 = button3;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$createObjectsDialog$41$com_soldarix_bluelogg_devices_EM4050_Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
