/*
 * Builds the summary, chart and table pages of a ViewPager2 for an MDXXKVx test read from a
 * Database. The constructor turns the database results into measures. It keeps the text of the
 * peak voltage, current and resistance, and builds one table row per measure. createFragment fills
 * the summary with database values, reformatting the stored test date. It then charts the
 * resistance, voltage and current maps held by the database.
 */
package com.soldarix.bluelogg.filesmanager.tabpages.pagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MDXXKVx.Database;
import com.soldarix.bluelogg.filesmanager.tabpages.ChartData;
import com.soldarix.bluelogg.filesmanager.tabpages.ChartFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.SummaryFragment;
import com.soldarix.bluelogg.filesmanager.tabpages.TableFragment;
import com.soldarix.modbus.MDXXKVx.Measure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PagerAdapterMDXXKVx extends FragmentStateAdapter {
    private final Context mContext;
    private Database mDatabase;
    private final ArrayList<String[]> mValuesList;
    private final String[] mTitleArray;
    /**
     * These peak strings are set only in the constructor loop and stay null when there are no
     * results or no reading exceeds 0.0.
     */
    private String mMaxVolt;
    private String mMaxAmp;
    private String mMaxOhm;

    public PagerAdapterMDXXKVx(@NonNull FragmentActivity fragmentActivity, Database database) {
        super(fragmentActivity);
        mContext = fragmentActivity.getApplicationContext();
        mDatabase = database;

        mTitleArray = new String[]{"MM:SS",
                "U",
                "R",
                "I"};
        mValuesList = new ArrayList<>();

        double maxVolt = 0.0;
        double maxAmp = 0.0;
        double maxOhm = 0.0;
        // Strict comparisons in the loop keep the text of the first measure that reaches each
        // peak.
        final List<Measure> lm = database.getResultsAsMeasures();
        for (Measure m : lm) {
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
            // The stored date text is parsed with this day-first pattern and re-emitted with the
            // year-first pattern used by the other pagers.
            SimpleDateFormat sFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

            Map<String, String> params = new LinkedHashMap<>();
            params.put(mContext.getString(R.string.test_number), mDatabase.getTestNum());
            // Any exception from parsing, or a null parse result, skips only the date row; the
            // rows after it are still added.
            try {
                Date date = sFormat.parse(mDatabase.getTestDateAsString());
                params.put(mContext.getString(R.string.date), sdfOut.format(Objects.requireNonNull(date)));
            } catch (Exception e) {
                // an unparsable test date is left out of the summary
            }
            // Duration is the elapsed text of the last measure; the results are fetched from the
            // database again here, not taken from the constructor's list.
            params.put(mContext.getString(R.string.duration_mmss), ((Measure) mDatabase.getResultsAsMeasures().get(mDatabase.getResultsAsMeasures().size() - 1)).getElapsedAsString());
            params.put(mContext.getString(R.string.Max_resistance), mMaxOhm);
            params.put(mContext.getString(R.string.Max_voltage), mMaxVolt);
            params.put(mContext.getString(R.string.Max_current), mMaxAmp);

            // These result rows use literal keys rather than localized labels.
            params.put("DAI", mDatabase.getDAI());
            params.put("PI", mDatabase.getPI());
            params.put("SVT", mDatabase.getSVT());
            params.put("C", mDatabase.getCapacitance());

            // mDeviceModel
            params.put(mContext.getString(R.string.md_model), mDatabase.getModel());
            // mDeviceSerial
            params.put(mContext.getString(R.string.md_serial), mDatabase.getSerial());

            final SummaryFragment oFragment = new SummaryFragment();
            oFragment.setParams(params);
            return oFragment;
        } else if (position == 1) {
            ArrayList<ChartData> charts = new ArrayList<>();
            // The charts come in the order resistance, voltage, current.
            charts.add(new ChartData(mContext.getString(R.string.md_resistance), "Ω", mDatabase.getOhmMap()));
            charts.add(new ChartData(mContext.getString(R.string.md_voltage), "V", mDatabase.getVoltMap()));
            charts.add(new ChartData(mContext.getString(R.string.md_current), "A", mDatabase.getAmpMap()));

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
