package com.soldarix.bluelogg.devices.EM40XX;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * The two pages of the EM4058 screen, main readings then table, with the icon titles of the
 * TM25R pager.
 */
public class PagerAdapter extends com.soldarix.bluelogg.devices.TM25R.PagerAdapter {

    private final MainScreen mainScreen = new MainScreen();
    private final Charts table = new Charts();

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
        addFragment(mainScreen);
        addFragment(table);
    }

    MainScreen mainScreen() {
        return mainScreen;
    }

    Charts table() {
        return table;
    }
}
