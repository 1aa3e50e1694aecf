/*
 * Holds the four text views of one measurement row, looked up once when the holder is created, so
 * binding only has to set text.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXX5R;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderItem extends RecyclerView.ViewHolder {
    // MARK - Variables
    //
    public TextView ui_txv_elapsed, ui_txv_ohm, ui_txv_amp, ui_txv_clamp;

    // MARK - Init
    //
    public ViewHolderItem(View view) {
        super(view);

        View wrappedView = new WeakReference<>(view).get();

        // Ids are searched inside this row's own inflated view.
        ui_txv_elapsed = wrappedView.findViewById(R.id.ui_txv_elapsed);
        ui_txv_ohm = wrappedView.findViewById(R.id.ui_txv_ohm);
        ui_txv_amp = wrappedView.findViewById(R.id.ui_txv_amp);
        ui_txv_clamp = wrappedView.findViewById(R.id.ui_txv_clamp);
    }
}
