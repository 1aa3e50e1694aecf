/*
 * Backs a ListView that shows two groups in one list: saved devices first, then devices found by a
 * scan that are not saved. Positions run through devicesSaved and then devicesNew, so a position p
 * at or past the saved count maps to devicesNew at p minus that count. getDevice, remove and
 * getView all depend on that mapping. Scan results go through addFound, which either appends a new
 * device or marks the matching saved one as near, and returns a list position that can be passed
 * to showProgressBar. Each mutator except clearAll calls notifyDataSetChanged.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListDevicesAdapter extends BaseAdapter {

    static class ViewHolder {// class helper for listView

        TextView header;
        TextView model;
        TextView address;
        ImageView icon;
        ImageButton button;
        ProgressBar progressBar;
    }

    private final Logger log = LoggerFactory.getLogger(ListDevicesAdapter.class);
    private final LayoutInflater inflater;
    private final Context context;
    private final List<MBluetoothDevice> devicesSaved = new ArrayList<>();
    private final List<MBluetoothDevice> devicesNew = new ArrayList<>();
    private View.OnClickListener onClickUnpair;

    /**
     * A value of -1 means no row shows the progress bar. Other values are list positions, not
     * indexes into either group.
     */
    private int progressBarIndex = -1;


    /**
     * Create the adapter.
     */
    public ListDevicesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Clear list and reset pointers
     */
    public void clearAll() {
        // Unlike clear, empties both groups and does not call notifyDataSetChanged.
        try {
            progressBarIndex = -1;
            devicesNew.clear();
            devicesSaved.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clear array devices
     */
    public void clear() {
        // Keeps saved devices but marks them all not near, and drops every scan-only device.
        try {
            progressBarIndex = -1;
            resetNears();
            devicesNew.clear();
            notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Set all devices IS NEAR=FALSE
     */
    public void resetNears() {
        try {
            for (MBluetoothDevice d : devicesSaved) {
                d.setIsNear(false);
            }
            notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Add devices saved
     */
    public void add(ArrayList<MBluetoothDevice> list) {
        if ((list == null) || (list.isEmpty())) {
            return;
        }
        // Skips duplicates, judged by MBluetoothDevice.equals, which compares address, name and
        // serial together.
        for (MBluetoothDevice d : list) {
            if (!devicesSaved.contains(d)) {
                devicesSaved.add(d);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Add a saved device
     */
    public int add(MBluetoothDevice device) {
        if (device == null) {
            return 0;
        }
        if (devicesSaved.isEmpty() || !devicesSaved.contains(device)) {
            devicesSaved.add(device);
        }
        notifyDataSetChanged();
        // Returns size minus one. That is the device's position only when it was just appended;
        // for a duplicate it is the last saved row, and a null device returns 0.
        return (devicesSaved.size() > 0) ? (devicesSaved.size() - 1) : 0;
    }

    /**
     * Add devices not saved
     */
    public int addFound(MBluetoothDevice device) {
        if (device == null) {
            return 0;
        }
        int index = 0;

        // A device in neither group is marked near and appended to the new group. Its position is
        // the saved count plus the new count minus one; with 3 saved devices and this one as the
        // 2nd new device, that gives 4.
        if ((devicesNew.isEmpty() || !devicesNew.contains(device)) && !devicesSaved.contains(device)) {
            device.setIsNear(true);
            devicesNew.add(device);
            index = (devicesSaved.size() + devicesNew.size()) - 1;
        } else {
            // The device is already listed. If it is saved, its saved row is marked near and that
            // row's position is returned; a repeat of a new-group device finds no match here and
            // returns 0.
            for (int i = 0; i < devicesSaved.size(); i++) {
                if (devicesSaved.get(i).equals(device)) {
                    devicesSaved.get(i).setIsNear(true);
                    index = i;
                    break;
                }
            }
        }
        notifyDataSetChanged();
        return index;
    }

    @Override
    public int getCount() {
        return devicesSaved.size() + devicesNew.size();
    }

    /**
     * Return device by position
     */
    public MBluetoothDevice getDevice(int position) {
        // Returns null for a negative position and for any position past both groups.
        if (position < 0) {
            return null;
        }
        if (position < devicesSaved.size()) {
            return devicesSaved.get(position);
        } else if (position < (devicesSaved.size() + devicesNew.size())) {
            position -= devicesSaved.size();
            return devicesNew.get(position);
        }
        return null;
    }

    public void remove(int position) {
        // A position past both groups removes nothing.
        if (position < devicesSaved.size()) {
            devicesSaved.remove(position);
            notifyDataSetChanged();
        } else if (position < (devicesSaved.size() + devicesNew.size())) {
            position -= devicesSaved.size();
            devicesNew.remove(position);
            notifyDataSetChanged();
        }
        notifyDataSetChanged();
    }

    @Override
    public String getItem(int position) {

        MBluetoothDevice device = getDevice(position);

        if (device != null) {
            // Shows the name and address on two lines, or "Error" when the position has no device.
            return device.getName() + "\n" + device.getAddress();
        }
        return "Error";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * OnclickListener to button on listview item
     */
    public void setUnpairOnClick(View.OnClickListener onClickUnpair) {
        this.onClickUnpair = onClickUnpair;
    }

    /**
     * Show the progressBar on the position
     */
    public void showProgressBar(int position) {
        progressBarIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Hide the progressBar
     */
    public void hideProgressBar() {
        progressBarIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     * Return the  view of the specified item position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflates a row only when there is no recycled view; the ViewHolder stored in the tag
        // saves repeating the findViewById lookups on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bluetooth_list_dev, parent, false);

            holder = new ViewHolder();
            holder.header = convertView.findViewById(R.id.lbl_header);
            holder.model = convertView.findViewById(R.id.lbl_model);
            holder.address = convertView.findViewById(R.id.lbl_mac);
            holder.icon = convertView.findViewById(R.id.ico_dev);
            holder.button = convertView.findViewById(R.id.bt_unpair);
            holder.progressBar = convertView.findViewById(R.id.pb_connecting);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MBluetoothDevice device = getDevice(position);

        if (device == null) {
            // A position with no device returns the view without filling it.
            return convertView;
        }

        // Appends " (LE)" for Bluetooth Low Energy devices, using the saved type when one was
        // given.
        String type = (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) ? " (LE)" : "";

        String model = device.getName() + " " + device.getSerial() + type;
        holder.model.setText(model);
        holder.address.setText(device.getAddress());

        // Headers sit on the first saved row and on the first new row. With no saved devices,
        // position 0 equals the saved size, and the second branch shows the new header.
        if ((position == 0) && !devicesSaved.isEmpty() && (holder.header != null)) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(context.getString(R.string.configured_devices));
        } else if ((position == devicesSaved.size()) && (holder.header != null)) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(context.getString(R.string.new_devices));
        } else if (holder.header != null) {
            holder.header.setVisibility(View.GONE);
        }

        if (device.isNear()) {
            holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_found, null));
        } else {
            holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_disabled, null));
        }

        // The unpair button shows only on saved rows. Every button gets the same shared listener,
        // and this method gives it no row position.
        if (position >= devicesSaved.size()) {
            holder.button.setVisibility(View.GONE);
        } else {
            holder.button.setVisibility(View.VISIBLE);
        }

        if (onClickUnpair != null) {
            holder.button.setOnClickListener(onClickUnpair);
        }

        // INVISIBLE rather than GONE keeps the bar's space in the row, so rows keep the same
        // layout whether or not the bar shows.
        if (position == progressBarIndex) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
