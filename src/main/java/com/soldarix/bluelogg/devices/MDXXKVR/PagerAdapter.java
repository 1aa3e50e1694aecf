/*
 * Supplies the pages of a ViewPager: a main screen, four time charts (resistance, voltage, current
 * and the idd chart) and a table, each with a tab title that is only an icon. The constructor
 * first reuses fragments the FragmentManager hands back after recreation, creates any that are
 * missing, writes a role into each chart's arguments so a later restore can match it again, and
 * builds each chart with a title and unit. The fragment list and the title list stay parallel by
 * index. setIDDEnabled inserts or removes the idd chart at the same index in both lists, then
 * refreshes the pager and, once both view references are set, the tab strip.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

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
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartFragment;
import com.soldarix.bluelogg.extended.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page order: index equals pager position. getItem, getCount and getItemPosition all read this
     * list, so it must stay in step with mFragmentList's titles.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Titles parallel to mFragmentList. Every insert or remove has to hit both lists at the same
     * index, or titles shift onto the wrong pages.
     */
    private final List<CharSequence> mFragmentTitleList = new ArrayList<>();
    /**
     * Stays null until setViewPagerRef is called. While either view reference is null,
     * setIDDEnabled skips rebinding the tab strip.
     */
    private ViewPager mViewPager = null;
    private SlidingTabLayout mSlidingTabLayout = null;

    /**
     * Icons in page order (0 main, 1 ohm, 2 volt, 3 amp, 4 idd, 5 table), used only when the
     * screen size class is exactly large.
     */
    private final int[] imageResId = {
            R.drawable.ic_analog,
            R.drawable.ic_chart_resistance,
            R.drawable.ic_chart_voltage,
            R.drawable.ic_chart_current,
            R.drawable.ic_chart_dd,
            R.drawable.ic_table
    };

    /**
     * Index of the idd chart in the full six-page list, fixed at 4 by the constructor. It stays a
     * valid insert and remove index while the chart is absent.
     */
    private final int IDD_POSITION;
    /**
     * Smaller variants in the same order as imageResId, used for every screen size class other
     * than large.
     */
    private final int[] imageResIdSmall = {
            R.drawable.ic_analog_20,
            R.drawable.ic_chart_resistance_20,
            R.drawable.ic_chart_voltage_20,
            R.drawable.ic_chart_current_20,
            R.drawable.ic_chart_dd_20,
            R.drawable.ic_table_20
    };

    private final Context context;

    /**
     * Arguments key holding each chart's role. The arguments come back with restored fragments,
     * which lets the constructor match them by role rather than by order.
     */
    private static final String ARG_CHART_ROLE = "pager_chart_role";

    protected MainFragment mainScreen;
    protected TimeChartFragment ohmChartFragment;
    protected TimeChartFragment ampChartFragment;
    protected TimeChartFragment voltChartFragment;
    protected TimeChartFragment iddChartFragment;
    protected TableFragment tableFragment;

    public PagerAdapter(FragmentManager fm, Context context) {

        // With this behavior only the visible page reaches RESUMED; the other pages are held at
        // STARTED.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;

        // Reuse fragments restored by the fragment manager; chart fragments are matched by their role
        if (fm.getFragments().size() > 0) {
            // Restored charts are matched by the role kept in their arguments. Charts without one
            // fall back to the order they come back: ohm, volt, amp, idd. A fifth chart is ignored.
            int chartFragmentsCount = 0;
            // If several MainFragment or TableFragment instances come back, the last one seen is
            // kept.
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof MainFragment) {
                    mainScreen = (MainFragment) fragment;
                }
                if (fragment instanceof TimeChartFragment) {
                    chartFragmentsCount++;
                    TimeChartFragment fr = (TimeChartFragment) fragment;
                    Bundle args = fr.getArguments();
                    String role = args != null ? args.getString(ARG_CHART_ROLE) : null;
                    // chartFragmentsCount counts every chart, with or without a role, so a
                    // role-less chart's fallback slot depends on its overall place. For example,
                    // role-less charts restored in order A, B go to ohm and volt, while a chart
                    // carrying "amp" goes to amp wherever it appears.
                    if ("ohm".equals(role) || (role == null && chartFragmentsCount == 1)) {
                        ohmChartFragment = fr;
                    } else if ("volt".equals(role) || (role == null && chartFragmentsCount == 2)) {
                        voltChartFragment = fr;
                    } else if ("amp".equals(role) || (role == null && chartFragmentsCount == 3)) {
                        ampChartFragment = fr;
                    } else if ("idd".equals(role) || (role == null && chartFragmentsCount == 4)) {
                        iddChartFragment = fr;
                    }
                }
                if (fragment instanceof TableFragment) {
                    tableFragment = (TableFragment) fragment;
                }
            }
        }
        // Any slot that was not restored gets a fresh fragment, so all six references are non-null
        // from here on.
        if (mainScreen == null) {
            mainScreen = new MainFragment();
        }
        if (ohmChartFragment == null) {
            ohmChartFragment = new TimeChartFragment();
        }
        if (voltChartFragment == null) {
            voltChartFragment = new TimeChartFragment();
        }
        if (ampChartFragment == null) {
            ampChartFragment = new TimeChartFragment();
        }
        if (iddChartFragment == null) {
            iddChartFragment = new TimeChartFragment();
        }
        if (tableFragment == null) {
            tableFragment = new TableFragment();
        }

        // Restored charts are marked again too; this overwrites whatever role they had, so every
        // chart leaves the constructor tagged with its current slot.
        markChartRole(ohmChartFragment, "ohm");
        markChartRole(voltChartFragment, "volt");
        markChartRole(ampChartFragment, "amp");
        markChartRole(iddChartFragment, "idd");

        // Runs on reused fragments as well, so the localized title and unit are reapplied each
        // time the adapter is constructed. The idd chart gets an upper-cased title and the unit
        // "A".
        ohmChartFragment.build(context.getApplicationContext(), context.getApplicationContext().getString(R.string.md_resistance), "Ω");
        ampChartFragment.build(context.getApplicationContext(), context.getApplicationContext().getString(R.string.md_current), "A");
        voltChartFragment.build(context.getApplicationContext(), context.getApplicationContext().getString(R.string.md_voltage), "V");
        iddChartFragment.build(context.getApplicationContext(), context.getApplicationContext().getString(R.string.dielectric_discharge).toUpperCase(), "A");

        // This order fixes positions 0 to 5 and must match the order of both icon arrays, since
        // convertTitle indexes them by position.
        mFragmentList.add(mainScreen);
        mFragmentList.add(ohmChartFragment);
        mFragmentList.add(voltChartFragment);
        mFragmentList.add(ampChartFragment);
        mFragmentList.add(iddChartFragment);
        mFragmentList.add(tableFragment);

        // The small or large icon set is chosen from the screen size at construction time.
        mFragmentTitleList.add(convertTitle(0));
        mFragmentTitleList.add(convertTitle(1));
        mFragmentTitleList.add(convertTitle(2));
        mFragmentTitleList.add(convertTitle(3));
        mFragmentTitleList.add(convertTitle(4));
        mFragmentTitleList.add(convertTitle(5));

        // The list holds all six pages here, so this is always 4.
        IDD_POSITION = mFragmentList.indexOf(iddChartFragment);
    }

    public void setViewPagerRef(ViewPager viewPager) {
        this.mViewPager = viewPager;
    }

    public void setSlidingTabLayoutRef(SlidingTabLayout slidingTabLayout) {
        this.mSlidingTabLayout = slidingTabLayout;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Returns the fragment's current index, or POSITION_NONE when it is no longer in the list, for
     * example the idd chart after it is disabled. On notifyDataSetChanged that tells the ViewPager
     * to drop the page.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < mFragmentList.size(); i++) {
            if (object.equals(mFragmentList.get(i)))
                return i;
        }
        return PagerAdapter.POSITION_NONE;
    }

    public MainFragment getMainFragment() {
        return mainScreen;
    }

    public TimeChartFragment getOhmFragment() {
        return ohmChartFragment;
    }

    public TimeChartFragment getAmpFragment() {
        return ampChartFragment;
    }

    public TimeChartFragment getVoltFragment() {
        return voltChartFragment;
    }

    public TimeChartFragment getIddFragment() {
        return iddChartFragment;
    }

    public TableFragment tableFragment() {
        return tableFragment;
    }

    // Builds a tab title consisting only of the icon for the given position
    private CharSequence convertTitle(int pos) {
        int[] images = null;
        int imageId;
        SpannableString iconify;

        if (screenSizeIsLarge(context)) {
            images = imageResId;
        } else {
            images = imageResIdSmall;
        }

        // pos must be 0 to 5; a larger value throws ArrayIndexOutOfBoundsException.
        imageId = images[pos];

        // The single space is a placeholder character that the ImageSpan covers over the range [0,
        // 1).
        iconify = new SpannableString(" ");
        Drawable drawable = AppCompatResources.getDrawable(context, imageId);
        // If the drawable cannot be loaded, the title stays a plain space.
        if (drawable != null) {
            // An ImageSpan draws its drawable at the drawable's bounds, so the icon is sized to
            // its intrinsic width and height.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            iconify.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return iconify;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    /**
     * Does nothing when the chart is already in the requested state, so repeated calls are
     * harmless. Enabling with five pages puts the chart back at index 4, titled with
     * convertTitle(4), which picks the idd icon. The tab strip is then re-bound so it rebuilds its
     * tabs for the new count.
     */
    public void setIDDEnabled(boolean enabled) {
        boolean isIDDEnabled = mFragmentList.contains(iddChartFragment);

        if (enabled) {
            if (!isIDDEnabled) {
                mFragmentList.add(IDD_POSITION, iddChartFragment);
                mFragmentTitleList.add(IDD_POSITION, convertTitle(IDD_POSITION));
                notifyDataSetChanged();
                if (mViewPager != null && mSlidingTabLayout != null)
                    mSlidingTabLayout.setViewPager(mViewPager);
            }
        } else {
            if (isIDDEnabled) {
                // remove(int) removes by index. This works because only this method takes the
                // chart out, and it always sits at IDD_POSITION while present.
                mFragmentList.remove(IDD_POSITION);
                mFragmentTitleList.remove(IDD_POSITION);
                notifyDataSetChanged();
                if (mViewPager != null && mSlidingTabLayout != null)
                    mSlidingTabLayout.setViewPager(mViewPager);
            }
        }
    }

    /**
     * Creates an arguments bundle only when the fragment has none; otherwise it writes into the
     * existing bundle, so the fragment's other arguments are kept.
     */
    private static void markChartRole(TimeChartFragment fragment, String role) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putString(ARG_CHART_ROLE, role);
    }

    /**
     * Only SCREENLAYOUT_SIZE_LARGE counts; small, normal and xlarge all return false and get the
     * small icons.
     */
    private boolean screenSizeIsLarge(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
