/*
 * Main screen of the app: a tabbed pager with four pages (devices, files, reports, about) built by
 * PagerAdapter and labelled in onCreate. onCreate also sets up logging, a PermissionsManager
 * shared with the pages and a SavedTests store on the app database. Each of these is created only
 * while its field is still null. Leaving by a back press or by destruction runs closeApp, which
 * asks the adapter to close its fragments and then finishes the activity.
 */
package com.soldarix.bluelogg.launcher;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.bluelogg.PermissionsManager;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.Database;
import com.soldarix.bluelogg.exceptions.DefaultExceptionHandler;
import com.soldarix.bluelogg.filesmanager.SavedTests;
import com.soldarix.bluelogg.logger.LogManager;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher extends AppCompatActivity {

    // logger
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    // ui
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private PermissionsManager mPermissionsManager;
    private SavedTests mSavedTests;

    private PagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogManager.checkIsEnabled(this);

        setContentView(R.layout.launcher_screen);

        if (mViewPager == null) {
            mViewPager = findViewById(R.id.ui_view_pager);
        }

        if (mTabLayout == null) {
            mTabLayout = findViewById(R.id.ui_tab_layout);
            // Linking before the adapter exists still works: TabLayout builds its tabs from the
            // adapter once setAdapter runs below, which is why the tab labels are set only after
            // that.
            mTabLayout.setupWithViewPager(mViewPager);
        }

        if (mPermissionsManager == null) {
            mPermissionsManager = new PermissionsManager(this);
        }

        if(mSavedTests == null) {
            // The store gets the absolute path of the database file whose name comes from
            // Database.Entry, resolved in the app's database directory.
            mSavedTests = new SavedTests(this, getDatabasePath(Database.Entry.getDbName()).getAbsolutePath(), mPermissionsManager);

        }

        if (mPagerAdapter == null) {
            mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mPermissionsManager);
            mViewPager.setAdapter(mPagerAdapter);

            // keep every page loaded
            mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        }

        // Tab indexes follow the page order in PagerAdapter. requireNonNull throws at startup if a
        // tab is missing, for example if the adapter had fewer than four pages.
        Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(R.drawable.ic_device_outline);
        Objects.requireNonNull(mTabLayout.getTabAt(0)).setText(R.string.devices);

        Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(R.drawable.ic_files_stack);
        Objects.requireNonNull(mTabLayout.getTabAt(1)).setText(R.string.files);

        Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(R.drawable.ic_reports_stack);
        Objects.requireNonNull(mTabLayout.getTabAt(2)).setText(R.string.reports);

        Objects.requireNonNull(mTabLayout.getTabAt(3)).setIcon(R.drawable.ic_about);
        Objects.requireNonNull(mTabLayout.getTabAt(3)).setText(R.string.about);

        View ui_btn_close = findViewById(R.id.ui_btn_close);
        ui_btn_close.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An uncaught error shows the error screen, reported from the screen in front.
        Thread.setDefaultUncaughtExceptionHandler(DefaultExceptionHandler.build(this));
    }

    /**
     * A back press closes the app instead of using the default back handling, so the devices page
     * is closed before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        closeApp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mLog.info("onDestroy...");

        // Runs closeApp here too, so the fragments are closed even when the activity is destroyed
        // without a back press; after a back press this is a second call.
        closeApp();
    }

    /**
     * Fragments are closed before finish is called.
     */
    private void closeApp() {
        mLog.info("Closing app...");

        if(mPagerAdapter != null) {
            mPagerAdapter.closeFragments();
        }

        finish();
    }
}
