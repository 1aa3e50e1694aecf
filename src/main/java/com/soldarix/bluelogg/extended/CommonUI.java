/*
 * Helpers that update views of one activity: battery icon, button states, a message banner, the
 * keep-screen-on flag and LED layers. Most methods look views up by id and return quietly when the
 * view, or for LEDs its drawable, is missing. The LED helpers change the alpha of layers 1 to 3 of
 * a LayerDrawable, so the drawable needs at least four layers.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

public class CommonUI {
    /**
     * These drawable ids are the kind of value messageBox expects for its color argument.
     */
    public static final int COLOR_BLACK     = R.drawable.chamfer_small_black;
    public static final int COLOR_GREEN     = R.drawable.chamfer_small_green;
    public static final int COLOR_YELLOW    = R.drawable.chamfer_small_yellow;
    public static final int COLOR_RED       = R.drawable.chamfer_small_red;

    // Constants
    public static final int LED_GREEN       = 1;

    // Variables
    private Activity activity;

    public CommonUI(Activity activity) {
        this.activity = activity;
    }

    /**
     * Maps a percentage to one of eleven icons using strict lower bounds: 100 gives bat_100, 85
     * gives bat_90, 80 gives bat_80, and 5 or less gives bat_0.
     */
    public void batteryIcon(int layout, int inputLevel) {
        ImageView icon = activity.findViewById(layout);
        int idx;
        if (icon == null)
            return;
        // The tag keeps the last resource id set here, so an unchanged level skips
        // setImageResource; the cast expects no other code to store a non-Integer tag.
        Integer resId = (Integer)icon.getTag();
        if (inputLevel > 99)
            idx = R.drawable.bat_100;
        else if (inputLevel > 80)
            idx = R.drawable.bat_90;
        else if (inputLevel > 70)
            idx = R.drawable.bat_80;
        else if (inputLevel > 60)
            idx = R.drawable.bat_70;
        else if (inputLevel > 50)
            idx = R.drawable.bat_60;
        else if (inputLevel > 40)
            idx = R.drawable.bat_50;
        else if (inputLevel > 30)
            idx = R.drawable.bat_40;
        else if (inputLevel > 20)
            idx = R.drawable.bat_30;
        else if (inputLevel > 10)
            idx = R.drawable.bat_20;
        else if (inputLevel > 5)
            idx = R.drawable.bat_10;
        else
            idx = R.drawable.bat_0;

        // Update battery icon if the battery level has changed
        if (resId == null || resId != idx) {
            // Image and tag are set together, so the next call compares against the icon actually
            // shown.
            icon.setImageResource(idx);
            icon.setTag(idx);
        }
    }

    public void enableButton(Button btn, boolean enabled) {
        if (btn != null)
            btn.setEnabled(enabled);
    }

    /**
     * Same body as enableButton(Button, boolean).
     */
    public void enableButtonBg(Button btn, boolean enabled) {
        if (btn != null)
            btn.setEnabled(enabled);
    }

    /**
     * setEnabled is called only when the state differs.
     */
    public void enableButton(ImageButton btn, boolean enable) {
        if (btn != null && btn.isEnabled() != enable)
            btn.setEnabled(enable);
    }

    public void enableButtonImage(int layout, boolean enable) {
        ImageButton btn = activity.findViewById(layout);
        if (btn != null)
            btn.setEnabled(enable);
    }

    public void enableButtonImage(final ImageButton btn, boolean enable) {
        if (btn != null)
            btn.setEnabled(enable);
    }

    public void changeButtonImage(int layout, int drawableId, boolean enabled) {
        ImageButton btn = activity.findViewById(layout);
        if (btn == null)
            return;
        btn.setImageResource(drawableId);
        // Enabling looks the button up by id a second time through enableButtonImage.
        enableButtonImage(layout, enabled);
    }

    public void changeButtonImage(ImageButton btn, int drawableId, boolean enabled) {
        if (btn == null) {
            return;
        }
        btn.setImageResource(drawableId);
        enableButtonImage(btn, enabled);
    }

    public void enableButton(ImageButton btn, boolean enable, boolean visible) {
        if (btn == null)
            return;
        // Hiding uses GONE, so a hidden button also gives up its layout space.
        btn.setVisibility(visible ? View.VISIBLE : View.GONE);
        btn.setEnabled(enable);
    }

    /**
     * color must be a drawable resource id such as COLOR_GREEN, because it is loaded with
     * getDrawable; if any of the three views is missing from the layout, nothing changes.
     */
    public void messageBox(String text, int color, boolean showProgress) {
        FrameLayout frameMessageBox = activity.findViewById(R.id.ct_user_message);
        TextView tv = activity.findViewById(R.id.lb_user_message);
        ProgressBar pBar = activity.findViewById(R.id.pBar);

        if (frameMessageBox == null || tv == null || pBar == null)
            return;

        frameMessageBox.setBackground(activity.getResources().getDrawable(color));
        tv.setText(text);

        if (showProgress) {
            pBar.setVisibility(View.VISIBLE);
        }
        else {
            pBar.setVisibility(View.GONE);
        }
    }

    public void keepTheScreenOn(boolean state) {
        if (activity != null && activity.getWindow() != null) {
            if (state) {
                // FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible; clearing
                // it lets the normal timeout apply.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Alpha 255 shows a layer and 0 hides it; the drawable must be a LayerDrawable or the cast
     * throws, and layerNumber must be within its layer count.
     */
    public void changeAlphaLED(int imageView, int layerNumber, boolean visible) {
        ImageView imageLayer = activity.findViewById(imageView);
        if (imageLayer == null)
            return;

        LayerDrawable d = (LayerDrawable)imageLayer.getDrawable();
        if (d == null)
            return;

        if (visible)
            d.getDrawable(layerNumber).setAlpha(255);
        else
            d.getDrawable(layerNumber).setAlpha(0);
    }

    /**
     * Hides layers 1, 2 and 3; layer 0 is never touched, so it stays as the base.
     */
    public void turnOffLED(int imageView) {
        changeAlphaLED(imageView, LED_GREEN, false);
        changeAlphaLED(imageView, 2, false);
        changeAlphaLED(imageView, 3, false);
    }

    public void statusBlinkLED(int imageView) {
        changeAlphaLED(imageView, 3, true);
    }

    public void statusBlinkLEDrx(int imageView) {
        // Hides layer 3, then shows layer 2.
        changeAlphaLED(imageView, 3, false);
        changeAlphaLED(imageView, 2, true);
    }

    public void statusBlinkLEDnotRx(int imageView) {
        changeAlphaLED(imageView, 3, false);
    }
}
