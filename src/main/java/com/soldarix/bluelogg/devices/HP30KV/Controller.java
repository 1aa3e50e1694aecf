/*
 * Reuses the HP60KV controller as is, except that the constructor overrides two firmware fields
 * after the parent constructor has run.
 */
package com.soldarix.bluelogg.devices.HP30KV;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.extended.CommonUI;

public class Controller extends com.soldarix.bluelogg.devices.HP60KV.Controller {

    public Controller(FragmentActivity t, CommonUI ctrl10kvx, String deviceName, String deviceMAC) {
        super(t, ctrl10kvx, deviceName, deviceMAC);
        this.FIRMWARE_OHMS = Integer.MAX_VALUE;
        this.FIRMWARE_DISCHARGE = 0x00;
    }
}
