/*
 * Supplies the two pages of a ViewPager2 for one MPK257-format object and its tests. Position 0 is
 * a SummaryFragment built from label-to-value sections: model and serial, the object name, then
 * one section per test. Any other position is a TableFragment over the same test list, given the
 * device id that the constructor derives from the first test's model.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.DeviceList;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MPK257.Database;
import com.soldarix.bluelogg.filesmanager.tabpages.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.custom.MPKXXX.TableFragment;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.TestData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class PagerAdapterMPKXXX extends FragmentStateAdapter
{
    private final int                       mDeviceId;
    private final Context                   mContext;
    private final ArrayList<TestData>       mTestDataList;
    private final Database.ObjectData       mObjectData;

    public PagerAdapterMPKXXX(FragmentActivity context,
                              Database.ObjectData objectData,
                              ArrayList<TestData> testDataList)
    {
        super(context);
        // Only the application context is kept, and it is used just to fetch label strings.
        mContext        = context.getApplicationContext();
        mTestDataList   = testDataList;
        mObjectData     = objectData;
        // The test list must hold at least one entry, because get(0) supplies the model from which
        // DeviceList derives the id passed to the table page.
        mDeviceId = DeviceList.getIdByModel(testDataList.get(0).getModel());
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        if(position == 0)
        {
            // Minutes precision and a 24-hour clock, fixed to Locale.US so the output does not
            // follow the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            ArrayList<LinkedHashMap<String, String>> map = new ArrayList<>();
            // i is the index of the section being filled. The post-increment on the serial line
            // moves it from 0 to 1, so the object name goes into the second section.
            int i = 0;

            map.add(new LinkedHashMap<>());
            map.get(i).put(mContext.getString(R.string.md_model), mObjectData.getModel());
            map.get(i++).put(mContext.getString(R.string.md_serial), mObjectData.getSerial());

            map.add(new LinkedHashMap<>());
            map.get(i).put(mContext.getString(R.string.object_name), mObjectData.getName());

            //one section per test: number, date and duration of the last measurement
            for(TestData t : mTestDataList)
            {
                map.add(new LinkedHashMap<>());
                // The test number is cast to int before string concatenation, so it shows without
                // any fraction or wider-type formatting. map.size() - 1 is the section just added,
                // for example index 2 for the first test.
                map.get(map.size() - 1).put(mContext.getString(R.string.test_number), (int) t.getTestNumber() + "");
                map.get(map.size() - 1).put(mContext.getString(R.string.date), format.format(t.getDate()));

                // getMeasurementLast is called only on a non-empty list; otherwise the section
                // lists only the number and the date.
                if(t.getMeasurement().size() > 0)
                {
                    Measurement m = t.getMeasurementLast();
                    // The elapsed time of the last measurement is turned into the displayed text
                    // by FormatData.formatElapsedTime.
                    map.get(map.size() - 1).put(mContext.getString(R.string.duration_mmss), FormatData.formatElapsedTime(m.getElapsedTime()));
                }
            }

            SummaryFragment summaryFragment = new SummaryFragment();
            // LinkedHashMap preserves insertion order, so the rows appear in the order the labels
            // were put.
            summaryFragment.setParams(map.toArray(new LinkedHashMap[]{}));
            return summaryFragment;
        }
        else
        {
            return new TableFragment(mTestDataList, mDeviceId);
        }
    }

    @Override
    public int getItemCount()
    {
        return 2;
    }
}
