/*
 * Supplies the five pages of a ViewPager: a MainFragment followed by four ChartFragment instances
 * set to chart types 0 to 3, each tab titled with an icon instead of text. The constructor first
 * picks up fragments the FragmentManager already holds and creates only the missing ones. This
 * fixes the page order once, so getItem and getPageTitle index two parallel lists built at the
 * same time. The accessor methods return those same instances, so callers can push data into a
 * specific chart.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Parallel to mFragmentTitleList: index i of each list describes page i, filled once in the
     * constructor in the order main, resistance, voltage, current, table.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<CharSequence> mFragmentTitleList = new ArrayList<>();

    protected MainFragment mainScreen;
    protected ChartFragment resistanceChart;
    protected ChartFragment voltageChart;
    protected ChartFragment currentChart;
    protected ChartFragment table;
    private final Context context;

    /**
     * Tab icons indexed by page position, used when the screen size class is LARGE;
     * imageResIdSmall holds the 20-size variants in the same order for every other size. Both
     * arrays need an entry for each of the five pages, or convertTitle indexes past their end.
     */
    private final int[] imageResId = {
            R.drawable.ic_analog,
            R.drawable.ic_chart_resistance,
            R.drawable.ic_chart_voltage,
            R.drawable.ic_chart_current,
            R.drawable.ic_table};

    private final int[] imageResIdSmall = {
            R.drawable.ic_analog_20,
            R.drawable.ic_chart_resistance_20,
            R.drawable.ic_chart_voltage_20,
            R.drawable.ic_chart_current_20,
            R.drawable.ic_table_20};

    // references to viewpager and tabs
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    public PagerAdapter(FragmentManager fm, Context context) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches the resumed
        // state; neighbouring pages stay merely started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.context = context;

        // Fragments the manager still holds are matched by type, so the fields refer to the
        // instances the manager already has rather than to a second set of fragments.
        if(fm.getFragments().size() > 0) {
            int posistion = 0;
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof MainFragment) {
                    mainScreen = (MainFragment) fragment;
                }

                // ChartFragments are told apart only by the order they are met: the first becomes
                // resistance, the second voltage, the third current and the fourth table; a fifth
                // or later one is ignored.
                if (fragment instanceof ChartFragment) {
                    posistion += 1;
                    ChartFragment chartFragment = (ChartFragment) fragment;
                    if (posistion == 1)
                        resistanceChart = chartFragment;
                    else if (posistion == 2)
                        voltageChart = chartFragment;
                    else if (posistion == 3)
                        currentChart = chartFragment;
                    else if (posistion == 4)
                        table = chartFragment;
                }
            }
        }

        // Any slot that was not recovered gets a new fragment, so all five fields are non-null
        // from here on.
        if (mainScreen == null) {
            mainScreen = new MainFragment();
        }
        if (resistanceChart == null) {
            resistanceChart = new ChartFragment();
        }
        if (voltageChart  == null) {
            voltageChart = new ChartFragment();
        }
        if (currentChart == null) {
            currentChart = new ChartFragment();
        }
        if (table  == null) {
            table = new ChartFragment();
        }

        // Chart types are applied to recovered fragments as well as new ones, so each field's type
        // matches its role whatever its source; the table gets type 3 and an empty title.
        resistanceChart.setChartType(0, context.getString(R.string.md_resistance));
        voltageChart.setChartType(1, context.getString(R.string.md_voltage));
        currentChart.setChartType(2, context.getString(R.string.md_current));
        table.setChartType(3, "");

        mFragmentList.add(mainScreen);
        mFragmentList.add(resistanceChart);
        mFragmentList.add(voltageChart);
        mFragmentList.add(currentChart);
        mFragmentList.add(table);

        // Titles are built only here, so they reflect the screen size class at the moment the
        // adapter is created.
        mFragmentTitleList.add(convertTitle(0));
        mFragmentTitleList.add(convertTitle(1));
        mFragmentTitleList.add(convertTitle(2));
        mFragmentTitleList.add(convertTitle(3));
        mFragmentTitleList.add(convertTitle(4));
    }

    public void setViewPagerRef(ViewPager viewPager) {
        mViewPager = viewPager;
    }
    public void setSlidingTabLayoutRef(SlidingTabLayout slidingTabLayout) {
        mSlidingTabLayout = slidingTabLayout;
    }

    @Override public Fragment getItem(int position) {

        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {

        return mFragmentList.size();
    }

    public MainFragment getMainFragment() {
        return mainScreen;
    }
    public ChartFragment chartResistance() { return resistanceChart; }
    public ChartFragment chartCurrent() { return currentChart; }
    public ChartFragment chartVoltage() {
        return voltageChart;
    }
    public ChartFragment table() {
        return table;
    }

    /**
     * Returns a one-character string " " whose character is replaced by the page icon through a
     * bottom-aligned ImageSpan. Bounds are set to the drawable's intrinsic size because the span
     * draws inside those bounds. If the drawable cannot be loaded, the title stays a plain space.
     * For example, position 2 on a large screen gives ic_chart_voltage.
     */
    private CharSequence convertTitle(int position) {

        int[] lst;
        boolean isLarge;
        isLarge = screenSizeIsLarge(context);
        lst = isLarge ? imageResId : imageResIdSmall ;
        SpannableString sb = new SpannableString(" ");
        Drawable d = AppCompatResources.getDrawable(context, lst[position]);
        if (d != null) {
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    private boolean screenSizeIsLarge(Context context) {

        // screenLayout packs several flags; masking with SCREENLAYOUT_SIZE_MASK keeps only the
        // size class. Only LARGE matches, so XLARGE screens also get the small icons.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returning POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
     * so it rebuilds all pages instead of keeping them.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
