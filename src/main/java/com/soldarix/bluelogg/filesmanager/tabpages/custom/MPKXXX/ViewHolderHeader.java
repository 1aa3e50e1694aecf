/*
 * Holds the view references of one test header row, found once at creation, and changes that row
 * in two ways. setDeviceId shows or hides the temperature reference and metal values together with
 * the labels of the optional columns, and setMarginTop sets the row's top margin in dp. The
 * adapter calls setDeviceId once right after creating the holder and calls setMarginTop on every
 * bind.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXXX;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderHeader extends RecyclerView.ViewHolder {
    // MARK - Variables
    //
    private final Context mContext;
    public LinearLayout ui_lyt_group;
    public TextView ui_txv_test_number, ui_txv_date, ui_txv_temp_ref, ui_txv_metal, ui_lbl_temp_ref, ui_lbl_metal,  ui_lbl_ohm_comp, ui_lbl_temp;

    // MARK - Init
    //
    public ViewHolderHeader(View view)  {
        super(view);

        // Kept for converting dp to pixels in setMarginTop.
        mContext = view.getContext();
        View wrappedView = new WeakReference<>(view).get();

        ui_lyt_group = wrappedView.findViewById(R.id.ui_lyt_group);
        ui_txv_test_number = wrappedView.findViewById(R.id.ui_txv_test_number);
        ui_txv_date = wrappedView.findViewById(R.id.ui_txv_date);
        ui_txv_temp_ref = wrappedView.findViewById(R.id.ui_txv_temp_ref);
        ui_txv_metal = wrappedView.findViewById(R.id.ui_txv_metal);

        // These label views are looked up only so setDeviceId can toggle their visibility.
        ui_lbl_ohm_comp = wrappedView.findViewById(R.id.ui_lbl_ohm_comp);
        ui_lbl_temp = wrappedView.findViewById(R.id.ui_lbl_temp);
        ui_lbl_temp_ref = wrappedView.findViewById(R.id.ui_lbl_temp_ref);
        ui_lbl_metal = wrappedView.findViewById(R.id.ui_lbl_metal);
    }

    // MARK - Methods
    //
    public void setDeviceId(int deviceId){
        // Only id 257 shows these views; any other id, 0 included, sets them to GONE so they take
        // no space and the header lines up with item rows that hide the matching columns.
        ui_txv_temp_ref.setVisibility(deviceId == 257 ? View.VISIBLE : View.GONE);
        ui_txv_metal.setVisibility(deviceId == 257 ?  View.VISIBLE : View.GONE);

        ui_lbl_ohm_comp.setVisibility(deviceId == 257 ? View.VISIBLE : View.GONE);
        ui_lbl_temp.setVisibility(deviceId == 257 ? View.VISIBLE : View.GONE);
        ui_lbl_temp_ref.setVisibility(deviceId == 257 ? View.VISIBLE : View.GONE);
        ui_lbl_metal.setVisibility(deviceId == 257 ?  View.VISIBLE : View.GONE);
    }

    public void setMarginTop(int top) {
        // Without a context the margin is left unchanged.
        if (mContext != null) {
            // Converts dp to pixels using the screen density; for example, 20 dp at density 3.0
            // gives 60 px, and the int cast drops any fraction.
            int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, mContext.getResources().getDisplayMetrics());

            // The cast requires the group's layout params to be MarginLayoutParams; passing them
            // back through setLayoutParams makes the layout apply the new margin.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ui_lyt_group.getLayoutParams();
            // Left, right and bottom are reset to 0 as well, so a recycled holder never keeps an
            // earlier margin.
            layoutParams.setMargins(0, value, 0, 0);
            ui_lyt_group.setLayoutParams(layoutParams);
        }
    }
}
