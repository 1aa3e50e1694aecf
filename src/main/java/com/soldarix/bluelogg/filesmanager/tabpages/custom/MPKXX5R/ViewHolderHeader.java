/*
 * Holds the view references of one test header row, found once when the holder is created, and
 * lets the adapter set that row's top margin in dp.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXX5R;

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
    public TextView ui_txv_test_number, ui_txv_mode, ui_txv_bsg, ui_txv_timer, ui_txv_date;

    // MARK - Init
    //
    public ViewHolderHeader(View view)  {
        super(view);

        // Kept for converting dp to pixels in setMarginTop.
        mContext = view.getContext();
        View wrappedView = new WeakReference<>(view).get();

        ui_lyt_group = wrappedView.findViewById(R.id.ui_lyt_group);
        ui_txv_test_number = wrappedView.findViewById(R.id.ui_txv_test_number);
        ui_txv_mode = wrappedView.findViewById(R.id.ui_txv_mode);
        ui_txv_bsg = wrappedView.findViewById(R.id.ui_txv_bsg);
        ui_txv_timer = wrappedView.findViewById(R.id.ui_txv_timer);
        ui_txv_date = wrappedView.findViewById(R.id.ui_txv_date);
    }

    // MARK - Methods
    //
    public void setMarginTop(int top) {
        // Without a context the margin is left unchanged.
        if (mContext != null) {
            // Converts dp to pixels using the screen density; for example, 20 dp at density 2.0
            // gives 40 px, and the int cast drops any fraction.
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
