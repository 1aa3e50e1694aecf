/*
 * Shows the summary tab of one site's file, with sections for test site, operator, company and
 * comments, and lets the user edit each section in a dialog. onViewCreated fills every section
 * from the database and wires each edit button. Each dialog is prefilled from the database; on
 * save it writes back, reloads only its own section on screen, then dismisses. Site and operator
 * details are saved through the same updateSiteInFile call, so each of those dialogs re-reads the
 * other section at save time and passes it through unchanged.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MTD20KWR.Database;

public class SummaryFragment extends Fragment {

    /**
     * Used to build every dialog; it comes from the constructor, not from the fragment's host.
     */
    private final Context mContext;
    /**
     * Root of the inflated layout, kept so the load methods can refresh text views after a dialog
     * saves.
     */
    private View mView;
    private final Database mDatabase;
    private final String mSiteId;

    public SummaryFragment(final Context context, final Database database, final String outFileNumber) {

        mContext = context;
        mDatabase = database;
        mSiteId = outFileNumber;
    }

    /**
     * Leaves all fields null. onViewCreated then returns before loading or wiring anything, so the
     * layout keeps its defaults.
     */
    public SummaryFragment() {
        this(null, null, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.summary_fragment_ground_tester, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        // Without a database nothing can be read, and mView stays null.
        if (mDatabase == null) return;

        mView = view;

        // Each section is loaded before its edit button is wired. The button opens a dialog that
        // writes back and then calls the same load method.
        loadSiteData();
        mView.findViewById(R.id.ui_ibtn_site_edit).setOnClickListener(view1 -> uiShowSiteDialog());

        loadOperatorData();
        mView.findViewById(R.id.ui_ibtn_operator_edit).setOnClickListener(view1 -> uiShowOperatorDialog());

        loadCompanyData();
        mView.findViewById(R.id.ui_ibtn_company_edit).setOnClickListener(view12 -> uiShowCompanyDialog());

        loadCommentsData();
        mView.findViewById(R.id.ui_ibtn_comments_edit).setOnClickListener(view13 -> uiShowCommentsDialog());

    }

    /**
     * Company data is read without the site id, so it is the same for every site. The array must
     * hold seven entries in this order: name, address, city, state, zip, phone, fax. A null result
     * leaves the views untouched.
     */
    private void loadCompanyData() {

        final String[] companyData = mDatabase.getCompany();

        if (companyData != null) {
            setText(mView, companyData[0], R.id.ui_txv_company_name);
            setText(mView, companyData[1], R.id.ui_txv_company_address);
            setText(mView, companyData[2], R.id.ui_txv_company_city);
            setText(mView, companyData[3], R.id.ui_txv_company_state);
            setText(mView, companyData[4], R.id.ui_txv_company_zip);
            setText(mView, companyData[5], R.id.ui_txv_company_phone);
            setText(mView, companyData[6], R.id.ui_txv_company_fax);
        }
    }

    /**
     * Reads eight entries for the site: index 0 is the name, and indices 1 to 7 are contact,
     * address, city, state, zip, phone and fax. A null result leaves the views untouched.
     */
    private void loadSiteData() {

        final String[] siteData = mDatabase.getTestsiteFromFile(mSiteId);

        if (siteData != null) {
            setText(mView, siteData[0], R.id.ui_txv_site_name);
            setText(mView, siteData[1], R.id.ui_txv_site_contact);
            setText(mView, siteData[2], R.id.ui_txv_site_address);
            setText(mView, siteData[3], R.id.ui_txv_site_city);
            setText(mView, siteData[4], R.id.ui_txv_site_state);
            setText(mView, siteData[5], R.id.ui_txv_site_zip);
            setText(mView, siteData[6], R.id.ui_txv_site_phone);
            setText(mView, siteData[7], R.id.ui_txv_site_fax);
        }
    }

    /**
     * Operator entries are name, phone and email at indices 0 to 2. A null result leaves the views
     * untouched.
     */
    private void loadOperatorData() {

        final String[] operatorData = mDatabase.getOperatorFromFile(mSiteId);

        if (operatorData != null) {
            setText(mView, operatorData[0], R.id.ui_txv_operator_name);
            setText(mView, operatorData[1], R.id.ui_txv_operator_phone);
            setText(mView, operatorData[2], R.id.ui_txv_operator_email);
        }
    }

    /**
     * Comments are passed to setText directly, with no null check on the returned string.
     */
    private void loadCommentsData() {

        final String comments = mDatabase.getComments(mSiteId);
        setText(mView, comments, R.id.ui_txv_comments);
    }

    /**
     * Opens a full-screen dialog, themed with MyThemeCompat, that edits every site field except
     * the name.
     */
    private void uiShowSiteDialog() {

        final Dialog dialog = new Dialog(mContext, R.style.MyThemeCompat);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_site);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);

        final TextView txtRequired = dialog.findViewById(R.id.lbl_required);
        final TextView txtSite = dialog.findViewById(R.id.txt_site);
        final TextView txtSiteContact = dialog.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = dialog.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = dialog.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = dialog.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = dialog.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = dialog.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = dialog.findViewById(R.id.txt_site_fax);

        txtRequired.setVisibility(View.GONE);
        // The site name is shown disabled with a fixed text color. updateSiteInFile takes no name,
        // since its first argument is the contact, so a changed name could not be saved.
        txtSite.setEnabled(false);
        txtSite.setTextColor(0x66FFFFFF);

        // Indexes the array directly, so it needs a non-null array of at least eight entries.
        final String[] testsiteFromFile = mDatabase.getTestsiteFromFile(mSiteId);

        txtSite.setText(testsiteFromFile[0]);
        txtSiteContact.setText(testsiteFromFile[1]);
        txtSiteAddress.setText(testsiteFromFile[2]);
        txtSiteCity.setText(testsiteFromFile[3]);
        txtSiteState.setText(testsiteFromFile[4]);
        txtSiteZip.setText(testsiteFromFile[5]);
        txtSitePhone.setText(testsiteFromFile[6]);
        txtSiteFax.setText(testsiteFromFile[7]);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btn_site_cancel).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btn_site_save).setOnClickListener(view -> {

            // Operator values are read fresh at save time so the shared update writes them back
            // unchanged. The argument order is the seven site fields, then operator name, phone
            // and email.
            final String[] operatorFromFile = mDatabase.getOperatorFromFile(mSiteId);

            mDatabase.updateSiteInFile(
                    txtSiteContact.getText().toString(),
                    txtSiteAddress.getText().toString(),
                    txtSiteCity.getText().toString(),
                    txtSiteState.getText().toString(),
                    txtSiteZip.getText().toString(),
                    txtSitePhone.getText().toString(),
                    txtSiteFax.getText().toString(),
                    operatorFromFile[0],
                    operatorFromFile[1],
                    operatorFromFile[2]);

            // Refreshes the summary by reading the database, not the dialog, so the screen shows
            // what was stored.
            loadSiteData();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Opens a default-themed dialog with a transparent window background for the operator's name,
     * phone and email.
     */
    private void uiShowOperatorDialog() {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_operator_details);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);

        final TextView lblOperator = dialog.findViewById(R.id.txt_operator);
        final TextView lblExtension = dialog.findViewById(R.id.txt_extension);
        final TextView lblEmail = dialog.findViewById(R.id.txt_email);

        final String[] operatorFromFile = mDatabase.getOperatorFromFile(mSiteId);

        lblOperator.setText(operatorFromFile[0]);
        lblExtension.setText(operatorFromFile[1]);
        lblEmail.setText(operatorFromFile[2]);

        // The warning and the default button of the shared operator layout are hidden. The delete
        // button is relabelled and reused as a cancel that only dismisses.
        dialog.findViewById(R.id.ui_lbl_warning).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_operator_default).setVisibility(View.GONE);

        ((Button) dialog.findViewById(R.id.btn_operator_delete)).setText(R.string.cancel);
        dialog.findViewById(R.id.btn_operator_delete).setOnClickListener(view -> dialog.dismiss());

        dialog.findViewById(R.id.btn_operator_save).setOnClickListener(view -> {

            // Site fields 1 to 7 are re-read and passed through so that only the operator changes.
            // Index 0, the site name, is not part of the update.
            final String[] testsiteFromFile = mDatabase.getTestsiteFromFile(mSiteId);

            mDatabase.updateSiteInFile(
                    testsiteFromFile[1],
                    testsiteFromFile[2],
                    testsiteFromFile[3],
                    testsiteFromFile[4],
                    testsiteFromFile[5],
                    testsiteFromFile[6],
                    testsiteFromFile[7],
                    lblOperator.getText().toString(),
                    lblExtension.getText().toString(),
                    lblEmail.getText().toString());

            loadOperatorData();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Opens a full-screen dialog for the seven company fields, which are not tied to this site.
     */
    private void uiShowCompanyDialog() {

        final Dialog dialog = new Dialog(mContext, R.style.MyThemeCompat);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_company);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialog.findViewById(R.id.ui_lyt_divider).setVisibility(View.GONE);

        final TextView txtCompany = dialog.findViewById(R.id.txt_company);
        final TextView txtAddress = dialog.findViewById(R.id.txt_address);
        final TextView txtCity = dialog.findViewById(R.id.txt_city);
        final TextView txtState = dialog.findViewById(R.id.txt_state);
        final TextView txtZip = dialog.findViewById(R.id.txt_zip);
        final TextView txtPhone = dialog.findViewById(R.id.txt_phone);
        final TextView txtFax = dialog.findViewById(R.id.txt_fax);

        final String[] arrayCompanyData = mDatabase.getCompany();

        txtCompany.setText(arrayCompanyData[0]);
        txtAddress.setText(arrayCompanyData[1]);
        txtCity.setText(arrayCompanyData[2]);
        txtState.setText(arrayCompanyData[3]);
        txtZip.setText(arrayCompanyData[4]);
        txtPhone.setText(arrayCompanyData[5]);
        txtFax.setText(arrayCompanyData[6]);

        // One dismiss listener serves the relabelled clear button, which then acts as cancel and
        // writes nothing.
        View.OnClickListener onClick = view -> dialog.dismiss();

        ((Button) dialog.findViewById(R.id.btn_firm_clean)).setText(R.string.cancel);
        dialog.findViewById(R.id.btn_firm_clean).setOnClickListener(onClick);
        dialog.findViewById(R.id.btn_firm_save).setOnClickListener(view -> {

            // Writes all seven company fields in the order getCompany returns them, so
            // loadCompanyData shows each one at the same index.
            mDatabase.updateCompany(
                    txtCompany.getText().toString(),
                    txtAddress.getText().toString(),
                    txtCity.getText().toString(),
                    txtState.getText().toString(),
                    txtZip.getText().toString(),
                    txtPhone.getText().toString(),
                    txtFax.getText().toString());

            loadCompanyData();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Opens a full-screen comments editor prefilled with this site's comments.
     */
    private void uiShowCommentsDialog() {

        final Dialog dialog = new Dialog(mContext, R.style.MyThemeCompat);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog does not close it; only save or cancel do. Cancel discards the
        // edits, since nothing is written until save.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_comments);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);

        final EditText editText = dialog.findViewById(R.id.txt_comments);

        editText.setText(mDatabase.getComments(mSiteId));

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btn_save).setOnClickListener(view -> {

            // addComments receives only the text. The section is then refreshed by reading
            // getComments for mSiteId.
            mDatabase.addComments(editText.getText().toString());

            loadCommentsData();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Sets text only when the root exists and the id resolves to a TextView. A missing id makes
     * findViewById return null, which fails the instanceof test, so the call is skipped without an
     * exception.
     */
    private void setText(final View root, final String text, final int id) {
        if (root != null && root.findViewById(id) instanceof TextView) ((TextView) root.findViewById(id)).setText(text);
    }
}
