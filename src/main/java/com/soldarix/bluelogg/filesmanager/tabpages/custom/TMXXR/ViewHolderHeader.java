/*
 * Holds the views of an object header row so ItemAdapter can fill in the name and coordinates and
 * attach the picture and GPS listeners. It also lets the adapter set the group's top margin in dp.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderHeader extends RecyclerView.ViewHolder {
	/**
	 * Container whose top margin separates header groups; only setMarginTop changes it.
	 */
	private final ConstraintLayout ui_cyt_group;

	public TextView ui_txv_object_name;
	public TextView ui_txv_longitude;
	public TextView ui_txv_latitude;
	public TextView ui_txv_altitude;
	public TextView ui_txv_accuracy;
	public ImageButton ui_ibtn_picture;
	public ImageButton ui_ibtn_gps;

	/**
	 * Context of the row view, used to read the display metrics for the dp conversion.
	 */
	private final Context mContext;

	public ViewHolderHeader(View view) {
		super(view);
		mContext = view.getContext();
		WeakReference<View> viewWeakReference = new WeakReference<>(view);
		View item = viewWeakReference.get();
		ui_cyt_group = item.findViewById(R.id.ui_cyt_group);
		ui_txv_object_name = item.findViewById(R.id.ui_txv_object_name);
		ui_txv_longitude = item.findViewById(R.id.ui_txv_longitude);
		ui_txv_latitude = item.findViewById(R.id.ui_txv_latitude);
		ui_txv_altitude = item.findViewById(R.id.ui_txv_altitude);
		ui_txv_accuracy = item.findViewById(R.id.ui_txv_accuracy);
		ui_ibtn_picture = item.findViewById(R.id.ui_ibtn_picture);
		ui_ibtn_gps = item.findViewById(R.id.ui_ibtn_gps);
	}

	/**
	 * Converts the dp value to pixels using the display density and truncates the result; for
	 * example, 20 dp at density 2.0 gives 40 px. The container's layout params must be
	 * MarginLayoutParams, and setLayoutParams is called again so the new margin takes effect.
	 */
	public void setMarginTop(int px_wanted) {
		if (mContext != null) {
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					px_wanted, mContext.getResources().getDisplayMetrics());

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ui_cyt_group.getLayoutParams();
			params.setMargins(0, px, 0, 0);
			ui_cyt_group.setLayoutParams(params);
		}
	}
}
