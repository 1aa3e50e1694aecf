/*
 * Holds the views of a measurement row: test number, date, the two resistance values with their
 * labels, capacitance, inductance and the record button. They are looked up once in the
 * constructor so that ItemAdapter can fill them on each bind.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;

public class ViewHolderItem extends RecyclerView.ViewHolder {
	public ImageButton ui_ibtn_record;
	public TextView ui_txv_test_num;
	public TextView ui_txv_date;
	/**
	 * ItemAdapter sets this label's text on every bind, based on the TestData impedance flag.
	 */
	public TextView ui_lbl_impedance;
	public TextView ui_txv_impedance;
	public TextView ui_lbl_ohm;
	public TextView ui_txv_ohm;
	public TextView ui_txv_capacitance;
	public TextView ui_txv_inductance;

	public ViewHolderItem(View view) {
		super(view);
		WeakReference<View> viewWeakReference = new WeakReference<>(view);
		View item = viewWeakReference.get();
		ui_ibtn_record = item.findViewById(R.id.ui_ibtn_record);
		ui_txv_test_num = item.findViewById(R.id.ui_txv_test_num);
		ui_txv_date = item.findViewById(R.id.ui_txv_date);
		ui_lbl_impedance = item.findViewById(R.id.ui_lbl_impedance);
		ui_txv_impedance = item.findViewById(R.id.ui_txv_impedance);
		ui_lbl_ohm = item.findViewById(R.id.ui_lbl_ohm);
		ui_txv_ohm = item.findViewById(R.id.ui_txv_ohm);
		ui_txv_capacitance = item.findViewById(R.id.ui_txv_capacitance);
		ui_txv_inductance = item.findViewById(R.id.ui_txv_inductance);
	}
}
