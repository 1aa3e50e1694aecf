/*
 * Builds the three ViewPager2 pages for one HPXXKV test record: a summary, charts and a readings
 * table. A single check in the constructor asks the device whether the firmware reports
 * resistance. That answer decides whether a resistance column, a summary row and a chart are
 * added. The constructor formats every reading into a table row and tracks peak voltage, current
 * and resistance. createFragment reuses these values and decodes the test result code into flags
 * that set the result text and the chart colour.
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
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.HP60KV.TestDataAndroid;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PagerAdapterHPXXKV extends FragmentStateAdapter {
    private final Context mContext;
    private final TestDataAndroid mTestData;
    private final ArrayList<String[]> mValuesList;
    private final String[] mTitleArray;
    private final String mMaxVolt;
    private final String mMaxAmp;
    private final String mMaxOhm;
    private final boolean mHasOhms;

    public PagerAdapterHPXXKV(@NonNull FragmentActivity fragmentActivity, TestDataAndroid testData) {
        super(fragmentActivity);
        mContext = fragmentActivity.getApplicationContext();
        mTestData = testData;
        // Computed once from the device and firmware; the column count, the resistance summary row
        // and the resistance chart all depend on this flag.
        mHasOhms = testData.getDevice().fwHasOhms(testData.getFirmware());
        if (mHasOhms) {
            mTitleArray = new String[]{"MM:SS",
                    "U",
                    "I",
                    "R"};
        } else {
            mTitleArray = new String[]{"MM:SS",
                    "U",
                    "I"};
        }
        mValuesList = new ArrayList<>();
        FormatData formatData = new FormatData();

        final List<Measurement> lm = testData.getMeasurement();
        // Voltage is an int with a threshold of 10, so 9 becomes 0 and 10 stays 10; a current of
        // 5e-7 becomes 0.0. Resistance is taken unclamped.
        int volt, maxVolt = 0;
        double amp, ohm = 0.0, maxAmp = 0.0, maxOhm = 0.0;
        for (Measurement m : lm) {
            // readings below the noise threshold are shown as zero
            volt = m.getVoltage() < 10 ? 0 : m.getVoltage();
            amp = m.getCurrent() < 1e-6 ? 0.0 : m.getCurrent();
            ohm = m.getResistance();

            if (maxVolt < volt) {
                maxVolt = volt;
            }
            if (maxAmp < amp) {
                maxAmp = amp;
            }
            // The resistance peak counts only readings whose stats value is 0, so a larger
            // resistance with nonzero stats is skipped; this is why mMaxOhm is formatted with
            // stats 0 below.
            if (maxOhm < ohm && m.getStats() == 0) {
                maxOhm = ohm;
            }
            // Row width matches mTitleArray, four cells with resistance and three without. The
            // resistance cell is formatted with that reading's own stats value, and the current is
            // formatted according to the firmware.
            if (mHasOhms) {
                mValuesList.add(new String[]{formatData.formatElapsedTime(m.getElapsed()),
                        formatData.formatVoltage(volt),
                        formatData.formatCurrentRT(amp, testData.getFirmware()),
                        formatData.formatResistance(m.getResistance(), m.getStats())
                });
            } else {
                mValuesList.add(new String[]{formatData.formatElapsedTime(m.getElapsed()),
                        formatData.formatVoltage(volt),
                        formatData.formatCurrentRT(amp, testData.getFirmware())});
            }
        }
        mMaxVolt = formatData.formatVoltage(maxVolt);
        mMaxAmp = formatData.formatCurrentRT(maxAmp, testData.getFirmware());
        // If no reading had stats 0 or a positive resistance, the peak stays 0.0 and is formatted
        // as such.
        mMaxOhm = formatData.formatResistance(maxOhm, 0);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        int length = 4;
        // The result code becomes a four-digit hex string and then a flag array; indexes 0 to 4
        // are read below.
        final String hex = MUtils.intToHex(mTestData.getTestResult(), length);
        final boolean[] bits = MUtils.hexToBitArray(hex);

        if (position == 0) {
            SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            Map<String, String> params = new LinkedHashMap<>();
            params.put(mContext.getString(R.string.test_number), mTestData.getTestNumber() + "");
            params.put(mContext.getString(R.string.date), sdfOut.format(mTestData.getDate()));
            String duration = NumberParser.getTimeFormattedString(mTestData.getMeasurementLast().getElapsed());
            params.put(mContext.getString(R.string.duration_mmss), duration);
            params.put(mContext.getString(R.string.Max_voltage), mMaxVolt);
            params.put(mContext.getString(R.string.Max_current), mMaxAmp);
            // The resistance peak appears in the summary only for firmware that reports
            // resistance.
            if (mHasOhms) {
                params.put(mContext.getString(R.string.Max_resistance), mMaxOhm);
            }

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
            // Flags 2 and 3 decide the result name: both set gives pass, only 3 gives fail, only 2
            // gives aborted, and neither gives dashes.
            if (bits[2] && bits[3]) {
                testResultName = mContext.getString(R.string.pass);
            } else if (!bits[2] && bits[3]) {
                testResultName = mContext.getString(R.string.fail);
            } else if (bits[2]) {
                testResultName = mContext.getString(R.string.aborted);
            } else {
                testResultName = " - - - ";
            }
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
            // The resistance chart is appended third, and only when the firmware reports
            // resistance.
            if (mHasOhms) {
                charts.add(new ChartData(mContext.getString(R.string.md_resistance), "Ω", mTestData.getOhmMap()));
            }

            final ChartFragment oFragment = new ChartFragment();
            oFragment.setParams(charts);

            // Flag 4 makes the line yellow first; otherwise pass is green, fail is red, and
            // aborted or undecided are yellow.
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
            // The table receives the title array and the rows built in the constructor, whose
            // widths agree.
            return new TableFragment(mTitleArray, mValuesList);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed page count that bounds the positions createFragment is asked for.
        return 3;
    }
}
