/*
 * Keeps pages as a list of fragments in the order addFragment is called and gives each tab a title
 * that is a single space covered by an icon span, picking the full-size icons on large screens and
 * the 20-size ones elsewhere.
 */
package com.soldarix.bluelogg.devices.TM25R;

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

/**
 * Pages in the order they are added: the main readings screen, then the table. Each title is
 * an icon with no text, the analog icon for the first page and the table icon for the second.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final int[] imageResId = {R.drawable.ic_analog, R.drawable.ic_table};
    private final int[] imageResIdSmall = {R.drawable.ic_analog_20, R.drawable.ic_table_20};
    private final Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        // Only the page on screen is resumed; the others are kept at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void addFragment(Fragment fragment) {
        // Does not call notifyDataSetChanged, so a pager already showing this adapter is not told
        // of the new page.
        mFragmentList.add(fragment);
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
        // Only SCREENLAYOUT_SIZE_LARGE counts; xlarge screens get the small icons too.
        boolean large = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        SpannableString title = new SpannableString(" ");
        // The icon arrays hold two entries, so a third page throws ArrayIndexOutOfBoundsException
        // here.
        Drawable image = AppCompatResources.getDrawable(context, (large ? imageResId : imageResIdSmall)[position]);
        if (image != null) {
            // Without bounds the drawable has zero size and the span would draw nothing.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            title.setSpan(new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return title;
    }
}
