/*
 * Fills a ListView with ReportItem rows, recycling row views through a ViewHolder. setItens keeps
 * the caller's list itself and refreshes the view. The checkbox mode controls whether the check
 * icons show, and leaving it clears every item's selection flag. Directories show their child
 * count in the size column, and files show their formatted size.
 */
package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.soldarix.bluelogg.R;

import java.util.List;

/**
 * Adapter that lists report files and folders.
 */
public class ReportItemAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * The caller's own list; clear() empties that same list.
     */
    private List<ReportItem> mReportItemList;

    private boolean mShowCheckBox = false;

    public ReportItemAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setItens(List<ReportItem> itens) {
        mReportItemList = itens;
        notifyDataSetChanged();
    }

    public boolean isCheckBoxVisible() {
        return mShowCheckBox;
    }

    /**
     * Ignored until a list is set; turning the mode off unselects all items before redrawing.
     */
    public void setShowCheckBox(boolean check) {
        if (mReportItemList == null)
            return;
        this.mShowCheckBox = check;
        if (!check) {
            for (int i = 0; i < mReportItemList.size(); i++) {
                mReportItemList.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the view.
     */
    public void clear() {
        if (mReportItemList != null)
            mReportItemList.clear();
    }

    @Override
    public int getCount() {
        return mReportItemList != null ? mReportItemList.size() : 0;
    }

    @Override
    public ReportItem getItem(int position) {
        return mReportItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // A new row is inflated only when there is no recycled view; otherwise its ViewHolder is
        // read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.list_item_report, parent, false);
            holder.ui_imw_check = view.findViewById(R.id.ui_imw_check);
            holder.ui_imw_icon = view.findViewById(R.id.ui_imw_icon);
            holder.ui_txw_name = view.findViewById(R.id.ui_txw_name);
            holder.ui_txw_date = view.findViewById(R.id.ui_txw_date);
            holder.ui_txw_size = view.findViewById(R.id.ui_txw_size);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ui_imw_check.setVisibility(mShowCheckBox ? View.VISIBLE : View.GONE);

        ReportItem reportItem = mReportItemList.get(position);

        // For a folder, the size column holds the number of entries listFiles returns; for
        // example, a folder with 3 reports shows "3".
        if (reportItem.getFile().isDirectory()) {
            holder.ui_imw_icon.setImageDrawable(ResourcesCompat.getDrawable(
                    mLayoutInflater.getContext().getResources(), R.drawable.ic_folder, null));
            holder.ui_txw_size.setText("" + reportItem.getFile().listFiles().length);
        } else {
            holder.ui_imw_icon.setImageDrawable(ResourcesCompat.getDrawable(
                    mLayoutInflater.getContext().getResources(), R.drawable.ic_file, null));
            holder.ui_txw_size.setText(reportItem.getSize());
        }

        holder.ui_txw_name.setText(reportItem.getFile().getName());
        holder.ui_txw_date.setText(reportItem.getDate());
        return view;
    }

    static class ViewHolder {
        ImageView ui_imw_check;
        ImageView ui_imw_icon;
        TextView ui_txw_name;
        TextView ui_txw_date;
        TextView ui_txw_size;
    }
}
