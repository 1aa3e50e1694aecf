/*
 * Wraps a system BluetoothDevice with the model name and serial that the app shows and saves, plus
 * a near flag that the list adapter sets during scans. One constructor takes model and serial as
 * stored; the other splits the advertised device name into model and serial. equals and hashCode
 * use address, name and serial together, and the adapter's duplicate checks rely on that. Ordering
 * compares names only, ignoring case. startActivity hands the device's details to the app's Main
 * activity and closes the current one.
 */
package com.soldarix.bluelogg.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.soldarix.DeviceList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBluetoothDevice implements Comparable<MBluetoothDevice> {

    private final Logger log = LoggerFactory.getLogger(MBluetoothDevice.class);

    private final BluetoothDevice device;
    private final Activity activity;
    private final int id;
    private boolean near = false;
    private String name;
    private final String serial;
    /**
     * -1 means no type is known, and getType then asks the system device.
     */
    private int type = -1;

    public MBluetoothDevice(Activity activity, BluetoothDevice device, String model, String serial, int id, int type) {
        this.activity = activity;
        this.device = device;
        this.name = model.trim();
        this.serial = serial.trim();
        this.id = id;
        this.type = type;
    }

    public MBluetoothDevice(Activity activity, BluetoothDevice device, int id) {
        this.activity = activity;
        this.device = device;
        // Splits the name at the last '-': "AB-1234" gives model "AB" and serial "1234", and
        // "X-Y-9" gives "X-Y" and "9". A model of two characters or fewer is looked up by
        // getModelBySku, and the short name is kept if that lookup throws. type stays -1 with this
        // constructor.
        int index = device.getName().lastIndexOf("-");
        name = device.getName().substring(0, index);
        if ((name.length() <= 2)) {
            try {
                name = DeviceList.getModelBySku(name);
            } catch (Exception ignored) {
            }
        }
        serial = device.getName().substring(index + 1);
        this.id = id;
    }

    void setIsNear(boolean near) {
        this.near = near;
    }

    boolean isNear() {
        return this.near;
    }

    public int getType() {
        if (type > -1) {
            return type;
        } else {
            return device.getType();
        }
    }

    public String getName() {
        return name;
    }

    public String getSerial() {
        return serial;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void startActivity() {
        try {
            // Resolves the Main activity by class name at run time; a failure to start it is
            // logged, and finish is then never reached.
            final Intent intent = new Intent(activity, Class.forName("com.soldarix.bluelogg" + ".Main"));
            intent.putExtra("MAC", device.getAddress());
            intent.putExtra("SERIAL", serial);
            intent.putExtra("MODEL", name);
            intent.putExtra("ID", id);
            // The type the list knew (saved for LE devices): Main picks the link by it.
            intent.putExtra("TYPE", getType());
            activity.startActivity(intent);
            // Ends the current activity right after starting Main.
            activity.finish();

        } catch (Exception e) {
            log.error("startActivity", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else {
            try {
                if (!(obj instanceof MBluetoothDevice)) {
                    return false;
                }
                MBluetoothDevice target = (MBluetoothDevice) obj;
                // Any exception raised while comparing, such as one from a missing wrapped device,
                // makes equals return false.
                return (this.getDevice().getAddress().equals(target.getDevice().getAddress())
                        && this.name.equals(target.name) && this.serial.equals(target.serial));
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + name.hashCode();
        result = prime * result + serial.hashCode();
        result = prime * result + device.getAddress().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "| NAME: " + name + " | SN: " + serial + " | MAC: " + device.getAddress() + " | EQUIPMENT: ";
    }

    @Override
    public int compareTo(MBluetoothDevice another) {
        // Orders by name only, so two devices with equal names compare as 0 even when equals is
        // false.
        return name.compareToIgnoreCase(another.name);
    }
}
