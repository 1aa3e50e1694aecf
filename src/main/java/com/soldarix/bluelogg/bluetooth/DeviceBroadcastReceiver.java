/*
 * Turns Bluetooth system broadcasts into messages on the Handler given to setHandler. A bond-state
 * change arrives as STATE_CHANGED, with the new bond state as obj. Discovery start, each named
 * device found and discovery end arrive as STARTED, FOUND and FINISHED. Any exception in
 * onReceive, including one from a handler that was never set, is logged and not rethrown.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceBroadcastReceiver extends BroadcastReceiver {

    public final static int STARTED = 1;
    public final static int FOUND = 2;
    public final static int FINISHED = 3;
    public final static int STATE_CHANGED = 4;

    private final Logger log = LoggerFactory.getLogger(DeviceBroadcastReceiver.class);

    private Handler handler;

    public void setHandler(Handler mHandler) {
        handler = mHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Falls back to BluetoothDevice.ERROR when the extra is absent; the int travels
                // boxed in obj, with arg1 and arg2 left at 0.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                handler.obtainMessage(STATE_CHANGED, 0, 0, state).sendToTarget();
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                handler.obtainMessage(STARTED, 0, 0, "").sendToTarget();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices that have no name are dropped and never reach the handler.
                if (device != null && device.getName() != null) {
                    handler.obtainMessage(FOUND, 0, 0, device).sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                handler.obtainMessage(FINISHED, 0, 0, "").sendToTarget();
            }
        } catch (Exception e) {
            log.error("DeviceBroadcastReceiver", e);
        }
    }
}
