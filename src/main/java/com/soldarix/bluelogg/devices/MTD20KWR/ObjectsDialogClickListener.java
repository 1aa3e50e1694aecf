/*
 * Bridges a plain view click to one Controller method used by the objects dialog. The constructor
 * captures the controller, a raw List, a list view with its ArrayAdapter, a label and three
 * buttons; each click passes the seven non-controller values unchanged and then the clicked view.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public final class ObjectsDialogClickListener implements View.OnClickListener {

    private final Controller            controller;
    /**
     * The list and the adapter are raw types stored by reference, so items added or removed
     * elsewhere before a click are what the controller receives.
     */
    private final List                  list;
    private final ListView              listView;
    private final ArrayAdapter          arrayAdapter;
    private final TextView              label;
    private final Button                firstButton;
    private final Button                secondButton;
    private final Button                thirdButton;

    public ObjectsDialogClickListener(
            Controller controller,
            List list,
            ListView listView,
            ArrayAdapter arrayAdapter,
            TextView label,
            Button firstButton,
            Button secondButton,
            Button thirdButton) {
        this.controller = controller;
        this.list = list;
        this.listView = listView;
        this.arrayAdapter = arrayAdapter;
        this.label = label;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public void onClick(View view) {
        controller._lambda$createObjectsDialog$33$com_soldarix_bluelogg_devices_MTD20KWR_Controller(list, listView, arrayAdapter, label, firstButton, secondButton, thirdButton, view);
    }
}
