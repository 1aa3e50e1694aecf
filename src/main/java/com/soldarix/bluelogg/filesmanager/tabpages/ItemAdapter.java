/*
 * Shows a simple table in a RecyclerView. Position 0 is a header row filled from the title array,
 * and every later position shows one string array from the data list. The number of titles sets
 * how many of the four column views are visible in every row, so each data array must hold at
 * least that many entries.
 */
package com.soldarix.bluelogg.filesmanager.tabpages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolders> {
	
	private final String[] mTitleArray;
	private final List<String[]> mDataList;

	public ItemAdapter(String[] titleArray, List<String[]> dataList) {
		mTitleArray = titleArray;
		mDataList = dataList;
	}

	public ViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolders(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_black,
                        parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolders holders, int position) {

		// Get the number of columns
		int columns = mTitleArray.length;

		// Initialize the columns list
		List<TextView> columnList = new ArrayList<>();
		// The four views are listed in column order so index i matches title i. At most four
		// titles have a view, and columns past the title count are hidden; for example, three
		// titles leave col_d GONE.
		columnList.add(holders.ui_txv_a);
		columnList.add(holders.ui_txv_b);
		columnList.add(holders.ui_txv_c);
		columnList.add(holders.ui_txv_d);

		// Define the columns visibility
		for (int i = 0; i < columnList.size(); i++)
			columnList.get(i).setVisibility(columns > i ? View.VISIBLE : View.GONE);

		// Fill the header
		if (position == 0)
			for (int i = 0; i < columns; i++)
				columnList.get(i).setText(mTitleArray[i]);

		// Fill the data
		else
			for (int i = 0; i < columns; i++)
				columnList.get(i).setText(mDataList.get(position - 1)[i]);
	}

	/**
	 * One extra item for the header row, so five data rows give six positions, and position 3
	 * shows data row 2.
	 */
	public int getItemCount() {
		return mDataList.size() + 1;
	}

	public static class ViewHolders extends RecyclerView.ViewHolder {
		
		// Declare the views
               public TextView ui_txv_a;
               public TextView ui_txv_b;
               public TextView ui_txv_c;
               public TextView ui_txv_d;

		// Constructor
		public ViewHolders(final View itemView) {
			super(itemView);

			// Define the views
               ui_txv_a = itemView.findViewById(R.id.col_a);
               ui_txv_b = itemView.findViewById(R.id.col_b);
               ui_txv_c = itemView.findViewById(R.id.col_c);
               ui_txv_d = itemView.findViewById(R.id.col_d);
		}
	}
}
