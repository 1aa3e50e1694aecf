/*
 * Shows and edits the summary part of a site report: site details, operator, company and comments.
 * The constructor has the database fill a TestData for the site. onViewCreated stores the root
 * view, fills each section and wires each edit button to a dialog. Each dialog prefills its
 * fields, and Save writes back through the database and then calls the same loader to refresh the
 * section. The loaders write into mView, so they only take effect after onViewCreated has set it.
 * Site and operator values live in mTestData, company values come from getCompany, and comments
 * are keyed by the TestData's file.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.TM25R.Database;
import com.soldarix.modbus.TM25R.TestData;

public class SummaryFragment extends Fragment {
	/**
	 * Root view set in onViewCreated; it is null until then, and setText does nothing while it is
	 * null.
	 */
	private View mView;
	private final Context mContext;
	private final TestData mTestData;
	private final Database mDatabase;

	public SummaryFragment(Context context, Database database, String siteId) {
		mContext = context;
		mDatabase = database;
		mTestData = new TestData();
		// The returned list is discarded; the call is made so that mTestData holds the site,
		// operator and file values read later.
		mDatabase.loadDataForReport(siteId, mTestData);
	}

	/**
	 * Used when the framework recreates the fragment. All fields are null, so onViewCreated
	 * returns early and the layout keeps its default text.
	 */
	public SummaryFragment() {
		mContext = null;
		mDatabase = null;
		mTestData = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.summary_fragment_ground_tester, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Guard for the no-argument constructor; nothing below can run without a database and a
		// TestData.
		if (mDatabase == null) return;
		// Must be set before the loaders run, since each of them writes into this view.
		mView = view;

		loadSiteData();
		view.findViewById(R.id.ui_ibtn_site_edit).setOnClickListener(v -> uiShowSiteDialog());

		loadOperatorData();
		view.findViewById(R.id.ui_ibtn_operator_edit).setOnClickListener(v -> uiShowOperatorDialog());

		loadCompanyData();
		view.findViewById(R.id.ui_ibtn_company_edit).setOnClickListener(v -> uiShowCompanyDialog());

		loadCommentsData();
		view.findViewById(R.id.ui_ibtn_comments_edit).setOnClickListener(v -> uiShowCommentsDialog());
	}

	private void loadCompanyData() {
		// Slots 0 to 6 are name, address, city, state, zip, phone and fax, the same order the
		// company dialog reads. A null array leaves the section unchanged.
		String[] company = mDatabase.getCompany();
		if (company != null) {
			setText(mView, company[0], R.id.ui_txv_company_name);
			setText(mView, company[1], R.id.ui_txv_company_address);
			setText(mView, company[2], R.id.ui_txv_company_city);
			setText(mView, company[3], R.id.ui_txv_company_state);
			setText(mView, company[4], R.id.ui_txv_company_zip);
			setText(mView, company[5], R.id.ui_txv_company_phone);
			setText(mView, company[6], R.id.ui_txv_company_fax);
		}
	}

	private void loadSiteData() {
		setText(mView, mTestData.getSiteName(), R.id.ui_txv_site_name);
		setText(mView, mTestData.getSiteContact(), R.id.ui_txv_site_contact);
		setText(mView, mTestData.getSiteAddress(), R.id.ui_txv_site_address);
		setText(mView, mTestData.getSiteCity(), R.id.ui_txv_site_city);
		setText(mView, mTestData.getSiteState(), R.id.ui_txv_site_state);
		setText(mView, mTestData.getSiteZipCode(), R.id.ui_txv_site_zip);
		setText(mView, mTestData.getSitePhone(), R.id.ui_txv_site_phone);
		setText(mView, mTestData.getSiteFax(), R.id.ui_txv_site_fax);
	}

	private void loadOperatorData() {
		setText(mView, mTestData.getOperatorName(), R.id.ui_txv_operator_name);
		setText(mView, mTestData.getOperatorExtension(), R.id.ui_txv_operator_phone);
		setText(mView, mTestData.getOperatorEmail(), R.id.ui_txv_operator_email);
	}

	private void loadCommentsData() {
		// Read from the database rather than from mTestData, so the text shown after a save is
		// what addComments stored.
		String comments = mDatabase.getComments(mTestData.getFile());
		setText(mView, comments, R.id.ui_txv_comments);
	}

	private void uiShowSiteDialog() {
		// Full-screen dialog: the window attributes below set both dimensions to MATCH_PARENT. The
		// title feature must be requested before setContentView.
		Dialog dialog = new Dialog(mContext, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_site);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);

		TextView lblRequired = dialog.findViewById(R.id.lbl_required);
		TextView siteName = dialog.findViewById(R.id.txt_site);
		TextView contact = dialog.findViewById(R.id.txt_site_contact);
		TextView address = dialog.findViewById(R.id.txt_site_address);
		TextView city = dialog.findViewById(R.id.txt_site_city);
		TextView state = dialog.findViewById(R.id.txt_site_state);
		TextView zip = dialog.findViewById(R.id.txt_site_zip);
		TextView phone = dialog.findViewById(R.id.txt_site_phone);
		TextView fax = dialog.findViewById(R.id.txt_site_fax);

		// The site name is shown disabled and dimmed, and Save below never writes it, so only the
		// other seven fields can change.
		lblRequired.setVisibility(View.GONE);
		siteName.setEnabled(false);
		siteName.setTextColor(0x66FFFFFF);
		siteName.setText(mTestData.getSiteName());
		contact.setText(mTestData.getSiteContact());
		address.setText(mTestData.getSiteAddress());
		city.setText(mTestData.getSiteCity());
		state.setText(mTestData.getSiteState());
		zip.setText(mTestData.getSiteZipCode());
		phone.setText(mTestData.getSitePhone());
		fax.setText(mTestData.getSiteFax());

		// Close and Cancel share one listener that dismisses the dialog and discards the edits.
		View.OnClickListener listener = v -> dialog.dismiss();
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_site_cancel).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_site_save).setOnClickListener(v -> {
			mTestData.setSiteContact(contact.getText().toString());
			mTestData.setSiteAddress(address.getText().toString());
			mTestData.setSiteCity(city.getText().toString());
			mTestData.setSiteState(state.getText().toString());
			mTestData.setSiteZipCode(zip.getText().toString());
			mTestData.setSitePhone(phone.getText().toString());
			mTestData.setSiteFax(fax.getText().toString());
			// Persists the whole TestData; loadSiteData then redisplays the values from mTestData,
			// not from the database.
			mDatabase.updateSiteInFile(mTestData);
			loadSiteData();
			dialog.dismiss();
		});

		dialog.show();
	}

	private void uiShowOperatorDialog() {
		// Uses the default dialog theme with a transparent window background, unlike the
		// full-screen site, company and comments dialogs.
		Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_operator_details);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);

		TextView operator = dialog.findViewById(R.id.txt_operator);
		TextView extension = dialog.findViewById(R.id.txt_extension);
		TextView email = dialog.findViewById(R.id.txt_email);

		operator.setText(mTestData.getOperatorName());
		extension.setText(mTestData.getOperatorExtension());
		email.setText(mTestData.getOperatorEmail());

		// The warning and the default button are hidden, and the delete button below is relabelled
		// and wired as Cancel.
		dialog.findViewById(R.id.ui_lbl_warning).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_operator_default).setVisibility(View.GONE);

		Button btnCancel = dialog.findViewById(R.id.btn_operator_delete);
		btnCancel.setText(R.string.cancel);
		dialog.findViewById(R.id.btn_operator_delete).setOnClickListener(v -> dialog.dismiss());

		dialog.findViewById(R.id.btn_operator_save).setOnClickListener(v -> {
			mTestData.setOperatorName(operator.getText().toString());
			mTestData.setOperatorExtension(extension.getText().toString());
			mTestData.setOperatorEmail(email.getText().toString());
			// Operator changes go through the same updateSiteInFile call as site changes, since
			// both are kept in mTestData.
			mDatabase.updateSiteInFile(mTestData);
			loadOperatorData();
			dialog.dismiss();
		});
		dialog.show();
	}

	private void uiShowCompanyDialog() {
		Dialog dialog = new Dialog(mContext, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_company);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		dialog.findViewById(R.id.ui_lyt_divider).setVisibility(View.GONE);

		TextView company = dialog.findViewById(R.id.txt_company);
		TextView address = dialog.findViewById(R.id.txt_address);
		TextView city = dialog.findViewById(R.id.txt_city);
		TextView state = dialog.findViewById(R.id.txt_state);
		TextView zip = dialog.findViewById(R.id.txt_zip);
		TextView phone = dialog.findViewById(R.id.txt_phone);
		TextView fax = dialog.findViewById(R.id.txt_fax);

		// Prefilled from the database each time the dialog opens; when no company is stored, the
		// fields stay empty.
		String[] initCompany = mDatabase.getCompany();
		if (initCompany != null) {
			company.setText(initCompany[0]);
			address.setText(initCompany[1]);
			city.setText(initCompany[2]);
			state.setText(initCompany[3]);
			zip.setText(initCompany[4]);
			phone.setText(initCompany[5]);
			fax.setText(initCompany[6]);
		}

		View.OnClickListener listener = v -> dialog.dismiss();
		// The clean button is relabelled Cancel and only dismisses the dialog; it clears nothing.
		Button btnClean = dialog.findViewById(R.id.btn_firm_clean);
		btnClean.setText(R.string.cancel);
		dialog.findViewById(R.id.btn_firm_clean).setOnClickListener(listener);

		dialog.findViewById(R.id.btn_firm_save).setOnClickListener(v -> {
			// Company details go straight to the database, not into mTestData; loadCompanyData
			// then reads them back for display.
			mDatabase.updateCompany(company.getText().toString(),
					address.getText().toString(),
					city.getText().toString(),
					state.getText().toString(),
					zip.getText().toString(),
					phone.getText().toString(),
					fax.getText().toString());
			loadCompanyData();
			dialog.dismiss();
		});
		dialog.show();
	}

	private void uiShowCommentsDialog() {
		Dialog dialog = new Dialog(mContext, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the dialog does not dismiss it, so a stray tap cannot discard typed
		// comments.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_comments);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);
		EditText txtComments = dialog.findViewById(R.id.txt_comments);
		txtComments.setText(mDatabase.getComments(mTestData.getFile()));

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
		dialog.findViewById(R.id.btn_save).setOnClickListener(v -> {
			// Saved against the report file from mTestData, the same key that loadCommentsData
			// reads.
			mDatabase.addComments(mTestData.getFile(), txtComments.getText().toString());
			loadCommentsData();
			dialog.dismiss();
		});

		dialog.show();
	}

	/**
	 * Looks up the id in the given view and sets the text only when the view found is a TextView.
	 * A null view, a missing id or another widget type is skipped without error.
	 */
	private void setText(View view, String text, int resourceId) {
		if (view != null) {
			if (view.findViewById(resourceId) instanceof TextView) {
				((TextView) view.findViewById(resourceId)).setText(text);
			}
		}
	}
}
