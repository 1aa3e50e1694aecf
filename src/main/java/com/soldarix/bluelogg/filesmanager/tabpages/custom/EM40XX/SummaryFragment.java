/*
 * Shows a summary of one test site's details, its operator, the company and the comments, each
 * read from the Database and written into text views of the inflated layout. onViewCreated fills
 * the four sections and wires each edit button to a dialog. Each dialog pre-fills its fields from
 * the Database, saves the edited values back through it, reloads only its own section, then
 * dismisses. Site and operator details are saved together by one updateSiteInFile call, so each of
 * those two dialogs re-reads the other half and passes it through unchanged. The context, database
 * and site id are fixed at construction; with the no-argument constructor they stay null and
 * nothing is loaded or wired.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.EM40XX.Database;

public class SummaryFragment extends Fragment {

    /**
     * Context every edit dialog is built on, rather than the fragment's own host context.
     */
    private final Context mContext;
    private final Database mDatabase;
    /**
     * Key for the site, operator and comments lookups; the company record is read without it.
     */
    private final String mSiteId;
    /**
     * Root view the load methods write into; it is set in onViewCreated, and setText ignores a
     * null view, so a load that runs earlier changes nothing.
     */
    private View mView;

    public SummaryFragment(Context mContext, Database database, String siteId) {
        this.mContext = mContext;
        this.mDatabase = database;
        this.mSiteId = siteId;
    }

    /**
     * Public no-argument constructor for when the framework recreates the fragment; all fields are
     * then null, so onViewCreated returns before touching the Database.
     */
    public SummaryFragment() {
        this(null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.summary_fragment_ground_tester, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without a Database there is nothing to show, and the edit buttons stay without
        // listeners.
        if (mDatabase == null) return;
        // Stored before the load calls below, since they all write into mView.
        this.mView = view;

        //site
        loadSiteData();
        view.findViewById(R.id.ui_ibtn_site_edit).setOnClickListener(view1 -> uiShowSiteDialog());

        //operator
        loadOperatorData();
        view.findViewById(R.id.ui_ibtn_operator_edit).setOnClickListener(view1 -> uiShowOperatorDialog());

        //company
        loadCompanyData();
        view.findViewById(R.id.ui_ibtn_company_edit).setOnClickListener(view1 -> uiShowCompanyDialog());

        //comments
        loadCommentsData();
        view.findViewById(R.id.ui_ibtn_comments_edit).setOnClickListener(view1 -> uiShowCommentsDialog());
    }

    /**
     * Company array positions 0 to 6 are name, address, city, state, zip, phone and fax, the same
     * order updateCompany takes; on null the views keep their inflated text.
     */
    private void loadCompanyData() {
        final String[] data = mDatabase.getCompany();
        if (data != null) {
            setText(mView, data[0], R.id.ui_txv_company_name);
            setText(mView, data[1], R.id.ui_txv_company_address);
            setText(mView, data[2], R.id.ui_txv_company_city);
            setText(mView, data[3], R.id.ui_txv_company_state);
            setText(mView, data[4], R.id.ui_txv_company_zip);
            setText(mView, data[5], R.id.ui_txv_company_phone);
            setText(mView, data[6], R.id.ui_txv_company_fax);
        }
    }

    /**
     * Site array positions 0 to 7 are name, contact, address, city, state, zip, phone and fax;
     * index 0 is never written back by the edit dialogs.
     */
    private void loadSiteData() {
        final String[] data = mDatabase.getTestsiteFromFile(mSiteId);
        if (data != null) {
        setText(mView, data[0], R.id.ui_txv_site_name);
        setText(mView, data[1], R.id.ui_txv_site_contact);
        setText(mView, data[2], R.id.ui_txv_site_address);
        setText(mView, data[3], R.id.ui_txv_site_city);
        setText(mView, data[4], R.id.ui_txv_site_state);
        setText(mView, data[5], R.id.ui_txv_site_zip);
        setText(mView, data[6], R.id.ui_txv_site_phone);
        setText(mView, data[7], R.id.ui_txv_site_fax);
         }
    }

    /**
     * Operator array positions 0 to 2 go to name, phone and email here, while the operator dialog
     * labels index 1 as extension.
     */
    private void loadOperatorData() {
        final String[] data = mDatabase.getOperatorFromFile(mSiteId);
        if (data != null) {
            setText(mView, data[0], R.id.ui_txv_operator_name);
            setText(mView, data[1], R.id.ui_txv_operator_phone);
            setText(mView, data[2], R.id.ui_txv_operator_email);
        }
    }

    /**
     * Unlike the other loads there is no null check; TextView.setText(null) shows empty text.
     */
    private void loadCommentsData() {
        final String data = mDatabase.getComments(mSiteId);
        setText(mView, data, R.id.ui_txv_comments);
    }

    /**
     * Full-screen site editor whose save rewrites contact through fax while keeping the stored
     * operator data.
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
        final TextView requiredLabel = dialog.findViewById(R.id.lbl_required);
        requiredLabel.setVisibility(View.GONE);
        final TextView name = dialog.findViewById(R.id.txt_site);
        // The name is shown dimmed and locked because updateSiteInFile has no name parameter, so
        // an edit here would never be saved.
        name.setEnabled(false);
        name.setTextColor(0x66FFFFFF);
        final TextView contact = dialog.findViewById(R.id.txt_site_contact);
        final TextView address = dialog.findViewById(R.id.txt_site_address);
        final TextView city = dialog.findViewById(R.id.txt_site_city);
        final TextView state = dialog.findViewById(R.id.txt_site_state);
        final TextView zip = dialog.findViewById(R.id.txt_site_zip);
        final TextView phone = dialog.findViewById(R.id.txt_site_phone);
        final TextView fax = dialog.findViewById(R.id.txt_site_fax);
        // Read fresh from the Database, so the dialog shows stored values even if the summary
        // views were changed since.
        final String[] data = mDatabase.getTestsiteFromFile(mSiteId);
        name.setText(data[0]);
        contact.setText(data[1]);
        address.setText(data[2]);
        city.setText(data[3]);
        state.setText(data[4]);
        zip.setText(data[5]);
        phone.setText(data[6]);
        fax.setText(data[7]);

        final View.OnClickListener closeDialog = view -> dialog.dismiss();
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(closeDialog);
        dialog.findViewById(R.id.btn_site_cancel).setOnClickListener(closeDialog);

        final View.OnClickListener updateSite = view -> {
            // Operator data is re-read at save time, and its positions 0 to 2 fill the last three
            // parameters, so saving the site leaves the operator as stored.
            String[] opData = mDatabase.getOperatorFromFile(mSiteId);
            mDatabase.updateSiteInFile(contact.getText().toString(), address.getText().toString(),
                    city.getText().toString(), state.getText().toString(), zip.getText().toString(),
                    phone.getText().toString(), fax.getText().toString(), opData[0], opData[1],
                    opData[2]);
            // Only the site section is refreshed; the operator is unchanged by this save.
            loadSiteData();
            dialog.dismiss();
        };
        dialog.findViewById(R.id.btn_site_save).setOnClickListener(updateSite);

        dialog.show();
    }

    /**
     * Operator editor in the default dialog theme with a transparent window background instead of
     * the full-screen size the other dialogs use.
     */
    private void uiShowOperatorDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_operator_details);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);
        final TextView operator = dialog.findViewById(R.id.txt_operator);
        final TextView extension = dialog.findViewById(R.id.txt_extension);
        final TextView email = dialog.findViewById(R.id.txt_email);
        final String[] data = mDatabase.getOperatorFromFile(mSiteId);
        operator.setText(data[0]);
        extension.setText(data[1]);
        email.setText(data[2]);
        dialog.findViewById(R.id.ui_lbl_warning).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_operator_default).setVisibility(View.GONE);
        ((Button)dialog.findViewById(R.id.btn_operator_delete)).setText(R.string.cancel);
        // The delete button, relabelled as cancel just above, only dismisses; nothing is removed.
        dialog.findViewById(R.id.btn_operator_delete).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btn_operator_save).setOnClickListener(view -> {
            // Site positions 1 to 7 (contact through fax) are passed back unchanged, so saving the
            // operator does not alter the site; position 0, the name, is not a parameter.
            final String[] data2 = mDatabase.getTestsiteFromFile(mSiteId);
            mDatabase.updateSiteInFile(data2[1], data2[2], data2[3], data2[4], data2[5], data2[6], data2[7],
                    operator.getText().toString(), extension.getText().toString(), email.getText().toString());
            loadOperatorData();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Company editor; unlike the site dialog the name stays editable, because updateCompany takes
     * all seven fields including the name.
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
        final TextView name = dialog.findViewById(R.id.txt_company);
        final TextView address = dialog.findViewById(R.id.txt_address);
        final TextView city = dialog.findViewById(R.id.txt_city);
        final TextView state = dialog.findViewById(R.id.txt_state);
        final TextView zip = dialog.findViewById(R.id.txt_zip);
        final TextView phone = dialog.findViewById(R.id.txt_phone);
        final TextView fax = dialog.findViewById(R.id.txt_fax);
        final String[] data = mDatabase.getCompany();
        name.setText(data[0]);
        address.setText(data[1]);
        city.setText(data[2]);
        state.setText(data[3]);
        zip.setText(data[4]);
        phone.setText(data[5]);
        fax.setText(data[6]);
        final View.OnClickListener closeDialog = view -> dialog.dismiss();
        ((Button)dialog.findViewById(R.id.btn_firm_clean)).setText(R.string.cancel);
        // The clean button is relabelled as cancel and only dismisses, leaving the fields as
        // stored.
        dialog.findViewById(R.id.btn_firm_clean).setOnClickListener(closeDialog);
        final View.OnClickListener updateCompany = view -> {
            mDatabase.updateCompany(name.getText().toString(), address.getText().toString(),
                    city.getText().toString(), state.getText().toString(), zip.getText().toString(),
                    phone.getText().toString(), fax.getText().toString());
            loadCompanyData();
            dialog.dismiss();
        };
        dialog.findViewById(R.id.btn_firm_save).setOnClickListener(updateCompany);
        dialog.show();
    }

    private void uiShowCommentsDialog() {
        final Dialog dialog = new Dialog(mContext ,R.style.MyThemeCompat);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside does not close the dialog, so typed comments are lost only through the
        // cancel button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_comments);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        dialog.findViewById(R.id.ui_lyt_title_bar_container).setVisibility(View.GONE);
        final EditText field = dialog.findViewById(R.id.txt_comments);
        field.setText(mDatabase.getComments(mSiteId));
        final View.OnClickListener closeDialog = view -> dialog.dismiss();
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(closeDialog);
        final View.OnClickListener updateComments = view -> {
            // addComments receives only the text; the reload right after reads back through
            // getComments(mSiteId).
            mDatabase.addComments(field.getText().toString());
            loadCommentsData();
            dialog.dismiss();
        };
        dialog.findViewById(R.id.btn_save).setOnClickListener(updateComments);
        dialog.show();
    }

    /**
     * Sets text only when the view exists and the id resolves to a TextView; a missing id or a
     * non-text view is skipped without error.
     */
    private void setText(final View view, final String text, int id) {
        if (view != null) {
            if (view.findViewById(id) instanceof TextView)
                ((TextView)view.findViewById(id)).setText(text);
        }
    }


}
