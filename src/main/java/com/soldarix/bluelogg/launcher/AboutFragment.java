package com.soldarix.bluelogg.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.Database;
import com.soldarix.bluelogg.dummy.DummyDatabase;
import com.soldarix.bluelogg.dummy.IUpdateInterface;
import com.soldarix.bluelogg.extended.MDialog;
import com.soldarix.bluelogg.logger.LogManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutFragment extends Fragment
{
    /**
     * The logger is named after the runtime class of the fragment.
     */
    private final Logger                    mLog = LoggerFactory.getLogger(getClass());
    private View                            mView;
    private Activity                        mActivity;
    private List<IUpdateInterface>          mInterfaceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.about_fragment, container, false);
        // uiInit looks up controls on mView, so it must run after the inflate. mActivity is set
        // here, so refreshDevicesAndDatabases needs onCreateView to have run first.
        uiInit();
        mActivity = requireActivity();

        return mView;
    }

    /**
     * Stores the listeners that refreshDevicesAndDatabases() notifies after a refresh. It iterates
     * this list, so the list must be set before refreshDevicesAndDatabases() runs.
     */
    public void setUpdateInterfaces(List<IUpdateInterface> updateInterfaceList)
    {
        mInterfaceList = updateInterfaceList;
    }

    private void uiInit()
    {
        //nome versione
        {
            TextView textView = mView.findViewById(R.id.ui_txv_version);
            String versionName;
            try
            {
                // Flags 0 read this app's own package info. On NameNotFoundException the error is
                // logged and the label reads "error".
                versionName = requireContext().getPackageManager()
                        .getPackageInfo(requireContext().getPackageName(), 0)
                        .versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                mLog.error("uiInit", e);
                versionName = "error";
            }

            textView.setText(versionName);
        }

        //diritti riproduzione
        {
            TextView textView = mView.findViewById(R.id.ui_txv_copyright);
            textView.setText(requireContext().getString(R.string.copyright) + " " +
                    requireContext().getString(R.string.company) + ". " +
                    requireContext().getString(R.string.rights));
        }

        //enable log
        {
            SwitchMaterial materialSwitch = mView.findViewById(R.id.ui_swt_enable_log);
            // The current state is set before the listener is attached, so this initial setChecked
            // does not call LogManager.setEnabled.
            materialSwitch.setChecked(LogManager.isEnabled());
            materialSwitch.setOnCheckedChangeListener((compoundButton, b) ->
                    LogManager.setEnabled(requireContext(), b));
        }

        //share log
        mView.findViewById(R.id.ui_btn_share_log).setOnClickListener(view ->
                LogManager.shareLog(requireContext()));

        //erase log
        mView.findViewById(R.id.ui_btn_erase_log).setOnClickListener(view ->
                LogManager.uiDlgEraseLogFiles(requireActivity()));

        //third part
        mView.findViewById(R.id.ui_btn_third_part).setOnClickListener(view ->
                MDialog.showThirdParty(requireContext()));

        //native libs
        mView.findViewById(R.id.ui_btn_native_libs).setOnClickListener(view ->
                requireContext().startActivity(new Intent(requireContext(), OssLicensesMenuActivity.class)));

        //foo devices button is hidden
        mView.findViewById(R.id.ui_btn_foo_devices).setVisibility(View.GONE);
    }

    public void refreshDevicesAndDatabases()
    {
        try
        {
            // The database is opened on the calling thread, handed to the worker and closed there.
            Database database = new Database(requireContext());
            // The refresh runs off the main thread, which closes the database once it is done. The
            // button change is posted through runOnUiThread because views may only be touched on
            // the UI thread.
            Thread t = new Thread(() ->
            {
                // DummyDatabase receives both the context and the opened database to carry out the
                // refresh.
                DummyDatabase db = new DummyDatabase(requireContext(), database);
                db.refreshDevicesAndDatabases();
                database.close();
                // updateUi is called on this worker thread, not the UI thread, and only after the
                // database has been closed.
                for(IUpdateInterface iui : mInterfaceList)
                    iui.updateUi();
                mActivity.runOnUiThread(() -> mView.findViewById(R.id.ui_btn_foo_devices).setEnabled(true));
            });

            // start returns at once, so this method returns before the refresh has finished.
            t.start();
        }
        catch (Exception ignored)
        {
        }
    }
}
