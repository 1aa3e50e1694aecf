/*
 * Supplies a two-page pager whose first page is a MainFragment and second a ChartFragment, with
 * tabs titled by icons only. The constructor first looks through the fragments the manager already
 * holds and reuses any of those two types. It creates a new fragment only when none of that type
 * is found, so getItem hands back the same two instances for the life of the adapter.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.bluelogg.R;

public class PagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final int[] imageResId = {R.drawable.ic_analog, R.drawable.ic_table};
    private final int[] imageResIdSmall = {R.drawable.ic_analog_20, R.drawable.ic_table_20};
    private MainFragment mainFragment;
    private ChartFragment table;

    // Constructor
    public PagerAdapter(FragmentManager fragmentManager, Context context) {
        // With this behaviour only the visible page's fragment is resumed; the other page is held
        // at most in the started state.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        if (fragmentManager.getFragments().size() > 0) {
            for (Fragment frag : fragmentManager.getFragments()) {
                if (frag instanceof MainFragment)
                    mainFragment = (MainFragment) frag;
                if (frag instanceof ChartFragment)
                    table = (ChartFragment) frag;
            }
        }
        if (mainFragment == null)
            mainFragment = new MainFragment();
        if (table == null)
            table = new ChartFragment();
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return 2;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the chart fragment; getCount limits positions to 0 and
        // 1.
        return (position == 0) ? mainFragment : table;
    }

    MainFragment getMainFragment() {
        return mainFragment;
    }

    ChartFragment table() {
        return table;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be 0 or 1, the length of both icon arrays. Only the LARGE size bucket
        // picks the full icons; small, normal and extra-large screens all get the _20 set.
        int[] iconList = screenSizeIsLarge(context) ? imageResId : imageResIdSmall;
        // The single space is the character the image span replaces, so the title shows only the
        // icon; if the drawable can't be loaded, the title stays a blank space.
        SpannableString sb = new SpannableString(" ");
        Drawable drawable = AppCompatResources.getDrawable(context, iconList[position]);
        if (drawable != null) {
            // ImageSpan draws within the drawable's bounds, so they must be set; using the
            // intrinsic size keeps the icon unscaled.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private boolean screenSizeIsLarge(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
