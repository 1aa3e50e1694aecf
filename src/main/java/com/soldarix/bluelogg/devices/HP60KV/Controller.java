/*
 * Drives one connected high-voltage test instrument and mirrors its state in an Android screen of
 * tabbed pages, setup dialogs and a toolbar. Requests built by the Protocol read and write
 * builders go out through sendMessage to Main. Replies come back through processResponse, keyed by
 * a field number. Each reply is parsed into the shared Device and often queues the next request,
 * so connecting walks a chain of memory map, hardware, firmware, then parameters and setup. Status
 * replies set five BooleanObservables and a message-ID IntegerObservable, and update turns their
 * changes into button, menu and status-text changes. Readings from a running test accumulate in a
 * TestDataAndroid that can be saved, reopened, given a picture, audio or GPS fix, and exported to
 * PDF, with export progress returning through mHandler.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.DeviceList;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.BooleanObservable;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.IntegerObservable;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.HP60KV.Protocol;
import com.soldarix.modbus.HP60KV.TestDataAndroid;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the GPS, Picture and Observer callbacks so that location fixes, camera status and
 * every observable change come back to this one object. The overridden base-class methods are how
 * Main hands it connection states, replies and UI containers.
 */
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Observer, Picture.PictureInterface {

    public static String model;
    public static String serial;
    /**
     * Static and reset to 0 by the constructor. The -9, -18 and -16 replies in processResponse
     * fill memoryMap, hardware and firmware, and each new TestDataAndroid is stamped with them.
     * firmware also picks UI variants: below 8 with DEVICE_ID 60000 it selects whole-number
     * current entry and shows the buzzer row. mHandler reads firmware directly because it is
     * static.
     */
    public static int memoryMap = 0, hardware = 0, firmware = 0, DEVICE_ID;
    /**
     * Public and non-final so each instance can carry its own value until createSwipe copies both
     * into device, where the fwHasOhms and fwDischarge checks take place.
     */
    public int FIRMWARE_OHMS = 8;
    public int FIRMWARE_DISCHARGE = 8;
    private final Logger mLog = LoggerFactory.getLogger(getClass());
    protected Main parent;
    protected FragmentActivity activity;
    protected FormatData formatData;
    private final CommonUI mCommonUI;
    private final Device device;
    private final Protocol modbus;
    private final Helper helper;
    /**
     * The test currently displayed. It is created by the test-number reply (field 15), replaced by
     * Open in the file manager, and set to null by Close or by deleting the open file. Save,
     * picture, audio, GPS and map do nothing while it is null.
     */
    private TestDataAndroid testData;
    private mHandler handler;
    private Database database;
    private GoogleMaps map;
    private GPS mGPS;
    private Picture picture;
    private Audio audio;
    private ReportPDF report;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private LinearLayout toolBar;
    private ImageButton buttonSetup, buttonMap, buttonGPS, buttonPicture, buttonVoice, buttonManage, buttonSave;
    private Button buttonStart, buttonStop, buttonVoltage;
    private Dialog pageTestSetup;
    private Dialog pageGeneral;
    /**
     * Spinner position of the mode chosen in the test setup dialog (0 manual, 1 auto, 2 ramp, 3
     * SVT, as the case comments there label them). It decides which parameter block the Save
     * button parses and writes.
     */
    private int pageTestSetupMODE;
    private TimePickerDialog.OnTimeSetListener timeListener;
    private DatePickerDialog.OnDateSetListener dateListener;
    private Dialog dlgProgress, dialogFinished;
    /**
     * selectedIndex holds the list position passed to export. timeFormat holds the time-format
     * code (4 or 3) chosen in the general page, which pickTime uses to choose a 24-hour picker.
     */
    private int selectedIndex = -1, timeFormat = 0;
    /**
     * updated_overcurrent becomes true 2500 ms after an overcurrent is seen on a stopped test, and
     * every running status clears it. initialConfig marks that the next setup reply follows a
     * connect or a field-16 reload, so it enables the command buttons instead of opening the
     * general page. waitDischarge stays true from the end of a test on discharge-capable firmware
     * until a discharge reading of 100 V or less.
     */
    private boolean updated_overcurrent = false, initialConfig = true, waitDischarge = false;
    /**
     * update tells these apart only by their IDs, so each BooleanObservable needs its own.
     * isTestRunning and isConnected start true, and createControlButtons sets both to false once
     * the buttons exist.
     */
    private final BooleanObservable isTestRunning = new BooleanObservable(1, true);
    private final BooleanObservable isConnected = new BooleanObservable(2, true);
    private final BooleanObservable isTestStarting = new BooleanObservable(3, false);
    private final BooleanObservable isAutoPilot = new BooleanObservable(4, false);
    private final BooleanObservable isInternalError = new BooleanObservable(5, false);
    private final IntegerObservable messageID = new IntegerObservable(1, 0);
    private MenuItem menuOptions, menuAbout;
    private Menu menu;
    private int optionsID;
    /**
     * Size passed to read.status during a test. It is 10 unless a test is running in mode 2, where
     * it is 14. A status reply is parsed as a measurement only if it has at least PACK_SIZE * 4
     * characters: 40 for 10, 56 for 14.
     */
    private int PACK_SIZE = 10;

    /**
     * Creates every helper before registering observers, then builds the test-setup and general
     * dialog shells once, so later openings only refill them. The register database name joins
     * model and serial, so model "X" with serial "123" gives "X_123_REGISTERS.db".
     */
    public Controller(FragmentActivity activity, CommonUI commonUI, String device_model, String sn) {
        super();
        // These statics outlive any one Controller, so they are cleared here to stop values read
        // by an earlier instance from leaking into this connection.
        memoryMap = 0;
        hardware = 0;
        firmware = 0;
        helper = new Helper(activity);
        this.activity = activity;
        parent = (Main) activity;
        model = device_model;
        serial = sn.trim();
        handler = new mHandler(this);
        mCommonUI = commonUI;
        picture = Picture.getInstance();
        picture.initialize(activity, this);
        mGPS = new GPS(this, activity);
        modbus = new Protocol();
        audio = new Audio(activity);
        map = new GoogleMaps(activity);
        isTestRunning.addObserver(this);
        isConnected.addObserver(this);
        isTestStarting.addObserver(this);
        isAutoPilot.addObserver(this);
        isInternalError.addObserver(this);
        messageID.addObserver(this);
        device = new Device();
        device.setBrand(this.activity.getResources().getString(R.string.company));
        // Device notifies through its own IntegerObservables. In update, ID 1 refreshes the
        // free-memory text and ID 2 resets the main screen.
        device.addObserver(this, 1);
        device.addObserver(this, 2);
        String file = device_model + "_" + sn + "_REGISTERS.db";
        database = new Database(this.activity, model, file);
        // The report gets the temporary folder for both of its folder arguments and posts progress
        // and completion to handler, which mHandler handles on the thread that created it.
        report = new ReportPDF(this.activity, database.getTemporaryFolder(), database.getTemporaryFolder(), handler);
        // Derived from the model string, then shared with formatData here and with pagerAdapter in
        // createSwipe.
        DEVICE_ID = DeviceList.getIdByModel(device_model);
        // Both dialogs are built now, so pageTestSetup and pageGeneralSetup normally find them
        // ready. Each still rebuilds its dialog and returns without showing it if the field is
        // null.
        pageTest();
        pageGeneral();
        formatData = new FormatData();
        formatData.setDeviceId(DEVICE_ID);
    }

    @Override
    public void createSwipe() {
        pagerAdapter = new PagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        pagerAdapter.setDeviceID(DEVICE_ID);
        // Main calls this right after the constructor, so a subclass's own thresholds are set by now.
        device.FIRMWARE_OHMS = FIRMWARE_OHMS;
        device.FIRMWARE_DISCHARGE = FIRMWARE_DISCHARGE;
        viewPager = (ViewPager) activity.findViewById(R.id.pager);
        // With no pager in the layout, the tab strip is never bound and viewPager stays null.
        // Later calls that rebind the adapter depend on this lookup having succeeded.
        if (null == viewPager)
            return;
        viewPager.setAdapter(pagerAdapter);
        // ViewPager keeps this many pages on each side of the current one alive instead of
        // destroying and recreating them as the user swipes.
        viewPager.setOffscreenPageLimit(5);
        tabLayout = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabView(R.layout.custom_tab, 0);
        tabLayout.setBackground(AppCompatResources.getDrawable(activity, R.drawable.chamfer_black_top));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }

            @Override
            public int getDividerColor(int position) {
                return Color.WHITE;
            }
        });
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void createControlButtons(LinearLayout ll) {
        // Inflates the command row at a fixed height and replaces whatever ll held before, so
        // calling this again leaves a single set of buttons.
        View commands = View.inflate(activity, R.layout.hp60kv_control_buttons, null);
        commands.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height)));
        ll.removeAllViews();
        ll.addView(commands);
        buttonStart = (Button) commands.findViewById(R.id.bt_start);
        buttonStart.setOnClickListener((View v) -> {
            // Start only asks for confirmation. The confirmation dialog cannot be dismissed by
            // touching outside or by Back, so only its buttons close it.
            final Dialog dlg = new Dialog(activity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);
            dlg.setContentView(R.layout.dialog_yes_no_white);
            if (dlg.getWindow() != null)
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.md_warning_test_start);
            ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlg.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.hipot_is_grounded).toUpperCase());
            dlg.findViewById(R.id.btn_no).setOnClickListener((View v1) -> {
                dlg.dismiss();
            });
            dlg.findViewById(R.id.btn_close_dlg).setOnClickListener((View v1) -> {
               dlg.dismiss();
            });
            ((Button) dlg.findViewById(R.id.btn_yes)).setOnClickListener((View v1) -> {
                // Start is disabled right away. The status reply (field 1) enables it again only
                // when there is no generation lock, no running test, no auto pilot and no internal
                // error.
                sendMessage(modbus.write.start());
                buttonStart.setEnabled(false);
                dlg.dismiss();
            });
            dlg.show();
        });
        buttonStop = (Button) commands.findViewById(R.id.bt_stop);
        buttonStop.setOnClickListener((View v) -> {
            sendMessage(modbus.write.stop());
        });
        buttonVoltage = commands.findViewById(R.id.bt_voltage);
        buttonVoltage.setOnClickListener((View v) -> {
            // The voltage picker is limited by the device minimum, the manual-mode maximum voltage
            // and the device step. update enables this button only while a manual-mode (0) test
            // runs without auto pilot.
            helper.pickVoltage(this, modbus, device, device.getVoltsMin(), device.getParamManual().getMaxVoltage(), device.getVoltsStep());
        });
        buttonVoltage.setEnabled(false);
        buttonSetup = (ImageButton) commands.findViewById(R.id.bt_setup);
        buttonSetup.setOnClickListener((View v) -> {
            pageTestSetup();
        });
        // Runs after the buttons are bound, because update's handlers for these two observables
        // use buttonStart, buttonStop, buttonSetup and buttonVoltage without null checks.
        isTestRunning.set(false);
        isConnected.set(false);
    }

    @Override
    public void setToolBarId(int toolBarid) {
        // Export and details are hidden on this toolbar, because export is reached through the
        // file manager instead.
        toolBar = (LinearLayout) activity.findViewById(toolBarid);
        toolBar.findViewById(R.id.bt_export).setVisibility(View.GONE);
        toolBar.findViewById(R.id.bt_details).setVisibility(View.GONE);
        buttonMap = (ImageButton) toolBar.findViewById(R.id.btn_map);
        buttonSave = (ImageButton) toolBar.findViewById(R.id.bt_save);
        buttonManage = (ImageButton) toolBar.findViewById(R.id.bt_manager);
        buttonGPS = (ImageButton) toolBar.findViewById(R.id.bt_gps);
        buttonPicture = (ImageButton) toolBar.findViewById(R.id.bt_picture);
        buttonVoice = (ImageButton) toolBar.findViewById(R.id.bt_record);
        buttonSave.setOnClickListener((View v) -> {
            // Saving turns the other tools back on but turns Save off. It stays off until the end
            // of a test that has measurements, or until a finished-test update, enables it again.
            if (testData != null) {
                database.save(testData);
                enableToolBar(true);
                buttonSave.setEnabled(false);
            }
        });
        buttonManage.setOnClickListener((View v) -> {
            pageFilesManager();
        });
        // Each permission-gated tool sends its own request code (201 picture, 202 GPS, 200 audio).
        // permissionCallback runs the matching action once Main reports the grant.
        buttonPicture.findViewById(R.id.bt_picture).setOnClickListener((View v) -> {
            if (Main.permissionToPictureAccepted)
                takePicture();
            else
                ((Main) activity).requestPermission(201);
        });
        buttonGPS.setOnClickListener((View v) -> {
            if (Main.permissionToGPSAccepted)
                getGPS();
            else
                ((Main) activity).requestPermission(202);
        });
        buttonVoice.setOnClickListener((View v) -> {
            if (Main.permissionToRecordAccepted)
                recordAudio();
            else
                ((Main) activity).requestPermission(200);
        });
        buttonMap.setOnClickListener((View v) -> {
            map();
        });
        // Everything is disabled first, then the file manager alone is enabled, because opening a
        // saved test needs no live test.
        enableToolBar(false);
        buttonManage.setEnabled(true);
    }

    private void map() {
        // An accuracy of 0 stands for "no coordinates stored" here and in getGPS. The map snapshot
        // file is keyed by serial and test start time in milliseconds, the same key as the picture
        // and audio files.
        if (testData != null && testData.getGpsAcuraccy() != 0) {
            MapData map_marker = new MapData("" + testData.getTestNumber(), testData.getGpsLongitude(), testData.getGpsLatitude(), testData.getGpsAltitude() + "", testData.getGpsAcuraccy() + "");
            map.showMap(database.getMapSnapshotFile(testData.getSerial(), testData.getDate().getTime() + ""), map_marker);
        }
    }

    @Override
    public void onClose() {
        // Stops the GPS request and releases the camera helper. Both are null-checked, although
        // the constructor always sets them.
        if (mGPS != null) {
            mGPS.cancel();
        }
        if (picture != null) {
            picture.close();
        }
    }

    @Override
    public void setDateTimeFormat(int dateFormat, int timeFormat) {
        device.setDateFormat(dateFormat);
        device.setTimeFormat(timeFormat);
    }

    @Override
    public void setAutoConn(boolean enable) {
        device.setAutoConnection(enable);
    }

    @Override
    public boolean getAutoConn() {
        return device.getAutoConnection();
    }

    @Override
    public void sendMessage(Message message) {
        parent.addMessage(message);
    }

    @Override
    public Message statusMessage() {
        // Asks for a size of 2, smaller than the PACK_SIZE of 10 or 14 used for status reads
        // queued during a test.
        return modbus.read.status(2);
    }

    @Override
    public void readGeneralConfig() {
        // menuOptions is looked up only if setMenuItemOptions has not found it, which needs menu
        // to be set already. The menu stays disabled until a field-9 reply, or Cancel in the
        // general page, enables it. The setup reply opens pageGeneralSetup because initialConfig
        // is false by then.
        if (menuOptions == null)
            menuOptions = menu.findItem(optionsID);
        menuOptions.setEnabled(false);
        sendMessage(modbus.read.date());
        sendMessage(modbus.read.memoryPointer());
        sendMessage(modbus.read.setup());
    }

    @Override
    public void setMenuItemOptions(Menu menu, int optionId) {
        // Stores the menu for the lazy lookup in readGeneralConfig. The adapter reset is skipped
        // if createSwipe has not run yet.
        this.menu = menu;
        optionsID = optionId;
        if (menuOptions == null)
            menuOptions = menu.findItem(optionId);
        menuAbout = menu.findItem(R.id.menu_about);
        if (pagerAdapter == null)
            return;
        pagerAdapter.resetAll();
    }

    private void userMessage(int code, int id, boolean dismiss) {
        // The id argument is a drawable resource (the coloured chamfer background). dismiss is
        // passed on to Main unchanged.
        String message = activity.getString(code);
        parent.message(message, id, dismiss);
    }

    private void enableToolBar(boolean enable) {
        // Does nothing before setToolBarId has bound the toolbar. It switches all six tool
        // buttons, unlike enableToolBarWork.
        if (toolBar == null)
            return;
        buttonPicture.setEnabled(enable);
        buttonGPS.setEnabled(enable);
        buttonManage.setEnabled(enable);
        buttonMap.setEnabled(enable);
        buttonSave.setEnabled(enable);
        buttonVoice.setEnabled(enable);
    }

    private void enableToolBarWork(boolean enable) {
        // Leaves Save and the file manager alone. Open, Close and delete use it so they can change
        // the per-test tools without touching those two buttons.
        if (toolBar == null)
            return;
        buttonPicture.setEnabled(enable);
        buttonGPS.setEnabled(enable);
        buttonMap.setEnabled(enable);
        buttonVoice.setEnabled(enable);
    }

    private void enableCommandButtons(boolean enable) {
        // Has no null checks, so it may run only after createControlButtons. Stop, Start and setup
        // are switched together.
        buttonStop.setEnabled(enable);
        buttonStart.setEnabled(enable);
        buttonSetup.setEnabled(enable);
    }

    public void takePicture() {
        // The file name comes from the test's serial and start time in milliseconds, so every
        // attachment of one test shares that key.
        if (database != null && testData != null) {
            File fileToSave = database.getPictureFile(testData.getSerial(), testData.getDate().getTime() + "");
            picture.showDialog(fileToSave);
        }
    }

    @Override
    public void pictureStatus(int status) {
        // Posted to the UI thread before the button image changes. Status 0 shows the wait icon
        // and 1 restores the picture icon; any other value does nothing.
        activity.runOnUiThread(() -> {
            switch (status) {
                case 0: // wait
                    mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
                    break;
                case 1: // on
                    mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true);
                    break;
            }
        });
    }

    @Override
    public void permissionCallback(int requestCode) {
        // Codes match the requestPermission calls in setToolBarId. An unknown code is ignored.
        switch (requestCode) {
            case 200: // permission to record audio
                recordAudio();
                break;
            case 201: // permission to take picture
                takePicture();
                break;
            case 202: // permission to GPS
                getGPS();
                break;
        }
    }

    private void getGPS() {
        if (testData == null)
            return;
        if (testData.getGpsAcuraccy() == 0) // no coordinates stored yet
            mGPS.getDataGPS();
        else { // ask before replacing the stored coordinates
            // Stored values are passed as strings in the order longitude, latitude, altitude,
            // accuracy, the same order GpsData reads vector back.
            String gpsData[] = new String[]{testData.getGpsLongitude() + "", testData.getGpsLatitude() + "", testData.getGpsAltitude() + "", testData.getGpsAcuraccy() + ""};
            mGPS.dialogConfirmReplace(gpsData);
        }
    }

    @Override
    public void GpsData(int state, String[] vector) {
        // State 0 shows a wait icon. State 1 stores a new fix when one arrives and a test is
        // loaded. State 2 only restores the icon. The button is restored in both states 1 and 2.
        switch (state) {
            case 0: // wait
                mCommonUI.changeButtonImage(buttonGPS, R.drawable.ic_wait, false);
                break;
            case 1: // on
                if (vector != null && testData != null) {
                    // Double.parseDouble throws on a malformed string. After all four setters run,
                    // the database row is updated so the fix persists without a separate Save.
                    testData.setGpsLongitude(Double.parseDouble(vector[0]));
                    testData.setGpsLatitude(Double.parseDouble(vector[1]));
                    testData.setGpsAltitude(Double.parseDouble(vector[2]));
                    testData.setGpsAcuraccy(Double.parseDouble(vector[3]));
                    database.updateGpsData(testData);
                }
                mCommonUI.changeButtonImage(buttonGPS, R.drawable.ic_gps_states, true);
                break;
            case 2:
                mCommonUI.changeButtonImage(buttonGPS, R.drawable.ic_gps_states, true);
                break;
        }
    }

    private void recordAudio() {
        if (testData != null) {
            // Keyed like the picture and map files. The recording dialog is labelled with the test
            // number.
            File fileToSave = database.getAudioFile(testData.getSerial(), testData.getDate().getTime() + "");
            audio.setFile(fileToSave);
            audio.showDialog(testData.getTestNumber() + "");
        }
    }

    private void creatDialogProgress() {
        // Built once on first export and reused. Touching outside does not close it, and its close
        // button is hidden, so mHandler's finished or error message is what dismisses it.
        dlgProgress = new Dialog(activity);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress.setContentView(R.layout.progress_bar);
        if (dlgProgress.getWindow() != null)
            dlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dlgProgress.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView) dlgProgress.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
        // The REPORT_UPDATE text goes into the status view, which stays visible.
        dlgProgress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        dlgProgress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    private void updateProgressBar(String message) {
        ((TextView) dlgProgress.findViewById(R.id.status)).setText(message);
    }

    private void pickTime(int format) {
        // The picker opens at the phone's current time, not the instrument's. Only the hour and
        // minute chosen are merged into the device date.
        Calendar c = new GregorianCalendar();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Format code 4 is the one the general page saves for its first time-format entry, and it
        // selects the 24-hour picker.
        boolean is24h = format == 4;
        timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                // Only the in-memory device date changes here. It reaches the instrument when the
                // general page Save sends write.date.
                if (null != pageGeneral) {
                    TextView textView = (TextView) pageGeneral.findViewById(R.id.device_time);
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTime(device.getDate());
                    // Seconds are forced to 0 and the date part is kept. Picking 14:05 on a device
                    // date of day D at 09:30:42 gives D 14:05:00.
                    newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    newDate.set(Calendar.MINUTE, minutes);
                    newDate.set(Calendar.SECOND, 0);
                    device.setDate(newDate.getTime());
                    textView.setText(formatData.time(device.getTimeFormat(), device.getDate()));
                }
            }
        };
        TimePickerDialog timeDlg = new TimePickerDialog(activity, timeListener, hour, minute, is24h);
        timeDlg.show();
    }

    private void pickDate() {
        // Like pickTime, this starts from the phone's date, and the chosen day replaces only the
        // date part of the device date.
        Calendar currentDate = new GregorianCalendar();
        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (null != pageGeneral) {
                    TextView textView = (TextView) pageGeneral.findViewById(R.id.device_date);
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTime(device.getDate());
                    // Calendar months are zero-based, and DatePickerDialog reports them the same
                    // way, so they pass straight through. The time of day already in the device
                    // date is kept.
                    newDate.set(year, month, day);
                    device.setDate(newDate.getTime());
                    textView.setText(formatData.date(device.getDateFormat(), device.getDate()));
                }
            }
        };
        DatePickerDialog dateDlg = new DatePickerDialog(activity, dateListener, year, month, day);
        dateDlg.show();
    }

    private void pageTest() {
        // Only the full-screen shell, title and icon are set once. Fields and listeners are
        // refilled on every pageTestSetup call.
        pageTestSetup = new Dialog(activity, R.style.MyThemeCompat);
        pageTestSetup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pageTestSetup.setContentView(R.layout.hp60kv_fgr_test_setup);
        pageTestSetup.setCanceledOnTouchOutside(false);
        if (pageTestSetup.getWindow() != null) {
            pageTestSetup.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
            pageTestSetup.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        ((TextView) pageTestSetup.findViewById(R.id.dlg_title)).setText(R.string.test_setup);
        ((ImageView) pageTestSetup.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options);
    }

    private void pageTestSetup() {
        // If the shell is missing, it is rebuilt but not shown, so the user has to tap setup
        // again.
        if (pageTestSetup == null) {
            pageTest();
            return;
        }
        // Listeners are attached again on every opening, replacing the earlier ones. They close
        // over these views and read device limits when clicked.
        final TextView maxVoltage = (TextView) pageTestSetup.findViewById(R.id.tvMaxVoltage);
        final TextView voltage = (TextView) pageTestSetup.findViewById(R.id.tvManualVoltage);
        final TextView current = (TextView) pageTestSetup.findViewById(R.id.tv_max_current);
        final TextView timer = (TextView) pageTestSetup.findViewById(R.id.tv_timer);
        final TextView rampUp = (TextView) pageTestSetup.findViewById(R.id.tv_ramp_up);
        final TextView rampDown = (TextView) pageTestSetup.findViewById(R.id.tv_ramp_down);
        final TextView svtFinal = (TextView) pageTestSetup.findViewById(R.id.ui_txw_svt_max_volts);
        final TextView svtTime = (TextView) pageTestSetup.findViewById(R.id.ui_txw_svt_step_time);
        final TextView svtVolts = (TextView) pageTestSetup.findViewById(R.id.ui_txw_svt_step_volts);
        ((ImageButton) pageTestSetup.findViewById(R.id.bt_set_max_voltage)).setOnClickListener((View v) -> {
            helper.pickNumber(maxVoltage, R.string.max_voltage, "V", device.getSetupVoltsMin(), device.getVoltsMax(),
                    device.getVoltsStep());
        });
        ((ImageButton) pageTestSetup.findViewById(R.id.bt_set_voltage)).setOnClickListener((View v) -> {
            helper.pickNumber(voltage, R.string.voltage, "V", device.getSetupVoltsMin(), device.getVoltsMax(),
                    device.getVoltsStep());
        });
        ImageButton bt_current = (ImageButton) pageTestSetup.findViewById(R.id.ibt_max_current);
        // Firmware below 8 with DEVICE_ID 60000 enters current as a whole number in device units.
        // Otherwise a decimal picker is used, with limits divided by 1000, so a minimum of 500
        // becomes 0.5. Save converts back the same way.
        if (firmware < 8 && DEVICE_ID == 60000) {
            bt_current.setOnClickListener((View v) -> {
                helper.pickNumber(current, R.string.max_leakage, device.getAmpsUnity(), device.getAmpsMin(), device.getAmpsMax(), device.getAmpsStep());
            });
        } else {
            bt_current.setOnClickListener((View v) -> {
                helper.pickNumberFloat(current, R.string.max_leakage, device.getAmpsUnity(), (((double) device.getAmpsMin() / 1000.0)), (((double) device.getAmpsMax() / 1000.0)));
            });
        }
        ((ImageButton) pageTestSetup.findViewById(R.id.ibt_timer)).setOnClickListener((View v) -> {
            helper.pickTimerWithStep(timer, device.DEVICE_TIMER_MIN, device.DEVICE_TIMER_MAX, device.DEVICE_STEP_TIMER);
        });
        ((ImageButton) pageTestSetup.findViewById(R.id.ibt_ramp_up)).setOnClickListener((View v) -> {
            helper.pickNumber(rampUp, R.string.ramp_up, "V/s", device.DEVICE_RAMP_MIN, device.DEVICE_RAMP_MAX, device.DEVICE_STEP_RAMP);
        });
        ((ImageButton) pageTestSetup.findViewById(R.id.ibt_ramp_down)).setOnClickListener((View v) -> {
            helper.pickNumber(rampDown, R.string.ramp_down, "V/s", device.DEVICE_RAMP_MIN, device.DEVICE_RAMP_MAX, device.DEVICE_STEP_RAMP);
        });
        pageTestSetup.findViewById(R.id.ui_ibtn_svt_max_volts).setOnClickListener((View v) -> {
            helper.pickNumber(svtFinal, R.string.voltage, "V", device.DEVICE_SVT_FINAL_MIN, device.getVoltsMax(), device.DEVICE_SVT_FINAL_STEP);
        });
        pageTestSetup.findViewById(R.id.ui_ibtn_svt_step_volts).setOnClickListener((View v) -> {
            helper.pickNumber(svtVolts, R.string.voltage, "V", device.DEVICE_SVT_VOLT_MIN, device.DEVICE_SVT_VOLT_MAX, device.DEVICE_SVT_VOLT_STEP);
        });
        pageTestSetup.findViewById(R.id.ui_ibtn_svt_step_time).setOnClickListener((View v) -> {
            helper.pickNumber(svtTime, R.string.step_time, "s", device.DEVICE_SVT_TIME_MIN, device.DEVICE_SVT_TIME_MAX, device.DEVICE_SVT_TIME_STEP);
        });
        String[] modes;
        Spinner spinner;
        Resources res = activity.getResources();
        // Spinner positions match operation-mode numbers. setTestMode in the field-15 reply
        // indexes this same array with device.getOperationMode().
        modes = res.getStringArray(R.array.hp60kv_op_modes_v2);
        spinner = helper.getSpinner(R.id.spMode, modes, pageTestSetup);
        // Position 0 of the enable/disable spinner means the leakage limit is on and shows the
        // current row. Position 1 hides it, and Save then sends a maximum current of 0.
        final Spinner leakage = helper.getSpinner(R.id.spEnableMaxCurrent, R.array.enable_disable, pageTestSetup);
        leakage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    pageTestSetup.findViewById(R.id.lineMaxCurrent).setVisibility(View.VISIBLE);
                else
                    pageTestSetup.findViewById(R.id.lineMaxCurrent).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each case shows only the rows that mode uses and fills them from the matching
                // parameter block in device. The text formats (" V", " V/s", " s") are what Save
                // later strips and parses.
                int maximumCurrent = 0;
                pageTestSetupMODE = position;
                switch (pageTestSetupMODE) {
                    case 0:
                        pageTestSetup.findViewById(R.id.lineMaxVoltage).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineManual).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineTimer).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineRampUp).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineRampDown).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtFinalVolt).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtStepVolts).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtStepTime).setVisibility(View.GONE);
                        // Manual mode shows only the maximum voltage. The fixed test voltage,
                        // timer and ramp rows belong to auto and ramp.
                        maxVoltage.setText(device.getParamManual().getMaxVoltage() + " V");
                        maximumCurrent = device.getParamManual().getMaxCurrent();
                        break;
                    case 1:
                        pageTestSetup.findViewById(R.id.lineMaxVoltage).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineManual).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineTimer).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineRampUp).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineRampDown).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtFinalVolt).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtStepVolts).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtStepTime).setVisibility(View.GONE);
                        voltage.setText(device.getParamAuto().getVoltage() + " V");
                        maximumCurrent = device.getParamAuto().getMaxCurrent();
                        timer.setText(formatData.formatElapsedTime(device.getParamAuto().getDuration()));
                        break;
                    case 2: // ramp
                        pageTestSetup.findViewById(R.id.lineMaxVoltage).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineManual).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineTimer).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineRampUp).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineRampDown).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineSvtFinalVolt).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtStepVolts).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtStepTime).setVisibility(View.GONE);
                        voltage.setText(device.getParamRamp().getVoltage() + " V");
                        maximumCurrent = device.getParamRamp().getMaxCurrent();
                        timer.setText(formatData.formatElapsedTime(device.getParamRamp().getDuration()));
                        rampUp.setText(device.getParamRamp().getRampUpVoltage() + " V/s");
                        rampDown.setText(device.getParamRamp().getRampDownVoltage() + " V/s");
                        break;
                    case 3: // Step Voltage Test
                        pageTestSetup.findViewById(R.id.lineMaxVoltage).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineManual).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineTimer).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineRampUp).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineRampDown).setVisibility(View.GONE);
                        pageTestSetup.findViewById(R.id.lineSvtFinalVolt).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineSvtStepVolts).setVisibility(View.VISIBLE);
                        pageTestSetup.findViewById(R.id.lineSvtStepTime).setVisibility(View.VISIBLE);
                        maximumCurrent = device.getParamSVT().getMaxCurrent();
                        svtFinal.setText(device.getParamSVT().getFinalVolts() + " V");
                        svtVolts.setText(device.getParamSVT().getStepVolts() + " V");
                        svtTime.setText(device.getParamSVT().getStepTime() + " s");
                        break;
                }
                // A stored maximum current of 0 means the limit is disabled. The spinner is then
                // set to disable, and the device minimum is shown as a placeholder so the picker
                // has a valid starting value.
                current.setText(formatData.formatCurrentConfig(maximumCurrent, firmware));
                if (maximumCurrent > 0)
                    leakage.setSelection(0);
                else {
                    leakage.setSelection(1);
                    current.setText(formatData.formatCurrentConfig(device.getAmpsMin(), firmware));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The field is assigned before setSelection so the listener and Save agree on the mode.
        // Selecting the device's mode triggers onItemSelected, which fills the fields.
        spinner.setSelection(pageTestSetupMODE = device.getOperationMode());
        ((Button) pageTestSetup.findViewById(R.id.buttonSave)).setOnClickListener((View v) -> {
            // The mode is written only if it changed. After that, exactly one parameter block, the
            // selected mode's, is written.
            if (spinner.getSelectedItemPosition() != device.getOperationMode()) {
                device.setOperationMode(spinner.getSelectedItemPosition());
                sendMessage(modbus.write.mode(spinner.getSelectedItemPosition()));
            }
            // With the limit disabled, 0 is sent. Otherwise the text is parsed back into device
            // units.
            boolean enableLeakage = leakage.getSelectedItemPosition() == 0;
            int maximumCurrent = 0;
            // Integer form for the older variant. Otherwise the unit is stripped and a comma
            // becomes a point before scaling: "1,5" becomes 1.5, times 1000 gives 1500.
            // Non-numeric text makes the parse throw.
            if (enableLeakage) {
                if (firmware < 8 && DEVICE_ID == 60000)
                    maximumCurrent = Integer.parseInt(current.getText().toString().replace(device.getAmpsUnity(), "").trim());
                else
                    maximumCurrent = (int) (Double.parseDouble(current.getText().toString().replace(device.getAmpsUnity(), "").replace(",", ".").trim()) * 1000.0);
            }
            String[] time;
            int seconds = 0;
            switch (pageTestSetupMODE) {
                case 0: // manual
                    device.getParamManual().setMaxVoltage(Integer.parseInt(maxVoltage.getText().toString().replace("V", "").trim()));
                    device.getParamManual().setMaxCurrent(maximumCurrent);
                    sendMessage(modbus.write.paramsManual(device));
                    break;
                case 1: // auto
                    device.getParamAuto().setVoltage(Integer.parseInt(voltage.getText().toString().replace("V", "").trim()));
                    device.getParamAuto().setMaxCurrent(maximumCurrent);
                    // The timer text is read as minutes:seconds, so "02:30" gives 2 * 60 + 30 =
                    // 150 seconds.
                    time = timer.getText().toString().split(":");
                    seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
                    device.getParamAuto().setDuration(seconds);
                    sendMessage(modbus.write.paramsAuto(device));
                    break;
                case 2: // ramp
                    device.getParamRamp().setVoltage(Integer.parseInt(voltage.getText().toString().replace("V", "").trim()));
                    device.getParamRamp().setMaxCurrent(maximumCurrent);
                    time = timer.getText().toString().split(":");
                    seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
                    device.getParamRamp().setDuration(seconds);
                    device.getParamRamp().setRampUpVoltage(Integer.parseInt(rampUp.getText().toString().replace("V/s", "").trim()));
                    device.getParamRamp().setRampDownVoltage(Integer.parseInt(rampDown.getText().toString().replace("V/s", "").trim()));
                    sendMessage(modbus.write.paramsRamp(device));
                    break;
                case 3: // SVT Test
                    device.getParamSVT().setMaxCurrent(maximumCurrent);
                    device.getParamSVT().setFinalVolts(Integer.parseInt(svtFinal.getText().toString().replace("V", "").trim()));
                    device.getParamSVT().setStepVolts(Integer.parseInt(svtVolts.getText().toString().replace("V", "").trim()));
                    device.getParamSVT().setStepTime(Integer.parseInt(svtTime.getText().toString().replace("s", "").trim()));
                    sendMessage(modbus.write.paramsSVT(device));
                    break;
            }
            // Shows the updating notice with a yellow, auto-dismissed message. Later replies
            // replace it.
            messageID.set(R.string.updating);
            pageTestSetup.dismiss();
        });
        // Cancel and the close icon share one listener. It resets the status text without sending
        // anything, so changes made in the dialog are dropped.
        View.OnClickListener onClickListener = (View v) -> {
            messageID.set(R.string.ready);
            pageTestSetup.dismiss();
        };
        pageTestSetup.findViewById(R.id.buttonCancel).setOnClickListener(onClickListener);
        pageTestSetup.findViewById(R.id.btn_close_dlg).setOnClickListener(onClickListener);
        pageTestSetup.show();
    }

    private void pageGeneral() {
        // Built once like the test-setup shell. The fields are filled by pageGeneralSetup each
        // time a setup reply arrives while initialConfig is false.
        pageGeneral = new Dialog(activity, R.style.MyThemeCompat);
        pageGeneral.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pageGeneral.setContentView(R.layout.hp60kv_fgr_general_setup);
        pageGeneral.setCanceledOnTouchOutside(false);
        if (pageGeneral.getWindow() != null) {
            pageGeneral.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
            pageGeneral.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        ((TextView) pageGeneral.findViewById(R.id.dlg_title)).setText(R.string.general_configuration);
        ((ImageView) pageGeneral.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options);
    }

    private void pageGeneralSetup() {
        // If the shell is missing, it is rebuilt and this call returns without showing it.
        if (pageGeneral == null) {
            pageGeneral();
            return;
        }
        LinearLayout llBuzzer = pageGeneral.findViewById(R.id.ui_ll_buzzer);
        // The buzzer row is visible only for firmware below 8 with DEVICE_ID 60000. The spinner's
        // value is still read and saved in every case.
        if (firmware < 8 && DEVICE_ID == 60000)
            llBuzzer.setVisibility(View.VISIBLE);
        else
            llBuzzer.setVisibility(View.GONE);
        TextView date = (TextView) pageGeneral.findViewById(R.id.device_date);
        TextView time = (TextView) pageGeneral.findViewById(R.id.device_time);
        TextView memory = (TextView) pageGeneral.findViewById(R.id.device_memory);
        Spinner spBuzzer = helper.getSpinner(R.id.spBuzzer, R.array.hp60kv_buzzer, pageGeneral);
        Spinner spAutoConnection = helper.getSpinner(R.id.spinnerAutoConnection, R.array.enable_disable, pageGeneral);
        Spinner spDateFormat = helper.getSpinner(R.id.spinnerDateFormat, R.array.date_format, pageGeneral);
        Spinner spTimeFormat = helper.getSpinner(R.id.spinnerTimeFormat, R.array.time_format, pageGeneral);
        Spinner spLanguage = helper.getSpinner(R.id.spinnerLanguage, R.array.language_options, pageGeneral);
        // Date and time both come from device.getDate(), set by the field -1 reply or by the
        // pickers.
        date.setText(formatData.date(device.getDateFormat(), device.getDate()));
        time.setText(formatData.time(device.getTimeFormat(), device.getDate()));
        memory.setText(device.getFreeMemory()+" %");
        pageGeneral.findViewById(R.id.line_gauge).setVisibility(View.GONE);
        ((ImageButton) pageGeneral.findViewById(R.id.button_memory)).setOnClickListener((View v) -> {
            final Dialog dlg = new Dialog(activity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setContentView(R.layout.dialog_yes_no_white);
            if (dlg.getWindow() != null)
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
            ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlg.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);
            dlg.findViewById(R.id.btn_no).setOnClickListener((View v1) -> {
                dlg.dismiss();
            });
            dlg.findViewById(R.id.btn_close_dlg).setOnClickListener((View v1) -> {
                dlg.dismiss();
            });
            ((Button) dlg.findViewById(R.id.btn_yes)).setOnClickListener((View v1) -> {
                // Erase sends the command and shows "wait" in the memory field. The percentage is
                // written again when device's free-memory observable (ID 1) reaches update.
                sendMessage(modbus.write.memoryErase());
                messageID.set(R.string.erase_memory);
                memory.setText(activity.getString(R.string.wait));
                dlg.dismiss();
            });
            dlg.show();
        });
        // Position 0 means enabled in every enable/disable spinner here, matching the leakage
        // spinner in test setup.
        if(device.getAutoConnection())
            spAutoConnection.setSelection(0);
        else
            spAutoConnection.setSelection(1);
        if(device.getBuzzerStatus())
            spBuzzer.setSelection(0);
        else
            spBuzzer.setSelection(1);
        // Date-format codes map to positions in reverse: 2 is position 0, 1 is position 1, and any
        // other code is position 2. Save uses the same mapping.
        switch(device.getDateFormat()) {
            case 2:
                spDateFormat.setSelection(0);
                break;
            case 1:
                spDateFormat.setSelection(1);
                break;
            default:
                spDateFormat.setSelection(2);
                break;
        }
        // Time code 4 is position 0 and anything else is position 1. Save turns these positions
        // back into 4 or 3.
        if(device.getTimeFormat() == 4)
            spTimeFormat.setSelection(0);
        else
            spTimeFormat.setSelection(1);
        // Language codes 0 and 1 map directly, and anything else falls to position 2. Save uses
        // the same mapping.
        switch(device.getLanguage()) {
            case 0: //eng
                spLanguage.setSelection(0);
                break;
            case 1: //port
                spLanguage.setSelection(1);
                break;
            default: //espa
                spLanguage.setSelection(2);
                break;
        }
        spDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the spinner only previews the date in the chosen format. Device
                // settings stay untouched until Save.
                switch (position) {
                    case 0:
                        date.setText(formatData.date(2, device.getDate()));
                        break;
                    case 1:
                        date.setText(formatData.date(1, device.getDate()));
                        break;
                    default:
                        date.setText(formatData.date(0, device.getDate()));
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spTimeFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Besides the preview, this records the code in timeFormat so the next pickTime
                // call opens a 12- or 24-hour picker to match.
                if (position == 0) {
                    time.setText(formatData.time(4, device.getDate()));
                    timeFormat = 4;
                }
                else {
                    time.setText(formatData.time(3, device.getDate()));
                    timeFormat = 3;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((ImageButton) pageGeneral.findViewById(R.id.button_date)).setOnClickListener((View v) -> {
            pickDate();
        });
        ((ImageButton) pageGeneral.findViewById(R.id.button_time)).setOnClickListener((View v) -> {
            pickTime(timeFormat);
        });
        ((Button) pageGeneral.findViewById(R.id.buttonSave)).setOnClickListener((View v) -> {
            // Auto-connection is applied straight to device. Main is told about it later in this
            // handler through updateAutoConn.
            int spAutoConn = spAutoConnection.getSelectedItemPosition();
            switch (spAutoConn) {
                case 0:
                    device.setAutoConnection(true);
                    break;
                case 1:
                    device.setAutoConnection(false);
                    break;
            }
            // Position 0 of the buzzer spinner means on.
            boolean spinnerBuzzer = spBuzzer.getSelectedItemPosition() == 0;
            int spinnerDateFormat;
            switch (spDateFormat.getSelectedItemPosition()) {
                case 0: // dd/mm/yyyy
                    spinnerDateFormat = 2;
                    break;
                case 1:// mm/dd/yyyy
                    spinnerDateFormat = 1;
                    break;
                default:// yyyy/mm/dd
                    spinnerDateFormat = 0;
                    break;
            }
            // Position 0 becomes code 4, anything else code 3, the reverse of the load mapping
            // above.
            int spinnerTimeFormat = spTimeFormat.getSelectedItemPosition() == 0 ? 4 : 3;
            int spinnerLanguage;
            switch (spLanguage.getSelectedItemPosition()) {
                case 0: //eng
                    spinnerLanguage = 0;
                    break;
                case 1: //port
                    spinnerLanguage = 1;
                    break;
                case 2: //espa
                default:
                    spinnerLanguage = 2;
                    break;
            }
            // Device fields are set before the two writes, because write.date and write.setup
            // build their requests from device.
            device.setDateFormat(spinnerDateFormat);
            device.setTimeFormat(spinnerTimeFormat);
            device.setLanguage(spinnerLanguage);
            device.setBuzzerStatus(spinnerBuzzer);
            messageID.set(R.string.updating);
            // The date sent is device.getDate(), which includes any changes made with pickDate or
            // pickTime while the dialog was open.
            sendMessage(modbus.write.date(device.getDate()));
            sendMessage(modbus.write.setup(device));
            ((Main) activity).updateAutoConn(device.getAutoConnection());
            ((Main) activity).updateDateTimeFormat(spinnerDateFormat, spinnerTimeFormat);
            pageGeneral.dismiss();
        });
        // Cancel re-enables the options menu that readGeneralConfig turned off. Save does not, and
        // leaves that to the field-9 reply in processResponse.
        View.OnClickListener onClickListener = (View v) -> {
            messageID.set(R.string.ready);
            menuOptions.setEnabled(true);
            pageGeneral.dismiss();
        };
        pageGeneral.findViewById(R.id.buttonCancel).setOnClickListener(onClickListener);
        pageGeneral.findViewById(R.id.btn_close_dlg).setOnClickListener(onClickListener);
        pageGeneral.show();
    }

    private void pageFilesManager() {
        // A new dialog is built on every call. Delete and Close dismiss it and call this method
        // again to reload the list from the database.
        final Dialog pageOpenFiles = new Dialog(activity, R.style.MyThemeCompat);
        pageOpenFiles.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pageOpenFiles.setContentView(R.layout.hp60kv_files_manager);
        pageOpenFiles.setCanceledOnTouchOutside(false);
        if (pageOpenFiles.getWindow() != null) {
            pageOpenFiles.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
            pageOpenFiles.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        ((TextView) pageOpenFiles.findViewById(R.id.dlg_title)).setText(R.string.files_manager);
        ((ImageView) pageOpenFiles.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_manager_small);
        final ListView listFiles = (ListView) pageOpenFiles.findViewById(R.id.list_savedfiles);
        // Test numbers are zero-padded to five digits, so 42 is shown as "00042".
        final DecimalFormat decimalFormat = new DecimalFormat("00000");
        final Button buttonDelete = (Button) pageOpenFiles.findViewById(R.id.bt_delete);
        final Button buttonOpen = (Button) pageOpenFiles.findViewById(R.id.bt_open);
        final Button buttonNew = (Button) pageOpenFiles.findViewById(R.id.bt_new);
        final Button buttonRename = (Button) pageOpenFiles.findViewById(R.id.bt_rename);
        final Button buttonClose = (Button) pageOpenFiles.findViewById(R.id.bt_close);
        final Button buttonExport = (Button) pageOpenFiles.findViewById(R.id.bt_export);
        buttonDelete.setEnabled(false);
        buttonOpen.setEnabled(false);
        buttonClose.setEnabled(false);
        buttonExport.setEnabled(false);
        buttonNew.setVisibility(View.GONE);
        buttonRename.setVisibility(View.GONE);
        int indexOpened = -1;
        // The list is formatted with the device's current date and time formats. The match below
        // and export's reload use the same formats, so their DATE strings compare equal.
        final List<FileDetails> list = database.getSavedFilesList(serial,device.getDateFormat(), device.getTimeFormat());
        if (list != null && list.size() > 0) {
            String[] content = new String[list.size()];
            for (int x = 0; x < list.size(); x++) {
                content[x] = activity.getString(R.string.test_number) + " " + decimalFormat.format(Integer.parseInt(list.get(x).INDEX)) + " - " + list.get(x).DATE;
                // The open test is the entry whose serial, test number and formatted date all
                // match testData. It gets a check mark and is remembered in indexOpened.
                if (testData != null && testData.getSerial().equals(list.get(x).SERIAL) && (testData.getTestNumber() + "").equals(list.get(x).INDEX) &&
                        formatData.getDateFormatted(testData.getDate(), device.getDateFormat(), device.getTimeFormat()).equals(list.get(x).DATE)) {
                    content[x] += "  \u2705";
                    indexOpened = x;
                    buttonOpen.setEnabled(false);
                }
            }
            listFiles.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, content));
            listFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // indexOpened is -1 when the loaded test is not in the list, and then Delete, Open,
            // Close and Export all stay off.
            listFiles.setItemChecked(indexOpened, true);
            listFiles.setSelection(indexOpened);
            // When the open test is in the list, it starts selected, so Delete, Close and Export
            // are on and Open is off.
            if (indexOpened < 0) {
                buttonDelete.setEnabled(false);
                buttonOpen.setEnabled(false);
                buttonClose.setEnabled(false);
                buttonExport.setEnabled(false);
            }
            else {
                buttonDelete.setEnabled(true);
                buttonOpen.setEnabled(false);
                buttonClose.setEnabled(true);
                buttonExport.setEnabled(true);
            }
            listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any tap enables Delete, Export and Open. Tapping the open test instead turns
                    // Open off and Close on.
                    buttonDelete.setEnabled(true);
                    buttonExport.setEnabled(true);
                    buttonOpen.setEnabled(true);
                    buttonClose.setEnabled(false);
                    // This check compares only test number and formatted date, without the serial
                    // check used when the list was built.
                    if (list.size() > 0) {
                        if (testData != null && (testData.getTestNumber() + "").equals(list.get(position).INDEX) &&
                                formatData.getDateFormatted(testData.getDate(), device.getDateFormat(), device.getTimeFormat()).equals(list.get(position).DATE)) {
                            buttonOpen.setEnabled(false);
                            buttonClose.setEnabled(true);
                        }
                    }
                }
            });

        } else
            listFiles.setAdapter(null);
        buttonDelete.setOnClickListener((View v) -> {
            final Dialog dlg = new Dialog(activity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setContentView(R.layout.dialog_yes_no_white);
            if (dlg.getWindow() != null)
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.erase);
            ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlg.findViewById(R.id.message)).setText(R.string.file_delete_all_confirm);
            dlg.findViewById(R.id.btn_no).setOnClickListener((View v1) -> {
                dlg.dismiss();
            });
            dlg.findViewById(R.id.btn_close_dlg).setOnClickListener((View v1) -> {
                dlg.dismiss();
            });
            dlg.findViewById(R.id.btn_yes).setOnClickListener((View v1) -> {
                // getCheckedItemPosition returns -1 when nothing is checked, and then delete only
                // closes the dialogs and reloads the list.
                int index = listFiles.getCheckedItemPosition();
                if (index > -1) {
                    if (list == null)
                        return;
                    // Deletes the stored table. If it held the displayed test, the display is
                    // cleared and the per-test tools are turned off.
                    database.deleteTable(list.get(index).FILENAME);
                    if (testData != null && testData.getSerial().equals(list.get(index).SERIAL) && (testData.getTestNumber() + "").equals(list.get(index).INDEX)) {
                        testData = null;
                        enableToolBarWork(false);
                        pagerAdapter.resetAll(isConnected.get(), device, firmware);
                    }
                }
                dlg.dismiss();
                pageOpenFiles.dismiss();
                // The list is rebuilt so the deleted entry disappears and the button states are
                // recomputed.
                pageFilesManager();
            });
            dlg.show();
        });
        buttonOpen.setOnClickListener((View v) -> {
            // Open replaces testData with the stored test. With nothing checked it just closes the
            // dialog.
            int index = listFiles.getCheckedItemPosition();
            if (index > -1) {
                testData = null;
                if (list == null)
                    return;
                testData = database.getResult(list.get(index).FILENAME);
                // A loaded test's own device object is swapped for the live device, so formats and
                // firmware checks come from the connected instrument.
                if (testData != null && testData.getDevice() != null) {
                    testData.setDevice(device);
                }
                if (testData == null)
                    return;
                enableToolBarWork(true);
                // The pager is rebuilt using the stored test's firmware, so an ohms chart and
                // resistance fields appear only if that firmware had them. Rebinding the adapter
                // is what adds or removes that page.
                device.switchId(DeviceList.getIdByModel(model));
                pagerAdapter.showChartResistance(device.fwHasOhms(testData.getFirmware()));
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);
                pagerAdapter.resetAll(isConnected.get(), device, firmware);
                pagerAdapter.showResistanceFields(device.fwHasOhms(testData.getFirmware()));
                pagerAdapter.fillChartsAndTable(testData, testData.getFirmware(), isConnected.get());
                pagerAdapter.setPITable(testData.getPI());
                if(testData.getMode() == 3)
                    pagerAdapter.setSVT(testData.getSVT(), device.fwHasOhms(testData.getFirmware()));
                // Jumps to the last page. Save is turned off because the test is already stored.
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                buttonSave.setEnabled(false);
            }
            pageOpenFiles.dismiss();
        });
        buttonClose.setOnClickListener((View v) -> {
            // Close unloads the test, clears the pages and reopens the manager with nothing
            // selected.
            listFiles.clearChoices();
            testData = null;
            enableToolBarWork(false);
            pagerAdapter.resetAll(isConnected.get(), device, firmware);
            buttonClose.setEnabled(false);
            buttonOpen.setEnabled(false);
            buttonDelete.setEnabled(false);
            pageOpenFiles.dismiss();
            pageFilesManager();
        });
        buttonExport.setOnClickListener((View v) -> {
            // Export uses the checked position, which is -1 when nothing is checked, and export
            // then does nothing.
            selectedIndex = listFiles.getCheckedItemPosition();
            export(selectedIndex);
        });
        pageOpenFiles.findViewById(R.id.bt_cancel).setOnClickListener((View v) -> { pageOpenFiles.dismiss(); });
        pageOpenFiles.findViewById(R.id.btn_close_dlg).setOnClickListener((View v) -> { pageOpenFiles.dismiss(); });
        pageOpenFiles.show();
    }

    private void export(int index) {
        // Exports the test at index by reloading the saved list, which relies on the list still
        // being in the order shown in the manager.
        if (index > -1) {
            // Loaded separately from testData, so exporting does not change the displayed test.
            // mHandler fills the charts from testData again when the report finishes.
            List<FileDetails> list = database.getSavedFilesList(serial,device.getDateFormat(), device.getTimeFormat());
            if (list == null)
                return;
            final TestDataAndroid tData = database.getResult(list.get(index).FILENAME);
            if (tData == null)
                return;
            // The report uses the device's current date and time formats, not the ones stored with
            // the test.
            tData.getDevice().setDateFormat(device.getDateFormat());
            tData.getDevice().setTimeFormat(device.getTimeFormat());
            pagerAdapter.showChartResistance(device.fwHasOhms(tData.getFirmware()));
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager);
            // The charts are filled with the exported test so the delayed capture below draws its
            // curves.
            pagerAdapter.fillChartsAndTable(tData, tData.getFirmware(), isConnected.get());
            // The progress dialog is created on first use and stays visible until mHandler handles
            // REPORT_FINISHED or REPORT_ERROR.
            if (dlgProgress == null)
                creatDialogProgress();
            dlgProgress.show();
            // Chart images are captured on the UI thread 500 ms after the charts are filled above;
            // report work then runs off the UI thread.
            handler.postDelayed(() -> {
                // Runs on handler's thread. The adapter check is the only guard if the screen
                // changed in the 500 ms before this runs.
                if (pagerAdapter == null)
                    return;
                // Turns the stored 4-bit result into flags and picks a colour. Flag 4 set gives
                // yellow. Flags 2 and 3 both set give green. Flag 3 alone gives red. Every other
                // combination gives yellow.
                boolean[] status = MUtils.hexToBitArray(MUtils.intToHex(tData.getTestResult(), 4));
                int current = pagerAdapter.chartVoltage().getLineColor();
                int color;
                if (status[4])
                    color = ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null);
                else {
                    if (status[2] && status[3])
                        color = ResourcesCompat.getColor(activity.getResources(), R.color.green, null);
                    else if (!status[2] && status[3])
                        color = ResourcesCompat.getColor(activity.getResources(), R.color.red, null);
                    else if (status[2])
                        color = ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null);
                    else
                        color = ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null);
                }
                // Both charts use the result colour only while their images are saved, then go
                // back to the colour saved in current, so the screen looks as before.
                pagerAdapter.chartVoltage().setLineColor(color);
                pagerAdapter.chartCurrent().setLineColor(color);
                File voltageImage = helper.saveChartImage(pagerAdapter.chartVoltage(), database.getTemporaryFolder());
                File currentImage = helper.saveChartImage(pagerAdapter.chartCurrent(), database.getTemporaryFolder());
                pagerAdapter.chartVoltage().setLineColor(current);
                pagerAdapter.chartCurrent().setLineColor(current);
                File ohmsImage = null;
                // An ohms image is made only if the test's firmware has resistance readings.
                // Otherwise null is passed in the image array.
                if (device.fwHasOhms(tData.getFirmware())) {
                    pagerAdapter.chartOhms().setLineColor(color);
                    ohmsImage = helper.saveChartImage(pagerAdapter.chartOhms(), database.getTemporaryFolder());
                    pagerAdapter.chartOhms().setLineColor(current);
                }

                // Copied into an effectively final local so the thread lambda can capture it.
                final File chartOhmsImage = ohmsImage;
                // Report generation runs on a new thread. Its progress and result reach the UI
                // only through the handler given to ReportPDF.
                new Thread(() -> report.generate(tData, device,
                                database.getPictureFile(tData.getSerial(), tData.getDate().getTime() + ""),
                                database.getMapSnapshotFile(tData.getSerial(), tData.getDate().getTime() + ""),
                                new File[]{voltageImage, currentImage, chartOhmsImage})).start();
            }, 500);
        }
    }

    @Override
    public void stateChanged(int state) {
        // State 2 sets the connected flag, 4 only shows "not responding", 0, 3 and 5 clear the
        // flag, and any other state is ignored.
        switch (state) {
            case 2:
                isConnected.set(true);
                break;
            case 4:
                messageID.set(R.string.not_responding);
                break;
            case 0:
            case 3:
            case 5:
                isConnected.set(false);
                break;
            default:
                break;
        }
    }

    /**
     * This dispatches on the observable's class first, then on its ID. BooleanObservable IDs must
     * stay distinct, and messageID's ID 1 only coexists with isTestRunning's ID 1 because the
     * types differ. The two IntegerObservable classes are different: the com.soldarix.modbus one
     * comes from Device observers 1 and 2.
     */
    @Override
    public void update(Observable observable, Object object) {
        if (observable instanceof BooleanObservable) {
            BooleanObservable calledObserver = (BooleanObservable) observable;
            // Connecting shows the reading notice, sets initialConfig, and asks for the memory
            // map, which starts the chain -9, then -18, then -16, then the parameter and setup
            // reads in processResponse.
            if (calledObserver.ID == isConnected.ID) {
                if (calledObserver.get()) {
                    messageID.set(R.string.read_general_params);
                    initialConfig = true;
                    sendMessage(modbus.read.memoryMap());
                } else {
                    // On disconnect, open setup dialogs close, the command and voltage buttons go
                    // off, and the file manager stays available, so saved tests can still be
                    // browsed.
                    if (null != pageGeneral && pageGeneral.isShowing())
                        pageGeneral.dismiss();
                    if (null != pageTestSetup && pageTestSetup.isShowing())
                        pageTestSetup.dismiss();
                    if (null != buttonManage)
                        buttonManage.setEnabled(true);
                    enableCommandButtons(false);
                    if (null != buttonVoltage)
                        buttonVoltage.setEnabled(false);
                    if (null != pagerAdapter && null != device) {
                        pagerAdapter.resetMainScreen(isConnected.get(), device, firmware);
                    }
                    // If the finished dialog is still waiting on discharge, its button becomes OK
                    // again so it can be closed after the connection drops.
                    if (dialogFinished != null && dialogFinished.isShowing()) {
                        ((Button) dialogFinished.findViewById(R.id.btn_yes)).setText(R.string.ok);
                        dialogFinished.findViewById(R.id.btn_yes).setEnabled(true);
                    }
                }
            }
            else if (calledObserver.ID == isTestStarting.ID) {
                // A starting test asks for the test number, whose field-15 reply creates testData.
                // Charts are cleared and Start is swapped for Stop.
                if (calledObserver.get()) {
                    sendMessage(modbus.read.testNumber());
                    pagerAdapter.resetAll(isConnected.get(), device, firmware);
                    buttonStart.setVisibility(View.GONE);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonSetup.setEnabled(false);
                    enableToolBar(false);
                    messageID.set(R.string.md_warning_test_start);
                    if (null != menuOptions)
                        menuOptions.setEnabled(false);
                }
                else {
                    // The starting flag dropping while not running, with Stop still shown, means
                    // the test ended before it ran. That is marked by isTestRunning.update(false)
                    // and reported in the finished dialog.
                    if (!isTestRunning.get() && buttonStop.getVisibility() == View.VISIBLE) {
                        if (!isAutoPilot.get())
                            buttonStart.setEnabled(true);
                        isTestRunning.update(false);
                        dialogTestFinished();
                        if (null != menuOptions)
                            menuOptions.setEnabled(true);
                    }
                }
            }
            else if (calledObserver.ID == isTestRunning.ID) {
                // Running hides Start, shows Stop and locks setup, the toolbar and both menu items
                // until the test ends.
                if (calledObserver.get()) {
                    buttonStart.setVisibility(View.GONE);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonSetup.setEnabled(false);
                    // Only a manual-mode (0) test without auto pilot lets the user change voltage
                    // during the run.
                    if (device.getOperationMode() == 0 && !isAutoPilot.get())
                        buttonVoltage.setEnabled(true);
                    enableToolBar(false);
                    if (null != menuOptions)
                        menuOptions.setEnabled(false);
                    if (null != menuAbout)
                        menuAbout.setEnabled(false);
                }
                else { // finished
                    // Finished restores Start and setup, unless auto pilot is on, in which case
                    // only the auto-pilot notice is shown.
                    buttonStart.setVisibility(View.VISIBLE);
                    buttonStop.setVisibility(View.GONE);
                    buttonVoltage.setEnabled(false);
                    if (!isAutoPilot.get())
                        buttonSetup.setEnabled(true);
                    else
                        messageID.set(R.string.auto_pilot);
                    if (null != buttonManage)
                        buttonManage.setEnabled(true);
                    // Save turns on only when a loaded test has at least one measurement.
                    if (null != buttonSave)
                        buttonSave.setEnabled(testData != null && testData.getMeasurement().size() > 0 ? true : false);
                    if (null != menuOptions)
                        menuOptions.setEnabled(true);
                    if (null != menuAbout)
                        menuAbout.setEnabled(true);
                }
            }
            else if (calledObserver.ID == isAutoPilot.ID) {
                // Auto pilot warns about the lock, passing status bit 4 (false without a device).
                // It then disables Start, Stop and setup and turns Stop back on alone, so the only
                // command left is Stop.
                if (calledObserver.get()) {
                    if(device != null)
                        helper.warnAboutLock(device.getStatusOne(4));
                    else
                        helper.warnAboutLock(false);
                    messageID.set(R.string.auto_pilot);
                    enableCommandButtons(false);
                    buttonStop.setEnabled(true);
                    buttonVoltage.setEnabled(false);
                }
                else {
                    buttonStart.setEnabled(true);
                    buttonSetup.setEnabled(true);
                }
            }
            else if (calledObserver.ID == isInternalError.ID) {
                // An internal error disables Start and setup until status-two bit 6 clears.
                if (calledObserver.get()) {
                    helper.warnInternalError();
                    buttonStart.setEnabled(false);
                    buttonSetup.setEnabled(false);
                }
                else {
                    buttonStart.setEnabled(true);
                    buttonSetup.setEnabled(true);
                }
            }
        }
        else if (observable instanceof com.soldarix.modbus.IntegerObservable) {
            // This com.soldarix.modbus IntegerObservable is Device's own, registered in the
            // constructor with IDs 1 and 2.
            com.soldarix.modbus.IntegerObservable calledObserver = (com.soldarix.modbus.IntegerObservable) observable;
            // ID 1 writes the free-memory percentage into the general page if it exists. ID 2
            // resets the main screen.
            switch (calledObserver.ID) {
                case 1:// free Memory
                    if (null != pageGeneral) {
                        TextView memory = (TextView) pageGeneral.findViewById(R.id.device_memory);
                        memory.setText(device.getFreeMemory() + "%");
                    }
                    break;
                case 2:
                    pagerAdapter.resetMainScreen(isConnected.get(), device, firmware);
                    break;
            }
        }
        else if (observable instanceof IntegerObservable) {
            IntegerObservable calledObserver = (IntegerObservable) observable;
            // Progress notices are yellow and dismissed automatically, running is red, and ready,
            // port open and finished are green and stay up. Warnings are yellow and stay up. Any
            // other string, such as not_responding or manual_parameters_was_read, shows nothing.
            if (calledObserver.ID == messageID.ID) {
                if (calledObserver.get() == R.string.read_general_params ||
                        calledObserver.get() == R.string.firmware_was_read ||
                        calledObserver.get() == R.string.memory_map_was_read ||
                        calledObserver.get() == R.string.md_warning_test_start ||
                        calledObserver.get() == R.string.md_configurations_changed ||
                        calledObserver.get() == R.string.operation_mode_was_read ||
                        calledObserver.get() == R.string.test_voltage_was_read ||
                        calledObserver.get() == R.string.updating)
                    userMessage(calledObserver.get(), R.drawable.chamfer_small_yellow, true);
                else if (calledObserver.get() == R.string.md_test_running)
                    userMessage(calledObserver.get(), R.drawable.chamfer_small_red, true);
                else if (calledObserver.get() == R.string.open_port ||
                        calledObserver.get() == R.string.ready ||
                        calledObserver.get() == R.string.md_test_finished)
                    userMessage(calledObserver.get(), R.drawable.chamfer_small_green, false);
                else if (calledObserver.get() == R.string.test_cancelled ||
                        calledObserver.get() == R.string.generation_lock ||
                        calledObserver.get() == R.string.emergency_stop ||
                        calledObserver.get() == R.string.spark_detection ||
                        calledObserver.get() == R.string.service_center ||
                        calledObserver.get() == R.string.auto_pilot )
                    userMessage(calledObserver.get(), R.drawable.chamfer_small_yellow, false);
            }
        }
    }

    private void dialogTestFinished() {
        String observation;
        // The result text comes from status bits 6 and 7. For example, bit 6 clear with bit 7 set
        // gives FAIL.
        if (device.getStatusOne(6) && device.getStatusOne(7)) // test ends and passes
            observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.pass);
        else if (!device.getStatusOne(6) && device.getStatusOne(7))// test fails at some point
            observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.fail);
        else if (device.getStatusOne(6) && !device.getStatusOne(7))// cancelled
            observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.aborted);
        else // unknown
            observation = activity.getString(R.string.result).toUpperCase() + " :  - - - ";
        // At most one reason line is added. Spark (bit 4) is checked before overcurrent (bit 5),
        // so if both are set only spark appears.
        if (device.getStatusOne(4))
            observation = observation + "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.spark_detection).toUpperCase();
        else if (device.getStatusOne(5))
            observation = observation + "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.overcurrent).toUpperCase();
        // The dialog is built once and reused. Each call only replaces its message, and the
        // discharge handling in processResponse changes its title, icon and button for the same
        // instance.
        if (null == dialogFinished) {
            dialogFinished = new Dialog(activity);
            dialogFinished.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFinished.setCanceledOnTouchOutside(false);
            dialogFinished.setCancelable(false);
            dialogFinished.setContentView(R.layout.dialog_message_white);
            if (dialogFinished.getWindow() != null)
                dialogFinished.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) dialogFinished.findViewById(R.id.dlg_title)).setText(R.string.md_test_finished);
            ((ImageView) dialogFinished.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dialogFinished.findViewById(R.id.observation)).setText("");
            dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            dialogFinished.findViewById(R.id.btn_yes).setOnClickListener((View v) -> {
                dialogFinished.dismiss();
            });
            dialogFinished.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        }
        ((TextView) dialogFinished.findViewById(R.id.message)).setText(observation);
        // Calling show again on a dialog already showing only redraws it with the new text. This
        // is how the repeated discharge calls keep it up to date.
        dialogFinished.show();
    }

    @Override
    public void processResponse(int field, String message) {
        // Negative fields are the connection chain and housekeeping reads. Positive fields are
        // status, parameters, measurements and test events.
        switch (field) {
            case -9: // memory map
                messageID.set(R.string.memory_map_was_read);
                // The parsed map is stored in the static field and registered with Modbus before
                // the hardware read is queued.
                Modbus.setRevisionMap(memoryMap = modbus.parse.memoryMap(message));
                sendMessage(modbus.read.hardware());
                break;
            case -16: // firmware
                messageID.set(R.string.firmware_was_read);
                // Firmware goes into the static field and into device. Everything
                // firmware-dependent (ohms chart, resistance fields, a loaded test's charts) is
                // rebuilt after it.
                device.setFirmware(firmware = modbus.parse.firmware(message));
                device.switchId(DeviceList.getIdByModel(model));
                // Rebinding the adapter to viewPager and tabLayout adds or removes the ohms page
                // according to the new firmware.
                pagerAdapter.showChartResistance(device.fwHasOhms());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);
                pagerAdapter.resetAll(isConnected.get(), device, firmware);
                pagerAdapter.showResistanceFields(device.fwHasOhms());
                if(testData != null)
                    pagerAdapter.fillChartsAndTable(testData, firmware, isConnected.get());
                // DEVICE_ID 60000 with firmware below 4 gets a warning that can only be
                // acknowledged, and the connection is closed without reading any parameters.
                if (DEVICE_ID == 60000 && firmware < 4) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.dialog_yes_no_white);
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.warning);
                    ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                    ((TextView) dialog.findViewById(R.id.message)).setText(parent.getString(R.string.equipment_firmware_update, parent.getString(R.string.company)));
                    dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
                    dialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
                    Button buttonYes = ((Button) dialog.findViewById(R.id.btn_yes));
                    buttonYes.setText(R.string.ok);
                    buttonYes.setOnClickListener((View v) -> {
                        dialog.dismiss();
                    });
                    dialog.show();
                    parent.closeConnection();
                } else {
                    // Setup is requested last. Its field-4 reply, with initialConfig still true,
                    // is what enables the command buttons.
                    sendMessage(modbus.read.voltage());
                    sendMessage(modbus.read.manualParams());
                    sendMessage(modbus.read.autoParams());
                    sendMessage(modbus.read.rampParams());
                    sendMessage(modbus.read.svtParams());
                    sendMessage(modbus.read.setup());
                }
                break;
            case 1: // full status
                // Ready is shown only when idle. Any later warning set while handling this same
                // packet overrides it, because the last set wins.
                if(!isTestStarting.get() && !isTestRunning.get() && !isAutoPilot.get())
                    messageID.set(R.string.ready);
                // Both status words go into device first, so every getStatusOne and getStatusTwo
                // check below reads this packet.
                device.setStatusOne(modbus.parse.statusOne(message));
                device.setStatusTwo(modbus.parse.statusTwo(message));
                pagerAdapter.updateStatus(modbus.parse.statusOne(message));
                // Bit 12 is acknowledged with resetConfigChanged after the notice is shown.
                if (device.getStatusOne(12)) {
                    messageID.set(R.string.md_configurations_changed);
                    sendMessage(modbus.write.resetConfigChanged());
                }
                // Bit 2 shows the generation-lock notice and keeps Start off.
                if (device.getStatusOne(2)) {
                    messageID.set(R.string.generation_lock);
                    if (!buttonStart.isEnabled() == false) buttonStart.setEnabled(false);
                } else {
                    // Without a lock, Start is enabled again after the overcurrent re-read, or
                    // when idle with no auto pilot and no internal error.
                    if (!buttonStart.isEnabled() && updated_overcurrent) buttonStart.setEnabled(true);
                    if (!buttonStart.isEnabled() && !isTestRunning.get() && !isAutoPilot.get() && !isInternalError.get())
                        buttonStart.setEnabled(true);
                }
                if (device.getStatusOne(3))
                    messageID.set(R.string.emergency_stop);
                if (device.getStatusOne(9))
                    messageID.set(R.string.service_center);
                // Reset on every status reply, so the larger size applies only while a ramp test
                // is running.
                PACK_SIZE = 10;
                if (isTestRunning.get()) {
                    // The device reports a running test that this app did not record. Setting
                    // isTestStarting makes update request the test number, which creates testData.
                    // This packet's reading is dropped, and no follow-up status read is queued
                    // from this branch.
                    if (null == testData) {
                        isTestStarting.set(true);
                        return;
                    }
                    // Ramp mode (2) reads the larger packet.
                    if(device.getOperationMode() == 2)
                        PACK_SIZE = 14;
                    // Shorter replies skip parsing but still fall through to the next status
                    // request below.
                    if (message.length() >= PACK_SIZE * 4) {
                        Measurement current = modbus.parse.statusMeasurement(message);
                        pagerAdapter.updateMainScreen(current, device, firmware);
                        // Samples are stored only at multiples of 5 seconds from 15 s on (from 0 s
                        // in ramp mode). Elapsed 15, 20, 25 are kept and 17 is not. In ramp mode,
                        // 0, 5, 10 are kept.
                        int elapsed = 15;
                        if(device.getOperationMode() == 2)
                            elapsed = 0;// first reading alow 0 elapsed
                        // The same elapsed second can arrive twice. The earlier reading is
                        // removed, so one sample per second remains and the newest wins.
                        if (current.getElapsed() >= (elapsed) && current.getElapsed() % 5 == 0) {
                            // Only the last stored sample is compared, because samples arrive in
                            // elapsed order.
                            if (testData.getMeasurement().size() > 0 && testData.getMeasurementLast().getElapsed() == (current.getElapsed())) // replace voltage/current by new if in the same seconds
                                testData.getMeasurement().remove(testData.getMeasurement().size() - 1);
                            // ramp down stage: keep only decreasing readings
                            if(device.getOperationMode() == 2 && device.getRampStage() == 4) {
                                // In ramp stage 4, a reading is added only if voltage or current
                                // fell below the last stored sample.
                                if(current.getVoltage() < testData.getMeasurementLast().getVoltage() ||
                                    current.getCurrent() < testData.getMeasurementLast().getCurrent()) {
                                    testData.addMeasument(current);
                                    pagerAdapter.updateChartsAndTable(current, testData.getFirmware(), false);
                                }
                            }
                            else {
                                testData.addMeasument(current);
                                pagerAdapter.updateChartsAndTable(current, testData.getFirmware(), false);
                            }
                        }
                        // PI is requested once the test has a stored sample at 600 s or later,
                        // while bit 10 is set, the firmware has ohms, and no PI has been stored
                        // yet (a negative value). The field-18 reply stores it.
                        if (device.getStatusOne(10) && device.fwHasOhms()) { //PI OHMS
                            // Because PI stays negative until that reply arrives, the request is
                            // repeated on each status packet meeting these conditions until then.
                            if (null != testData && testData.getPI() < 0 && testData.getMeasurement().size() > 0 && testData.getMeasurementLast().getElapsed() >= 600) {
                                sendMessage(modbus.read.pi());
                            }
                        }
                        // SVT follows the same pattern on bit 11 with SVT-capable firmware. The
                        // field-24 reply stores the value.
                        if (device.getStatusOne(11) && device.fwHasSVT()) { //OHMS SVT
                            if (null != testData && testData.getSVT() < 0 && testData.getMeasurement().size() > 0) {
                                sendMessage(modbus.read.svt());
                            }
                        }
                    }
                    // Each running status queues the next status read, so polling goes on as long
                    // as replies keep arriving.
                    messageID.set(R.string.md_test_running);
                    sendMessage(modbus.read.status(PACK_SIZE));
                    updated_overcurrent = false;
                } else { // test not running
                    // An idle packet long enough to parse is treated as the end of the test: its
                    // reading, result bits and finish handling are applied here.
                    if (message.length() >= PACK_SIZE * 4) {
                        Measurement current = modbus.parse.statusMeasurement(message);
                        pagerAdapter.updateMainScreen(current, device, firmware);
                        // Bits 7, 6, 5, 4 form a 4-bit binary number. Bits 7 and 6 set with 5 and
                        // 4 clear give "1100", which is 12, the value stored and later used by
                        // export for the chart colour.
                        String status = device.getStatusOne(7) ? "1" : "0";
                        status += device.getStatusOne(6) ? "1" : "0";
                        status += device.getStatusOne(5) ? "1" : "0";
                        status += device.getStatusOne(4) ? "1" : "0";
                        testData.setTestResult(Integer.parseInt(status, 2));
                        pagerAdapter.setTestResult(Integer.parseInt(status, 2));
                        // The final reading is kept if at least 5 s elapsed, and in ramp mode only
                        // when the stored spark or overcurrent flag is set.
                        if (current.getElapsed() >= 5 && (
                                device.getOperationMode() != 2 ||
                                        (testData.getStatusSpark() || testData.getStatusOvercurrent())))
                        {
                            // Same one-sample-per-second replacement as during the run. The final
                            // chart update passes true where the running updates pass false.
                            if (testData.getMeasurement().size() > 0 && testData.getMeasurementLast().getElapsed() == (current.getElapsed())) // replace voltage/current by new if in the same seconds
                                testData.getMeasurement().remove(testData.getMeasurement().size() - 1);
                            testData.addMeasument(current);
                            pagerAdapter.updateChartsAndTable(current, testData.getFirmware(), true);
                        }
                        // The first time overcurrent (bit 5) is seen, the display waits 2.5 s and
                        // status is read again. That re-read sets updated_overcurrent, so the next
                        // idle packet takes the finishing branch.
                        if (device.getStatusOne(5) && !updated_overcurrent) {
                            pagerAdapter.waitonDisplay();
                            buttonStart.setEnabled(false);
                            // Only this delayed read sets updated_overcurrent. The value is
                            // cleared when a running status is handled.
                            handler.postDelayed(() -> {
                                sendMessage(modbus.read.status(PACK_SIZE));
                                updated_overcurrent = true;
                            }, 2500);
                        } else {
                            // Finishing shows the result dialog, re-enables Start unless auto
                            // pilot is on, and turns Save on if there are measurements.
                            dialogTestFinished();
                            if (!isAutoPilot.get())
                                buttonStart.setEnabled(true);
                            if (null != testData && testData.getMeasurement().size() > 0 && !buttonSave.isEnabled())
                                buttonSave.setEnabled(true);
                        }
                        // wait for the output to discharge
                        if(device.fwDischarge()) {
                            // Discharge-capable firmware turns the finished dialog into a
                            // discharging notice whose button is disabled until the field-21 reply
                            // reads 100 V or less.
                            waitDischarge = true;
                            if (null != dialogFinished) {
                                dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.VISIBLE);
                                ((TextView) dialogFinished.findViewById(R.id.dlg_title)).setText(R.string.discharging_potential);
                                ((TextView) dialogFinished.findViewById(R.id.observation)).setText("");
                                ((Button) dialogFinished.findViewById(R.id.btn_yes)).setText(R.string.wait);
                                dialogFinished.findViewById(R.id.btn_yes).setEnabled(false);
                            }
                        }
                    }
                    // poll the discharge voltage
                    if (waitDischarge) {
                        // While discharging, each idle status schedules one discharge read 3 s
                        // later and refreshes the finished dialog.
                        handler.postDelayed(() -> {
                            sendMessage(modbus.read.voltageDischarge());
                        }, 3000);
                        dialogTestFinished();
                    }
                }
                // The observables are updated last, so their update handlers see this packet's
                // device status and any testData created or changed above.
                isTestRunning.set(device.getStatusOne(1));
                isTestStarting.set(device.getStatusOne(0));
                isAutoPilot.set(device.getStatusOne(13));
                isInternalError.set(device.getStatusTwo(6));
                break;
            case -18: // hardware
                // Hardware is stored in the static field, then firmware is requested, the next
                // step in the connect chain.
                hardware = modbus.parse.hardware(message);
                sendMessage(modbus.read.firmware());
                break;
            case -1: // date and time
                messageID.set(R.string.read_general_params);
                // The parsed date feeds the general page and the time and date pickers.
                device.setDate(modbus.parse.date(message));
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 22:
                // These fields only redraw the parameter display from what device already holds.
                pagerAdapter.setTestParameters(device, firmware);
                break;
            case 6:
                messageID.set(R.string.manual_parameters_was_read);
                // Each parameter reply replaces the matching block in device. Test setup reads
                // these blocks to fill its fields.
                device.setParamManual(modbus.parse.manualParams(message));
                break;
            case 7:
                messageID.set(R.string.auto_parameters_was_read);
                device.setParamAuto(modbus.parse.autoParams(message));
                break;
            case 8:
                messageID.set(R.string.ramp_parameters_was_read);
                device.setParamRamp(modbus.parse.rampParams(message));
                break;
            case 23:
                messageID.set(R.string.svt_parameters_was_read);
                device.setParamSVT(modbus.parse.svtParams(message));
                break;
            case 5:
                messageID.set(R.string.test_voltage_was_read);
                device.setTestVoltage(modbus.parse.voltage(message));
                break;
            case 18: // PI
                // Stored in both the adapter and testData, so a saved test keeps its PI.
                // testData's PI stops being negative, which ends the repeated PI requests.
                double pi = modbus.parse.pi(message);
                if (null != pagerAdapter)
                    pagerAdapter.setPI(pi);
                if(null != testData)
                    testData.setPI(pi);
                break;
            case 24: // SVT
                // Same as PI, except that building the display reads testData's firmware.
                double svt = modbus.parse.svt(message);
                if (null != pagerAdapter)
                    pagerAdapter.setSVT(svt, device.fwHasOhms(testData.getFirmware()));
                if(null != testData)
                    testData.setSVT(svt);
                break;
            case 4: // setup
                messageID.set(R.string.operation_mode_was_read);
                modbus.parse.setup(device, message);
                // The first setup reply after connect or field 16 enables commands and clears
                // initialConfig. Every later one opens the general page, as readGeneralConfig
                // expects.
                if (!initialConfig)
                    pageGeneralSetup();
                else {
                    initialConfig = false;
                    enableCommandButtons(true);
                }
                pagerAdapter.setTestParameters(device, firmware);
                break;
            case 9:
                // Shows ready and re-enables the options menu turned off by readGeneralConfig.
                messageID.set(R.string.ready);
                menuOptions.setEnabled(true);
                break;
            case -12:
                // Answered by another memory-pointer read.
                sendMessage(modbus.read.memoryPointer());
                break;
            case -4: // free memory
                // Stored in device. The general page shows it when it is refreshed by device's
                // observable ID 1 or next opened.
                device.setFreeMemory(modbus.parse.memoryFree(message));
                break;
            case 21: // discharge voltage
                double potential = modbus.parse.voltageDischarge(message);
                // Above 100 V, the next read is queued at once, with no delay, and the warning
                // icon toggles on each reply so it blinks while the reading falls. A reading of
                // 250.0 keeps polling and 80.0 ends the wait.
                if(potential > 100.0) {
                    // This loop runs apart from the 3 s read scheduled by each idle status, so
                    // both can be pending at the same time.
                    sendMessage(modbus.read.voltageDischarge());
                    if (null != dialogFinished) {
                        String STR_potential = activity.getString(R.string.potential).toUpperCase() + ": " + formatData.dischargeVoltage(potential);
                        ((TextView) dialogFinished.findViewById(R.id.observation)).setText(STR_potential);
                        // Flips between VISIBLE and INVISIBLE. INVISIBLE keeps the icon's space,
                        // so the layout does not move.
                        if (dialogFinished.findViewById(R.id.ui_iv_warning).getVisibility() != View.VISIBLE)
                            dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.VISIBLE);
                        else
                            dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
                    }
                }
                else { // discharged
                    // Discharged: the flag clears, so idle status packets stop scheduling
                    // discharge reads, and the dialog goes back to its finished title with OK
                    // enabled.
                    waitDischarge = false;
                    if (null != dialogFinished) {
                        String STR_potential = activity.getString(R.string.potential).toUpperCase() + ": < 100 V";
                        ((TextView) dialogFinished.findViewById(R.id.observation)).setText(STR_potential);
                        dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
                        ((TextView) dialogFinished.findViewById(R.id.dlg_title)).setText(R.string.md_test_finished);
                        ((Button) dialogFinished.findViewById(R.id.btn_yes)).setText(R.string.ok);
                        dialogFinished.findViewById(R.id.btn_yes).setEnabled(true);
                    }
                }
                break;
            case 15: // test number, a new test begins
                // A new test record is created with the current memory map, hardware and firmware,
                // the live device, the phone's current time, and the reported test number.
                testData = new TestDataAndroid(model, serial);
                testData.setMemoryMap(memoryMap);
                testData.setHardware(hardware);
                testData.setFirmware(firmware);
                testData.setDevice(device);
                testData.setDate(new Date());
                testData.setTestNumber(modbus.parse.testNumber(message));
                pagerAdapter.resetMainScreen(isConnected.get(), device, firmware);
                pagerAdapter.setTestNumber(testData.getTestNumber());
                String dateFormatted = formatData.getDateFormatted(testData.getDate(), device.getDateFormat(), device.getTimeFormat());
                pagerAdapter.setTestDate(dateFormatted);
                // The mode name is looked up by operation-mode index in the same array the test
                // setup spinner uses.
                pagerAdapter.setTestMode(activity.getResources().getStringArray(R.array.hp60kv_op_modes_v2)[device.getOperationMode()]);
                // The test voltage is reset to 0 before the parameter display is redrawn for the
                // new test.
                device.setTestVoltage(0);
                pagerAdapter.setTestParameters(device, firmware);
                break;
            case 16:
                // Rereads all parameters and setup with initialConfig set, so the setup reply
                // enables commands instead of opening the general page.
                initialConfig = true;
                sendMessage(modbus.read.voltage());
                sendMessage(modbus.read.manualParams());
                sendMessage(modbus.read.autoParams());
                sendMessage(modbus.read.rampParams());
                sendMessage(modbus.read.svtParams());
                sendMessage(modbus.read.setup());
                break;
            default:
                break;
        }
    }

    /**
     * Static, and holding the Controller only through a WeakReference, so pending posted messages
     * do not keep the Controller alive. It is created with Handler's no-argument constructor, so
     * it runs on the looper of the thread that builds the Controller.
     */
    public static class mHandler extends Handler {
        static final int REPORT_UPDATE = 0;
        static final int REPORT_FINISHED = 1;
        static final int REPORT_ERROR = 2;
        /**
         * The weak reference to the controller whose progress dialog and charts the messages act
         * on.
         */
        private final WeakReference<Controller> mClass;

        /**
         * The reference is taken once here, and each message resolves it again when handled.
         */
        public mHandler(Controller object) {
            mClass = new WeakReference<Controller>(object);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Resolved per message. what values 0, 1 and 2 are REPORT_UPDATE, REPORT_FINISHED and
            // REPORT_ERROR as posted by ReportPDF; any other value is ignored.
            Controller mainClass = mClass.get();
            switch (msg.what) {
                case REPORT_UPDATE:
                    String message = (String) msg.obj;
                    mainClass.updateProgressBar(message);
                    break;
                case REPORT_FINISHED:
                case REPORT_ERROR:
                    // Finish and error end the same way: close the progress dialog, clear the
                    // charts export filled, and redraw them from the displayed test, including PI
                    // and, for mode 3, SVT.
                    mainClass.dlgProgress.dismiss();
                    mainClass.pagerAdapter.resetCharts();
                    mainClass.pagerAdapter.showResistanceFields(mainClass.device.fwHasOhms(firmware));
                    if(mainClass.testData != null) {
                        mainClass.pagerAdapter.fillChartsAndTable(mainClass.testData, mainClass.testData.getFirmware(), mainClass.isConnected.get());
                        mainClass.pagerAdapter.setPITable(mainClass.testData.getPI());
                        if(mainClass.testData.getMode() == 3)
                            mainClass.pagerAdapter.setSVT(mainClass.testData.getSVT(), mainClass.device.fwHasOhms(mainClass.testData.getFirmware()));
                    }
                    break;
            }
        }
    }
}
