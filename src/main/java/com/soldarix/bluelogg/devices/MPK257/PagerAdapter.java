/*
 * Supplies the two pages of a view pager: page 0 is the gauge MainFragment and page 1 the
 * TableFragment, each held once and returned on every getItem call. The constructor first adopts
 * fragments the FragmentManager already holds, so after recreation the adapter's references match
 * the attached instances. It creates new fragments only when none is found. Page titles are icons
 * instead of text, with the icon size picked by screen size.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.bluelogg.R;

public
class PagerAdapter extends FragmentStatePagerAdapter {
    private MainFragment mainFragment;
    private TableFragment tableFragment;

    private final int[] imageResId = { R.drawable.ic_analog, R.drawable.ic_table };

    private final int[] imageResIdSmall = { R.drawable.ic_analog_20, R.drawable.ic_table_20 };

    private final Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        // Only the visible page is moved to the resumed state; the other page stops at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;

        if (fm.getFragments().size() > 0) {
            for (Fragment fr : fm.getFragments()) {
                if (fr instanceof  MainFragment) {
                    mainFragment = (MainFragment) fr;
                }
                if (fr instanceof TableFragment) {
                    tableFragment = (TableFragment) fr;
                }
            }
        }

        if (mainFragment == null) {
            mainFragment = new MainFragment();
        }

        if (tableFragment == null) {
            tableFragment = new TableFragment();
        }
    }

    @Override
    public @NonNull Fragment getItem(int position) {
        // Any position other than 0 yields the table page; getCount limits positions to 0 and 1.
        if (position == 0) {
            return mainFragment;
        }
        return tableFragment;
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public TableFragment table() {
        return tableFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only the LARGE size class picks the bigger icons; XLARGE fails the equality check below
        // and gets the small set.
        int[] imageId = (this.screenSizeIsLarge(context)) ? imageResId : imageResIdSmall;

        // A one-space string whose single character is covered by the icon span; if the drawable
        // cannot be loaded, the title stays a blank space.
        SpannableString sb = new SpannableString(" ");
        Drawable drawable = AppCompatResources.getDrawable(context, imageId[position]);
        if (drawable != null) {
            // The span draws the drawable within its bounds, so they are set to its intrinsic size
            // first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private boolean screenSizeIsLarge(Context context) {
        // 3 = LARGE - 4 = XLARGE
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
