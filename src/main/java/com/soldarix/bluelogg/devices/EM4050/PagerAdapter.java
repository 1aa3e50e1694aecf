/*
 * Supplies a two-page pager: page 0 is a MainScreen and page 1 a Charts table, each labeled by an
 * icon, not text. The constructor first reuses instances the fragment manager already holds, such
 * as after the activity is recreated, and creates only what is missing. This way the pager and the
 * mainScreen and table accessors point at the same fragments. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. Titles are built once,
 * so icons picked by screen size stay fixed for this adapter's life.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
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
    private final Context context;
    private MainScreen mainScreen;
    private Charts table;
    /**
     * Indexed by page position, 0 for the main screen and 1 for the table; each array needs one
     * entry per page.
     */
    private final int[] imageResId = new int[]{R.drawable.ic_analog, R.drawable.ic_table};
    private final int[] imageResIdSmall = new int[]{R.drawable.ic_analog_20, R.drawable.ic_table_20};

    public PagerAdapter(FragmentManager fm, final Context context) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        // reuse fragments already restored by the manager
        if (fm.getFragments().size() > 0) {
            for (Fragment frag : fm.getFragments()) {
                if (frag instanceof MainScreen) {
                    mainScreen = (MainScreen) frag;
                }
                if (frag instanceof Charts) {
                    table = (Charts) frag;
                }
            }
        }

        if (mainScreen == null) {
            mainScreen = new MainScreen();
        }

        if (table == null) {
            table = new Charts();
        }

        // Set on reused and new fragments alike, so a restored table gets the same type as a new
        // one.
        table.setChartType(Charts.TABLE, "");

        mFragmentList.add(mainScreen);
        mFragmentList.add(table);

        // Titles are added in page order, so getPageTitle and getItem agree for each position.
        mFragmentTitleList.add(convertTitle(0));
        mFragmentTitleList.add(convertTitle(1));
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 exist; any other throws IndexOutOfBoundsException from the list.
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

    private CharSequence convertTitle(final int i) {
        final int[] images = screenSizeIsLarge(context) ? imageResId : imageResIdSmall;
        // The single space is the character the ImageSpan replaces. If the drawable is null, the
        // title stays a blank space.
        SpannableString sb = new SpannableString(" ");
        Drawable drawable = AppCompatResources.getDrawable(context, images[i]);
        if (drawable != null) {
            // A Drawable's bounds start empty, so they are set to its intrinsic size before the
            // span draws it.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    MainScreen mainScreen() {
        return mainScreen;
    }

    Charts table() {
        return table;
    }

    private boolean screenSizeIsLarge(final Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits. Only LARGE matches, so small, normal and extra-large
        // screens all get the 20-size icons.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
