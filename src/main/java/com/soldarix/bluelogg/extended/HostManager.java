/*
 * Gives one shared instance that reports facts about the device: whether Play services are present
 * and their version code, the SDK level, the manufacturer and the model, and whether a Bluetooth
 * adapter exists along with its state as a readable name. The only state it holds is the lazily
 * created instance, so every method reads fresh values from the system on each call.
 */
package com.soldarix.bluelogg.extended;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soldarix.bluelogg.logger.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostManager {
    private static HostManager hostManager;
    private final Logger log = LoggerFactory.getLogger(HostManager.class);

    private HostManager() { }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static HostManager getInstance() {
        if (HostManager.hostManager == null) {
            HostManager.hostManager = new HostManager();
        }
        return HostManager.hostManager;
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int errorCode = api.isGooglePlayServicesAvailable(context);
        return errorCode == ConnectionResult.SUCCESS;
    }

    public long getGooglePlayServicesVersion(Context context) {
        // Stays -1 when the lookup throws, for example when the Play services package is not
        // installed. The error is logged through LogManager's masking helper.
        long version = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "com.google.android.gms", 0);
            // The long version code combines the major and minor version codes on platforms that
            // have both.
            version = PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (Exception e) {
            log.error("getGooglePlayServicesVersion", LogManager.maskThrowable(e));
        }
        return version;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getManufacturer() {
        // Uppercased with the default locale, so callers can compare manufacturer names without
        // regard to case.
        return Build.MANUFACTURER.toUpperCase();
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * True when the device has a Bluetooth adapter, whether or not it is switched on.
     */
    public boolean isBluetoothAvailable (Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter() != null;
    }

    @SuppressLint("MissingPermission")
    public BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    @SuppressLint("MissingPermission")
    public String getBluetoothAdapterState (Context context) {
        if (isBluetoothAvailable(context)) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            return nameForState(bluetoothAdapter.getState());
        }
        return "NULL";
    }

    /**
     * Unknown values are shown with their number, for example 99 gives "?!?!? (99)".
     */
    private String nameForState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:             return "ON";
            case BluetoothAdapter.STATE_TURNING_ON:     return "TURNING_ON";
            case BluetoothAdapter.STATE_OFF:            return "OFF";
            case BluetoothAdapter.STATE_TURNING_OFF:    return "TURNING_OFF";
            // BLE states are hidden in the public SDK
            case 15:                                    return "BLE_ON";
            case 14:                                    return "BLE_TURNING_ON";
            case 16:                                    return "BLE_TURNING_OFF";
            default:return "?!?!? (" + state + ")";
        }
    }

}
