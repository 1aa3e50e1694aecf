/*
 * Supplies two ViewPager2 pages for one site in an MTD20KWR database. Position 0 is a
 * SummaryFragment and any other position is a TableFragment. Both are built from the same database
 * and site id, and the table page also receives the AdapterMTD20KWR passed in. The stored
 * references are handed on unchanged each time a page is created.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.bluelogg.devices.MTD20KWR.Database;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterMTD20KWR;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.MTD20KWR.TableFragment;

public class PagerAdapterMTD20KWR extends FragmentStateAdapter
{
    private final Context                       mContext;
    private final Database                      mDatabase;
    private final String                        mSiteId;
    private final AdapterMTD20KWR mAdapterMTD20KWR;
    public PagerAdapterMTD20KWR(FragmentActivity context, Database database, String siteId, AdapterMTD20KWR adapterMTD20KWR)
    {
        super(context);
        // The activity itself is kept as the context and passed to the summary page.
        mContext = context;
        mDatabase = database;
        mSiteId = siteId;
        mAdapterMTD20KWR = adapterMTD20KWR;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        // With getItemCount fixed at two, only positions 0 and 1 are requested.
        if(position == 0)

        {
            return new SummaryFragment(mContext, mDatabase, mSiteId);
        }
        else
        {
            return new TableFragment(mDatabase, mSiteId, mAdapterMTD20KWR);
        }
    }

    @Override
    public int getItemCount()
    {
        return 2;
    }
}
