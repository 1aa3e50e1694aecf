/*
 * Reuses the HP60KV controller unchanged except for two firmware constants, which it overrides
 * once the parent constructor has run.
 */
package com.soldarix.bluelogg.devices.HP80KV;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.extended.CommonUI;

public class Controller extends com.soldarix.bluelogg.devices.HP60KV.Controller {

    public Controller(FragmentActivity fa, CommonUI UI, String name, String address) {

        super(fa, UI, name, address);

        // Change firmware definitions inherited from the parent controller
        FIRMWARE_OHMS = Integer.MAX_VALUE;
        // These assignments follow super, so any use of these fields inside the parent constructor
        // still sees the parent's values.
        FIRMWARE_DISCHARGE = 0x00;
    }
}
