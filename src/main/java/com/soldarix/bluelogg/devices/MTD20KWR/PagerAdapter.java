/*
 * Supplies the two pages of a view pager, a MainScreen at index 0 and a TableScreen at index 1,
 * each with an icon-only tab title. The constructor reuses fragment instances the FragmentManager
 * already holds, as after the activity is recreated, and creates new ones only when none are
 * found. mainScreen() and table() then return those same instances, so callers reach the pages
 * that are actually shown.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<CharSequence> mFragmentTitleList = new ArrayList<>();

    private final int[] imageResId = {
            R.drawable.ic_analog,
            R.drawable.ic_table
    };

    private final int[] imageResIdSmall = {
            R.drawable.ic_analog_20,
            R.drawable.ic_table_20
    };

    private MainScreen mainScreen;
    private TableScreen table;
    private final Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        // With this behaviour only the page on screen is moved to the resumed state; the other
        // page stays at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        if(fm.getFragments().size() > 0) {
            // If the manager holds several fragments of one type, the last one in its list is the
            // one kept.
            for (Fragment fragment : fm.getFragments()) {
                if(fragment instanceof MainScreen){
                    this.mainScreen = (MainScreen) fragment;
                }
                if(fragment instanceof TableScreen){
                    this.table = (TableScreen) fragment;
                }
            }
        }

        if(mainScreen == null) {
            mainScreen = new MainScreen();
        }
        if(table == null) {
            table = new TableScreen();
        }

        table.setChartType(3, "");
        mFragmentList.add(mainScreen);
        mFragmentList.add(table);
        mFragmentTitleList.add(convertTitle( 0));
        mFragmentTitleList.add(convertTitle( 1));
    }

    @Override
    public Fragment getItem(int position) {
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

    private CharSequence convertTitle(int position) {
        int[] imageResIds;
        // Only the LARGE size bucket selects the full-size icons; small, normal and xlarge screens
        // all get the 20 variants.
        imageResIds = this.screenSizeIsLarge(context) ? imageResId : imageResIdSmall;
        // The single space is the character the ImageSpan replaces, so the tab shows only the
        // icon; if the drawable cannot be loaded, the title stays a blank space.
        SpannableString title = new SpannableString(" ");
        // Position indexes icon arrays of two entries, so only 0 and 1 are valid here.
        Drawable image = AppCompatResources.getDrawable(context, imageResIds[position]);
        if (image != null) {
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            title.setSpan(new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return title;
    }

    MainScreen mainScreen() {
        return this.mainScreen;
    }

    TableScreen table() {
        return this.table;
    }

    private boolean screenSizeIsLarge(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
