// Host setting (Robolectric): lets android.widget.TabHost and its TabSpec run their own code.
// Robolectric's shadow finds the tab widget and the tab contents only through an Activity context,
// so a TabHost inside a Dialog (a themed context) has none there. Add both with
// @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}).
package com.soldarix.bluelogg.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
