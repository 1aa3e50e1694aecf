/*
 * Runs the phone-side screen for a test device reached over Modbus. User actions build request
 * messages through Protocol and pass them to the hosting Main activity's queue. Device replies
 * come back through processResponse, keyed by a command number, and update the shared Device
 * model, the gauge fragment and the results table. A repeated status reply drives the test life
 * cycle: the first running status starts a fresh TestData and shows the current-step controls, and
 * the first non-running status after a run ends it, optionally reading memory blocks to store the
 * last measurement through Database. Measurements are grouped under an open object
 * (currentObject), which the file-manager dialogs create, open, rename, delete and export as a PDF
 * report, and table and mainFragment exist only after createSwipe has run.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.Dialogs;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.InputFilterMinMax;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.Protocol;
import com.soldarix.modbus.MPK257.TestData;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements the GPS and picture callbacks so the GPS helper and the Picture instance report their
 * results back here. The static fields are shared by every instance of this class, so a newly
 * built controller sees the firmware and hardware revisions already read by an earlier one.
 */
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Picture.PictureInterface {

    //DATA
    static int firmware;
    /**
     * Hardware revision from response -18; firmware comes from response -16. hasAutoMode and
     * hasPrintQueue use both values to choose which dialog rows, reads and counters are offered.
     */
    static int hardware;
    static int minFirmwareVersion = 2;
    /**
     * Set by the constructor; used for the per-model preferences file name and inside the
     * not-responding message that processResponse compares against to clear it.
     */
    public static String model;
    public static String serial;
    /**
     * Pads minutes and seconds to two digits, so 5 becomes "05" and a timer value is written back
     * as "05:07".
     */
    private final java.text.DecimalFormat format02 = new java.text.DecimalFormat("00");
    /**
     * Database row of the test being stored; -1 means none yet. saveInDatabase creates the row on
     * the first measurement and reuses it afterwards, and it is reset to -1 when a test ends
     * without auto-save, when an auto-saved block arrives after the end, or when a different
     * object is opened.
     */
    private int currentTestDataID = -1;
    /**
     * Pending change to the current control, summed by the six step buttons between status
     * replies. The next running status adds it to the device's control value, writes the sum and
     * sets this back to 0.
     */
    private int PWM = 0;
    /**
     * Print entries counted in this run; raised on response 12 up to Protocol.MAX_PRINT_QUEUE and
     * reset to 0 when a new run is detected.
     */
    private int mPrintQueueSize = 0;
    /**
     * Built in setMenuItemOptions: anim shrinks the toolbar height to 0, anim2 shrinks the
     * current-step row to 0, so reversing anim2 expands that row.
     */
    private ValueAnimator anim, anim2;
    /**
     * Temperature-range labels held as a field so the unity spinner listener can overwrite entries
     * in place and then tell the same adapter to redraw.
     */
    private String[] opt;
    /**
     * Last status text shown through userMessage; response 1 compares it with the not-responding
     * text to know when to replace it.
     */
    private String currentMessage = "";
    /**
     * Object that new measurements are stored under; null means none is open, which disables the
     * GPS, picture, map and voice buttons and hides the table.
     */
    private Database.ObjectData currentObject = null;
    //***********************************************************************
    //UI
    private Menu menu;
    /**
     * Menu item id of the options entry, looked up lazily into optionsButton the first time a
     * configuration read starts.
     */
    private int optionsID;
    private ViewPager viewPager;
    /**
     * The general-setup, progress and finished dialogs are built once and reused; other dialogs
     * are created fresh on each call.
     */
    private Dialog ui_dlg_general_setup, dlgProgress, dlgFinished;
    private ImageButton btSetup, btPrinter, btSave, btFilter;
    private ImageButton btCurrentSmallA, btCurrentSmallB, btCurrentMediumA, btCurrentMediumB, btCurrentLargeA, btCurrentLargeB;
    private ImageButton buttonGPS, buttonMap, buttonPicture, buttonVoice;
    private Button btStart, btStop;
    private MenuItem optionsButton, aboutButton;
    private LinearLayout linePwmControls, toolBar;
    private MainFragment mainFragment;
    private TableFragment table;
    //***********************************************************************
    //OBJECTS
    private final mHandler handler;
    /**
     * Generates the PDF on a worker thread and reports through its own mHandler, which updates or
     * dismisses dlgProgress.
     */
    private final ReportPDF report;
    /**
     * Builds read and write request messages and parses reply texts into the device model and
     * measurements.
     */
    private final Protocol modbus = new Protocol();
    /**
     * Single shared copy of the device's setup and status. Parsed replies fill it and the setup
     * dialogs edit it before writing it back, so every screen reads the same values.
     */
    private final Device device = new Device();
    private final Audio audio;
    private final Database database;
    private final Picture picture;
    private final Dialogs dlgs;
    private final GPS mGPS;
    private final GoogleMaps map;
    /**
     * Editor of the per-model preferences; each change of save options is committed at once.
     */
    private final SharedPreferences.Editor editors;
    //***********************************************************************
    private FragmentActivity fragmentActivity;
    /**
     * Holds test number and date of the current run from extended status replies; replaced with a
     * fresh instance when a new run is detected so each run starts empty.
     */
    private TestData testData;
    /**
     * testRunning follows the status replies; showOverlay asks response 8 to open the test setup;
     * isSaving stops status replies from overwriting the saving message until response -14
     * arrives.
     */
    private boolean testRunning = false, showOverlay = false, isSaving = false;
    private CommonUI mCommonUI;
    /**
     * showSaveDialog and saveInSameObject come from preferences; warnedLock limits the lock dialog
     * to once per locked period; configChanged makes the next setup reply show ready;
     * waitingAutoSave makes response -4 read memory instead of opening the setup dialog.
     */
    private boolean showSaveDialog, saveInSameObject, warnedLock = false, configChanged = false, waitingAutoSave = false;
    /**
     * Guards the one-time resend of the last current control in test mode 2; cleared again on
     * response 10.
     */
    private boolean bAlreadySent = false;
    //***********************************************************************

    public Controller(FragmentActivity fragmentActivity, CommonUI ui, String model, String serial) {
        // The activity is kept for views, resources, dialogs and for casting to Main, which owns
        // the message queue and permission requests.
        this.fragmentActivity = fragmentActivity;
        this.dlgs = new Dialogs(fragmentActivity, null);
        this.mCommonUI = ui;
        this.picture = Picture.getInstance();
        this.picture.initialize(fragmentActivity, this);
        this.mGPS = new GPS(this, fragmentActivity);
        this.audio = new Audio(fragmentActivity);
        this.map = new GoogleMaps(fragmentActivity);
        // The handler exists before the first post below, and the refresh task needs table and
        // buttons set up by createSwipe and setToolBarId before it first runs 500 ms later.
        this.handler = new mHandler(Looper.getMainLooper(), this);
        // The task reposts itself every 500 ms so the object-dependent buttons follow
        // currentObject; it stops only when onClose removes the handler's callbacks.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                com.soldarix.bluelogg.devices.MPK257.Controller.this.stateMachineUI();
                handler.postDelayed(this, 500);
            }
        }, 500);
        Controller.model = model;
        Controller.serial = serial;
        // The preferences file name includes the model, so each model keeps its own save choices;
        // both flags default to true when nothing has been stored.
        SharedPreferences userDetails = fragmentActivity.getSharedPreferences("BLUELOGG" + model, Context.MODE_PRIVATE);
        this.editors = userDetails.edit();
        this.showSaveDialog = userDetails.getBoolean("showDialogSaveOptions", true);
        this.saveInSameObject = userDetails.getBoolean("saveInSameObject", true);
        this.testData = new TestData(model, serial);
        this.database = new Database(fragmentActivity, model, serial);
        // The report gets a separate handler bound to this controller, so onClose clearing the
        // main handler does not drop report progress messages.
        this.report = new ReportPDF(fragmentActivity, database.getTemporaryFolder(), database.getTemporaryFolder(), new mHandler(Looper.getMainLooper(), this));
    }

    /**
     * Static with a weak reference so queued report messages do not keep the controller and its
     * activity alive.
     */
    public static class mHandler extends Handler {
        final static int REPORT_UPDATE = 0;
        final static int REPORT_FINISHED = 1;
        final static int REPORT_ERROR = 2;
        private final WeakReference<Controller> mClass;

        public mHandler(Looper mainLooper, Controller c) {
            super(mainLooper);
            mClass = new WeakReference<>(c);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            Controller ui = mClass.get();
            // REPORT_UPDATE writes the message text into the progress dialog's status line;
            // finished and error both only close the dialog.
            switch (msg.what) {
                case REPORT_UPDATE:
                    ui.update((String) msg.obj);
                    break;
                case REPORT_ERROR:
                case REPORT_FINISHED:
                    ui.dlgProgress.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onClose() {
        // Stops the repeating UI refresh and any pending start check, then releases GPS and
        // picture resources.
        handler.removeCallbacksAndMessages(null);
        if (mGPS != null) {
            mGPS.cancel();
        }
        if (picture != null) {
            picture.close();
        }
    }

    @Override
    public void setToolBarId(int id) {
        // Looks the toolbar up by id in the activity, then hides the details, save and export
        // buttons this device does not use.
        this.toolBar = fragmentActivity.findViewById(id);
        //HIDE UNUSED BUTTONS
        toolBar.findViewById(R.id.bt_details).setVisibility(View.GONE);
        toolBar.findViewById(R.id.bt_save).setVisibility(View.GONE);
        toolBar.findViewById(R.id.bt_export).setVisibility(View.GONE);
        //***********************************************************************************
        //****************************** BUTTONS OBJECTS ************************************
        //EVENT BUTTON MAP
        buttonMap = toolBar.findViewById(R.id.btn_map);
        // The map opens only for an object with a stored longitude; longitude and latitude are
        // stored as strings and parsed to double here, longitude first as MapData takes it.
        buttonMap.setOnClickListener(v -> {
            if (currentObject != null) {
                if (!currentObject.getLongitude().equals("")) {
                    MapData mapData = new MapData(currentObject.getName(), Double.parseDouble(currentObject.getLongitude()),
                            Double.parseDouble(currentObject.getLatitude()), currentObject.getAltitude(), currentObject.getGpsAccuracy());
                    map.showMap(
                            database.getMapSnapshotFile(currentObject.getId()),
                            mapData);
                }
            }
        });
        //EVENT BUTTON MANAGER
        toolBar.findViewById(R.id.bt_manager).setOnClickListener(v -> uiDialogFileManager());
        //EVENT BUTTON PICTURE
        buttonPicture = toolBar.findViewById(R.id.bt_picture);
        buttonPicture.findViewById(R.id.bt_picture).setOnClickListener(v -> {
            // Without permission the request code is sent to Main; on grant, permissionCallback
            // maps 201 back to takePicture, 202 to getGPS and 200 to recordAudio.
            if (Main.permissionToPictureAccepted) {
                takePicture();
            } else {
                ((Main) fragmentActivity).requestPermission(201);
            }
        });
        //EVENT BUTTON GPS
        buttonGPS = toolBar.findViewById(R.id.bt_gps);
        // GPS needs location permission first; the same request-then-callback path as the picture
        // button applies.
        buttonGPS.setOnClickListener(v -> {
            if (Main.permissionToGPSAccepted) {
                getGPS();
            } else {
                ((Main) fragmentActivity).requestPermission(202);
            }
        });
        //EVENT BUTTON MICROPHONE
        buttonVoice = toolBar.findViewById(R.id.bt_record);
        buttonVoice.setOnClickListener(v -> {
            if (Main.permissionToRecordAccepted) {
                recordAudio();
            } else {
                ((Main) fragmentActivity).requestPermission(200);
            }
        });
    }

    @Override
    public void setAutoConn(boolean autoConn) {
        device.setAutoConnection(autoConn);
    }

    @Override
    public void setDateTimeFormat(int dateFormat, int timeFormat) {
        device.setDateFormat(dateFormat);
        device.setTimeFormat(timeFormat);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void setTemperatureUnity(int tempUnity) {
        device.setTempUnity(tempUnity);
    }

    @Override
    public boolean getAutoConn() {
        return device.getAutoConnection();
    }

    @Override
    public void createControlButtons(LinearLayout linearLayout) {
        // Inflated without a parent, so layout params are set explicitly to full width before the
        // view replaces the container's content.
        @SuppressLint("InflateParams") View v = View.inflate(fragmentActivity, R.layout.mpk257_control_buttons, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.removeAllViews();
        linearLayout.addView(v);
        linePwmControls = v.findViewById(R.id.line_current);
        //BUTTONS PWM ****************************************
        btCurrentSmallA = v.findViewById(R.id.bt_0);
        // The six step buttons change PWM by 1, 25 or 50 down or up; nothing is sent here. The
        // limits test the device's last reported control value (above 0 to lower, below 1000 to
        // raise), not the pending sum.
        btCurrentSmallA.setOnClickListener(view -> {
            if (device.getCurrentControl() > 0) {
                PWM--;
            }
        });
        btCurrentSmallB = v.findViewById(R.id.bt_10);
        btCurrentSmallB.setOnClickListener(view -> {
            if (device.getCurrentControl() < 1000) {
                PWM++;
            }
        });
        btCurrentMediumA = v.findViewById(R.id.bt_20);
        btCurrentMediumA.setOnClickListener(view -> {
            if (device.getCurrentControl() > 0) {
                PWM -= 25;
            }
        });
        btCurrentMediumB = v.findViewById(R.id.bt_30);
        btCurrentMediumB.setOnClickListener(view -> {
            if (device.getCurrentControl() < 1000) {
                PWM += 25;
            }
        });
        btCurrentLargeA = v.findViewById(R.id.bt_40);
        btCurrentLargeA.setOnClickListener(view -> {
            if (device.getCurrentControl() > 0) {
                PWM -= 50;
            }
        });
        btCurrentLargeB = v.findViewById(R.id.bt_50);
        btCurrentLargeB.setOnClickListener(view -> {
            if (device.getCurrentControl() < 1000) {
                PWM += 50;
            }
        });
        //**********************************************************************
        btSetup = v.findViewById(R.id.bt_setup);
        // Marks that the test setup dialog should open; readTestConfig queues the reads and
        // response 8 opens the dialog once the current range arrives.
        btSetup.setOnClickListener(view -> {
            showOverlay = true;
            readTestConfig();
        });
        //BUTTON START
        View.OnClickListener test_start = view -> {
            // Skips the save-choice dialog when no object is open or the user asked not to be
            // asked. If saving into the same object is off, the open object is dropped and tabs
            // rebuilt so the next stored measurement creates a new object.
            if (currentObject == null || !showSaveDialog) {
                if (!saveInSameObject) {
                    currentObject = null; //FORCE A NEW OBJECT TO CREATE...
                    createSwipe();
                }
                userMessage(fragmentActivity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
                sendMessage(modbus.write.stop());
                sendMessage(modbus.write.start());
            } else {
                uiDialogSaveOption();
            }
        };
        btStart = v.findViewById(R.id.bt_start);
        // The start action is handed to the Dialogs helper as a listener rather than run directly.
        btStart.setOnClickListener(view -> dlgs.startTest(test_start));
        //BUTTON STOP
        btStop = v.findViewById(R.id.bt_stop);
        // Stop goes through the priority path of Main, unlike every other command here, which uses
        // sendMessage.
        btStop.setOnClickListener(view -> sendPriorityMessage(modbus.write.stop()));
        //BUTTON PRINT
        btPrinter = v.findViewById(R.id.bt_printer);
        btPrinter.setOnClickListener(view -> sendMessage(modbus.write.print()));
        //BUTTON SAVE
        btSave = v.findViewById(R.id.bt_save);
        // Saving is only accepted during a run; isSaving keeps the running messages of response 1
        // from replacing the saving text until response -14 clears it.
        btSave.setOnClickListener(view -> {
            if (testRunning) {
                isSaving = true; //THIS VARIABLE AVOID ERASE THE FEEDBACK MESSAGE...
                userMessage(fragmentActivity.getString(R.string.saving), R.drawable.chamfer_small_yellow, true);
                sendMessage(modbus.write.save());
            }
        });
        //BUTTON FILTER
        btFilter = v.findViewById(R.id.bt_filter);
        btFilter.setOnClickListener(view -> {
            userMessage(fragmentActivity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);
            sendMessage(modbus.write.filterOnOff());
        });
        //DISABLE CONTROLS
        btStart.setEnabled(false);
        // Everything starts disabled and the current-step row hidden; stateChanged and
        // processResponse enable controls once the device is connected.
        btStop.setEnabled(false);
        btStop.setVisibility(View.GONE);
        mCommonUI.enableButton(btSave, false);
        mCommonUI.enableButton(btPrinter, false);
        mCommonUI.enableButton(btFilter, false);
        mCommonUI.enableButton(btSetup, false);
        linePwmControls.setEnabled(false);
        linePwmControls.setVisibility(View.GONE);
    }

    /**
     * Creates the object row and makes it current; currentTestDataID is reset so the next stored
     * measurement opens a new test row under this object.
     */
    private void newObject(String name) {
        currentObject = database.getNewObjectData();
        currentTestDataID = -1;
        if (name == null) {
            // Default name is the object label plus the id from getNewObjectData, so id 7 gives
            // the label followed by " 7".
            name = fragmentActivity.getResources().getString(R.string.object) + " " + currentObject.getId();
        }
        database.addObject(name, testData.getModel(), testData.getSerial());
        currentObject.setName(name);
        //AT FIRST SHOW ONLY CURRENT OBJECT COLUMNS
        table.update(currentObject);
    }

    /**
     * Called for each measurement read from device memory; creates an object on demand, creates
     * the test row on the first call of a test, then appends only the newest measurement.
     */
    private void saveInDatabase(TestData testData) {
        int nTestID;
        if (currentObject == null) {
            newObject(null);
        }
        //FIRST TIME
        if (currentTestDataID == -1) {
            nTestID = database.addTestData(currentObject.getId(), testData);
            currentTestDataID = nTestID;
        } else {
            nTestID = currentTestDataID;
        }
        database.addMeasurement(nTestID, testData.getMeasurementLast());
    }

    private void loadObjectData(int objectID) {
        // The test row id is kept when reopening the same object, so measurements of the running
        // test keep going to the same row.
        if (currentObject == null || currentObject.getId() != objectID) {
            currentTestDataID = -1;
        }
        // Tabs are rebuilt before loading so the table starts empty; when the object cannot be
        // read the method returns with the empty tabs and currentObject null.
        createSwipe();
        currentObject = database.getObjectData(objectID);
        if (currentObject == null) {
            return;
        }
        table.update(currentObject);
        java.util.ArrayList<TestData> arrayTestData = database.getTestData(currentObject.getId());
        if (arrayTestData != null) {
            // Rebuilds each stored test in the table: header cleared, rows added per measurement,
            // then the header filled with date and, when needed, temperature range and metal.
            for (TestData testData : arrayTestData) {
                //CLEAR ANY OLD DATA
                table.setHeader(testData.getTestNumber(), "", "", "");
                //GET THE MEASURES FROM DATABASE
                java.util.ArrayList<Measurement> arrayMeasurements = database.getMeasurements(testData.getID());
                boolean withColumnC = false;
                if (arrayMeasurements != null) {
                    for (Measurement m : arrayMeasurements) {
                        testData.addMeasument(m);
                        //SHOW COLUMN C ?
                        if (m.getResistanceCompensated() > 0 && m.getTemperature() > 0) {
                            withColumnC = true;
                        }
                        table.updateRows(m, device, false);
                    }
                }
                String date;
                // This local device is the setup stored with the test, giving its range and metal;
                // unity and date and time formats still come from the live device field.
                Device device = testData.getSetup();
                String tempRange = withColumnC ? FormatData.getStringTempRange(this.device.getTempUnity(), device.getTempRange()) : "";
                String metalType = withColumnC ? FormatData.getStringMetal(device.getMetalType()) : "";
                date = FormatData.getDateFormatted(testData.getDate(), this.device.getDateFormat(), this.device.getTimeFormat());
                table.updateLastHeader(testData.getTestNumber(), date, tempRange, metalType);
                table.repaint();
            }
        }
    }

    private void uiDialogNewObject() {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_object_new);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.object_new);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
        final TextView edNewObject = dialog.findViewById(R.id.txt_object_name);
        //BUTTON CANCEL
        dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(v -> dialog.dismiss());
        //EVENT CLOSE DIALOG
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        //BUTTON SAVE
        dialog.findViewById(R.id.btn_object_save).setOnClickListener(view -> {
            String objectName = edNewObject.getText().toString();
            // An empty name leaves the dialog open; otherwise tabs are rebuilt first so
            // newObject's table update lands on a fresh table.
            if (!objectName.equals("")) {
                //MAKE A NEW SWIPE
                createSwipe();
                newObject(objectName);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void uiDialogFinished() {
        // Built on first use and reused; it is not shown while the activity is finishing.
        if (dlgFinished == null) {
            dlgFinished = new Dialog(fragmentActivity);
            dlgFinished.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgFinished.setCanceledOnTouchOutside(false);
            dlgFinished.setContentView(R.layout.dialog_yes_no_white);
            if (dlgFinished.getWindow() != null) {
                dlgFinished.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dlgFinished.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
            ((TextView) dlgFinished.findViewById(R.id.dlg_title)).setText(R.string.finished);
            ((TextView) dlgFinished.findViewById(R.id.message)).setText(R.string.md_test_finished);
            dlgFinished.findViewById(R.id.btn_no).setVisibility(View.GONE);
            Button btn = dlgFinished.findViewById(R.id.btn_yes);
            btn.setText(R.string.ok);
            btn.setOnClickListener(v -> dlgFinished.dismiss());
            //EVENT CLOSE DIALOG
            dlgFinished.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlgFinished.dismiss());
        }
        if (!fragmentActivity.isFinishing())
            dlgFinished.show();
    }

    private void uiDialogRenameObject(final int objectID, String objectName) {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_object_new);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.rename);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);
        final TextView edNewObject = dialog.findViewById(R.id.txt_object_name);
        edNewObject.setText(objectName);
        edNewObject.setSelected(true);
        // Cancel and close both return to the file manager so the user lands back in the list.
        View.OnClickListener event = v -> {
            uiDialogFileManager();
            dialog.dismiss();
        };
        dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(event);  //BUTTON CANCEL
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(event);  //EVENT CLOSE DIALOG
        dialog.findViewById(R.id.btn_object_save).setOnClickListener(view -> {
            String newFileName = edNewObject.getText().toString();
            if (!newFileName.equals("")) {
                database.updateObjectName(objectID, newFileName);
                if (currentObject != null) {
                    // Reloading the current object after a rename redraws the table with the new
                    // name.
                    if (currentObject.getId() == objectID) { //IF IS CURRENT OBJECT
                        //LOAD THE DATA AGAIN (UPDATE SECTION)
                        loadObjectData(objectID);
                    }
                }
                uiDialogFileManager();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void createSwipe() {
        // A new adapter on each call replaces both fragments, which is how the table is cleared.
        // Without a pager in the layout the method returns and mainFragment and table keep their
        // earlier values.
        PagerAdapter pagerAdapter = new PagerAdapter(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getBaseContext());
        viewPager = fragmentActivity.findViewById(R.id.pager);
        if (viewPager == null) {
            return;
        }
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side alive, so the table fragment is not destroyed while
        // the gauge page is shown.
        viewPager.setOffscreenPageLimit(2);
        mainFragment = pagerAdapter.getMainFragment();
        table = pagerAdapter.table();
        SlidingTabLayout slidingTabLayout = fragmentActivity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(AppCompatResources.getDrawable(fragmentActivity, R.drawable.chamfer_black_top));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }

            public int getDividerColor(int position) {
                return Color.WHITE;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
        // The new gauge fragment gets the scale of the device's current range straight away.
        changeGauge(device.getCurrentRange());
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void uiDialogFileManager() {
        final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mpk257_files_manager);
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.files_manager);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_manager_small));
        // The list is rebuilt from the database each time the dialog opens; fileNames keeps the
        // order of objectsList, so a checked position indexes straight into objectsList.
        final ListView lv = dialog.findViewById(R.id.list_savedfiles);
        //ASSIGN THE FILES IN LIST
        ArrayList<Database.ObjectData> objectsList = database.getObjectsList();
        final String[] fileNames = new String[objectsList.size()];
        final Button btnDelete = dialog.findViewById(R.id.bt_delete);
        final Button btnOpen = dialog.findViewById(R.id.bt_open);
        final Button btnNew = dialog.findViewById(R.id.bt_new);
        final Button btnRename = dialog.findViewById(R.id.bt_rename);
        final Button btnClose = dialog.findViewById(R.id.bt_close);
        final Button btnExport = dialog.findViewById(R.id.bt_export);
        // With no object open, actions needing a selection start disabled; tapping a row enables
        // delete, open, rename and export, while close stays disabled.
        if (currentObject == null) {
            btnDelete.setEnabled(false);
            btnOpen.setEnabled(false);
            btnRename.setEnabled(false);
            btnClose.setEnabled(false);
            btnExport.setEnabled(false);
        }
        int iIndex = -1;
        for (int i = 0; i < objectsList.size(); i++) {
            fileNames[i] = "" + objectsList.get(i).getName();
            if (currentObject != null) {
                if (currentObject.getId() == objectsList.get(i).getId()) {
                    iIndex = i;
                }
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, fileNames);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the row of the open object; iIndex stays -1 when none is open or it is not in the
        // list.
        lv.setItemChecked(iIndex, true); // SET THE STATE FIRST TIME
        lv.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            btnDelete.setEnabled(true);
            btnOpen.setEnabled(true);
            btnRename.setEnabled(true);
            btnExport.setEnabled(true);
        });
        ////////////////////////////////////////////////////////////////
        //BUTTON DELETE
        btnDelete.setOnClickListener(view -> {
            final Dialog dialog2 = new Dialog(fragmentActivity);
            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog2.setCanceledOnTouchOutside(false);
            dialog2.setContentView(R.layout.dialog_yes_no);
            if (dialog2.getWindow() != null) {
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            ((TextView) dialog2.findViewById(R.id.dlg_title)).setText(R.string.erase);
            ((ImageView) dialog2.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dialog2.findViewById(R.id.message)).setText(R.string.file_delete_confirm);
            //BUTTON NO
            dialog2.findViewById(R.id.btn_no).setOnClickListener(v -> dialog2.dismiss());
            //EVENT CLOSE DIALOG
            dialog2.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog2.dismiss());
            //BUTTON YES
            dialog2.findViewById(R.id.btn_yes).setOnClickListener(view12 -> {
                // Deletes the checked object; when it was the open one, the current object is
                // cleared and tabs rebuilt. Both dialogs then close and the manager reopens to
                // show the shortened list.
                int pos = lv.getCheckedItemPosition();
                if (pos > -1) {
                    database.deleteObject(objectsList.get(pos).getId()); //OBJECT_ID
                    if (currentObject != null) {
                        if (currentObject.getId() == objectsList.get(pos).getId()) {
                            currentObject = null;
                            //AT FIRST HIDE ALL COLUMNS BUT CURENT OBJECT COLUMNS
                            createSwipe();
                        }
                    }
                }
                dialog2.dismiss();
                dialog.dismiss();
                uiDialogFileManager();
            });
            dialog2.show();
        });
        //BUTTON OPEN
        btnOpen.setOnClickListener(view -> {
            // Loads the checked object if any; the dialog closes and the pager moves to page 1 in
            // both cases.
            int pos = lv.getCheckedItemPosition();
            if (pos > -1) {
                loadObjectData(objectsList.get(pos).getId());
            }
            dialog.dismiss();
            viewPager.setCurrentItem(1, true);
        });
        //BUTTON NEW
        btnNew.setOnClickListener(view -> {
            uiDialogNewObject();
            dialog.dismiss();
        });
        //BUTTON RENAME
        btnRename.setOnClickListener(view -> {
            int pos = lv.getCheckedItemPosition();
            if (pos > -1) {
                uiDialogRenameObject(objectsList.get(pos).getId(), objectsList.get(pos).getName());
                dialog.dismiss();
            }
        });
        //BUTTON CLOSE
        btnClose.setOnClickListener(view -> {
            // Clears the selection and the open object and rebuilds the tabs; the action buttons
            // are disabled until another row is tapped.
            lv.clearChoices();
            adapter.notifyDataSetChanged();
            currentObject = null;
            //AT FIRST HIDE ALL COLUMNS BUT CURENT OBJECT COLUMNS
            createSwipe();
            btnClose.setEnabled(false);
            btnRename.setEnabled(false);
            btnOpen.setEnabled(false);
            btnDelete.setEnabled(false);
        });
        //BUTTON EXPORT
        btnExport.setOnClickListener(view -> {
            // Export reads every test of the checked object with its measurements into TestData,
            // then starts report generation on a new thread. No tests shows a toast; a null
            // measurement list for any test ends the export without a message.
            int pos = lv.getCheckedItemPosition();
            if (pos > -1) {
                Database.ObjectData objectData = database.getObjectData(objectsList.get(pos).getId());
                if (objectData == null) {
                    return;
                }
                java.util.ArrayList<TestData> arrayTestData = database.getTestData(objectData.getId());
                if (arrayTestData == null || arrayTestData.size() == 0) {
                    Toast.makeText(fragmentActivity, R.string.no_measurements, Toast.LENGTH_SHORT).show();
                    return;
                }
                for (TestData testData : arrayTestData) {
                    java.util.ArrayList<Measurement> arrayMeasurements = database.getMeasurements(testData.getID());
                    if (arrayMeasurements == null) {
                        return;
                    }
                    for (Measurement measurement : arrayMeasurements) {
                        testData.addMeasument(measurement);
                    }
                }
                // The progress dialog is created on first export and reused; mHandler updates its
                // status line and dismisses it.
                if (dlgProgress == null) {
                    uiDialogProgress();
                }
                dlgProgress.show();
                new Thread(() -> report.generate(objectData, arrayTestData, device, database.getPictureFile(objectData.getId()), database.getMapSnapshotFile(objectData.getId()))).start();
                dialog.dismiss();
            }
        });
        //BUTTON CANCEL
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(view -> dialog.dismiss());
        //EVENT CLOSE DIALOG
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void uiDialogSaveOption() {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.mpk257_dialog_save);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.save_in);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_about));
        final CheckBox cbRemember = dialog.findViewById(R.id.cb_remember);
        //BUTTON SAME OBJECT
        dialog.findViewById(R.id.bt_same).setOnClickListener(view -> {
            // With remember checked, the dialog is not shown again and the chosen object mode is
            // stored; unchecked, it keeps being shown and the stored mode is left as is.
            showSaveDialog = !cbRemember.isChecked();
            editors.putBoolean("showDialogSaveOptions", showSaveDialog);
            editors.commit();
            if (cbRemember.isChecked()) {
                saveInSameObject = true;
                editors.putBoolean("saveInSameObject", true);
                editors.commit();
            }
            userMessage(fragmentActivity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
            sendMessage(modbus.write.stop());
            sendMessage(modbus.write.start());
            dialog.dismiss();
        });
        //BUTTON NEW
        dialog.findViewById(R.id.bt_new).setOnClickListener(view -> {
            // Same as the other button but drops the open object and rebuilds the tabs, so the
            // next stored measurement creates a new object.
            showSaveDialog = !cbRemember.isChecked();
            editors.putBoolean("showDialogSaveOptions", showSaveDialog);
            editors.commit();
            if (cbRemember.isChecked()) {
                saveInSameObject = false;
                editors.putBoolean("saveInSameObject", false);
                editors.commit();
            }
            currentObject = null;
            //AT FIRST HIDE ALL COLUMNS BUT CURRENT OBJECT COLUMNS
            createSwipe();
            userMessage(fragmentActivity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
            sendMessage(modbus.write.stop());
            sendMessage(modbus.write.start());
            dialog.dismiss();
        });
        //BUTTON CANCEL
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(view -> dialog.dismiss());
        //EVENT CLOSE
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void uiDialogGeneralSetup() {
        // The dialog is created once; the view bindings and listeners below run on every call and
        // replace the previous listeners.
        if (ui_dlg_general_setup == null) {
            ui_dlg_general_setup = new Dialog(fragmentActivity, R.style.MyThemeCompat);
            ui_dlg_general_setup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ui_dlg_general_setup.setCanceledOnTouchOutside(false);
            ui_dlg_general_setup.setCancelable(false);
            ui_dlg_general_setup.setContentView(R.layout.main_dlg_general_setup);
            ((TextView) ui_dlg_general_setup.findViewById(R.id.dlg_title)).setText(R.string.general_configuration);
            ((ImageView) ui_dlg_general_setup.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_options));
        }
        final TextView tvDate = ui_dlg_general_setup.findViewById(R.id.device_date);
        final TextView tvTime = ui_dlg_general_setup.findViewById(R.id.device_time);
        final TextView tvMem = ui_dlg_general_setup.findViewById(R.id.device_memory);
        final Spinner spinnerGauge = getSpinner(R.id.spinnerGauge, R.array.hp60kv_gauge, ui_dlg_general_setup);
        final Spinner spinnerAutoConn = getSpinner(R.id.spinnerAutoConnection, R.array.enable_disable, ui_dlg_general_setup);
        final Spinner spinnerDateFormat = getSpinner(R.id.spinnerDateFormat, R.array.date_format, ui_dlg_general_setup);
        final Spinner spinnerTimeFormat = getSpinner(R.id.spinnerTimeFormat, R.array.time_format, ui_dlg_general_setup);
        final Spinner spinnerLanguage = getSpinner(R.id.spinnerLanguage, R.array.language_options, ui_dlg_general_setup);
        // Values come from the device model that readGeneralConfig refreshed through responses -1,
        // 17 and -4; the gauge row is hidden for this device.
        tvDate.setText(FormatData.date(device.getDateFormat(), device.getDate()));
        tvTime.setText(FormatData.time(device.getTimeFormat(), device.getDate()));
        tvMem.setText(device.getFreeMemory() + " %");
        getLL(R.id.line_gauge, ui_dlg_general_setup).setVisibility(View.GONE);
        ui_dlg_general_setup.findViewById(R.id.button_memory).setOnClickListener(view -> {
            final Dialog dialog = new Dialog(fragmentActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_yes_no);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
            ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);
            //BUTTON NO
            dialog.findViewById(R.id.btn_no).setOnClickListener(view1 -> dialog.dismiss());
            //EVENT CLOSE
            dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
            //BUTTON YES
            ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(view1 -> {
                // The erase request is queued and memory shows the wait text until a later
                // memory-pointer reply refreshes it.
                sendMessage(modbus.write.memoryErase());
                userMessage(fragmentActivity.getString(R.string.erase_memory), R.drawable.chamfer_small_yellow, true);
                tvMem.setText(fragmentActivity.getString(R.string.wait));
                dialog.dismiss();
            });
            dialog.show();
        });
        spinnerAutoConn.setSelection(device.getAutoConnection() ? 0 : 1);
        // Device date format codes map to spinner positions as 2 to 0, 1 to 1 and any other code
        // to 2; the save handler maps them back the same way, with position 2 stored as 0.
        switch (device.getDateFormat()) {
            case 1:
                spinnerDateFormat.setSelection(1);
                break;
            case 2:
                spinnerDateFormat.setSelection(0);
                break;
            default:
                spinnerDateFormat.setSelection(2);
                break;
        }
        // Time format 4 is the 24-hour mode, also used by uiDialogPickTime; position 1 is saved as
        // format 3.
        spinnerTimeFormat.setSelection(device.getTimeFormat() == 4 ? 0 : 1);
        switch (device.getLanguage()) {
            case 0:
                spinnerLanguage.setSelection(0);
                break;
            case 1:
                spinnerLanguage.setSelection(1);
                break;
            default:
                spinnerLanguage.setSelection(2);
                break;
        }
        // The gauge type comes from the main fragment, so that fragment must exist before this
        // dialog opens.
        int currentIL = mainFragment.getGaugeType();
        switch (currentIL) {
            case 0:
                spinnerGauge.setSelection(0);
                break;
            case 1:
                spinnerGauge.setSelection(1);
                break;
        }
        //BUTTON DATE
        ui_dlg_general_setup.findViewById(R.id.button_date).setOnClickListener(view -> uiDialogPickDate());
        //BUTTON TIME
        ui_dlg_general_setup.findViewById(R.id.button_time).setOnClickListener(view -> uiDialogPickTime());
        //BUTTON SAVE
        ui_dlg_general_setup.findViewById(R.id.buttonSave).setOnClickListener(view -> {
            // Reads each spinner back into device codes; position-to-code mappings mirror the
            // selection code above.
            switch (spinnerAutoConn.getSelectedItemPosition()) {
                case 0:
                    device.setAutoConnection(true);
                    break;
                case 1:
                    device.setAutoConnection(false);
                    break;
            }
            int dateFormat;
            switch (spinnerDateFormat.getSelectedItemPosition()) {
                case 0:
                    dateFormat = 2;
                    break;
                case 1:
                    dateFormat = 1;
                    break;
                default:
                    dateFormat = 0;
                    break;
            }
            int timeFormat;
            switch (spinnerTimeFormat.getSelectedItemPosition()) {
                case 0:
                    timeFormat = 4;
                    break;
                default:
                    timeFormat = 3;
                    break;
            }
            int lan;
            switch (spinnerLanguage.getSelectedItemPosition()) {
                case 0:
                    lan = 0;
                    break;
                case 1:
                    lan = 1;
                    break;
                default:
                    lan = 2;
                    break;
            }
            boolean refreshTable = false;
            // Dates in the table are formatted with these settings, so a change triggers a reload
            // of the open object after the write.
            if (device.getDateFormat() != dateFormat || device.getTimeFormat() != timeFormat) {
                refreshTable = true;
            }
            device.setDateFormat(dateFormat);
            device.setTimeFormat(timeFormat);
            device.setLanguage(lan);
            userMessage(fragmentActivity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);
            // The date chosen with the pickers is written first, then the whole setup from the
            // device model; Main is also told so the app keeps the same settings.
            sendMessage(modbus.write.date(device.getDate()));
            sendMessage(modbus.write.setup(device));
            ((Main) fragmentActivity).updateAutoConn(device.getAutoConnection());
            ((Main) fragmentActivity).updateDateTimeFormat(dateFormat, timeFormat);
            ui_dlg_general_setup.dismiss();
            if (refreshTable) {
                if (currentObject != null) {
                    loadObjectData(currentObject.getId());
                }
            }
        });
        //PANEL BUTTONS
        View.OnClickListener cancel_event = view -> {
            // Cancel leaves the device model unchanged, shows ready and re-enables the options
            // menu item disabled by readGeneralConfig.
            userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
            optionsButton.setEnabled(true);
            ui_dlg_general_setup.dismiss();
        };
        //BUTTON CANCEL
        ui_dlg_general_setup.findViewById(R.id.buttonCancel).setOnClickListener(cancel_event);
        //EVENT CLOSE DIALOG
        ui_dlg_general_setup.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel_event);
        //SHOW POPUP
        ui_dlg_general_setup.show();
    }

    /**
     * Edits a duration shown as mm:ss in targetText. With minTimeStep above 0 any time in range is
     * accepted after rounding; with 0 only exactly minTime or maxTime is accepted.
     */
    private void uiDialogPickTimer(final TextView targetText, int minTime, int maxTime, int minTimeStep) {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.test_duration);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_crono));
        final EditText etMM = dialog.findViewById(R.id.et_number_mm);
        final EditText etSS = dialog.findViewById(R.id.et_number_ss);
        final TextView tvWarning = dialog.findViewById(R.id.tv_warning);
        // Whole minutes of the maximum, e.g. 5400 s gives 90, used as the limit of the minutes
        // field.
        int maxTimeMM = maxTime / 60;
        etMM.setFilters(new InputFilter[]{new InputFilterMinMax(0, maxTimeMM)});
        etSS.setFilters(new InputFilter[]{new InputFilterMinMax(0, 59)});
        String time = targetText.getText().toString();
        // The target text must hold "mm:ss"; minutes are parsed to drop a leading zero, seconds
        // are shown as stored.
        String[] newTime = time.split(":");
        etMM.setText("" + Integer.parseInt(newTime[0]));
        etSS.setText(newTime[1]);
        etMM.setSelectAllOnFocus(true);
        etSS.setSelectAllOnFocus(true);
        // Clears a field on focus and restores the previous text if it is left empty; the saved
        // text is shared by both fields, since only one has focus at a time.
        View.OnFocusChangeListener onFocus1 = new View.OnFocusChangeListener() {
            String temp = "";

            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText) v;
                if (hasFocus) {
                    temp = et.getText().toString();
                    et.setText("");
                } else if (et.getText().toString().equals("")) {
                    et.setText(temp);
                }
            }
        };
        etMM.setOnFocusChangeListener(onFocus1);
        etSS.setOnFocusChangeListener(onFocus1);
        String strSumary;
        if (minTimeStep > 0) {
            String tempMax;
            // Whole-minute maxima are shown in minutes: min 30, max 5400, step 1 gives a range of
            // 30 s to 90 m with step 1 s.
            if (maxTime >= 60 && (maxTime % 60) == 0) {
                tempMax = maxTimeMM + " m";
            } else {
                tempMax = maxTime + " s";
            }
            strSumary = fragmentActivity.getString(R.string.range) + ": " + minTime + " s - " + tempMax + " (" + fragmentActivity.getString(R.string.step, minTimeStep + " s)");
        } else {
            strSumary = fragmentActivity.getString(R.string.range) + ": " + minTime / 60 + " m" + " / " + maxTimeMM + " m";
        }
        tvWarning.setText(strSumary);
        //BUTTON SAVE
        Button button = dialog.findViewById(R.id.bt_save);
        button.setOnClickListener(view -> {
            if (etMM.getText().toString().equals("")) {
                return;
            }
            if (etSS.getText().toString().equals("")) {
                return;
            }
            int mm = Integer.parseInt(etMM.getText().toString());
            int ss = Integer.parseInt(etSS.getText().toString());
            if (minTimeStep > 0)
                ss = (ss / minTimeStep) * minTimeStep; //ROUND THE SECONDS DOWN TO THE STEP
            int final_time_in_seconds = mm * 60 + ss;
            // Out-of-range input only turns the hint text to the warning colour; e.g. 0:20 against
            // a minimum of 30 s is rejected and the dialog stays open.
            if (minTimeStep > 0) {
                if (final_time_in_seconds < minTime || final_time_in_seconds > maxTime) {
                    tvWarning.setTextColor(fragmentActivity.getResources().getColor(R.color.warning));
                } else {
                    targetText.setText(format02.format(mm) + ":" + format02.format(ss));
                    dialog.dismiss();
                }
            } else {
                if (final_time_in_seconds == minTime || final_time_in_seconds == maxTime) {
                    targetText.setText(format02.format(mm) + ":" + format02.format(ss));
                    dialog.dismiss();
                } else {
                    tvWarning.setTextColor(fragmentActivity.getResources().getColor(R.color.warning));
                }
            }
        });
        //CLOSE POPUP OPTIONS
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(view -> dialog.dismiss());
        //EVENT CLOSE DIALOG
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        //SHOW DIALOG
        dialog.show();
    }

    private void uiDialogPickNumber(final TextView targetText, int iActionTitle, String actionMeasure, int minValue, int maxValue, int minValueStep) {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(fragmentActivity.getString(iActionTitle));
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_current));
        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView tvWarning = dialog.findViewById(R.id.tv_warning);
        final TextView tvMeasure = dialog.findViewById(R.id.tv_unit);
        tvMeasure.setText(actionMeasure); //ASSIGN MEASURE
        // The unit is stripped so "75 %" opens as "75" and the whole text is selected for
        // overtyping.
        String value = targetText.getText().toString().replace(actionMeasure, "").trim();
        editText.setText(value);
        editText.setSelection(0, editText.getText().length());
        editText.requestFocus();
        // The soft keyboard is forced open here and hidden again on save or cancel.
        final InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }
        String strSumary = fragmentActivity.getString(R.string.range) + ": " + minValue + " " + actionMeasure + " - " + maxValue + " " + actionMeasure + " (" + fragmentActivity.getString(R.string.step, minValueStep + " " + actionMeasure) + ")";
        tvWarning.setText(strSumary);
        //BUTTON SAVE
        Button button = dialog.findViewById(R.id.bt_save);
        button.setOnClickListener(view -> {
            if (editText.getText().toString().equals("")) {
                return;
            }
            int valueEntered = Integer.parseInt(editText.getText().toString().replace(actionMeasure, "").trim());
            //AVOID ENTER WRONG VALUES
            valueEntered = (valueEntered / minValueStep) * minValueStep;
            if (valueEntered < minValue || valueEntered > maxValue) {
                tvWarning.setTextColor(fragmentActivity.getResources().getColor(R.color.warning));
            } else {
                // The accepted value is written back with its unit, the form the test setup save
                // handler parses.
                targetText.setText(valueEntered + " " + actionMeasure);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                dialog.dismiss();
            }
        });
        //CLOSE POPUP OPTIONS
        View.OnClickListener cancel = view -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            dialog.dismiss();
        };
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(cancel);
        //EVENT CLOSE DIALOG
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        //SHOW DIALOG
        dialog.show();
    }

    private void pickSignedNumber(final TextView targetText, int iActionTitle, String actionMeasure, int minValue, int maxValue, int minValueStep) {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_signed_number);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView tvMessage = dialog.findViewById(R.id.tv_message);
        final TextView tvWarning = dialog.findViewById(R.id.tv_warning);
        final TextView tvMeasure = dialog.findViewById(R.id.tv_unit);
        final Spinner spSign = dialog.findViewById(R.id.spSign);
        tvMessage.setText(fragmentActivity.getString(iActionTitle));
        tvMeasure.setText(actionMeasure); //ASSIGN MEASURE
        // The sign is taken from a "-" in the current text and shown in the sign spinner; the
        // number field holds only the magnitude.
        if (targetText.getText().toString().contains("-")) {
            spSign.setSelection(1);
        } else {
            spSign.setSelection(0);
        }
        String value = targetText.getText().toString().replace(actionMeasure, "").replace("-", "").trim();
        editText.setText(value);
        editText.setSelection(0, editText.getText().length());
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }
        String strSumary = fragmentActivity.getString(R.string.range) + ": " + minValue + " " + actionMeasure + " - +" + maxValue + " " + actionMeasure + " (" + fragmentActivity.getString(R.string.step, minValueStep + " " + actionMeasure) + ")";
        tvWarning.setText(strSumary);
        //BUTTON SAVE
        Button button = dialog.findViewById(R.id.bt_save);
        button.setOnClickListener(view -> {
            if (editText.getText().toString().equals("")) {
                return;
            }
            int valueEntered = Integer.parseInt(editText.getText().toString().replace(actionMeasure, "").trim());
            // The sign is applied before rounding; integer division rounds toward zero, so -47
            // with a step of 5 becomes -45.
            if (spSign.getSelectedItemPosition() == 1) {
                valueEntered *= -1;
            }
            //AVOID ENTER WRONG VALUES
            valueEntered = (valueEntered / minValueStep) * minValueStep;
            if (valueEntered < minValue || valueEntered > maxValue) {
                tvWarning.setTextColor(fragmentActivity.getResources().getColor(R.color.warning));
            } else {
                targetText.setText(valueEntered + " " + actionMeasure);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                dialog.dismiss();
            }
        });
        //BUTTON CANCEL
        ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener(view -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            dialog.dismiss();
        });
        //SHOW DIALOG
        dialog.show();
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void uiDialogTestSetup() {
        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(false);
        dlg.setContentView(R.layout.mpk257_fgr_test_setup);
        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.test_setup);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_options));
        //PANEL TEST SETUP
        final Spinner spinnerAutoSave = getSpinner(R.id.spAutoSave, R.array.enable_disable, dlg);
        final Spinner spinnerTempUnity = getSpinner(R.id.spTempUnity, new String[]{"Celsius", "Fahrenheit"}, dlg);
        final Spinner spinnerCurrentRange = getSpinner(R.id.spCurrentRange, FormatData.getStringCurrentRange(), dlg);
        //COMPENSATION
        final Spinner spinnerComp = getSpinner(R.id.spComp, R.array.enable_disable, dlg);
        //SAVE IN
        final Spinner spinnerSaveIn = getSpinner(R.id.spSaveIn, R.array.save_in_options, dlg);
        //AUTO PILOT
        final Spinner spinnerMode = getSpinner(R.id.spMode, R.array.mpk257_mode_manual_auto, dlg);
        final Spinner spinnerMetal;
        String[] items = fragmentActivity.getResources().getStringArray(R.array.metals);
        // Devices without auto mode hide the mode, timer, auto-current and custom-metal rows and
        // offer only the first two metals.
        if (!hasAutoMode(firmware, hardware)) {
            dlg.findViewById(R.id.line_test_mode).setVisibility(View.GONE);
            dlg.findViewById(R.id.lineTimer).setVisibility(View.GONE);
            dlg.findViewById(R.id.lineAutoCurrent).setVisibility(View.GONE);
            dlg.findViewById(R.id.lineCustomMetal).setVisibility(View.GONE);
            spinnerMetal = getSpinner(R.id.spMetal, new String[]{items[0], items[1]}, dlg);
        } else {
            spinnerMetal = getSpinner(R.id.spMetal, items, dlg);
            switch (device.getTestMode()) {
                case 0:
                    spinnerMode.setSelection(0); //MANUAL
                    break;
                case 1:
                    spinnerMode.setSelection(1); //AUTO
                    break;
                case 2:
                    spinnerMode.setSelection(2);
                    break;
            }
            // The timer and auto-current rows are visible only for mode 1; modes 0 and 2 hide
            // them.
            spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) { //MANUAL
                        dlg.findViewById(R.id.lineTimer).setVisibility(View.GONE);
                        dlg.findViewById(R.id.lineAutoCurrent).setVisibility(View.GONE);
                    } else if (position == 1) {//AUTO
                        dlg.findViewById(R.id.lineTimer).setVisibility(View.VISIBLE);
                        dlg.findViewById(R.id.lineAutoCurrent).setVisibility(View.VISIBLE);
                    } else {
                        dlg.findViewById(R.id.lineTimer).setVisibility(View.GONE);
                        dlg.findViewById(R.id.lineAutoCurrent).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            TextView tvDuration = dlg.findViewById(R.id.ui_txw_timer);
            tvDuration.setText(FormatData.formatElapsedTime((short) device.getAutoDuration()));
            View btTimer = dlg.findViewById(R.id.ui_btn_timer);
            btTimer.setOnClickListener(view ->
                    uiDialogPickTimer((TextView) dlg.findViewById(R.id.ui_txw_timer), 30, 90 * 60, 1));
            String amp = device.getAutoCurrent() + " %";
            TextView txwAutoAmp = dlg.findViewById(R.id.ui_txw_auto_amp);
            txwAutoAmp.setText(amp);
            //THE MINIMUM AUTO CURRENT DEPENDS ON THE FIRMWARE VERSION
            final int minAutoAmp = firmware < 17 ? 20 : 30;
            View btAutoAmp = dlg.findViewById(R.id.ui_btn_auto_amp);
            btAutoAmp.setOnClickListener(view ->
                    uiDialogPickNumber((TextView) dlg.findViewById(R.id.ui_txw_auto_amp), R.string.auto_current_value, "%", minAutoAmp, 100, 5));
            spinnerMetal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Metal position 8 shows the custom coefficient row.
                    if (position == 8) { //CUSTOM
                        dlg.findViewById(R.id.lineCustomMetal).setVisibility(View.VISIBLE);
                    } else {
                        dlg.findViewById(R.id.lineCustomMetal).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            String customMetal = device.getAlphaMetal() + " ppm";
            TextView tvCustomMetal = dlg.findViewById(R.id.ui_custom_metal);
            tvCustomMetal.setText(customMetal);
            View ui_btn_custom_metal = dlg.findViewById(R.id.ui_btn_custom_metal);
            // The custom coefficient is signed, from -50000 to 50000 ppm in steps of 1.
            ui_btn_custom_metal.setOnClickListener(view -> pickSignedNumber((TextView) dlg.findViewById(R.id.ui_custom_metal), R.string.alpha_metal, "ppm", -50000, 50000, 1));
        }
        //NEED THE HANDLE TO USE NOTIFY DATA CHANGE!
        opt = FormatData.getArrayTempRange(device.getTempUnity());
        final Spinner spinnerRef = dlg.findViewById(R.id.spTempRange);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_spinner_item, opt);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Uses an explicit adapter over opt so the unity listener can edit the same array and
        // refresh it.
        spinnerRef.setAdapter(dataAdapter);
        //AT FIRST... IF TEST IS RUNNING GRAY THE OPTIONS
        spinnerTempUnity.setEnabled(!testRunning);
        // While a test runs, unity, range, metal, mode and the auto buttons are locked; the other
        // spinners stay editable.
        spinnerRef.setEnabled(!testRunning);
        spinnerMetal.setEnabled(!testRunning);
        spinnerMode.setEnabled(!testRunning);
        dlg.findViewById(R.id.ui_btn_timer).setEnabled(!testRunning);
        dlg.findViewById(R.id.ui_btn_auto_amp).setEnabled(!testRunning);
        dlg.findViewById(R.id.ui_btn_custom_metal).setEnabled(!testRunning);
        // For any equipment id other than 257, the temperature and metal rows are hidden.
        if (Main.equipmentId != 257) {
            getLL(R.id.line_temp_unity, dlg).setVisibility(View.GONE);
            getLL(R.id.line_temp_ref, dlg).setVisibility(View.GONE);
            getLL(R.id.line_metal, dlg).setVisibility(View.GONE);
            getLL(R.id.line_temp_comp, dlg).setVisibility(View.GONE);
            getLL(R.id.lineCustomMetal, dlg).setVisibility(View.GONE);
        }
        int indexAutoSave = 1;
        if (device.getAutoSave()) {
            indexAutoSave = 0;
        }
        spinnerAutoSave.setSelection(indexAutoSave);
        switch (device.getTempUnity()) {
            case 0:
                spinnerTempUnity.setSelection(0);
                break;
            case 1:
                spinnerTempUnity.setSelection(1);
                break;
        }
        int indexComp = 1;
        if (device.statusTemperatureCompensation()) {
            indexComp = 0;
        }
        spinnerComp.setSelection(indexComp);
        spinnerRef.setSelection(device.getTempRange());
        // A stored metal type beyond the offered list, such as 5 when only two metals are shown,
        // selects the first metal.
        spinnerMetal.setSelection(device.getMetalType() < spinnerMetal.getAdapter().getCount() ? device.getMetalType() : 0);
        spinnerCurrentRange.setSelection(device.getCurrentRange());
        //IF THE USER IS GOING TO CHANGE THE TEMPERATURE UNITY WE MUST UPDATE THE TEMPERATURE RANGE FOR THE NEW UNITY
        spinnerTempUnity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A unity change replaces the first two range labels with those of the new unity,
            // keeping the selected index; any exception is ignored and the labels stay as they
            // were.
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {
                    opt[0] = FormatData.getArrayTempRange(position)[0];
                    opt[1] = FormatData.getArrayTempRange(position)[1];
                    dataAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        int indexSaveIn = 0;
        if (!saveInSameObject) {
            indexSaveIn = 1;
        }
        spinnerSaveIn.setSelection(indexSaveIn);
        Button btnSaveTestParameters = dlg.findViewById(R.id.buttonSave);
        // Applies the dialog to the device model, resets the gauge and target current, queues the
        // writes and closes; a unity change also reloads the open object so the table uses the new
        // unity.
        btnSaveTestParameters.setOnClickListener(view -> {
            int index;
            index = spinnerAutoSave.getSelectedItemPosition();
            device.setAutoSave(index == 0);
            int tempUnity = device.getTempUnity();
            if (spinnerTempUnity.getSelectedItemPosition() == 0) { //OPTION 0 IS CELSIUS
                device.setTempUnity(0);
            } else {
                device.setTempUnity(1);
            }
            device.setTempRange(spinnerRef.getSelectedItemPosition());
            device.setMetalType(spinnerMetal.getSelectedItemPosition());
            device.setCurrentRange(spinnerCurrentRange.getSelectedItemPosition());
            ((Main) fragmentActivity).updateTemperatureUnity(device.getTempUnity());
            changeGauge(device.getCurrentRange());
            device.setCurrentTarget(0.0);
            mainFragment.reset();
            // Spinner position 0 means enabled, so the current state is mapped to the same
            // positions before comparing. The compensation command carries no value, so it is sent
            // only when the choice differs.
            int tempComp = device.statusTemperatureCompensation() ? 0 : 1;  //<<< NOTE ZERO IS ENABLED ONE IS DISABLED!
            if (spinnerComp.getSelectedItemPosition() != tempComp) {
                sendMessage(modbus.write.temperatureCompensationOnOff());
            }
            saveInSameObject = spinnerSaveIn.getSelectedItemPosition() == 0;
            editors.putBoolean("saveInSameObject", saveInSameObject);
            editors.commit();
            if (hasAutoMode(firmware, hardware)) {
                switch (spinnerMode.getSelectedItemPosition()) {
                    case 0:
                        device.setTestMode(0);
                        break;
                    case 1:
                        device.setTestMode(1);
                        break;
                    case 2:
                        device.setTestMode(2);
                        break;
                }
                // Values are read back from the texts written by the pickers: "mm:ss", "N %" and
                // "N ppm"; e.g. "02:30" becomes 150 s.
                String[] timer = ((TextView) dlg.findViewById(R.id.ui_txw_timer)).getText().toString().split(":");
                int duration_in_seconds = Integer.parseInt(timer[0]) * 60 + Integer.parseInt(timer[1]);
                device.setAutoDuration(duration_in_seconds);
                int auto_amp = Integer.parseInt(((TextView) dlg.findViewById(R.id.ui_txw_auto_amp)).getText().toString().replace("%", "").trim());
                device.setAutoCurrent(auto_amp);
                int alpha_custom_metal = Integer.parseInt(((TextView) dlg.findViewById(R.id.ui_custom_metal)).getText().toString().replace("ppm", "").trim());
                device.setAlphaMetal(alpha_custom_metal);
                //SEND DETAILS ABOUT AUTO MODE AND ALPHA
                if (Main.equipmentId == 257) {
                    sendMessage(modbus.write.autoDetails(device));
                } else {
                    sendMessage(modbus.write.autoDetails256(device));
                }
            }
            userMessage(fragmentActivity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);
            // The current range is written before the full setup.
            sendMessage(modbus.write.currentRange(device.getCurrentRange()));
            sendMessage(modbus.write.setup(device));
            dlg.dismiss();
            //REFRESH TABLE
            if (device.getTempUnity() != tempUnity) {
                if (currentObject != null) {
                    loadObjectData(currentObject.getId());
                }
            }
        });
        // Cancel leaves the device model as it was, shows ready and re-enables the options item.
        View.OnClickListener cancel_event = view -> {
            userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
            optionsButton.setEnabled(true);
            dlg.dismiss();
        };
        //BUTTON CANCEL
        dlg.findViewById(R.id.buttonCancel).setOnClickListener(cancel_event);
        //EVENT CLOSE DIALOG
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel_event);
        dlg.show();
    }

    /**
     * Requests are queued by Main; replies come back to processResponse.
     */
    @Override
    public void sendMessage(Message m) {
        ((Main) fragmentActivity).addMessage(m);
    }

    private void sendPriorityMessage(Message m) {
        ((Main) fragmentActivity).addPriorityMessage(m);
    }

    private void userMessage(String msg, int iResourceIco, boolean withProgress) {
        ((Main) fragmentActivity).message(msg, iResourceIco, withProgress);
        // Recorded so response 1 can detect the not-responding message and replace it with the
        // real state.
        currentMessage = msg; //NECESARY FOR GLOBAL CHECKS...
    }

    @Override
    public void permissionCallback(int requestCode) {
        // Re-runs the action whose permission was just granted, using the request codes from the
        // toolbar buttons.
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
     * Audio is stored per object, so nothing happens without an open object.
     */
    private void recordAudio() {
        if (currentObject != null) {
            File file = database.getAudioFile(currentObject.getId());
            audio.setFile(file);
            audio.showDialog(currentObject.getName());
        }
    }

    public void takePicture() {
        if (database != null && currentObject != null) {
            File mFile = database.getPictureFile(currentObject.getId());
            picture.showDialog(mFile);
        }
    }

    @Override
    public void pictureStatus(int status) {
        // The callback may arrive off the UI thread, so the button change is posted to it; status
        // 0 shows a wait icon and disables the button, 1 restores it.
        fragmentActivity.runOnUiThread(() -> {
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

    private void getGPS() {
        if (currentObject != null) {
            // An object without a latitude asks for a new fix; otherwise the stored values, in the
            // order longitude, latitude, altitude, accuracy, are offered for replacement.
            if (currentObject.getLatitude().equals("")) {
                mGPS.getDataGPS();
            } else {
                String[] gps = {currentObject.getLongitude(), currentObject.getLatitude(),
                        currentObject.getAltitude(), currentObject.getGpsAccuracy()};
                mGPS.dialogConfirmReplace(gps);
            }
        }
    }

    @Override
    public void GpsData(int status, String[] data) {
        // Status 0 shows the wait icon; status 1 stores the fix in the open object, the database
        // and the table, with data in the order longitude, latitude, altitude, accuracy; 1 and 2
        // restore the button.
        switch (status) {
            case 0:
                mCommonUI.changeButtonImage(buttonGPS, R.drawable.ic_wait, false);
                break;
            case 1:
                if (data != null) {
                    if (currentObject != null) {
                        currentObject.setLongitude(data[0]);
                        currentObject.setLatitude(data[1]);
                        currentObject.setAltitude(data[2]);
                        currentObject.setGpsAccuracy(data[3]);
                        database.updateObjectGPS(currentObject.getId(), currentObject.getLongitude(),
                                currentObject.getLatitude(), currentObject.getAltitude(), currentObject.getGpsAccuracy());
                        table.update(currentObject);
                    }
                }
                mCommonUI.changeButtonImage(buttonGPS, R.drawable.ic_gps_states, true);
                break;
            case 2:
                mCommonUI.changeButtonImage(buttonGPS, R.drawable.ic_gps_states, true);
                break;
        }
    }

    private void uiDialogProgress() {
        dlgProgress = new Dialog(fragmentActivity);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress.setContentView(R.layout.progress_bar);
        if (dlgProgress.getWindow() != null) {
            dlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dlgProgress.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView) dlgProgress.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
        // Icon and close button are hidden so the dialog can only be closed by mHandler when the
        // report ends or fails.
        dlgProgress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);  //HIDE USELESS ICON
        dlgProgress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);  //HIDE CLOSE BUTTON
    }

    /**
     * Called through mHandler with each REPORT_UPDATE status from the report.
     */
    public void update(String statusName) {
        ((TextView) dlgProgress.findViewById(R.id.status)).setText(statusName);
    }

    private LinearLayout getLL(int id, Dialog dlg) {
        LinearLayout ll;
        ll = dlg.findViewById(id);
        return ll;
    }

    /**
     * Fills a spinner from a string-array resource; the overload below takes a plain array.
     */
    private Spinner getSpinner(int id, int resId, Dialog dlg) {
        ArrayAdapter<CharSequence> configAdapter = ArrayAdapter.createFromResource(fragmentActivity,
                resId, android.R.layout.simple_spinner_item);
        configAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinner;
        spinner = (Spinner) dlg.findViewById(id);
        spinner.setAdapter(configAdapter);
        return spinner;
    }

    private Spinner getSpinner(int id, String[] items, Dialog dlg) {
        Spinner sp = dlg.findViewById(id);
        ArrayAdapter<String> configAdapter = new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_spinner_item, items);
        configAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(configAdapter);
        return sp;
    }

    @Override
    public Message statusMessage() {
        // Status message requested with an argument of 2; the running branch of response 1 also
        // queues a status read with 17.
        return modbus.read.status(2);
    }

    @Override
    public void readGeneralConfig() {
        // Disables the options item until a reply re-enables it; menu must already be set by
        // setMenuItemOptions. The memory-pointer reply (-4) opens the general setup dialog when no
        // test runs.
        userMessage(fragmentActivity.getString(R.string.read_general_params), R.drawable.chamfer_small_yellow, true);
        if (optionsButton == null) {
            optionsButton = menu.findItem(optionsID);
        }
        optionsButton.setEnabled(false);
        sendMessage(modbus.read.setup());
        sendMessage(modbus.read.date());
        sendMessage(modbus.read.memoryPointer());
    }

    private void readTestConfig() {
        userMessage(fragmentActivity.getString(R.string.read_general_params), R.drawable.chamfer_small_yellow, true);
        if (optionsButton == null) {
            optionsButton = menu.findItem(optionsID);
        }
        optionsButton.setEnabled(false);
        // Auto details are read only on devices with auto mode; the current-range reply (8) ends
        // the sequence and opens the test setup because showOverlay was set.
        if (hasAutoMode(firmware, hardware)) {
            sendMessage(modbus.read.autoDetails());
        }
        sendMessage(modbus.read.setup());
        sendMessage(modbus.read.currentRange());
    }

    @Override
    public void setMenuItemOptions(Menu _menu, int _optionsID) {
        menu = _menu;
        optionsID = _optionsID;
        aboutButton = menu.findItem(R.id.menu_about);
        //CREATE ANIMATION TO HIDE THE TOOLBAR WHEN A TEST STARTS
        anim = ValueAnimator.ofInt(toolBar.getMeasuredHeight(), 0);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = toolBar.getLayoutParams();
            layoutParams.height = val;
            toolBar.setLayoutParams(layoutParams);
        });
        anim.setDuration(1000);
        //SHOW BUTTONS WHEN START
        linePwmControls.measure(View.MeasureSpec.makeMeasureSpec(toolBar.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The current-step row is measured at the toolbar's width to get its natural height while
        // still hidden; anim2 goes from that height to 0, so reverse expands it.
        anim2 = ValueAnimator.ofInt(linePwmControls.getMeasuredHeight(), 0);
        anim2.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = linePwmControls.getLayoutParams();
            layoutParams.height = val;
            linePwmControls.setLayoutParams(layoutParams);
        });
        anim2.setDuration(1000);
    }

    private void uiDialogPickTime() {
        // Pickers start from the phone's clock, not the device date; the listeners then change
        // only the picked fields of the device date.
        Calendar calendar = new GregorianCalendar();
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);
        boolean is24Format = device.getTimeFormat() == 4;
        new TimePickerDialog(fragmentActivity, timeListener, mHour, mMinute, is24Format).show();
    }

    private void uiDialogPickDate() {
        Calendar calendar = new GregorianCalendar();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(fragmentActivity, dateListener, mYear, mMonth, mDay).show();
    }

    private void changeGauge(int range) {
        // Ranges 0 to 5 each set a gauge scale and a label with current and resistance; any other
        // value leaves the gauge unchanged.
        switch (range) {
            case 0:
                mainFragment.setCurrentGauge(1.1, 0.01, 11, "1 mA\n2000 \u03a9");
                break;
            case 1:
                mainFragment.setCurrentGauge(11, 0.1, 11, "10 mA\n20 \u03a9");
                break;
            case 2:
                mainFragment.setCurrentGauge(110, 1.1, 11, "100 mA\n2000 m\u03a9");
                break;
            case 3:
                mainFragment.setCurrentGauge(1.1, 0.01, 11, "1 A\n200 m\u03a9");
                break;
            case 4:
                mainFragment.setCurrentGauge(6, 0.1, 6, "5 A\n1000 m\u03a9");
                break;
            case 5:
                mainFragment.setCurrentGauge(11, 0.1, 11, "10 A\n200 m\u03a9");
                break;
        }
    }

    /**
     * Switches between start and stop layouts. The visibility checks make each switch happen once:
     * the running branch acts only while start is visible, the stopped branch only while start is
     * hidden.
     */
    private void enableButtons(boolean enabled) {
        btStart.setEnabled(enabled);
        btStop.setEnabled(enabled);
        mCommonUI.enableButton(btFilter, enabled);
        mCommonUI.enableButton(btSetup, enabled);
        // The current-step row is disabled first and enabled again only when a run begins and
        // manual current control applies.
        linePwmControls.setEnabled(false);
        if (testRunning) {
            if (btStart.getVisibility() != View.GONE) {
                btStop.setVisibility(View.VISIBLE);
                btStart.setVisibility(View.GONE);
                if (aboutButton != null) {
                    aboutButton.setEnabled(false);
                }
                mCommonUI.enableButton(btSave, true);
                mCommonUI.enableButton(btPrinter, true);
                // The step row and toolbar animations run unless the device has auto mode and test
                // mode 1 is set, where the device controls the current.
                if (!hasAutoMode(firmware, hardware) || device.getTestMode() != 1) {
                    linePwmControls.setEnabled(true);
                    linePwmControls.setVisibility(View.VISIBLE);
                    anim.start();
                    anim2.reverse();
                }
            }
        } else {
            if (btStart.getVisibility() != View.VISIBLE) {
                btStart.setVisibility(View.VISIBLE);
                btStop.setVisibility(View.GONE);
                if (aboutButton != null) {
                    aboutButton.setEnabled(true);
                }
                mCommonUI.enableButton(btSave, false);
                mCommonUI.enableButton(btPrinter, false);
                if (!hasAutoMode(firmware, hardware) || device.getTestMode() != 1) {
                    linePwmControls.setEnabled(false);
                    anim.reverse();
                    anim2.start();
                }
                // The stopped branch also shows the finished dialog, even when reached from the
                // delayed start check.
                uiDialogFinished();
            }
        }
    }

    @Override
    public void stateChanged(int newState) {
        // Each state change clears testRunning; the next running status sets it again.
        testRunning = false;
        switch (newState) {
            case 2:
                // State 2 first reads the memory map, whose reply (-9) queues firmware, hardware,
                // setup and range reads, then enables the buttons.
                sendMessage(modbus.read.memoryMap());
                enableButtons(true);
                break;
            case 3:
                enableButtons(false);
                break;
            case 0:
                userMessage(fragmentActivity.getString(R.string.disconnected), R.drawable.chamfer_small_black, false);
                enableButtons(false);
                if (mainFragment != null) {
                    mainFragment.disconnected();
                }
                break;
            case 5:
                userMessage(fragmentActivity.getString(R.string.connection_lost), R.drawable.chamfer_small_black, false);
                enableButtons(false);
                if (mainFragment != null) {
                    mainFragment.disconnected();
                }
                break;
            case 4:
                // State 4 shows the not-responding text with the model; response 1 replaces it
                // when valid data returns.
                userMessage(fragmentActivity.getString(R.string.not_responding, model), R.drawable.chamfer_small_yellow, true);
                break;
        }
    }

    private void uiDialogWarnAboutLock() {
        final Dialog dialog = new Dialog(fragmentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no_white);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_warning));
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.md_remote_control_locked_explained);
        dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
        Button btn = dialog.findViewById(R.id.btn_yes);
        btn.setText(R.string.ok);
        btn.setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void buttonsInAutoPilot(boolean allowed) {
        // The current enabled state of one button per group is compared first, so a status reply
        // with an unchanged lock does not re-apply the same state.
        if (btFilter.isEnabled() != allowed) {
            mCommonUI.enableButton(btFilter, allowed);
            mCommonUI.enableButton(btSetup, allowed);
            mCommonUI.enableButton(btPrinter, allowed);
            mCommonUI.enableButton(btSave, allowed);
        }
        if (btCurrentSmallA.isEnabled() != allowed) {
            mCommonUI.enableButton(btCurrentSmallA, allowed);
            mCommonUI.enableButton(btCurrentSmallB, allowed);
            mCommonUI.enableButton(btCurrentMediumA, allowed);
            mCommonUI.enableButton(btCurrentMediumB, allowed);
            mCommonUI.enableButton(btCurrentLargeA, allowed);
            mCommonUI.enableButton(btCurrentLargeB, allowed);
        }
    }

    @Override
    public void processResponse(int command, String responseText) {
        // Each reply is handled by its command number; most follow-up reads are queued here, so
        // the order of cases reflects the chains of requests between them.
        switch (command) {
            //*******************************************************
            //TEST PROTOCOL
            //*******************************************************
            case 22:
                // Re-reads auto details, where available, and then the setup.
                if (hasAutoMode(firmware, hardware)) {
                    sendMessage(modbus.read.autoDetails());
                }
                sendMessage(modbus.read.setup());
                break;
            case 12:
                // The print queue counter is raised only on firmware 15 and above and stops at the
                // maximum.
                if (hasPrintQueue(firmware)) {
                    if (mPrintQueueSize < Protocol.MAX_PRINT_QUEUE) {
                        mainFragment.updatePrintQueue(++mPrintQueueSize, Protocol.MAX_PRINT_QUEUE);
                    }
                }
                break;
            // Switches straight to the stop layout before the status replies confirm a running
            // test, and clears the one-time control resend.
            case 10:
                btStop.setVisibility(View.VISIBLE);
                btStop.setEnabled(true);
                btStart.setVisibility(View.GONE);
                if (aboutButton != null) {
                    aboutButton.setEnabled(false);
                }
                mCommonUI.enableButton(btSave, true);
                mCommonUI.enableButton(btPrinter, true);
                bAlreadySent = false;
                if (!hasAutoMode(firmware, hardware) || device.getTestMode() != 1) {
                    linePwmControls.setEnabled(true);
                    linePwmControls.setVisibility(View.VISIBLE);
                    anim.start();
                    anim2.reverse();
                }
                // After 4.5 s, if no running status has arrived but stop is still shown,
                // enableButtons(true) takes its stopped branch and restores start; the finished
                // dialog it opens is dismissed and a cancelled message shown.
                handler.postDelayed(() -> {
                    if (!testRunning) {
                        if (btStop.getVisibility() == View.VISIBLE) {
                            enableButtons(true);  //FORCE TO DETECT THE ERROR IF THE TEST WAS NOT STARTED
                            if (dlgFinished != null) {
                                dlgFinished.dismiss();
                            }
                            userMessage(fragmentActivity.getString(R.string.test_cancelled), R.drawable.chamfer_small_yellow, false);
                        }
                    }
                }, 4500);
                break;
            // Ready is shown only when no test runs, so the running messages are not replaced.
            case 13:
                if (!device.statusTestRunning()) {
                    userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                }
                mainFragment.updateParameters(device);
                break;
            case 14:
                if (!device.statusTestRunning()) {
                    userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                }
                // Follows with a memory-pointer read, whose reply refreshes free memory.
                sendMessage(modbus.read.memoryPointer());
                break;
            case 16:
                sendMessage(modbus.read.currentControl());
                break;
            case 18:
                userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                optionsButton.setEnabled(true);
                break;
            case -12:
                sendMessage(modbus.read.memoryPointer());
                break;
            //*******************************************************
            //READ PROTOCOL
            //*******************************************************
            case -1:
                // Stores the device date used by the general setup dialog and its pickers.
                device.setDate(modbus.parse.date(responseText));
                break;
            // Setup reply: updates gauge, unity in Main and the parameters view; when a config
            // change was flagged by response 1, ready replaces the changed message.
            case 17:
                modbus.parse.setup(device, responseText);
                changeGauge(device.getCurrentRange());
                ((Main) fragmentActivity).updateTemperatureUnity(device.getTempUnity());
                mainFragment.updateParameters(device);
                if (configChanged) {
                    userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                    configChanged = false;
                }
                break;
            case 23:
                modbus.parse.autoDetails(device, responseText);
                break;
            case 26:
                modbus.parse.autoDetails256(device, responseText);
                break;
            // Sets the gauge for the range read; reaching this reply after readTestConfig opens
            // the test setup.
            case 8:
                device.setCurrentRange(modbus.parse.currentRange(responseText));
                changeGauge(device.getCurrentRange());
                mainFragment.updateParameters(device);
                userMessage(fragmentActivity.getString(R.string.connected), R.drawable.chamfer_small_green, false);
                if (showOverlay) {
                    showOverlay = false;
                    uiDialogTestSetup();  //SHOW THE OVERLAY AFTER GET THE CURRENT RANGE
                }
                break;
            case -16:
                firmware = modbus.parse.firmware(responseText);
                userMessage(fragmentActivity.getString(R.string.firmware_was_read), R.drawable.chamfer_small_yellow, true);
                break;
            // Hardware arrives after firmware because response -9 queues firmware first, so
            // hasAutoMode sees both values here.
            case -18:
                hardware = modbus.parse.hardware(responseText);
                if (hasAutoMode(firmware, hardware)) {
                    sendMessage(modbus.read.autoDetails());
                }
                userMessage(fragmentActivity.getString(R.string.firmware_was_read), R.drawable.chamfer_small_yellow, true);
                break;
            // With no test running and no pending auto-save, the general setup dialog opens with
            // the new free memory; otherwise the options item is re-enabled and the last
            // measurement's blocks are read.
            case -4:
                //GET THE AVAILABLE MEMORY AND THE LAST TEST POINTER
                int nTestID = modbus.parse.memoryPointer(responseText);
                device.setFreeMemory(modbus.parse.memoryFree(responseText));
                if (!device.statusTestRunning() && !waitingAutoSave) {
                    uiDialogGeneralSetup(); //SHOW THE OVERLAY AFTER GET THE FREE MEMORY WHEN NOT TEST RUNNING
                } else {
                    //ENABLE THE OPTIONS MENU
                    if (optionsButton != null) {
                        optionsButton.setEnabled(true);
                    }
                    // Reads the last 2 blocks, or 3 with compensation, ending at the pointer:
                    // pointer 120 with compensation reads 3 blocks from 118, without it 2 blocks
                    // from 119.
                    int countMeasurements = 2;
                    if (device.statusTemperatureCompensation()) {
                        countMeasurements = 3;
                    }
                    //FORCE THE READ OF THE PREVIOUS BLOCKS 2 OR 3 (AS NEEDED) TO BUILD COMPLETE NODE
                    sendMessage(modbus.read.memory(nTestID - (countMeasurements - 1), countMeasurements));
                }
                break;
            // Builds one measurement from the memory blocks, stores it under the running test's
            // row and shows it in the table.
            case -14: {
                // A new TestData copies number and date from the current run and the stored row
                // id, so saveInDatabase adds to the same test row.
                TestData testData = new TestData(this.testData.getModel(), this.testData.getSerial());
                testData.setID(currentTestDataID);
                testData.setTestNumber(this.testData.getTestNumber());
                testData.setDate(this.testData.getDate());
                testData.setSetup(device);
                Measurement measument = new Measurement();
                //DIVIDE THE RESPONSE IN BLOCKS
                String[] memoryBlocks = modbus.parse.memorySplitBlocks(responseText);
                // Block type 204 fills the result, 205 the current and 206 the temperature; other
                // types are skipped.
                for (String responseMemBlock : memoryBlocks) {
                    switch (modbus.parse.memoryGetBlockType(responseMemBlock)) {
                        case 204:
                            modbus.parse.memoryBlockResult(responseMemBlock, measument);
                            break;
                        case 205:
                            modbus.parse.memoryBlockCurrent(responseMemBlock, device, measument);
                            break;
                        case 206:
                            modbus.parse.memoryBlockTemperature(responseMemBlock, measument);
                            break;
                    }
                }
                testData.addMeasument(measument);
                saveInDatabase(testData);
                String tempRange;
                String metalType;
                String date;
                // Range and metal appear in the header only with compensation on.
                tempRange = (device.statusTemperatureCompensation()) ? FormatData.getStringTempRange(device.getTempUnity(), device.getTempRange()) : "";
                metalType = (device.statusTemperatureCompensation()) ? FormatData.getStringMetal(device.getMetalType()) : "";
                date = FormatData.getDateFormatted(testData.getDate(), device.getDateFormat(), device.getTimeFormat());
                table.setHeader(testData.getTestNumber(), date, tempRange, metalType);
                //**********************************************************************************************
                table.updateRows(testData.getMeasurementLast(), device, true);
                isSaving = false;
                // If the run has ended, the auto-save wait is over and the next test gets a new
                // database row.
                if (!testRunning) {
                    waitingAutoSave = false;
                    currentTestDataID = -1;
                }
                break;
            }
            // The memory map sets the protocol's register revision before any other read, then
            // firmware, hardware, setup and range are read in that order.
            case -9:
                Protocol.setRevisionMap(modbus.parse.memoryMap(responseText));
                userMessage(fragmentActivity.getString(R.string.memory_map_was_read), R.drawable.chamfer_small_yellow, true);
                //OK NOW READ THE NEW PARAMETERS TO FORCE A COMPLETE SETUP
                sendMessage(modbus.read.firmware());
                sendMessage(modbus.read.hardware());
                sendMessage(modbus.read.setup());
                sendMessage(modbus.read.currentRange());
                break;
            //*******************************************************
            //READ STATUS PROTOCOL
            //*******************************************************
            case 1: {
                // Status reply: updates device status and battery, handles config-changed and lock
                // flags, then either updates the running test or detects its end.
                boolean[] status = modbus.parse.statusDevice(responseText);
                device.setStatus(status);
                device.setBatteryLevel(modbus.parse.statusBatteryLevel(responseText));
                //FORCE TO ERASE THE MESSAGE AFTER GOT VALID DATA!
                if (currentMessage.equals(fragmentActivity.getString(R.string.not_responding, model))) {
                    // Once valid status returns after not-responding, the message is replaced by
                    // running or ready.
                    if (device.statusTestRunning()) {
                        userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red, true);
                    } else {
                        userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                    }
                }
                // Clears the device's changed flag and sets configChanged so the next setup reply
                // shows ready.
                if (device.statusConfigurationChanged()) {
                    userMessage(fragmentActivity.getString(R.string.md_configurations_changed), R.drawable.chamfer_small_yellow, true);
                    sendMessage(modbus.write.resetConfigChanged());
                    configChanged = true;
                }
                // While the device reports remote lock, the warning dialog opens once and the
                // control buttons stay disabled; without the lock flag the warning is re-armed.
                if (device.statusAutoPilot()) {
                    if (!warnedLock) {
                        uiDialogWarnAboutLock();
                        warnedLock = true;
                    }
                    userMessage(fragmentActivity.getString(R.string.md_remote_control_locked), R.drawable.chamfer_small_yellow, false);
                    buttonsInAutoPilot(false);
                } else {
                    warnedLock = false;
                    buttonsInAutoPilot(true);
                }
                if (device.statusTestRunning()) {
                    // While running, a second status read with argument 17 is queued on each
                    // reply.
                    sendMessage(modbus.read.status(17));
                    // From protocol version 3 the control value comes from the status. In test
                    // mode 2, if the last run ended with a control above 0 and it now reads 0,
                    // that value is written once per run.
                    if (Modbus.FIRMWARE_VERSION >= 3) {
                        this.device.setCurrentControl(modbus.parse.statusPWM(responseText));
                        if (this.device.getTestMode() == 2) {
                            if (this.device.getLastPWM() > 0 && this.device.getCurrentControl() == 0) {
                                if (!bAlreadySent) {
                                    sendMessage(modbus.write.currentControl(this.device.getLastPWM())); //FORCE TO CONTROL THE CURRENT AGAIN
                                    bAlreadySent = true;
                                }
                            }
                        }
                    }
                    // Pending steps are added to the reported value: control 400 with +25, +25 and
                    // -1 pressed gives PWM 49 and a write of 449. Below version 3 the local value
                    // is updated too, since the status does not carry it.
                    if (PWM != 0) {
                        sendMessage(modbus.write.currentControl(this.device.getCurrentControl() + PWM)); //DIFFERENCE EXISTS...
                        if (Modbus.FIRMWARE_VERSION < 3) {
                            this.device.setCurrentControl(this.device.getCurrentControl() + PWM);
                        }
                        PWM = 0;
                    }
                    // First running status of a run: fresh TestData, control reset to 0, stop
                    // layout forced and the print counter reset where supported.
                    if (!testRunning) {
                        //PREPARE FOR VIEWING AT THE SAME TABLE ON EVERY STATE
                        testData = new TestData(testData.getModel(), testData.getSerial());
                        testRunning = true;
                        this.device.setCurrentControl(0);
                        enableButtons(true); //FORCE ENABLE BUTTONS DURING THE TEST
                        if (hasPrintQueue(firmware)) {
                            mPrintQueueSize = 0;
                            mainFragment.updatePrintQueue(0, Protocol.MAX_PRINT_QUEUE);
                        }
                    }
                    Measurement measument = new Measurement();
                    // Only replies longer than 68 characters carry test number, date and
                    // measurement; shorter ones pass an empty measurement to the gauge.
                    if (responseText.length() > 68) { //EXTENDED PROTOCOL IS ENABLED...
                        testData.setTestNumber(modbus.parse.statusTestNumber(responseText));
                        mainFragment.updateTestNumber(testData.getTestNumber());
                        testData.setDate(modbus.parse.statusTestDate(responseText));
                        measument = modbus.parse.statusMeasurement(responseText);
                        measument.setCurrentRange((short) device.getCurrentRange());
                        measument.setCompensationEnabled(device.statusTemperatureCompensation());

                        // Later flags overwrite earlier ones: with flags 5 and 7 both set, the
                        // status becomes 4.
                        if (status[5]) {
                            measument.setStatus(1);
                        }
                        if (status[6]) {
                            measument.setStatus(2);
                        }
                        if (status[7]) {
                            measument.setStatus(4);
                        }
                        // Without compensation the compensated resistance and temperature are
                        // zeroed so the table does not show those columns.
                        if (!device.statusTemperatureCompensation()) {
                            measument.setResistanceCompensated(0);
                            measument.setTemperature(0);
                        }
                        testData.updateLastMeasument(measument);
                    }
                    mainFragment.update(device, measument, modbus.parse.statusVoltage(responseText));
                    // Running messages are skipped while saving or while the device is locked;
                    // from version 3 they follow flags 5, 6 and 7 in that order.
                    if (!isSaving) {
                        if (!device.statusAutoPilot()) {
                            if (Modbus.FIRMWARE_VERSION < 3) {
                                if (measument.getCurrent() < device.getMinCurrent())
                                    userMessage(fragmentActivity.getString(R.string.low_current), R.drawable.chamfer_small_red, true);
                                else
                                    userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red, true);
                            } else {
                                //CHECK THE TEST STATUS AND THEN THE DEVICE'S STATUS
                                if (status[5]) {
                                    userMessage(fragmentActivity.getString(R.string.wait), R.drawable.chamfer_small_red, true);
                                } else if (status[6]) {
                                    userMessage(fragmentActivity.getString(R.string.overrange), R.drawable.chamfer_small_red, true);
                                } else if (status[7]) {
                                    userMessage(fragmentActivity.getString(R.string.low_current), R.drawable.chamfer_small_red, true);
                                } else {
                                    userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red, true);
                                }
                            }
                        }
                    }
                } else {
                    // End of a run: with auto-save the memory pointer is read with waitingAutoSave
                    // set, so response -4 reads the last measurement; without it the test row id
                    // is reset now.
                    if (testRunning) { //OK WE DETECTED JUST NOW THE END OF A TEST
                        testRunning = false;
                        isSaving = false;
                        userMessage(fragmentActivity.getString(R.string.finished), R.drawable.chamfer_small_green, false);
                        enableButtons(true);
                        if (device.getAutoSave()) {
                            waitingAutoSave = true;
                            sendMessage(modbus.read.memoryPointer());
                        } else {
                            currentTestDataID = -1; //RESET THE TEST ID FOR THE NEXT TEST
                        }
                        //REMEMBER THE LAST PWM THAT ENDS IN THE TEST
                        device.setLastPWM(device.getCurrentControl());
                        //RESET THE CURRENT CONTROL FOR THE NEXT TEST
                        device.setCurrentControl(0);
                    }
                    // The parameters view is refreshed on every non-running status.
                    mainFragment.updateParameters(device); //UPDATE PARAMETERS
                }
                ((Main) fragmentActivity).updateBattery(device.getBatteryLevel());
                break;
            }//END CASE
        }
    }

    private void stateMachineUI() {
        // Runs every 500 ms; the map button is enabled only for an object with a stored longitude.
        if (currentObject == null) {
            table.showTable(false);
            mCommonUI.enableButton(buttonGPS, false);
            mCommonUI.enableButton(buttonPicture, false);
            mCommonUI.enableButton(buttonMap, false);
            mCommonUI.enableButton(buttonVoice, false);
        } else {
            table.showTable(true);
            mCommonUI.enableButton(buttonGPS, true);
            mCommonUI.enableButton(buttonPicture, true);
            mCommonUI.enableButton(buttonVoice, true);
            mCommonUI.enableButton(buttonMap, !currentObject.getLongitude().equals(""));
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private final android.app.TimePickerDialog.OnTimeSetListener timeListener = new android.app.TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            //HERE WE DON'T USE THE YEAR, MONTH, DAY, FROM THIS VARIABLES, JUST THE TIME
            if (ui_dlg_general_setup != null) {
                // Only hour and minute change; seconds are zeroed. The device is updated when the
                // general setup is saved.
                TextView targetField = ui_dlg_general_setup.findViewById(R.id.device_time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(device.getDate());
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                device.setDate(calendar.getTime());
                targetField.setText(FormatData.time(device.getTimeFormat(), device.getDate()));
            }
        }
    };

    /**
     * Keeps the time of day from the device date; only year, month and day change.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private final android.app.DatePickerDialog.OnDateSetListener dateListener = new android.app.DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (ui_dlg_general_setup != null) {
                TextView targetField = ui_dlg_general_setup.findViewById(R.id.device_date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(device.getDate());
                // DatePicker months start at 0, the same as Calendar, so the picked month is
                // passed on unchanged.
                calendar.set(year, monthOfYear, dayOfMonth);
                device.setDate(calendar.getTime());
                targetField.setText(FormatData.date(device.getDateFormat(), device.getDate()));
            }
        }
    };

    protected static boolean hasAutoMode(int firmware, int hardware) {
        // Firmware above 14 always has auto mode; firmware 14 has it unless hardware is 3, e.g. 14
        // with hardware 2 does, 14 with hardware 3 and any firmware below 14 do not.
        return (firmware > 14) || (firmware == 14 && hardware != 3);
    }

    /**
     * Firmware 15 and above counts print entries for the print queue display.
     */
    private boolean hasPrintQueue(int firmware) {
        return firmware >= 15;
    }
}
