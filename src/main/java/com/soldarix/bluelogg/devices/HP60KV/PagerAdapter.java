/*
 * Supplies the pages of the HP60KV device screen to a ViewPager: a main screen, then voltage,
 * current and table chart pages, with an optional resistance chart that can be inserted before the
 * table. The constructor takes back fragments the FragmentManager already holds and creates any
 * that are missing. It gives each Charts its type code and builds icon-only tab titles. The other
 * methods forward device data to the pages in one of two ways. Some loop over the current page
 * list and pick pages by class and chart type. Others call the cached fragment references
 * directly, so the resistance chart receives loop-based updates only while it is in the page list.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.HP60KV.TestDataAndroid;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Pages in tab order, read by getItem and getCount: main screen at 0, voltage at 1, current at
     * 2, then the table, or the resistance chart at 3 and the table at 4 while resistance is
     * shown.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Tab titles kept index-aligned with mFragmentList, so every insert or remove at a position
     * must be applied to both lists.
     */
    private final List<CharSequence> mFragmentTitleList = new ArrayList<>();

    /**
     * Formatter used by setPI, setSVT, setPITable and fillChartsAndTable; setDeviceID passes the
     * device ID to it.
     */
    protected final FormatData formatData = new FormatData();

    /**
     * Tab icons for large screens, indexed by the argument to convertTitle: 0 main screen, 1
     * voltage, 2 current, 3 resistance, 4 table.
     */
    private final int[] imageResId = {
            R.drawable.ic_analog, R.drawable.ic_chart_voltage, R.drawable.ic_chart_current,
            R.drawable.ic_chart_resistance, R.drawable.ic_table
    };

    /**
     * Same icon order as imageResId, used when the screen layout is not the LARGE size class.
     */
    private final int[] imageResIdSmall = {
            R.drawable.ic_analog_20, R.drawable.ic_chart_voltage_20, R.drawable.ic_chart_current_20,
            R.drawable.ic_chart_resistance_20, R.drawable.ic_table_20
    };

    private final Context context;

    // Direct references to the fragments held in mFragmentList.
    private MainScreen mainScreen;  // fragment
    private Charts table; // fragment
    private Charts voltageChart; // fragment
    private Charts currentChart; // fragment
    /**
     * Always non-null after construction even while it is not a page, so chartOhms and
     * showChartResistance have an instance to return or insert.
     */
    private Charts ohmChart; // fragment

    // Reuses fragments already known to the manager, creating the missing ones
    public PagerAdapter(FragmentManager fm, Context context) {
        // With this behavior only the visible page is moved to the resumed state.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;

        // listSize counts every fragment the manager holds, not only charts, and tells whether a
        // resistance chart page existed. Example: main, voltage, current, resistance and table
        // gives 5, so the third chart becomes ohmChart; with 4 the third chart becomes the table.
        int listSize = fm.getFragments().size();
        if (listSize > 0) {
            int index = 0;
            for (Fragment fg : fm.getFragments()) {
                // The index counts only the charts in the manager's list, from 1.
                // With more than four fragments the third one is taken as the resistance chart,
                // otherwise as the table.

                if (fg instanceof MainScreen) {
                    mainScreen = (MainScreen) fg;
                }

                if (fg instanceof Charts) {
                    index++;
                    Charts chart = (Charts) fg;

                    if (index == 1) {
                        voltageChart = chart;
                    } else if (index == 2) {
                        currentChart = chart;
                    } else if (index == 3) {
                        if (listSize > 4) {
                            ohmChart = chart;
                        } else {
                            table = chart;
                        }
                    } else if (index == 4) {
                        table = chart;
                    }
                }
            }
        }

        // Any page not recovered above is created here, so every cached reference is non-null for
        // the direct-call methods.
        if (mainScreen == null) {
            mainScreen = new MainScreen();
        }

        if (voltageChart == null) {
            voltageChart = new Charts();
        }

        if (currentChart == null) {
            currentChart = new Charts();
        }

        if (ohmChart == null) {
            ohmChart = new Charts();
        }

        if (table == null) {
            table = new Charts();
        }

        // Chart type codes are 0 voltage, 1 current, 2 resistance and 3 table. They are also set
        // on recovered fragments. Later methods find the table by type 3, and showChartResistance
        // finds the resistance page by type 2.
        voltageChart.setChartType(0,
                context.getString(R.string.md_voltage));

        currentChart.setChartType(1,
                context.getString(R.string.md_current));

        ohmChart.setChartType(2,
                context.getString(R.string.md_resistance));

        table.setChartType(3, "");

        // The resistance chart is not added here; see showChartResistance
        mFragmentList.add(mainScreen);
        mFragmentList.add(voltageChart);
        mFragmentList.add(currentChart);
        mFragmentList.add(table);

        // Now add title to the pages.
        mFragmentTitleList.add(convertTitle(0));
        // The table tab uses icon 4 because icon 3 belongs to the resistance tab, which is added
        // later.
        mFragmentTitleList.add(convertTitle(1));
        mFragmentTitleList.add(convertTitle(2));
        mFragmentTitleList.add(convertTitle(4));
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance instead of creating one, so the pager and the cached
        // references point at the same fragment.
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

    private CharSequence convertTitle(int iconIndex) {
        final int[] imageResId = screenSizeIsLarge(context) ? this.imageResId : this.imageResIdSmall;

        // The title is a single space covered by the image span, so the tab shows only the icon.
        // If the drawable cannot be loaded, the title stays a blank space.
        SpannableString sb = new SpannableString(" ");
        Drawable drawable = AppCompatResources.getDrawable(context, imageResId[iconIndex]);

        if (drawable != null) {
            // A drawable's default bounds are empty, so without this the span would draw nothing.
            // The intrinsic size keeps the icon's own dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    void setTestNumber(int n) {
        // Reaches only the table page (type 3) and the main screen; the voltage, current and
        // resistance charts are skipped.
        for (Fragment f : mFragmentList) {
            if (f instanceof Charts) {
                Charts chart = (Charts) f;
                if (chart.getChartType() == 3) {
                    chart.setTestNumber(n);
                }
            } else if (f instanceof MainScreen) {
                ((MainScreen) f).setTestNumber(n);
            }
        }
    }

    /**
     * Only the table page (type 3) receives the date.
     */
    void setTestDate(String date) {
        for (Fragment f : mFragmentList) {
            if (f instanceof Charts) {
                Charts chart = (Charts) f;
                if (chart.getChartType() == 3) {
                    chart.setDate(date);
                }
            }
        }
    }

    void setTestMode(String mode) {
        for (Fragment f : mFragmentList) {
            if (f instanceof Charts) {
                Charts chart = (Charts) f;
                if (chart.getChartType() == 3) {
                    chart.setMode(mode);
                }
            }
        }
    }

    /**
     * Uses the cached reference rather than scanning the page list.
     */
    void waitonDisplay() {
        mainScreen.waitonDisplay();
    }

    void setTestResult(int result) {
        table.setTestResult(result);
    }

    /**
     * Every chart in the list is reset, then refilled with the whole measurement list. The table
     * also gets the number, mode text, result and date. The main screen is reset and gets test
     * parameters only when showSVTField is true and the operation mode is zero or more.
     */
    void fillChartsAndTable(TestDataAndroid testData, int ID, boolean showSVTField) {
        for (Fragment f : mFragmentList) {
            if (f instanceof Charts) {
                Charts tmp = (Charts) f;
                tmp.reset(); // clear the chart before the update

                if (tmp.getChartType() == 3) {
                    tmp.setAllValues(testData.getMeasurement(), ID);
                    tmp.setTestNumber(testData.getTestNumber());
                    // The mode value indexes the string array directly, so a mode outside its
                    // range throws ArrayIndexOutOfBoundsException.
                    tmp.setMode(context.getResources().getStringArray(R.array.hp60kv_op_modes_v2)[testData.getMode()]);
                    tmp.setTestResult(testData.getTestResult());
                    tmp.setDate(formatData.getDateFormatted(testData.getDate(),
                            testData.getDevice().getDateFormat(),
                            testData.getDevice().getTimeFormat()));
                } else {
                    tmp.setAllValues(testData.getMeasurement(), ID);
                }
            } else if (f instanceof MainScreen) {
                MainScreen screen = (MainScreen) f;
                screen.reset();
                if (showSVTField && testData.getDevice().getOperationMode() >= 0) {
                    screen.setTestParameters(testData.getDevice(), ID);
                }
            }
        }
    }

    /**
     * Only pages currently in the list are cleared; the resistance chart is reached only while it
     * is shown.
     */
    void resetAll() {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts chart = (Charts) fragment;
                chart.reset();
            } else if (fragment instanceof MainScreen) {
                MainScreen screen = (MainScreen) fragment;
                screen.reset();
            }
        }
    }

    /**
     * The reset happens before setTestParameters within each iteration, so the main screen keeps
     * the parameters. They are applied only when hasSVT is true and the operation mode is zero or
     * more.
     */
    void resetAll(boolean hasSVT, Device device, int ID) {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts chart = (Charts) fragment;
                chart.reset();
            } else if (fragment instanceof MainScreen) {
                MainScreen screen = (MainScreen) fragment;
                screen.reset();
            }

            if (hasSVT) {
                if (fragment instanceof MainScreen) {
                    MainScreen screen = (MainScreen) fragment;
                    if (device.getOperationMode() >= 0) {
                        screen.setTestParameters(device, ID);
                    }
                }
            }
        }
    }

    /**
     * Resets only the main screen; parameters are applied when the flag is true and the operation
     * mode is strictly above zero.
     */
    void resetMainScreen(boolean isEquipmentOHMEnable, Device device, int ID) {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof MainScreen) {
                MainScreen screen = (MainScreen) fragment;
                screen.reset();

                if (isEquipmentOHMEnable && device.getOperationMode() > 0) {
                    screen.setTestParameters(device, ID);
                }
            }
        }
    }

    /**
     * NaN leaves the table's PI field unchanged, a negative value shows the " - - - " placeholder,
     * and any other value is formatted by formatIndexes.
     */
    void setPI(double pi) {
        if (!Double.isNaN(pi)) {
            String value = (pi < 0) ? " - - - " : formatData.formatIndexes(pi);
            table.setPI(value);
        }
    }

    /**
     * Same NaN and negative rules as setPI; the spark flag is passed to the table along with the
     * text.
     */
    void setSVT(double svt, boolean isSparkDetected) {
        if (!Double.isNaN(svt)) {
            String value = (svt < 0) ? " - - - " : formatData.formatIndexes(svt);
            table.setSVT(value, isSparkDetected);
        }
    }

    /**
     * Writes the same table PI field as setPI, with the same rules.
     */
    void setPITable(double value) {
        if (!Double.isNaN(value)) {
            String message = value < 0 ? " - - - " : formatData.formatIndexes(value);
            table.setPI(message);
        }
    }

    void setDeviceID(int ID) {
        formatData.setDeviceId(ID);
        mainScreen.setDeviceID(ID);
        table.setDeviceID(ID);
    }

    void setTestParameters(Device device, int ID) {
        mainScreen.setTestParameters(device, ID);

        // The table's SVT field is shown only when the operation mode is 3 and the device firmware
        // reports ohms support.
        boolean use = (device.getOperationMode() == 3 && device.fwHasOhms());
        table.showSVT(use);
    }

    void resetCharts() {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts chart = (Charts) fragment;
                chart.reset();
            }
        }
    }

    /**
     * Passes the single new measurement to every chart in the list; the main screen is not updated
     * here but through updateMainScreen.
     */
    void updateChartsAndTable(Measurement measurement, int ID, boolean showSVTField) {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts chart = (Charts) fragment;
                chart.update(measurement, ID, showSVTField);
            }
        }
    }

    void showChartResistance(boolean isResistanceEnable) {
        // Detects the resistance page by chart type in the list rather than by the ohmChart
        // reference.
        boolean hasChartResistance = false;
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof Charts) {
                Charts hasChart = (Charts) fragment;
                if (hasChart.getChartType() == 2) {
                    hasChartResistance = true;
                }
            }
        }

        if (isResistanceEnable) {
            mainScreen.setVisibility(R.id.lb_resistance, View.VISIBLE);

            if (!hasChartResistance) {
                // Insert the resistance chart before the table page
                mFragmentList.add(3, ohmChart);
                mFragmentTitleList.add(3, convertTitle(3));
            }
        } else {
            mainScreen.setVisibility(R.id.lb_resistance, View.GONE);

            if (hasChartResistance) {
                // Index 3 holds the resistance chart when it was inserted by the branch above.
                // notifyDataSetChanged lets the pager drop the removed page.
                mFragmentList.remove(3);
                mFragmentTitleList.remove(3);

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Changes only the resistance label and the table's resistance display; the page list is not
     * touched.
     */
    void showResistanceFields(boolean isResistanceEnable) {
        if (isResistanceEnable) {
            mainScreen.setVisibility(R.id.lb_resistance, View.VISIBLE);
        } else {
            mainScreen.setVisibility(R.id.lb_resistance, View.GONE);
        }

        table.showResistance(isResistanceEnable);
    }

    void updateMainScreen(Measurement measurement, Device device, int ID) {
        mainScreen.update(measurement, device, ID);
    }

    void updateStatus(boolean[] status) {
        for (Fragment fragment : mFragmentList) {
            if (fragment instanceof MainScreen) {
                MainScreen screen = (MainScreen) fragment;
                screen.updateStatus(status);
            }
        }
    }

    /**
     * These accessors return the cached instances, even for the resistance chart while it is not a
     * page.
     */
    Charts chartCurrent() {
        return currentChart;
    }

    Charts chartVoltage() {
        return voltageChart;
    }

    Charts chartOhms() {
        return ohmChart;
    }

    private boolean screenSizeIsLarge(Context context) {
        // The mask isolates the screen-size bits, and only the exact LARGE class returns true;
        // small, normal and xlarge layouts all get the small icons.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
