/*
 * Shows a reorderable list of test summaries, one row per TestSummary, with date and time,
 * category text, a category icon, subgroup, model and serial. Touching a row's handle image passes
 * that row's holder to the DragListener. onRowSelected and onRowClear switch a row to the light
 * app background and back to a remembered default colour. The adapter keeps the list it was given,
 * so getTestSummaryList exposes the same object whose order decides what is shown.
 */
package com.soldarix.bluelogg.filesmanager;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.util.List;

public class FilesOrderItemAdapter extends RecyclerView.Adapter<FilesOrderItemAdapter.ViewHolders> {

    /**
     * Held by reference, not copied; its index order is the display order.
     */
    private final List<TestSummary> mTestSummaryList;
    /**
     * Category names indexed by the summary's type number.
     */
    private final List<String> mCategoryList;
    private final DragListener dragListener;
    /**
     * Captured from the parent in onCreateViewHolder, so onBindViewHolder and onRowSelected depend
     * on a holder having been created first.
     */
    private Context mContext;
    /**
     * One colour shared by all rows and overwritten on every bind, so onRowClear restores whatever
     * the most recent bind found.
     */
    private int mDefaultBackgroundColor;

    public FilesOrderItemAdapter(List<TestSummary> testSummaryList, List<String> categoryList, DragListener dragListener) {
        this.mTestSummaryList = testSummaryList;
        this.mCategoryList = categoryList;
        this.dragListener = dragListener;
    }

    /**
     * Returns the constructor's list itself, so reordering it changes the adapter's data directly.
     */
    public List<TestSummary> getTestSummaryList() {
        return mTestSummaryList;
    }

    @Override
    public ViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_order_fragment_item, parent, false);
        return new ViewHolders(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolders holder, int position) {
        String dateTime = mTestSummaryList.get(position).getDateAsString() + " " + mTestSummaryList.get(position).getTimeAsString();
        holder.ui_txv_date_time.setText(dateTime);

        int testType = mTestSummaryList.get(position).getType();
        // Types at or beyond the end of the category list show "Unknown", e.g. type 7 with six
        // names.
        String testCategory = testType < mCategoryList.size() ? mCategoryList.get(testType) : "Unknown";
        holder.ui_txv_category.setText(testCategory);

        int idResources;
        // default sits above case 1 and falls into it, so type 0 or any unlisted type gets the
        // insulation tester icon.
        switch (testType) {
            default:
            case 1:
                idResources = R.drawable.ic_cat_insulation_tester;
                break;

            case 2:
                idResources = R.drawable.ic_cat_micro_ohmmeter;
                break;

            case 3:
                idResources = R.drawable.ic_cat_ground_tester;
                break;

            case 4:
                idResources = R.drawable.ic_cat_glove_tester;
                break;

            case 5:
                idResources = R.drawable.ic_cat_hipot;
                break;
        }

        holder.ui_imv_icon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), idResources, null));

        holder.ui_txv_subgroup.setText(mTestSummaryList.get(position).getSubgroup());
        holder.ui_txv_model.setText(mTestSummaryList.get(position).getModel());
        holder.ui_txv_serial.setText(mTestSummaryList.get(position).getSerial());

        // Set again on each bind, replacing the listener from the holder's previous use, so the
        // handle always drags this holder.
        holder.ui_imv_handler.setOnTouchListener((v, event) -> {
            // Only the press starts a drag; returning true consumes it, while other actions return
            // false and pass on.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                dragListener.requestDrag(holder);
                return true;
            }
            return false;
        });

        // Starts from the dark app background and takes the row's own colour instead when its
        // background is a plain ColorDrawable.
        mDefaultBackgroundColor = ResourcesCompat.getColor(mContext.getResources(), R.color.app_background_dark, null);
        Drawable background = holder.itemView.getBackground();

        if (background instanceof ColorDrawable)
            mDefaultBackgroundColor = ((ColorDrawable) background).getColor();
    }

    /**
     * Highlights a row with the light app background; it reads mContext, so onCreateViewHolder
     * must have run before.
     */
    public void onRowSelected(ViewHolders holder){
        holder.itemView.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.app_background_light, null));
    }

    public void onRowClear(ViewHolders holder){
        holder.itemView.setBackgroundColor(mDefaultBackgroundColor);
    }

    @Override
    public int getItemCount() {
        return mTestSummaryList.size();
    }



    /**
     * Looks up the row's views once at creation so each bind reuses them.
     */
    public static class ViewHolders extends RecyclerView.ViewHolder{
        public TextView ui_txv_date_time;
        public TextView ui_txv_category;
        public TextView ui_txv_subgroup;
        public TextView ui_txv_model;
        public TextView ui_txv_serial;
        private final ImageView ui_imv_icon;
        private final ImageView ui_imv_handler;

        public ViewHolders(View itemView) {
            super(itemView);

            ui_txv_date_time = itemView.findViewById(R.id.ui_txv_date_time);
            ui_txv_category = itemView.findViewById(R.id.ui_txv_category);
            ui_txv_subgroup = itemView.findViewById(R.id.ui_txv_subgroup);
            ui_txv_model = itemView.findViewById(R.id.ui_txv_model);
            ui_txv_serial = itemView.findViewById(R.id.ui_txv_serial);
            ui_imv_handler = itemView.findViewById(R.id.ui_imv_handler);
            ui_imv_icon = itemView.findViewById(R.id.ui_imv_icon);

        }

    }
}
