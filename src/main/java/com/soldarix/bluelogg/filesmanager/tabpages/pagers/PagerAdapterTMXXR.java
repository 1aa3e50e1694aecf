/*
 * Supplies two ViewPager2 pages for one site in a TM25R database. Position 0 is a SummaryFragment
 * and any other position is a TableFragment. Both share the database and site id, and the table
 * page also gets the AdapterTMXXR given to the constructor. Each call to createFragment builds a
 * new fragment from these stored references.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.bluelogg.devices.TM25R.Database;
import com.soldarix.bluelogg.filesmanager.adapters.AdapterTMXXR;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.TMXXR.TableFragment;

public class PagerAdapterTMXXR extends FragmentStateAdapter
{
    private final Context                   mContext;
    private final Database                  mDatabase;
    private final String                    mSiteId;
    private final AdapterTMXXR              mAdapterTMXXR;

    public PagerAdapterTMXXR(FragmentActivity context, Database database, String siteId, AdapterTMXXR adapterL)
    {
        super(context);
        // The activity itself is kept as the context and passed to the summary page.
        mContext = context;
        mDatabase = database;
        mSiteId = siteId;
        mAdapterTMXXR = adapterL;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        // Only positions 0 and 1 are requested, since getItemCount returns two.
        if(position == 0)

        {
            return new SummaryFragment(mContext, mDatabase, mSiteId);
        }
        else
        {
            return new TableFragment(mDatabase, mSiteId, mAdapterTMXXR);
        }
    }

    @Override
    public int getItemCount()
    {
        return 2;
    }
}
