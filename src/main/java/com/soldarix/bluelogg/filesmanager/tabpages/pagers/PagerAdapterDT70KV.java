/*
 * Builds the three pages of a ViewPager2 for one DT70KV test record: a summary of key values,
 * voltage and current charts, and a table of every reading. The constructor walks the measurements
 * once. It clamps small readings to zero, keeps the peak voltage and current, and stores each
 * reading as formatted text. createFragment then reuses those stored rows and peaks. The test
 * result code is decoded into flags on every createFragment call, and the same flags pick both the
 * result text on the summary and the line colour on the chart.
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
import com.soldarix.modbus.DT70KV.Device;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.DT70KV.TestData;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagerAdapterDT70KV extends FragmentStateAdapter {
    private final Logger mLog = LoggerFactory.getLogger(this.getClass());
    private final Context mContext;
    private final TestData mTestData;
    private final ArrayList<String[]> mValuesList;
    private final List<Fragment> mFragmentList;
    private final String[] mTitleArray;
    private final String mMaxVolt;
    private final String mMaxAmp;

    /**
     * Does all per-reading work up front so that page creation only copies prepared strings. The
     * peaks start at zero, so an empty measurement list gives formatted zero peaks and an empty
     * table.
     */
    public PagerAdapterDT70KV(@NonNull FragmentActivity fragmentActivity, TestData testData) {
        super(fragmentActivity);
        mContext = fragmentActivity.getApplicationContext();
        mTestData = testData;
        mFragmentList = fragmentActivity.getSupportFragmentManager().getFragments();
        // Column titles for the table; every row added to mValuesList below follows this order:
        // elapsed time, volts, amps.
        mTitleArray = new String[]{"MM:SS", "U", "I"};
        mValuesList = new ArrayList<>();
        FormatData formatData = new FormatData();

        final List<Measurement> lm = testData.getMeasurement();
        double maxVolt = 0, maxAmp = 0;
        // Example of the clamping: 9.5 V becomes 0.0 and 12.0 V stays 12.0, while 5e-7 A becomes
        // 0.0. The clamped values feed both the peaks and the rows, so neither shows readings
        // under the thresholds.
        for (Measurement m : lm) {
            // readings below the noise threshold are shown as zero
            double volt = m.getVolt() < 10.0 ? 0.0 : m.getVolt();
            double amp = m.getAmpRT() < 1e-6 ? 0.0 : m.getAmpRT();

            if (maxVolt < volt) {
                maxVolt = volt;
            }
            if (maxAmp < amp) {
                maxAmp = amp;
            }

            // One three-cell row per measurement, matching mTitleArray, using the same clamped
            // values that fed the peaks.
            mValuesList.add(new String[]{formatData.elapsed(m.getElapsedTotal()),
                    formatData.volts(volt),
                    formatData.amps(amp)});
        }
        mMaxVolt = formatData.volts(maxVolt);
        mMaxAmp = formatData.amps(maxAmp);
    }

    /**
     * Position 0 gives the summary, 1 the charts, and any other position the table; getItemCount
     * limits positions to 0, 1 and 2.
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        final Device device = new Device();
        device.setFirmware(mTestData.getFirmware());
        int length = 4;
        // The result code is rendered as a four-digit hex string and split into a flag array; only
        // indexes 0 to 4 are read below.
        final String hex = MUtils.intToHex(mTestData.getTestResult(), length);
        final boolean[] bits = MUtils.hexToBitArray(hex);

        if (position == 0) {
            SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            // LinkedHashMap keeps insertion order, so the summary rows follow the order of the put
            // calls; a label string that repeats would overwrite the earlier value in its first
            // position.
            Map<String, String> params = new LinkedHashMap<>();
            params.put(mContext.getString(R.string.test_number), mTestData.getTestNumber() + "");
            params.put(mContext.getString(R.string.date), sdfOut.format(mTestData.getDate()));

            String[] gloveTitle = new String[1];
            // Test mode 1 selects the sleeve labels and lists here and in the next two lookups;
            // any other mode value selects the glove ones.
            if (mTestData.getTestMode() == 1) {
                gloveTitle[0] = mContext.getString(R.string.sleeve_serial);
            } else {
                gloveTitle[0] = mContext.getString(R.string.glove_serial);
            }
            params.put(gloveTitle[0], mTestData.getGloveSerial());

            String[] standardsTitle = new String[1];
            if (mTestData.getTestMode() == 1) {
                standardsTitle[0] = device.getSleeveStandardList()[mTestData.getStandardId()];
            } else {
                standardsTitle[0] = device.getGloveStandardList()[mTestData.getStandardId()];
            }
            params.put(mContext.getString(R.string.standard), standardsTitle[0]);

            // The two class lists are indexed differently: class value 2 reads sleeve entry 1 but
            // glove entry 2.
            String[] classesTitle = new String[1];
            if (mTestData.getTestMode() == 1) {
                classesTitle[0] = device.getSleeveClassList()[mTestData.getGloveClass() - 1];
            } else {
                classesTitle[0] = device.getGloveClassList()[mTestData.getGloveClass()];
            }
            params.put(mContext.getString(R.string.clazz), classesTitle[0]);

            // With no measurements the duration is an empty string and getMeasurementLast is not
            // called.
            String duration = mTestData.getMeasurement().size() > 0 ? NumberParser.getTimeFormattedString(mTestData.getMeasurementLast().getElapsedTotal()) : "";
            params.put(mContext.getString(R.string.duration_mmss), duration);

            params.put(mContext.getString(R.string.Max_voltage), mMaxVolt);
            params.put(mContext.getString(R.string.Max_current), mMaxAmp);

            final String testResultDesc;
            // Flag 0 takes precedence over flag 1 for the reason text; with neither set the reason
            // is dashes.
            if (bits[0]) {
                testResultDesc = mContext.getString(R.string.spark_detection).toUpperCase();
            } else if (bits[1]) {
                testResultDesc = mContext.getString(R.string.overcurrent).toUpperCase();
            } else {
                testResultDesc = "- - -";
            }
            final String testResultName;
            // Flag 4 gives the invalid text whatever the other flags are. Otherwise flags 2 and 3
            // both set give pass, only 3 gives fail, only 2 gives aborted, and neither gives
            // dashes. Example: flags 2 and 3 set with 4 clear gives pass.
            if (bits[4]) {
                testResultName = mContext.getString(R.string.invalid_test);
            } else if (bits[2] && bits[3]) {
                testResultName = mContext.getString(R.string.pass);
            } else if (!bits[2] && bits[3]) {
                testResultName = mContext.getString(R.string.fail);
            } else if (bits[2]) {
                testResultName = mContext.getString(R.string.aborted);
            } else {
                testResultName = " - - - ";
            }
            // The result row is put before the reason row, so it appears first even though the
            // reason was computed first.
            params.put(mContext.getString(R.string.result), testResultName);

            params.put(mContext.getString(R.string.reason), testResultDesc);

            // mDeviceModel
            params.put(mContext.getString(R.string.md_model), mTestData.getModel());
            // mDeviceSerial
            params.put(mContext.getString(R.string.md_serial), mTestData.getSerial());

            final SummaryFragment oFragment = new SummaryFragment();
            oFragment.setParams(params);

            return oFragment;
        } else if (position == 1) {
            ArrayList<ChartData> charts = new ArrayList<>();
            charts.add(new ChartData(mContext.getString(R.string.md_voltage), "V", mTestData.getVoltMap()));
            charts.add(new ChartData(mContext.getString(R.string.md_current), "A", mTestData.getAmpMap()));

            final ChartFragment oFragment = new ChartFragment();
            oFragment.setParams(charts);

            // The line colour follows the same ladder as the result text: green for pass, red for
            // fail, and yellow for invalid, aborted or undecided.
            if (bits[4]) {
                oFragment.setLineColor(R.color.yellow);
            } else if (bits[2] && bits[3]) {
                oFragment.setLineColor(R.color.green);
            } else if (!bits[2] && bits[3]) {
                oFragment.setLineColor(R.color.red);
            } else if (bits[2]) {
                oFragment.setLineColor(R.color.yellow);
            } else {
                oFragment.setLineColor(R.color.yellow);
            }

            return oFragment;
        } else {
            // The table receives the adapter's own title array and row list built in the
            // constructor.
            return new TableFragment(mTitleArray, mValuesList);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed page count that bounds the positions createFragment is asked for.
        return 3;
    }
}
