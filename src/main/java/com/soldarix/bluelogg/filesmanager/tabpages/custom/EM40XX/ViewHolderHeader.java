/*
 * Holds the views of one header row in the list: the object name, longitude, latitude, altitude
 * and accuracy readouts, and picture and GPS buttons. They are looked up once in the constructor
 * and exposed as public fields for binding code to set directly. setMarginTop moves the row's
 * group container down by an amount in dp.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderHeader extends RecyclerView.ViewHolder {
    private final Context mContext;
    /**
     * Group container kept private; it is only changed through setMarginTop.
     */
    private final ConstraintLayout ui_cyt_group;
    public TextView ui_txv_object_name, ui_txv_longitude, ui_txv_latitude, ui_txv_altitude, ui_txv_accuracy;
    public ImageButton ui_ibtn_picture, ui_ibtn_gps;

    public ViewHolderHeader(@NonNull View itemView) {
        super(itemView);
        this.mContext = itemView.getContext();
        // get() returns itemView here because the constructor parameter still holds it, so every
        // lookup below runs on the row's own view.
        View viewRef = new WeakReference<>(itemView).get();
        ui_cyt_group = viewRef.findViewById(R.id.ui_cyt_group);
        ui_txv_object_name = viewRef.findViewById(R.id.ui_txv_object_name);
        ui_txv_longitude = viewRef.findViewById(R.id.ui_txv_longitude);
        ui_txv_latitude = viewRef.findViewById(R.id.ui_txv_latitude);
        ui_txv_altitude = viewRef.findViewById(R.id.ui_txv_altitude);
        ui_txv_accuracy = viewRef.findViewById(R.id.ui_txv_accuracy);
        ui_ibtn_picture = viewRef.findViewById(R.id.ui_ibtn_picture);
        ui_ibtn_gps = viewRef.findViewById(R.id.ui_ibtn_gps);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 10 dp at density 3.0 gives 30 px, with
     * fractions cut by the int cast. It sets left, right and bottom margins to 0, and the cast
     * needs the container's parent to supply MarginLayoutParams. Setting the params again makes
     * the change take effect.
     */
    public void setMarginTop(final int marginTop) {
        if (mContext != null) {
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTop, mContext.getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ui_cyt_group.getLayoutParams();
            layoutParams.setMargins(0, px, 0, 0);
            ui_cyt_group.setLayoutParams(layoutParams);
        }
    }

}
