/*
 * Bridges an item click in the saved-files list to one Controller method, keeping a
 * ListSitesDetails from the TM25R package and three buttons captured at construction. Each click
 * passes those four values first and then parent, view, position and id exactly as Android
 * delivers them.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.soldarix.bluelogg.devices.TM25R.ListSitesDetails;

/**
 * Forwards item clicks to the Controller's setTabSavedFilesFunctions handler.
 */
public final class SavedFilesItemClickListener implements AdapterView.OnItemClickListener {

    private final Controller controller;
    /**
     * Stored by reference, so the controller receives whatever state this object holds at click
     * time.
     */
    private final ListSitesDetails details;
    private final Button firstButton;
    private final Button secondButton;
    private final Button thirdButton;

    public SavedFilesItemClickListener(
            Controller controller,
            ListSitesDetails details,
            Button firstButton,
            Button secondButton,
            Button thirdButton) {
        this.controller = controller;
        this.details = details;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        controller._lambda$setTabSavedFilesFunctions$8$com_soldarix_bluelogg_devices_MTD20KWR_Controller(details, firstButton, secondButton, thirdButton, parent, view, position, id);
    }
}
