/*
 * Bridges an item click in the objects dialog's list to one Controller method, keeping a list
 * view, a label and three buttons from construction. Unlike ObjectsDialogClickListener it holds no
 * List or adapter; the clicked row is identified only by the parent, view, position and id that
 * Android passes in, which are sent after the five stored views.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Forwards item clicks to the Controller's createObjectsDialog handler.
 */
public final class ObjectsDialogItemClickListener implements AdapterView.OnItemClickListener {

    private final Controller controller;
    private final ListView   listView;
    private final TextView   label;
    private final Button     firstButton;
    private final Button     secondButton;
    private final Button     thirdButton;

    public ObjectsDialogItemClickListener(
            Controller controller,
            ListView listView,
            TextView label,
            Button firstButton,
            Button secondButton,
            Button thirdButton) {
        this.controller = controller;
        this.listView = listView;
        this.label = label;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        controller._lambda$createObjectsDialog$29$com_soldarix_bluelogg_devices_MTD20KWR_Controller(listView, label, firstButton, secondButton, thirdButton, parent, view, position, id);
    }
}
