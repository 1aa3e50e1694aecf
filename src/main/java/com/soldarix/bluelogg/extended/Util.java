/*
 * Switches a button between enabled and disabled looks: text buttons turn white or dark gray, and
 * image buttons become fully opaque or 20% opaque.
 */
package com.soldarix.bluelogg.extended;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class Util {


    public static void enableButton(Button button, boolean enable) {
        button.setEnabled(enable);
        button.setTextColor(enable ? Color.WHITE : Color.DKGRAY);
    }

    public static void enableButton(ImageButton button, boolean enable) {
        button.setEnabled(enable);
        button.setAlpha(enable ? 1.0f : 0.2f);
    }

    /**
     * Also shows or hides the button; hidden uses GONE, so the button takes no layout space.
     */
    public static void enableButton(ImageButton button, boolean enable, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setEnabled(enable);
        button.setAlpha(enable ? 1.0f : 0.2f);
    }
}
