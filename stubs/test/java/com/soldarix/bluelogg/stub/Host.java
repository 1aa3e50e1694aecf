// The host's part of a run under Robolectric (the app's host here): paired instruments on the shadow
// Bluetooth adapter, the permissions a user grants, the media the shadows need, and the main looper.
package com.soldarix.bluelogg.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.soldarix.DeviceList;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.bluetooth.BluetoothDev;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Host {
    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    private Host() {
    }

    /**
     * What the user and the phone give the app: Bluetooth on, the runtime permissions granted, and
     * media the player shadow can open (the shutter sound).
     */
    public static BluetoothAdapter start() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bonded.clear();
        // FileProvider keeps the roots of the first app data dir it saw; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return adapter;
    }

    /**
     * Pairs a classic instrument named MODEL-SERIAL at the given address, served by the instrument.
     */
    public static BluetoothDevice pair(Instrument instrument, String model, String serial, String mac) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(model + "-" + serial);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        instrument.attach(device);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * An LE-only instrument named MODEL-SERIAL at the given address, not bonded, its type left as
     * the phone knows it (set it with the shadow). Its GATT server has the pass-through service
     * fee0 (notify fee1 with its 0x2902 descriptor, write fee2): each frame the app writes to fee2
     * goes to the instrument, and its reply comes back as a fee1 notification.
     */
    public static BluetoothDevice le(Instrument instrument, String model, String serial, String mac) {
        BluetoothDevice device = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(model + "-" + serial);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(uuid("fee0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fee1"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fee2"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    app.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    app.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                    app.onCharacteristicWrite(gatt, written, status);
                    String reply = instrument.reply(new String(written.getValue(), StandardCharsets.US_ASCII));
                    if (reply != null) {
                        notify.setValue(reply.getBytes(StandardCharsets.US_ASCII));
                        app.onCharacteristicChanged(gatt, notify);
                    }
                }
            });
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        return device;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Opens an instrument's screen as a tap on its row in the Devices tab does (the extras of
     * MBluetoothDevice.startActivity), and lets the link connect and identify the instrument.
     */
    public static ActivityController<Main> open(Instrument instrument, String model, String serial) {
        BluetoothDevice device = pair(instrument, model, serial, "00:11:22:33:44:55");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("MAC", device.getAddress())
                .putExtra("SERIAL", serial)
                .putExtra("MODEL", model)
                .putExtra("ID", DeviceList.getDeviceByModel(model).getId());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        await(controller.get(), 2);
        run(3000);
        return controller;
    }

    /**
     * Waits, in real time and without moving the app's clock, until the screen's link reaches the
     * state (2 connected, 5 lost...): its threads run beside the main looper.
     */
    public static void await(Main main, int state) {
        for (int i = 0; i < 2000; i++) {
            BluetoothDev link = ReflectionHelpers.getField(main, "bluetooth");
            if (link != null && link.getState() == state) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for this much clock time in short steps, giving the link's threads the
     * moment they need between steps (the instrument answers inside the app's write).
     */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
