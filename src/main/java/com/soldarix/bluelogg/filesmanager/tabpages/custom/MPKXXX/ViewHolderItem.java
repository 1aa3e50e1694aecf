/*
 * Holds the five text views of one measurement row, looked up once when the holder is created, and
 * lets the adapter hide the compensated-resistance and temperature columns. The adapter calls
 * setDeviceId right after creation, and binding then only sets text.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXXX;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderItem extends RecyclerView.ViewHolder {
    // MARK - Variables
    //
    public TextView ui_txv_elapsed, ui_txv_ohm, ui_txv_ohm_comp, ui_txv_amp, ui_txv_temp;

    // MARK - Init
    //
    public ViewHolderItem(View view) {
        super(view);

        View wrappedView = new WeakReference<>(view).get();

        // Ids are searched inside this row's own inflated view.
        ui_txv_elapsed = wrappedView.findViewById(R.id.ui_txv_elapsed);
        ui_txv_ohm = wrappedView.findViewById(R.id.ui_txv_ohm);
        ui_txv_ohm_comp = wrappedView.findViewById(R.id.ui_txv_ohm_comp);
        ui_txv_amp = wrappedView.findViewById(R.id.ui_txv_amp);
        ui_txv_temp = wrappedView.findViewById(R.id.ui_txv_temp);
    }

    // MARK - Methods
    //
    public void setDeviceId(int deviceId) {
        // Only id 257 keeps these two columns; any other id sets them to GONE, matching the labels
        // the header hides for the same id, while the adapter still sets their text.
        ui_txv_ohm_comp.setVisibility(deviceId == 257 ? View.VISIBLE : View.GONE);
        ui_txv_temp.setVisibility(deviceId == 257 ? View.VISIBLE : View.GONE);
    }
}
