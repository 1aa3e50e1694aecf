/*
 * Holds the views of one measurement row: a record button, mode, test number and date, a
 * resistance reading with its frequency, a distance, and a label and value for each of the 270,
 * 570, 870, 1170 and 1470 Hz readings. Every view is looked up once in the constructor and exposed
 * as a public field, so the adapter can fill a recycled row without calling findViewById again.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderItem extends RecyclerView.ViewHolder{
    public ImageButton ui_ibtn_record;
    public TextView ui_txv_mode,ui_txv_test_number,ui_txv_date;
    /**
     * Label and value for the main resistance reading, with ui_txv_hz beside it for its frequency.
     */
    public TextView ui_lbl_ohm,ui_txv_ohm,ui_txv_hz;
    /**
     * Label and value for the distance reading.
     */
    public TextView ui_lbl_distance,ui_txv_distance;
    /**
     * From here each frequency has its own label view and value view, looked up from matching ids
     * below.
     */
    public TextView ui_lbl_ohm_270hz,ui_txv_ohm_270hz;
    public TextView ui_lbl_ohm_570hz,ui_txv_ohm_570hz;
    public TextView ui_lbl_ohm_870hz,ui_txv_ohm_870hz;
    public TextView ui_lbl_ohm_1170hz,ui_txv_ohm_1170hz;
    public TextView ui_lbl_ohm_1470hz,ui_txv_ohm_1470hz;

    public ViewHolderItem(@NonNull View itemView) {
        super(itemView);
        // As in the header holder, get() returns itemView because the parameter still holds it, so
        // the lookups run on the row view.
        View viewRef = new WeakReference<>(itemView).get();
        this.ui_ibtn_record = viewRef.findViewById(R.id.ui_ibtn_record);
        this.ui_txv_mode = viewRef.findViewById(R.id.ui_txv_mode);
        this.ui_txv_test_number = viewRef.findViewById(R.id.ui_txv_test_number);
        this.ui_txv_date = viewRef.findViewById(R.id.ui_txv_date);
        this.ui_lbl_ohm = viewRef.findViewById(R.id.ui_lbl_ohm);
        this.ui_txv_ohm = viewRef.findViewById(R.id.ui_txv_ohm);
        this.ui_txv_hz = viewRef.findViewById(R.id.ui_txv_hz);
        this.ui_lbl_distance = viewRef.findViewById(R.id.ui_lbl_distance);
        this.ui_txv_distance = viewRef.findViewById(R.id.ui_txv_distance);
        this.ui_lbl_ohm_270hz = viewRef.findViewById(R.id.ui_lbl_ohm_270hz);
        this.ui_txv_ohm_270hz = viewRef.findViewById(R.id.ui_txv_ohm_270hz);
        this.ui_lbl_ohm_570hz = viewRef.findViewById(R.id.ui_lbl_ohm_570hz);
        this.ui_txv_ohm_570hz = viewRef.findViewById(R.id.ui_txv_ohm_570hz);
        this.ui_lbl_ohm_870hz = viewRef.findViewById(R.id.ui_lbl_ohm_870hz);
        this.ui_txv_ohm_870hz = viewRef.findViewById(R.id.ui_txv_ohm_870hz);
        this.ui_lbl_ohm_1170hz = viewRef.findViewById(R.id.ui_lbl_ohm_1170hz);
        this.ui_txv_ohm_1170hz = viewRef.findViewById(R.id.ui_txv_ohm_1170hz);
        this.ui_lbl_ohm_1470hz = viewRef.findViewById(R.id.ui_lbl_ohm_1470hz);
        this.ui_txv_ohm_1470hz = viewRef.findViewById(R.id.ui_txv_ohm_1470hz);
    }

    public void setMode(final int mode) {

    }
}
