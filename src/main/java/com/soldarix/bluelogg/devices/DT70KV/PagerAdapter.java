/*
 * Builds the four pages of a pager: a main screen, a voltage chart, a current chart and a table,
 * each titled by an icon instead of text. When the FragmentManager already holds fragments, the
 * constructor reuses them and tells the charts apart by the chart type stored in their arguments;
 * any page still missing is created fresh. The fixed order of mFragmentList (main, voltage,
 * current, table) gives the positions that getItem, getCount and the titles share. The
 * package-private methods then fan data out to the pages: table-only fields go to the chart of
 * type 3, measurements and resets go to every chart, and some values also go to the main screen.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.DT70KV.Device;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.DT70KV.TestData;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Large-screen icons indexed by page position 0 to 3, in the same order as mFragmentList.
     */
    private final int[] imageResId = {R.drawable.ic_analog, R.drawable.ic_chart_voltage, R.drawable.ic_chart_current, R.drawable.ic_table};
    /**
     * Smaller icons for every other screen size, with the same position order as imageResId.
     */
    private final int[] imageResIdSmall = {R.drawable.ic_analog_20, R.drawable.ic_chart_voltage_20, R.drawable.ic_chart_current_20, R.drawable.ic_table_20};
    /**
     * Key under which newChart stores the chart type, so the constructor can read it back and
     * identify reused charts.
     */
    private static final String ARG_CHART_TYPE = "pagerChartType";

    private final Context context;
    /**
     * Used only in fillChartsAndTable to format the table's date.
     */
    private final FormatData formatData;
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<CharSequence> mFragmentTitleList = new ArrayList<>();
    /**
     * Direct references let setGloveSerial and table() reach a page without scanning the list; the
     * same instances are also in mFragmentList.
     */
    private Charts voltageChart, currentChart, table;
    private MainScreen mainScreen;

    public PagerAdapter(FragmentManager fm, Context context) {
        // With this behavior only the visible page reaches RESUMED, and the other pages stay
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.context = context;

        // Fragments the manager already holds are reused, so pages are not created twice. Charts
        // are told apart by the chart type stored in their arguments.
        if (fm.getFragments().size() > 0) {
            int cont = 0;
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof MainScreen) {
                    mainScreen = (MainScreen) fragment;
                }
                if (fragment instanceof Charts) {
                    cont++;
                    Charts fragmentTemp = (Charts) fragment;
                    Bundle args = fragmentTemp.getArguments();
                    // Missing arguments or a missing key give -1, which matches no branch, so that
                    // chart is not reused and a new one is created below.
                    int type = args != null ? args.getInt(ARG_CHART_TYPE, -1) : -1;
                    if (type == 0) voltageChart = fragmentTemp;
                    else if (type == 1) currentChart = fragmentTemp;
                    else if (type == 3) table = fragmentTemp;
                }
            }
        }

        // On an empty manager all four pages are created here.
        if (mainScreen == null) mainScreen = new MainScreen();
        if (currentChart == null) currentChart = newChart(1);
        if (voltageChart == null) voltageChart = newChart(0);
        if (table == null) table = newChart(3);

        // Chart types: 0 = voltage, 1 = current, 3 = table
        currentChart.setChartType(1, context.getString(R.string.md_current));
        // The type is set again on reused fragments too.
        voltageChart.setChartType(0, context.getString(R.string.md_voltage));
        table.setChartType(3, "");

        // Position and chart type differ: voltage (type 0) sits at position 1 and current (type 1)
        // at position 2.
        mFragmentList.add(mainScreen);
        mFragmentList.add(voltageChart);
        mFragmentList.add(currentChart);
        mFragmentList.add(table);

        // Title index equals page position, which picks the matching icon.
        mFragmentTitleList.add(convertTitle(0));
        mFragmentTitleList.add(convertTitle(1));
        mFragmentTitleList.add(convertTitle(2));
        mFragmentTitleList.add(convertTitle(3));

        formatData = new FormatData();
    }

    @Override
    public Fragment getItem(int position) {
        // The same instance is returned on every call instead of a new fragment; a position
        // outside 0 to 3 throws IndexOutOfBoundsException.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    /* Private methods */

    private static Charts newChart(int type) {
        // The type goes into the arguments Bundle because fragment arguments are kept when the
        // fragment state is saved, which lets the constructor's lookup find the type again.
        Charts chart = new Charts();
        Bundle args = new Bundle();
        args.putInt(ARG_CHART_TYPE, type);
        chart.setArguments(args);
        return chart;
    }

    private CharSequence convertTitle(int position) {
        // The size is compared for equality, so an XLARGE layout also gets the small icons.
        int[] resImageId = screenSizeIsLarge(context) ? imageResId : imageResIdSmall;
        // The single space is the character the ImageSpan replaces (range 0 to 1); if the drawable
        // is null, the title stays a plain space.
        SpannableString sb = new SpannableString(" ");
        Drawable myDrawable = AppCompatResources.getDrawable(context, resImageId[position]);

        if (myDrawable != null) {
            // ImageSpan draws within the drawable's bounds, so without this the icon would have
            // zero size.
            myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(myDrawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /* Called methods */

    void setTestNumber(int testNumber) {
        // The test number goes to the table chart and to the main screen, and the other charts are
        // skipped.
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts fragmentTemp = (Charts) fragment;
                if (fragmentTemp.getChartType() == 3)
                    fragmentTemp.setTestNumber(testNumber);
            } else  if (fragment instanceof MainScreen) {
                MainScreen fragmentTemp = (MainScreen) fragment;
                fragmentTemp.setTestNumber(testNumber);
            }
        }
    }

    void setGloveSerial(String gloveSerial) {
        // This reaches the same object the scanning methods find, because the table field is the
        // instance added to mFragmentList.
        table.setGloveSerial(gloveSerial);
    }

    void setTestDate(String testDate) {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts fragmentTemp = (Charts) fragment;
                if (fragmentTemp.getChartType() == 3)
                    fragmentTemp.setDate(testDate);
            }
        }
    }

    void setGloveClass(int testMode, String arg1, String arg2) {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts fragmentTemp = (Charts) fragment;
                if (fragmentTemp.getChartType() == 3)
                    fragmentTemp.setGloveClass(testMode, arg1, arg2);
            }
        }
    }

    void fillChartsAndTable(TestData testData, Device device) {
        // Class names indexed directly by getGloveClass() for the table's class text.
        String[] classes = context.getResources().getStringArray(R.array.glove_class);

        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts fragmentTemp = (Charts) fragment;
                // Every chart is cleared before it is refilled, so the previous test's values do
                // not remain.
                fragmentTemp.reset();

                if (fragmentTemp.getChartType() == 3) {
                    fragmentTemp.setAllValues(testData.getMeasurement());
                    fragmentTemp.setTestNumber(testData.getTestNumber());
                    fragmentTemp.setGloveSerial(testData.getGloveSerial());

                    String standard;
                    // Test mode 1 picks the sleeve standard list, and any other mode picks the
                    // glove list; getStandardId() must be a valid index into the chosen list.
                    if (testData.getTestMode() == 1)
                        standard = device.getSleeveStandardList()[testData.getStandardId()];
                    else
                        standard = device.getGloveStandardList()[testData.getStandardId()];

                    // A value of -1 means no class or result, and that field is left as reset; the
                    // date is set only when a date exists and the test number is not negative.
                    if (testData.getGloveClass() > -1)
                        fragmentTemp.setGloveClass(testData.getTestMode(), standard, classes[testData.getGloveClass()]);
                    if (testData.getTestResult() > -1)
                        fragmentTemp.setResult(testData.getTestResult());
                    if (testData.getDate() != null && testData.getTestNumber() > -1)
                        fragmentTemp.setDate(formatData.dateTime(testData.getDate(), device.getDateFormat(), device.getTimeFormat()));
                } else {
                    // The voltage and current charts get the full measurement list.
                    fragmentTemp.setAllValues(testData.getMeasurement());
                }
            }
        }
    }

    void resetMainScreen() {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof MainScreen) {
                MainScreen fragmentTemp = (MainScreen) fragment;
                fragmentTemp.resetAll();
            }
        }
    }

    void resetCharts() {
        for (Fragment fragment : mFragmentList)
            if (fragment instanceof Charts) ((Charts) fragment).reset();
    }

    void updateChartsAndTable(Measurement meas) {
        // Each chart, the table included, gets the same single measurement.
        for(Fragment fragment : mFragmentList)
            if(fragment instanceof Charts) ((Charts) fragment).update(meas, true);
    }

    MainScreen mainScreen() {
        return mainScreen;
    }

    Charts table() {
        return table;
    }

    private boolean screenSizeIsLarge(Context context) {
        // Masks the size bits out of screenLayout and checks for exactly LARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
