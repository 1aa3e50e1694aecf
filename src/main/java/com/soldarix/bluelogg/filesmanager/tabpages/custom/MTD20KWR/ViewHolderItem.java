/*
 * Holds the views of one test result row, found once when the holder is created. ItemAdapter
 * writes the mode, date, result and the optional rho, distance and depth values into them, and
 * sets the record button's listener.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderItem extends RecyclerView.ViewHolder {

    public ImageButton ui_ibtn_record;
    public TextView ui_txv_mode;
    public TextView ui_txv_date;
    public TextView ui_txv_ohm;
    /**
     * Each optional value has a label view and a value view, which ItemAdapter shows or hides
     * together.
     */
    public TextView ui_lbl_rho;
    public TextView ui_txv_rho;
    public TextView ui_lbl_distance;
    public TextView ui_txv_distance;
    public TextView ui_lbl_deep;
    public TextView ui_txv_deep;

    public ViewHolderItem(@NonNull final View view) {
        super(view);

        // The reference is read at once while the parameter still holds the view, so root is not
        // null.
        final WeakReference<View> viewWeakReference = new WeakReference<>(view);
        View root = viewWeakReference.get();
        ui_ibtn_record = root.findViewById(R.id.ui_ibtn_record);
        ui_txv_mode = root.findViewById(R.id.ui_txv_mode);
        ui_txv_date = root.findViewById(R.id.ui_txv_date);
        ui_txv_ohm = root.findViewById(R.id.ui_txv_ohm);
        ui_lbl_rho = root.findViewById(R.id.ui_lbl_rho);
        ui_txv_rho = root.findViewById(R.id.ui_txv_rho);
        ui_lbl_distance = root.findViewById(R.id.ui_lbl_distance);
        ui_txv_distance = root.findViewById(R.id.ui_txv_distance);
        ui_lbl_deep = root.findViewById(R.id.ui_lbl_deep);
        ui_txv_deep = root.findViewById(R.id.ui_txv_deep);
    }
}
