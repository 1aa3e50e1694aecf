/*
 * Drives every screen and dialog for one measuring device. It builds the control buttons, the
 * toolbar and the swipe pages, plus a chain of dialogs for saved files, sites, operators, company
 * data, test objects, tests, comments, audio and pictures, all of which read and write through one
 * Database. The constructor passes itself to the Device, and update turns each Device.Changed
 * notification into button states, screen text and, when a test finishes, a result row stored in
 * the database. Communication callbacks such as stateChanged and processResponse are forwarded to
 * the Device. createSwipe, createControlButtons and setMenuItemOptions must run before the device
 * reports any state, because the view and menu fields they fill start null and are used without
 * checks. Dialogs share the selection fields (selSite, selObj, selTest and their indexes), and
 * most dialogs reopen the dialog they came from when they close.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.TM25R.ListSites;
import com.soldarix.bluelogg.devices.TM25R.ListSitesDetails;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.MTD20KWR.Device;
import com.soldarix.modbus.MTD20KWR.Measure;
import com.soldarix.modbus.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the GPS, picture, communication and Observer callbacks, so the helper objects built
 * in the constructor and the Device can all report back to this one controller.
 */
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Picture.PictureInterface,
                                                                            CommInterface, Observer {
    /**
     * Created lazily by creatDialogProgress on the first PDF export and reused afterwards.
     * showStatus writes into it, so it must exist before UiHandler delivers any status text.
     */
    private Dialog dlgProgress;

    /**
     * Stays null until createSwipe finds the pager. The voltmeter touch handler checks for null
     * before it switches page.
     */
    private ViewPager mViewPager;
    /**
     * Taken from the PagerAdapter in createSwipe. Many handlers here and in update dereference
     * these two without a null check, so createSwipe must have run before any device event or
     * dialog action reaches them.
     */
    private MainScreen ui_main_screen;
    private TableScreen ui_table;

    /**
     * Start and stop take turns being visible: start is hidden while a test runs and stop is
     * shown, and update swaps them back on STANDY_BY or TEST_CANCELLED.
     */
    private Button ui_btn_start;
    private Button ui_btn_stop;
    private ImageButton ui_ibtn_rod_distances;
    private ImageButton ui_ibtn_rho;
    private ImageButton ui_ibtn_r;
    private ImageButton ui_ibtn_voltmeter;

    // Menu items
    private MenuItem ui_menu_item_options;
    /**
     * Both menu items are looked up only once, in setMenuItemOptions. ui_menu_item_options is
     * enabled and disabled directly by stateChanged and update, so setMenuItemOptions must have
     * been called before the device connects.
     */
    private MenuItem ui_menu_item_about;

    /**
     * Selection state shared by the dialogs. An empty string means nothing is selected, and
     * handlers test for it before acting. Several handlers clear the field before starting the
     * action, so a second tap on the same button does nothing.
     */
    private String selOp = "";
    private String selSite = "";
    /**
     * Name of the data folder that is currently loaded. The delete handler compares it with
     * selSite to decide whether the loaded data, the table and the toolbar must also be reset.
     */
    private String selFileName = "";
    private String selObj = "";
    private String selTest = "";
    /**
     * List position of the loaded file, or -1 when none is loaded. It is recomputed by matching
     * saved-file URLs against the data folder name each time the saved files tab is built.
     */
    private int selFileIndex = -1;
    /**
     * One field holds two kinds of position: a row in the saved files list and a row in the sites
     * list. Whichever tab set it last owns its meaning, and actions reset it to -1 when they
     * finish.
     */
    private int selSiteIndex;
    /**
     * Row of the selected object in the objects dialog list, or -1 for none. The delete handler
     * removes the list entry at this position.
     */
    private int indexOfSelObject = -1;
    /**
     * Row of the selected test in the object test details list, or -1 for none. Both the
     * test-delete and audio-delete confirmations act only when it is set.
     */
    private int indexOfSelTest = -1;

    private final FragmentActivity fragmentActivity;
    private final CommonUI mCommonUI;

    /**
     * Builds PDF reports. It receives a UiHandler bound to the main looper, so status text posted
     * from the export thread ends up in showStatus on the UI thread.
     */
    private final ReportPDF report;

    /**
     * Picture comes from a shared instance, and initialize binds it to this activity and to this
     * controller as the receiver of pictureStatus.
     */
    private final Picture picture;
    private final GPS mGPS;
    private final Audio audio;
    private final GoogleMaps map;

    /**
     * The Device owns the connection and the measurement state. Database keeps the files, sites,
     * operators, objects and results for this device model.
     */
    private final Device device;
    private final Database database;

    /**
     * Builds the helpers first, then the Device, and then the Database. The Database must come
     * after the Device because it is created from the model that device.info() reports. The last
     * four calls prepare the equipment identity and the folder and files that the dialogs read
     * later.
     */
    public Controller(FragmentActivity fragmentActivity, CommonUI commonUI,
                      String name, String serial) {
        this.fragmentActivity = fragmentActivity;
        mCommonUI = commonUI;

        picture = Picture.getInstance();
        picture.initialize(fragmentActivity, this);

        mGPS = new GPS(this, fragmentActivity);
        audio = new Audio(fragmentActivity);
        map = new GoogleMaps(fragmentActivity);

        // The handler runs on the main looper whichever thread posts to it, which is what lets
        // report generation on a worker thread update the progress dialog.
        report = new ReportPDF(fragmentActivity, new UiHandler(Looper.getMainLooper(), this));

        // The serial is set on DeviceInfo before Device is constructed, so the Device and the
        // Database see the complete identity from the start.
        DeviceInfo deviceInfo = new DeviceInfo(name);
        deviceInfo.setSerial(serial);
        device = new Device(deviceInfo, this);
        // Database is keyed by the device's model, which is read back from the Device rather than
        // from the name parameter.
        database = new Database(fragmentActivity, device.info().getModel());
        // set the equipment model and serial.
        database.setEquipmentModel(device.info().getModel(), device.info().getSerial());
        // makes sure that the data folder exists
        database.createFolder();
        // creates the company file
        database.createCompanyFile();
        // creates the sites file
        database.createSitesFile();
    }

    /**
     * Cache of the last message, color and busy flag pushed to Main. userMessage compares against
     * these three values so that repeated update events with the same content cause no redundant
     * redraw.
     */
    private String BOX_MESSAGE = "";
    private int BOX_COLOR = 0;
    private boolean BOX_BUSY = false;
    /**
     * Forwards to Main only when at least one of message, color or busy differs from the cached
     * values, and then stores the new values. For example, two BUSY events in a row produce one
     * call, because the wait text, the yellow drawable and the busy flag all match the second
     * time.
     */
    private void userMessage(String message, int color, boolean busy) {
        if (! BOX_MESSAGE.equals(message) || BOX_COLOR != color || BOX_BUSY != busy) {
            BOX_MESSAGE = message;
            BOX_COLOR = color;
            BOX_BUSY = busy;
            ((Main) fragmentActivity).message(message, color, busy);
        }
    }

    /**
     * Passes communication messages straight to Main, which keeps the message log.
     */
    @Override
    public void addMessage(Message msg) {
        ((Main) fragmentActivity).addMessage(msg);
    }

    /**
     * Assumes dlgProgress has already been built by creatDialogProgress, and writes the status
     * line of the progress layout.
     */
    private void showStatus(String str) {
        ((TextView) dlgProgress.findViewById(R.id.status)).setText(str);
    }

    /**
     * Formats finished-test dates as day/month/two-digit year with 24-hour time. The locale is
     * fixed to US so that the digits and separators do not depend on the phone's locale.
     */
    private final SimpleDateFormat savedDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

    /**
     * Static nested handler that holds only a weak reference, so a queued status message does not
     * keep the Controller reachable. msg.obj is expected to be a String.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<Controller> mActivity;

        UiHandler(Looper looper, Controller controller) {
            super(looper);
            mActivity = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // If the controller has already been collected, the status message is dropped
            // silently.
            Controller controller = mActivity.get();
            if (controller != null) {
                controller.showStatus((String) msg.obj);
            }
        }
    }

    private void setSelOp(String value) {
        selOp = value;
    }

    private void setSelSite(String value) {
        selSite = value;
    }

    private void setSelObj(String value) {
        selObj = value;
    }

    /**
     * enable / disable the map button, depending on any object having a gps record.
     */
    private void checkGpsData() {
        // Starts disabled and turns the map button on at the first object whose first GPS field is
        // non-empty; the loop stops at that match. If getObjects returns null, the button stays
        // disabled. The first field is the one the object details dialog shows as longitude.
        enableButtonImage(R.id.btn_map, false);
        if (database.getObjects() != null) {
            for (String object : database.getObjects()) {
                String[] gpsLocation = database.getGpsData(object);
                if (!gpsLocation[0].equals("")) {
                    enableButtonImage(R.id.btn_map, true);
                    break;
                }
            }
        }
    }

    /**
     * shows options (auto connection switch)
     */
    private void createOptionsDialog() {
        // Options dialog holding only the auto-connection switch. Changes take effect immediately,
        // with no separate save step.
        final Dialog dlgConfig = new Dialog(fragmentActivity);

        dlgConfig.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgConfig.setContentView(R.layout.dialog_options);
        if (dlgConfig.getWindow() != null) {
            dlgConfig.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlgConfig.findViewById(R.id.dlg_title)).setText(R.string.options);
        ((ImageView) dlgConfig.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_states);

        // The switch starts from the Device's current setting rather than from any stored
        // preference here.
        SwitchCompat sw_autoconn = dlgConfig.findViewById(R.id.switch_connection);
        sw_autoconn.setChecked(device.getAutoConn());
        // Writes the new state to the Device, then reports to Main the value read back from the
        // Device, so Main shows whatever the Device actually holds.
        sw_autoconn.setOnCheckedChangeListener((view, checked) -> {
            device.setAutoConn(checked);
            ((Main) fragmentActivity).updateAutoConn(device.getAutoConn());
        });

        // The shared options layout has this button; it is hidden in this dialog, and both close
        // and cancel simply dismiss.
        dlgConfig.findViewById(R.id.btn_switch).setVisibility(View.GONE);
        dlgConfig.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlgConfig.dismiss());
        dlgConfig.findViewById(R.id.btn_cancel).setOnClickListener(v -> dlgConfig.dismiss());

        dlgConfig.show();
    }

    /**
     * shows resistivity mode options: rod distance (1 to 50) and rod depth.
     */
    private void uiDlgModeResistivity() {
        // Not cancelable by an outside touch, so the user leaves only through save, cancel or
        // close.
        final Dialog dlg = new Dialog(fragmentActivity);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_rod_distances);
        dlg.setCanceledOnTouchOutside(false);
        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_small);
        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.soil_resistivity);

        // Position 0 is the "- - -" placeholder and positions 1 to 50 show the numbers 1 to 50, so
        // a spinner position equals the distance value. device.getDistance() is used directly as
        // the selection, and the chosen position is saved as the distance. For example, position
        // 12 shows "12" and stores 12.
        final List<String> list = new ArrayList<>();
        list.add("- - -");
        for (int i = 0; i < 50; i++) {
            list.add(String.valueOf(i + 1));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(fragmentActivity,
                android.R.layout.simple_spinner_dropdown_item, list);

        final Spinner spn_option = dlg.findViewById(R.id.spn_option);
        spn_option.setAdapter(dataAdapter);
        spn_option.setVisibility(View.VISIBLE);
        spn_option.setSelection(device.getDistance());

        final EditText txtEdit = dlg.findViewById(R.id.ui_edt_depth);
        // The depth is shown with String.valueOf of the stored double, so a depth of 1 appears as
        // "1.0".
        txtEdit.setText(String.valueOf(device.getRodDeep()));

        Button btnYes = dlg.findViewById(R.id.bt_yes);
        btnYes.setText(R.string.save);
        // The distance is saved before the depth is parsed. If the depth text is not a valid
        // double, the exception is swallowed and the dialog stays open, with the new distance
        // already applied to the Device.
        btnYes.setOnClickListener(v -> {
            int n = spn_option.getSelectedItemPosition();
            device.setDistance(n);
            try {
                device.setRodDeep(Double.parseDouble(txtEdit.getText().toString()));
                dlg.dismiss();
            }
            catch (Exception e) { /* nothing to do */ }
        });
        Button btnNo = dlg.findViewById(R.id.bt_no);
        btnNo.setText(R.string.cancel);
        btnNo.setOnClickListener(v -> dlg.dismiss());

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlg.dismiss());

        dlg.show();
    }

    /**
     * opens the manager dialog on the saved files tab.
     */
    private void showSavedFiles() {
        // Tab 0 is the saved files tab in createManagerDialog's tab order.
        createManagerDialog(0); // saved files as default
    }

    /**
     * dialog for managers, show options (tabs) for sites, operators, saved files
     * and company data.
     */
    private void createManagerDialog(int tabItem) {
        // Builds four tabs in a fixed order: 0 saved files, 1 sites, 2 operators, 3 company. The
        // tabItem values passed by other dialogs depend on this order, as does the switch in the
        // tab-change listener: site dialogs return with 1 and operator dialogs with 2.
        final Dialog manager = new Dialog(fragmentActivity, R.style.MyThemeCompat);
        manager.requestWindowFeature(Window.FEATURE_NO_TITLE);
        manager.setCanceledOnTouchOutside(false);

        manager.setContentView(R.layout.dialog_tab);
        if (manager.getWindow() != null) {
            manager.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            manager.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        TabHost tabHost = manager.findViewById(R.id.tabhost);
        tabHost.setup();
        // Tabs share one divider drawable between indicators.
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.files_manager),
                R.drawable.ic_manager_small, tabHost), R.id.dlg_savedfiles, tabHost);
        // Only the saved files tab is wired here. Tab 0 becomes current as soon as the first tab
        // is added, so choosing it again later fires no change event. The other tabs are wired by
        // the listener when they are first shown.
        setTabSavedFilesFunctions(manager);

        addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.clients),
                R.drawable.ic_sites, tabHost), R.id.dlg_sites, tabHost);

        addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.operators),
                R.drawable.ic_operator, tabHost), R.id.dlg_operator, tabHost);

        addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.firm),
                R.drawable.ic_company, tabHost), R.id.dlg_comp, tabHost);

        // Rebuilds a tab's list and listeners every time that tab becomes current, so sites,
        // operators or company data changed elsewhere show up fresh. setOnClickListener replaces
        // the earlier listeners, so handlers do not pile up.
        tabHost.setOnTabChangedListener(tabId -> {
            int idx = tabHost.getCurrentTab();
            // sync tabs when clicked
            switch (idx) {
                case 0:
                    setTabSavedFilesFunctions(manager);
                    break;
                case 1:
                    setTabSitesFunctions(manager);
                    break;
                case 2:
                    setTabOperatorsFunctions(manager);
                    break;
                case 3:
                    setTabCompanyFunctions(manager);
                    break;
            }
        });

        manager.findViewById(R.id.btn_close_manager).setOnClickListener(v -> manager.dismiss());

        // Switching to a different tab here fires the listener above. That is how tabs 1 to 3 get
        // their content when a dialog reopens the manager directly on them.
        tabHost.setCurrentTab(tabItem);

        manager.show();
    }

    /**
     * Inflates the tab layout with the tab widget as parent only for its layout parameters and
     * does not attach it, because addTab attaches the view itself. The title is upper-cased using
     * the default locale.
     */
    private View getTabIndicator(String title, int icon, TabHost tabHost) {
        View view = LayoutInflater.from(fragmentActivity).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        TextView tv = view.findViewById(R.id.tab_title);
        tv.setText(title.toUpperCase(Locale.getDefault()));
        ImageView iv = view.findViewById(R.id.tab_icon);
        iv.setImageResource(icon);
        return view;
    }

    private void addTabSpec(View indicator, int content, TabHost tabHost) {
        // The tag is built from the content view id, which keeps it distinct for each of the four
        // tabs.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab_" + content);
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(content);
        tabHost.addTab(tabSpec);
    }

    /**
     * saved files tab
     * - load, delete, export file.
     * - create new test.
     * @param manager is the manager dialog, to close as needed
     */
    private void setTabSavedFilesFunctions(final Dialog manager) {
        // Sets up the saved files tab: selecting a file shows its details and enables load, delete
        // and export, and new starts a test setup.
        final ListView lst_files = manager.findViewById(R.id.list_savedfiles);
        Button btn_load = manager.findViewById(R.id.btn_load);
        Button btn_delete = manager.findViewById(R.id.btn_delete);
        Button btn_new = manager.findViewById(R.id.btn_new);
        Button btn_export_email = manager.findViewById(R.id.btn_email);

        // Load, delete and export stay disabled until a row is selected or a loaded file is
        // preselected below.
        enableButton(btn_load, false);
        enableButton(btn_delete, false);
        enableButton(btn_export_email, false);

        // The same list object is given to the adapter, so removing an entry from sites and then
        // calling notifyDataSetChanged removes the row on screen.
        final ArrayList<ListSites> sites = database.getSavedFiles();

        final ListSitesDetails mCustomArrayAdapter = new ListSitesDetails(fragmentActivity, sites);

        lst_files.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lst_files.setAdapter(mCustomArrayAdapter);
        // Selecting a row stores its URL in both selSite and selObj, remembers the row in
        // selSiteIndex, and asks the database for that file's details so the adapter can display
        // them under the selected row.
        lst_files.setOnItemClickListener((adapterView, view, i, l) -> {
            ListSites site = (ListSites) adapterView.getItemAtPosition(i);
            selSite = site.getUrl();
            setSelObj(site.getUrl());
            selSiteIndex = i;
            mCustomArrayAdapter.setSelectedFileDetails(database.getDataFileDetails(site.getUrl()));
            mCustomArrayAdapter.setSelectedIndex(i);
            mCustomArrayAdapter.notifyDataSetChanged();
            enableButton(btn_load, true);
            enableButton(btn_delete, true);
            enableButton(btn_export_email, true);
        });

        // When a data file is already loaded, it is preselected. The loop finds the row whose URL
        // equals the folder name; if several match, the last one wins, and if none match,
        // selFileIndex keeps its previous value.
        if (database.getDataFolder() != null) {
            selFileName = database.getDataFolder().getName();
            for (int j = 0; j < sites.size(); j++) {
                if (sites.get(j).getUrl().equals(selFileName)) {
                    selFileIndex = j;
                }
            }
            selSite = selFileName;
            selSiteIndex = selFileIndex;
            mCustomArrayAdapter.setSelectedFileDetails(database.getDataFileDetails(selSite));
            mCustomArrayAdapter.setSelectedIndex(selFileIndex);
            lst_files.setItemChecked(selFileIndex, true);
            mCustomArrayAdapter.notifyDataSetChanged();
            enableButton(btn_load, true);
            enableButton(btn_delete, true);
            enableButton(btn_export_email, true);
        }

        // Cancels any GPS lookup still in progress before switching files, so a late location is
        // not written to an object of the new file. It then loads the file, clears the current
        // object, enables details, disables recording, refreshes the map button and moves on to
        // the objects dialog.
        btn_load.setOnClickListener(v -> {
            mGPS.cancel();
            selFileName = selSite;
            selFileIndex = selSiteIndex;
            database.loadDataFile(selFileName);
            database.setCurrentObject("");
            enableButtonImage(R.id.bt_details, true);
            enableButtonImage(R.id.bt_record, false);
            checkGpsData();
            manager.dismiss();
            createObjectsDialog();
        });

        // Exports only with a file selected. The progress dialog is built once and reused; the PDF
        // is generated on a new thread, which dismisses the dialog when generate returns.
        btn_export_email.setOnClickListener(v -> {
            if (!selSite.equals("")) {
                if (dlgProgress == null) {
                    creatDialogProgress();
                }
                dlgProgress.show();

                new Thread(() -> {
                    report.generate(database, selSite);
                    dlgProgress.dismiss();
                }).start();
            }
        });

        // Asks for confirmation before deleting the selected saved file.
        btn_delete.setOnClickListener(v -> {
            final Dialog dlgDeleteFile = new Dialog(fragmentActivity);
            dlgDeleteFile.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgDeleteFile.setCanceledOnTouchOutside(false);
            dlgDeleteFile.setContentView(R.layout.dialog_yes_no);
            if (dlgDeleteFile.getWindow() != null) {
                dlgDeleteFile.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView) dlgDeleteFile.findViewById(R.id.dlg_title)).setText(R.string.file_delete);
            ((ImageView) dlgDeleteFile.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlgDeleteFile.findViewById(R.id.message)).setText(R.string.file_delete_confirm);

            dlgDeleteFile.findViewById(R.id.btn_close_dlg).setOnClickListener(b -> dlgDeleteFile.dismiss());
            dlgDeleteFile.findViewById(R.id.btn_no).setOnClickListener(b -> dlgDeleteFile.dismiss());

            Button btnYes = dlgDeleteFile.findViewById(R.id.btn_yes);
            // selSite is cleared before the delete so that a repeated tap cannot delete again. If
            // the deleted file is the loaded one, the GPS lookup is also cancelled, database state
            // is cleared, the table and reading are reset, and every object-related toolbar button
            // is disabled. The row removed from the list is the adapter's selected index.
            btnYes.setOnClickListener(b -> {
                if (!selSite.equals("")) {
                    String tmp = selSite;
                    selSite = "";
                    database.deleteDataFile(tmp);
                    if (tmp.equals(selFileName)) {
                        mGPS.cancel();
                        database.clear();
                        selFileName = "";
                        selFileIndex = -1;
                        selSiteIndex = -1;
                        ui_table.getAdapter().clear();
                        ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
                        enableButtonImage(R.id.bt_details, false);
                        enableButtonImage(R.id.bt_gps, false);
                        enableButtonImage(R.id.bt_picture, false);
                        enableButtonImage(R.id.bt_record, false);
                        enableButtonImage(R.id.btn_map, false);
                        database.setCurrentObject("");
                    }
                    selObj = "";
                    selTest = "";
                    int idx = mCustomArrayAdapter.getSelectedIndex();
                    sites.remove(idx);
                    lst_files.setItemChecked(-1, true);
                    mCustomArrayAdapter.setSelectedIndex(-1);
                    mCustomArrayAdapter.notifyDataSetChanged();
                    enableButton(btn_export_email, false);
                    enableButton(btn_load, false);
                    enableButton(btn_delete, false);
                }
                dlgDeleteFile.dismiss();
            });

            dlgDeleteFile.show();
        });

        // Goes straight to test setup only when the site spinner would offer more than one entry.
        // Otherwise it opens the add-site dialog in mode 1, which continues to test setup after a
        // site is saved.
        btn_new.setOnClickListener(v -> {
            enableButtonImage(R.id.bt_record, false);
            if (database.getSitesForSpinner().length > 1) {
                mGPS.cancel();
                createTestSetupDialog();
            } else {
                createSiteAddDialog(1);
            }
            manager.dismiss();
        });
    }

    /**
     * sites tab – edit, add new, delete
     * @param manager is the manager dialog, to close as needed
     */
    private void setTabSitesFunctions(final Dialog manager) {

        // Sites tab: lists the sites sorted by name, with add, edit and delete. Edit and delete
        // stay disabled until a row is chosen.
        final ListView lst_sites = manager.findViewById(R.id.list_sites);
        Button btn_add = manager.findViewById(R.id.btn_sites_new);
        Button btn_delete = manager.findViewById(R.id.btn_site_delete);
        Button btn_edit = manager.findViewById(R.id.btn_sites_edit);

        enableButton(btn_edit, false);
        enableButton(btn_delete, false);

        final List<String> sitesList;

        // Collections.sort sorts the returned list in place. The adapter uses that same list, so
        // the delete handler's removal shows up after notifyDataSetChanged.
        if (database.getSites() != null) {
            sitesList = database.getSites();
            Collections.sort(sitesList);
        } else {
            sitesList = new ArrayList<>();
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity,
                                                                R.layout.simple_list_item, R.id.text1, sitesList);
        lst_sites.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lst_sites.setAdapter(adapter);
        // The site name is read from the row's TextView, and its position goes into the shared
        // selSiteIndex that the delete handler uses.
        lst_sites.setOnItemClickListener((adapterView, view, i, l) -> {
            setSelSite(((TextView) view).getText().toString());
            selSiteIndex = i;
            enableButton(btn_edit, true);
            enableButton(btn_delete, true);
        });

        // Mode 0 makes the add dialog return to the manager on the sites tab, whether the user
        // saves or cancels.
        btn_add.setOnClickListener(v -> {
            createSiteAddDialog(0);
            // makes sure the edit site still disable.
            selSiteIndex = -1;
            manager.dismiss();
        });

        // Clears the selection before opening the edit dialog. The edit dialog reopens the manager
        // itself when it closes.
        btn_edit.setOnClickListener(v -> {
            if (!selSite.equals("")) {
                String tmp = selSite;
                selSite = "";
                selSiteIndex = -1;
                createSiteDetailsDialog(tmp);
                manager.dismiss();
            }
        });

        btn_delete.setOnClickListener(v -> {
            final Dialog dlg = new Dialog(fragmentActivity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setContentView(R.layout.dialog_yes_no);
            if (dlg.getWindow() != null) {
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.site_delete);
            ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlg.findViewById(R.id.message)).setText(R.string.site_delete_confirm);

            dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(b -> dlg.dismiss());
            dlg.findViewById(R.id.btn_no).setOnClickListener(b -> dlg.dismiss());
            Button btnYes = dlg.findViewById(R.id.btn_yes);
            // Acts only when both a name and a position are set. It removes the site from the
            // database by name and from the on-screen list by position, then clears the check mark
            // and disables edit and delete.
            btnYes.setOnClickListener(b -> {
                if (!selSite.equals("") && selSiteIndex != -1) {
                    String tmp = selSite;
                    selSite = "";
                    database.removeSite(tmp);
                    int idx = selSiteIndex;
                    selSiteIndex = -1;
                    sitesList.remove(idx);
                    lst_sites.setItemChecked(-1, true);
                    adapter.notifyDataSetChanged();
                    enableButton(btn_edit, false);
                    enableButton(btn_delete, false);
                }
                dlg.dismiss();
            });

            dlg.show();
        });
    }

    /**
     * operators tab - edit, add new operator
     * @param manager is the manager dialog, to close as needed
     */
    private void setTabOperatorsFunctions(final Dialog manager) {
        // Operators tab: lists operators sorted by name. When there are none, a single empty row
        // is shown so the list is not empty.
        final ListView lst_operator = manager.findViewById(R.id.list_operator);

        String[] opList;

        if (database.getOperators() != null) {
            opList = database.getOperators();
            Arrays.sort(opList);
        } else {
            opList = new String[]{""};
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_list_item,
                                                                R.id.text1, opList);
        lst_operator.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lst_operator.setAdapter(adapter);
        // Removes the suffix marking the default operator, a space followed by the localized
        // defaults text, so that selOp holds the plain operator name that the database lookups
        // expect.
        lst_operator.setOnItemClickListener((adapterView, view, i, l) -> {
            if (view instanceof TextView) {
                TextView txt = (TextView) view;
                // removing the default text
                setSelOp(txt.getText().toString().replace(" " + fragmentActivity.getResources().getString(R.string.defaults), ""));
            }
        });

        Button btn_add = manager.findViewById(R.id.btn_operator_new);
        // The manager is dismissed here; the add dialog reopens it on tab 2 when it closes.
        btn_add.setOnClickListener(v -> {
            createOperatorAddDialog();
            manager.dismiss();
        });

        Button btn_edit = manager.findViewById(R.id.btn_operator_edit);
        // Edit clears selOp before opening the details dialog, so a second tap needs a new
        // selection.
        btn_edit.setOnClickListener(v -> {
            if (!selOp.equals("")) {
                String tmp = selOp;
                selOp = "";
                createOperatorDetailsDialog(tmp);
                manager.dismiss();
            }
        });
    }

    /**
     * cadastral company data.
     * @param manager - the manager dialog, used for save and to cancel actions.
     */
    private void setTabCompanyFunctions(final Dialog manager) {
        // The company array is read by index: 0 name, 1 address, 2 city, 3 state, 4 zip, 5 phone,
        // 6 fax. updateCompany receives the fields in the same order. When the array is null, the
        // fields keep whatever the layout holds.
        String company[] = database.getCompany();

        TextView txtCompany = manager.findViewById(R.id.txt_company);
        TextView txtAddress = manager.findViewById(R.id.txt_address);
        TextView txtCity = manager.findViewById(R.id.txt_city);
        TextView txtState = manager.findViewById(R.id.txt_state);
        TextView txtZip = manager.findViewById(R.id.txt_zip);
        TextView txtPhone = manager.findViewById(R.id.txt_phone);
        TextView txtFax = manager.findViewById(R.id.txt_fax);

        if (company != null) {
            txtCompany.setText(company[0]);
            txtAddress.setText(company[1]);
            txtCity.setText(company[2]);
            txtState.setText(company[3]);
            txtZip.setText(company[4]);
            txtPhone.setText(company[5]);
            txtFax.setText(company[6]);
        }

        Button btn_save = manager.findViewById(R.id.btn_firm_save);
        // Saves all seven fields and closes the whole manager dialog.
        btn_save.setOnClickListener(v -> {
            database.updateCompany(txtCompany.getText().toString(), txtAddress.getText().toString(),
                                   txtCity.getText().toString(), txtState.getText().toString(),
                                   txtZip.getText().toString(), txtPhone.getText().toString(),
                                   txtFax.getText().toString());
            manager.dismiss();
        });

        // Only empties the text fields; nothing is written until save is pressed.
        Button btn_cancel = manager.findViewById(R.id.btn_firm_clean);
        btn_cancel.setOnClickListener(v -> {
            txtCompany.setText("");
            txtAddress.setText("");
            txtCity.setText("");
            txtState.setText("");
            txtZip.setText("");
            txtPhone.setText("");
            txtFax.setText("");
        });
    }

    /**
     * shows the test details screen: test site, contact, operator and the
     * list of objects of the current file, with options to add, edit and delete objects.
     */
    private void createObjectsDialog() {
        // Resets the object selection on every open; it is set again below if the database has a
        // current object.
        indexOfSelObject = -1;

        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes this dialog, so the user must leave through a
        // button. The close handler is what loads the current object's results into the table.
        dlg.setCancelable(false);
        dlg.setContentView(R.layout.dialog_test_details);
        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        TextView title = dlg.findViewById(R.id.dlg_title);
        title.setText(R.string.tests_details);

        ImageView icon = dlg.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_details_50);

        TextView txtTestSite = dlg.findViewById(R.id.txt_testsite);
        TextView txtContact = dlg.findViewById(R.id.txt_contact);
        TextView txtOperator = dlg.findViewById(R.id.txt_operator);

        // The site name, contact and operator come from the loaded file, not from the site and
        // operator lists: index 0 of each returned array is shown.
        String tmp = database.getCurrentTestSiteName();
        String[] sites = database.getFileSiteDetails();
        String[] operator = database.getOperatorFromFile();

        txtTestSite.setText(tmp);
        txtContact.setText(sites[0]);
        txtOperator.setText(operator[0]);

        Button btn_edit = dlg.findViewById(R.id.btn_edit);
        Button btn_delete = dlg.findViewById(R.id.btn_object_delete);
        Button btn_add = dlg.findViewById(R.id.btn_object_new);
        Button btn_cfg = dlg.findViewById(R.id.btn_object_edit);
        Button btn_cancel = dlg.findViewById(R.id.btn_object_cancel);
        Button btn_comments = dlg.findViewById(R.id.btn_comments);

        btn_cancel.setText(R.string.close);
        enableButton(btn_cfg, false);
        enableButton(btn_delete, false);

        final ListView listView = dlg.findViewById(R.id.list_object);
        // The adapter holds this same list, so removing an object from it and calling
        // notifyDataSetChanged updates the display.
        final List<String> listObjects = database.getObjectsList();
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(fragmentActivity,
                R.layout.simple_list_item, R.id.text1, listObjects);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(arrayAdapter);

        TextView lstTxt = dlg.findViewById(R.id.lbl_obj_list);
        // The object count is appended to the label text when the dialog is built.
        lstTxt.append(" (" + listObjects.size() + ")");

        final TextView txtCommentsLabel = dlg.findViewById(R.id.lbl_obs);
        // If the database already has a current object, its row is found and preselected, the hint
        // label is hidden, edit and delete are enabled, and the close button reads as ready to
        // measure.
        if (!database.getCurrentObject().equals("")) {
            setSelObj(database.getCurrentObject());
            for (int i = 0; i < listObjects.size(); i++) {
                if (database.getCurrentObject().equals(listObjects.get(i))) {
                    indexOfSelObject = i;
                    txtCommentsLabel.setVisibility(View.GONE);
                    btn_cancel.setText(R.string.ready_measure);
                    enableButton(btn_cfg, true);
                    enableButton(btn_delete, true);
                }
            }
        }
        if (indexOfSelObject > -1) {
            listView.setItemChecked(indexOfSelObject, true);
            listView.smoothScrollToPosition(indexOfSelObject);
        }

        // Choosing an object makes it the database's current object, which later test results are
        // stored under. GPS and picture are enabled, and recording is disabled until a new test
        // finishes, because update enables recording only after storing a result.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String obj = ((TextView) view).getText().toString();
            indexOfSelObject = i;
            listView.setItemChecked(i, true);
            setSelObj(obj);
            database.setCurrentObject(obj);
            enableButtonImage(R.id.bt_record, false);
            enableButtonImage(R.id.bt_gps, true);
            txtCommentsLabel.setVisibility(View.GONE);
            enableButtonImage(R.id.bt_picture, true);
            btn_cancel.setText(R.string.ready_measure);
            enableButton(btn_cfg, true);
            enableButton(btn_delete, true);
        });

        btn_delete.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(fragmentActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_yes_no);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.object_delete);
            ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.object_delete_confirm);

            dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(b -> dialog.dismiss());
            dialog.findViewById(R.id.btn_no).setOnClickListener(b -> dialog.dismiss());
            Button btnYes = dialog.findViewById(R.id.btn_yes);
            // Deleting the current object also clears the database's current object and the table,
            // and disables the object buttons. The list entry is removed at indexOfSelObject, and
            // checkGpsData then recomputes the map button from the remaining objects.
            btnYes.setOnClickListener(b -> {
                if (!selObj.equals("")) {
                    String tmp1 = selObj;
                    selObj = "";
                    if (database.getCurrentObject().equals(tmp1)) {
                        database.setCurrentObject("");
                        ui_table.getAdapter().clear();
                        enableButtonImage(R.id.bt_gps, false);
                        enableButtonImage(R.id.bt_picture, false);
                        enableButtonImage(R.id.bt_record, false);
                        enableButtonImage(R.id.btn_map, false);
                    }
                    database.removeObject(tmp1);
                    listObjects.remove(indexOfSelObject);
                    indexOfSelObject = -1;
                    listView.setItemChecked(-1, true);
                    arrayAdapter.notifyDataSetChanged();
                    txtCommentsLabel.setVisibility(View.VISIBLE);
                    btn_cancel.setText(R.string.close);
                    enableButton(btn_cfg, false);
                    enableButton(btn_delete, false);
                    checkGpsData();
                }
                dialog.dismiss();
            });
            dialog.show();
        });

        // Passes the site name read when this dialog opened. The edit dialog reopens this dialog
        // when it closes.
        btn_edit.setOnClickListener(b -> {
            updateTestsiteDetails(tmp);
            dlg.dismiss();
        });

        // Clears the object selection before opening the add dialog, and this dialog closes.
        btn_add.setOnClickListener(b -> {
            setSelObj("");
            createObjectAddDialog();
            dlg.dismiss();
        });

        // Opens the test list for the selected object on top of this dialog, which stays open
        // beneath it.
        btn_cfg.setOnClickListener(b -> {
            if (!selObj.equals("")) {
                createObjectTestDetailsDialog();
            }
        });

        // When an object is current, its stored results are appended to the main table before the
        // dialog closes. The selection is then cleared, but the database's current object stays
        // set.
        View.OnClickListener close = b -> {
            // update the current object results
            if (!database.getCurrentObject().equals("")) {
                ArrayList<MeasureAndroid> listResults;
                listResults = database.getTestResults(database.getCurrentObject());
                ui_table.getAdapter().addAll(listResults);
            }
            setSelObj("");
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(close);
        btn_cancel.setOnClickListener(close);

        // This dialog closes; the comments dialog reopens it on save or cancel.
        btn_comments.setOnClickListener(b -> {
            createCommentsDialog();
            dlg.dismiss();
        });

        dlg.show();
    }

    /**
     * The progress dialog has no close button and ignores outside touches, so only the export
     * thread's dismiss removes it.
     */
    private void creatDialogProgress() {
        dlgProgress = new Dialog(fragmentActivity);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress.setContentView(R.layout.progress_bar);
        if (dlgProgress.getWindow() != null) {
            dlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlgProgress.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView) dlgProgress.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
        dlgProgress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        dlgProgress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    /**
     * cadastral selection of site and operator. used when creating a new file.
     */
    public void createTestSetupDialog() {
        // Test setup for a new file: pick a site and an operator and name the first object. Cancel
        // and close go back to the manager on the saved files tab.
        final Dialog dlgNew = new Dialog(fragmentActivity);

        dlgNew.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgNew.setCanceledOnTouchOutside(false);
        dlgNew.setContentView(R.layout.dialog_test_setup);
        if (dlgNew.getWindow() != null) {
            dlgNew.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlgNew.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlgNew.findViewById(R.id.dlg_title)).setText(R.string.test_setup);
        ((ImageView) dlgNew.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

        final Spinner operator = dlgNew.findViewById(R.id.spinner_operator);
        final Spinner site = dlgNew.findViewById(R.id.spinner_sites);
        final TextView tName = dlgNew.findViewById(R.id.txt_object_name);

        // sets the default operator visible when exists.
        String[] operatorArray = database.getOperatorsOrderByDefault();

        // Operators come pre-ordered by getOperatorsOrderByDefault, so the spinner's initial
        // selection is the first entry of that order.
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(fragmentActivity,
                R.layout.simple_spinner_dropdown_item_hint, operatorArray);
        operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operator.setAdapter(operatorAdapter);

        String[] sitesArray = database.getSitesForSpinner();
        ArrayAdapter<String> siteAdapter = new ArrayAdapter<>(fragmentActivity,
                R.layout.simple_spinner_dropdown_item_hint, sitesArray);
        siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        site.setAdapter(siteAdapter);

        View.OnClickListener btnClose = v -> {
            dlgNew.dismiss();
            createManagerDialog(0);
        };

        dlgNew.findViewById(R.id.btn_close_dlg).setOnClickListener(btnClose);
        dlgNew.findViewById(R.id.btn_cancel).setOnClickListener(btnClose);

        Button btnSave = dlgNew.findViewById(R.id.btn_save);
        // Needs both a site and an object name. The new file is created and saved before the
        // object is added and made current, so the object belongs to the new file. The object
        // buttons are enabled, recording stays off until a test finishes, and the table and
        // resistance reading are reset.
        btnSave.setOnClickListener(b -> {
            String selSite = String.valueOf(site.getSelectedItem());
            String selOperator = String.valueOf(operator.getSelectedItem());
            String objName = tName.getText().toString();

            if (!selSite.equals("") && !objName.equals("")) {
                database.New(selSite, selOperator);
                database.Save();
                database.addTestObject(objName);
                database.setCurrentObject(objName);
                enableButtonImage(R.id.bt_gps, true);
                enableButtonImage(R.id.bt_picture, true);
                enableButtonImage(R.id.bt_details, true);
                enableButtonImage(R.id.bt_record, false);
                ui_table.getAdapter().clear();
                ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
                dlgNew.dismiss();
            }
        });

        dlgNew.show();
    }

    /**
     * @param module is where the call is being made from:
     * 0 to site screen, 1 to create a new file (test setup),
     */
    private void createSiteAddDialog(final int module) {
        // module selects where the dialog returns to: 0 goes back to the manager's sites tab, 1
        // continues to test setup after a successful save.
        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_site);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.site_new);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

        final TextView txtSite = dlg.findViewById(R.id.txt_site);
        final TextView txtSiteContact = dlg.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = dlg.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = dlg.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = dlg.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = dlg.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = dlg.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = dlg.findViewById(R.id.txt_site_fax);

        // With module 1, cancel just closes the dialog and does not return to test setup.
        View.OnClickListener cancel = b -> {
            if (module == 0) {
                createManagerDialog(1);
            }
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        dlg.findViewById(R.id.btn_site_cancel).setOnClickListener(cancel);

        Button btnSave = dlg.findViewById(R.id.btn_site_save);
        // An empty name is ignored and the dialog stays open. A name that already exists shows an
        // alert and also keeps the dialog open, so the user can correct it.
        btnSave.setOnClickListener(b -> {
            String name = txtSite.getText().toString();
            if (!"".equals(name)) {
                if (database.testsiteExists(name)) {
                    alert(R.string.site_name_alredy_exists);
                }
                else {
                    database.addSite(txtSite.getText().toString(),
                            txtSiteContact.getText().toString(),
                            txtSiteAddress.getText().toString(),
                            txtSiteCity.getText().toString(),
                            txtSiteState.getText().toString(),
                            txtSiteZip.getText().toString(),
                            txtSitePhone.getText().toString(),
                            txtSiteFax.getText().toString());
                    if (module == 0) {
                        createManagerDialog(1);
                    } else { // new file setup
                        createTestSetupDialog();
                    }
                    dlg.dismiss();
                }
            }
        });

        dlg.show();
    }

    /**
     * shows site details to edit. only not empty
     * @param site is the site name.
     */
    private void createSiteDetailsDialog(final String site) {
        // Edits an existing site. The name field is locked, so only the other details can change.
        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_site);
        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

        TextView txtRequired = dlg.findViewById(R.id.lbl_required);
        final TextView txtSite = dlg.findViewById(R.id.txt_site);
        final TextView txtSiteContact = dlg.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = dlg.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = dlg.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = dlg.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = dlg.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = dlg.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = dlg.findViewById(R.id.txt_site_fax);

        txtRequired.setVisibility(View.GONE);

        // Removing the key listener and disabling the view blocks editing. The text color is white
        // at 0x66 alpha, about 40 percent opacity, so the locked name looks dimmed.
        txtSite.setKeyListener(null);
        txtSite.setClickable(false);
        txtSite.setEnabled(false);
        txtSite.setTextColor(0x66ffffff);

        // The details array is read by index: 0 contact, 1 address, 2 city, 3 state, 4 zip, 5
        // phone, 6 fax.
        String details[] = database.getSiteDetails(site);

        txtSite.setText(site);
        txtSiteContact.setText(details[0]);
        txtSiteAddress.setText(details[1]);
        txtSiteCity.setText(details[2]);
        txtSiteState.setText(details[3]);
        txtSiteZip.setText(details[4]);
        txtSitePhone.setText(details[5]);
        txtSiteFax.setText(details[6]);

        View.OnClickListener cancel = b -> {
            createManagerDialog(1);
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        dlg.findViewById(R.id.btn_site_cancel).setOnClickListener(cancel);

        Button btnSave = dlg.findViewById(R.id.btn_site_save);
        // The site is updated by removing it and adding it again under the same name, because the
        // name field cannot change. Afterwards the manager reopens on the sites tab.
        btnSave.setOnClickListener(b -> {
            if (!"".equals(txtSite.getText().toString())) {
                database.removeSite(site);
                database.addSite(txtSite.getText().toString(), txtSiteContact.getText().toString(),
                        txtSiteAddress.getText().toString(), txtSiteCity.getText().toString(),
                        txtSiteState.getText().toString(), txtSiteZip.getText().toString(),
                        txtSitePhone.getText().toString(), txtSiteFax.getText().toString());
                createManagerDialog(1);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * shows the dialog to add a new operator.
     */
    private void createOperatorAddDialog() {
        // Add-operator dialog. It shares its layout with the details dialog but hides the default
        // and delete buttons, which only make sense for an existing operator.
        final Dialog dlg = new Dialog(fragmentActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_operator_details);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.operator);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

        final TextView txtOperator = dlg.findViewById(R.id.txt_operator);
        final TextView txtExtension = dlg.findViewById(R.id.txt_extension);
        final TextView txtEmail = dlg.findViewById(R.id.txt_email);

        View.OnClickListener cancel = b -> {
            createManagerDialog(2);
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        // some options should not be shown at this time
        ((Button) dlg.findViewById(R.id.btn_operator_default)).setVisibility(View.GONE);
        ((Button) dlg.findViewById(R.id.btn_operator_delete)).setVisibility(View.GONE);

        Button btnSave =  dlg.findViewById(R.id.btn_operator_save);
        // An empty name is ignored. A duplicate name shows an alert and keeps the dialog open. On
        // success the operator is added and the manager reopens on the operators tab.
        btnSave.setOnClickListener(b -> {
            String op = txtOperator.getText().toString();
            if (!"".equals(op)) {
                if (database.operatorExists(op)) {
                    alert(R.string.operator_name_alredy_exists);
                } else {
                    database.addOperator(op, txtExtension.getText().toString(),
                            txtEmail.getText().toString());
                    createManagerDialog(2);
                    dlg.dismiss();
                }
            }
        });

        dlg.show();
    }

    /**
     * Edits an existing operator. Delete, set-as-default and save each end by reopening the
     * manager on the operators tab.
     */
    private void createOperatorDetailsDialog(final String name) {
        final Dialog dlg = new Dialog(fragmentActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_operator_details);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.operator);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

        final TextView txtOperator = dlg.findViewById(R.id.txt_operator);
        final TextView txtExtension = dlg.findViewById(R.id.txt_extension);
        final TextView txtEmail = dlg.findViewById(R.id.txt_email);

        // details[0] is shown as the extension and details[1] as the email.
        String[] details = database.getOperatorDetails(name);

        txtOperator.setText(name);
        txtExtension.setText(details[0]);
        txtEmail.setText(details[1]);

        View.OnClickListener cancel = b -> {
            createManagerDialog(2);
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);

        Button btnDelete = dlg.findViewById(R.id.btn_operator_delete);
        btnDelete.setOnClickListener(v -> {
            final Dialog dlgconfirm = new Dialog(fragmentActivity);

            dlgconfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgconfirm.setCanceledOnTouchOutside(false);
            dlgconfirm.setContentView(R.layout.dialog_yes_no);
            if (dlgconfirm.getWindow() != null) {
                dlgconfirm.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView) dlgconfirm.findViewById(R.id.dlg_title)).setText(R.string.operator_delete);
            ((ImageView) dlgconfirm.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlgconfirm.findViewById(R.id.message)).setText(R.string.operator_delete_confirm);

            dlgconfirm.findViewById(R.id.btn_close_dlg).setOnClickListener(b -> dlgconfirm.dismiss());
            dlgconfirm.findViewById(R.id.btn_no).setOnClickListener(b -> dlgconfirm.dismiss());

            Button btnYes = dlgconfirm.findViewById(R.id.btn_yes);
            // If the operator being deleted is the default, the default is cleared first, so it
            // does not name an operator that no longer exists.
            btnYes.setOnClickListener(b -> {
                if (database.getDefaultOperator().equals(name)) {
                    database.setDefaultOperator("");
                }
                database.removeOperator(name);
                createManagerDialog(2);
                dlg.dismiss();
                dlgconfirm.dismiss();
            });

            dlgconfirm.show();
        });

        Button btnDefault = dlg.findViewById(R.id.btn_operator_default);
        // Replaces the operator record with the edited fields and then marks the edited name as
        // default. Because the default uses the new name, renaming and setting the default work in
        // one step.
        btnDefault.setOnClickListener(b -> {
            database.removeOperator(name);
            database.updateOperator(txtOperator.getText().toString(),
                    txtExtension.getText().toString(), txtEmail.getText().toString());
            database.setDefaultOperator(txtOperator.getText().toString());
            createManagerDialog(2);
            dlg.dismiss();
        });

        Button btnSave = dlg.findViewById(R.id.btn_operator_save);
        // Saving removes the record under the old name and writes it under the name now in the
        // field, which is how an operator gets renamed.
        btnSave.setOnClickListener(v -> {
            if (!txtOperator.getText().toString().equals("")) {
                database.removeOperator(name);
                database.updateOperator(txtOperator.getText().toString(),
                        txtExtension.getText().toString(), txtEmail.getText().toString());
                createManagerDialog(2);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * shows the test site and operator edit dialog for the current file.
     * the site name can not be changed, only its details and the operator.
     * @param name is the current test site
     */
    private void updateTestsiteDetails(final String name) {
        // Edits the test site details and operator stored inside the loaded file. The site list
        // entry is not touched. Cancel and save both return to the objects dialog.
        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_site);
        if (dlg.getWindow() != null) {
            // require window maximized
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

        TextView txtOperatorRequired = dlg.findViewById(R.id.lbl_operator_sel);
        final Spinner spnOperator = dlg.findViewById(R.id.spinner_operator);
        TextView txtRequired = dlg.findViewById(R.id.lbl_required);
        final TextView txtSite = dlg.findViewById(R.id.txt_site);
        final TextView txtSiteContact = dlg.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = dlg.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = dlg.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = dlg.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = dlg.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = dlg.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = dlg.findViewById(R.id.txt_site_fax);

        // The spinner list puts the file's current operator first, then an empty entry, then every
        // known operator. Without a current operator, the empty entry comes first. For example,
        // current "A" with operators {"A","B"} gives {"A","","A","B"}, so the current operator is
        // preselected.
        String[] operatorFromFile = database.getOperatorFromFile();
        String currentOperator = operatorFromFile[0];
        String[] operators = database.getOperators() != null ? database.getOperators() : new String[0];
        String[]arrOperator;
        if (!currentOperator.equals("")) {
            arrOperator = new String[operators.length + 2];
            arrOperator[0] = currentOperator;
            arrOperator[1] = "";
            System.arraycopy(operators, 0, arrOperator, 2, operators.length);
        } else {
            arrOperator = new String[operators.length + 1];
            arrOperator[0] = "";
            System.arraycopy(operators, 0, arrOperator, 1, operators.length);
        }

        ArrayAdapter<String> adp = new ArrayAdapter<>(fragmentActivity,
                R.layout.simple_spinner_dropdown_item_hint, arrOperator);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnOperator.setAdapter(adp);

        // Operator selection is shown here, while the required-field hint is hidden because the
        // site name cannot be edited.
        txtOperatorRequired.setVisibility(View.VISIBLE);
        spnOperator.setVisibility(View.VISIBLE);

        txtRequired.setVisibility(View.GONE);

        // Locks and dims the site name field in the same way as the site details dialog.
        txtSite.setKeyListener(null);
        txtSite.setClickable(false);
        txtSite.setEnabled(false);
        txtSite.setTextColor(0x66ffffff);

        String[] details = database.getFileSiteDetails();

        txtSite.setText(name);
        txtSiteContact.setText(details[0]);
        txtSiteAddress.setText(details[1]);
        txtSiteCity.setText(details[2]);
        txtSiteState.setText(details[3]);
        txtSiteZip.setText(details[4]);
        txtSitePhone.setText(details[5]);
        txtSiteFax.setText(details[6]);

        View.OnClickListener cancel = b -> {
            createObjectsDialog();
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        dlg.findViewById(R.id.btn_site_cancel).setOnClickListener(cancel);

        Button btnSave =  dlg.findViewById(R.id.btn_site_save);
        // If the chosen operator equals the file's current one, the file's own name, extension and
        // email are kept. Otherwise the name is taken from the spinner and the extension and email
        // from the operator list. The site details and the three operator values are written into
        // the file together.
        btnSave.setOnClickListener(v -> {
            String operator = String.valueOf(spnOperator.getSelectedItem());
            String[] resultOperator = new String[3];
            if (operator.equals(currentOperator)) {
                resultOperator[0] = operatorFromFile[0];
                resultOperator[1] = operatorFromFile[1];
                resultOperator[2] = operatorFromFile[2];
            } else {
                String[] details1 = database.getOperatorDetails(operator);
                resultOperator[0] = operator;
                resultOperator[1] = details1[0];
                resultOperator[2] = details1[1];
            }
            // stores the testsite details into the file
            database.updateSiteInFile(
                    txtSiteContact.getText().toString(), txtSiteAddress.getText().toString(),
                    txtSiteCity.getText().toString(), txtSiteState.getText().toString(),
                    txtSiteZip.getText().toString(), txtSitePhone.getText().toString(),
                    txtSiteFax.getText().toString(), resultOperator[0], resultOperator[1],
                    resultOperator[2]);
            createObjectsDialog();
            dlg.dismiss();
        });

        dlg.show();
    }

    /**
     * shows create object dialog
     * create new object
     */
    public void createObjectAddDialog() {
        // Adds an object to the loaded file. Cancel and close return to the objects dialog.
        final Dialog dlg = new Dialog(fragmentActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_object_new);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.object_new);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

        final TextView txtName = dlg.findViewById(R.id.txt_object_name);

        View.OnClickListener act = b -> {
            createObjectsDialog();
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(act);
        dlg.findViewById(R.id.btn_object_cancel).setOnClickListener(act);

        Button btnSave = dlg.findViewById(R.id.btn_object_save);
        // An empty name is ignored and a duplicate shows an alert. On success the object is added,
        // GPS and picture are enabled, and the table is cleared.
        btnSave.setOnClickListener(b -> {
            String name = txtName.getText().toString();
            if (!name.equals("")) {
                if (database.objectExists(name)) {
                    alert(R.string.object_name_alredy_exists);
                }
                else {
                    database.addTestObject(txtName.getText().toString());
                    enableButtonImage(R.id.bt_gps, true);
                    enableButtonImage(R.id.bt_picture, true);
                    ui_table.getAdapter().clear();
                    dlg.dismiss();
                }
            }
        });

        dlg.show();
    }

    /**
     * shows the tests list of the selected object, with its GPS data, picture and audio options.
     */
    private void createObjectTestDetailsDialog() {
        // Shows the tests of the object in selObj, with its GPS data, picture thumbnail and
        // per-test audio.
        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_object_details);
        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.tests_list);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_details_50);

        final TextView lblObjectName = dlg.findViewById(R.id.lbl_object_name);
        final TextView lblNumTest = dlg.findViewById(R.id.lbl_num_tests);
        final TextView txtLong = dlg.findViewById(R.id.txt_longitude);
        final TextView txtLat = dlg.findViewById(R.id.txt_latitude);
        final TextView txtAlt = dlg.findViewById(R.id.txt_altitude);
        final TextView txtAccurate = dlg.findViewById(R.id.txt_accuracy);

        final Button btnPlayAudio = dlg.findViewById(R.id.btn_object_play);
        final Button btnDelete = dlg.findViewById(R.id.btn_delete);
        final Button btnDeleteAudio = dlg.findViewById(R.id.btn_del_audio);

        // The layout carries two list titles; only the second one is shown in this dialog.
        TextView titleTMD25R = dlg.findViewById(R.id.tm25r_test_list_title);
        titleTMD25R.setVisibility(View.GONE);

        TextView titleEM4058 = dlg.findViewById(R.id.em4058_test_list_title);
        titleEM4058.setVisibility(View.VISIBLE);

        // The thumbnail appears only when a picture file exists. The full image is decoded and
        // then reduced to a 200 by 200 thumbnail.
        File photo = database.getPictureFile(selObj);
        if (photo.exists()) {
            final ImageView imgPicture = dlg.findViewById(R.id.img_thumb);
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
            imgPicture.setImageBitmap(ThumbImage);
            // Tapping the thumbnail closes this dialog and shows the full picture. The dismiss
            // listener rebuilds this dialog from scratch, so the thumbnail reflects a replaced
            // photo. Without permission, request code 201 is used, which permissionCallback maps
            // to takePicture.
            imgPicture.setOnClickListener(v -> {
                if (Main.permissionToPictureAccepted) {
                    dlg.dismiss();
                    DialogInterface.OnDismissListener back = dialog -> createObjectTestDetailsDialog();
                    picture.showDialog(photo, back);
                } else {
                    ((Main) fragmentActivity).requestPermission(201);
                }
            });
        }

        enableButton(btnDeleteAudio, false);
        enableButton(btnDelete, false);
        enableButton(btnPlayAudio, false);

        lblObjectName.setText(selObj);

        // The GPS array is read by index: 0 longitude, 1 latitude, 2 altitude, 3 accuracy.
        String coordinates[] = database.getGpsData(selObj);
        txtLong.setText(coordinates[0]);
        txtLat.setText(coordinates[1]);
        txtAlt.setText(coordinates[2]);
        txtAccurate.setText(coordinates[3]);

        final ListView lst_details = dlg.findViewById(R.id.list_object_details);
        final ArrayList<MeasureAndroid> results;
        results = database.getTestResults(selObj);
        final TableBaseAdapter mCustomArrayAdapter = new TableBaseAdapter(fragmentActivity);
        mCustomArrayAdapter.addAll(results);

        lst_details.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lst_details.setAdapter(mCustomArrayAdapter);
        // Selecting a test stores its number in selTest, which recordAudio uses. An existing
        // recording path is reused and its delete button enabled; otherwise a new audio file path
        // is computed from object and test number. When the audio dialog closes with a non-empty
        // recording, the row keeps the new path.
        lst_details.setOnItemClickListener((adapterView, view, i, l) -> {
            MeasureAndroid res = mCustomArrayAdapter.getItem(i);
            selTest = String.valueOf(res.getTestNumber());
            if (!res.getAudioPath().equals("")) {
                audio.setFile(new File(res.getAudioPath()));
                enableButton(btnDeleteAudio, true);
            } else {
                audio.setFile(database.computeNewAudioFile(res.getObjectName(), "" + res.getTestNumber()));
                enableButton(btnDeleteAudio, false);
            }
            audio.setOnDismissListener(dialog -> {
                if (audio.getAudioLenght() > 0 ) {
                    // save the new audio path for the TABLE ID too.
                    res.setAudioPath(audio.getFile().getPath());
                }
                lst_details.setItemChecked(-1, true);
                mCustomArrayAdapter.notifyDataSetChanged();
            });
            enableButton(btnPlayAudio, true);
            enableButton(btnDelete, true);
            indexOfSelTest = i;
        });

        // The test count is set once, when the dialog is built.
        lblNumTest.setText(String.valueOf(mCustomArrayAdapter.getCount()));

        // Plays or records through recordAudio, which picks up the selObj and selTest set by this
        // list. Without permission, code 200 is requested, and permissionCallback maps it to
        // recordAudio.
        btnPlayAudio.setOnClickListener(v -> {
            if (Main.permissionToRecordAccepted) {
                recordAudio();
            } else {
                ((Main) fragmentActivity).requestPermission(200);
            }
        });

        View.OnClickListener close = b -> dlg.dismiss();
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(close);
        dlg.findViewById(R.id.btn_object_cancel).setOnClickListener(close);

        btnDelete.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(fragmentActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_yes_no);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.test_delete);
            ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.test_delete_confirm);

            dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(b -> dialog.dismiss());
            dialog.findViewById(R.id.btn_no).setOnClickListener(b -> dialog.dismiss());
            Button btnYes = dialog.findViewById(R.id.btn_yes);
            // Removes the test from the database by object and test number, and from the results
            // list by row. The selection is then cleared and all three buttons disabled.
            btnYes.setOnClickListener(b -> {
                if (indexOfSelTest != -1) {
                    database.removeTest(selObj, selTest);
                    selTest = "";
                    results.remove(indexOfSelTest);
                    indexOfSelTest = -1;
                    lst_details.setItemChecked(-1, true);
                    mCustomArrayAdapter.notifyDataSetChanged();
                    enableButton(btnDeleteAudio, false);
                    enableButton(btnDelete, false);
                    enableButton(btnPlayAudio, false);
                }
                dialog.dismiss();
            });
            dialog.show();
        });

        btnDeleteAudio.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(fragmentActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_yes_no);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.audio_delete);
            ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.audio_delete_confirm);

            dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(b -> dialog.dismiss());
            dialog.findViewById(R.id.btn_no).setOnClickListener(b -> dialog.dismiss());
            Button btnYes = dialog.findViewById(R.id.btn_yes);
            // Removes only the audio: the database entry and the row's path are cleared, and the
            // test itself stays in the list.
            btnYes.setOnClickListener(b -> {
                if (indexOfSelTest != -1) {
                    database.removeTestAudio(selObj, selTest);
                    results.get(indexOfSelTest).setAudioPath("");
                    indexOfSelTest = -1;
                    lst_details.setItemChecked(-1, true);
                    mCustomArrayAdapter.notifyDataSetChanged();
                    enableButton(btnDeleteAudio, false);
                    enableButton(btnDelete, false);
                    enableButton(btnPlayAudio, false);
                }
                dialog.dismiss();
            });
            dialog.show();
        });

        dlg.show();
    }

    /**
     * screen comments for the current file.
     */
    private void createCommentsDialog() {
        // Edits the free-text comments of the loaded file. Save and close both return to the
        // objects dialog.
        final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_comments);
        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.comments);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

        final EditText txtComments = dlg.findViewById(R.id.txt_comments);
        txtComments.setText(database.getComments());

        View.OnClickListener close = v -> {
            createObjectsDialog();
            dlg.dismiss();
        };

        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(close);
        dlg.findViewById(R.id.btn_cancel).setOnClickListener(close);

        Button btnSave = dlg.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> {
            database.addComments(txtComments.getText().toString());
            createObjectsDialog();
            dlg.dismiss();
        });

        dlg.show();
    }

    /**
     * Reuses the yes/no layout as a one-button warning: yes is hidden and no becomes a close
     * button.
     */
    private void alert(int resId) {
        final Dialog dlg = new Dialog(fragmentActivity);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_yes_no);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.warning);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView) dlg.findViewById(R.id.message)).setText(resId);

        Button btnNo = dlg.findViewById(R.id.btn_no);
        btnNo.setText(R.string.close);
        View.OnClickListener close = b -> dlg.dismiss();
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(close);
        btnNo.setOnClickListener(close);

        Button btnYes = dlg.findViewById(R.id.btn_yes);
        btnYes.setVisibility(View.GONE);

        dlg.show();
    }

    
    // =========================
    // Buttons
    // =========================
    private void enableButton(Button button, boolean state) {
        // Disabled buttons are drawn in dark gray and enabled ones in white, so state shows
        // through text color as well.
        int color = state ? Color.WHITE : Color.DKGRAY;
        button.setEnabled(state);
        button.setTextColor(color);
    }

    /**
     * Looks the button up in the activity on every call, so it works only for buttons in the
     * activity's view hierarchy, such as the toolbar set up in setToolBarId.
     */
    private void enableButtonImage(int id, boolean state) {
        ((ImageButton) fragmentActivity.findViewById(id)).setEnabled(state);
    }

    /**
     * Changes the icon and then the enabled state. GPS progress uses this to show a wait icon
     * while the button is locked.
     */
    public void changeButtonImage(int id, int pic, boolean state) {
        ((ImageButton) fragmentActivity.findViewById(id)).setImageResource(pic);
        enableButtonImage(id, state);
    }

    @Override
    public void createSwipe() {
        // The adapter creates the main and table pages whose views the rest of the class writes
        // to.
        PagerAdapter mPagerAdapter = new PagerAdapter(fragmentActivity.getSupportFragmentManager(),
                fragmentActivity.getBaseContext());

        mViewPager = fragmentActivity.findViewById(R.id.pager);

        // Without a pager in the current layout, setup stops here and ui_main_screen and ui_table
        // stay null.
        if (mViewPager == null) {
            return;
        }

        mViewPager.setAdapter(mPagerAdapter);
        // this identifies the number of pages to be maintained in addition to the current one
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

        ui_main_screen = mPagerAdapter.mainScreen();
        ui_table = mPagerAdapter.table();

        SlidingTabLayout slidingTabLayout = fragmentActivity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(AppCompatResources.getDrawable(fragmentActivity, R.drawable.chamfer_black_top));
        // Tab dividers are white and the selected-tab indicator is gray for every position.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getDividerColor(int position) {
                return Color.WHITE;
            }

            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }
        });
        slidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    public void createControlButtons(LinearLayout layout) {
        // Replaces whatever the given layout held with this device's control buttons.
        View view = View.inflate(fragmentActivity, R.layout.mtd20kwr_control_buttons, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        layout.removeAllViews();

        layout.addView(view);

        ui_btn_start = view.findViewById(R.id.btn_start);
        ui_btn_stop = view.findViewById(R.id.btn_stop);
        ui_ibtn_rod_distances = view.findViewById(R.id.btn_rod_distances);
        ui_ibtn_rho = view.findViewById(R.id.btn_ro);
        ui_ibtn_r = view.findViewById(R.id.btn_r);
        ui_ibtn_voltmeter = view.findViewById(R.id.btn_voltmeter);

        // All controls start disabled. update enables them on STANDY_BY or TEST_CANCELLED, once
        // the device reports it is ready.
        ui_btn_start.setEnabled(false);
        ui_ibtn_rod_distances.setEnabled(false);
        ui_ibtn_rho.setEnabled(false);
        ui_ibtn_r.setEnabled(false);
        ui_ibtn_voltmeter.setEnabled(false);

        // Press and hold: touching down turns the external voltage reading on, shows its field and
        // jumps to the first page, and releasing or cancelling turns it off. Returning true on the
        // press is what makes the view receive the following release or cancel events.
        ui_ibtn_voltmeter.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                device.enabledExtVoltage(true);
                ui_main_screen.ui_txw_voltmeter.setVisibility(View.VISIBLE);
                if (mViewPager != null && mViewPager.getChildCount() > 0) {
                    mViewPager.setCurrentItem(0, true);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                device.enabledExtVoltage(false);
                ui_main_screen.ui_txw_voltmeter.setVisibility(View.GONE);
            }
            return false;
        });

        // The start and stop buttons are swapped at once rather than waiting for TEST_RUNNING,
        // which does the same swap again.
        ui_btn_start.setOnClickListener(v -> {
            device.writeStart();
            ui_btn_start.setVisibility(View.GONE);
            ui_btn_stop.setVisibility(View.VISIBLE);
        });

        ui_btn_stop.setOnClickListener(v -> device.writeStop());

        // Mode 0 is the plain resistance button and mode 1 the resistivity button. update's MODE
        // branch shows the distance and depth fields only for mode 1.
        ui_ibtn_r.setOnClickListener(v -> {
            device.setMode(0);
            device.writeSetup();
        });

        ui_ibtn_rho.setOnClickListener(v -> {
            device.setMode(1);
            device.writeSetup();
        });

        ui_ibtn_rod_distances.setOnClickListener(v -> uiDlgModeResistivity());
    }

    @Override
    public void setToolBarId(int layoutId) {
        // Sets up the shared toolbar: save and export are hidden, and every object-related button
        // starts disabled until a file or object makes it usable.
        LinearLayout toolLayout = fragmentActivity.findViewById(layoutId);

        toolLayout.findViewById(R.id.bt_save).setVisibility(View.GONE);
        toolLayout.findViewById(R.id.bt_export).setVisibility(View.GONE);

        ImageButton bt_details = toolLayout.findViewById(R.id.bt_details);
        ImageButton btn_map = toolLayout.findViewById(R.id.btn_map);
        ImageButton bt_manager = toolLayout.findViewById(R.id.bt_manager);
        ImageButton bt_picture = toolLayout.findViewById(R.id.bt_picture);
        ImageButton bt_gps = toolLayout.findViewById(R.id.bt_gps);
        ImageButton bt_record = toolLayout.findViewById(R.id.bt_record);

        bt_details.setEnabled(false);
        bt_details.setOnClickListener(v -> createObjectsDialog());

        btn_map.setEnabled(false);
        btn_map.setOnClickListener(v -> map());

        bt_manager.setOnClickListener(v -> showSavedFiles());

        bt_picture.setEnabled(false);
        // Picture, GPS and record each check their permission flag first. If it is missing they
        // request codes 201, 202 and 200 respectively, and permissionCallback runs the same action
        // once the permission is granted.
        bt_picture.findViewById(R.id.bt_picture).setOnClickListener(v -> {
            if (Main.permissionToPictureAccepted) {
                takePicture();
            } else {
                ((Main) fragmentActivity).requestPermission(201);
            }
        });

        bt_gps.setEnabled(false);
        bt_gps.setOnClickListener(v -> {
            if (Main.permissionToGPSAccepted) {
                getGPS();
            } else {
                ((Main) fragmentActivity).requestPermission(202);
            }
        });

        bt_record.setEnabled(false);
        bt_record.setOnClickListener(v -> {
            if (Main.permissionToRecordAccepted) {
                recordAudio();
            } else {
                ((Main) fragmentActivity).requestPermission(200);
            }
        });
    }

    @Override
    public void stateChanged(int i) {
        // Code 2 makes the Device synchronize and locks every control. Codes 0 and 5 mark the
        // Device disconnected and lock the same way. Code 4 only tells the Device it is not
        // responding and leaves the controls as they are. Any other code is ignored. Controls are
        // unlocked again by update on STANDY_BY.
        switch (i) {
            case 2:
                device.syncDevice();

                ui_btn_start.setVisibility(View.VISIBLE);
                ui_btn_stop.setVisibility(View.GONE);
                ui_btn_start.setEnabled(false);
                ui_ibtn_rod_distances.setEnabled(false);
                ui_ibtn_rho.setEnabled(false);
                ui_ibtn_r.setEnabled(false);
                ui_ibtn_voltmeter.setEnabled(false);
                ui_menu_item_options.setEnabled(false);
                break;
            case 0:
            case 5:
                device.stateDisconnected();

                ui_btn_start.setVisibility(View.VISIBLE);
                ui_btn_stop.setVisibility(View.GONE);
                ui_btn_start.setEnabled(false);
                ui_ibtn_rod_distances.setEnabled(false);
                ui_ibtn_rho.setEnabled(false);
                ui_ibtn_r.setEnabled(false);
                ui_ibtn_voltmeter.setEnabled(false);
                ui_menu_item_options.setEnabled(false);
                break;
            case 4:
                device.stateNotResponding();
                break;
        }
    }

    /**
     * Any exception raised while the device parses a response is logged. A frame that cannot be
     * handled is dropped and never propagates into the communication layer.
     */
    @Override
    public void processResponse(int function, String data) {
        try {
            device.messageReceived(function, data);
        } catch (Exception e) {
            // data that could not be processed is ignored
            e.printStackTrace();
        }
    }

    /**
     * Sends outgoing messages to the same log in Main as addMessage.
     */
    @Override
    public void sendMessage(Message msg) {
        ((Main) fragmentActivity).addMessage(msg);
    }

    @Override
    public Message statusMessage() {
        return device.getStatusMessage();
    }

    /**
     * Opening the general configuration shows the options dialog, which only holds the
     * auto-connection switch.
     */
    @Override
    public void readGeneralConfig() {
        createOptionsDialog();
    }

    @Override
    public void setAutoConn(boolean state) {
        device.setAutoConn(state);
    }

    @Override
    public void setMenuItemOptions(Menu menu, int menuItemId) {
        // Each item is looked up only the first time; later calls with another menu keep the items
        // found first.
        if (ui_menu_item_options == null) {
            ui_menu_item_options = menu.findItem(menuItemId);
        }
        if (ui_menu_item_about == null) {
            ui_menu_item_about = menu.findItem(R.id.menu_about);
        }
    }

    @Override
    public boolean getAutoConn() {
        return device.getAutoConn();
    }

    @Override
    public void permissionCallback(int code) {
        // Runs again the action whose permission was just granted, using the same codes that the
        // toolbar and dialogs pass to requestPermission.
        switch (code) {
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


    // =========================
    // GPS Interface
    // =========================

    /**
     * 0 - searching for a location
     * 1 - location found
     * 2 - restores the buttons without a new location
     */
    @Override
    public void GpsData(int mode, String[] location) {
        // While a location is being searched, manager, map and details are locked, so the current
        // file and object cannot change before the result is stored.
        switch (mode) {
            case 0:
                enableButtonImage(R.id.bt_manager, false);
                enableButtonImage(R.id.btn_map, false);
                enableButtonImage(R.id.bt_details, false);
                changeButtonImage(R.id.bt_gps, R.drawable.ic_wait, false);
                break;
            case 1:
                // Only a non-null location is stored. It is saved under the database's current
                // object, followed by the four location fields in the order received.
                if (location != null) {
                    String[] newLocation = new String[5];
                    newLocation[0] = database.getCurrentObject(); // object name
                    newLocation[1] = location[0];
                    newLocation[2] = location[1];
                    newLocation[3] = location[2];
                    newLocation[4] = location[3];
                    database.addGpsData(newLocation);
                    enableButtonImage(R.id.bt_manager, true);
                    enableButtonImage(R.id.btn_map, true);
                    enableButtonImage(R.id.bt_details, true);
                    changeButtonImage(R.id.bt_gps, R.drawable.ic_gps_small, true);
                }
                break;
            case 2:
                enableButtonImage(R.id.bt_manager, true);
                // enable the map when the current object has a location
                enableButtonImage(R.id.btn_map, !database.getGpsData(database.getCurrentObject())[0].equals(""));
                enableButtonImage(R.id.bt_details, true);
                changeButtonImage(R.id.bt_gps, R.drawable.ic_gps_small, true);
                break;
        }
    }

    private void map() {
        // Works only with a loaded file. Objects whose first two GPS fields are both non-empty are
        // parsed as doubles into map markers, and the other two fields are passed on as text.
        // Nothing is shown when no object has a location.
        if (database != null && !database.getCurrentTestSiteName().equals("")) {
            ArrayList<MapData> mapsList = new ArrayList<>();
            for (String object : database.getObjects()) {
                String[] gps = database.getGpsData(object);
                if (!gps[0].equals("") && !gps[1].equals("")) {
                    mapsList.add(new MapData(object,
                            Double.parseDouble(gps[0]),
                            Double.parseDouble(gps[1]),
                            gps[2], gps[3]));
                }
            }
            if (!mapsList.isEmpty()) {
                map.showMap(database.getPictureFile("snapshot"), mapsList);
            }
        }
    }

    private void getGPS() {
        // With no stored location for the current object, a new lookup starts; otherwise the user
        // is asked to confirm replacing the stored one. Nothing happens when no object is current.
        if (database != null && !database.getCurrentObject().equals("")) {
            if (database.getGpsData(database.getCurrentObject())[0].equals("")) {
                mGPS.getDataGPS();
            } else {
                mGPS.dialogConfirmReplace(database.getGpsData(database.getCurrentObject()));
            }
        }
    }


    // =========================
    // Audio
    // =========================

    private void recordAudio() {
        // Prefers the object and test chosen in the test details dialog. Otherwise it falls back
        // to the database's current object and current test number; in that case the file path
        // uses getCurrentObjectClean while the dialog shows getCurrentObject.
        if (!selObj.equals("") && !selTest.equals("")) {
            audio.setFile(database.computeNewAudioFile(selObj, selTest));
            audio.showDialog(selObj, selTest);
        }
        else if (!database.getCurrentObject().equals("") && !database.getCurrentTestNumber().equals("")) {
            String object = database.getCurrentObjectClean();
            String test = database.getCurrentTestNumber();
            audio.setFile(database.computeNewAudioFile(object, test));
            audio.showDialog(database.getCurrentObject(), test);
        }
    }


    // =========================
    // Picture Interface
    // =========================

    /**
     * 0 - busy
     * 1 - ready
     */
    @Override
    public void pictureStatus(final int state) {
        // Posts to the UI thread, so the button change always runs there, whatever thread reports
        // the picture state.
        fragmentActivity.runOnUiThread(() -> {
            switch (state) {
                case 0:
                    mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
                    break;
                case 1:
                    mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true);
                    break;
            }
        });
    }

    /**
     * Opens the picture dialog with the file from getPictureFile(); nothing happens without a
     * database.
     */
    private void takePicture() {
        if (database != null) {
            File file = database.getPictureFile();
            picture.showDialog(file);
        }
    }


    // =========================
    // Observer implementation
    // =========================

    @Override
    public void update(Observable observable, Object state) {
        // Only Device.Changed values sent by a Device are handled; anything else is ignored.
        if (observable instanceof Device && state instanceof Device.Changed) {
            Device.Changed stateChanged = (Device.Changed) state;
            switch (stateChanged) {
                case DEVICE_BASIC:
                    userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                    break;
                case BATTERY_LEVEL:
                    mCommonUI.batteryIcon(R.id.ic_battery, device.getBatteryLevel());
                    break;
                // Every mode change clears both readings. In mode 1, the rod-distance button
                // copies the rho button's enabled state, so it stays locked while the other
                // controls are locked.
                case MODE:
                    ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
                    ui_main_screen.ui_txw_rho.setText(R.string.dashes);
                    if (device.getMode() == 1) {
                        ui_main_screen.ui_txw_rho.setVisibility(View.VISIBLE);
                        ui_ibtn_rod_distances.setEnabled(ui_ibtn_rho.isEnabled());
                        ui_main_screen.ui_txw_distance.setVisibility(View.VISIBLE);
                        ui_main_screen.ui_txw_distance.setText(device.getDistanceAsString());
                        ui_main_screen.ui_txw_deep.setVisibility(View.VISIBLE);
                        ui_main_screen.ui_txw_deep.setText(device.getRodDeepAsString());
                        ui_ibtn_rho.setImageResource(R.drawable.bt_ro_on_states);
                        ui_ibtn_r.setImageResource(R.drawable.bt_r_off_states);
                    } else {
                        ui_main_screen.ui_txw_distance.setVisibility(View.GONE);
                        ui_main_screen.ui_txw_deep.setVisibility(View.GONE);
                        ui_main_screen.ui_txw_rho.setVisibility(View.GONE);
                        ui_ibtn_rod_distances.setEnabled(false);
                        ui_ibtn_rho.setImageResource(R.drawable.bt_ro_off_states);
                        ui_ibtn_r.setImageResource(R.drawable.bt_r_on_states);
                    }
                    break;
                // A new distance or depth clears both readings, because the shown values no longer
                // match the setup.
                case DISTANCE:
                    ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
                    ui_main_screen.ui_txw_rho.setText(R.string.dashes);
                    ui_main_screen.ui_txw_distance.setText(device.getDistanceAsString());
                    break;
                case ROD_DEEP:
                    ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
                    ui_main_screen.ui_txw_rho.setText(R.string.dashes);
                    ui_main_screen.ui_txw_deep.setText(device.getRodDeepAsString());
                    break;
                case NOT_RESPONDING:
                    userMessage(fragmentActivity.getString(R.string.not_responding, device.info().getModel()),
                            R.drawable.chamfer_small_yellow, true);
                    break;
                case CONFIG_CHANGED:
                    userMessage(fragmentActivity.getString(R.string.md_configurations_changed),
                            R.drawable.chamfer_small_yellow, true);
                    break;
                // Locks every control and the options menu while the device is busy.
                case BUSY:
                    userMessage(fragmentActivity.getString(R.string.wait), R.drawable.chamfer_small_yellow, true);
                    ui_btn_start.setEnabled(false);
                    ui_ibtn_rod_distances.setEnabled(false);
                    ui_ibtn_rho.setEnabled(false);
                    ui_ibtn_r.setEnabled(false);
                    ui_ibtn_voltmeter.setEnabled(false);
                    ui_menu_item_options.setEnabled(false);
                    break;
                // Unlocks the controls. Start is enabled only while the measured voltage is not
                // high, and rod distances only in mode 1.
                case STANDY_BY:
                case TEST_CANCELLED:
                    ui_btn_start.setEnabled(! device.isVoltageHigh());
                    ui_btn_start.setVisibility(View.VISIBLE);
                    ui_btn_stop.setVisibility(View.GONE);
                    ui_ibtn_rod_distances.setEnabled(device.getMode() == 1);
                    ui_ibtn_rho.setEnabled(true);
                    ui_ibtn_r.setEnabled(true);
                    ui_ibtn_voltmeter.setEnabled(true);
                    ui_menu_item_options.setEnabled(true);
                    userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                    break;
                // Locks the setup controls during the test and shows the wait text in both
                // readings. Stop stays visible.
                case TEST_RUNNING:
                    ui_btn_start.setVisibility(View.GONE);
                    ui_btn_stop.setVisibility(View.VISIBLE);
                    ui_ibtn_rod_distances.setEnabled(false);
                    ui_ibtn_rho.setEnabled(false);
                    ui_ibtn_r.setEnabled(false);
                    ui_ibtn_voltmeter.setEnabled(false);
                    ui_main_screen.ui_txw_ohms.setText(R.string.wait);
                    ui_main_screen.ui_txw_rho.setText(R.string.wait);
                    userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red, true);
                    break;
                // TEST_NUMBER prepares a new record through addNewMeasuredValues, and this branch
                // fills whatever getLastMeasuredValues returns. The test number is the date's
                // epoch milliseconds. In mode 1 the type becomes soil resistivity only when the
                // distance is above 0; for example, mode 1 with distance 0 keeps the earth
                // resistance type and stores "- - -" as depth. The row always goes to the table,
                // but it is stored in the file and recording is enabled only when an object is
                // current.
                case TEST_FINISHED:
                    Measure measure = device.getRtMeasure();
                    if (measure != null) {
                        measure.setStatus(0);
                        if (measure.getDate() != null) {
                            database.getLastMeasuredValues().setTestDate(savedDateFormat.format(measure.getDate()));
                            database.getLastMeasuredValues().setTestNumber(measure.getDate().getTime());
                        }
                        String ohms = measure.getOhmsAsString();
                        database.getLastMeasuredValues().setMode(measure.getTestMode());
                        database.getLastMeasuredValues().setTestType(fragmentActivity.getString(R.string.earth_resistance));
                        if (measure.getTestMode() == 1) {
                            if (measure.getDistance() > 0) {
                                database.getLastMeasuredValues().setTestType(fragmentActivity.getString(R.string.soil_resistivity));
                            }
                            ui_main_screen.ui_txw_rho.setText(measure.getRhoAsString());
                            database.getLastMeasuredValues().setRho(measure.getRhoAsString());
                            database.getLastMeasuredValues().setDistance(measure.getDistanceAsString());
                            database.getLastMeasuredValues().setRodDeep((measure.getDistance() > 0) ? measure.getRodDeepAsString() : "- - -");
                        }
                        ui_main_screen.ui_txw_ohms.setText(measure.getOhmsAsString());
                        database.getLastMeasuredValues().setVoltage(measure.getVolts() + " V");
                        database.getLastMeasuredValues().setResult(ohms);
                        ui_table.getAdapter().add(database.getLastMeasuredValues());

                        if (!database.getCurrentObject().equals("")) {
                            database.addTestResult(database.getLastMeasuredValues());
                            enableButtonImage(R.id.bt_record, true);
                        }
                    } else {
                        ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
                        ui_main_screen.ui_txw_rho.setText(R.string.dashes);
                    }
                    userMessage(fragmentActivity.getString(R.string.md_test_finished), R.drawable.chamfer_small_green, false);
                    break;
                case TEST_NUMBER:
                    database.addNewMeasuredValues(device.getTestNumber());
                    break;
                case CHECK_POLE_H:
                    ui_main_screen.ui_txw_check_pole_h.setVisibility(device.isCheckPoleH() ? View.VISIBLE : View.GONE);
                    break;
                // Shows the high-voltage warning and keeps start disabled for as long as the
                // Device reports high voltage.
                case VOLTAGE_HIGH:
                    ui_main_screen.ui_txw_voltage_high.setVisibility(device.isVoltageHigh() ? View.VISIBLE : View.GONE);
                    ui_btn_start.setEnabled(! device.isVoltageHigh());
                    break;
                // Refreshes the external voltage text that the voltmeter button shows while it is
                // held.
                case EXT_VOLTAGE:
                    ui_main_screen.ui_txw_voltmeter.setText(device.getExtVoltageAsString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClose() {
        // nothing to do here.
    }

    @Override
    public void setDateTimeFormat(int date, int time) {
        // nothing to do here.
    }
}
