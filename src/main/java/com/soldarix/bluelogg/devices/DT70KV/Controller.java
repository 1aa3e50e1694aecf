/*
 * Connects a high-voltage glove and sleeve tester, reached through Modbus messages, to the Android
 * screens, dialogs and local database. Commands leave as Message objects through sendMessage to
 * the Main activity. Replies come back in processResponse, keyed by register address, where they
 * are parsed into the observable Device model or start the next read in a chain. Device and
 * TestData notifications return through update() into updateDevice and updateTestData, which
 * enable and disable controls, fill the pager pages and open dialogs. The current test record
 * lives in testData and is stored through Database. Selected records are rendered to PDF on a
 * Timer thread, and its progress comes back through mHandler on the main looper.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.ReportProviderListener;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.DT70KV.Device;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.DT70KV.Protocol;
import com.soldarix.modbus.DT70KV.Settings;
import com.soldarix.modbus.DT70KV.TestData;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device and TestData notifications arrive in update(), and the GPS and Picture callbacks are
 * implemented here. The UI fields are filled by createSwipe, createControlButtons, setToolBarId
 * and setMenuItemOptions. Most later handlers use those fields without null checks, so these setup
 * calls must run before device events arrive.
 */
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Observer, Picture.PictureInterface {
    private final Logger log   = LoggerFactory.getLogger(getClass());
    private final Helper helper;
    /**
     * Created on the main looper and handed to ReportPDF. The messages it handles (0 with status
     * text, 1 and 2 to close) update and dismiss the progress dialog while the PDF is built on the
     * Timer thread.
     */
    private final mHandler      handler;
    protected     Main          parent;
    protected     FragmentActivity activity;
    private final CommonUI      mCommonUI;
    private final Picture       picture;
    private final GPS           mGPS;
    private final Audio         audio;
    private final GoogleMaps    map;
    private final Database      database;
    /**
     * Class labels from resources, indexed directly by the record's glove class in updateTestData,
     * so stored class numbers must stay within this array.
     */
    private final String[]      GLOVE_CLASSES;
    private PagerAdapter        pagerAdapter;
    /**
     * Rows of the files dialog map to this list by position. It is reloaded on each pageFiles
     * call, and opening and deleting use positions against the list as loaded at that time.
     */
    private List<FileDetails>   mFileDetailsList;
    /**
     * Each of these dialogs is built on first use and kept; later calls only refresh its contents
     * and show it again.
     */
    private Dialog              pageGeneral, pageFilesManager, uiDialogTestSetup, dlgProgress, dialogFinished;
    private SimpleDateFormat    mSimpleDateFormat;
    private ImageButton ui_btn_map, ui_btn_save, ui_btn_manage, ui_btn_gps, ui_btn_picture, ui_btn_voice, ui_btn_manager_control, ui_btn_setup;
    private Button      ui_btn_start, ui_btn_stop;
    private MenuItem    ui_btn_device_config, ui_menu_item_about;
    private TextView    ui_txw_free_memory;
    private ViewPager   viewPager;
    /**
     * Id of the device-config menu item, kept so readGeneralConfig can look the item up again if
     * setMenuItemOptions found none.
     */
    private int optionsID;
    /**
     * Static, so every instance shares one model and serial and the last constructor call wins;
     * serial is stored trimmed.
     */
    public  static String   model, serial;
    /**
     * Time format chosen in the general page spinner: 4 for the 24-hour format and 3 otherwise.
     * Until a selection is delivered it is 0, which pickTime treats as 12-hour.
     */
    private int timeFormat = 0;
    private final ReportPDF mReportPDF;
    /**
     * Created on the first export and reused, so report generation runs on this timer's single
     * background thread rather than the main thread.
     */
    private Timer  timer;
    private Menu   ui_menu;
    /**
     * The record being shown, run or edited, or null when none is open. Several paths replace or
     * terminate it, so most readers check for null first; the real-time branches of updateDevice
     * are the exception.
     */
    private TestData testData;
    //device settings
    protected String    DEVICE_CURRENT_UNIT   = Protocol.DEVICE_CURRENT_UNIT;
    /**
     * Leakage-current limits copied from Protocol. They bound the max-leakage number pickers and
     * supply the default text shown while the limit is disabled.
     */
    protected int       DEVICE_MIN_AMPS       = Protocol.DEVICE_MIN_AMPS;
    protected int       DEVICE_STEP_AMPS      = Protocol.DEVICE_STEP_AMPS;
    protected int       DEVICE_MAX_AMP        = Protocol.DEVICE_MAX_AMPS;

    private final Protocol mProtocol = new Protocol();
    /**
     * Not final, because updateDevice replaces it with a new Device on DISCONNECTED. Lambdas and
     * other code read the field each time instead of keeping their own reference.
     */
    private       Device device      = new Device();
    protected FormatData    formatData;


    /**
     * Order matters here. The handler must exist before ReportPDF receives it, and the database
     * must exist before ReportPDF because the report folders come from it. The controller
     * registers as observer of the first Device so its notifications reach update(). The database
     * file name is built from the model and serial parameters as passed, while Database itself
     * receives the static fields, whose serial is trimmed.
     */
    public Controller(FragmentActivity context, CommonUI manageStatus, String model, String serial) {
        super();
        helper     = new Helper(context);
        activity   = context;
        parent     = (Main) context;
        Controller.model    = model;
        Controller.serial   = serial.trim();

        //create new handler
        handler = new mHandler(Looper.getMainLooper(), this);

        mCommonUI  = manageStatus;
        picture    = Picture.getInstance();
        picture.initialize(context, this);
        mGPS       = new GPS(this, activity);
        audio      = new Audio(activity);
        map        = new GoogleMaps(activity);
        //add device observable
        device.addObserver(this);
        //open data base
        String db       = model + "_" + serial + "_REGISTERS.db";
        database   = new Database(activity, Controller.model, Controller.serial, db);
        //create report object
        mReportPDF = new ReportPDF(activity, database.getTemporaryFolder(), database.getTemporaryFolder(), database.getReportsFolder(), handler);
        GLOVE_CLASSES = activity.getResources().getStringArray(R.array.glove_class);
        formatData    = new FormatData();
    }

    @Override
    public void createSwipe() {
        pagerAdapter = new PagerAdapter(activity.getSupportFragmentManager(), activity.getApplicationContext());
        viewPager    = activity.findViewById(R.id.pager);
        if (viewPager == null) {
            return;
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        SlidingTabLayout slidingTabLayout = activity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(AppCompatResources.getDrawable(activity, R.drawable.chamfer_black_top));
        // Every tab position uses the same indicator and divider colors.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return 0xFF888888;
            }

            @Override
            public int getDividerColor(int position) {
                return 0xFFFFFFFF;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    public void createControlButtons(LinearLayout buttons) {
        //create buttons
        View view = View.inflate(activity, R.layout.dt70kv_control_buttons, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height)
        );
        view.setLayoutParams(lp);
        buttons.removeAllViews();
        buttons.addView(view);

        //create buttons listener
        ui_btn_manager_control = view.findViewById(R.id.bt_manager);
        ui_btn_manager_control.setOnClickListener(view1 -> pageFiles());
        ui_btn_manager_control.setEnabled(true);

        ui_btn_start = view.findViewById(R.id.bt_start);
        ui_btn_start.setOnClickListener(view12 -> device.buttonStart());

        ui_btn_stop = view.findViewById(R.id.bt_stop);
        ui_btn_stop.setOnClickListener(view13 -> device.buttonStop());

        ui_btn_setup = view.findViewById(R.id.bt_setup);
        ui_btn_setup.setOnClickListener(view14 -> device.buttonSetup());
    } //createControlButtons

    /**
     * Shown from BUTTON_START when the open record is already complete. New asks for another
     * serial and starts; Replace overwrites the stored record; cancel and close leave everything
     * as it was.
     */
    private void dialogReplaceData() {

        final Dialog dlg = helper.getDialog(R.layout.dialog_yes_no_cancel_white, R.drawable.ic_warning, R.string.warning);
        TextView message = dlg.findViewById(R.id.message);
        // Test mode 1 names the object a sleeve and any other value a glove; the open record's
        // glove serial fills in the message.
        message.setText(activity.getString(R.string.object_data_already,
                (testData.getTestMode() == 1 ? activity.getString(R.string.sleeve).toLowerCase() : activity.getString(R.string.glove).toLowerCase()), testData.getGloveSerial())
        );
        ((Button)dlg.findViewById(R.id.btn_no)).setText(R.string.word_new);
        dlg.findViewById(R.id.btn_no).setOnClickListener(view -> {
            dialogGloveSerialAndStart();
            dlg.dismiss();
        });
        dlg.findViewById(R.id.btn_cancel).setOnClickListener(view12 -> dlg.dismiss());
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view1 -> dlg.dismiss());
        Button btnYes = dlg.findViewById(R.id.btn_yes);
        btnYes.setText(R.string.replace);
        btnYes.setOnClickListener(view15 -> {
            // The ID and glove serial are read before testData is replaced, because the new object
            // does not carry them. The old table is deleted, a new incomplete table is added under
            // the same glove serial, and only then is the start confirmation shown.
            long id = testData.getID();
            String glove = testData.getGloveSerial();
            database.deleteTable(Controller.serial, id);
            testData = new TestData(this, model, Controller.serial);
            testData.setGloveSerial(glove);
            testData.isIncomplete(true);
            database.addNewTable(testData);
            dialogStartTest();
            dlg.dismiss();
        });
        dlg.show();
    } //dialogReplaceData

    /**
     * Final confirmation before the start. Yes calls requestStart; the REQUEST_START branch of
     * updateDevice then disables start and setup and writes the start command. No and close send
     * nothing.
     */
    private void dialogStartTest() {

        final Dialog dlg = helper.getDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.md_warning_test_start);
        TextView message = dlg.findViewById(R.id.message);
        message.setText(activity.getResources().getString(R.string.hipot_is_grounded).toUpperCase());
        dlg.findViewById(R.id.btn_no).setOnClickListener(view -> dlg.dismiss());
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dlg.dismiss());
        Button btnYes = dlg.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(view -> {
            device.requestStart();
            dlg.dismiss();
        });
        dlg.show();
    } //dialogStartTest

    /**
     * With isNew true, a new incomplete record is created and stored under the typed serial, and
     * the files dialog is closed. With false, the open record gets the typed serial and is saved.
     * If either the device serial or the typed text is empty, Save does nothing and the dialog
     * stays open.
     */
    private void dialogGloveSerial(boolean isNew) {

        final Dialog dlg = helper.getDialog(R.layout.dialog_input_white, R.drawable.ic_new, R.string.serial);
        TextView message = dlg.findViewById(R.id.ui_txw_message);
        message.setText(device.getMode() == 1 ? R.string.sleeve_serial: R.string.glove_serial);
        EditText editText = dlg.findViewById(R.id.ui_edt_field);
        // Forces the soft keyboard open when the field gains focus and hides it when focus is
        // lost; any exception from the input service is swallowed.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    if (v instanceof EditText && hasFocus) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    } else {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        });
        // Taking focus at once makes the listener above open the keyboard as the dialog appears.
        editText.requestFocus();
        //close event
        View.OnClickListener clickListener = view -> {
            editText.clearFocus();
            dlg.dismiss();
        };
        Button button = dlg.findViewById(R.id.ui_btn_no);
        button.setText(activity.getString(R.string.cancel).toUpperCase());
        button.setOnClickListener(clickListener);
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(clickListener);
        Button button1 = dlg.findViewById(R.id.ui_btn_yes);
        button1.setText(activity.getString(R.string.save).toUpperCase());
        button1.setOnClickListener(view -> {
            String glove = editText.getText().toString();
            if ((serial.length() > 0) && (glove.length() > 0)) {
                if (isNew) {
                    testData = new TestData(this, model, serial);
                    testData.setGloveSerial(glove);
                    testData.isIncomplete(true);
                    database.addNewTable(testData);
                    editText.clearFocus();
                    dlg.dismiss();

                    // The new record becomes the open one, so the files dialog, whose marked row
                    // reflects the previous record, is closed.
                    if (pageFilesManager != null) {
                        pageFilesManager.dismiss();
                    }
                } else {
                    //save serial
                    testData.setGloveSerial(glove);
                    database.save(testData);
                    testData.setFileSaveOrOpened();

                    editText.clearFocus();
                    dlg.dismiss();
                }
            }
        });
        dlg.show();
    } //dialogGloveSerial

    /**
     * Same input dialog as dialogGloveSerial, but Save stores a new incomplete record and calls
     * buttonStart again. On that second pass BUTTON_START finds an incomplete record that has a
     * serial. It rebuilds the record with the same ID and serial and shows the start confirmation
     * instead of this dialog.
     */
    private void dialogGloveSerialAndStart() {
        final Dialog dlg = helper.getDialog(R.layout.dialog_input_white, R.drawable.ic_new, R.string.serial);
        TextView message = dlg.findViewById(R.id.ui_txw_message);
        message.setText(device.getMode() == 1 ? R.string.sleeve_serial: R.string.glove_serial);
        EditText editText = dlg.findViewById(R.id.ui_edt_field);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    if (v instanceof EditText && hasFocus) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    } else {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        });
        editText.requestFocus();
        //cancel
        View.OnClickListener clickListener = view -> {
            editText.clearFocus();
            dlg.dismiss();
        };
        Button button = dlg.findViewById(R.id.ui_btn_no);
        button.setText(activity.getString(R.string.cancel).toUpperCase());
        button.setOnClickListener(clickListener);
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(clickListener);
        //add and start
        Button button1 = dlg.findViewById(R.id.ui_btn_yes);
        button1.setText(activity.getString(R.string.save).toUpperCase());
        button1.setOnClickListener(view -> {
            String glove = editText.getText().toString();
            if ((serial.length() > 0) && (glove.length() > 0)) {
                testData = new TestData(this, model, serial);
                testData.setGloveSerial(glove);
                testData.isIncomplete(true);
                database.addNewTable(testData);
                editText.clearFocus();
                dlg.dismiss();

                //start device
                device.buttonStart();
            }
        });
        dlg.show();
    } //dialogGloveSerialAndStart


    @Override
    public void setToolBarId(int id) {
        //button bar
        LinearLayout barButton = activity.findViewById(id);
        //hide button
        barButton.findViewById(R.id.bt_export).setVisibility(View.GONE);
        barButton.findViewById(R.id.bt_details).setVisibility(View.GONE);
        barButton.findViewById(R.id.bt_manager).setVisibility(View.GONE);

        //assign object to button
        ui_btn_map     = barButton.findViewById(R.id.btn_map);
        ui_btn_save    = barButton.findViewById(R.id.bt_save);
        ui_btn_manage  = barButton.findViewById(R.id.bt_manager);
        ui_btn_gps     = barButton.findViewById(R.id.bt_gps);
        ui_btn_picture = barButton.findViewById(R.id.bt_picture);
        ui_btn_voice   = barButton.findViewById(R.id.bt_record);

        //disable button
        ui_btn_save.setEnabled(false);
        ui_btn_voice.setEnabled(false);
        ui_btn_picture.setEnabled(false);
        ui_btn_gps.setEnabled(false);
        ui_btn_map.setEnabled(false);

        //listener
        ui_btn_save.setOnClickListener(view -> saveResult());
        ui_btn_manage.setOnClickListener(view -> pageFiles() );
        // findViewById on a view returns the view itself when the id matches, so this is the
        // picture button.
        ui_btn_picture.findViewById(R.id.bt_picture).setOnClickListener(view -> {
            if (Main.permissionToPictureAccepted) {
                takePicture();
            } else {
                ((Main) activity).requestPermission(201);
            }
        });
        ui_btn_gps.setOnClickListener(view -> {
            if (Main.permissionToGPSAccepted) {
                getGPS();
            } else {
                ((Main) activity).requestPermission(202);
            }
        });
        ui_btn_voice.setOnClickListener(view -> {
            if (Main.permissionToRecordAccepted) {
               recordAudio();
            } else {
                ((Main) activity).requestPermission(200);
            }
        });
        ui_btn_map.setOnClickListener(view -> map());

        //enable button
        ui_btn_manage.setEnabled(true);
        //set device state
        device.setState(Device.Changed.DISCONNECTED);
    } //setToolBarId

    /**
     * Does nothing without a record. A record without a glove serial opens the serial dialog in
     * rename mode, and that dialog's Save performs the store.
     */
    private void saveResult() {
        if (testData != null) {
            if (testData.getGloveSerial().length() > 0) {
                database.save(testData);
                testData.setFileSaveOrOpened();
            } else {
                dialogGloveSerial(false);
            }
        }
    } //saveResult

    /**
     * A GPS accuracy of 0 stands for no stored location, so the map opens only for a record that
     * has a position. Its snapshot file is keyed by serial and record ID.
     */
    private void map() {
        if ((testData != null)  && (testData.getGpsAcuraccy() != 0)) {
            MapData mapData = new MapData(testData.getTestNumber() + "", testData.getGpsLongitude(), testData.getGpsLatitude(), testData.getGpsAltitude() + "", testData.getGpsAcuraccy() + "");
            map.showMap(database.getMapSnapshotFile(testData.getSerial(),"" + testData.getID()) , mapData);
        }
    } //map

    @Override
    public void onClose() {
        if (mGPS != null) {
            mGPS.cancel();
        }
        if (picture != null) {
            picture.close();
        }
    } //onClose

    @Override
    public void setDateTimeFormat(int date, int time) {
        device.setDateFormat(date);
        device.setTimeFormat(time);
    } //setDateTimeFormat

    @Override
    public void setAutoConn(boolean isAuto) {
        device.setAutoConnection(isAuto);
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
        return mProtocol.read.status(2);
    }


    @Override
    public void readGeneralConfig() {
        userMessage(R.string.read_general_params, R.drawable.chamfer_small_yellow, true);
        device.setState(Device.Changed.BUSY);
        if (ui_btn_device_config == null) {
            ui_btn_device_config = ui_menu.findItem(optionsID);
        }
        sendMessage(mProtocol.read.date());
        sendMessage(mProtocol.read.memoryPointer());
        sendMessage(mProtocol.read.setup());
    }

    @Override
    public void setMenuItemOptions(Menu ui_menu, int idOptions) {
        this.ui_menu = ui_menu;
        this.optionsID = idOptions;
        if (ui_btn_device_config == null) {
            ui_btn_device_config = ui_menu.findItem(idOptions);
        }
        ui_menu_item_about   = ui_menu.findItem(R.id.menu_about);
        if (pagerAdapter == null) {
            return;
        }
        pagerAdapter.resetMainScreen();
        pagerAdapter.resetCharts();
    } //setMenuItemOptions

    /**
     * Resolves the string resource and hands the text, icon and progress flag to the activity's
     * status area.
     */
    private void userMessage(int resid, int icon, boolean progress) {
        String message = activity.getString(resid);
        parent.message(message, icon, progress);
    } //userMessage


    /**
     * Needs both the database and an open record. The picture file is keyed by serial and record
     * ID, so each record has its own image.
     */
    public void takePicture() {
        if (database != null) {
            if (testData != null) {
                File filePicture = database.getPictureFile(testData.getSerial(), "" + testData.getID());
                picture.showDialog(filePicture);
            }
        }
    }

    @Override
    public void pictureStatus(int status) {
        activity.runOnUiThread(() -> {
            switch (status) {
                case 0:
                    mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
                    break;
                case 1:
                    mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true);
                    break;
            }
        });
    }

    @Override
    public void permissionCallback(int id) {
        switch (id) {
            case 200: //record audio
                recordAudio();
                break;
            case 201: //take picture
                takePicture();
                break;
            case 202: //gps
                getGPS();
                break;
        } //id
    } //permissionCallback

    /**
     * Without a record nothing happens. An accuracy of 0 means no stored position, so a new
     * reading is requested. Otherwise the stored longitude, latitude, altitude and accuracy go, in
     * that order, to a dialog that asks whether to replace them, the same order GpsData reads
     * back.
     */
    private void getGPS() {
        String[] localidade;
        if (testData == null) {
            return;
        }
        if (testData.getGpsAcuraccy() == 0) {
            mGPS.getDataGPS();
        } else {
            localidade = new String[4];
            localidade[0] = "" + testData.getGpsLongitude();
            localidade[1] = "" + testData.getGpsLatitude();
            localidade[2] = "" + testData.getGpsAltitude();
            localidade[3] = "" + testData.getGpsAcuraccy();
            mGPS.dialogConfirmReplace(localidade);
        }
    }

    @Override
    public void GpsData(int state, String[] data) {
        switch (state) {
            case 0:
                mCommonUI.changeButtonImage(ui_btn_gps, R.drawable.ic_wait, false);
                break;
            case 1:
                if ((data != null) && (testData != null)) {
                    testData.setGpsLongitude(Double.parseDouble(data[0]));
                    testData.setGpsLatitude(Double.parseDouble(data[1]));
                    testData.setGpsAltitude( Double.parseDouble(data[2]));
                    testData.setGpsAcuraccy( Double.parseDouble(data[3]));
                    database.updateGpsData(testData);
                }
                //fall through to restore the button image
            case 2:
                mCommonUI.changeButtonImage(ui_btn_gps, R.drawable.ic_gps_states, true);
                break;
        }
    } //GpsData

    /**
     * The audio file is keyed by serial and record ID, and the dialog title uses the test number.
     */
    private void recordAudio() {
        if (testData != null) {
            File fileAudio = database.getAudioFile(testData.getSerial(), "" + testData.getID());
            audio.setFile(fileAudio);
            audio.showDialog("" + testData.getTestNumber());
        }
    }

    /**
     * Created once and reused by export. The close button and icon are hidden and touching outside
     * does not dismiss it, so it closes through mHandler messages 1 or 2.
     */
    private void creatDialogProgress() {
        dlgProgress = new Dialog(activity);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress.setContentView(R.layout.progress_bar);
        if (dlgProgress.getWindow() != null) {
            dlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView  title    = dlgProgress.findViewById(R.id.dlg_title);
        title.setText(R.string.please_wait);
        TextView  message  = dlgProgress.findViewById(R.id.message);
        message.setText(R.string.saving_data_in_pdf);
        //hide
        dlgProgress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        dlgProgress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    } //creatDialogProgress

    /**
     * Called from mHandler with status text; dlgProgress must already exist, and export creates it
     * before generation is scheduled.
     */
    private void updateProgressBar(String text) {
        TextView textView = dlgProgress.findViewById(R.id.status);
        textView.setText(text);
    }

    /**
     * The picker opens at the phone's current time, not the device time; format 4 selects the
     * 24-hour picker.
     */
    private void pickTime(int format){
        Calendar datetime = new GregorianCalendar();
        int hourOfDay     = datetime.get(Calendar.HOUR_OF_DAY);
        int minute        = datetime.get(Calendar.MINUTE);
        //format 4 is the 24 hours format
        boolean is24Hr    = ((format == 4) ? true: false);
        new TimePickerDialog(activity, timeListener, hourOfDay, minute, is24Hr).show();
    } //pickTime

    /**
     * Builds the general page without showing it when needed. It then keeps the day from the
     * device date, replaces the hour and minute and zeroes the seconds. Example: device time
     * 10:15:42 and a pick of 14:05 give 14:05:00 on the same day. Only the Device model and the
     * text change; the hardware is written when the page's Save is pressed.
     */
    private final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if (pageGeneral == null) {
                pageGeneralSetup(false);
            }
            if (pageGeneral != null) {
                TextView textView = pageGeneral.findViewById(R.id.txw_device_time);
                Calendar datetime = Calendar.getInstance();
                datetime.setTime(device.getDate());
                datetime.set(Calendar.HOUR_OF_DAY, hour);
                datetime.set(Calendar.MINUTE, minute);
                datetime.set(Calendar.SECOND, 0);
                device.setDate(datetime.getTime());
                textView.setText(formatData.time(device.getTimeFormat(), device.getDate()));
            }
        }
    }; // timeListener

    /**
     * Starts at the phone's current date; the chosen date goes through dateListener.
     */
    private void pickDate(){
        Calendar calender = new GregorianCalendar();
        int year  = calender.get(Calendar.YEAR);
        int month = calender.get(Calendar.MONTH);
        int day   = calender.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(activity, dateListener,year, month, day).show();
    } //pickDate

    /**
     * Hour and minute are kept from the device date, which the time field only shows (in 12-hour
     * format without AM/PM). The month from the picker is zero-based like Calendar's, so it is
     * passed on unchanged.
     */
    private final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            if (pageGeneral == null) {
                pageGeneralSetup(false);
            }
            if (pageGeneral != null) {
                TextView textView = pageGeneral.findViewById(R.id.txw_device_date);
                Calendar calender = Calendar.getInstance();
                calender.setTime(device.getDate());
                calender.set(year, month, day);
                device.setDate(calender.getTime());
                textView.setText(formatData.date(device.getDateFormat(), device.getDate()));
            }
        }
    }; // dateListener


    /**
     * The dialog and its listeners are built once; every call then reloads the spinners and texts
     * from the current glove and sleeve settings and mode before showing it. Whether the mode
     * selector and sleeve block are visible is decided from hasSleeve only while building, so it
     * reflects the Device that was current at that time.
     */
    private void uiShowDialogTestSetup() {
        if (uiDialogTestSetup == null) {
            uiDialogTestSetup = new Dialog(activity, R.style.MyThemeCompat);
            uiDialogTestSetup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            uiDialogTestSetup.setCanceledOnTouchOutside(false);
            uiDialogTestSetup.setContentView(R.layout.dt70kv_fgr_test_setup);
            if (uiDialogTestSetup.getWindow() != null) {
                uiDialogTestSetup.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                uiDialogTestSetup.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            TextView dlg_title = uiDialogTestSetup.findViewById(R.id.dlg_title);
            dlg_title.setText(R.string.test_setup);
            ImageView dlg_icon = uiDialogTestSetup.findViewById(R.id.dlg_icon);
            dlg_icon.setImageResource(R.drawable.ic_options);

            //Layout mode
            uiDialogTestSetup.findViewById(R.id.ui_lyt_mode).setVisibility(device.hasSleeve() ? View.VISIBLE : View.GONE);
            uiDialogTestSetup.findViewById(R.id.ui_lyt_sleeve_params).setVisibility(device.hasSleeve() ? View.VISIBLE : View.GONE);

            //GLOVE MODE
           Spinner spnMode = helper.getSpinner(R.id.ui_spn_mode, new String[] {activity.getString(R.string.glove), activity.getString(R.string.sleeve)}, uiDialogTestSetup );
           spnMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // Shows the parameter block of the chosen mode and hides the other one.
                   uiDialogTestSetup.findViewById(R.id.ui_lyt_glove_params).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                   uiDialogTestSetup.findViewById(R.id.ui_lyt_sleeve_params).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }
           });

            TextView txw_glove_max_amp = uiDialogTestSetup.findViewById(R.id.ui_txw_glove_max_amp);
            TextView txw_glove_timer   = uiDialogTestSetup.findViewById(R.id.ui_txw_glove_timer);
            Spinner  spr_glove_standard  = helper.getSpinner(R.id.ui_spr_glove_standard, device.getGloveStandardList(), uiDialogTestSetup );
            Spinner  spr_glove_class     = helper.getSpinner(R.id.ui_spr_glove_class, device.getGloveClassList(), uiDialogTestSetup );
            // The enable/disable list has enabled at position 0, which shows the limit field;
            // position 1 hides it.
            Spinner  spr_glove_max_amp   = helper.getSpinner(R.id.ui_spr_glove_max_amp, R.array.enable_disable, uiDialogTestSetup );

            ImageButton glove_max_amps = uiDialogTestSetup.findViewById(R.id.ui_btn_glove_max_amp);
            // Picks a leakage limit between the device minimum and maximum in device steps and
            // writes it, with its unit, into the text field.
            glove_max_amps.setOnClickListener(v -> helper.pickNumber(txw_glove_max_amp , R.string.max_leakage, DEVICE_CURRENT_UNIT, DEVICE_MIN_AMPS, DEVICE_MAX_AMP, DEVICE_STEP_AMPS));
            ImageButton glove_timer = uiDialogTestSetup.findViewById(R.id.ui_btn_glove_timer);
            // Timer choices run from 60 to 180 seconds, in the step that the selected standard
            // defines.
            glove_timer.setOnClickListener(v -> helper.pickTimer(txw_glove_timer, 60, 180, device.gloveSettings().timerStepList.get(spr_glove_standard.getSelectedItemPosition())));

            spr_glove_standard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null step for the position is treated as -2, the constant 60-second case.
                    // With step 0, a stored timer other than 60 or 180 is shown as 180; for
                    // example, a stored 120 appears as 180. A positive step keeps the stored timer
                    // and enables the picker.
                    int timeStep = -2;
                    if (null != device.gloveSettings().timerStepList.get(position)) {
                        timeStep = device.gloveSettings().timerStepList.get(position);
                    }
                    if (timeStep == -2) {//TIMER FIXED 60 SECONDS
                        glove_timer.setEnabled(false);
                        txw_glove_timer.setText(formatData.elapsed(60));
                    } else if (timeStep == -1) {//TIMER FIXED 180 SECONDS
                        glove_timer.setEnabled(false);
                        txw_glove_timer.setText(formatData.elapsed(180));
                    } else if (timeStep == 0) {//TIMER SELECTABLE, 60 OR 180 SECONDS
                        glove_timer.setEnabled(true);
                        int timer = (device.gloveSettings().timer == 180 || device.gloveSettings().timer == 60 ? device.gloveSettings().timer : 180);
                        txw_glove_timer.setText(formatData.elapsed(timer));
                    } else {
                        txw_glove_timer.setText(formatData.elapsed(device.gloveSettings().timer));
                        glove_timer.setEnabled(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spr_glove_max_amp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 of the enable/disable list means enabled, which reveals the limit
                    // row.
                    if (position == 0) {
                        uiDialogTestSetup.findViewById(R.id.ui_lyt_glove_max_amps).setVisibility(View.VISIBLE);
                    } else {
                        uiDialogTestSetup.findViewById(R.id.ui_lyt_glove_max_amps).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //SLEEVE MODE
            TextView txw_sleeve_max_amp = uiDialogTestSetup.findViewById(R.id.ui_txw_sleeve_max_amp);
            TextView txw_sleeve_timer   = uiDialogTestSetup.findViewById(R.id.ui_txw_sleeve_timer);
            // The sleeve controls mirror the glove ones but read and write sleeveSettings.
            Spinner  spr_sleeve_standard  = helper.getSpinner(R.id.ui_spr_sleeve_standard, device.getSleeveStandardList(), uiDialogTestSetup );
            Spinner  spr_sleeve_class     = helper.getSpinner(R.id.ui_spr_sleeve_class, device.getSleeveClassList(), uiDialogTestSetup );
            Spinner  spr_sleeve_max_amp   = helper.getSpinner(R.id.ui_spr_sleeve_max_amp, R.array.enable_disable, uiDialogTestSetup );

            ImageButton sleeve_max_amps = uiDialogTestSetup.findViewById(R.id.ui_btn_sleeve_max_amp);
            sleeve_max_amps.setOnClickListener(v -> helper.pickNumber(txw_sleeve_max_amp , R.string.max_leakage, DEVICE_CURRENT_UNIT, DEVICE_MIN_AMPS, DEVICE_MAX_AMP, DEVICE_STEP_AMPS));
            ImageButton sleeve_timer = uiDialogTestSetup.findViewById(R.id.ui_btn_sleeve_timer);
            sleeve_timer.setOnClickListener(v -> helper.pickTimer(txw_sleeve_timer, 60, 180, device.sleeveSettings().timerStepList.get(spr_sleeve_standard.getSelectedItemPosition())));

            // Applies the same timer rules as the glove standard listener, using the sleeve step
            // list and the stored sleeve timer.
            spr_sleeve_standard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int timeStep = -2;
                    if (null != device.sleeveSettings().timerStepList.get(position)) {
                        timeStep = device.sleeveSettings().timerStepList.get(position);
                    }
                    if (timeStep == -2) {//TIMER FIXED 60 SECONDS
                        sleeve_timer.setEnabled(false);
                        txw_sleeve_timer.setText(formatData.elapsed(60));
                    } else if (timeStep == -1) {//TIMER FIXED 180 SECONDS
                        sleeve_timer.setEnabled(false);
                        txw_sleeve_timer.setText(formatData.elapsed(180));
                    } else if (timeStep == 0) {//TIMER SELECTABLE, 60 OR 180 SECONDS
                        sleeve_timer.setEnabled(true);
                        int timer = (device.sleeveSettings().timer == 180 || device.sleeveSettings().timer == 60 ? device.sleeveSettings().timer : 180);
                        txw_sleeve_timer.setText(formatData.elapsed(timer));
                    } else {
                        txw_sleeve_timer.setText(formatData.elapsed(device.sleeveSettings().timer));
                        sleeve_timer.setEnabled(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spr_sleeve_max_amp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        uiDialogTestSetup.findViewById(R.id.ui_lyt_sleeve_max_amps).setVisibility(View.VISIBLE);
                    } else {
                        uiDialogTestSetup.findViewById(R.id.ui_lyt_sleeve_max_amps).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        Button buttonSave = uiDialogTestSetup.findViewById(R.id.buttonSave);
            // Sends the mode and then the parameters of the selected mode only, and marks the
            // device BUSY. The mode write reply (address 7) reads the mode back and the parameter
            // write reply (31 or 33) those parameters; the glove reply (30) sets STANDY_BY or
            // TEST_RUNNING, and after sleeve parameters BUSY ends on the idle status polls.
            buttonSave.setOnClickListener(v -> {
               int menu = spnMode.getSelectedItemPosition();
               if (menu == 1) {
                    Settings sleeve = new Settings();
                    sleeve.standard = spr_sleeve_standard.getSelectedItemPosition();
                    // The sleeve class spinner is zero-based while stored sleeve classes start at
                    // 1, hence the +1 here and the -1 when the spinner is filled. Glove classes
                    // are stored as the spinner position.
                    sleeve.testClass = spr_sleeve_class.getSelectedItemPosition() + 1;
                    // The timer text must hold minutes and seconds separated by a colon: "3:00"
                    // becomes 180 and "1:00" becomes 60.
                    String[] timers = txw_sleeve_timer.getText().toString().split(":");
                    sleeve.timer = (Integer.parseInt(timers[0]) * 60) + Integer.parseInt(timers[1]);
                    // Starts at 0, the value the rest of the code reads as no limit. It stays 0
                    // when the limit is disabled or when the field does not parse as a whole
                    // number after the unit is stripped.
                    sleeve.maxAmp = 0;
                    if (spr_sleeve_max_amp.getSelectedItemPosition() == 0) {
                        try {
                            sleeve.maxAmp = Integer.parseInt(txw_sleeve_max_amp.getText().toString().replace(Protocol.DEVICE_CURRENT_UNIT, "").trim());
                        } catch (Exception ignore) {
                            sleeve.maxAmp = 0;
                        }
                    }
                    //save device data
                    sendMessage(mProtocol.write.mode(menu));
                    sendMessage(mProtocol.write.sleeveParams(sleeve));

               } else {
                   // The glove path stores the class as the spinner position; the timer and limit
                   // are parsed the same way as for sleeves.
                   Settings glove = new Settings();
                   glove.standard = spr_glove_standard.getSelectedItemPosition();
                   glove.testClass = spr_glove_class.getSelectedItemPosition();
                   String[] timers = txw_glove_timer.getText().toString().split(":");
                   glove.timer = (Integer.parseInt(timers[0]) * 60) + Integer.parseInt(timers[1]);
                   glove.maxAmp = 0;
                   if (spr_glove_max_amp.getSelectedItemPosition() == 0) {
                       try {
                           glove.maxAmp = Integer.parseInt(txw_glove_max_amp.getText().toString().replace(Protocol.DEVICE_CURRENT_UNIT, "").trim());
                       } catch (Exception ignore) {
                           glove.maxAmp = 0;
                       }
                   }
                   //save device data
                   sendMessage(mProtocol.write.mode(menu));
                   sendMessage(mProtocol.write.gloveParams(glove));
               }
               // BUSY disables start, stop, setup and the config item until a reply moves the
               // state on.
               device.setState(Device.Changed.BUSY);
               userMessage(R.string.updating, R.drawable.chamfer_small_yellow, true);
               uiDialogTestSetup.dismiss();
            });

            View buttonCancel = uiDialogTestSetup.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(view -> uiDialogTestSetup.dismiss());
            View dlg_close = uiDialogTestSetup.findViewById(R.id.btn_close_dlg);
            dlg_close.setOnClickListener(view -> uiDialogTestSetup.dismiss());
        }

        // Runs on every call, the first one included, so the dialog opens with the stored settings
        // rather than the last unsaved edits. The standard spinner's listener can still rewrite
        // the timer text when its selection is delivered, following the step rules above.
        TextView  txw_glove_max_amp = uiDialogTestSetup.findViewById(R.id.ui_txw_glove_max_amp);
        TextView  txw_glove_timer   = uiDialogTestSetup.findViewById(R.id.ui_txw_glove_timer);
        Spinner   spr_glove_standard  = uiDialogTestSetup.findViewById(R.id.ui_spr_glove_standard);
        Spinner   spr_glove_class     = uiDialogTestSetup.findViewById(R.id.ui_spr_glove_class);
        Spinner   spr_glove_max_amp   = uiDialogTestSetup.findViewById(R.id.ui_spr_glove_max_amp);

        spr_glove_standard.setSelection(device.gloveSettings().standard);
        spr_glove_class.setSelection(device.gloveSettings().testClass);

        txw_glove_timer.setText(device.gloveSettings().timerAsString());

        // A limit of 0 means disabled. The spinner then shows disable and the field is prefilled
        // with the minimum, so enabling it starts from a valid value.
        if (device.gloveSettings().maxAmp > 0) {
            spr_glove_max_amp.setSelection(0);
            txw_glove_max_amp.setText(device.gloveSettings().maxAmpAsString());
        } else {
            spr_glove_max_amp.setSelection(1);
            txw_glove_max_amp.setText(DEVICE_MIN_AMPS + " " + DEVICE_CURRENT_UNIT);
        }

        //MODE SLEEVE
        TextView  txw_sleeve_max_amp = uiDialogTestSetup.findViewById(R.id.ui_txw_sleeve_max_amp);
        TextView  txw_sleeve_timer   = uiDialogTestSetup.findViewById(R.id.ui_txw_sleeve_timer);
        Spinner   spr_sleeve_standard  = uiDialogTestSetup.findViewById(R.id.ui_spr_sleeve_standard);
        Spinner   spr_sleeve_class     = uiDialogTestSetup.findViewById(R.id.ui_spr_sleeve_class);
        Spinner   spr_sleeve_max_amp   = uiDialogTestSetup.findViewById(R.id.ui_spr_sleeve_max_amp);

        spr_sleeve_standard.setSelection(device.sleeveSettings().standard);
        // Stored sleeve classes start at 1 and the spinner at 0.
        spr_sleeve_class.setSelection(device.sleeveSettings().testClass - 1);
        txw_sleeve_timer.setText(device.sleeveSettings().timerAsString());

        if (device.sleeveSettings().maxAmp > 0) {
            spr_sleeve_max_amp.setSelection(0);
            txw_sleeve_max_amp.setText(device.sleeveSettings().maxAmpAsString());
        } else {
            spr_sleeve_max_amp.setSelection(1);
            txw_sleeve_max_amp.setText(DEVICE_MIN_AMPS + " " + DEVICE_CURRENT_UNIT);
        }

        //set menu item to glove or sleeve
        Spinner spn_mode = uiDialogTestSetup.findViewById(R.id.ui_spn_mode);
        // Mode 0 selects glove and 1 selects sleeve; that selection's listener sets which
        // parameter block is visible.
        spn_mode.setSelection(device.getMode());
        //show menu
        uiDialogTestSetup.show();
    } //uiShowDialogTestSetup

    /**
     * Builds the page once. With showing false it only makes sure the views exist, which the time
     * and date pickers, memory erase and the FREE_MEMORY branch rely on. With true it loads the
     * Device values into the spinners and fields and shows the page; processResponse calls it this
     * way when the setup reply arrives.
     */
    private void pageGeneralSetup(boolean showing) {
        if (pageGeneral == null) {
            pageGeneral = new Dialog(activity);
            pageGeneral.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pageGeneral.setCanceledOnTouchOutside(false);
            pageGeneral.setContentView(R.layout.dialog_general_setup);
            if (pageGeneral.getWindow() != null) {
                pageGeneral.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Kept in a field because the FREE_MEMORY branch writes the percentage here even while
            // the page is closed.
            ui_txw_free_memory = pageGeneral.findViewById(R.id.txw_device_memory);
            Spinner spn_auto_conn   = helper.getSpinner(R.id.spn_auto_conn, R.array.enable_disable, pageGeneral );
            Spinner spn_date_format = helper.getSpinner(R.id.spn_date_format, R.array.date_format, pageGeneral );
            Spinner spn_time_format = helper.getSpinner(R.id.spn_time_format, R.array.time_format, pageGeneral );
            Spinner spn_lang        = helper.getSpinner(R.id.spn_lang, R.array.language_options, pageGeneral );
            TextView txw_device_date= pageGeneral.findViewById(R.id.txw_device_date);
            TextView txw_device_time= pageGeneral.findViewById(R.id.txw_device_time);
            pageGeneral.findViewById(R.id.lyt_gauge).setVisibility(View.GONE);
            pageGeneral.findViewById(R.id.btn_memory).setOnClickListener(v -> {
                final Dialog dlg = helper.getDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.erase_memory);
                TextView message = dlg.findViewById(R.id.message);
                message.setText(R.string.erase_memory_confirm);
                dlg.findViewById(R.id.btn_no).setOnClickListener(view3 -> dlg.dismiss());
                dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view3 -> dlg.dismiss());
                // Sends the erase and shows a wait text. The erase reply (-12) requests the memory
                // pointer, its reply (-4) stores the free memory, and the FREE_MEMORY branch
                // replaces the wait text with the percentage.
                dlg.findViewById(R.id.btn_yes).setOnClickListener(view3 -> {
                    sendMessage(mProtocol.write.memoryErase());
                    if (ui_txw_free_memory == null) {
                        pageGeneralSetup(false);
                    }
                    ui_txw_free_memory.setText(activity.getString(R.string.wait));
                    dlg.dismiss();
                });
                dlg.show();
            });
            // Spinner positions map to format codes as 0 to 2, 1 to 1 and anything else to 0. Save
            // uses the same table, and showing the page reverses it, so the preview matches what
            // will be stored.
            spn_date_format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            txw_device_date.setText(formatData.date(2,device.getDate()));
                            break;
                        case 1:
                            txw_device_date.setText(formatData.date(1,device.getDate()));
                            break;
                        default:
                            txw_device_date.setText(formatData.date(0,device.getDate()));
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Position 0 means code 4, the 24-hour format, and anything else means code 3. The
            // choice is also kept in timeFormat so the time picker opens in the same style.
            spn_time_format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        txw_device_time.setText(formatData.time(4, device.getDate()));
                        timeFormat = 4;
                    } else {
                        txw_device_time.setText(formatData.time(3, device.getDate()));
                        timeFormat = 3;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            pageGeneral.findViewById(R.id.btn_date).setOnClickListener(v -> pickDate());
            pageGeneral.findViewById(R.id.btn_time).setOnClickListener(v -> pickTime(timeFormat));

            // Applies the spinners to the Device model and marks it BUSY. It then writes the date,
            // including any picker edits, followed by the setup block, and tells the activity the
            // auto-connect and format choices. The page closes without waiting for replies.
            pageGeneral.findViewById(R.id.btn_save).setOnClickListener(v -> {

                int date, time, language;
                // Position 0 of the enable/disable list turns auto-connect on and 1 turns it off;
                // any other position leaves it unchanged.
                switch (spn_auto_conn.getSelectedItemPosition()) {
                    case 0:
                        device.setAutoConnection(true);
                        break;
                    case 1:
                        device.setAutoConnection(false);
                        break;
                }

                switch (spn_date_format.getSelectedItemPosition()) {
                    case 0:
                        date = 2;
                        break;
                    case 1:
                        date = 1;
                        break;
                    default:
                        date = 0;
                        break;
                }

                switch (spn_time_format.getSelectedItemPosition()) {
                    case 0:
                        time = 4;
                        break;
                    default:
                        time = 3;
                        break;
                }

                // Positions 0 and 1 keep their numbers as language codes; any other position
                // becomes language 2.
                switch (spn_lang.getSelectedItemPosition()) {
                    case 0:
                        language = 0;
                        break;
                    case 1:
                        language = 1;
                        break;
                    default:
                        language = 2;
                        break;
                }

                device.setDateFormat(date);
                device.setTimeFormat(time);
                //set language
                device.setLanguage(language);
                device.setState(Device.Changed.BUSY);
                userMessage(R.string.updating, R.drawable.chamfer_small_yellow, true);
                sendMessage(mProtocol.write.date(device.getDate()));
                sendMessage(mProtocol.write.setup(device));

                ((Main) activity).updateAutoConn(device.getAutoConnection());
                ((Main) activity).updateDateTimeFormat(date, time);
                pageGeneral.dismiss();
            });

            // Cancel and close re-enable the config menu item, which BUSY disables; Save leaves
            // that to the state set by the replies.
            View.OnClickListener clickListener = v -> {
                ui_btn_device_config.setEnabled(true);
                pageGeneral.dismiss();
            };
            pageGeneral.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
            pageGeneral.findViewById(R.id.btn_close_dlg).setOnClickListener(clickListener);
        }
        // Reverses the Save mappings: date code 2 goes to position 0, 1 to 1 and others to 2; time
        // code 4 goes to position 0 and others to 1; languages 0 and 1 map to themselves and
        // others to 2.
        if (showing) {
            //set auto connection
            Spinner spn_auto_conn = pageGeneral.findViewById(R.id.spn_auto_conn);
            if (device.getAutoConnection()) {
                spn_auto_conn.setSelection(0);
            } else {
                spn_auto_conn.setSelection(1);
            }
            //set date format
            Spinner spn_date_format = pageGeneral.findViewById(R.id.spn_date_format);
            switch (device.getDateFormat()) {
                case 1:
                    spn_date_format.setSelection(1);
                    break;
                case 2:
                    spn_date_format.setSelection(0);
                    break;
                default:
                    spn_date_format.setSelection(2);
                    break;
            }
            //set time format
            Spinner spn_time_format = pageGeneral.findViewById(R.id.spn_time_format);
            if (device.getTimeFormat() == 4) {
                spn_time_format.setSelection(0);
            } else {
                spn_time_format.setSelection(1);
            }
            //set language
            Spinner spn_lang = pageGeneral.findViewById(R.id.spn_lang);
            switch (device.getLanguage()) {
                case 0:
                    spn_lang.setSelection(0);
                    break;
                case 1:
                    spn_lang.setSelection(1);
                    break;
                default:
                    spn_lang.setSelection(2);
                    break;
            }
            //set date
            TextView txw_device_date= pageGeneral.findViewById(R.id.txw_device_date);
            TextView txw_device_time= pageGeneral.findViewById(R.id.txw_device_time);
            txw_device_date.setText(formatData.date(device.getDateFormat(), device.getDate()));
            txw_device_time.setText(formatData.time(device.getTimeFormat(), device.getDate()));
            //show menu
            pageGeneral.show();
        }

    } //pageGeneralSetup

    /**
     * The saved-files list is re-read on each call, while the dialog itself is built only once. A
     * tap in single-choice mode opens that record; a long press switches to multiple choice, where
     * export and delete act on all checked rows. Every show resets the buttons, refills the
     * adapter, leaves multiple selection and marks the open record.
     */
    private void pageFiles() {
        mFileDetailsList = database.getSavedFilesList(device.getDateFormat(), device.getTimeFormat());
        if (pageFilesManager == null) {
            pageFilesManager = new Dialog(activity, R.style.MyThemeCompat);
            pageFilesManager.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pageFilesManager.setCanceledOnTouchOutside(false);
            pageFilesManager.setCancelable(false);
            pageFilesManager.setContentView(R.layout.dt70kv_files_manager);

            ListView mListView = pageFilesManager.findViewById(R.id.list_savedfiles);

            TableFilesAdapter tableFilesAdapter = new TableFilesAdapter(activity);
            mListView.setAdapter(tableFilesAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // In multiple-choice mode a tap only toggles a row, and export and delete stay enabled
            // while at least one row is checked. In single-choice mode testData is cleared first,
            // then the tapped record is loaded with this controller as observer and marked as
            // opened, and the dialog closes.
            mListView.setOnItemClickListener((parent, view, position, id) -> {
                boolean activate = false;
                if (mListView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
                    SparseBooleanArray sparseBooleanArray = mListView.getCheckedItemPositions();
                    for (int i = 0; i < sparseBooleanArray.size(); i++) {
                        if (sparseBooleanArray.keyAt(i) >= 0 && sparseBooleanArray.valueAt(i)) {
                            activate = true;
                            break;
                        }
                    }
                    pageFilesManager.findViewById(R.id.bt_export).setEnabled(activate);
                    pageFilesManager.findViewById(R.id.bt_delete).setEnabled(activate);
                    return;
                }
                pageFilesManager.findViewById(R.id.bt_export).setEnabled(false);
                pageFilesManager.findViewById(R.id.bt_delete).setEnabled(false);
                // In single-choice mode the checked position is the tapped row; -1 means nothing
                // is checked, so no record is loaded and testData stays null.
                int pos = mListView.getCheckedItemPosition();
                if (pos > -1) {
                    testData = null;
                    if (mFileDetailsList != null) {
                        testData = database.getResult(getObserver(), mFileDetailsList.get(pos).FILE_NAME, mFileDetailsList.get(pos).GLOVE_SERIAL);
                        testData.setFileSaveOrOpened();
                    }
                }
                pageFilesManager.dismiss();
            });

            // Enters multiple-choice mode with the pressed row checked; open, close and new stay
            // disabled until the selection is left. Returning true consumes the long press, so it
            // is not also delivered as a click.
            mListView.setOnItemLongClickListener((parent, view, position, id) -> {
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mListView.setItemChecked(position, true);
                mListView.setSelection(position);
                //update buttons for multiple selection
                pageFilesManager.findViewById(R.id.bt_delete).setEnabled(true);
                pageFilesManager.findViewById(R.id.bt_export).setEnabled(true);
                pageFilesManager.findViewById(R.id.bt_close).setEnabled(false);
                pageFilesManager.findViewById(R.id.bt_open).setEnabled(false);
                pageFilesManager.findViewById(R.id.bt_new).setEnabled(false);
                tableFilesAdapter.setShowCheckBox(true);
                //no bubble up
                return true;
            });

            pageFilesManager.findViewById(R.id.bt_new).setOnClickListener(v-> dialogGloveSerial(true));

            // One checked record names the file model_gloveSerial_report.pdf, and several name it
            // model_date_report.pdf with today's date. For model "M" and glove serial "G1" that is
            // "M_G1_report.pdf". The button is enabled only while some row is checked, so the list
            // has a first entry to name the file after.
            pageFilesManager.findViewById(R.id.bt_export).setOnClickListener(v -> {
                List<ExportData> exportData = getExportData(mListView.getCheckedItemPositions());
                String docFile;
                if (exportData.size() == 1) {
                    docFile = exportData.get(0).getTestData().getModel() + "_" + exportData.get(0).getTestData().getGloveSerial() + "_report.pdf";
                } else {
                   if (mSimpleDateFormat == null) {
                       mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                   }
                   docFile = exportData.get(0).getTestData().getModel() + "_" + mSimpleDateFormat.format(new Date()) + "_report.pdf";
                }
                // The export options dialog hands back the chosen file name and a sharing flag,
                // which export receives as openReport.
                ReportProviderListener reportProviderListener = (docfile, sharing) -> export(exportData, docfile, sharing);
                mReportPDF.uiShowExportOptionsDialog(docFile, reportProviderListener);
            }); /* bt_export */

            pageFilesManager.findViewById(R.id.bt_manage_reports).setOnClickListener(v -> mReportPDF.uiShowReportsListDialog(pageFilesManager));


            // Deletes the stored table of every checked row; if one of them is the open record,
            // that record is terminated and cleared. The dialog then leaves multiple selection,
            // closes and is shown again through pageFiles, so the list matches the database.
            pageFilesManager.findViewById(R.id.bt_delete).setOnClickListener(v -> {
                final Dialog dlg = helper.getDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.erase_memory);
                TextView message = dlg.findViewById(R.id.message);
                message.setText(R.string.file_delete_all_confirm);
                dlg.findViewById(R.id.btn_no).setOnClickListener(view3 -> dlg.dismiss());
                dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view3 -> dlg.dismiss());
                dlg.findViewById(R.id.btn_yes).setOnClickListener(view4 -> {
                    //confirm delete
                    //retrieve all checked itens
                    SparseBooleanArray sparseBooleanArray = mListView.getCheckedItemPositions();
                    int pos;
                    //delete all selected rows
                    for (int i=0; i<sparseBooleanArray.size();i++) {
                        if (sparseBooleanArray.keyAt(i) >= 0 && sparseBooleanArray.valueAt(i)) {
                            pos = sparseBooleanArray.keyAt(i);
                            if (mFileDetailsList != null) {
                                database.deleteTable(serial, mFileDetailsList.get(pos).FILE_NAME);
                                if ((testData != null) && (testData.getID() == mFileDetailsList.get(pos).FILE_NAME)) {
                                    testData.terminate();
                                    testData = null;
                                }
                            }
                        }
                    }
                    dlg.dismiss();
                    uiCancelMultiSelection(pageFilesManager);
                    pageFilesManager.dismiss();
                    pageFiles(); //reload files
                });
                dlg.show();
            });

            // Closes the open record. Because testData is null afterwards,
            // uiMarkItemListIfFileIsOpen finds no match and leaves close disabled.
            pageFilesManager.findViewById(R.id.bt_close).setOnClickListener(v -> {
                mListView.clearChoices();
                testData.terminate();
                testData = null;
                pageFilesManager.findViewById(R.id.bt_close).setEnabled(false);
                uiMarkItemListIfFileIsOpen(pageFilesManager, mFileDetailsList, testData);
            });

            // Back leaves multiple selection if it is active and otherwise closes the dialog. The
            // explicit dismiss is needed because the dialog is not cancelable, so back would not
            // close it by itself.
            pageFilesManager.setOnKeyListener((dialog1, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (tableFilesAdapter.isCheckBoxVisible()) {
                        uiCancelMultiSelection(pageFilesManager);
                        uiMarkItemListIfFileIsOpen(pageFilesManager, mFileDetailsList, testData);
                    } else {
                        pageFilesManager.dismiss();
                    }
                }
                return false;
            });

            pageFilesManager.findViewById(R.id.bt_cancel).setOnClickListener(v -> pageFilesManager.dismiss());
            //close dialog
            pageFilesManager.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> pageFilesManager.dismiss());
        }
        // Every show starts with these buttons disabled; close is then re-enabled by
        // uiMarkItemListIfFileIsOpen when the open record is listed.
        pageFilesManager.findViewById(R.id.bt_delete).setEnabled(false);
        pageFilesManager.findViewById(R.id.bt_open).setEnabled(false);
        pageFilesManager.findViewById(R.id.bt_close).setEnabled(false);
        pageFilesManager.findViewById(R.id.bt_export).setEnabled(false);

        if (mFileDetailsList != null) {
            ListView mListView = pageFilesManager.findViewById(R.id.list_savedfiles);
            TableFilesAdapter tableFilesAdapter = (TableFilesAdapter) mListView.getAdapter();
            tableFilesAdapter.clear();
            for (int i=0; i<mFileDetailsList.size(); i++) {
                tableFilesAdapter.add(mFileDetailsList.get(i).GLOVE_SERIAL, mFileDetailsList.get(i).TEST_NUMBER, mFileDetailsList.get(i).DATE);
            }
        }
        uiCancelMultiSelection(pageFilesManager);
        uiMarkItemListIfFileIsOpen(pageFilesManager, mFileDetailsList, testData);
        pageFilesManager.show();
    } /* pageFiles */

    /**
     * Reads the file list again from the database, not from mFileDetailsList, and indexes it with
     * the checked positions, so both lists must come back in the same order. Records are loaded
     * with a null observer, so loading them does not drive the screen. Each export entry gets the
     * record's picture and map snapshot files by serial and ID, and charts only when the record
     * has measurements or a test date.
     */
    private List<ExportData> getExportData(SparseBooleanArray  sparseBooleanArray){
        List<ExportData> exportData = new ArrayList<>();
        //get list of files
        List<FileDetails> mFileDetails = database.getSavedFilesList(device.getDateFormat(), device.getTimeFormat());
        if (mFileDetails == null) {
            return exportData;
        }
        for (int i=0; i<sparseBooleanArray.size();i++) {
            if (sparseBooleanArray.keyAt(i) >= 0 && sparseBooleanArray.valueAt(i)) {
                int pos = sparseBooleanArray.keyAt(i);
                //get content of files and save on list export
                TestData testData = database.getResult(null, mFileDetails.get(pos).FILE_NAME, mFileDetails.get(pos).GLOVE_SERIAL);
                //create object data
                ExportData data = new ExportData();
                //test data
                data.setTestData(testData);
                //add picture file
                data.setFilePicture(database.getPictureFile(testData.getSerial(), "" + testData.getID()));
                //add map snapshot
                data.setFileMapSnapshot(database.getMapSnapshotFile(testData.getSerial(), "" + testData.getID()));
                //charts
                if  ((testData.getMeasurement().size() > 0) || (testData.getDate() != null)) {
                    data.setVoltTimeChart(new TimeChartView(activity.getApplicationContext() , activity.getApplicationContext().getString(R.string.md_voltage),"V", testData.getVoltMap(), false));
                    data.setAmpTimeChart(new TimeChartView(activity.getApplicationContext() , activity.getApplicationContext().getString(R.string.md_current),"A", testData.getAmpMap(), false));
                }
                exportData.add(data);
            }
        }
        return exportData;
    } //getExportData

    /**
     * Returns the files dialog to single choice: export and delete off, new on, checkboxes hidden.
     * A null dialog or list is skipped.
     */
    private void uiCancelMultiSelection(Dialog dlg) {
        if (dlg != null) {
            dlg.findViewById(R.id.bt_export).setEnabled(false);
            dlg.findViewById(R.id.bt_delete).setEnabled(false);
            dlg.findViewById(R.id.bt_new).setEnabled(true);
            ListView  mListView = dlg.findViewById(R.id.list_savedfiles);
            if (mListView != null) {
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (mListView.getAdapter() instanceof TableFilesAdapter) {
                    ((TableFilesAdapter) mListView.getAdapter()).setShowCheckBox(false);
                }
            }
        }
    } /* uiCancelMultiSelection */

    /**
     * Checks position -1 first so no real row stays marked. It then marks the row whose file name
     * equals the open record's ID and enables close only when a row matched. Any exception, such
     * as from a null file list, is swallowed and the method stops at that point.
     */
    private void uiMarkItemListIfFileIsOpen(Dialog dlg, List<FileDetails> mFileDetails, TestData testData) {
        try {
            Button button         = dlg.findViewById(R.id.bt_open);
            ListView listView     = dlg.findViewById(R.id.list_savedfiles);
            TableFilesAdapter tableFilesAdapter = (TableFilesAdapter) listView.getAdapter();
            int pos = -1;
            listView.setItemChecked(-1, true);
            for (int i=0; i<mFileDetails.size(); i++) {
                if (testData != null) {
                    if (testData.getID() == mFileDetails.get(i).FILE_NAME) {
                        //mark row
                        button.setEnabled(false);
                        listView.setItemChecked(i, true);
                        pos = i;
                        break;
                    }
                }
            }
            tableFilesAdapter.notifyDataSetChanged();
            dlg.findViewById(R.id.bt_close).setEnabled(pos >= 0);
        } catch (Exception ignore) {
            //ignore
        }

    } /* uiMarkItemListIfFileIsOpen */

    /**
     * An empty list does nothing. The progress dialog is shown first, and generation runs on the
     * Timer's thread 1000 ms later, keeping the PDF work off the main thread; mHandler closes the
     * dialog on message 1 or 2.
     */
    private void export(final List<ExportData> exportData, final String docName, final boolean openReport) {
        if (exportData.size() > 0) {
            if (dlgProgress == null) {
                creatDialogProgress();
            }
            dlgProgress.show();
            if (timer == null) {
                timer  = new Timer();
            }
            if (!exportData.isEmpty()) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        PdfDocument pdfDocument = mReportPDF.generate(exportData, device);
                        mReportPDF.saveAs(docName, pdfDocument, openReport);
                    }
                }, 1000);
            } else {
                dlgProgress.dismiss();
            }
        }
    } //export

    @Override
    public void stateChanged(int state) {
        switch (state) {
            case 1:
                device.setState(Device.Changed.CONNECTING);
                break;
            case 2:
                device.setState(Device.Changed.CONNECTED);
                break;
            case 4:
                device.setState(Device.Changed.NOT_RESPONDING);
                break;
            case 0:
            case 3:
            case 5:
                device.setState(Device.Changed.DISCONNECTED);
                break;
        }
    } //stateChanged

    /**
     * Nothing is done without an open record. The values()[ordinal()] lookup returns the same
     * constant that was passed in.
     */
    private void updateTestData(TestData.Changed what) {
        if (testData == null) {
            return;
        }
        switch (TestData.Changed.values()[what.ordinal()]) {
            // Clears the charts and disables save and the media buttons, so nothing can be
            // attached to a reset record.
            case RESET:
                pagerAdapter.resetCharts();
                ui_btn_save.setEnabled(false);
                ui_btn_voice.setEnabled(false);
                ui_btn_picture.setEnabled(false);
                ui_btn_gps.setEnabled(false);
                ui_btn_map.setEnabled(false);
                break;
            case TEST_NUMBER:
                pagerAdapter.setTestNumber(testData.getTestNumber());
                break;
            case DATE:
                if (testData.getDate() != null) {
                    String date = formatData.dateTime(testData.getDate(), device.getDateFormat(), device.getTimeFormat());
                    pagerAdapter.setTestDate(date);
                }
                break;
            // Sleeve records (mode 1) take their standard name from the sleeve list and others
            // from the glove list, both indexed by the record's standard id; the class text comes
            // from GLOVE_CLASSES.
            case GLOVE_CLASS:
                String standard;
                if (testData.getTestMode() == 1) {//sleeve
                    standard = device.getSleeveStandardList()[testData.getStandardId()];
                } else {
                    standard = device.getGloveStandardList()[testData.getStandardId()];
                }
                pagerAdapter.setGloveClass(device.getMode() , standard, GLOVE_CLASSES[testData.getGloveClass()]);
                break;
            case MEASUREMENT: //add data to charts and table
                pagerAdapter.updateChartsAndTable(testData.getMeasurementLast());
                break;
            case RESULT_PASS_FAIL:
                pagerAdapter.table().setResult(testData.getTestResult());
                break;
            case FILE_READY_TO_SAVE:
                ui_btn_save.setEnabled(true);
                break;
            // Save is turned off and the views are reset. A complete record enables the media
            // buttons, fills the charts and table, and moves to the last page, the table. An
            // incomplete record only shows its glove serial.
            case FILE_SAVED_OR_OPENED:
                ui_btn_save.setEnabled(false); //prevent save again
                pagerAdapter.resetCharts();
                pagerAdapter.mainScreen().resetRT();
                if (testData == null) {
                    return;
                }
                if (!testData.isIncomplete()) {
                    ui_btn_voice.setEnabled(true);
                    ui_btn_picture.setEnabled(true);
                    ui_btn_gps.setEnabled(true);
                    ui_btn_map.setEnabled(true);
                    pagerAdapter.fillChartsAndTable(testData, device);
                    //show table
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1,true);
                } else {
                    ui_btn_voice.setEnabled(false);
                    ui_btn_picture.setEnabled(false);
                    ui_btn_gps.setEnabled(false);
                    ui_btn_map.setEnabled(false);
                    pagerAdapter.setGloveSerial(testData.getGloveSerial());
                }
                break;
        }
    } //updateTestData

    /**
     * Turns Device notifications into control states, main-screen indicators, dialogs and further
     * requests to the device.
     */
    private void updateDevice(Device.Changed what) {
        switch (Device.Changed.values()[what.ordinal()]) {
            // With no record, the confirmation appears at once. A record without a glove serial is
            // replaced by a new incomplete one, and an incomplete record is rebuilt keeping its ID
            // and serial; both cases then ask for confirmation. A complete record goes to
            // dialogReplaceData instead, so a finished test is not replaced without asking.
            case BUTTON_START:
                if (testData != null) {
                    if (testData.getGloveSerial().length() == 0) {
                        //creat new object
                        testData = new TestData(this, model, serial);
                        testData.isIncomplete(true);
                        dialogStartTest();
                    } else if (testData.isIncomplete()) {
                        long id = testData.getID();
                        String glove = testData.getGloveSerial();
                        testData = new TestData(this, model, serial);
                        testData.isIncomplete(true);
                        //restore data
                        testData.setID(id);
                        testData.setGloveSerial(glove);
                        dialogStartTest();
                    } else {
                        dialogReplaceData();
                    }
                } else {
                    dialogStartTest();
                }
                break;

            // Start and setup stay disabled until a later state, such as STANDY_BY or a finished
            // test, enables them again.
            case REQUEST_START:
                ui_btn_start.setEnabled(false); //disable button
                ui_btn_setup.setEnabled(false);
                userMessage(R.string.md_warning_test_start, R.drawable.chamfer_small_yellow, true);
                sendMessage(mProtocol.write.start());
                break;

            case BUTTON_STOP:
                ui_btn_stop.setEnabled(false); //disable button
                sendMessage(mProtocol.write.stop());
                break;

            case BUTTON_SETUP:
                uiShowDialogTestSetup();
                break;
            // When status bit 13 of the first word is set, start, setup and config stay disabled,
            // matching the AUTO_PILOT branch. Stop is enabled but hidden, with start shown in its
            // place.
            case STANDY_BY:
                userMessage(R.string.ready, R.drawable.chamfer_small_green, false);
                if (!device.getStatusOne(13)) {
                    ui_btn_start.setEnabled(true);
                    ui_btn_setup.setEnabled(true);
                    ui_btn_device_config.setEnabled(true);
                }
                ui_btn_stop.setEnabled(true);
                ui_btn_start.setVisibility(View.VISIBLE);
                ui_btn_stop.setVisibility(View.GONE);
                ui_menu_item_about.setEnabled(true);
                break;

            case BUSY:
            case CONNECTING: //device busy or connecting: disable controls
                ui_btn_start.setEnabled(false);
                ui_btn_stop.setEnabled(false);
                ui_btn_setup.setEnabled(false);
                ui_btn_device_config.setEnabled(false);
                break;

            case MEMORY_MAP:
                //update memory map
                Modbus.setRevisionMap(device.getMemoryMap());
                userMessage(R.string.memory_map_was_read, R.drawable.chamfer_small_yellow, true);
                break;

            case HARDWARE:
            case FIRMWARE: //read firmware version
                userMessage(R.string.firmware_was_read, R.drawable.chamfer_small_yellow, true);
                break;

            case VERSION:
                parent.setFirmwareVersion(device.getVersion());
                break;

            // Closes the setup dialogs, resets the controls and the main screen, and swaps in a
            // new Device that keeps only the date and time formats. The observer must be
            // registered on the new Device again, and every other setting stays unknown until it
            // is read after the next connection.
            case DISCONNECTED:
                if ((uiDialogTestSetup != null) && uiDialogTestSetup.isShowing()){
                    uiDialogTestSetup.dismiss();
                }
                if ((pageGeneral != null) && pageGeneral.isShowing()) {
                    pageGeneral.dismiss();
                }
                ui_btn_manage.setEnabled(true);
                ui_btn_manager_control.setEnabled(true);
                ui_btn_start.setEnabled(false);
                ui_btn_stop.setEnabled(false);
                ui_btn_setup.setEnabled(false);
                //reset views
                pagerAdapter.resetMainScreen();
                //hold values even with device disconnect
                int dateformat = device.getDateFormat();
                int timeformat = device.getTimeFormat();
                device = new Device();
                device.addObserver(this);
                //restore values
                device.setDateFormat(dateformat);
                device.setTimeFormat(timeformat);
                break;

            // Starts the read chain. The memory map reply (-9) asks for firmware and hardware. The
            // firmware reply (-16) asks for the mode and glove parameters, plus sleeve parameters
            // from firmware 5 on. The glove parameter reply (30) ends BUSY with STANDY_BY or
            // TEST_RUNNING.
            case CONNECTED:
                ui_btn_manage.setEnabled(true);
                ui_btn_manager_control.setEnabled(true);
                ui_btn_start.setEnabled(true);
                ui_btn_stop.setEnabled(false);
                ui_btn_setup.setEnabled(true);
                ui_btn_device_config.setEnabled(false);
                sendMessage(mProtocol.read.memoryMap());
                device.setState(Device.Changed.BUSY);
                break;

            // When bit 13 is set, this shows a warning, passing bit 4 along, and blocks start,
            // setup and config; when the bit is clear they are enabled again.
            case AUTO_PILOT:
                    if (device.getStatusOne(13)) {
                        helper.warnAboutLock(device.getStatusOne(4));
                        ui_btn_start.setEnabled(false);
                        ui_btn_setup.setEnabled(false);
                        ui_btn_device_config.setEnabled(false);
                    } else {
                        ui_btn_start.setEnabled(true);
                        ui_btn_setup.setEnabled(true);
                        ui_btn_device_config.setEnabled(true);
                    }
                break;

            // Bit 6 of status word two drives the internal-error warning in the same way.
            case INTERNAL_ERROR:
                if (device.getStatusTwo(6)) {
                    helper.warnInternalError();
                    ui_btn_start.setEnabled(false);
                    ui_btn_setup.setEnabled(false);
                    ui_btn_device_config.setEnabled(false);
                } else {
                    ui_btn_start.setEnabled(true);
                    ui_btn_setup.setEnabled(true);
                    ui_btn_device_config.setEnabled(true);
                }
                break;

            case EMERGENCY_STOP:
                pagerAdapter.mainScreen().isEmergencyStop(device.getStatusOne(3));
                break;

            case GENERATION_LOCK:
                pagerAdapter.mainScreen().isGenerationLock(device.getStatusOne(2));
                break;

            // The spark and overcurrent indicators show only once a test number above 0 is known;
            // otherwise they are cleared.
            case SPARK_DETECTED:
                if (device.getTestNumber() > 0) {
                    pagerAdapter.mainScreen().isSpark(device.getStatusOne(4));
                } else {
                    pagerAdapter.mainScreen().isSpark(false);
                }
                break;

            case OVERCURRENT:
                if (device.getTestNumber() > 0) {
                    pagerAdapter.mainScreen().isOvercurrent(device.getStatusOne(5));
                } else {
                    pagerAdapter.mainScreen().isOvercurrent(false);
                }
                break;

            case INTERNAL_PROTECTION:
                pagerAdapter.mainScreen().isInternalProtection(device.getStatusOne(9));
                break;
            // Each result branch sets its own indicator, and only when the test number is above 0.
            // It clears the other three, so at most one result shows, and it passes the device
            // result to the open record.
            case RESULT_PASS:
                if (device.getTestNumber() > 0) {
                    if (testData != null){
                        testData.setTestResult(device.getTestResult());
                    }
                    pagerAdapter.mainScreen().isResultPass(true);
                } else {
                    pagerAdapter.mainScreen().isResultPass(false);
                }
                pagerAdapter.mainScreen().isResultFail(false);
                pagerAdapter.mainScreen().isResultAborted(false);
                pagerAdapter.mainScreen().isResultInvalid(false);
                break;
            case RESULT_FAIL:
                if (device.getTestNumber() > 0) {
                    if (testData != null){
                        testData.setTestResult(device.getTestResult());
                    }
                    pagerAdapter.mainScreen().isResultFail(true);
                } else {
                    pagerAdapter.mainScreen().isResultFail(false);
                }
                pagerAdapter.mainScreen().isResultPass(false);
                pagerAdapter.mainScreen().isResultAborted(false);
                pagerAdapter.mainScreen().isResultInvalid(false);
                break;
            case RESULT_ABORTED:
                if (device.getTestNumber() > 0) {
                    if (testData != null){
                        testData.setTestResult(device.getTestResult());
                    }
                    pagerAdapter.mainScreen().isResultAborted(true);
                } else {
                    pagerAdapter.mainScreen().isResultAborted(false);
                }
                pagerAdapter.mainScreen().isResultPass(false);
                pagerAdapter.mainScreen().isResultFail(false);
                pagerAdapter.mainScreen().isResultInvalid(false);
                break;
            case INVALID_TEST:
                if (device.getTestNumber() > 0) {
                    if (testData != null){
                        testData.setTestResult(device.getTestResult());
                    }
                    pagerAdapter.mainScreen().isResultInvalid(true);
                } else {
                    pagerAdapter.mainScreen().isResultInvalid(false);
                }
                pagerAdapter.mainScreen().isResultPass(false);
                pagerAdapter.mainScreen().isResultFail(false);
                pagerAdapter.mainScreen().isResultAborted(false);
                break;
            case RESULT_CLEAR:
                pagerAdapter.mainScreen().isResultPass(false);
                pagerAdapter.mainScreen().isResultFail(false);
                pagerAdapter.mainScreen().isResultAborted(false);
                pagerAdapter.mainScreen().isResultInvalid(false);
                break;

            case MODE:
                String mode;
                if (device.getMode() == 1) {
                    mode = activity.getString(R.string.sleeve);
                } else {
                    mode = activity.getString(R.string.glove);
                }
                pagerAdapter.mainScreen().setMode(mode);
                break;
            // Parameter replies change the main screen only when they belong to the active mode:
            // glove at 0, sleeve at 1.
            case GLOVE_PARAMS:
                if (device.getMode() == 0) {
                    pagerAdapter.mainScreen().setStandard(device.gloveSettings().standardAsString());
                    pagerAdapter.mainScreen().setGloveClass(device.gloveSettings().testClass);
                    pagerAdapter.mainScreen().setMaxVoltage(device.gloveSettings().voltsTestClassAsString());
                    pagerAdapter.mainScreen().setTestDuration(device.gloveSettings().timerAsString());
                    pagerAdapter.mainScreen().setMaxAmp((device.gloveSettings().maxAmp > 0 ? device.gloveSettings().maxAmpAsString() : "- - -"));
                }
                break;
            case SLEEVE_PARAMS:
                if (device.getMode() == 1) {
                    pagerAdapter.mainScreen().setStandard(device.sleeveSettings().standardAsString());
                    pagerAdapter.mainScreen().setGloveClass(device.sleeveSettings().testClass);
                    pagerAdapter.mainScreen().setMaxVoltage(device.sleeveSettings().voltsTestClassAsString());
                    pagerAdapter.mainScreen().setTestDuration(device.sleeveSettings().timerAsString());
                    pagerAdapter.mainScreen().setMaxAmp((device.sleeveSettings().maxAmp > 0 ? device.sleeveSettings().maxAmpAsString() : "- - -"));
                }
                break;
            // These single-value branches read the glove settings in both modes.
            case STANDARD:
                pagerAdapter.mainScreen().setStandard(device.gloveSettings().standardAsString());
                pagerAdapter.mainScreen().setMaxVoltage(formatData.volts(device.gloveSettings().voltsTestClass()));
                break;
            case GLOVE_CLASS:
                pagerAdapter.mainScreen().setGloveClass(device.gloveSettings().testClass);
                pagerAdapter.mainScreen().setMaxVoltage(formatData.volts(device.gloveSettings().voltsTestClass()));
                break;
            case TEST_DURATION:
                pagerAdapter.mainScreen().setTestDuration(formatData.elapsed(device.gloveSettings().timer));
                break;
            case MAX_AMP:
                if (device.gloveSettings().maxAmp > 0) {
                    pagerAdapter.mainScreen().setMaxAmp(formatData.amps(device.gloveSettings().maxAmp));
                } else {
                    pagerAdapter.mainScreen().setMaxAmp(" - - - ");
                }
                break;
            // Writes the config-changed reset; its reply (9) rereads the mode and parameters.
            case CONFIG_CHANGED:
                userMessage(R.string.md_configurations_changed, R.drawable.chamfer_small_yellow, true);
                sendMessage(mProtocol.write.resetConfigChanged());
                device.setState(Device.Changed.BUSY);
                break;
            // Builds the general page hidden if needed, so the field exists; a free memory of 37
            // is shown as "37 %".
            case FREE_MEMORY:
                if (ui_txw_free_memory == null) {
                    pageGeneralSetup(false);
                }
                String memory = device.getFreeMemory() + " %";
                ui_txw_free_memory.setText(memory);
                break;

            // With status bit 13 set, any open record is terminated and cleared, so the
            // RT_TEST_NUMBER branch creates a new one for this run.
            case TEST_STARTING:
                ui_btn_start.setVisibility(View.GONE);
                ui_btn_stop.setVisibility(View.VISIBLE);
                ui_btn_stop.setEnabled(true);
                ui_btn_setup.setEnabled(false);
                ui_btn_manage.setEnabled(false);
                ui_btn_manager_control.setEnabled(false);
                ui_btn_device_config.setEnabled(false);
                if (device.getStatusOne(13)) {
                    if (testData != null){
                        testData.terminate(); //destroy object
                        testData = null;
                    }
                }
                if (testData != null) {
                    pagerAdapter.setGloveSerial(testData.getGloveSerial());
                }
                userMessage(R.string.md_warning_test_start, R.drawable.chamfer_small_yellow, true);
                break;

            // Handles the record the same way as TEST_STARTING, and also disables the about item
            // while the test runs.
            case TEST_RUNNING:
                ui_btn_start.setVisibility(View.GONE);
                ui_btn_stop.setVisibility(View.VISIBLE);
                ui_btn_stop.setEnabled(true);
                ui_btn_setup.setEnabled(false);
                ui_btn_manage.setEnabled(false);
                ui_btn_manager_control.setEnabled(false);
                ui_btn_device_config.setEnabled(false);
                ui_menu_item_about.setEnabled(false);
                if (device.getStatusOne(13)) {
                    if (testData != null){
                        testData.terminate(); //destroy object
                        testData = null;
                    }
                }
                if (testData != null) {
                    pagerAdapter.setGloveSerial(testData.getGloveSerial());
                }
                userMessage(R.string.md_test_running, R.drawable.chamfer_small_red, true);
                break;
            // The record receives the device result and becomes ready to save. The result dialog
            // opens with its buttons disabled, and a discharge voltage read is queued; its reply
            // (17) repeats the read until the voltage is 100 V or less and then enables the
            // buttons.
            case TEST_FINISHED:
                ui_btn_start.setVisibility(View.VISIBLE);
                ui_btn_stop.setVisibility(View.GONE);
                if (!device.getStatusOne(13)) {
                    ui_btn_start.setEnabled(true);
                    ui_btn_setup.setEnabled(true);
                    ui_btn_device_config.setEnabled(true);
                }
                ui_menu_item_about.setEnabled(true);
                ui_btn_save.setEnabled(true);
                ui_btn_manage.setEnabled(true);
                ui_btn_manager_control.setEnabled(true);
                pagerAdapter.mainScreen().rampHide(); //hide ramp
                if (testData != null) {
                    testData.setTestResult(device.getTestResult()); //always pass test result forward
                    testData.setFileReadyToSave(); //set to ready to save
                }
                userMessage(R.string.finished, R.drawable.chamfer_small_green, false);
                // Posted on the main-looper handler, so the first discharge read goes out 4000 ms
                // after this notification.
                handler.postDelayed(() -> sendMessage(mProtocol.read.voltageDischarge()), 4000);
                dialogTestFinished(false);
                break;
            // A cancelled run opens the dialog with its buttons already enabled and reads no
            // discharge voltage; setup and config come back regardless of bit 13.
            case TEST_CANCELLED:
                ui_btn_start.setVisibility(View.VISIBLE);
                ui_btn_stop.setVisibility(View.GONE);
                if (!device.getStatusOne(13)) {
                    ui_btn_start.setEnabled(true);
                }
                ui_btn_setup.setEnabled(true);
                ui_btn_manage.setEnabled(true);
                ui_btn_manager_control.setEnabled(true);
                ui_btn_device_config.setEnabled(true);
                ui_menu_item_about.setEnabled(true);
                pagerAdapter.mainScreen().rampHide(); //hide ramp
                if (testData != null) {
                    testData.setFileReadyToSave();  //set to ready for save
                }
                userMessage(R.string.test_cancelled, R.drawable.chamfer_small_yellow, false);
                dialogTestFinished(true);
                break;
            case RAMP_UP:
                pagerAdapter.mainScreen().rampUp();
                break;
            case RAMP_FIX:
                pagerAdapter.mainScreen().rampFix();
                break;
            case RAMP_DOWN:
                pagerAdapter.mainScreen().rampDown();
                break;
            case RAMP_FINISHED:
                pagerAdapter.mainScreen().rampHide();
                break;
            // Creates a record if none is open, then copies the device's map, hardware, firmware,
            // test number, mode, standard and class into it.
            case RT_TEST_NUMBER: //real time
                pagerAdapter.mainScreen().setTestNumber(device.getTestNumber());
                if (testData == null) {
                    testData = new TestData(this, model, serial);
                }
                testData.setMemoryMap(device.getMemoryMap());
                testData.setHardware(device.getHardware());
                testData.setFirmware(device.getFirmware());
                testData.setTestNumber(device.getTestNumber());
                testData.setTestMode(device.getMode());
                testData.setStandardId(device.rtStandard());
                testData.setGloveClass(device.rtTestClass());
                break;
            // These branches use testData without a null check and depend on RT_TEST_NUMBER having
            // created it first.
            case RT_DATE: //real time
                testData.setDate(device.getTestDate());
                break;
            case RT_MEASUREMENT: //real time
                pagerAdapter.mainScreen().setMeasurement(device.getMeasurement(), device.rtTimer());
                testData.addMeasument(device.getMeasurement());
                break;
        }
    } //updateDevice

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof Device) {
            if (arg instanceof Device.Changed) {
                updateDevice((Device.Changed)arg);
            }
        } else if (o instanceof TestData) {
            if (arg instanceof TestData.Changed) {
                updateTestData((TestData.Changed)arg);
            }
        }
    } //update

    /**
     * Built once and reused. The result line is chosen in this order: status bit 8 means invalid;
     * bits 6 and 7 mean pass; 7 without 6 means fail; 6 without 7 means aborted; otherwise dashes.
     * A reason line follows for bit 4 (spark), or else for bit 5 (overcurrent). With aborted true
     * the text is replaced by the aborted line alone and the buttons are enabled; otherwise they
     * stay disabled until the discharge reply.
     */
    private void dialogTestFinished(boolean aborted) {
        String text;
        if (dialogFinished == null) {
            dialogFinished = new Dialog(activity);
            dialogFinished.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFinished.setCanceledOnTouchOutside(false);
            dialogFinished.setCancelable(false);
            dialogFinished.setContentView(R.layout.dialog_message_yes_no_white);
            if (dialogFinished.getWindow() != null) {
                dialogFinished.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            TextView  title    = dialogFinished.findViewById(R.id.dlg_title);
            title.setText(R.string.md_test_finished);
            ImageView icon     = dialogFinished.findViewById(R.id.dlg_icon);
            icon.setImageResource(R.drawable.ic_warning);
            dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            dialogFinished.findViewById(R.id.btn_no).setOnClickListener(view -> dialogFinished.dismiss());
            // Yes saves the record, asking for a glove serial first if the record has none.
            dialogFinished.findViewById(R.id.btn_yes).setOnClickListener(view -> {
                saveResult();
                dialogFinished.dismiss();
            });
            dialogFinished.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        }
        //set message
        if (device.getStatusOne(8)) {
            text = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.invalid_test).toUpperCase();
            setDialogBackground(dialogFinished, R.drawable.bg_dlg_overlay_all_corners_yellow, R.color.black);

        } else if (device.getStatusOne(6) && device.getStatusOne(7)) {
            text = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.pass);
            setDialogBackground(dialogFinished, R.drawable.bg_dlg_overlay_all_corners_green, R.color.white);

        } else if (!device.getStatusOne(6) && device.getStatusOne(7)) {
            text = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.fail);
            setDialogBackground(dialogFinished, R.drawable.bg_dlg_overlay_all_corners_red, R.color.white);

        } else if (device.getStatusOne(6)){
            text = activity.getString(R.string.result).toUpperCase() + " : " +activity.getString(R.string.aborted);
            setDialogBackground(dialogFinished, R.drawable.bg_dlg_overlay_all_corners_yellow, R.color.black);

        } else {
            text = activity.getString(R.string.result).toUpperCase() + " : "  + " - - - ";
            setDialogBackground(dialogFinished, R.drawable.bg_dlg_overlay_all_corners_white, R.color.black);
        }
        if (device.getStatusOne(4)) {
            text += "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.spark_detection).toUpperCase();
        } else if (device.getStatusOne(5)) {
            text += "\r\n" +activity.getString(R.string.reason).toUpperCase() + " : " +  activity.getString(R.string.overcurrent).toUpperCase();
        }
        if (aborted) {
            text = activity.getString(R.string.result).toUpperCase() + " : " +activity.getString(R.string.aborted);
            ((TextView)dialogFinished.findViewById(R.id.observation)).setText("");
            dialogFinished.findViewById(R.id.btn_yes).setEnabled(true);
            dialogFinished.findViewById(R.id.btn_no).setEnabled(true);
        } else {
            ((TextView)dialogFinished.findViewById(R.id.observation)).setText(activity.getString(R.string.wait));
            dialogFinished.findViewById(R.id.btn_yes).setEnabled(false);
            dialogFinished.findViewById(R.id.btn_no).setEnabled(false);
        }
        ((TextView)dialogFinished.findViewById(R.id.message)).setText(text);
        dialogFinished.show();
    } //dialogTestFinished

    /**
     * Sets the background and one text color for the title, message and observation, and tints the
     * icon. A white background gets the plain wait image and the others get the inverted one. An
     * exception leaves the styling partly applied.
     */
    private void setDialogBackground(Dialog dialog, int background, int color) {
        try {
            dialog.findViewById(R.id.ui_lyt_background).setBackground(ResourcesCompat.getDrawable(activity.getResources(), background, null));
            ((TextView)dialog.findViewById(R.id.dlg_title)).setTextColor(ResourcesCompat.getColor(activity.getResources(), color, null));
            ((TextView)dialog.findViewById(R.id.message)).setTextColor(ResourcesCompat.getColor(activity.getResources(), color, null));
            ((TextView)dialog.findViewById(R.id.observation)).setTextColor(ResourcesCompat.getColor(activity.getResources(), color, null));
            ImageViewCompat.setImageTintList(dialogFinished.findViewById(R.id.dlg_icon) , ColorStateList.valueOf(ResourcesCompat.getColor(activity.getResources(), color, null)));
            if (background == R.drawable.bg_dlg_overlay_all_corners_white) {
                ((ImageView)dialog.findViewById(R.id.ui_iv_warning)).setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_wait_square, null));
            } else {
                ((ImageView)dialog.findViewById(R.id.ui_iv_warning)).setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_wait_square_inverted, null));
            }
        } catch (Exception ignore) {
            //ignore
        }
    } //setDialogBackground

    @Override
    public void processResponse(int addr, String response) {
        switch (addr) {
            case -18: //hardware
                device.setHardware(mProtocol.parse.hardware(response));
                break;
            case -16: //firmware
                //convert firmware
                device.setFirmware(mProtocol.parse.firmware(response));

                sendMessage(mProtocol.read.mode());
                sendMessage(mProtocol.read.gloveParams());
                // Sleeve parameters are read only from firmware 5 on.
                if (device.getFirmware() >= 5) {
                    sendMessage(mProtocol.read.sleeveParams());
                }
                break;

            // Bit 1 of status word one marks a running test: the test number is read while it is
            // still unknown (below 0), and status(12) is requested. Replies of 48 characters or
            // more also carry a measurement. The test date comes from the first such reply only,
            // since it is set only while still null.
            case 1: //status
                device.setStatusOne(mProtocol.parse.statusOne(response));
                device.setStatusTwo(mProtocol.parse.statusTwo(response));
                if (device.getStatusOne(1)) {
                    if (device.getTestNumber() < 0) {
                        //read test number
                        sendMessage(mProtocol.read.testNumber());
                    }
                    sendMessage(mProtocol.read.status(12));
                }
                if (response.length() >= 48) {
                    if (device.getTestDate() == null) {
                        Date date = mProtocol.parse.statusMeasurementDate(response);
                        device.setTestDate(date);
                    }
                    Measurement measurement = mProtocol.parse.statusMeasurement(response);
                    device.setMeasurement(measurement);
                }
                break;

            // The setup reply fills the Device model and shows the general page.
            case 4: //setup
                mProtocol.parse.setup(device, response);
                pageGeneralSetup(true);
                break;

            case -1: //date
                device.setDate(mProtocol.parse.date(response));
                break;

            case -4: //memory pointer
                device.setFreeMemory(mProtocol.parse.memoryFree(response));
                break;

            case -9: //memory map
                device.setMemoryMap(mProtocol.parse.memoryMap(response));
                //send request to read firmware version
                sendMessage((mProtocol.read.firmware()));
                sendMessage(mProtocol.read.hardware());
                break;

            // After an erase, the free memory is read again so the general page can show it.
            case -12: //memory erased
                sendMessage(mProtocol.read.memoryPointer());
                break;

            case 6: //read mode
                //setup glove and sleeve modes
                device.setMode(mProtocol.parse.mode(response));
                break;

            case 7:
                sendMessage(mProtocol.read.mode());
                break;

            // Reply to the config-changed reset; sleeve parameters are reread only when the device
            // has sleeves.
            case 9: //config changed reset
                sendMessage(mProtocol.read.mode());
                if (device.hasSleeve()) {
                    sendMessage(mProtocol.read.sleeveParams());
                }
                sendMessage(mProtocol.read.gloveParams()); //glove params same time for both

                break;

            case 18: //read standard
                device.gloveSettings().standard = mProtocol.parse.standard(response);
                break;

            case 19: //write standard
                sendMessage(mProtocol.read.gloveStandard());
                break;

            case 13: //read glove class
                device.gloveSettings().testClass = mProtocol.parse.gloveClass(response);
                break;

            case 14: //write glove class
                sendMessage(mProtocol.read.gloveClass());
                break;

            case 20: //read glove test duration
                device.gloveSettings().timer = mProtocol.parse.gloveTestDuration(response);
                break;

            case 21: //write glove test duration
                sendMessage(mProtocol.read.gloveTestDuration());
                break;

            // The max-amp reply also ends BUSY: bit 1 set gives TEST_RUNNING, otherwise STANDY_BY.
            case 15: //read glove max amp
                device.gloveSettings().maxAmp = mProtocol.parse.maxAmp(response);
                if (device.getStatusOne(1)) {
                    device.setState(Device.Changed.TEST_RUNNING);
                } else {
                    device.setState(Device.Changed.STANDY_BY);
                }
                break;

            case 16: //write glove max amp
                sendMessage(mProtocol.read.gloveMaxAmp());
                break;

            // Builds a new Settings from the parsed address map and replaces the glove settings as
            // a whole, then ends BUSY according to status bit 1.
            case 30: //read glove params
                //different, because the controller can use in sleeve or glove
                Map<Integer, Integer> map = mProtocol.parse.gloveParams(response);
                Settings settings = new Settings();
                settings.standard   = map.get(Protocol.ADDR_GLOVE_STANDARD);
                settings.testClass  = map.get(Protocol.ADDR_GLOVE_CLASS);
                settings.maxAmp     = map.get(Protocol.ADDR_GLOVE_MAX_AMPS);
                settings.timer      = map.get(Protocol.ADDR_GLOVE_TEST_TIME);
                device.gloveSettings(settings);
                device.setState(device.getStatusOne(1) ? Device.Changed.TEST_RUNNING : Device.Changed.STANDY_BY);
                break;

            case 31: //write glove params
                sendMessage(mProtocol.read.gloveParams());
                break;

            // Replaces the sleeve settings as a whole; unlike the glove reply, it does not change
            // the state.
            case 32: //read sleeve params
                //different, because the controller can use in sleeve or glove
                Map<Integer, Integer> params = mProtocol.parse.sleeveParams(response);
                Settings sleeve = new Settings();
                sleeve.standard   = params.get(Protocol.ADDR_SLEEVE_STANDARD);
                sleeve.testClass  = params.get(Protocol.ADDR_SLEEVE_CLASS);
                sleeve.maxAmp     = params.get(Protocol.ADDR_SLEEVE_MAX_AMPS);
                sleeve.timer      = params.get(Protocol.ADDR_SLEEVE_TEST_TIME);
                device.sleeveSettings(sleeve);
                break;

            case 33: //write sleeve params
                sendMessage(mProtocol.read.sleeveParams());
                break;

            case 8: //read test number
                device.setTestNumber(mProtocol.parse.testNumber(response));
                break;

            // Above 100 V the read is repeated at once. The observation shows the voltage, and the
            // warning icon switches between visible and invisible on each reply, so it blinks. At
            // 100 V or less the text reads "< 100 V", the icon hides, the buttons are enabled and
            // the progress resets. Example: 2500 asks again; 80 ends the loop.
            case 17: //voltage discharge
                double vdc = mProtocol.parse.voltageDischarge(response);
                if (vdc > 100) {
                    //read again until discharged
                    sendMessage(mProtocol.read.voltageDischarge());
                    if (dialogFinished != null) {
                        String discharge = activity.getString(R.string.potential).toUpperCase() + ": " + formatData.volts(vdc);
                        ((TextView)dialogFinished.findViewById(R.id.observation)).setText(discharge);
                        if (dialogFinished.findViewById(R.id.ui_iv_warning).getVisibility() != View.VISIBLE) {
                            dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.VISIBLE);
                        } else {
                            dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (dialogFinished != null) {
                        String discharge = activity.getString(R.string.potential).toUpperCase() + ": " + "< 100 V";
                        ((TextView)dialogFinished.findViewById(R.id.observation)).setText(discharge);
                        dialogFinished.findViewById(R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
                        ((TextView)dialogFinished.findViewById(R.id.dlg_title)).setText(R.string.md_test_finished);
                        dialogFinished.findViewById(R.id.btn_yes).setEnabled(true);
                        dialogFinished.findViewById(R.id.btn_no).setEnabled(true);
                        pagerAdapter.mainScreen().setProgress(0);
                    }
                }
                break;
        }
    } //processResponse

    /**
     * Hands this controller to database.getResult as the Observer of the loaded record.
     */
    private Observer getObserver() {
        return this;
    }


    /**
     * Holds the controller through a WeakReference, so queued messages do not keep it alive.
     * Message 0 carries status text for the progress dialog; 1 and 2 close it.
     */
    public static class mHandler extends Handler {
        private final WeakReference<Controller> mClass;

        public mHandler(Looper looper, Controller controller ) {
            super(looper);
            mClass = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(android.os.Message message) {
            Controller controller = mClass.get();
            switch (message.what) {
                case 0:
                    controller.updateProgressBar((String)message.obj);
                    break;
                case 1:
                case 2:
                    controller.dlgProgress.dismiss();
                    break;
            }
        } //handleMessage
    } //mHandler

}
