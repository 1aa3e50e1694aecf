/*
 * Runs the live screen for one instrument. It reads the address, serial, model, equipment id and
 * Bluetooth type from the launching intent, picks a device-specific Controller by equipment id,
 * and opens a classic or BLE link that carries Modbus messages. Link events, received frames and
 * countdown ticks all arrive on one main-looper Handler, which updates the menu, status LED and
 * message box and hands each state change and response to the controller. If the link drops after
 * connecting but before any frame was read, a 20-second CountDown reconnects once. Runtime
 * permissions are checked at start, requested through requestPermission and reported back through
 * controller.permissionCallback. Granting storage read runs the old-data migration offered in
 * onCreate.
 */
package com.soldarix.bluelogg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soldarix.bluelogg.bluetooth.BluetoothBLE;
import com.soldarix.bluelogg.bluetooth.BluetoothClassic;
import com.soldarix.bluelogg.bluetooth.BluetoothDev;
import com.soldarix.bluelogg.exceptions.DefaultExceptionHandler;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.HostManager;
import com.soldarix.bluelogg.extended.MDialog;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.launcher.Launcher;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends AppCompatActivity {
    private final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Set from the intent's "ID" extra and used to choose the controller. Being static, it keeps
     * its last value across activity instances, and it starts at 0, which falls into the
     * unsupported branch of onCreate.
     */
    public static int equipmentId;

    /**
     * These start false. checkPermissions only ever sets them to true, while
     * onRequestPermissionsResult can set them either way from the user's answer.
     */
    public static boolean permissionToRecordAccepted = false;
    public static boolean permissionToPictureAccepted = false;
    public static boolean permissionToGPSAccepted = false;
    public static boolean permissionToMemoryReadAccepted = false;
    /**
     * Each code serves both as the selector passed to requestPermission and as the request code
     * that returns in onRequestPermissionsResult and is then forwarded to
     * controller.permissionCallback.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    public static final int REQUEST_PICTURE_PERMISSION = 201;
    public static final int REQUEST_GPS_PERMISSION = 202;
    public static final int REQUEST_MEMORY_READ = 206;
    public static String[] permissionsMemoryRead = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String[] permissionsAudio = {Manifest.permission.RECORD_AUDIO};
    public static String[] permissionsPicture = {Manifest.permission.CAMERA};
    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as coarse and
     * grantResults[1] as fine.
     */
    public static String[] permissionsGPS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Built lazily on first use and reused on later location requests.
     */
    private Dialog ui_dlg_ask_permission;

    /**
     * These stay empty when the intent carries no extras.
     */
    private String mac = "";
    private String model = "";
    private String serial = "";
    /**
     * The list's reported type. openConnection uses it alongside the device's own type to decide
     * on BLE.
     */
    private int type = BluetoothDevice.DEVICE_TYPE_UNKNOWN;

    /**
     * Null until openConnection first builds a link. The message queue methods and the options
     * item check for this before using it.
     */
    private BluetoothDev bluetooth = null;
    private SharedPreferences sharedPref;

    /**
     * Assigned in onCreateOptionsMenu. updateMenu and the handler's connecting branch dereference
     * it without a check.
     */
    private Menu menu = null;

    private mHandler handler;
    private Controller controller;
    private CommonUI mCommonUI;

    /**
     * Tracks how far the link got: 0 on connecting, 1 once connected, 2 after the first frame is
     * read. STATE_LOST uses it to choose between a timed retry (1), a "connection lost" message
     * (2), or nothing (0).
     */
    private int stateLevel = 0;
    /**
     * Defaults are 600 and 50. onCreate overrides them per equipment id, and they are applied to
     * the link on each STATE_CONNECTED. For example, id 4058 gets timeout 1000 and keeps cycle 50,
     * while id 70 keeps timeout 600 and gets cycle 300.
     */
    private int BT_TIMEOUT = 600;
    private int BT_CYCLE = 50;
    private CountDown countDown;

    private final HostManager host = HostManager.getInstance();
    /**
     * True only for equipment id 4058. openConnection passes it to each new link.
     */
    private boolean mFrameByTx = false;

    /**
     * Only logs and raises flags to true. A permission that is not granted leaves its flag as it
     * was. Location counts as granted when either coarse or fine is held.
     */
    private void checkPermissions() {
        log.info("Checking permissions...");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            log.info("∟ READ_EXTERNAL_STORAGE : Granted");
            permissionToMemoryReadAccepted = true;
        } else {
            log.info("∟ READ_EXTERNAL_STORAGE : {}", notGrantedOrDenied(Manifest.permission.READ_EXTERNAL_STORAGE));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            log.info("∟ CAMERA : Granted");
            permissionToPictureAccepted = true;
        } else {
            log.info("∟ CAMERA : {}", notGrantedOrDenied(Manifest.permission.CAMERA));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            log.info("∟ RECORD_AUDIO : Granted");
            permissionToRecordAccepted = true;
        } else {
            log.info("∟ RECORD_AUDIO : {}", notGrantedOrDenied(Manifest.permission.RECORD_AUDIO));
        }
        if (isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) || isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            log.info("∟ ACCESS_COARSE_LOCATION : {}", isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ? "Granted" : "Not granted");
            log.info("∟ ACCESS_FINE_LOCATION   : {}", isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ? "Granted" : "Not granted");
            permissionToGPSAccepted = true;
        } else {
            log.info("∟ ACCESS_COARSE_LOCATION : {}", notGrantedOrDenied(Manifest.permission.ACCESS_COARSE_LOCATION));
            log.info("∟ ACCESS_FINE_LOCATION   : {}", notGrantedOrDenied(Manifest.permission.ACCESS_FINE_LOCATION));
        }
    }

    /**
     * Reports whether the permission is held right now, without asking the user.
     */
    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * shouldShowRequestPermissionRationale is true after the user has refused the permission at
     * least once without blocking further prompts. "Denied" marks that case, and "Not granted"
     * covers both never asked and blocked.
     */
    private String notGrantedOrDenied(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            return "Denied";
        } else {
            return "Not granted";
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log.info("Request permissions result...");
        // A request the user left unanswered comes back with empty arrays.
        if (grantResults.length == 0) return;

        // Each known code stores its answer and notifies the controller only on a grant. A refusal
        // updates the flag silently. Unknown codes are ignored.
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                log.info("∟ REQUEST_RECORD_AUDIO_PERMISSION: {}", permissionToRecordAccepted);
                if (permissionToRecordAccepted) {
                    controller.permissionCallback(requestCode);
                }
                break;
            case REQUEST_PICTURE_PERMISSION:
                permissionToPictureAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                log.info("∟ REQUEST_PICTURE_PERMISSION: {}", permissionToPictureAccepted);
                if (permissionToPictureAccepted) {
                    controller.permissionCallback(requestCode);
                }
                break;
            case REQUEST_GPS_PERMISSION:
                // Either coarse or fine location is enough
                permissionToGPSAccepted = (grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                // Both entries are logged separately so the log shows which of coarse and fine was
                // granted.
                log.info("∟ REQUEST_GPS_PERMISSION {}: {}", permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
                log.info("∟ REQUEST_GPS_PERMISSION {}: {}", permissions[1], grantResults[1] == PackageManager.PERMISSION_GRANTED);
                if (permissionToGPSAccepted) {
                    controller.permissionCallback(requestCode);
                }
                break;
            case REQUEST_MEMORY_READ:
                permissionToMemoryReadAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                log.info("∟ REQUEST_MEMORY_READ: {}", permissionToMemoryReadAccepted);
                if (permissionToMemoryReadAccepted) {
                    // Completes the "yes" path of dlgImportData when read access had to be
                    // requested first.
                    StorageManager.migrateData(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a request code to its permission array and asks the system. When the array is left
     * null, no system dialog appears.
     */
    public void requestPermission(final int permission) {
        String[] permissionToRequest = null;
        switch (permission) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                log.info("Request permission: REQUEST_RECORD_AUDIO_PERMISSION");
                permissionToRequest = permissionsAudio;
                break;
            case REQUEST_PICTURE_PERMISSION:
                log.info("Request permission: REQUEST_PICTURE_PERMISSION");
                permissionToRequest = permissionsPicture;
                break;
            case REQUEST_GPS_PERMISSION:
                // If location is already held, the controller is told at once, with no system
                // prompt.
                if (isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) || isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    controller.permissionCallback(REQUEST_GPS_PERMISSION);
                } else {
                    // The custom dialog, which points to app settings, appears only when the
                    // rationale flag is set for both location permissions. In every other case the
                    // system prompt is used.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        uiAskUserPermissionDlg();
                    } else {
                        log.info("Request permission: REQUEST_GPS_PERMISSION");
                        permissionToRequest = permissionsGPS;
                    }
                }
                break;
            case REQUEST_MEMORY_READ:
                log.info("Request permission: REQUEST_MEMORY_READ");
                permissionToRequest = permissionsMemoryRead;
                break;
        }
        // Covers the location branches that have already been handled and any code this switch
        // does not know.
        if (permissionToRequest != null) {
            ActivityCompat.requestPermissions(this, permissionToRequest, permission);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("Loading main UI... (Has Bundle {})", (savedInstanceState != null));
        // The default handler for uncaught exceptions is set before the rest of setup, so failures
        // during setup also reach it.
        Thread.setDefaultUncaughtExceptionHandler(DefaultExceptionHandler.build(this));
        setContentView(R.layout.main_view);

        // Runs before the migration dialog, so permissionToMemoryReadAccepted is current when the
        // user taps its "yes" button.
        checkPermissions();

        // The dialog only offers migration. The migration itself runs from the dialog's buttons or
        // after a permission grant.
        if (StorageManager.isDataMigrationNeeded(this)) {
            log.info("Deprecated saved data format found, request migration...");
            dlgImportData();
        }

        this.mCommonUI = new CommonUI(this);
        mCommonUI.keepTheScreenOn(true);
        mCommonUI.turnOffLED(R.id.status_led);

        // Without extras, the labels stay unset and equipmentId keeps its static value. On a fresh
        // process that is 0, which leads to the unsupported branch below.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mac = MUtils.checkNull(b.getString("MAC"));
            serial = MUtils.checkNull(b.getString("SERIAL"));
            model = MUtils.checkNull(b.getString("MODEL"));
            equipmentId = b.getInt("ID");
            // The default is DEVICE_TYPE_UNKNOWN, which by itself leads openConnection to the
            // classic link.
            type = b.getInt("TYPE", BluetoothDevice.DEVICE_TYPE_UNKNOWN);

            String lb_model = model + " " + serial;
            ((TextView) findViewById(R.id.lb_model)).setText(lb_model);

            // Action bar setup shares this try block, so a failed version lookup hides the version
            // label and also skips the icon setup.
            try {
                String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                ((TextView) findViewById(R.id.lb_version)).setText(version);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setIcon(R.drawable.brand_small);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setElevation(0);
                }
            } catch (Exception e) {
                findViewById(R.id.lb_version).setVisibility(View.GONE);
            }
        }

        // Bound to the main looper, so link callbacks and countdown messages touch views on the UI
        // thread.
        handler = new mHandler(Looper.getMainLooper(), this);
        // The countdown runs for 20 000 in total with a tick every 250. onTick reports whole
        // seconds left, for example 19 750 / 1000 = "19".
        countDown = new CountDown(20 * 1000, 250, handler);

        sharedPref = getSharedPreferences("BLUELOGG", MODE_PRIVATE);
        mFrameByTx = false;
        // Delimiters are switched off globally before any controller is built, so each session
        // starts from the same Modbus framing setting.
        Modbus.enableFrameDelimiters(false);
        // Every supported branch builds the controller, its buttons, its swipe handling and its
        // toolbar, then adjusts link timing. Some branches also hide the battery icon. For
        // example, ids 105 and 215 share one controller, keep the 600/50 defaults and hide the
        // battery.
        switch (equipmentId) {
            case 20:
                controller = new com.soldarix.bluelogg.devices.MTD20KWR.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_TIMEOUT = 400;
                break;
            case 70:
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new com.soldarix.bluelogg.devices.DT70KV.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_CYCLE = 300;
                break;
            case 80:
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new com.soldarix.bluelogg.devices.HP80KV.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_CYCLE = 300;
                break;
            case 105:
            case 215:
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new com.soldarix.bluelogg.devices.MPKXX5R.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                break;
            case 256:
            case 257:
                // This controller also receives the saved temperature unit, TEMP_UNITY, which
                // defaults to 0 and is saved through updateTemperatureUnity.
                controller = new com.soldarix.bluelogg.devices.MPK257.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                ((com.soldarix.bluelogg.devices.MPK257.Controller) controller).setTemperatureUnity(sharedPref.getInt("TEMP_UNITY", 0));
                break;
            case 4050:
            case 4051:
                controller = new com.soldarix.bluelogg.devices.EM4050.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_TIMEOUT = 500;
                break;
            case 4058:
                controller = new com.soldarix.bluelogg.devices.EM40XX.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_TIMEOUT = 1000;
                // Only this id builds its Modbus frames from the transmit side. openConnection
                // forwards the flag to each new link.
                mFrameByTx = true;
                break;
            case 5000:
            case 10000:
            case 15000:    // MDXXKVR
                controller = new com.soldarix.bluelogg.devices.MDXXKVR.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_TIMEOUT = 300;
                break;
            case 10001:    // MDXXKVX
                controller = new com.soldarix.bluelogg.devices.MDXXKVx.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_TIMEOUT = 300;
                break;
            case 25:
            case 26:
                controller = new com.soldarix.bluelogg.devices.TM25R.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_TIMEOUT = 1000;
                break;
            case 30000:
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new com.soldarix.bluelogg.devices.HP30KV.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_CYCLE = 300;
                break;
            case 60000:
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new com.soldarix.bluelogg.devices.HP60KV.Controller(this, mCommonUI, model, serial);
                controller.createControlButtons((LinearLayout) findViewById(R.id.controls_buttons));
                controller.createSwipe();
                controller.setToolBarId(R.id.tool_bar);
                BT_CYCLE = 300;
                break;
            default:
                // No screen for this id: the user is told and taken back to the device list.
                Toast.makeText(this, getString(R.string.model_not_supported, model), Toast.LENGTH_LONG).show();
                // The return skips the preference setup below, so controller stays null for this
                // activity.
                startActivity(new Intent(this, Launcher.class));
                finish();
                return;
        }

        // autoConn defaults to true when unset, and onCreateOptionsMenu reads it back to decide on
        // an immediate connect. The date and time formats default to 0 and 4.
        controller.setAutoConn(sharedPref.getBoolean("autoConn", true));
        controller.setDateTimeFormat(sharedPref.getInt("DATE_FORMAT", 0), sharedPref.getInt("TIME_FORMAT", 4));

        // Starts with an empty message, the black icon and no spinner, the same look used for the
        // idle and disconnected states.
        message("", R.drawable.chamfer_small_black, false);
    }

    /**
     * When closeApp itself called finish, from selectAnotherDevice for example, closeApp runs
     * again here, so each of its steps is invoked a second time.
     */
    @Override
    protected void onDestroy() {
        closeApp();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the link reports state 1, the back press is ignored entirely. In any other state,
        // or with no link, the exit dialog is shown.
        if ((bluetooth != null) && (bluetooth.getState() == 1)) {
            return;
        }
        MDialog.ExitApplication(Main.this).show();
    }

    /**
     * The order matters. The timer is cancelled and any queued STATE_FINISH is removed first, so a
     * pending reconnect cannot reopen the link after it is closed. Then come the link, the
     * controller and finish. If any step throws, it is logged and the remaining steps are skipped.
     */
    public void closeApp() {
        try {
            log.info("Closing app...");
            if (countDown != null) countDown.cancel();
            if (handler != null) handler.removeMessages(CountDown.STATE_FINISH);
            closeConnection();
            controller.onClose();
            finish();
        } catch (Exception e) {
            log.error("closeApp", e);
        }
    }

    @SuppressLint("MissingPermission")
    private void openConnection(String mac, Handler mHandler, Controller controller) {
        BluetoothAdapter mBluetoothAdapter = host.getBluetoothAdapter(getApplicationContext());
        if (mBluetoothAdapter == null) {
            return;
        }
        mBluetoothAdapter.cancelDiscovery();

        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid MAC
        // address, and the empty default is one such string.
        BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(mac);

        // A new link is built unless the current one reports state 2. In that case the existing
        // link is kept, and this call does nothing further.
        if ((this.bluetooth == null) || (this.bluetooth.getState() != 2)) {
            // Only LE-only devices get the BLE wrapper. Classic, dual-mode and unknown types use
            // the classic one. The list's type counts too: an LE device unseen since boot reads unknown.
            if (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_LE) {
                this.bluetooth = new BluetoothBLE(this, dev, mHandler, controller.statusMessage());
            } else {
                this.bluetooth = new BluetoothClassic(this, dev, mHandler, controller.statusMessage());
            }
            log.info("Modbus message frame based on Tx: {}", mFrameByTx);
            // The frame setting and the connect call are applied only to a link created in this
            // call.
            this.bluetooth.setFrameByTx(mFrameByTx);
            this.bluetooth.connect(false);
        }
    }

    /**
     * Errors from stop are swallowed. The object stays assigned, so later getState checks still
     * read the stopped link.
     */
    public void closeConnection() {
        try {
            if (bluetooth != null) {
                log.info("Closing BT CONNECTION...");
                bluetooth.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Queues the message on the link. Without a link it is dropped silently.
     */
    public void addMessage(Message m) {
        if (bluetooth != null) {
            bluetooth.addMessage(m);
        }
    }

    /**
     * Same as addMessage, but through the link's priority call.
     */
    public void addPriorityMessage(Message m) {
        if (bluetooth != null) {
            bluetooth.priorityMessage(m);
        }
    }

    /**
     * Before connecting, the menu starts with changedevice shown, disconnect hidden and options
     * disabled.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        this.menu = menu;
        menu.findItem(R.id.menu_about).setOnMenuItemClickListener(item -> MDialog.showAbout(Main.this));

        menu.findItem(R.id.changedevice).setVisible(true);
        menu.findItem(R.id.disconnect).setVisible(false);
        menu.findItem(R.id.options).setEnabled(false);

        // The automatic connect happens here rather than in onCreate, so menu is already assigned
        // when link events that dereference it arrive.
        if (controller.getAutoConn()) {
            openConnection(mac, handler, controller);
        }
        controller.setMenuItemOptions(menu, R.id.options);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.connect) {
            // Clearing the finished flag means a later loss at state level 1 starts the countdown
            // retry again instead of showing the "not ready" message.
            countDown.reset();
            openConnection(mac, handler, controller);
            return true;
        } else if (item.getItemId() == R.id.changedevice) {
            selectAnotherDevice();
            return true;
        } else if (item.getItemId() == R.id.disconnect) {
            closeConnection();
            return true;
        } else if (item.getItemId() == R.id.options) {
            // The configuration read is asked for only once a link object exists.
            if (bluetooth != null) {
                controller.readGeneralConfig();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The launcher is started before closeApp finishes this activity, so the user lands on the
     * device list.
     */
    public void selectAnotherDevice() {
        startActivity(new Intent(this, Launcher.class));
        closeApp();
    }

    /**
     * Every status text goes through CommonUI.messageBox, with an icon and a spinner flag.
     */
    public void message(String txt, int ico, boolean spinner) {
        mCommonUI.messageBox(txt, ico, spinner);
    }

    public void updateBattery(int BATT) {
        mCommonUI.batteryIcon(R.id.ic_battery, BATT);
    }

    public void setFirmwareVersion(String FW) {
        TextView txv = findViewById(R.id.lb_firmware);
        if (txv != null) txv.setText(FW);
    }

    /**
     * The change is stored only. onCreate reads it back the next time the screen is built.
     */
    public void updateAutoConn(boolean autoConn) {
        sharedPref.edit().putBoolean("autoConn", autoConn).apply();
    }

    /**
     * Each value is written through its own editor and apply call.
     */
    public void updateDateTimeFormat(int dateFormat, int timeFormat) {
        sharedPref.edit().putInt("DATE_FORMAT", dateFormat).apply();
        sharedPref.edit().putInt("TIME_FORMAT", timeFormat).apply();
    }

    public void updateTemperatureUnity(int unity) {
        sharedPref.edit().putInt("TEMP_UNITY", unity).apply();
    }

    /**
     * Connected shows disconnect and enabled options, and hides connect and changedevice.
     * Disconnected does the reverse, turns the LED off and draws the battery icon with 0.
     */
    protected void updateMenu(boolean isConnected) {
        menu.findItem(R.id.connect).setVisible(!isConnected);
        menu.findItem(R.id.connect).setEnabled(!isConnected);
        menu.findItem(R.id.disconnect).setVisible(isConnected);
        menu.findItem(R.id.options).setVisible(isConnected);
        menu.findItem(R.id.options).setEnabled(isConnected);
        menu.findItem(R.id.changedevice).setVisible(!isConnected);
        if (isConnected) {
            mCommonUI.changeAlphaLED(R.id.status_led, 1, true);
        } else {
            mCommonUI.turnOffLED(R.id.status_led);
            mCommonUI.batteryIcon(R.id.ic_battery, 0);
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed screen alive. Messages
     * that arrive after it is collected are dropped.
     */
    private static class mHandler extends Handler {
        private final WeakReference<Main> mActivity;

        public mHandler(Looper looper, Main activity) {
            super(looper);
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            Main activity = mActivity.get();
            if (activity == null) return;
            switch (msg.what) {
                // After the UI update, every state, including those without a case here, is
                // forwarded to controller.stateChanged.
                case BluetoothDev.MESSAGE_STATE_CHANGE: // BT
                    switch (msg.arg1) {
                        case BluetoothDev.STATE_CLOSED:
                            activity.updateMenu(false);
                            activity.message(activity.getString(R.string.disconnected), R.drawable.chamfer_small_black, false);
                            break;
                        case BluetoothDev.STATE_CONNECTING:
                            activity.stateLevel = 0;
                            activity.menu.findItem(R.id.connect).setEnabled(false);
                            activity.message(activity.getString(R.string.connecting), R.drawable.chamfer_small_yellow, true);
                            break;
                        case BluetoothDev.STATE_CONNECTED:
                            activity.stateLevel = 1;
                            activity.updateMenu(true);
                            activity.message(activity.getString(R.string.open_port), R.drawable.chamfer_small_yellow, true);
                            // Timing is applied here because the link object only exists once
                            // openConnection has built it.
                            activity.bluetooth.setTimeout(activity.BT_TIMEOUT);
                            activity.bluetooth.setCycleTime(activity.BT_CYCLE);
                            break;
                        case BluetoothDev.STATE_FAIL:
                            activity.updateMenu(false);
                            activity.message(activity.getString(R.string.check_powered_on, activity.model), R.drawable.chamfer_small_black, false);
                            break;
                        case BluetoothDev.STATE_NOT_RESPONDING:
                            activity.mCommonUI.statusBlinkLEDnotRx(R.id.status_led);
                            // The not-responding text appears only when the previous state was 4.
                            // Otherwise just the LED blinks.
                            if (activity.bluetooth.getPrevState() == 4) {
                                activity.message(activity.getString(R.string.not_responding, activity.model), R.drawable.chamfer_small_yellow, true);
                            }
                            break;
                        case BluetoothDev.STATE_LOST:
                            activity.updateMenu(false);
                            // At level 1 the first loss starts the 20-second countdown, whose
                            // finish reconnects. A loss after that countdown has finished shows
                            // the "not ready" message with no further retry until the connect item
                            // resets it. Level 2 reports a lost connection, and level 0 shows
                            // nothing.
                            switch (activity.stateLevel) {
                                case 1:
                                    if ((activity.countDown == null) || activity.countDown.isFinished()) {
                                        activity.message(activity.getString(R.string.not_ready_yet, activity.model), R.drawable.chamfer_small_black, false);
                                    } else {
                                        activity.countDown.start();
                                    }
                                    break;
                                case 2:
                                    activity.message(activity.getString(R.string.connection_lost), R.drawable.chamfer_small_black, false);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    activity.controller.stateChanged(msg.arg1);
                    break;
                case BluetoothDev.MESSAGE_READ:
                    // The first frame marks the session as live, so a later loss reports
                    // "connection lost" rather than retrying. msg.arg2 and the text payload go to
                    // the controller unchanged.
                    activity.stateLevel = 2;
                    activity.controller.processResponse(msg.arg2, (String) msg.obj);
                    activity.mCommonUI.statusBlinkLEDrx(R.id.status_led);
                    break;
                case BluetoothDev.MESSAGE_WRITE:
                    activity.mCommonUI.statusBlinkLED(R.id.status_led);
                    break;
                case CountDown.STATE_TICK:
                    try {
                        // msg.obj is the seconds string built in onTick. Any error while
                        // formatting it is ignored.
                        activity.message(activity.getString(R.string.not_read, activity.model, msg.obj), R.drawable.chamfer_small_yellow, true);
                    } catch (Exception e) {
                    }
                    break;
                case CountDown.STATE_FINISH:
                    // The reconnect uses the activity's stored address, handler and controller.
                    activity.openConnection(activity.mac, activity.handler, activity.controller);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A CountDownTimer that reports through the activity's handler. Its two codes share that
     * handler with link messages and are told apart by what.
     */
    public static class CountDown extends CountDownTimer {
        static final int STATE_TICK = -1;
        static final int STATE_FINISH = -2;
        private boolean finished = false;
        private final Handler handler;

        CountDown(long millisInFuture, long countDownInterval, Handler mHandler) {
            super(millisInFuture, countDownInterval);
            handler = mHandler;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            handler.obtainMessage(STATE_TICK, -1, -1, "" + (millisUntilFinished / 1000)).sendToTarget();
            // Each tick clears the flag, so a running countdown never reads as finished.
            finished = false;
        }

        @Override
        public void onFinish() {
            handler.obtainMessage(STATE_FINISH, -1, 1).sendToTarget();
            // Set after the finish message is posted. STATE_LOST reads it to stop a second
            // automatic retry.
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * This only clears the flag and does not restart or cancel the timer.
         */
        public void reset() {
            finished = false;
        }
    }

    private void uiAskUserPermissionDlg() {
        // The dialog is built once. It cannot be cancelled by touch or back, so only its three
        // buttons close it.
        if (ui_dlg_ask_permission == null) {
            ui_dlg_ask_permission = new Dialog(this);
            ui_dlg_ask_permission.requestWindowFeature(1);

            ui_dlg_ask_permission.setContentView(R.layout.dialog_request_permission);
            if (ui_dlg_ask_permission.getWindow() != null) {
                ui_dlg_ask_permission.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

            ((TextView) ui_dlg_ask_permission.findViewById(R.id.dlg_title)).setText(R.string.permission_required);
            ((ImageView) ui_dlg_ask_permission.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

            String feat = getString(R.string.location);
            ((TextView) ui_dlg_ask_permission.findViewById(R.id.ui_txw_message)).setText(getString(R.string.permission_gps_required_var, feat));
            // "Open" dismisses the dialog and sends the user to the system settings page for the
            // app, where location can be granted by hand.
            ui_dlg_ask_permission.findViewById(R.id.btn_open).setOnClickListener(v -> {
                ui_dlg_ask_permission.dismiss();
                uiAppSettingsDlg();
            });
            ((Button) ui_dlg_ask_permission.findViewById(R.id.btn_exit)).setText(R.string.close);
            ui_dlg_ask_permission.findViewById(R.id.btn_exit).setOnClickListener(v -> {
                ui_dlg_ask_permission.dismiss();
            });
            ui_dlg_ask_permission.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> {
                ui_dlg_ask_permission.dismiss();
            });

            ui_dlg_ask_permission.setCanceledOnTouchOutside(false);
            ui_dlg_ask_permission.setCancelable(false);
        }
        // show is skipped once the activity is finishing.
        if (!isFinishing()) {
            ui_dlg_ask_permission.show();
        }
    }

    /**
     * Opens the system app-details screen for this package in a new task. The result is picked up
     * by later permission checks, not returned here.
     */
    private void uiAppSettingsDlg() {
        if (!isFinishing()) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Offers to migrate old saved data. The dialog ignores touches outside it, and the close
     * button dismisses it without writing anything.
     */
    private void dlgImportData() {
        final Dialog dialog = new Dialog(Main.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_import_data);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.warning);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView) dialog.findViewById(R.id.txv_message)).setText(getResources().getString(R.string.ask_import_old_test_data, getResources().getString(R.string.app_name)));

        CheckBox cb_remember = dialog.findViewById(R.id.cb_remember);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_no).setOnClickListener(v -> {
            log.info("User denied migration...");
            // With "remember" checked, refusing writes the migrated flag through StorageManager.
            // Without it, nothing is recorded.
            if (cb_remember.isChecked()) {
                StorageManager.writeMigratedFlag(this);
            }
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btn_yes).setOnClickListener(v -> {
            log.info("User accepted migration...");
            // If read access is already held, migration runs now. Otherwise the request is made,
            // and onRequestPermissionsResult runs the migration on a grant.
            if (permissionToMemoryReadAccepted) {
                StorageManager.migrateData(this);
            } else {
                requestPermission(REQUEST_MEMORY_READ);
            }
            dialog.dismiss();
        });

        dialog.show();
    }
}
