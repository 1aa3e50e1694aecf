/*
 * Holds the views of a header row, looked up once when the holder is created. ItemAdapter fills
 * them and sets their listeners on each bind. setMarginTop changes the top margin of the row's
 * group container, which spaces the groups apart.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR;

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

    private final ConstraintLayout ui_cyt_group;
    public TextView ui_txv_object_name;
    public TextView ui_txv_longitude;
    public TextView ui_txv_latitude;
    public TextView ui_txv_altitude;
    public TextView ui_txv_accuracy;
    public ImageButton ui_ibtn_picture;
    public ImageButton ui_ibtn_gps;

    private final Context mContext;

    public ViewHolderHeader(@NonNull final View view) {
        super(view);

        mContext = view.getContext();

        // The weak reference is read at once while the view parameter still holds the view, so
        // root is not null here.
        final WeakReference<View> viewWeakReference = new WeakReference<>(view);

        View root = viewWeakReference.get();
        ui_cyt_group = root.findViewById(R.id.ui_cyt_group);
        ui_txv_object_name = root.findViewById(R.id.ui_txv_object_name);
        ui_txv_longitude = root.findViewById(R.id.ui_txv_longitude);
        ui_txv_latitude = root.findViewById(R.id.ui_txv_latitude);
        ui_txv_altitude = root.findViewById(R.id.ui_txv_altitude);
        ui_txv_accuracy = root.findViewById(R.id.ui_txv_accuracy);
        ui_ibtn_picture = root.findViewById(R.id.ui_ibtn_picture);
        ui_ibtn_gps = root.findViewById(R.id.ui_ibtn_gps);
    }

    /**
     * Converts the margin from dp to pixels using the screen density; for example, 20 dp at
     * density 2.0 gives 40 px, truncated by the int cast. Left, right and bottom margins are set
     * to 0. The container's layout params must be MarginLayoutParams, or the cast fails.
     */
    public void setMarginTop(final int margin) {
        if (mContext != null) {
            int margin_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, mContext.getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ui_cyt_group.getLayoutParams();
            params.setMargins(0, margin_dp, 0, 0);
            ui_cyt_group.setLayoutParams(params);
        }
    }
}
