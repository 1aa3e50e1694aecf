/*
 * Bridges a list-view item click to one Controller method, carrying a table adapter, a list view
 * and three buttons that are captured when the listener is built. On each click these go first, in
 * the order adapter, first button, list view, second button, third button, followed by the four
 * arguments Android supplies for the click.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

/**
 * Forwards item clicks to the Controller's createObjectTestDetailsDialog handler.
 */
public final class ObjectTestDetailsItemClickListener implements AdapterView.OnItemClickListener {

    private final Controller       controller;
    private final TableBaseAdapter adapter;
    private final Button           firstButton;
    private final ListView         listView;
    private final Button           secondButton;
    private final Button           thirdButton;

    public ObjectTestDetailsItemClickListener(
            Controller controller,
            TableBaseAdapter adapter,
            Button firstButton,
            ListView listView,
            Button secondButton,
            Button thirdButton) {
        this.controller = controller;
        this.adapter = adapter;
        this.firstButton = firstButton;
        this.listView = listView;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position and id are passed through as received, so their meaning depends on the adapter
        // behind the clicked list.
        controller._lambda$createObjectTestDetailsDialog$61$com_soldarix_bluelogg_devices_MTD20KWR_Controller(adapter, firstButton, listView, secondButton, thirdButton, parent, view, position, id);
    }
}
