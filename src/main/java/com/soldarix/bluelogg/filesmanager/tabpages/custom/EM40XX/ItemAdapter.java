/*
 * Lists a site's objects and their measurements in one RecyclerView. The constructor reads from
 * the Database once and builds a flat list where each object name is followed by its test results.
 * getItemViewType turns name strings into header rows and everything else into item rows. Header
 * rows show the object's GPS data and pass picture and GPS requests to AdapterEM40XX. Item rows
 * show a measurement's fields and pass audio recording to it.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.EM40XX.Database;
import com.soldarix.bluelogg.devices.EM40XX.MeasureAndroid;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterEM40XX;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * These are view-type codes: getItemViewType returns them and onCreateViewHolder picks the
	 * layout from them, with any value other than TYPE_HEADER giving an item row.
	 */
	private final int TYPE_HEADER = 0;
	private final int TYPE_ITEM = 1;
	
	private final String mSiteId;
	
	private final Database mDatabase;
	
	private final AdapterEM40XX mAdapterEM40XX;

	/**
	 * Positions index this list directly. For example, object A with two results followed by
	 * object B gives [A, r1, r2, B], so B's header is at position 3.
	 */
	private final List<Object> mContentList = new ArrayList<>();

	public ItemAdapter(Database database, String siteId, AdapterEM40XX adapterEM40XX) {
		mAdapterEM40XX = adapterEM40XX;
		mDatabase = database;
		mSiteId = siteId;
		
		// Get the objects
		String[] objects = mDatabase.getObjectsFromFile(siteId);
		
		// Add the objects, each followed by its test results
		for (String object : objects) {
			mContentList.add(object);
			mContentList.addAll(mDatabase.getEM4058TestResultsFromFile(siteId, object));
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER)
			return new ViewHolderHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header_fragment_ground_tester, parent, false));
		else
			return new ViewHolderItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_fragment_em40xx, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Both the holder class and the list entry are checked; when they disagree the row is left
		// unbound.
		if (viewHolder instanceof ViewHolderHeader && mContentList.get(position) instanceof String) {
			ViewHolderHeader header = (ViewHolderHeader)viewHolder;

			String object = (String)mContentList.get(position);
			
			// Get the GPS data from file
			String[] gpsData = mDatabase.getGpsDataFromFile(object, mSiteId);
			
			header.ui_txv_object_name.setText(object);
			header.ui_txv_longitude.setText(gpsData[0]);
			header.ui_txv_latitude.setText(gpsData[1]);
			header.ui_txv_altitude.setText(gpsData[2]);
			header.ui_txv_accuracy.setText(gpsData[3]);
			// Listeners are set anew on every bind, so a recycled header always acts on the object
			// it now shows.
			header.ui_ibtn_picture.setOnClickListener(view -> mAdapterEM40XX.takePicture(mDatabase, object));
			header.ui_ibtn_gps.setOnClickListener(view -> mAdapterEM40XX.getGPS(mDatabase, object, header.ui_ibtn_gps, header.ui_txv_longitude, header.ui_txv_latitude, header.ui_txv_altitude, header.ui_txv_accuracy));
			
			// Only the very first row sits flush at the top. Later headers, such as B at position
			// 3 above, get a top margin of 20 to separate the groups.
			if (position > 0)
				header.setMarginTop(20);
			else
				header.setMarginTop(0);
		} else
			if (viewHolder instanceof ViewHolderItem && mContentList.get(position) instanceof MeasureAndroid) {
				ViewHolderItem item = (ViewHolderItem)viewHolder;
	
				MeasureAndroid measure = (MeasureAndroid)mContentList.get(position);

				item.ui_txv_mode.setText(measure.getTestType());
				item.ui_txv_test_number.setText(String.valueOf(measure.getTestNumber()));
				item.ui_txv_date.setText(measure.getTestDate());
				item.ui_txv_ohm.setText(measure.getResult());
				item.ui_txv_hz.setText(measure.getFrequency());
				item.ui_txv_distance.setText(measure.getDistance());
				item.ui_txv_ohm_270hz.setText(measure.getResult270Hz());
				item.ui_txv_ohm_570hz.setText(measure.getResult570Hz());
				item.ui_txv_ohm_870hz.setText(measure.getResult870Hz());
				item.ui_txv_ohm_1170hz.setText(measure.getResult1170Hz());
				item.ui_txv_ohm_1470hz.setText(measure.getResult1470Hz());

				// The label becomes "ρ =" when the result text ends in ".m", and "R =" otherwise.
				item.ui_lbl_ohm.setText(measure.getResult().endsWith(".m") ? "ρ =" : "R =");
				// The distance label and value are hidden together when the distance text is
				// empty.
				item.ui_lbl_distance.setVisibility(!measure.getDistance().isEmpty() ? View.VISIBLE : View.GONE);
				item.ui_txv_distance.setVisibility(!measure.getDistance().isEmpty() ? View.VISIBLE : View.GONE);
				// The five per-frequency labels and values appear only when the frequency text is
				// exactly "SCAN"; the comparison is case-sensitive.
				item.ui_lbl_ohm_270hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_lbl_ohm_570hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_lbl_ohm_870hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_lbl_ohm_1170hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_lbl_ohm_1470hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_txv_ohm_270hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_txv_ohm_570hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_txv_ohm_870hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_txv_ohm_1170hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_txv_ohm_1470hz.setVisibility(measure.getFrequency().equals("SCAN") ? View.VISIBLE : View.GONE);
				item.ui_ibtn_record.setOnClickListener(view -> mAdapterEM40XX.recordAudio(mDatabase, measure.getObjectName(), "" + measure.getTestNumber()));
			}
	}
	
    @Override
    public int getItemViewType(int position) {
        if (mContentList.get(position) instanceof String)
        	return TYPE_HEADER;
        return TYPE_ITEM;
    }

	@Override
	public int getItemCount() {
		return mContentList.size();
	}
}
