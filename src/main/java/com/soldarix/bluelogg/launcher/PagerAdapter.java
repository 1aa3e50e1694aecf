/*
 * Supplies the four launcher pages to the ViewPager in a fixed order: devices, files, reports,
 * about. The constructor reuses any of these fragments the FragmentManager already holds, such as
 * after the activity is recreated, and creates the missing ones. It then wires them together: the
 * devices and files pages get the PermissionsManager, the files page gets the reports page, and
 * the about page gets the list updaters of the files and devices pages. Only the current page is
 * resumed, and closeFragments closes just the devices page.
 */
package com.soldarix.bluelogg.launcher;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.bluelogg.PermissionsManager;
import com.soldarix.bluelogg.dummy.IUpdateInterface;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {

    private BluetoothDevicesFragment mBluetoothFragment;
    private FilesManagerFragment mFilesFragment;
    private ReportManagerFragment mReportFragment;
    private AboutFragment mAboutFragment;

    private final List<IUpdateInterface> interfaces = new ArrayList<>();
    private final List<Fragment> mFragmentList = new ArrayList<>();

    public PagerAdapter(@NonNull FragmentManager fm, PermissionsManager permissionsManager) {
        // With this behaviour only the visible page reaches the resumed state; the other pages
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Matching by class reuses restored fragments instead of adding second copies; if several
        // fragments of one class exist, the last one seen is kept.
        if(fm.getFragments().size() > 0) {
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof BluetoothDevicesFragment) {
                    mBluetoothFragment = (BluetoothDevicesFragment) fragment;
                } else if (fragment instanceof FilesManagerFragment) {
                    mFilesFragment = (FilesManagerFragment) fragment;
                } else if (fragment instanceof ReportManagerFragment) {
                    mReportFragment = (ReportManagerFragment) fragment;
                } else if (fragment instanceof AboutFragment) {
                    mAboutFragment = (AboutFragment) fragment;
                }
            }
        }

        if(mBluetoothFragment == null) {
            mBluetoothFragment = new BluetoothDevicesFragment();
        }
        // Dependencies are set on reused and new fragments alike.
        mBluetoothFragment.setPermissionsManager(permissionsManager);

        if(mReportFragment == null) {
            mReportFragment = new ReportManagerFragment();
        }

        if(mFilesFragment == null) {
            mFilesFragment = new FilesManagerFragment();
        }
        mFilesFragment.setReportFragment(mReportFragment);
        mFilesFragment.setPermissionsManager(permissionsManager);

        if(mAboutFragment == null) {
            mAboutFragment = new AboutFragment();
        }

        // The list order fixes the tab positions that Launcher labels by index: 0 devices, 1
        // files, 2 reports, 3 about.
        mFragmentList.clear();

        mFragmentList.add(mBluetoothFragment);
        mFragmentList.add(mFilesFragment);
        mFragmentList.add(mReportFragment);
        mFragmentList.add(mAboutFragment);

        // The about page is handed the files and devices list updaters, files first.
        interfaces.add(mFilesFragment.getListUpdater());
        interfaces.add(mBluetoothFragment.getListUpdater());
        mAboutFragment.setUpdateInterfaces(interfaces);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance instead of creating one, so the pager shows the fragments
        // wired in the constructor.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Closes only the devices page; the other pages get no close call.
     */
    public void closeFragments() {
        if(mBluetoothFragment != null) {
            mBluetoothFragment.close();
        }
    }
}
