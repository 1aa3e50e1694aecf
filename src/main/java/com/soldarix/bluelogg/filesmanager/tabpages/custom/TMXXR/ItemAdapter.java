/*
 * Shows a site's test report as one scrolling list in which each object header row is followed by
 * its measurement rows. The constructor flattens the objects returned by the database into
 * mContentList. getItemViewType picks the row kind from the class of the element, and
 * onCreateViewHolder and onBindViewHolder inflate and fill the matching holder. Header buttons and
 * item record buttons pass the database and the TestData filled during loading on to the shared
 * AdapterTMXXR.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.TM25R.Database;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterTMXXR;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.Objects;
import com.soldarix.modbus.TM25R.TestData;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final AdapterTMXXR mAdapterTMXXR;
	private final Database mDatabase;
	/**
	 * Filled by loadDataForReport in the constructor; its impedance flag picks the item labels,
	 * and it is passed to the picture and record callbacks.
	 */
	private final TestData mTestData;
	private final String mSiteId;
	/**
	 * Header most recently bound. Item rows look up their own header by position for the audio recording.
	 */
	private Objects mObj;

	private final int TYPE_HEADER = 0;
	private final int TYPE_ITEM = 1;

	/**
	 * Mixed list of Objects and Measurement elements; an index in this list is the adapter
	 * position.
	 */
	private final List<Object> mContentList = new ArrayList<>();

	public ItemAdapter(Database database, String siteId, AdapterTMXXR adapterTMXXR) {
		mAdapterTMXXR = adapterTMXXR;
		mDatabase = database;
		mSiteId = siteId;
		mTestData = new TestData();
		// Each object is followed by its measurements in the flat list
		for (Objects objects : mDatabase.loadDataForReport(mSiteId, mTestData)) {
			// For object A with two measurements and object B with one, the list becomes [A, m1,
			// m2, B, m3].
			mContentList.add(objects);
			mContentList.addAll(objects.getMeasurements());
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == TYPE_HEADER) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header_fragment_ground_tester,
					parent, false);
			return new ViewHolderHeader(view);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_fragment_tmxxr, parent, false);
			return new ViewHolderItem(view);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The holder class and the element class must both match; if either does not, the row is
		// left unbound.
		if (holder instanceof ViewHolderHeader && mContentList.get(position) instanceof Objects) {
			ViewHolderHeader viewHolder = (ViewHolderHeader) holder;
			mObj = (Objects) mContentList.get(position);
			viewHolder.ui_txv_object_name.setText(mObj.getObjectName());
			viewHolder.ui_txv_longitude.setText(mObj.getLongitude());
			viewHolder.ui_txv_latitude.setText(mObj.getLatitude());
			viewHolder.ui_txv_altitude.setText(mObj.getAltitude());
			viewHolder.ui_txv_accuracy.setText(mObj.getAccuracy());

			String objectName = mObj.getObjectName();
			Objects groupItem = (Objects) mContentList.get(position);
			// Both header listeners are assigned again on every bind, so a recycled holder acts on
			// the header it now shows.
			viewHolder.ui_ibtn_picture.setOnClickListener(v -> mAdapterTMXXR.takePicture(mDatabase, mTestData,
					objectName));

			viewHolder.ui_ibtn_gps.setOnClickListener(v -> mAdapterTMXXR.getGPS(mDatabase, mTestData.getFile(),
					groupItem, viewHolder.ui_ibtn_gps, viewHolder.ui_txv_longitude, viewHolder.ui_txv_latitude,
					viewHolder.ui_txv_altitude, viewHolder.ui_txv_accuracy));

			// Every header after the first gets a 20 dp gap above it. The else branch resets the
			// margin because a recycled holder may carry that gap into position 0.
			if (position > 0) {
				viewHolder.setMarginTop(20);
			} else {
				viewHolder.setMarginTop(0);
			}
		} else if (holder instanceof ViewHolderItem && mContentList.get(position) instanceof Measurement) {
			ViewHolderItem viewHolder = (ViewHolderItem) holder;
			Measurement measurement = (Measurement) mContentList.get(position);
			viewHolder.ui_txv_test_num.setText(measurement.getTestNumber());
			viewHolder.ui_txv_date.setText(measurement.getDate());
			viewHolder.ui_txv_impedance.setText(measurement.getResistance());
			viewHolder.ui_txv_ohm.setText(measurement.getResistanceCompensated());
			viewHolder.ui_txv_capacitance.setText(measurement.getCapacitance());
			viewHolder.ui_txv_inductance.setText(measurement.getInductance());

			// In impedance mode the labels read "Z =" and "R ="; otherwise they read "R =" and "Rc
			// =".
			viewHolder.ui_lbl_impedance.setText(mTestData.isImpedance() ? "Z =" : "R =");
			viewHolder.ui_lbl_ohm.setText(!mTestData.isImpedance() ? "Rc =" : "R =");

			// No record listener is set when no header precedes this row.
			Objects owner = null;
			// Walks back from this row to the nearest Objects. In [A, m1, m2, B, m3], position 4
			// stops at 3 and uses B's name.
			for (int i = position; i >= 0 && owner == null; i--) {
				if (mContentList.get(i) instanceof Objects) {
					owner = (Objects) mContentList.get(i);
				}
			}
			if (owner != null) {
				String objectName = owner.getObjectName();
				viewHolder.ui_ibtn_record.setOnClickListener(v -> mAdapterTMXXR.recordAudio(mDatabase, mTestData,
						measurement.getAudio(), objectName, measurement.getTestNumber() + ""));
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Any element that is not an Objects is shown as a measurement row.
		if (mContentList.get(position) instanceof Objects) {
			return TYPE_HEADER;
		} else {
			return TYPE_ITEM;
		}
	}

	@Override
	public int getItemCount() {
		return mContentList.size();
	}
}
