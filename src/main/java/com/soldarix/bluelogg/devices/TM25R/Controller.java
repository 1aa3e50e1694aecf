/*
 * Drives a connected TM25R tester from the Android UI. It turns button presses into Modbus
 * requests queued on the Main activity, and turns the replies that come back into state on a
 * Device, a TestData tree of objects and measurements, and two swipeable fragments (MainScreen and
 * Table). UI reactions hang off four observables (test running, connected, user message id, and
 * the TestData itself), so setting one of them is how most code paths update buttons, menus and
 * banners. Saving, loading, GPS, pictures, audio, maps and PDF export use a per-model Database and
 * the shared Dialogs helper.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.AudioCloseDialogInterface;
import com.soldarix.bluelogg.extended.BooleanObservable;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.IntegerObservable;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.TM25R.Device;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.Objects;
import com.soldarix.modbus.TM25R.Protocol;
import com.soldarix.modbus.TM25R.TestData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives callbacks from the connection layer (stateChanged, processResponse), from GPS, Picture
 * and Audio helpers, and from Dialogs. It also observes its own observables through
 * update(Observable, Object).
 */
public class Controller extends com.soldarix.bluelogg.Controller
        implements GPS.GpsInterface, Picture.PictureInterface, Observer, DialogsInterface, AudioCloseDialogInterface {

    /**
     * The same activity as the activity field, cast to Main, so that battery and auto-connection
     * updates can reach it.
     */
    private final Main parent;

    /**
     * Static, so every Controller instance and other classes read the model of the most recently
     * built controller.
     */
    public static String model;
    public static String serial;
    /**
     * Set to -1 in the constructor and replaced by the parsed value when the firmware reply
     * (function -16) arrives.
     */
    public static int firmware;
    /**
     * Builds every outgoing request (read/write) and parses every reply payload (parse) for this
     * device.
     */
    private final Protocol modbus = new Protocol();
    /**
     * Holds the latest decoded status, mode, date, battery and free memory. Status bits are read
     * with getStatus(n).
     */
    private final Device device = new Device();
    /**
     * True from a print request until the print reply (function 7). While true, status polling
     * leaves the printer button alone.
     */
    private boolean isPrinting = false;
    /**
     * Null until the first status reply reports bit 13. After that it is true for impedance and
     * false for resistance. It is also passed to database.save.
     */
    private Boolean isImpedance = null;
    /**
     * Built with an mHandler bound to this controller, so report progress reaches the progress
     * dialog on the main looper.
     */
    private final ReportPDF reportPDF;

    private final Picture picture;
    private final GPS mGPS;
    private final Database database;
    private final Audio audio;
    private final GoogleMaps map;
    private final Dialogs dlg;
    private final FragmentActivity activity;

    /**
     * Built lazily by uiDialogFinished and then reused for every finished test.
     */
    private Dialog dlgFinished;
    /**
     * Built lazily by creatDialogProgress on the first export. update(String) and mHandler use it
     * only after that.
     */
    private Dialog dlgProgress;

    private ViewPager viewPager;
    private Table table;
    private MainScreen mainScreen;

    /**
     * Replaced wholesale on close and delete. Each replacement must re-register this controller as
     * an observer, or object and site changes stop updating the toolbar.
     */
    private TestData testData = new TestData();

    /**
     * The ids (1, 2 and 1) let update(Observable, Object) tell the observables apart. It compares
     * ids only within the same observable type, so the shared id 1 does not clash.
     */
    private final BooleanObservable isTestRunning = new BooleanObservable(1, true);
    private final BooleanObservable isConnected = new BooleanObservable(2, true);
    /**
     * Holds a string resource id. Setting it shows the matching banner through the messageID
     * branch of update(Observable, Object).
     */
    private final IntegerObservable messageID = new IntegerObservable(1, 0);

    private Button btTest;
    private Button btStop;
    private ImageButton btR;
    private ImageButton btRc;

    private ImageButton btDetails;
    private ImageButton btManage;
    private ImageButton btGPS;
    private ImageButton btPicture;
    private ImageButton btVoice;
    private ImageButton btMap;
    private ImageButton btSave;
    private ImageButton btPrinter;

    private final CommonUI mCommonUI;
    private LinearLayout toolBar;
    private Menu menu;
    private int optionsID;
    private MenuItem menuOptions;
    private MenuItem menuAbout;

    /**
     * Wires the helpers and observers, then reuses MainScreen and Table fragments that survived
     * activity recreation instead of making duplicates.
     */
    public Controller(FragmentActivity activity, CommonUI mCommonUI, String model, String serialNumber) {
        this.activity = activity;
        // Unknown until the device answers a firmware read.
        firmware = -1;
        database = new Database(activity, model, serialNumber);
        dlg = new Dialogs(this, activity, database);
        parent = (Main) activity;

        Controller.model = model;
        // The serial is trimmed for the static field only. The untrimmed value was already passed
        // to Database above.
        serial = serialNumber.trim();
        this.mCommonUI = mCommonUI;

        picture = Picture.getInstance();
        picture.initialize(activity, this);

        mGPS = new GPS(this, activity);
        audio = new Audio(activity);
        audio.setAudioCloseDialogInterface(this);
        map = new GoogleMaps(activity);

        // Registering these observers before any set() call ensures the first state change already
        // reaches the UI handlers.
        isTestRunning.addObserver(this);
        isConnected.addObserver(this);
        messageID.addObserver(this);
        testData.addObserver(this);
        // An empty site name marks "no site chosen". save(), enableToolBar and the details button
        // test for this.
        testData.setSiteName("");

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // After a configuration change the FragmentManager already holds the old fragments.
        // Picking them up keeps their views attached to the pager.
        if (fragmentManager.getFragments().size() > 0) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof MainScreen)
                    mainScreen = (MainScreen) fragment;
                if (fragment instanceof Table)
                    table = (Table) fragment;
            }
        }

        if (mainScreen == null) mainScreen = new MainScreen();
        if (table == null) table = new Table();
        // The application context is passed rather than the activity, so the fragment does not
        // hold the activity beyond its lifetime.
        mainScreen.setContext(activity.getApplicationContext());
        device.setDateFormat(0);
        device.setTimeFormat(4);

        // The handler runs on the main looper, so messages posted from the export thread in
        // export() update dialogs safely on the UI thread.
        reportPDF = new ReportPDF(
                this.activity,
                new mHandler(this));

    }

    /**
     * Cancels a pending GPS request and closes the shared Picture singleton when the device view
     * is torn down.
     */
    @Override
    public void onClose() {
        if (mGPS != null) mGPS.cancel();
        if (picture != null) picture.close();
    }

    /**
     * Puts MainScreen on page 0 and Table on page 1, then binds the sliding tabs to the pager.
     */
    @Override
    public void createSwipe() {
        final PagerAdapter adapter = new PagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        adapter.addFragment(mainScreen);
        adapter.addFragment(table);
        viewPager = (ViewPager) activity.findViewById(R.id.pager);
        // Returns without setting up tabs when the layout has no pager.
        if (viewPager == null) return;
        viewPager.setAdapter(adapter);
        // With the limit equal to the page count, both fragments stay alive off screen, so table
        // updates reach a live view while page 0 is shown.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        final SlidingTabLayout mTabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.setCustomTabView(R.layout.custom_tab, 0);
        mTabs.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.chamfer_black_top, null));
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }

            @Override
            public int getDividerColor(int position) {
                return Color.WHITE;
            }
        });

        mTabs.setViewPager(viewPager);
    }

    /**
     * Inflates the TM25R command bar into the given container, replacing its previous children,
     * and connects each button to its Modbus request.
     */
    @Override
    public void createControlButtons(LinearLayout linearLayout) {
        View v = View.inflate(activity, R.layout.tm25r_control_buttons, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height)));
        linearLayout.removeAllViews();
        linearLayout.addView(v);

        btTest = (Button) v.findViewById(R.id.bt_test);
        btStop = (Button) v.findViewById(R.id.bt_stop);
        btR = (ImageButton) v.findViewById(R.id.bt_r);
        btRc = (ImageButton) v.findViewById(R.id.bt_rc);
        btPrinter = (ImageButton) v.findViewById(R.id.bt_printer);
        // Shows empty R/Rc icons until the first status reply tells whether the device measures
        // impedance.
        uiUpdateIsImpedace(null);

        // R and Rc both disable Test, R and Rc until the mode-write echo (function 3) arrives and
        // re-enables them. This blocks a second switch while one is in flight.
        btR.setOnClickListener(v1 -> {
            sendMessage(modbus.write.mode(0));
            mCommonUI.enableButtonBg(btTest, false);
            mCommonUI.enableButton(btR, false);
            mCommonUI.enableButton(btRc, false);
            messageID.set(R.string.updating);
        });

        btRc.setOnClickListener(v12 -> {
            sendMessage(modbus.write.mode(1));
            mCommonUI.enableButtonBg(btTest, false);
            mCommonUI.enableButton(btR, false);
            mCommonUI.enableButton(btRc, false);
            messageID.set(R.string.updating);
        });

        // The isPrinting flag stops status replies (function 1) from re-enabling the printer
        // button before the print reply (function 7) resets it.
        btPrinter.setOnClickListener(v13 -> {
            isPrinting = true;
            messageID.set(R.string.printing);
            sendMessage(modbus.write.print());
            mCommonUI.enableButton(btPrinter, false);
        });

        // Start only locks the UI. The running state itself comes from status bit 0 in later
        // status replies, which then set isTestRunning.
        btTest.setOnClickListener(view -> {
            sendMessage(modbus.write.start());
            messageID.set(R.string.md_warning_test_start);
            if (menuOptions != null) menuOptions.setEnabled(false);
            mCommonUI.enableButtonBg(btTest, false);
            mCommonUI.enableButton(btR, false);
            mCommonUI.enableButton(btRc, false);
            mCommonUI.enableButton(btPrinter, false);
            enableToolBar(false);
        });

        btStop.setOnClickListener(view -> sendMessage(modbus.write.stop()));
        // These run after the buttons are found, because the observers they trigger show, hide and
        // enable btTest, btStop, btR and btRc.
        isTestRunning.set(false);
        isConnected.set(false);
    }


    /**
     * Binds the shared toolbar buttons. Export and voice are hidden for this model, and Details
     * starts disabled until a site is set.
     */
    @Override
    public void setToolBarId(int toolBarId) {
        toolBar = (LinearLayout) activity.findViewById(toolBarId);
        toolBar.findViewById(R.id.bt_export).setVisibility(View.GONE);
        btMap = (ImageButton) toolBar.findViewById(R.id.btn_map);
        btSave = (ImageButton) toolBar.findViewById(R.id.bt_save);
        btManage = (ImageButton) toolBar.findViewById(R.id.bt_manager);
        btGPS = (ImageButton) toolBar.findViewById(R.id.bt_gps);
        btPicture = (ImageButton) toolBar.findViewById(R.id.bt_picture);
        btVoice = (ImageButton) toolBar.findViewById(R.id.bt_record);
        btDetails = (ImageButton) toolBar.findViewById(R.id.bt_details);

        mCommonUI.enableButton(btDetails, false);
        btVoice.setVisibility(View.GONE);
        btSave.setOnClickListener(view -> save());

        // The folder is created before the manager dialog opens, so the dialog has a place to list
        // files from.
        btManage.setOnClickListener(view -> {
            database.createFolder();
            dlg.showManager(0, testData);
        });

        // Object details are only offered once a site name is set.
        btDetails.setOnClickListener(view -> {
            if (!testData.getSiteName().equals(""))
                dlg.objectsList(testData);
        });

        // Request codes 201 (picture) and 202 (GPS) come back through permissionCallback, which
        // then retries the same action.
        btPicture.findViewById(R.id.bt_picture).setOnClickListener(view -> {
            if (Main.permissionToPictureAccepted) takePicture();
            else ((Main) activity).requestPermission(201);
        });

        btGPS.setOnClickListener(view -> {
            if (Main.permissionToGPSAccepted) getGPS();
            else ((Main) activity).requestPermission(202);
        });

        btMap.setOnClickListener(view -> map());

        // Disables the whole toolbar first and then re-enables Manage, so files can be opened
        // before any device connects.
        enableToolBar(false);
        mCommonUI.enableButton(btManage, true);
    }

    /**
     * Saving is a small state machine over the placeholder object name "obj" and the empty site
     * name. If both are unset, the user picks a site (or adds one when the database has none). If
     * the site is set but the object is still "obj", the user is asked for a name. Only with both
     * set is the data written.
     */
    private void save() {
        if (testData != null) {
            database.createFolder();
            // Without braces, the first inner if/else belongs to this first condition. The outer
            // else-if and else pick up the other two cases.
            if (testData.getSiteName().equals("") && testData.getObjectName().equals("obj"))
                if (database.getSites().size() > 0)
                    dlg.testSetup(false, testData);
                else
                    dlg.addTestSite(1, testData);
            else if (!testData.getSiteName().equals("") && testData.getObjectName().equals("obj"))
                dlg.newObjectName();
            else {
                // The impedance flag is stored with the data, so a loaded file can restore the
                // R/Rc icons.
                database.save(testData, isImpedance);
                testData.setSaved(true);
                mCommonUI.enableButton(btSave, false);
                // Redraws the last measurement on both the main screen and the table after the
                // save.
                update(testData.getObject().getLastMeasurement(), true);
            }
        }
    }

    /**
     * Maps the three-state flag to icons. Null gives blank icons. Impedance gives Rc showing the R
     * icon and R showing the impedance icon. Resistance gives Rc showing rc and R showing r. Both
     * fragments receive the same flag.
     */
    private void uiUpdateIsImpedace(Boolean isImpedance) {
        mainScreen.isImpedance(isImpedance);
        table.isImpedance(isImpedance);

        if (isImpedance == null) {
            btRc.setImageResource(R.drawable.ic_empty);
            btR.setImageResource(R.drawable.ic_empty);
        } else if (isImpedance) {
            btRc.setImageResource(R.drawable.ic_r);
            btR.setImageResource(R.drawable.ic_impedance);
        } else {
            btRc.setImageResource(R.drawable.ic_rc);
            btR.setImageResource(R.drawable.ic_r);
        }
    }

    /**
     * Shows a single-button "test finished" dialog. The No button is hidden and both OK and the
     * close icon only dismiss it.
     */
    private void uiDialogFinished() {
        if (dlgFinished == null) {
            dlgFinished = new Dialog(activity);
            dlgFinished.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgFinished.setCanceledOnTouchOutside(false);
            dlgFinished.setContentView(R.layout.dialog_yes_no_white);
            if (dlgFinished.getWindow() != null)
                dlgFinished.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlgFinished.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
            ((TextView) dlgFinished.findViewById(R.id.dlg_title)).setText(R.string.finished);
            ((TextView) dlgFinished.findViewById(R.id.message)).setText(R.string.md_test_finished);
            dlgFinished.findViewById(R.id.btn_no).setVisibility(View.GONE);
            final Button btn1 = (Button) dlgFinished.findViewById(R.id.btn_yes);
            btn1.setText(R.string.ok);
            btn1.setOnClickListener(v -> dlgFinished.dismiss());
            dlgFinished.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dlgFinished.dismiss());
        }

        // The dialog is only shown while the activity is not finishing, since showing it on a
        // finishing activity's window would fail.
        if (!activity.isFinishing())
            dlgFinished.show();
    }

    /**
     * Reacts to connection state codes from the link layer. The codes are handled only as shown
     * below.
     */
    @Override
    public void stateChanged(int conn) {
        switch (conn) {
            // Once connected, the memory map is read first. Its reply (function -9) queues the
            // firmware, date, mode and status reads.
            case 2:
                isConnected.set(true);
                messageID.set(R.string.read_general_params);
                sendMessage(modbus.read.memoryMap());
                break;
            case 3:
                isConnected.set(false);
                break;
            case 4:
                messageID.set(R.string.not_responding);
                break;
            // Codes 0 and 5 clear both flags, which restores the idle UI, and leave Manage usable
            // for offline file work.
            case 0:
            case 5:
                isConnected.set(false);
                isTestRunning.set(false);
                mCommonUI.enableButton(btManage, true);
                break;
        }
    }

    /**
     * Requests are queued on the Main activity rather than sent here, so the order in which they
     * are sent is the order of these calls.
     */
    @Override
    public void sendMessage(Message message) {
        ((Main) activity).addMessage(message);
    }

    /**
     * Supplies the status read that is used as the status request to the device.
     */
    @Override
    public Message statusMessage() {
        return modbus.read.status();
    }

    /**
     * Needs setMenuItemOptions to have stored the menu first, because the options item is looked
     * up from it if not yet cached. The options item stays disabled until the memory-pointer reply
     * enables it again.
     */
    @Override
    public void readGeneralConfig() {
        messageID.set(R.string.read_general_params);
        if (menuOptions == null) menuOptions = menu.findItem(optionsID);
        menuOptions.setEnabled(false);
        sendMessage(modbus.read.date());
        sendMessage(modbus.read.memoryPointer());
    }

    @Override
    public void setAutoConn(boolean autoConn) {
        device.setAutoConnection(autoConn);
    }

    @Override
    public boolean getAutoConn() {
        return device.getAutoConnection();
    }

    /**
     * Dispatches the request codes this class passes to requestPermission: 200 audio, 201 picture,
     * 202 GPS.
     */
    @Override
    public void permissionCallback(int requestCode) {
        switch (requestCode) {
            case 200:
                recordAudio();
                break;
            case 201:
                takePicture();
                break;
            case 202:
                getGPS();
                break;
        }
    }

    /**
     * Both overloads show a banner through Main with a drawable id as the colour style. The int
     * overload resolves a string resource first.
     */
    private void userMessage(String msg, int alertType, boolean vibrate) {
        ((Main) activity).message(msg, alertType, vibrate);
    }

    private void userMessage(int msg, int alertType, boolean vibrate) {
        String string = activity.getString(msg);
        ((Main) activity).message(string, alertType, vibrate);
    }

    /**
     * When the audio dialog closes, the object details dialog is reopened with the recorded file.
     */
    @Override
    public void audioDialogClosed(File audioFile) {
        dlg.objectDetails(testData, audioFile);
    }

    private void recordAudio() {
        audio.showDialog("- - -");
    }

    /**
     * Only acts once the test data has a folder and an object name, so the picture file can be
     * named after the object.
     */
    public void takePicture() {
        if (database != null && testData != null && testData.getFolder() != null &&
                !testData.getObjectName().equals("")) {
            File pictureFile = database.getPictureFile(testData.getFolder(),
                    testData.getObjectName());
            picture.showDialog(pictureFile);
        }
    }

    /**
     * Status 0 shows a waiting icon and 1 restores the normal icon. The change is posted to the UI
     * thread because the callback may arrive on another thread and views must be touched on the UI
     * thread.
     */
    @Override
    public void pictureStatus(int status) {
        activity.runOnUiThread(() -> {
            switch (status) {
                case 0:
                    mCommonUI.changeButtonImage(btPicture, R.drawable.ic_wait, false);
                    break;
                case 1:
                    mCommonUI.changeButtonImage(btPicture, R.drawable.ic_picture_states, true);
                    break;
            }
        });
    }

    /**
     * Needs a stored fix on the current object (non-empty accuracy) before a map is offered at
     * all.
     */
    private void map() {
        if (database != null && testData != null && testData.getFolder() != null &&
                !testData.getObject().getAccuracy().equals("")) {

            // Collects one map marker per object in the current file that has GPS data.
            final List<String> filesList = database.getObjectsList(testData.getFile());
            final ArrayList<MapData> mapItems = new ArrayList<>();

            for (String s : filesList) {
                String[] gpsData = database.getGpsData(testData.getFile(), s);
                // An empty first field means that object has no fix. It is skipped before any
                // parsing, so Double.parseDouble never sees the empty string.
                if (!gpsData[0].equals(""))
                    mapItems.add(new MapData(s, Double.parseDouble(gpsData[0]),
                            Double.parseDouble(gpsData[1]), gpsData[2], gpsData[3]));
            }
            // Opens the map only when at least one marker exists, and passes a snapshot file in
            // the test folder to it.
            if (mapItems.size() > 0) {
                final File file = database.getMapSnapshotFile(testData.getFolder());
                map.showMap(file, mapItems);
            }
        }
    }

    /**
     * Requests a fresh fix when the object has none. Otherwise it asks whether to replace the
     * stored one, passing longitude, latitude, altitude and accuracy in that order.
     */
    private void getGPS() {
        if (database != null && testData != null && testData.getFolder() != null &&
                !testData.getObjectName().equals("")) {
            if (testData.getObject().getAccuracy().equals(""))
                mGPS.getDataGPS();
            else {
                final String[] data = {testData.getObject().getLongitude(),
                        testData.getObject().getLatitude(),
                        testData.getObject().getAltitude(),
                        testData.getObject().getAccuracy()};
                mGPS.dialogConfirmReplace(data);
            }
        }
    }

    /**
     * Status 0 shows a waiting icon. Status 1 copies the four fields onto the current object, in
     * the same order getGPS uses, and persists them. Status 2 only restores the icon.
     */
    @Override
    public void GpsData(int status, final String[] data) {
        switch (status) {
            case 0:
                mCommonUI.changeButtonImage(btGPS, R.drawable.ic_wait, false);
                break;

            case 1:
                if (data != null && testData != null) {
                    testData.getObject().setLongitude(data[0]);
                    testData.getObject().setLatitude(data[1]);
                    testData.getObject().setAltitude(data[2]);
                    testData.getObject().setAccuracy(data[3]);
                    database.addGpsData(testData.getFile(), testData.getObject());
                }
                mCommonUI.changeButtonImage(btGPS, R.drawable.ic_gps_states, true);
                break;

            case 2:
                mCommonUI.changeButtonImage(btGPS, R.drawable.ic_gps_states, true);
                break;
        }
    }

    /**
     * Reacts only when the deleted folder is the one currently open. It then starts over with an
     * empty site and a blank object and clears both fragments.
     */
    @Override
    public void deletedFile(final String fileName) {
        if (testData != null && testData.getFolder() != null &&
                testData.getFolder().getName().equals(fileName)) {
            testData = null;
            testData = new TestData();
            // The new TestData needs its own observer registration. The old instance's observers
            // are not carried over.
            testData.addObserver(this);
            testData.setSiteName("");
            testData.addObject("");
            mainScreen.reset();
            table.reset();
        }
    }

    /**
     * Loads the named file into the current TestData. On failure it shows a corrupted-file alert
     * and falls back to an empty session through closeFile.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void loadedFile(final String fileName) {
        if (database.load(fileName, testData) != null) {
            // Impedance icons are shown when either the connected device reports impedance or the
            // loaded file was an impedance test. For example, a null device flag with an impedance
            // file gives true.
            uiUpdateIsImpedace(isImpedance != null && isImpedance || testData.isImpedance());
            mainScreen.setTestSite(testData.getSiteName());
            dlg.objectsList(testData);
        } else {
            dlg.alert(activity.getString(R.string.file_corrupted_var, fileName));
            closeFile();
        }
    }

    /**
     * Unlike deletedFile, closing always resets and fills the screen with "- - -" placeholders. It
     * still re-registers the observer on the new TestData.
     */
    @Override
    public void closeFile() {
        testData = null;
        testData = new TestData();
        testData.addObserver(this);
        testData.setSiteName("");
        testData.addObject("");
        mainScreen.setTestSite("- - -");
        mainScreen.setObject("- - -");
        mainScreen.resetMeasurement();
        table.reset();
    }

    /**
     * Save is disabled because a freshly selected object matches what is stored. The table is
     * refilled with all of its measurements.
     */
    @Override
    public void objectSelected() {
        mCommonUI.enableButton(btSave, false);
        mainScreen.setTestSite(testData.getSiteName());
        if (testData.getObject() != null && testData.getObject().getMeasurements() != null)
            table.setAllValues(testData.getObject().getMeasurements());
        if (testData.getObject() != null)
            mainScreen.setObject(testData.getObjectName());
    }

    /**
     * Completes a save dialog. It copies the site details (seven fields by index 0 to 6) and
     * operator details (indices 0 and 1) from the database into TestData. It then names or creates
     * the object and writes the file.
     */
    @Override
    public void savedFile(final String siteName, final String objectName, final String operator) {
        testData.setSiteName(siteName);
        String[] site = database.getSiteDetails(siteName);
        testData.setSiteContact(site[0]);
        testData.setSiteAddress(site[1]);
        testData.setSiteCity(site[2]);
        testData.setSiteState(site[3]);
        testData.setSiteZipCode(site[4]);
        testData.setSitePhone(site[5]);
        testData.setSiteFax(site[6]);

        testData.setOperatorName(operator);
        String[] operatorData = database.getOperatorDetails(operator);
        testData.setOperatorExtension(operatorData[0]);
        testData.setOperatorEmail(operatorData[1]);

        // Renames the placeholder object when one exists, so measurements taken before naming stay
        // with it. Otherwise a new object is added.
        if (testData.getObject() != null) testData.setObjectName(objectName);
        else testData.addObject(objectName);

        table.reset();
        // Every measurement gets the audio file path derived from the object name and test number,
        // so recordings follow the new object name.
        for (Measurement m : testData.getObject().getMeasurements()) {
            String audioFile = database.getAudioFileName(testData.getObjectName(), m.getTestNumber());
            m.setAudio(new File(audioFile));
        }

        database.save(testData, isImpedance);
        mCommonUI.enableButton(btSave, false);
        mainScreen.setTestSite(testData.getSiteName());
        mainScreen.setObject(testData.getObjectName());
        // The table is reset above, and this shows the last measurement again.
        update(testData.getObject().getLastMeasurement(), true);
    }

    /**
     * Records permission is checked before the audio dialog opens. Code 200 comes back through
     * permissionCallback and calls recordAudio.
     */
    @Override
    public void playAudio(File file, String blockTitle) {
        if (file != null) {
            audio.setFile(file);
            if (Main.permissionToRecordAccepted) audio.showDialog(blockTitle);
            else ((Main) activity).requestPermission(200);
        }
    }

    /**
     * Names the placeholder object and retries save(). With the name no longer "obj", that
     * normally reaches the branch that writes the file.
     */
    @Override
    public void newObjectName(String object) {
        testData.setObjectName(object);
        mainScreen.setObject(object);
        save();
    }

    @Override
    public void pictureShow(File file, DialogInterface.OnDismissListener onDismissListener) {
        picture.showDialog(file, onDismissListener);
    }

    /**
     * Loads the named file into a new local TestData, so the open session is untouched. It then
     * builds the PDF on a background thread while the progress dialog shows.
     */
    @Override
    public void export(String name) {
        TestData testData = new TestData();
        ArrayList<Objects> files = database.loadDataForReport(name, testData);

        if (dlgProgress == null) creatDialogProgress();
        dlgProgress.show();
        new Thread(() -> reportPDF.generate(database, testData, files)).start();
    }

    /**
     * Only the date is written to the device. The auto-connection choice goes to the Main activity
     * instead.
     */
    @Override
    public void updateDevice(Device data) {
        messageID.set(R.string.updating);
        parent.updateAutoConn(data.getAutoConnection());
        sendMessage(modbus.write.date(data.getDate()));
    }

    @Override
    public void eraseMemory() {
        messageID.set(R.string.updating);
        sendMessage(modbus.write.memoryErase());
    }

    /**
     * Builds the progress dialog with its icon and close button hidden, so it cannot be dismissed
     * by the user. Only mHandler dismisses it.
     */
    private void creatDialogProgress() {
        dlgProgress = new Dialog(activity);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress.setContentView(R.layout.progress_bar);
        if (dlgProgress.getWindow() != null)
            dlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dlgProgress.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView) dlgProgress.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
        dlgProgress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        dlgProgress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    /**
     * Called through mHandler with the folder currently being reported. It requires dlgProgress to
     * exist, which export guarantees.
     */
    public void update(String folderName) {
        ((TextView) dlgProgress.findViewById(R.id.status)).setText(folderName);
    }

    /**
     * Caches the menu and options item for later enabling. The main screen is reset only if its
     * view already exists.
     */
    @Override
    public void setMenuItemOptions(Menu menu, int resId) {
        this.menu = menu;
        optionsID = resId;
        if (menuOptions == null) menuOptions = menu.findItem(resId);
        menuAbout = menu.findItem(R.id.menu_about);
        if (mainScreen.getView() == null) return;
        mainScreen.reset();
    }

    /**
     * A null measurement is ignored. listItem selects whether the table row is updated as well as
     * the main screen.
     */
    private void update(Measurement measurement, boolean listItem) {
        if (measurement != null) {
            mainScreen.update(device, measurement, isTestRunning.get());
            if (listItem) table.update(measurement);
        }
    }

    private void enableCommandButtons(boolean enable) {
        mCommonUI.enableButtonBg(btTest, enable);
        mCommonUI.enableButton(btPrinter, enable);
        mCommonUI.enableButton(btR, enable);
        mCommonUI.enableButton(btRc, enable);
    }

    /**
     * Does nothing until setToolBarId has bound the toolbar. Details needs a site, Save needs at
     * least one measurement, and the object-specific buttons are forced off for a missing, blank
     * or "obj" object whatever enable asks.
     */
    private void enableToolBar(boolean enable) {
        if (toolBar == null) return;

        mCommonUI.enableButton(btManage, enable);
        if (testData != null && !testData.getSiteName().equals(""))
            mCommonUI.enableButton(btDetails, enable);
        else mCommonUI.enableButton(btDetails, false);

        if (testData != null && testData.getObject() != null && testData.getObject().getMeasurements().size() > 0)
            mCommonUI.enableButton(btSave, enable);
        else mCommonUI.enableButton(btSave, false);

        // Because && binds tighter than ||, this reads as (testData non-null and object missing)
        // or name empty or name "obj".
        if (testData != null && testData.getObject() == null ||
                java.util.Objects.requireNonNull(testData).getObjectName().equals("") || testData.getObjectName().equals("obj"))
            enable = false;
        mCommonUI.enableButton(btMap, enable);
        mCommonUI.enableButton(btGPS, enable);
        mCommonUI.enableButton(btPicture, enable);
        mCommonUI.enableButton(btVoice, enable);
    }

    /**
     * Single observer callback for all four observables. It dispatches on the observable's type
     * and then on its ID.
     */
    @Override
    public void update(Observable observable, Object o) {

        if (observable instanceof BooleanObservable) {
            BooleanObservable v = (BooleanObservable) observable;
            if (v.ID == isTestRunning.ID) {
                // Entering the running state reads the test number. Its reply (function 4) creates
                // the new Measurement that status replies then fill.
                if (v.get()) {
                    messageID.set(R.string.running);
                    sendMessage(modbus.read.testNumber());
                    mainScreen.resetMeasurement();
                    // Switches to the main screen page so the live result is visible during the
                    // test.
                    viewPager.setCurrentItem(0);
                    if (menuOptions != null) menuOptions.setEnabled(false);
                    if (menuAbout != null) menuAbout.setEnabled(false);
                    btTest.setVisibility(View.GONE);
                    btStop.setVisibility(View.VISIBLE);
                    mCommonUI.enableButton(btR, false);
                    mCommonUI.enableButton(btRc, false);
                    enableToolBar(false);
                } else {
                    // Leaving the running state restores menus, swaps Stop back to Test and
                    // re-enables the toolbar subject to enableToolBar's own checks.
                    messageID.set(R.string.md_test_finished);
                    if (menuOptions != null) menuOptions.setEnabled(true);
                    if (menuAbout != null) menuAbout.setEnabled(true);
                    btTest.setVisibility(View.VISIBLE);
                    mCommonUI.enableButtonBg(btTest, true);
                    btStop.setVisibility(View.GONE);
                    mCommonUI.enableButton(btR, true);
                    mCommonUI.enableButton(btRc, true);
                    enableToolBar(true);
                }
            } else if (v.ID == isConnected.ID) {
                // Command buttons follow the connection flag directly.
                enableCommandButtons(v.get());
                if (v.get()) messageID.set(R.string.open_port);
                else messageID.set(R.string.disconnected);
            }

        } else if (observable instanceof TestData) {
            // The TestData argument is an Integer code. Code 1 reacts to the object, code 2 to the
            // site name. Other codes are ignored.
            switch ((Integer) o) {
                case 1:
                    // A missing, blank or placeholder "obj" object clears the displays and
                    // disables the object-specific buttons.
                    if (testData.getObject() == null || (
                            testData.getObject() != null && testData.getObjectName().equals("")) || (
                            testData.getObject() != null && testData.getObjectName().equals("obj"))) {
                        table.reset();
                        mainScreen.resetObject();
                        mCommonUI.enableButton(btPicture, false);
                        mCommonUI.enableButton(btGPS, false);
                        mCommonUI.enableButton(btMap, false);
                    } else {
                        mCommonUI.enableButton(btPicture, true);
                        mCommonUI.enableButton(btGPS, true);
                        mCommonUI.enableButton(btMap, true);
                    }
                    break;

                case 2:
                    // Any exception here is swallowed, leaving the Details button as it was.
                    try {
                        mCommonUI.enableButton(btDetails, !testData.getSiteName().equals(""));
                    } catch (Exception e) {
                    }
                    break;
            }
        } else if (observable instanceof IntegerObservable) {
            IntegerObservable v = (IntegerObservable) observable;
            if (v.ID == messageID.ID) {
                // Progress messages show a yellow banner with vibration. Cancellation shows yellow
                // without vibration, completion or ready states show green, and running shows red
                // with vibration. Ids not listed produce no banner.
                if (v.get() == R.string.read_general_params ||
                        v.get() == R.string.buzzer_param_was_read ||
                        v.get() == R.string.erase_memory ||
                        v.get() == R.string.firmware_was_read ||
                        v.get() == R.string.manual_parameters_was_read ||
                        v.get() == R.string.memory_map_was_read ||
                        v.get() == R.string.md_warning_test_start ||
                        v.get() == R.string.md_configurations_changed ||
                        v.get() == R.string.operation_mode_was_read ||
                        v.get() == R.string.test_voltage_was_read ||
                        v.get() == R.string.updating ||
                        v.get() == R.string.printing)

                    userMessage(v.get(), R.drawable.chamfer_small_yellow, true);

                else if (v.get() == R.string.test_cancelled)
                    userMessage(v.get(), R.drawable.chamfer_small_yellow, false);

                else if (v.get() == R.string.check_pole_h) {
                    // A pole warning also clears the shown measurement and blocks saving it.
                    userMessage(v.get(), R.drawable.chamfer_small_yellow, false);
                    mCommonUI.enableButton(btSave, false);
                    mainScreen.resetMeasurement();
                } else if (v.get() == R.string.open_port || v.get() == R.string.ready || v.get() == R.string.md_test_finished)
                    userMessage(v.get(), R.drawable.chamfer_small_green, false);

                else if (v.get() == R.string.not_responding)
                    userMessage(activity.getString(R.string.not_responding, model),
                            R.drawable.chamfer_small_yellow, true);

                else if (v.get() == R.string.running)
                    userMessage(v.get(), R.drawable.chamfer_small_red, true);
            }
        }
    }

    /**
     * Handles one reply from the device. The function code picks the parser, and the payload is
     * stripped of ':' and CRLF first. For example, ":0103\r\n" becomes "0103".
     */
    @Override
    public void processResponse(final int function, String string) {
        String message = string.replace(":", "").replace("\r\n", "");
        switch (function) {
            case -16:
                firmware = modbus.parse.firmware(message);
                messageID.set(R.string.firmware_was_read);
                break;

            case -12:
                messageID.set(R.string.ready);
                device.setFreeMemory(100);
                dlg.options(device);
                break;

            // After the memory map is known, its revision is stored on Protocol before the
            // follow-up reads are queued, so those reads use it.
            case -9:
                Protocol.setRevisionMap(modbus.parse.memoryMap(message));
                messageID.set(R.string.memory_map_was_read);
                sendMessage(modbus.read.firmware());
                sendMessage(modbus.read.date());
                sendMessage(modbus.read.mode());
                sendMessage(modbus.read.status());
                break;

            // The free memory is stored before the options dialog opens, so the dialog shows it.
            // The options item is used directly here, so it must already be cached.
            case -4:
                device.setFreeMemory(modbus.parse.memoryFree(message));
                messageID.set(R.string.ready);
                dlg.options(device);
                menuOptions.setEnabled(true);
                break;

            case -2:
                messageID.set(R.string.ready);
                dlg.options(device);
                break;

            case -1:
                device.setDate(modbus.parse.date(message));
                break;

            // Status reply. While idle, a 16 to 19 character payload updates the basic status, and
            // anything longer also carries a finished result. While running, only the long form is
            // parsed, and another full status read is queued each time, which keeps polling going
            // until bit 0 clears.
            case 1:
                if (!isTestRunning.get()) {
                    // Payloads outside 16 to 19 characters leave the basic status as it was.
                    if (message.length() >= 16 && message.length() <= 19)
                        modbus.parse.status(device, message);
                    // The battery is passed to the activity on every idle status reply.
                    parent.updateBattery(device.getBattery());

                    // status bit 13: measurement type (impedance or resistance)
                    if (isImpedance == null || isImpedance != device.getStatus(13))
                        uiUpdateIsImpedace(isImpedance = device.getStatus(13));

                    // A long payload while idle is the final result of the test just stopped, so
                    // the finished dialog follows.
                    if (message.length() > 16) {
                        modbus.parse.statusFull(device, testData.getObject().getLastMeasurement(), message);
                        update(testData.getObject().getLastMeasurement(), false);
                        uiDialogFinished();
                    }

                    // Status bit 3 decides whether printing is possible, except while a print is
                    // pending.
                    if (!isPrinting)
                        mCommonUI.enableButton(btPrinter, device.getStatus(3));

                } else {
                    if (message.length() > 16) {
                        modbus.parse.statusFull(device, testData.getObject().getLastMeasurement(), message);
                        // The audio path is set on the running measurement now, so a recording
                        // made later matches its test number.
                        String audio_fileName = database.getAudioFileName(testData.getObjectName(),
                                testData.getObject().getLastMeasurement().getTestNumber());
                        File audioFile = new File(audio_fileName);
                        testData.getObject().getLastMeasurement().setAudio(audioFile);
                        update(testData.getObject().getLastMeasurement(), false);
                    }
                    sendMessage(modbus.read.statusFull());
                }

                // Bit 1 raises the pole warning. Bit 0 drives the running flag, whose observer
                // switches the whole UI between running and idle.
                if (device.getStatus(1)) messageID.set(R.string.check_pole_h);
                isTestRunning.set(device.getStatus(0));
                break;

            // Mode read. The parsed mode goes to the device state and the main screen.
            case 2:
                device.setMode(modbus.parse.mode(message));
                mainScreen.setMode(device.getMode());
                messageID.set(R.string.ready);
                break;

            // Mode-write echo. A reply matching the mode 1 request means mode 1, and any other
            // reply is taken as mode 0. This also re-enables the buttons that R and Rc disabled.
            case 3:
                if (message.equals(modbus.write.mode(1).getMessage()))
                    device.setMode(1);
                else
                    device.setMode(0);

                mainScreen.setMode(device.getMode());
                mCommonUI.enableButtonBg(btTest, true);
                mCommonUI.enableButton(btR, true);
                mCommonUI.enableButton(btRc, true);
                messageID.set(R.string.ready);

                break;

            // Test number reply. A new measurement is appended under the current object and the
            // session is marked unsaved.
            case 4:
                int number = modbus.parse.testNumber(message);
                Measurement measurement = new Measurement();
                measurement.setTestNumber("" + number);
                // With no named object, the test goes under the placeholder "obj", which save()
                // later asks the user to rename.
                if (testData.getObject() == null || testData.getObjectName().equals(""))
                    testData.addObject("obj");
                testData.getObject().addMeasurement(measurement);
                testData.setSaved(false);
                break;

            // Print finished. The printer button is enabled again and status polling may control
            // it once more.
            case 7:
                mCommonUI.enableButton(btPrinter, true);
                messageID.set(R.string.ready);
                isPrinting = false;
                break;
        }
    }

    /**
     * No date or time format handling is applied here. The formats are fixed in the constructor.
     */
    @Override
    public void setDateTimeFormat(int dateFormat, int timeFormat) {
    }

    /**
     * Delivers report progress to the controller on the main looper. It holds the controller
     * weakly, so a pending message does not keep it in memory.
     */
    public static class mHandler extends Handler {
        /**
         * The message what codes: 0 carries a folder name String in obj, while 1 and 2 end the
         * report.
         */
        public static final int REPORT_UPDATE = 0;
        public static final int REPORT_FINISHED = 1;
        public static final int REPORT_ERROR = 2;

        private final WeakReference<Controller> mClass;

        public mHandler(Controller classInstance) {
            super(Looper.getMainLooper());
            mClass = new WeakReference<>(classInstance);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Messages that arrive after the controller has been collected are dropped.
            Controller classInstance = mClass.get();
            if (classInstance == null) return;

            switch (msg.what) {
                case REPORT_UPDATE:
                    classInstance.update((String) msg.obj);
                    break;
                // Finished and error both just close the progress dialog.
                case REPORT_FINISHED:
                case REPORT_ERROR:
                    classInstance.dlgProgress.dismiss();
                    break;
            }
        }
    }
}
