/*
 * Builds the summary, chart and table pages of a ViewPager2 for one MDXXKVR test. The constructor
 * scans the measures once. It keeps the text each measure already gives for the highest voltage,
 * current and resistance, and collects every measure's text into table rows. createFragment places
 * those peaks in the summary, alongside the test's DAI, PI, SVT, capacitance and DD results. It
 * then charts the resistance, voltage and current maps, adding a dielectric discharge chart only
 * when such data exists.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.filesmanager.tabpages.ChartData;
import com.soldarix.bluelogg.filesmanager.tabpages.ChartFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.TableFragment;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MDXXKVR.TestData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PagerAdapterMDXXKVR extends FragmentStateAdapter {
    private final Context mContext;
    private final TestData mTestData;
    private final ArrayList<String[]> mValuesList;
    private final String[] mTitleArray;
    /**
     * These peak strings are assigned only inside the constructor loop; they stay null when the
     * list is empty or no reading exceeds 0.0.
     */
    private String mMaxOhm;
    private String mMaxVolt;
    private String mMaxAmp;

    public PagerAdapterMDXXKVR(@NonNull FragmentActivity fragmentActivity, TestData testData) {
        super(fragmentActivity);
        mContext = fragmentActivity.getApplicationContext();
        mTestData = testData;

        // Column order is time, voltage, resistance, current, and each row below is built in the
        // same order.
        mTitleArray = new String[]{"MM:SS",
                "U",
                "R",
                "I"};
        mValuesList = new ArrayList<>();

        double maxVolt = 0.0;
        double maxAmp = 0.0;
        double maxOhm = 0.0;
        final List<Measure> lm = testData.getMeasure();
        for (Measure m : lm) {
            // The strict comparison keeps the first measure that reaches a peak: volts 100, 250,
            // 250 keep the text of the second measure.
            if (maxVolt < m.getVolts()) {
                maxVolt = m.getVolts();
                mMaxVolt = m.getVoltsAsString();
            }
            if (maxAmp < m.getAmps()) {
                maxAmp = m.getAmps();
                mMaxAmp = m.getAmpsAsString();
            }
            if (maxOhm < m.getOhms()) {
                maxOhm = m.getOhms();
                mMaxOhm = m.getOhmsAsString();
            }

            mValuesList.add(new String[]{
                    m.getElapsedAsString(),
                    m.getVoltsAsString(),
                    m.getOhmsAsString(),
                    m.getAmpsAsString()
            });
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            Map<String, String> params = new LinkedHashMap<>();
            params.put(mContext.getString(R.string.test_number), mTestData.getTestNumber() + "");
            params.put(mContext.getString(R.string.date), sdfOut.format(mTestData.getDate()));
            final String[] allModes = mContext.getResources().getStringArray(R.array.op_modes);
            // The mode index is checked against the length of the op_modes array; a mode past its
            // end leaves the mode row out of the summary.
            if (mTestData.getMode() < allModes.length)
                params.put(mContext.getString(R.string.md_mode), allModes[mTestData.getMode()]);
            // Duration is the elapsed text of the last measure.
            params.put(mContext.getString(R.string.duration_mmss), mTestData.getMeasureLast().getElapsedAsString());
            params.put(mContext.getString(R.string.Max_resistance), mMaxOhm);
            params.put(mContext.getString(R.string.Max_voltage), mMaxVolt);
            params.put(mContext.getString(R.string.Max_current), mMaxAmp);

            // These result rows use literal keys rather than localized labels.
            params.put("DAI", mTestData.getDAI().getResultAsString());
            params.put("PI", mTestData.getPI().getResultAsString());
            params.put("SVT", mTestData.getSVTString());
            params.put("C", mTestData.getCapacitanceAsString());
            params.put("DD", mTestData.getDDString());

            // mDeviceModel
            params.put(mContext.getString(R.string.md_model), mTestData.getDeviceInfo().getModel());
            // mDeviceSerial
            params.put(mContext.getString(R.string.md_serial), mTestData.getDeviceInfo().getSerial());

            final SummaryFragment oFragment = new SummaryFragment();
            oFragment.setParams(params);
            return oFragment;
        } else if (position == 1) {
            ArrayList<ChartData> charts = new ArrayList<>();
            charts.add(new ChartData(mContext.getString(R.string.md_resistance), "Ω", mTestData.getOhmMap()));
            charts.add(new ChartData(mContext.getString(R.string.md_voltage), "V", mTestData.getVoltMap()));
            charts.add(new ChartData(mContext.getString(R.string.md_current), "A", mTestData.getAmpMap()));

            // The dielectric discharge chart is appended fourth, and only when the discharge list
            // is non-empty.
            if (mTestData.getDielectricDischarge().size() > 0) {
                charts.add(new ChartData(mContext.getString(R.string.dielectric_discharge), "A", mTestData.getIDDMap()));
            }

            final ChartFragment oFragment = new ChartFragment();
            oFragment.setParams(charts);

            return oFragment;
        } else {
            // The table receives the title array and the rows built in the constructor.
            return new TableFragment(mTitleArray, mValuesList);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed page count that bounds the positions createFragment is asked for.
        return 3;
    }
}
