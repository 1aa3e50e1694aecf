// The start: runs the app in its host (Robolectric) as a user starts it, with one paired stand-in
// instrument of each family Main opens. Not part of the test run (surefire picks *Test classes):
//   mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dopen=MD10KVR]
package com.soldarix.bluelogg.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.ListDevicesAdapter;
import com.soldarix.bluelogg.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts Host and pairs one Instrument for each of the twelve models, with serials counting up
 * from 210001 and addresses ending in the model's index in hex. It then launches Launcher, prints
 * each tab's visible texts and the first tab's device rows, and saves a PNG of the window. When
 * the open property names a listed device, it taps that row, starts Main with the resulting
 * intent, and prints Main's status, model and firmware labels and the instrument's frame count. It
 * then saves a PNG of Main and drops the instrument before tearing the activity down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * One model of each family Main opens (ids 20, 25, 70, 80, 105, 257, 4050, 4058, 10000,
     * 10001, 30000, 60000).
     */
    private static final String[] MODELS = {"MTD20KWR", "TM25R", "DT70KV", "HP80KV", "MPK105R", "MPK257",
            "EM4050", "EM4058", "MD10KVR", "MD10KVx", "HP30KV", "HP60KV"};

    @Test
    public void start() throws IOException {
        Host.start();
        Map<String, Instrument> instruments = new HashMap<>();
        for (int i = 0; i < MODELS.length; i++) {
            String serial = String.valueOf(210001 + i);
            instruments.put(MODELS[i], new Instrument(MODELS[i], serial));
            Host.pair(instruments.get(MODELS[i]), MODELS[i], serial, String.format("00:11:22:33:44:%02X", i));
        }

        ActivityController<Launcher> start = Robolectric.buildActivity(Launcher.class).create().start().resume().visible();
        Host.run(500);
        Launcher launcher = start.get();
        TabLayout tabs = launcher.findViewById(R.id.ui_tab_layout);
        ViewPager pager = launcher.findViewById(R.id.ui_view_pager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        ListView list = pages.getItem(0).requireView().findViewById(R.id.list);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("== Tab " + i + ": " + tabs.getTabAt(i).getText());
            System.out.println("   " + String.join(" | ", texts(pages.getItem(i).requireView())));
            if (i == 0) {
                for (int row = 0; row < list.getCount(); row++) {
                    System.out.println("   row " + row + ": " + String.join(" | ", texts(list.getAdapter().getView(row, null, list))));
                }
            }
        }
        snap(launcher, "target/start-launcher.png");

        String open = System.getProperty("open", "");
        if (open.isEmpty()) {
            return;
        }
        ListDevicesAdapter rows = (ListDevicesAdapter) list.getAdapter();
        int row = 0;
        while (row < rows.getCount() && !rows.getDevice(row).getName().equalsIgnoreCase(open)) {
            row++;
        }
        if (row == rows.getCount()) {
            System.out.println("No row for " + open);
            return;
        }
        list.performItemClick(rows.getView(row, null, list), row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        System.out.println("== Tap row " + row + " -> " + intent.getComponent().getShortClassName() + " " + intent.getExtras()
                + (launcher.isFinishing() ? ", Launcher finished" : ""));
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class, intent).setup();
        Host.run(3000);
        Main main = screen.get();
        System.out.println("== " + open + ": status \"" + text(main, R.id.lb_user_message) + "\", model \""
                + text(main, R.id.lb_model) + "\", firmware \"" + text(main, R.id.lb_firmware) + "\"");
        Instrument instrument = instruments.get(rows.getDevice(row).getName());
        System.out.println("   " + instrument.frames().size() + " frames from the app, first " + instrument.frames().get(0).trim());
        snap(main, "target/start-" + open + ".png");
        // The instrument goes away, so the link's reader thread ends and the run with it.
        instrument.drop();
        Host.run(100);
        screen.pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The texts of the shown TextViews (buttons too) under a view, in layout order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void snap(Activity activity, String file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
