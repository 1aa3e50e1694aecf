/*
 * Shows the Bluetooth devices the app can open and lets the user scan, open, bond and unbond them.
 * The list is built from bonded devices whose names parse to a known model, then BLE devices
 * stored in a local database, then devices reported by a discovery scan. The scan button only asks
 * for permission. A grant arrives as message 2 on a main-looper Handler, or the enable-Bluetooth
 * activity returns, and either one calls scan(). scan() registers a broadcast receiver whose
 * message codes drive the UI state, found-device parsing and bond handling. close() cancels
 * discovery and unregisters that receiver.
 */
package com.soldarix.bluelogg.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.bluelogg.PermissionsManager;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.Database;
import com.soldarix.bluelogg.bluetooth.DeviceBroadcastReceiver;
import com.soldarix.bluelogg.bluetooth.ListDevicesAdapter;
import com.soldarix.bluelogg.bluetooth.MBluetoothDevice;
import com.soldarix.bluelogg.bluetooth.SavedDevice;
import com.soldarix.bluelogg.dummy.IUpdateInterface;
import com.soldarix.bluelogg.extended.HostManager;
import com.soldarix.bluelogg.logger.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most fields are set in onCreateView, and every later callback reads them. The permissions
 * manager should be injected before the view is created, because the scan-result handler is
 * installed there only when it is non-null.
 */
public class BluetoothDevicesFragment extends Fragment {

    private final Logger mLog = LoggerFactory.getLogger(this.getClass());

    //region Widgets
    private Button ui_btn_scan;
    private Button ui_btn_stop;
    private ListView ui_ltv_devices_list;
    private ProgressBar ui_progress_bar;
    //endregion

    private final HostManager mHostManager = HostManager.getInstance();

    /**
     * The inflated root view. Most methods derive the application context from it and look up
     * widgets through it, so they rely on onCreateView having run.
     */
    private View mView;
    /**
     * The application context, used to build the database and adapter and to read strings.
     */
    private Context mContext;
    /**
     * Set at the end of onCreateView. The list updater posts its refresh onto this activity's UI
     * thread.
     */
    private Activity mActivity;

    /**
     * Its Bluetooth handler is replaced here in onCreateView and, for a while, by getListUpdater.
     */
    private PermissionsManager mPermissionsManager;

    /**
     * Holds the rows. ListView positions from clicks, long clicks and the checked item all index
     * into it.
     */
    private ListDevicesAdapter mListDevicesAdapter;
    /**
     * Stores the BLE devices the user has opened, keyed by serial, so they can be listed again
     * without a scan.
     */
    private Database mDatabase;
    /**
     * Registered once per fragment instance. Its callback starts a scan only if the adapter is
     * enabled after the enable-Bluetooth activity returns.
     */
    private ActivityResultLauncher<Intent> mActivityForResult;
    /**
     * Non-null exactly while a receiver is registered. registerBroadcast creates one only when
     * this is null, and close() unregisters it and resets it to null, so repeated scans never
     * register twice.
     */
    private DeviceBroadcastReceiver mDeviceBroadcastReceiver;


    /**
     * Must be called before onCreateView, which reads this to install the scan-on-grant handler
     * and the scan button.
     */
    public void setPermissionsManager(PermissionsManager permissionsManager) {
        this.mPermissionsManager = permissionsManager;
    }

    /**
     * Builds the view and, when a context exists, creates the once-per-instance helpers, binds the
     * widgets and fills the list from bonded and saved devices. A scan is not started here.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.bluetooth_devices_fragment, container, false);

            // Without a context nothing can be built, so the else branch only writes a diagnostic
            // into the explanation text.
            if (mView.getContext() != null && mView.getContext().getApplicationContext() != null) {
                mContext = mView.getContext().getApplicationContext();

                // The null check keeps a single registration when the view is recreated for the
                // same fragment instance.
                if (mActivityForResult == null) {
                    mActivityForResult = registerForActivityResult(
                            new ActivityResultContracts.StartActivityForResult(), result -> {
                                // The result code is ignored. Only whether the adapter is now
                                // enabled decides if a scan starts, so declining simply leaves the
                                // list as it is.
                                if (mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()).isEnabled()) {
                                    scan();
                                }
                            });
                }

                if (mPermissionsManager != null) {
                    // Permission results arrive as message 2 with arg1 holding the grant result.
                    // Only PERMISSION_GRANTED continues into scan().
                    mPermissionsManager.setHandlerBT(new Handler(Looper.getMainLooper(), message -> {
                        // what == 2: Bluetooth permission result
                        if (message.what == 2) {
                            if (message.arg1 == PackageManager.PERMISSION_GRANTED) {
                                scan();
                            }
                        }
                        return true;
                    }));
                }

                // The database and adapter are created only once, so rows and stored state survive
                // when the view is recreated.
                if (mDatabase == null) {
                    mDatabase = new Database(mContext);
                }

                if (mListDevicesAdapter == null) {
                    mListDevicesAdapter = new ListDevicesAdapter(mContext);
                }

                // uiInit has to come first. It binds the adapter to the list view and sets up the
                // explanation text that updateDevicesList then hides once rows exist.
                uiInit();

                updateDevicesList();

                // Set after the list fill because updateDevicesList uses getActivity(). The
                // handler from getListUpdater relies on this field.
                this.mActivity = requireActivity();

            } else {
                // Error path: the explanation view shows which context reference was missing.
                TextView textView = mView.findViewById(R.id.explanation);
                textView.setText("Internal error: Context is null? = "+(mView.getContext() == null ? "true" : "false") + " ApplicationContext is null? = "+(mView.getContext().getApplicationContext() == null ? "true" : "false"));
                textView.setVisibility(View.VISIBLE);
            }

        return mView;
    }

    /**
     * Returns a callback that refreshes the list after a fresh permission check. It swaps in a
     * temporary Bluetooth handler and remembers the current one. When the grant arrives, the
     * temporary handler clears and rebuilds the list, then puts the remembered handler back.
     */
    public IUpdateInterface getListUpdater() {

        return new IUpdateInterface() {
            @Override
            public void updateUi() {

                // With no permissions manager there is no check to run, so nothing is refreshed.
                if(mPermissionsManager == null)
                    return;

                // Captured before the swap so the handler can be reinstated after a granted
                // refresh.
                Handler handleOriginal = mPermissionsManager.getHandlerBT();

                mPermissionsManager.setHandlerBT(new Handler(Looper.getMainLooper(), message -> {

                    // what == 2: Bluetooth permission result
                    if (message.what == 2) {
                        if (message.arg1 == PackageManager.PERMISSION_GRANTED) {
                            // The thread does no work of its own. It posts straight onto
                            // mActivity's UI thread, which needs onCreateView to have assigned
                            // mActivity.
                            new Thread(() -> {
                                mActivity.runOnUiThread(() -> {

                                    // Empties the adapter before updateDevicesList rebuilds it.
                                    // Restoring the handler last means later grants go back to
                                    // starting a scan.
                                    mListDevicesAdapter.clearAll();
                                    updateDevicesList();
                                    mPermissionsManager.setHandlerBT(handleOriginal);

                                });
                            }).start();
                        }

                    }
                    return true;
                }));

                // Starts the check. Its result is delivered through the handler installed just
                // above.
                mPermissionsManager.checkBluetoothPermission();

            }
        };
    }


    /**
     * Looks up the widgets, sets their idle state, fills the explanation text and wires the list
     * clicks. The adapter must already exist.
     */
    private void uiInit()
    {
        ui_progress_bar = mView.findViewById(R.id.progressBar);
        // The progress bar stays hidden and the stop button disabled until a receiver message
        // other than 3 switches to the busy state.
        ui_progress_bar.setVisibility(View.GONE);

        ui_btn_scan = mView.findViewById(R.id.bt_scan);
        // Does not scan directly. It asks for permission, and the handler set in onCreateView
        // calls scan() when permission is granted.
        ui_btn_scan.setOnClickListener(view -> mPermissionsManager.checkBluetoothPermission());

        ui_btn_stop = mView.findViewById(R.id.bt_stop);
        ui_btn_stop.setOnClickListener(view -> stop());
        ui_btn_stop.setEnabled(false);


        // The explanation string has an '@' placeholder. When the package name contains the given
        // substring, the placeholder becomes a refresh icon. Otherwise it becomes the upper-cased
        // scan label, so a text such as "Press @ to search" reads "Press SCAN to search".
        if(mContext.getPackageName().contains("circutor"))
        {
            try {
                // If the string has no '@', split returns one element. textTemp[1] then throws,
                // and the catch hides the explanation instead.
                String[] textTemp = mContext.getString(R.string.no_device_push_scan).split("@");
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(textTemp[0]); // Add the first part of the string.
                sb.append(" ");

                // Replace the added space with the refresh icon.
                ImageSpan span = new ImageSpan(mContext, R.drawable.ic_refresh_bottom);
                // The span covers only the single space just appended, range [length-1, length),
                // so the icon replaces exactly that character.
                sb.setSpan(span, sb.length() - 1, sb.length(), 0);
                sb.append(textTemp[1]); //Add rest of string
                TextView textView = mView.findViewById(R.id.explanation);
                textView.setText(sb);
                mView.findViewById(R.id.explanation).setVisibility(View.VISIBLE);
            }catch (Exception ignored){

                mView.findViewById(R.id.explanation).setVisibility(View.GONE);
            }
        }	
        else {
            String text = mContext.getString(R.string.no_device_push_scan).replace("@",
                mContext.getString(R.string.scan).toUpperCase());
            TextView textView = mView.findViewById(R.id.explanation);
            textView.setText(text);
            mView.findViewById(R.id.explanation).setVisibility(View.VISIBLE);
        }

        ui_ltv_devices_list = mView.findViewById(R.id.list);
        // Single choice mode makes a tapped row the checked item. The bond handler later reads it
        // with getCheckedItemPosition to find which device to open.
        ui_ltv_devices_list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ui_ltv_devices_list.setAdapter(mListDevicesAdapter);
        // Each row's unpair button is mapped back to its list position, which then goes through
        // the same confirmation as a long press.
        mListDevicesAdapter.setUnpairOnClick(v -> unpair(ui_ltv_devices_list.getPositionForView(v)));
        ui_ltv_devices_list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // The row's spinner stays on until updateUiByState(3) hides every row spinner.
                mListDevicesAdapter.showProgressBar(position);
                MBluetoothDevice device = mListDevicesAdapter.getDevice(position);

                if (device != null) {

                    mLog.info("Selected device: model={} serial={} bt_type={} ", device.getName(), device.getSerial(), device.getType());

                    // For BLE devices the database entry is upserted by serial. An unknown serial
                    // is inserted, and a known serial with a different MAC gets its address
                    // updated, so the saved row points at the latest address before the device is
                    // opened.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                    {
                        SavedDevice savedDevice = mDatabase.selectBySerial(device.getSerial());

                        if (savedDevice == null) {
                            mDatabase.insert(device);
                        } else if (!savedDevice.mac.equals(device.getAddress())) {
                            mDatabase.updateMacAddress(device);
                        }

                        device.startActivity();

                    } else {
                        // A bonded classic device opens at once. An unbonded one starts bonding,
                        // and the result arrives later as receiver message 4. A device already in
                        // BOND_BONDING is left alone.
                        if (device.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            device.startActivity();
                        } else if (device.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                            device.getDevice().createBond();
                        }
                    }
                }
            } catch (Exception e) {
                mLog.error("ui_ltv_devices_list.setOnItemClickListener", e);
            }

        });

        // Returning true consumes the long press, so no item click follows it.
        ui_ltv_devices_list.setOnItemLongClickListener((parent, view, position, id) -> {
            unpair(position);
            return true;
        });
    }

    /**
     * Adds nothing to the default behaviour. Receiver registration happens only when a scan
     * starts.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Creates and registers the scan receiver once, on the application context. Its main-looper
     * handler gets one code per broadcast and updates the UI before acting on it. Failures are
     * only logged.
     */
    private void registerBroadcast() {
        try {
            if (mDeviceBroadcastReceiver == null) {
                mDeviceBroadcastReceiver = new DeviceBroadcastReceiver();
                mDeviceBroadcastReceiver.setHandler(new Handler(Looper.getMainLooper(), message -> {
                    // Every code except 3 puts the UI in the busy state. That is why the BOND_NONE
                    // case below calls updateUiByState(3) again to restore the idle layout.
                    updateUiByState(message.what);
                    // 1: started, 2: found, 3: finished, 4: bond state changed
                    switch (message.what) {
                        case 1:
                            mLog.info("BT scan: STARTED");
                            break;
                        case 3:
                            mLog.info("BT scan: FINISHED");
                            break;
                        case 2:
                            mLog.info("BT scan: FOUND");
                            deviceFounded(message.obj);
                            break;
                        case 4:
                            mLog.info("BT scan: STATE_CHANGED");

                            // For code 4, obj carries the new bond state as a boxed int.
                            int bond_state = (int) message.obj;

                            if (bond_state == BluetoothDevice.BOND_BONDING)
                                mLog.info("BOND_BONDING");

                            if (bond_state == BluetoothDevice.BOND_NONE) {
                                mLog.info("BOND_NONE");
                                updateUiByState(3);
                            }

                            if (bond_state == BluetoothDevice.BOND_BONDED) {
                                mLog.info("BOND_BONDED");
                                // The checked row is the one tapped before bonding started. If the
                                // adapter holds a device at that position, it is opened and
                                // close() stops discovery and unregisters this receiver. Otherwise
                                // the list is rebuilt so the newly bonded device shows up.
                                int position_selected = ui_ltv_devices_list.getCheckedItemPosition();

                                if(mListDevicesAdapter.getDevice(position_selected) != null) {
                                    mListDevicesAdapter.getDevice(position_selected).startActivity();
                                    close();
                                }
                                else {
                                    updateDevicesList();
                                }

                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }));

                // These four broadcasts are what the receiver turns into codes 1 to 4.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                mLog.info("Registering Bluetooth Broadcast Receiver");
                // Registered on the application context, so it has to be removed through close().
                // Nulling mDeviceBroadcastReceiver there lets the next scan register a new one.
                mView.getContext().getApplicationContext().registerReceiver(mDeviceBroadcastReceiver, filter);
            }
        } catch (Exception e) {
            mLog.error("register", LogManager.maskThrowable(e));
        }
    }

    // bt_status == 3 means the scan has finished
    private void updateUiByState(int bt_status) {
        // State 3 is idle: no progress bar, the list enabled and opaque, scan visible and enabled,
        // stop disabled. Any other value is busy: progress shown, the list disabled at 0.5 alpha,
        // scan hidden, stop enabled.
        ui_progress_bar.setVisibility((bt_status == 3) ? View.GONE : View.VISIBLE);
        ui_ltv_devices_list.setEnabled(bt_status == 3);
        ui_ltv_devices_list.setAlpha(ui_ltv_devices_list.isEnabled() ? 1f : 0.5f);

        ui_btn_scan.setVisibility((bt_status == 3) ? View.VISIBLE : View.GONE);
        ui_btn_scan.setEnabled(bt_status == 3);

        ui_btn_stop.setEnabled(bt_status != 3);

        if (bt_status == 3) {
            mListDevicesAdapter.hideProgressBar();
            // Clears the earlier selection, so the bond handler cannot reuse a row tapped before
            // this scan ended.
            ui_ltv_devices_list.setItemChecked(-1, true);
        }
    }

    /**
     * Turns a found device's name into a model and adds the device if that model is known. Names
     * without '-' are ignored here. Examples: "AB-CD-12" splits into three parts and gives
     * "AB-CD"; "XY-12" gives "XY", which has length 2 and is mapped through getModelBySku;
     * "ABC-1-2-3" has four parts and gives "ABC".
     */
    private void deviceFounded(Object device_object) {
        if (device_object instanceof BluetoothDevice) {

            BluetoothDevice device = (BluetoothDevice) device_object;

            // Both Bluetooth permission and a non-null name are required before the name is
            // parsed.
            if (!mPermissionsManager.isBluetoothGranted() || device.getName() == null) {
                mLog.error("Device name is null or BT Permission is Denied!");
                return;
            }

            if (device.getName().contains("-")) {

                mLog.info("Device scan found: {}",device.getName());

                String[] split = device.getName().split("-");
                String device_name_parsed;

                if (split.length == 3) {
                    device_name_parsed = split[0] + "-" + split[1];
                } else {
                    device_name_parsed = split[0];
                }

                if (device_name_parsed.length() == 2)
                    device_name_parsed = DeviceList.getModelBySku(device_name_parsed);

                DeviceInfo info = DeviceList.getDeviceByModel(device_name_parsed);

                // Only ids above -1 count as known models. Other devices are only logged.
                if (info.getId() > -1) {
                    mLog.info("Parsed model: id={} name={}", info.getId(), info.getModel());

                    // addFound returns the row's position, which is used to scroll to it. Once any
                    // device is listed, the explanation text is hidden.
                    int position = mListDevicesAdapter.addFound(new MBluetoothDevice(getActivity(), device, info.getId()));
                    mView.findViewById(R.id.explanation).setVisibility(View.GONE);
                    ui_ltv_devices_list.smoothScrollToPosition(position);
                } else {
                    mLog.info("Parsed model: id=Unknown name=Unknown");
                }

            }

        } else {
            mLog.error("Device founded it's not an instance of BluetoothDevice!");
        }
    }

    /**
     * Starts discovery when an adapter exists and is enabled. If it is disabled, the enable
     * request is launched, and its result calls back into this method. If there is no adapter, an
     * information dialog is shown.
     */
    private void scan() {
        if (mHostManager.isBluetoothAvailable(mView.getContext().getApplicationContext())) {
            if(mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()).isEnabled()) {
                // The receiver is registered before discovery starts, so the started broadcast is
                // caught and moves the UI to busy.
                registerBroadcast();
                mLog.info("Bluetooth scanning...");

                // A discovery already running is cancelled so that startDiscovery begins a fresh
                // one.
                if (mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()).isDiscovering()) {
                    mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()).cancelDiscovery();
                    mLog.error("cancelDiscovery");
                }

                // Bonded and saved rows are rebuilt before any found devices arrive. The scan
                // button stays disabled until message 3 enables it again.
                updateDevicesList();
                ui_btn_scan.setEnabled(false);
                mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()).startDiscovery();
            }
            else {
                mActivityForResult.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        } else {
            uiBluetoothAdapterNotFound(getActivity());
        }
    }

    /**
     * Cancels discovery only when permission is granted and a scan is running. The finished
     * broadcast that follows is what returns the UI to idle. Exceptions are only logged.
     */
    public void stop() {
        try {
            Context context = mView.getContext().getApplicationContext();

            if (mPermissionsManager.isBluetoothGranted() && mHostManager.getBluetoothAdapter(context) != null && mHostManager.getBluetoothAdapter(context).isDiscovering()) {
                mLog.info("Request to cancel scan...");
                mHostManager.getBluetoothAdapter(context).cancelDiscovery();
            }

        } catch (Exception e) {
            mLog.error("stopScan", LogManager.maskThrowable(e));
        }
    }

    /**
     * Rebuilds the list from bonded devices and then database-saved devices, and notifies the
     * adapter once at the end. Without permission it returns early and leaves the list unchanged.
     */
    private void updateDevicesList() {

        if (!mPermissionsManager.isBluetoothGranted())
            return;

        mListDevicesAdapter.clear();

        ArrayList<MBluetoothDevice> boundedDevices = getBoundedDevices(mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()));

        //Pone lo Sorted.
        mListDevicesAdapter.add(boundedDevices);

        if (boundedDevices.size() > 0)
            mView.findViewById(R.id.explanation).setVisibility(View.GONE);

        // Without an activity, the method stops after the bonded rows. The saved devices and the
        // final notify are skipped.
        if(getActivity() == null)
        {
            mLog.error("getActivity() is null...");
            return;
        }

        mLog.info("Searching saved (BLE) devices...");

        ArrayList<SavedDevice> devicesSavedList = mDatabase.selectList();

        if (devicesSavedList != null) {
            for (SavedDevice savedDevice : devicesSavedList) {

                DeviceInfo infoParsed = DeviceList.getDeviceByModel(savedDevice.model);
                // A device object is rebuilt from the stored MAC without scanning. Entries whose
                // stored model is unknown are skipped by the check below.
                BluetoothDevice device = mHostManager.getBluetoothAdapter(mView.getContext().getApplicationContext()).getRemoteDevice(savedDevice.mac);

                if (device != null && infoParsed.getId() > -1) {
                    mLog.info("Saved device found: id={} name={}", DeviceList.getIdByModel(savedDevice.model), savedDevice.model);
                    MBluetoothDevice mBluetoothDevice = new MBluetoothDevice(getActivity(), device, savedDevice.model, savedDevice.serial, infoParsed.getId(), savedDevice.type);
                    mListDevicesAdapter.add(mBluetoothDevice);
                    mView.findViewById(R.id.explanation).setVisibility(View.GONE);
                }
            }
        }

        mLog.info("Device list updated");
        mListDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the bonded devices with known models, sorted by MBluetoothDevice's natural order.
     * The list is empty when the permissions manager, the permission, the activity or the adapter
     * is missing.
     */
    private ArrayList<MBluetoothDevice> getBoundedDevices(BluetoothAdapter bluetoothAdapter) {

        mLog.info("Searching bounded devices...");

        ArrayList<MBluetoothDevice> mListBoundedDevices = new ArrayList<>();

        if (mPermissionsManager != null && mPermissionsManager.isBluetoothGranted()) {
            if (getActivity() != null) {
                if (bluetoothAdapter != null) {

                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                    for (BluetoothDevice bt : pairedDevices) {
                        // Devices with no name cannot be matched to a model, so they are skipped.
                        if (bt != null && bt.getName() != null) {

                            String device_name_parsed;

                            // Names with '-' are parsed the same way as in deviceFounded. Names
                            // without '-' are looked up whole as a model.
                            if (bt.getName().contains("-")) {

                                String[] split = bt.getName().split("-");

                                if (split.length == 3) {
                                    device_name_parsed = split[0] + "-" + split[1];
                                } else {
                                    device_name_parsed = split[0];
                                }

                                if (device_name_parsed.length() == 2)
                                    device_name_parsed = DeviceList.getModelBySku(device_name_parsed);

                            } else {
                                device_name_parsed = bt.getName();
                            }

                            DeviceInfo infoParsed = DeviceList.getDeviceByModel(device_name_parsed);

                            if (infoParsed.getId() > -1) {
                                mLog.info("Bounded device found: id={} name={}", infoParsed.getId(), device_name_parsed);
                                MBluetoothDevice mBluetoothDevice = new MBluetoothDevice(getActivity(), bt, infoParsed.getId());
                                mListBoundedDevices.add(mBluetoothDevice);
                            }
                        } else {
                            continue;
                        }
                    }

                    //region Ordena la lista
                    if (mListBoundedDevices.size() > 0) {
                        Collections.sort(mListBoundedDevices);
                    }
                    //endregion
                }
            }
        }

        return mListBoundedDevices;
    }

    /**
     * Asks for confirmation before unbonding the device at position. Nothing happens without
     * permission, without the list view or when there is no device at position.
     */
    public void unpair(int position) {
        try {
            if (ui_ltv_devices_list != null && mPermissionsManager.isBluetoothGranted()) {

                MBluetoothDevice device = mListDevicesAdapter.getDevice(position);

                if (device == null)
                    return;

                final Dialog dialog = new Dialog(mView.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_yes_no);
                dialog.setCanceledOnTouchOutside(false);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // The dialog body is the confirmation text, a blank line, then the device name and
                // serial.
                String message = getString(R.string.unpair_confirm) + "\r\n\n";
                message += device.getName() + " " + device.getSerial();

                final TextView title = dialog.findViewById(R.id.dlg_title);
                title.setText(R.string.unpair);

                ImageView icon = dialog.findViewById(R.id.dlg_icon);
                icon.setImageResource(R.drawable.ic_device_gray);

                final TextView msg = dialog.findViewById(R.id.message);
                msg.setText(message);

                dialog.findViewById(R.id.btn_no).setOnClickListener(view -> dialog.dismiss());

                dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

                ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(v -> {

                    try {
                        if (device.getDevice() != null) {
                            mLog.info("Removing bound: name={}", device.getDevice().getName());
                            // removeBond is a hidden API, reached through reflection
                            device.getDevice().getClass().getMethod("removeBond").invoke(device.getDevice());
                            mListDevicesAdapter.remove(position);
                            mListDevicesAdapter.notifyDataSetChanged();
                        }

                        // Runs even when there is no underlying BluetoothDevice, but is skipped if
                        // removeBond throws. In every case the finally block dismisses the dialog.
                        mDatabase.delete(device.getName(), device.getSerial());
                    } catch (Exception e) {
                        mLog.error("unpair", LogManager.maskThrowable(e));
                    } finally {
                        dialog.dismiss();
                    }
                });

                // Cancelling, for example with back, dismisses the dialog with no change.
                dialog.setOnCancelListener(DialogInterface::dismiss);

                dialog.show();
            }

        } catch (Exception e) {

            mLog.error("unpair", LogManager.maskThrowable(e));
        }
    }

    /**
     * Stops discovery, then unregisters the receiver and resets its field to null. The bond
     * handler calls this after opening a device, and other callers can also use it since it is
     * public.
     */
    public void close()
    {
        stop();

        if(mDeviceBroadcastReceiver != null && mView != null && mView.getContext().getApplicationContext() != null)
        {
            mLog.info("Unregistering Bluetooth Broadcast Receiver...");
            mView.getContext().getApplicationContext().unregisterReceiver(mDeviceBroadcastReceiver);
            mDeviceBroadcastReceiver = null;
        }
    }

    //region Ui Bluetooth Adapter Not found
    private void uiBluetoothAdapterNotFound(Activity activity) {
        if (activity == null)
            return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView title = dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.bluetooth_not_found);

        ImageView icon = dialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_warning);

        dialog.setOnCancelListener(dialog1 -> dialog.dismiss());

        final TextView msg = dialog.findViewById(R.id.message);
        msg.setText(R.string.bluetooth_not_found_dlg);

        dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        btn_yes.setText(R.string.ok);
        btn_yes.setOnClickListener(v -> dialog.dismiss());

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
    //endregion

}
