/*
 * Supplies two ViewPager2 pages for one EM40XX site, a summary and a table, both built from the
 * same database and site id. The table page also receives the list adapter passed in.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.bluelogg.devices.EM40XX.Database;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterEM40XX;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.EM40XX.TableFragment;

public class PagerAdapterEM40XX extends FragmentStateAdapter {
    private final Context mContext;
    private final AdapterEM40XX mAdapterEM40XX;
    private final Database mDatabase;
    private final String mSiteId;

    public PagerAdapterEM40XX(@NonNull FragmentActivity fragmentActivity, Database database, String siteId, AdapterEM40XX adapterEM40XX) {
        super(fragmentActivity);
        // Keeps the activity itself rather than its application context; this context is handed to
        // the summary page.
        mContext = fragmentActivity;
        mDatabase = database;
        mSiteId = siteId;
        mAdapterEM40XX = adapterEM40XX;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 is the summary; any other position, which can only be 1 given the count of
        // two, is the table.
        if (position == 0) {
            return new SummaryFragment(mContext, mDatabase, mSiteId);
        } else {
            return new TableFragment(mDatabase, mSiteId, mAdapterEM40XX);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed page count that bounds the positions createFragment receives.
        return 2;
    }
}
