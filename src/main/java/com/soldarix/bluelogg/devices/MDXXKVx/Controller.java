/*
 * Connects a Modbus measuring device to the Android screens: the communication layer calls
 * stateChanged and processResponse, the Device parses replies and notifies this class through
 * update, and update pushes each change into the main fragment, three charts, a table and the
 * Database record of the current test. createSwipe, createControlButtons, setToolBarId and
 * setMenuItemOptions have to run before device events arrive, because update and stateChanged use
 * the view fields they fill without checking them. The setup dialog turns spinner choices into the
 * voltage, mode and limit written to the device, and the file manager loads or deletes saved
 * tests. Toolbar actions for save, export, picture, GPS and audio all read and write the same
 * Database record, while isTestRunning, set only from device events, decides which setup controls
 * stay editable.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.Dialogs;
import com.soldarix.bluelogg.extended.DialogsInterface;
import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.MDXXKVx.Device;
import com.soldarix.modbus.MDXXKVx.Measure;
import com.soldarix.modbus.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

//****************************************************************************************************************
//****************************************************************************************************************
// Interface principal para conversar com a thread de Comunicação...
//****************************************************************************************************************
//****************************************************************************************************************
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Picture.PictureInterface, CommInterface, Observer, DialogsInterface {

    /**
     * Model of the connected instrument; it receives this controller at construction, and its
     * Changed events come back through update.
     */
    private final Device      device;
    private final Dialogs     dlgs;
    private final FragmentActivity   fragmentActivity;
    private final StorageManager storage;
    private final GPS         mGPS;
    private final Audio       audio;
    private final ReportPDF   report;
    /**
     * Record of the current test: update fills it during a live test, loadResults fills it from a
     * saved file, and save, export, GPS, picture and audio all read it.
     */
    private final Database    database;
    private final CommonUI    mCommonUI;
    private final Picture     picture;

    /**
     * Set by createSwipe, or looked up lazily by updateUiRealTime if still null.
     */
    private MainFragment    ui_main_screen;
    /**
     * Chart fragments taken from the PagerAdapter in createSwipe; every chart update assumes
     * createSwipe has already run.
     */
    private ChartFragment   ui_chart_ohms, ui_chart_volts, ui_chart_amps;
    private ChartFragment   ui_table;
    private Button          ui_btn_start, ui_btn_stop;
    private ImageButton     ui_ibtn_printer, ui_ibtn_save, ui_ibtn_export, ui_ibtn_file_manager, ui_ibtn_test_setup;
    private ImageButton     ui_ibtn_gps, ui_ibtn_voice, ui_ibtn_picture;

    /**
     * Last text, colour and busy flag passed to Main, kept so userMessage can drop a repeat of the
     * same status.
     */
    private String  BOX_MESSAGE   = "";
    private int     BOX_COLOR     = 0;
    private boolean BOX_BUSY      = false;
    private MenuItem ui_menu_item_options, ui_menu_item_about;
    /**
     * True from TEST_STARTING or TEST_RUNNING until TEST_CANCELLED, TEST_FINISHED or STANDY_BY;
     * the setup dialog reads it to lock controls during a test.
     */
    private boolean  isTestRunning = false;

    /**
     * Builds the helpers in order: dialogs, picture and GPS take this controller as their
     * callback, the Device gets a DeviceInfo holding model and serial label, and storage is
     * created before the report because the report takes storage's temp directory.
     */
    public Controller(FragmentActivity fragmentActivity, CommonUI mCommonUI, String model, String Label) {
        super();
        this.fragmentActivity = fragmentActivity;
        dlgs = new Dialogs(fragmentActivity, this);
        this.mCommonUI = mCommonUI;
        picture = Picture.getInstance();
        picture.initialize(fragmentActivity, this);
        mGPS = new GPS(this, fragmentActivity);
        audio = new Audio(fragmentActivity);
        database = new Database(fragmentActivity);

        DeviceInfo deviceInfo = new DeviceInfo(model);
        deviceInfo.setSerial(Label);
        device = new Device(deviceInfo, this);

        storage = new StorageManager(fragmentActivity, model);

        // The temp directory is passed for both folder arguments, and the handler runs on the main
        // looper so that ReportPDF's progress messages reach the dialog on the UI thread.
        report = new ReportPDF(fragmentActivity, storage.getTempDir(), storage.getTempDir(), new mHandler(Looper.getMainLooper(), this));
    }

    @SuppressLint("StaticFieldLeak")
    @SuppressWarnings("unused")
    private void export() {

        // An empty test number means no test is loaded or running, so there is nothing to export.
        if (database.getTestNum().equals("")) return;
        // The progress dialog opens here on the calling thread and closes only when mHandler
        // receives REPORT_FINISHED or REPORT_ERROR.
        dlgs.showProgress(true);

        // Chart capture and PDF generation run on a background thread; the 100 ms sleep comes
        // first, and an interrupt is only logged, so the export goes on.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Each chart is written as a PNG to the temp directory; a failed write leaves null in
            // its place in the array given to the report.
            File ohmsPicture    = saveChartImage(ui_chart_ohms);
            File voltPicture    = saveChartImage(ui_chart_volts);
            File ampsPicture    = saveChartImage(ui_chart_amps);

            // The photo file named by the database is passed with the three chart images, in the
            // order resistance, voltage, current.
            report.generate(database, database.getPictureName(), null, new File[] { ohmsPicture, voltPicture, ampsPicture });
        }).start();
    }

    /**
     * Receives report progress on the main looper and holds the controller only through a
     * WeakReference, so the handler does not keep it reachable.
     */
    @SuppressLint("HandlerLeak")
    public static class mHandler extends Handler {
        static final int REPORT_UPDATE = 0, REPORT_FINISHED = 1, REPORT_ERROR = 2;
        private final WeakReference<Controller> mClass;
        public mHandler(Looper looper, Controller controller) {
            super(looper);
            mClass = new WeakReference<>(controller);
        }
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            Controller controller = mClass.get();
            // REPORT_UPDATE carries the progress text as a String in msg.obj; REPORT_ERROR and
            // REPORT_FINISHED both just close the progress dialog, and any other code is ignored.
            switch (msg.what) {
                case REPORT_UPDATE: controller.dlgs.updateProgressBar((String) msg.obj); break;
                case REPORT_ERROR:
                case REPORT_FINISHED: controller.dlgs.showProgress(false); break;
            }
        }
    }

    //**********************************************************************************************
    // Dialogos
    //***********************************************************************************************

    private void createPageFilesManager() {

        // Builds the saved-tests dialog: tapping a row loads that test, and the confirm button
        // switches the list into a mode where checked rows can be deleted.
        final Dialog dlg = new Dialog (fragmentActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.md10kvx_fgr_manager);
        dlg.setCanceledOnTouchOutside(false);

        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // TÌTULO //

        TextView ui_fgr_title = dlg.findViewById(R.id.tx_title);
        ui_fgr_title.setText(R.string.md_saved_tests);

        // BOTÃO FECHAR //

        ImageButton ui_btn_close_dlg = dlg.findViewById(R.id.btn_close_dlg);
        if (ui_btn_close_dlg != null) ui_btn_close_dlg.setOnClickListener(v -> dlg.dismiss());

        ListView ui_list_tests = dlg.findViewById(R.id.listview);

        //list file from database and put into views
        RecordsBaseAdapter adapter = new RecordsBaseAdapter(fragmentActivity, database.getSavedFilesList());
        // The adapter holds the list read when the dialog opens; it is not refreshed after
        // deletes, because the delete handler dismisses the dialog and reopening rebuilds it.
        ui_list_tests.setAdapter(adapter);

        // A tap loads the chosen file through loadResults, which replaces the current screen and
        // database contents, and then closes the dialog.
        ui_list_tests.setOnItemClickListener((parent, view, position, id) -> {

            final FileDetails content = adapter.getItem(position);
            loadResults(content.FILENAME);
            dlg.dismiss();
        });

        final Button bt_bt_delete_selected = dlg.findViewById(R.id.bt_delete_selected);
        // The delete button stays hidden until confirm puts the adapter into selection mode.
        bt_bt_delete_selected.setVisibility(LinearLayout.GONE);
        final Button btt_confirm = dlg.findViewById(R.id.bt_confirm);

        // Selection mode is entered only when at least one saved file exists; any exception here
        // is swallowed and the dialog keeps its current state.
        btt_confirm.setOnClickListener(v -> {
            try {
                if (database.getSavedFilesList() != null && !database.getSavedFilesList().isEmpty()) {
                    adapter.enableSelection(true);
                    btt_confirm.setVisibility(LinearLayout.GONE);
                    bt_bt_delete_selected.setVisibility(LinearLayout.VISIBLE);
                }
            } catch (Exception ignored) {
            }
        });

        bt_bt_delete_selected.setOnClickListener(view -> {
            // With no row checked the click does nothing and the dialog stays open.
            if (!adapter.hasItemChecked()) return;
            // excluir somente os arquivos que estao marcados
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                if (adapter.isSelected(i)) {

                    // If a checked row is the test now on screen, the views and database are
                    // cleared before its file is deleted, so the deleted test does not stay
                    // displayed.
                    if (adapter.getItem(i).INDEX.equals(database.getTestNum())) {
                        updateUiRealTime(null);
                        updateChartsAndTable(null);
                        database.clear();
                    }
                    database.deleteFile(adapter.getItem(i).FILENAME);

                }
            }
            dlg.dismiss();
        });

        // BOTÃO SAIR //
        Button btt_cancel = dlg.findViewById(R.id.bt_cancel);
        btt_cancel.setOnClickListener(v -> dlg.dismiss());

        dlg.show();
    }

    /**
     * Replaces whatever is shown with a saved test: clear the database and views, read the file,
     * then fill result labels, table header, charts and realtime labels from the loaded data.
     */
    private void loadResults(String fpath) {

        // Clearing first keeps values of the previous test, such as a DAI that the file lacks,
        // from surviving into the loaded one.
        database.clear();

        updateUiRealTime(null);
        updateChartsAndTable(null);

        database.getResultsFromFile(fpath);

        ui_main_screen.ui_lb_realtime_test_number.setText(database.getTestNum());
        ui_main_screen.ui_lb_result_dai.setText(database.getDAI());
        ui_main_screen.ui_lb_result_pi.setText(database.getPI());
        ui_main_screen.ui_lb_result_svt.setText(database.getSVT());
        ui_main_screen.ui_lb_result_capacitance.setText(database.getCapacitance());
        ui_table.getHeader().setTestNumber(database.getTestNum());
        ui_table.getHeader().setDate(database.getTestDateAsString());
        ui_table.getHeader().setDAI(database.getDAI());
        ui_table.getHeader().setPI(database.getPI());
        ui_table.getHeader().setSVT(database.getSVT());
        ui_table.getHeader().setCAP(database.getCapacitance());
        // A non-empty SVT marks an SVT-mode test: its column is shown and DAI/PI hidden; an empty
        // SVT does the reverse.
        ui_table.getHeader().setSVTEnabled(database.getSVT().length() > 0);
        ui_table.getHeader().setDaiPiEnabled(database.getSVT().length() == 0);

        ArrayList<Measure> values = database.getResultsAsMeasures();

        // The same measure list feeds all three charts and the table, so their points line up
        // sample for sample.
        ui_chart_ohms.setAllValues(values);
        ui_chart_amps.setAllValues(values);
        ui_chart_volts.setAllValues(values);
        ui_table.setAllValues(values);
        ui_table.showTable(true);

        // ATUALIZAR INFORMACOES DE TEMPO REAL COM BASE NO ULTIMO VALOR DE LITURA
        final int size = values.size() - 1;

        // size is the last index, so a file with no measures gives -1 and the realtime labels keep
        // the "- - -" set by updateUiRealTime(null).
        if (size >= 0) {
            final Measure measure = values.get(size);
            ui_main_screen.ui_lb_realtime_elapsed.setText(measure.getElapsedAsString());
            ui_main_screen.ui_lb_realtime_resistance.setText(measure.getOhmsAsString());
            ui_main_screen.ui_lb_realtime_voltage.setText(measure.getVoltsAsString());
            ui_main_screen.ui_lb_realtime_current.setText(measure.getAmpsAsString());
        }

        // Save stays off because the data already comes from a saved file; the other buttons
        // attach export, audio, picture and GPS to that existing record.
        ui_ibtn_save.setEnabled(false);
        ui_ibtn_export.setEnabled(true);
        ui_ibtn_voice.setEnabled(true);
        ui_ibtn_picture.setEnabled(true);
        ui_ibtn_gps.setEnabled(true);

    }

    /**
     * Fills the spinner with the given id inside dlg, using the platform item layout for the
     * closed spinner and the app's own layout for the drop-down.
     */
    private Spinner getSpinner(int id, String[] values, Dialog dlg) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String> (fragmentActivity, android.R.layout.simple_spinner_dropdown_item, values);

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinner = dlg.findViewById(id);
        spinner.setAdapter(adapter);

        return spinner;

    }

    /**
     * Setup dialog: reads the device's voltage, filter, mode and limit into spinners, keeps the
     * voltage label in step with the two voltage spinners, and on save writes back only what the
     * device needs.
     */
    @SuppressLint("DefaultLocale")
    private void dlgTestSetup() {

        final Dialog dlg = new Dialog (fragmentActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.md10kvx_fgr_setup);
        dlg.setCanceledOnTouchOutside(false);

        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final TextView ui_txw_voltage = dlg.findViewById(R.id.lb_voltage_set);
        final SwitchCompat ui_swt_filter = dlg.findViewById(R.id.swt_filter);
        // Mode positions 0, 1, 2 are NORMAL, SVT:1 and SVT:2; timer positions 1 to 5 with NORMAL
        // become device modes 3 to 7 when saved.
        final Spinner ui_spn_mode = getSpinner(R.id.sp_opmode, new String[]{"NORMAL", "SVT:1", "SVT:2"}, dlg);
        final Spinner ui_spn_lim  = getSpinner(R.id.sp_lim, new String[]{"- - -", "10 MΩ", "100 MΩ", "1 GΩ", "10 GΩ"}, dlg);
        final Spinner ui_spn_timer = getSpinner(R.id.sp_timer, new String[]{"- - -", "00:30", "01:00", "03:00", "10:00", "30:00"}, dlg);
        // Thousands part of the voltage: the position itself is the thousands digit, 0 to 10.
        final Spinner ui_spn_volt_v1 = getSpinner(R.id.spinner1, new String[]{"000","001","002","003","004","005","006","007","008","009","010"}, dlg);
        final Spinner ui_spn_volt_v2 = dlg.findViewById(R.id.Spinner01);

        // Hundreds part for thousands 1 to 9: 40 entries from 000 to 975 in steps of 25, so
        // position × 25 equals the value, e.g. position 30 is "750".
        @SuppressLint("ResourceType") final ArrayAdapter<String> adapterV2A = new ArrayAdapter<> (fragmentActivity, android.R.layout.simple_spinner_item, new String[] {
                "000","025","050","075","100","125","150","175","200","225","250","275","300","325","350","375","400",
                "425","450","475","500","525","550","575","600","625","650","675","700","725","750","775","800","825",
                "850","875","900","925","950","975"});

        // Hundreds part when the thousands part is 000: 20 entries from 500 to 975, which makes
        // 500 the lowest selectable voltage.
        final ArrayAdapter<String> adapterV2B = new ArrayAdapter<> (fragmentActivity, android.R.layout.simple_spinner_item, new String[] {
                "500", "525", "550", "575", "600", "625", "650", "675", "700", "725", "750", "775", "800", "825", "850", "875",
                "900", "925", "950", "975"});

        adapterV2A.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterV2B.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ui_spn_volt_v2.setAdapter(adapterV2A);

        // NORMAL unlocks limit and timer only when no test is running; either SVT mode locks both
        // and resets them to "- - -".
        ui_spn_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    ui_spn_lim.setEnabled(!isTestRunning);
                    ui_spn_timer.setEnabled(!isTestRunning);
                } else if (position == 1) {
                    ui_spn_mode.setSelection(1);
                    ui_spn_lim.setEnabled(false);
                    ui_spn_lim.setSelection(0);
                    ui_spn_timer.setEnabled(false);
                    ui_spn_timer.setSelection(0);
                } else if (position == 2) {
                    ui_spn_mode.setSelection(2);
                    ui_spn_lim.setEnabled(false);
                    ui_spn_lim.setSelection(0);
                    ui_spn_timer.setEnabled(false);
                    ui_spn_timer.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // First label built from the default spinner positions; the device values set below
        // replace it through the selection listeners.
        ui_txw_voltage.setText(ui_spn_volt_v1.getSelectedItem().toString() + "," + ui_spn_volt_v2.getSelectedItem().toString() + " V");

        ui_swt_filter.setChecked(device.isFilterEnabled());

        // Turns the configured voltage into the two spinner positions, with three cases: at or
        // above VOLTS_MAX, 1000 and up, or below 1000.
        int confVolts = device.getConfVolts();

        // At or above the maximum, the thousands spinner goes to its last entry, "010", and the
        // hundreds spinner to "000".
        if (confVolts >= device.VOLTS_MAX) {
            ui_spn_volt_v1.setSelection(ui_spn_volt_v1.getAdapter().getCount()-1);
            ui_spn_volt_v2.setSelection(0);
        } else if (confVolts >= 1000) {
            String sconfVolts = "" + confVolts;

            int va;
            int vb;

            // Five digits carry two thousands digits, e.g. 10250 gives va = 10 and vb = 250.
            if (sconfVolts.length() > 4) {
                va = Integer.parseInt(sconfVolts.substring(0, 2));
                vb = Integer.parseInt(sconfVolts.substring(2, 5));
            } else {
                va = Integer.parseInt(sconfVolts.substring(0, 1));
                vb = Integer.parseInt(sconfVolts.substring(1, 4));
            }

            ui_spn_volt_v1.setSelection(va);
            // vb / 25 indexes adapterV2A, so vb = 500 selects position 20, "500".
            ui_spn_volt_v2.setSelection(vb / 25);

        } else {

            // Taken while the spinner still holds adapterV2A, so offset is 40 − 20 = 20; 600 then
            // gives 600 / 25 − 20 = 4, which is "600" in adapterV2B.
            int offset = ui_spn_volt_v2.getAdapter().getCount() - adapterV2B.getCount();
            int vb = Integer.parseInt("" + confVolts);
            ui_spn_volt_v1.setSelection(0);
            ui_spn_volt_v2.setAdapter(adapterV2B);
            ui_spn_volt_v2.setSelection(vb / 25 - offset);
        }

        // Device modes map back onto the spinners: 0 is NORMAL without timer, 1 and 2 are the SVT
        // modes with limit and timer locked, and 3 to 7 are NORMAL with timer positions 1 to 5.
        switch (device.getMode()) {
            case (0):
                ui_spn_mode.setSelection(0);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(true);
                ui_spn_timer.setSelection(0);
                ui_spn_timer.setEnabled(true);
                break;
            case (1):
                ui_spn_mode.setSelection(1);
                ui_spn_lim.setEnabled(false);
                ui_spn_lim.setSelection(0);
                ui_spn_timer.setEnabled(false);
                ui_spn_timer.setSelection(0);
                break;
            case (2):
                ui_spn_mode.setSelection(2);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(false);
                ui_spn_timer.setSelection(0);
                ui_spn_timer.setEnabled(false);
                break;
            case (3):
                ui_spn_mode.setSelection(0);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(true);
                ui_spn_timer.setSelection(1);
                ui_spn_timer.setEnabled(true);
                break;
            case (4):
                ui_spn_mode.setSelection(0);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(true);
                ui_spn_timer.setSelection(2);
                ui_spn_timer.setEnabled(true);
                break;
            case (5):
                ui_spn_mode.setSelection(0);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(true);
                ui_spn_timer.setSelection(3);
                ui_spn_timer.setEnabled(true);
                break;
            case (6):
                ui_spn_mode.setSelection(0);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(true);
                ui_spn_timer.setSelection(4);
                ui_spn_timer.setEnabled(true);
                break;
            case (7):
                ui_spn_mode.setSelection(0);
                ui_spn_lim.setSelection(0);
                ui_spn_lim.setEnabled(true);
                ui_spn_timer.setSelection(5);
                ui_spn_timer.setEnabled(true);
                break;
        }

        // The device's limit index becomes the final selection of the limit spinner, after the
        // mode switch above has set it to 0.
        int lim = device.getLim();
        if (lim > 0) ui_spn_lim.setSelection(0);
        ui_spn_lim.setSelection(lim);

        // Thousands position 0 moves the hundreds spinner to the 500-975 list, position 10 forces
        // "000" and locks it, and every other position uses the full 000-975 list.
        ui_spn_volt_v1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ui_spn_volt_v2.setEnabled(true);
                    if (ui_spn_volt_v2.getAdapter() == adapterV2A) {
                        ui_spn_volt_v2.setAdapter(adapterV2B);
                    }
                    ui_txw_voltage.setText(ui_spn_volt_v2.getSelectedItem().toString() + " V");
                } else if (position == 10) {
                    ui_spn_volt_v2.setAdapter(adapterV2A);
                    ui_spn_volt_v2.setSelection(0);
                    ui_spn_volt_v2.setEnabled(false);
                    ui_txw_voltage.setText(ui_spn_volt_v1.getSelectedItem().toString() + "," + ui_spn_volt_v2.getSelectedItem().toString() + " V");
                } else {
                    ui_spn_volt_v2.setEnabled(true);
                    if (ui_spn_volt_v2.getAdapter() == adapterV2B) {
                        ui_spn_volt_v2.setAdapter(adapterV2A);
                    }
                    ui_txw_voltage.setText(ui_spn_volt_v1.getSelectedItem().toString() + "," + ui_spn_volt_v2.getSelectedItem().toString() + " V");
                }

                // During a running SVT test the hundreds spinner stays locked whatever thousands
                // value is picked.
                if (isTestRunning && (device.getMode() == 1 || device.getMode() == 2)) ui_spn_volt_v2.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A "000" thousands part is left out of the label, e.g. "750 V"; otherwise both parts join
        // with a comma, e.g. "2,500 V".
        ui_spn_volt_v2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ui_spn_volt_v1.getSelectedItem().toString().equals("000")) {
                    ui_txw_voltage.setText(ui_spn_volt_v2.getSelectedItem().toString() + " V");
                } else {
                    ui_txw_voltage.setText(ui_spn_volt_v1.getSelectedItem().toString() + "," + ui_spn_volt_v2.getSelectedItem().toString() + " V");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        Button ui_bt_save = dlg.findViewById(R.id.bt_save);
        // Writes the voltage only when it changed and the filter only when the switch differs from
        // the device, then sets mode and limit and writes the setup in one call.
        ui_bt_save.setOnClickListener(view -> {

            // Thousands position × 1000 plus the hundreds value: position 2 with "500" gives 2500;
            // position 0 with "750" gives 750.
            int volts = (ui_spn_volt_v1.getSelectedItemPosition() * 1000 + Integer.parseInt(ui_spn_volt_v2.getSelectedItem().toString()));

            // Clamped so that the "010" entry combined with a hundreds value cannot go past
            // VOLTS_MAX.
            if (volts > device.VOLTS_MAX) volts = device.VOLTS_MAX;
            if (volts != device.getConfVolts()) {
                device.setConfVolts(volts);
                device.writeConfVolts();
            }

            // Filtro
            if (ui_swt_filter.isChecked() != device.isFilterEnabled()) device.writeFilter();

            // Configurações
            switch (ui_spn_mode.getSelectedItemPosition()) {
                // NORMAL without a timer stays mode 0; timer positions 1 to 5 replace it with
                // modes 3 to 7.
                case 0:
                    device.setMode(0);
                    switch (ui_spn_timer.getSelectedItemPosition()) {
                        case 1 :
                            device.setMode(3);
                            break;
                        case 2 :
                            device.setMode(4);
                            break;
                        case 3 :
                            device.setMode(5);
                            break;
                        case 4 :
                            device.setMode(6);
                            break;
                        case 5 :
                            device.setMode(7);
                            break;

                    }
                    break;
                case 1 : device.setMode(1);
                    break;
                case 2 : device.setMode(2);
                    break;
            }

            // The limit spinner position is stored directly as the device's limit index, 0 for "-
            // - -" up to 4 for "10 GΩ".
            device.setLim(ui_spn_lim.getSelectedItemPosition());
            device.writeSetup();

            dlg.dismiss();

        });

        Button ui_bt_cancel = dlg.findViewById(R.id.bt_cancel);
        ui_bt_cancel.setOnClickListener(view -> dlg.dismiss());

        final ImageButton ui_btn_close_dlg = dlg.findViewById(R.id.btn_close_dlg);

        if (ui_btn_close_dlg != null) ui_btn_close_dlg.setOnClickListener(view -> dlg.dismiss());
        // While a test runs, mode, limit and timer are locked; in the SVT modes both voltage
        // spinners are locked as well.
        if (isTestRunning) {
            ui_spn_mode.setEnabled(false);
            ui_spn_lim.setEnabled(false);
            ui_spn_timer.setEnabled(false);
            if (device.getMode() == 1 || device.getMode() == 2) {
                ui_spn_volt_v1.setEnabled(false);
                ui_spn_volt_v2.setEnabled(false);
            }
        }

        dlg.show ();
    }

    /**
     * Any argument that is not a Measure, null included, resets charts and table; a Measure is
     * added only when elapsed is at least 10 and a multiple of 5, so 10, 15 and 20 go in and 12 is
     * skipped.
     */
    private void updateChartsAndTable(Object object) {
        if (object instanceof Measure) {
            final Measure measure = (Measure) object;
            if (measure.getElapsed() >= 10 && measure.getElapsed() % 5 == 0) {
                ui_chart_ohms.update(measure);
                ui_chart_amps.update(measure);
                ui_chart_volts.update(measure);
                ui_table.update(measure);
            }
        } else {
            ui_chart_ohms.reset();
            ui_chart_amps.reset();
            ui_chart_volts.reset();
            ui_table.reset();
        }
    }


    /**
     * Shows a live measure in the realtime labels, or resets them to "- - -" for null.
     */
    private void updateUiRealTime(Measure measure) {

        if (ui_main_screen == null) {

            ViewPager ui_pager = fragmentActivity.findViewById(R.id.pager);
            // Without a pager whose adapter is the PagerAdapter, the method returns and leaves the
            // labels unchanged.
            if (ui_pager == null || !(ui_pager.getAdapter() instanceof PagerAdapter)) return;
            ui_main_screen = (((PagerAdapter)ui_pager.getAdapter()).getMainFragment());
        }

        // Null also blanks the test number; a real measure leaves the test number as it is.
        if (measure == null) {
            ui_main_screen.ui_lb_realtime_test_number.setText("- - -");
            ui_main_screen.ui_lb_realtime_resistance.setText("- - -");
            ui_main_screen.ui_lb_realtime_elapsed.setText("- - -");
            ui_main_screen.ui_lb_realtime_voltage.setText("- - -");
            ui_main_screen.ui_lb_realtime_current.setText("- - -");
        }
        else {
            ui_main_screen.ui_lb_realtime_resistance.setText(measure.getOhmsAsString());
            ui_main_screen.ui_lb_realtime_elapsed.setText(measure.getElapsedAsString());
            ui_main_screen.ui_lb_realtime_voltage.setText(measure.getVoltsAsString());
            ui_main_screen.ui_lb_realtime_current.setText(measure.getAmpsAsString());
        }
    }
    /**
     * Forwards a status box change to Main only when text, colour or busy flag differ from the
     * last call, so repeated device events do not redraw the same message.
     */
    private void userMessage(String msgStr, int color, boolean isBusy) {

        if (BOX_MESSAGE.equals(msgStr) && BOX_COLOR == color && BOX_BUSY == isBusy) return;
        BOX_MESSAGE = msgStr;
        BOX_COLOR = color;
        BOX_BUSY = isBusy;
        ((Main)fragmentActivity).message(msgStr, color, isBusy);
    }

    /**
     * Writes one chart's bitmap as a PNG in the temp directory and returns the file, or null if
     * writing fails.
     */
    private File saveChartImage(ChartFragment chartFragment) {

        // Chart types 0, 1, 2 name the file resistance, voltage or current; any other type leaves
        // the prefix empty.
        String name = "";
        switch (chartFragment.getChartType()) {
            case 0: name = "resistance"; break;
            case 1: name = "voltage";    break;
            case 2: name = "current";    break;
        }

        Bitmap bitmap = chartFragment.getChartBitmap();

        String path = storage.getTempDir().getAbsolutePath();
        // The file name follows the test's picture name: a picture file "T12.jpg" gives
        // "resistance-T12.png".
        name = name + "-" + database.getPictureName().getName().replace(".jpg", ".png");

        File imgFile = new File(path + File.separator + name);
        try {

            final FileOutputStream fOut = new FileOutputStream(imgFile);
            // PNG is lossless, so Android ignores the quality argument of 10 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, fOut);
            fOut.close();

            return imgFile;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //****************************************************************************************************************
    //****************************************************************************************************************
    //****************************************************************************************************************
    // MODIFICACOES CRIADAS PARA O DISPOSITIVO ATUAL, DEVERAO FICAR DEPOIS DEsta linha...
    //****************************************************************************************************************
    //****************************************************************************************************************
    //****************************************************************************************************************

    @Override
    public void createSwipe() {

        /* inflate Fragments //*/
        final PagerAdapter fragmentPagerAdapter = new PagerAdapter(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getBaseContext());

        /* Encontrar o componente viewpager que está inserido em main_layout, utilizando a Activity.findViewById */
        final ViewPager viewPager = fragmentActivity.findViewById(R.id.pager);
        // Without the pager the method returns before the chart and table fields are set, so later
        // updates cannot use them.
        if (viewPager == null) return;

        /* Associar o ViewPager que identificamos anteriormente ao Adaptador que */
        /* que definimos (PagerAdapter). */
        viewPager.setAdapter(fragmentPagerAdapter);

        /* mantem fragmentos na memoria */
        viewPager.setOffscreenPageLimit(fragmentPagerAdapter.getCount());

        // These fragment references are what update, loadResults and export use for every later
        // change.
        ui_main_screen = ((PagerAdapter)fragmentPagerAdapter).getMainFragment();
        ui_chart_ohms  = ((PagerAdapter)fragmentPagerAdapter).chartResistance();
        ui_chart_volts = ((PagerAdapter)fragmentPagerAdapter).chartVoltage();
        ui_chart_amps  = ((PagerAdapter)fragmentPagerAdapter).chartCurrent();
        ui_table       = ((PagerAdapter)fragmentPagerAdapter).table();

        final SlidingTabLayout slidingTabLayout = fragmentActivity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);

        // Tabs take the custom tab layout, a black chamfered background, a gray indicator and
        // white dividers.
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(AppCompatResources.getDrawable(fragmentActivity, R.drawable.chamfer_black_top));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }

            @Override
            public int getDividerColor(int position) {
                return Color.WHITE;
            }
        });

        // The tab strip follows the pager, and the adapter receives both, so it can reach the
        // pager and the tab strip later.
        slidingTabLayout.setViewPager(viewPager);
        fragmentPagerAdapter.setViewPagerRef(viewPager);
        fragmentPagerAdapter.setSlidingTabLayoutRef(slidingTabLayout);

    }

    /**
     * Inflates the start, stop, printer and setup buttons into the given layout and wires them to
     * the device.
     */
    @SuppressLint("InflateParams")
    @Override
    public void createControlButtons(LinearLayout layout) {

        final View controlButtons = View.inflate(fragmentActivity, R.layout.mdxxkvx_control_buttons, null);
        controlButtons.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Anything already in the layout is removed first, so calling this again does not stack
        // button rows.
        layout.removeAllViews();
        layout.addView(controlButtons);

        ui_btn_start       = controlButtons.findViewById(R.id.bt_start);
        ui_btn_stop        = controlButtons.findViewById(R.id.bt_stop);
        ui_ibtn_printer    = controlButtons.findViewById(R.id.bt_printer);
        ui_ibtn_test_setup = controlButtons.findViewById(R.id.bt_setup);

        // These buttons stay disabled until a ready-state event in update turns them on.
        ui_btn_start.setEnabled(false);
        ui_ibtn_printer.setEnabled(false);
        ui_ibtn_test_setup.setEnabled(false);

        // Handed to dlgs.startTest, which decides when it runs; when run, it sends the start
        // command and swaps start for stop.
        final View.OnClickListener onClickListener = v -> {
            device.writeStart();
            ui_btn_start.setVisibility(Button.GONE);
            ui_btn_stop.setVisibility(Button.VISIBLE);
        };

        ui_btn_start.setOnClickListener(v -> dlgs.startTest(onClickListener));
        ui_btn_stop.setOnClickListener(v -> device.writeStop());
        ui_ibtn_printer.setOnClickListener(v -> {
            // The printer button disables itself until the next ready or running event turns it
            // back on.
            ui_ibtn_printer.setEnabled(false);
            device.writePrinter();
        });

        ui_ibtn_test_setup.setOnClickListener(v -> dlgTestSetup());
    }

    //***************************************************************************************************************
    // set toolbar ID
    //***************************************************************************************************************
    @Override
    public void setToolBarId(int toolBarId) {

        // Hides the details and map buttons, keeps the rest of the toolbar, and attaches save,
        // export, file manager, picture, GPS and voice actions.
        final LinearLayout toolBarLayout = fragmentActivity.findViewById(toolBarId);

        /* Ocultar botoes indesejados */
        toolBarLayout.findViewById(R.id.bt_details).setVisibility(Button.GONE);
        toolBarLayout.findViewById(R.id.btn_map).setVisibility(Button.GONE);

        /* change toolbar */
        ui_ibtn_save = toolBarLayout.findViewById(R.id.bt_save);
        ui_ibtn_export = toolBarLayout.findViewById(R.id.bt_export);
        ui_ibtn_file_manager = toolBarLayout.findViewById(R.id.bt_manager);
        ui_ibtn_picture = toolBarLayout.findViewById(R.id.bt_picture);
        ui_ibtn_gps = toolBarLayout.findViewById(R.id.bt_gps);
        ui_ibtn_voice = toolBarLayout.findViewById(R.id.bt_record);

        // Save turns on only after TEST_FINISHED with at least one measure; export, picture, GPS
        // and voice turn on after save or loadResults.
        ui_ibtn_save.setEnabled(false);
        ui_ibtn_save.setOnClickListener(v -> save());

        ui_ibtn_export.setEnabled(false);
        ui_ibtn_export.setOnClickListener(v -> export());

        ui_ibtn_file_manager.setOnClickListener(v -> createPageFilesManager());

        ui_ibtn_picture.setEnabled(false);
        // Permission request codes 201 picture, 202 GPS and 200 audio are the same codes that
        // permissionCallback dispatches on.
        ui_ibtn_picture.findViewById(R.id.bt_picture).setOnClickListener(v -> {
            //** CHECK PERMISSION **
            if (Main.permissionToPictureAccepted) takePicture();
            else ((Main)fragmentActivity).requestPermission(201);
        });

        ui_ibtn_gps.setEnabled(false);
        ui_ibtn_gps.setOnClickListener(v -> {
            //** CHECK PERMISSION **
            if (Main.permissionToGPSAccepted) getGPS();
            else ((Main)fragmentActivity).requestPermission(202);
        });

        ui_ibtn_voice.setEnabled(false);
        ui_ibtn_voice.setOnClickListener(v -> {
            //** CHECK PERMISSION **
            if (Main.permissionToRecordAccepted) recordAudio();
            else ((Main)fragmentActivity).requestPermission(200);
        });
    }

    // atualizar status da comunicacao e ajustar botoes //***************************************************************
    @Override
    public void stateChanged(int connectionState) {
        // States 0 and 5 take the disconnected path, 2 synchronizes the device, 1 hides the
        // options menu, 4 marks the device as not responding, and other states do nothing.
        switch (connectionState) {
            case (0):
            case (5): {
                // Every control that sends a command or saves is disabled, and start is shown
                // again in place of stop.
                device.stateDisconnected();
                ui_btn_start.setVisibility(Button.VISIBLE);
                ui_btn_stop.setVisibility(Button.GONE);
                ui_btn_start.setEnabled(false);
                ui_ibtn_printer.setEnabled(false);
                ui_ibtn_test_setup.setEnabled(false);
                ui_ibtn_save.setEnabled(false);
            } break;
            case (2): {
                // The device is synchronized first, and its later events re-enable the buttons
                // turned off below.
                device.syncDevice();

                ui_btn_start.setVisibility(Button.VISIBLE);
                ui_btn_stop.setVisibility(Button.GONE);
                ui_btn_start.setEnabled(false);
                ui_ibtn_printer.setEnabled(false);
                ui_ibtn_test_setup.setEnabled(false);
                // Uses the menu item cached by setMenuItemOptions, so that must have run before
                // this state arrives.
                ui_menu_item_options.setVisible(false);

            } break;
            case (1): {

                ui_menu_item_options.setVisible(false);

            } break;
            case (4): {

                device.stateNotResponding();

            } break;
        }
    }

    @Override
    public void processResponse(int function, String msg) {

        /* Processa a resposta do Dispositivo */
        try {
            // Any exception from handling a device response is logged here and never reaches
            // the caller.
            device.messageReceived(function, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Device messages are queued through Main for the communication layer.
     */
    @Override
    public void sendMessage(Message message) {
        ((Main)fragmentActivity).addMessage(message);
    }

    @Override
    public Message statusMessage() {
        // The device supplies the status request used for polling.
        return device.getStatusMessage();
    }

    @Override
    public void readGeneralConfig() {
     // Reads only the basic device configuration, unlike the full syncDevice used when state 2
     // arrives.
     device.syncDeviceBasic();
    }

    @Override
    public void setAutoConn(boolean selected) {
        device.setAutoConn(selected);
    }

    @Override
    public void setDateTimeFormat(int dateFormatPattern, int timeFormatPattern) {
        device.setDateFormat(dateFormatPattern);
        device.setTimeFormat(timeFormatPattern);
    }

    @Override
    public void setMenuItemOptions(Menu menu, int resource) {
        // Menu items are looked up on the first call only; later calls just hide the options item
        // again.
        if (ui_menu_item_options == null) ui_menu_item_options = menu.findItem(resource);
        ui_menu_item_options.setVisible(false);
        if (ui_menu_item_about == null) ui_menu_item_about = menu.findItem(R.id.menu_about);
    }

    @Override
    public boolean getAutoConn() {
        return device.getAutoConn();
    }

    @Override
    public void onClose() {

        // Stops any GPS request in progress and closes the picture helper.
        if (mGPS != null) mGPS.cancel();
        if (picture != null) picture.close();
    }

    @Override
    public void permissionCallback(int code) {
        // Reruns the action that waited for a permission, using the codes sent from setToolBarId.
        switch (code) {
            case (201): takePicture(); break;
            case (202): getGPS(); break;
            case (200): recordAudio(); break;
        }
    }

    /**
     * Saves the current record, then disables save so the same test is not saved twice and enables
     * the actions that attach files or GPS to it.
     */
    private void save() {
        database.Save();
        /* update UI */
        ui_ibtn_save.setEnabled(false);
        ui_ibtn_export.setEnabled(true);
        ui_ibtn_voice.setEnabled(true);
        ui_ibtn_picture.setEnabled(true);
        ui_ibtn_gps.setEnabled(true);
    }

    @Override
    public void GpsData(int status, String[] value) {
        // Status 0 shows a disabled wait icon, 1 stores a fix and restores the icon, 2 only
        // restores the icon; other statuses are ignored.
        switch (status) {
            case (0): {
                mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_wait, false);
            } break;
            case (1): {
                // A fix without values returns at once, leaving the wait icon in place.
                if (value == null) return;
                // Values arrive as longitude, latitude, altitude and accuracy, in that order, and
                // are written to the database record right away.
                database.setLongitude(value[0]);
                database.setLatitude(value[1]);
                database.setAltidude(value[2]);
                database.setAccuracy(value[3]);
                database.updateGpsData();
                mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_gps_small, true);

            } break;
            case (2): mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_gps_small, true); break;
        }

    }

    private void getGPS() {
        // An empty accuracy means no fix is stored yet; otherwise the stored values are shown and
        // the user confirms a replacement.
        if (database.getAccuracy().equals("")) {
            mGPS.getDataGPS();
        } else {
            String[] gpsData = new String[] {database.getLongitude(), database.getLatitude(), database.getAltitude(), database.getAccuracy()};
            mGPS.dialogConfirmReplace(gpsData);
        }
    }

    private void recordAudio() {
        // Recording needs a test number, since the audio file name comes from the current record.
        if (database.getTestNum().equals("")) return;
        File wavFile = database.getAudioName();
        audio.setFile(new File(wavFile.getAbsolutePath()));
        audio.showDialog(database.getTestNum());
    }

    @Override
    public void pictureStatus(int status) {
        // Status changes may come from another thread, so the icon change is posted to the UI
        // thread.
        fragmentActivity.runOnUiThread(() -> {
            switch (status) {
                case (0): mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_wait, false); break;
                case (1): mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true); break;
            }
        });
    }

    /**
     * The photo is stored under the picture file name the database gives for the current test.
     */
    private void takePicture() {
        File imageFile = database.getPictureName();
        picture.showDialog(imageFile);
    }

    @Override
    public void addMessage(Message message) {
        ((Main)fragmentActivity).addMessage(message);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void update(Observable observable, Object o) {

        // Only Changed values sent by a Device are handled; any other notification is ignored.
        if (!(observable instanceof Device) || !(o instanceof Device.Changed)) return;

        switch ((Device.Changed) o) {
            case BATTERY_LEVEL:

                mCommonUI.batteryIcon(R.id.ic_battery, device.getBatteryLevel());

                break;
            case PRINTER:

                // The printer icon follows the device's printer flag; a missing drawable leaves
                // the old icon.
                final int icon = device.isPrinterEnabled()?R.drawable.ic_printer_on_states:R.drawable.ic_printer_off_states;
                final Drawable drawable = ResourcesCompat.getDrawable(fragmentActivity.getResources(), icon, null);
                if (drawable != null) ui_ibtn_printer.setImageDrawable(drawable);

                break;
            case NOT_RESPONDING:

                // Not responding and busy both show a yellow busy message; busy also disables
                // start, setup and printer.
                userMessage(fragmentActivity.getString(R.string.not_responding, device.info().getModel()), R.drawable.chamfer_small_yellow, true);

                break;
            case BUSY:

                userMessage(fragmentActivity.getString(R.string.wait), R.drawable.chamfer_small_yellow, true);

                ui_btn_start.setEnabled(false);
                ui_ibtn_test_setup.setEnabled(false);
                ui_ibtn_printer.setEnabled(false);

                break;
            // All ready states restore start and re-enable the file manager; start, printer and
            // setup stay off while auto-pilot is active.
            case AUTO_PILOT:
            case WAITING_CAP:
            case TEST_CANCELLED:
            case TEST_FINISHED:
            case STANDY_BY:

                ui_btn_start.setVisibility(Button.VISIBLE);
                ui_btn_start.setEnabled(!device.isAutoPilot());
                ui_btn_stop.setVisibility(Button.GONE);
                ui_ibtn_printer.setEnabled(!device.isAutoPilot());
                ui_ibtn_test_setup.setEnabled(!device.isAutoPilot());
                ui_ibtn_file_manager.setEnabled(true);

                userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);

                // Cancel and finish close the test and clear isTestRunning; WAITING_CAP keeps it,
                // since the test still continues with the capacitance calculation.
                if (o == Device.Changed.TEST_CANCELLED) {
                    isTestRunning = false;
                    dlgs.finishedTest(false, "", fragmentActivity.getString(R.string.test_canceled));
                }
                else if (o == Device.Changed.WAITING_CAP) {
                    dlgs.finishedTest(true, "", fragmentActivity.getString(R.string.md_calculating_capacitance));
                }
                else if (o == Device.Changed.TEST_FINISHED) {

                    isTestRunning = false;

                    dlgs.finishedTest(false, "", fragmentActivity.getString(R.string.md_test_finished));

                    // Save is enabled only when the finished test holds at least one measure.
                    if (device.getTestData() != null && device.getTestData().getMeasure().size() > 0) ui_ibtn_save.setEnabled(true);

                } else if (o == Device.Changed.AUTO_PILOT) {
                    if (device.isAutoPilot()) dlgs.autoPilot();
                } else if (o == Device.Changed.STANDY_BY) {
                    isTestRunning = false;
                }

                // About is re-enabled in every ready state after TEST_RUNNING disabled it.
                ui_menu_item_about.setEnabled(true);
                break;
            case TEST_STARTING:

                // Start is hidden at once and stop shown, so the test can be stopped before the
                // first running event.
                isTestRunning = true;
                ui_btn_start.setVisibility(Button.GONE);
                ui_btn_stop.setVisibility(Button.VISIBLE);
                ui_ibtn_printer.setEnabled(false);

                userMessage(fragmentActivity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);

                break;
            case TEST_RUNNING:

                // During a test the toolbar is locked, so no save, export, attachment or file load
                // can change the record being filled.
                isTestRunning = true;
                ui_ibtn_save.setEnabled(false);
                ui_ibtn_file_manager.setEnabled(false);
                ui_ibtn_voice.setEnabled(false);
                ui_ibtn_picture.setEnabled(false);
                ui_ibtn_gps.setEnabled(false);
                ui_ibtn_export.setEnabled(false);

                ui_btn_start.setVisibility(Button.GONE);
                ui_btn_stop.setVisibility(Button.VISIBLE);
                ui_ibtn_printer.setEnabled(!device.isAutoPilot());
                ui_ibtn_test_setup.setEnabled(!device.isAutoPilot());
                ui_menu_item_about.setEnabled(false);

                userMessage(fragmentActivity.getString(R.string.md_test_running), R.drawable.chamfer_small_red, true);

                break;
            case TEST_NUMBER:
                // A new test number starts a fresh record: views and results reset, and the table
                // header shows DAI/PI or SVT according to the current mode.
                updateUiRealTime(null);
                updateChartsAndTable(null);
                ui_main_screen.ui_lb_result_capacitance.setText("- - - ");
                ui_main_screen.ui_lb_result_dai.setText("- - - ");
                ui_main_screen.ui_lb_result_pi.setText("- - - ");
                ui_main_screen.ui_lb_result_svt.setText("- - - ");
                ui_main_screen.ui_lb_realtime_test_number.setText("" + device.getTestData().getTestNumber());
                ui_table.getHeader().setTestNumber(device.getTestData().getTestNumber());
                ui_table.getHeader().setDaiPiEnabled((device.getMode() != 1 && device.getMode() != 2));
                ui_table.getHeader().setSVTEnabled(device.getMode() == 1 || device.getMode() == 2);

                // The database is cleared and keyed by model, serial and test number before any
                // measure of the new test is added.
                database.clear();
                database.setModel(device.info().getModel());
                database.setSerial(device.info().getSerial());
                database.setTestNum("" + device.getTestData().getTestNumber());
                break;
            case TEST_DATE:

                // The table header uses the device's own test date in its date format, while the
                // record uses the phone's clock.
                ui_table.getHeader().setDate(device.getTestData().getDateAsString(device.getDateTimeFormatPattern()));

                // Phone time formatted as year_month_day_hourminute is stored as the record's test
                // date.
                String sDate = new SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.getDefault()).format(new Date());
                database.setTestDate(sDate);

                break;
            case RT_MEASURE:

                // Every measure updates the realtime labels; charts, table and database keep only
                // the filtered samples.
                final Measure measure = device.getRtMeasurement();

                updateUiRealTime(measure);
                updateChartsAndTable(measure);

                // Same filter as updateChartsAndTable, so the saved record holds exactly the
                // points that were charted.
                if (measure.getElapsed() >= 10 && (measure.getElapsed() % 5) == 0)
                {
                    database.addResults(measure);
                }

                break;
            case DAI_READY:

                // DAI, PI, SVT and capacitance each go to the main label, the table header and the
                // database together.
                ui_main_screen.ui_lb_result_dai.setText(device.getDaiAsString());
                ui_table.getHeader().setDAI(device.getDaiAsString());
                database.setDAI(device.getDaiAsString());

                break;
            case PI_READY:

                ui_main_screen.ui_lb_result_pi.setText(device.getPiAsString());
                ui_table.getHeader().setPI(device.getPiAsString());
                database.setPI(device.getPiAsString());


                break;
            case SVT_READY:

                ui_main_screen.ui_lb_result_svt.setText(device.getSvtAsString());
                ui_table.getHeader().setSVT(device.getSvtAsString());
                database.setSVT(device.getSvtAsString());

                break;
            case CAP_READY:

                ui_main_screen.ui_lb_result_capacitance.setText(device.getCapAsString());
                ui_table.getHeader().setCAP(device.getCapAsString());
                database.setCapacitance(device.getCapAsString());

                break;
            case DISCHARGE_STATUS:

                // The capacitance-calculation notice is shown again for this event.
                dlgs.finishedTest(true, "", fragmentActivity.getString(R.string.md_calculating_capacitance));

                break;
            case VOLTAGE:
                ui_main_screen.ui_lb_voltage.setText(device.getConfVoltsAsString());
                // fall through: also refresh the setup labels
            case SETUP:

                // Both labels reset first, so mode 0 shows "- - -" for timer and SVT; modes 1 and
                // 2 fill SVT and modes 3 to 7 fill the timer.
                ui_main_screen.ui_lb_timer.setText("- - -");
                ui_main_screen.ui_lb_svt.setText("- - -");

                switch (device.getMode()) {
                    case (1): ui_main_screen.ui_lb_svt.setText("SVT:1"); break;
                    case (2): ui_main_screen.ui_lb_svt.setText("SVT:2"); break;
                    case (3): ui_main_screen.ui_lb_timer.setText("00:30"); break;
                    case (4): ui_main_screen.ui_lb_timer.setText("01:00"); break;
                    case (5): ui_main_screen.ui_lb_timer.setText("03:00"); break;
                    case (6): ui_main_screen.ui_lb_timer.setText("10:00"); break;
                    case (7): ui_main_screen.ui_lb_timer.setText("30:00"); break;
                }

                // Limit index 0 to 4 gives the same texts as the setup dialog's limit spinner.
                switch (device.getLim()) {
                    case (0): ui_main_screen.ui_lb_lim.setText("- - -"); break;
                    case (1): ui_main_screen.ui_lb_lim.setText("10 MΩ"); break;
                    case (2): ui_main_screen.ui_lb_lim.setText("100 MΩ"); break;
                    case (3): ui_main_screen.ui_lb_lim.setText("1 GΩ"); break;
                    case (4): ui_main_screen.ui_lb_lim.setText("10 GΩ"); break;
                }

                break;
        }
    }

    @Override
    public void dialogsResponse(int id, Object data) {
    }
}
