/*
 * Keeps one TabStrip child inside the horizontal scroll view and fills it in setViewPager, one tab
 * per adapter page, so the tab layout, text view id and even-width setting must be set before that
 * call to take effect. Page changes reach the strip through a listener held in a field, and taps
 * call setCurrentItem, which in turn fires that listener; the strip draws dividers and the
 * selection bar in onDraw, reading the colorizer each time.
 */
package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip over an instrument screen's pages: one tab per page of a ViewPager, titled by the
 * adapter's page title (text or an icon span), a tap selects the page, and the selected tab is
 * underlined in the colorizer's indicator colour, with dividers between the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator and divider colours of each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        /**
         * Asked for every tab but the first, with the divider drawn at that tab's left edge.
         */
        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private TabColorizer colorizer;
    private ViewPager viewPager;

    /**
     * Kept as a field so setViewPager can detach it from a previous pager.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            tabStrip.select(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower, which
        // lets even distribution share that width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * A text view id of 0 means the inflated layout itself is the TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        // Colours are read only in onDraw, so the strip is redrawn to pick up the new colorizer.
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        // Cleared before the null check, so passing null leaves an empty strip.
        tabStrip.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);

        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = null;
            TextView title = null;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If the id is not found or is not a TextView, the tab is kept but shows no title.
                View found = tabViewTextViewId != 0 ? tab.findViewById(tabViewTextViewId) : tab;
                if (found instanceof TextView) {
                    title = (TextView) found;
                }
            }
            if (tab == null) {
                title = new TextView(getContext());
                title.setPadding(16, 16, 16, 16);
                tab = title;
            }
            if (title != null) {
                title.setText(adapter.getPageTitle(i));
            }
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int position = i;
            // A tap only changes the page; the highlight follows through pageListener's
            // onPageSelected.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, params);
        }
        // Selects the current page once, since no page-change event fires for it.
        tabStrip.select(pager.getCurrentItem());
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int selected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw without this flag, and the indicator and dividers would
            // not appear.
            setWillNotDraw(false);
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            View tab = getChildAt(position);
            if (tab != null) {
                // Scrolls the outer HorizontalScrollView so the tab's left edge sits at the left;
                // before layout getLeft is 0.
                smoothScrollTo(tab.getLeft(), 0);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i > 0) {
                    paint.setColor(colorizer != null ? colorizer.getDividerColor(i) : Color.LTGRAY);
                    // A 1-pixel line over the middle half: with height 48 it runs from y 12 to 36.
                    canvas.drawRect(tab.getLeft(), height / 4f, tab.getLeft() + 1, height * 3 / 4f, paint);
                }
                if (i == selected) {
                    paint.setColor(colorizer != null ? colorizer.getIndicatorColor(i) : Color.GRAY);
                    // A 6-pixel bar across the selected tab: with height 48 it covers y 42 to 48.
                    canvas.drawRect(tab.getLeft(), height - 6, tab.getRight(), height, paint);
                }
            }
        }
    }
}
