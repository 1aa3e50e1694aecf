/*
 * Supplies the two pages of a ViewPager2 for one MPKXX5R record. Position 0 is a SummaryFragment
 * built from a list of label-to-value sections, and any other position is a TableFragment over the
 * record's tests. The record is kept as given and read again each time createFragment runs.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.filesmanager.tabpages.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXX5R.TableFragment;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.MPKXX5R.TestData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class PagerAdapterMPKXX5R extends FragmentStateAdapter
{
    private final Context       mContext;
    private final RecordData    mRecordData;

    public PagerAdapterMPKXX5R(FragmentActivity context, RecordData recordData)
    {
        super(context);
        // Only the application context is stored, and it is used just to look up the string
        // resources that serve as labels.
        mContext = context.getApplicationContext();
        mRecordData = recordData;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        // getItemCount reports two pages, so ViewPager2 asks only for positions 0 and 1, and
        // position 1 falls to the table branch.
        if(position == 0)
        {
            // Minutes precision and a 24-hour clock, fixed to Locale.US so the text does not
            // follow the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            ArrayList<LinkedHashMap<String, String>> map = new ArrayList<>();
            // i indexes the section being filled. The post-increment on the serial line moves it
            // from 0 to 1, so the object name lands in the second section.
            int i = 0;

            map.add(new LinkedHashMap<>());
            map.get(i).put(mContext.getString(R.string.md_model), mRecordData.getDeviceModel());
            map.get(i++).put(mContext.getString(R.string.md_serial), mRecordData.getDeviceSerial());

            map.add(new LinkedHashMap<>());
            map.get(i).put(mContext.getString(R.string.object_name), mRecordData.getRecordName());

            //one section per test: number, date and duration of the last measurement
            for(TestData t : mRecordData.getTestDatas())
            {
                map.add(new LinkedHashMap<>());
                // map.size() - 1 addresses the section just added: for the first test the list
                // holds three sections, so this writes into index 2.
                map.get(map.size() - 1).put(mContext.getString(R.string.test_number), t.getTestNumber() + "");
                map.get(map.size() - 1).put(mContext.getString(R.string.date), format.format(t.getDate()));

                // getLastMeasurement is reached only when the list is non-empty; otherwise the
                // section shows just the number and the date.
                if(t.getMeasurements().size() > 0)
                {
                    Measurement m = t.getLastMeasurement();
                    map.get(map.size() - 1).put(mContext.getString(R.string.duration_mmss), m.getElapsedString());
                }
            }

            SummaryFragment summaryFragment = new SummaryFragment();
            // LinkedHashMap keeps insertion order, so the labels show in the order they were put.
            summaryFragment.setParams(map.toArray(new LinkedHashMap[]{}));
            return summaryFragment;
        }
        else
        {
            return new TableFragment(mRecordData.getTestDatas());
        }
    }

    @Override
    public int getItemCount()
    {
        return 2;
    }
}
