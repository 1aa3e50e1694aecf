/*
 * Drives the screen for one connected tester. Bluetooth responses and link state are forwarded to
 * a DeviceOld, and this class observes that device, turning each DeviceOld.Changed event into
 * enabled or hidden buttons, status messages, dialogs and updates of the main and chart fragments.
 * The single recordData field is built from device info, loaded from or saved to the Database, and
 * extended with GPS, picture, audio and map data. Three inflated pages (general setup, test setup,
 * file manager) share one overlay; a load method fills each page from device values before it is
 * shown, and its save button writes the values back. setMenuItemOptions, createControlButtons and
 * createSwipe must run before device events arrive, because the overlay and the event handlers use
 * the menu items, buttons and fragments they store, and PDF export runs on a worker thread that
 * reports back through mHandler on the main looper.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.CommInterface;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.MPKXX5R.DeviceOld;
import com.soldarix.modbus.MPKXX5R.FormatData;
import com.soldarix.modbus.MPKXX5R.Protocol;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives GPS and picture results, communication events through CommInterface, and DeviceOld
 * change notifications through Observer, and works on the view references and the recordData field
 * declared below.
 */
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Picture.PictureInterface, CommInterface, Observer {
	
	/**
	 * Used in this class only to build the status request that statusMessage returns.
	 */
	private final Protocol modbus = new Protocol();
	

	/**
	 * Static, so each new Controller overwrites these for all readers of Controller.model and
	 * Controller.serial; stateChanged puts model into the not-responding message.
	 */
	public static String model;
	public static String serial;
	
	/**
	 * Last message, color and busy flag passed to Main.message; userMessage compares against them
	 * so an identical status is not sent twice in a row.
	 */
	private String BOX_MESSAGE = "";
	private final String PREF_SAVE_IN_DEVICE = "PREF_SAVE_IN_DEVICE";
	private int BOX_COLOR = 0;
	private boolean BOX_BUSY = false;
	
	/**
	 * Record id chosen for PDF export, with -1 meaning none. loadFilesManagerPage resets it on
	 * every list reload, and export only acts on ids of 1 or more.
	 */
	private int REC_ID_EXPORT = -1;
	
	// GUI - MAIN
	private ImageButton ui_ibtn_save, ui_ibtn_printer, ui_ibtn_setup, ui_ibtn_pwm_small_up, ui_ibtn_pwm_small_down, ui_ibtn_pwm_medium_up, ui_ibtn_pwm_medium_down, ui_ibtn_pwm_large_up, ui_ibtn_pwm_large_down;
	private ImageButton ui_ibtn_gps, ui_ibtn_map, ui_ibtn_file_manager, ui_ibtn_voice, ui_ibtn_picture;
	private Button ui_btn_start, ui_btn_stop;
	
	// GUI - TEST_SETUP
	private Spinner ui_setup_spn_mode, ui_setup_spn_fan;
	private SwitchCompat ui_setup_swt_timer, ui_setup_swt_bsg, ui_setup_swt_auto_save, ui_setup_swt_save_here;
	private TextView ui_setup_txw_auto_amp, ui_setup_txw_timer, ui_setup_txw_record_name;
	
	private LinearLayout ui_setup_lyt_auto_amp, ui_setup_lyt_timer, ui_setup_lyt_fan;
	
	// GUI - FILE_MANAGER
	private ListView ui_liw_files;
	private Button ui_btn_file_open, ui_btn_file_close, ui_btn_file_delete, ui_btn_file_export;
	
	// GUI - GENEREL_SETUP
	private Spinner ui_general_spn_auto_connection, ui_general_spn_language, ui_general_spn_date_format, ui_general_spn_time_format;
	private TextView ui_general_txw_date, ui_general_txw_time, ui_general_txw_free_memory;
	
	/**
	 * Date and time edited on the general page. The DATE event sets it from the device, the two
	 * picker listeners replace it, and the general save button sends it with syncDate.
	 */
	private Date USER_DATE;
	/**
	 * Record currently shown in the chart. Tests and measurements reported by the device are
	 * appended to it, and the audio, picture, GPS and map actions need it to have a database id
	 * above 0.
	 */
	private RecordData recordData;
	
	
	/**
	 * Built lazily on first use and then reused, so each dialog's texts and listeners are set only
	 * once.
	 */
	private Dialog ui_dlg_start, ui_dlg_progress, ui_dlg_finished, ui_dlg_cancelled, ui_dlg_auto_pilot, ui_dlg_change_record_data;
	
	/**
	 * Set by createSwipe from the pager adapter; the update handlers call these fragments
	 * directly, so createSwipe must have found the pager first.
	 */
	private MainFragment ui_main_screen;
	private ChartFragment ui_table;
	
	/**
	 * The options item is disabled while the overlay is open, while the device is busy and during
	 * a test; the about item is disabled only on TEST_RUNNING and re-enabled on standby, finished
	 * or cancelled.
	 */
	private MenuItem ui_menu_item_options, ui_menu_item_about;
	
	private final DeviceOld device;
	/**
	 * Holds the saved records and hands out the per-record picture, audio and map snapshot files
	 * used by the toolbar actions and the export.
	 */
	private final Database database;
	private final Picture picture;
	private final GPS mGPS;
	private final Audio audio;
	private final GoogleMaps map;
	
	private final SharedPreferences sharedPrefs;
	private final ReportPDF report;
	
	private final FragmentActivity fragmentActivity;
	private final CommonUI mCommonUI;
	/**
	 * Overlay container in the activity and the three pages it can hold; showOverlay keeps at most
	 * one of them attached at a time.
	 */
	private final FrameLayout OVERLAY;
	private final View VIEW_GENERAL, VIEW_SETUP, VIEW_FILES;
	private ViewPager VIEW_PAGER;
	
	/**
	 * Mirror of the save-here switch, stored per model in shared preferences. It decides whether
	 * the record-name warning appears before a start and whether saved measurements are written to
	 * the database.
	 */
	private boolean SAVE_IN_DEVICE;

	
	/**
	 * Order matters here. The three pages are inflated before createPageFilesManager and
	 * createPageTestSetup look up their views, and the device is created and observed before any
	 * response can be forwarded to it. The general page is built later, on DEVICE_INFO, because
	 * its language list depends on the device.
	 */
	public Controller (FragmentActivity fragmentActivity, final CommonUI mCommonUI, String model, String serial) {
				
		this.fragmentActivity = fragmentActivity;
		OVERLAY = fragmentActivity.findViewById(R.id.overlay);
		
		VIEW_GENERAL = View.inflate(fragmentActivity, R.layout.main_fgr_general_setup, null);
		VIEW_SETUP = View.inflate(fragmentActivity, R.layout.mpkxx5r_fgr_test_setup, null);
		VIEW_FILES = View.inflate(fragmentActivity, R.layout.mpkxx5r_files_manager, null);
		
		this.mCommonUI = mCommonUI;
		
		picture = Picture.getInstance();
		picture.initialize(fragmentActivity, this);
		
		mGPS = new GPS(this, fragmentActivity);
		audio = new Audio(fragmentActivity);
		map = new GoogleMaps(fragmentActivity);
		
		Controller.model = model;
		Controller.serial = serial;
		database = new Database(fragmentActivity, model, serial);
		
		device = new DeviceOld(this);
		device.addObserver(this);
		
		// The report receives a handler bound to the main looper, so progress and finish messages
		// sent from the export thread reach the progress dialog on the UI thread.
		report = new ReportPDF(fragmentActivity, database.getTemporaryFolder(), database.getTemporaryFolder(), new mHandler(Looper.getMainLooper(), this));
		
		// The preference file name includes the model, so each model keeps its own save-here
		// choice; it defaults to true.
		sharedPrefs = fragmentActivity.getSharedPreferences("BLUELOGG" + model, Context.MODE_PRIVATE);
		SAVE_IN_DEVICE = sharedPrefs.getBoolean(PREF_SAVE_IN_DEVICE, true);
		
		createPageFilesManager();
		createPageTestSetup();
	}
	
	@Override
	public void onClose() {
		// Cancels a pending GPS request and releases the shared picture helper; audio and map are
		// not touched.
		if (mGPS != null) mGPS.cancel();
		if (picture != null) picture.close();
	}
	
	@Override
	public void setToolBarId(int id) {

		// Hides the details, save and export toolbar buttons, which stay hidden for this
		// controller, and wires the remaining ones.
		LinearLayout toolbar_layout = fragmentActivity.findViewById(id);
		
		toolbar_layout.findViewById(R.id.bt_details).setVisibility(View.GONE);
        toolbar_layout.findViewById(R.id.bt_save).setVisibility(View.GONE);
        toolbar_layout.findViewById(R.id.bt_export).setVisibility(View.GONE);

		ui_ibtn_map = toolbar_layout.findViewById(R.id.btn_map);
		ui_ibtn_map.setOnClickListener(view -> map());
		
		ui_ibtn_file_manager = toolbar_layout.findViewById(R.id.bt_manager);
		ui_ibtn_file_manager.setOnClickListener(view -> {
			loadFilesManagerPage();
			showOverlay(VIEW_FILES);
		});
		
		ui_ibtn_picture = toolbar_layout.findViewById(R.id.bt_picture);
		// Each permission-gated button runs its action directly when Main's permission flag is
		// already set. Otherwise it asks Main to request the permission with a code that
		// permissionCallback maps back to the same action: 200 audio, 201 picture, 202 GPS.
		ui_ibtn_picture.findViewById(R.id.bt_picture).setOnClickListener(view -> {
			if (Main.permissionToPictureAccepted) takePicture();
			else ((Main)fragmentActivity).requestPermission(201); // Request user to grant the permission
		});
		
		ui_ibtn_gps = toolbar_layout.findViewById(R.id.bt_gps);
		ui_ibtn_gps.setOnClickListener(view -> {
			if (Main.permissionToGPSAccepted) getGPS();
			else ((Main)fragmentActivity).requestPermission(202); // Request user to grant the permission
		});
		
		ui_ibtn_voice = toolbar_layout.findViewById(R.id.bt_record);
		ui_ibtn_voice.setOnClickListener(view -> {
			if (Main.permissionToRecordAccepted) recordAudio();
			else ((Main)fragmentActivity).requestPermission(200); // Request user to grant the permission
		});
		
	}
		
	@Override
	public void setAutoConn (boolean autoConn) {
		device.setAutoConnection(autoConn);
	}
	
	/**
	 * Applies formats chosen elsewhere, so the file list, new records and the pickers use them
	 * from now on.
	 */
	@Override
	public void setDateTimeFormat (int dateFormat, int timeFormat) {
		device.setDateFormat(dateFormat);
		device.setTimeFormat(timeFormat);
	}
	
	@Override
	public boolean getAutoConn() {
		return device.getAutoConnection();
	}

	/**
	 * Wires the file manager page once, from the constructor; each opening refreshes it through
	 * loadFilesManagerPage. The list is single-choice, and clicking a row enables open, delete and
	 * export for the checked position.
	 */
	private void createPageFilesManager() {

		ui_liw_files = getLV(R.id.list_savedfiles, VIEW_FILES);
		ui_btn_file_close = getBTN(R.id.bt_close, VIEW_FILES);
		ui_btn_file_delete = getBTN(R.id.bt_delete, VIEW_FILES);
		ui_btn_file_open = getBTN(R.id.bt_open, VIEW_FILES);
		ui_btn_file_export = getBTN(R.id.bt_export, VIEW_FILES);
		Button ui_btn_close_overlay = getBTN(R.id.bt_cancel, VIEW_FILES);
		ui_btn_close_overlay.setOnClickListener(view -> closeOverlay());
		
		VIEW_FILES.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> closeOverlay());
		
		final TableFilesAdapter m_adapter = new TableFilesAdapter(fragmentActivity);
		ui_liw_files.setAdapter (m_adapter);
		ui_liw_files.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		ui_liw_files.setOnItemClickListener((adapterView, view, i, l) -> {
			ui_btn_file_delete.setEnabled(true);
			ui_btn_file_open.setEnabled(true);
			ui_btn_file_export.setEnabled(true);
		});
		
		ui_btn_file_open.setOnClickListener(view -> {
			// getCheckedItemPosition gives -1 when no row is checked, so open, export and delete
			// do nothing in that case.
			int position = ui_liw_files.getCheckedItemPosition();
			if (position > -1) {
				TableFilesAdapter m_adapter1 = (TableFilesAdapter) ui_liw_files.getAdapter();
				int _id = m_adapter1.getItem(position).id;
				
				// If the database returns null, the overlay stays open and the record on screen is
				// kept; only a loaded record is formatted, shown, and followed by a move to pager
				// page 1.
				recordData = database.getRecordData(_id);
				
				if (recordData != null) {
					recordData.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
					ui_table.loadSavedData(recordData);
					VIEW_PAGER.setCurrentItem(1);
					closeOverlay();
				}
			}
		});
		
		ui_btn_file_close.setOnClickListener(view -> {
			// A new record is built from device info only, with no saved tests, also when the
			// device record name is empty, as RECORD_DATA does, since a test needs a current record.
			recordData = new RecordData();
			recordData.setRecordName(device.getRecordName());
			recordData.setDeviceId(device.getID());
			recordData.setDeviceModel(device.getModel());
			recordData.setDeviceSerial(device.getSerial());
			recordData.setDeviceVersionPreffix(device.getVersionPreffix());
			recordData.setDeviceHardware(device.getHardware());
			recordData.setDeviceFirmware(device.getFirmware());
			recordData.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
			
			ui_table.loadSavedData(recordData);
			// Reloads the list so the open-record mark and the button states follow the rebuilt
			// record.
			loadFilesManagerPage();
		});
		
		ui_btn_file_export.setOnClickListener(view -> {
			int position = ui_liw_files.getCheckedItemPosition();
			if (position > -1) {
				TableFilesAdapter m_adapter12 = (TableFilesAdapter) ui_liw_files.getAdapter();
				// Stored in the field because export reads the id from there; export then closes
				// the overlay once the report has started.
				REC_ID_EXPORT = m_adapter12.getItem(position).id;
				export();
			}
		});
		

		ui_btn_file_delete.setOnClickListener(view -> {
			final int position = ui_liw_files.getCheckedItemPosition();
			if (position > -1) {
				// The confirmation dialog is built anew on every press, and the checked position
				// is captured when delete is pressed, not when yes is pressed.
				final Dialog m_dlg = new Dialog(fragmentActivity);
				m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_dlg.setCanceledOnTouchOutside(false);
				m_dlg.setContentView(R.layout.dialog_yes_no_white);

				if (m_dlg.getWindow() != null) {
					m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				((TextView) m_dlg.findViewById(R.id.dlg_title)).setText(R.string.warning);
				((ImageView) m_dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
				((TextView) m_dlg.findViewById(R.id.message)).setText(R.string.file_delete_all_confirm);

				m_dlg.findViewById(R.id.btn_no).setOnClickListener(view1 -> m_dlg.dismiss());
				m_dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view12 -> m_dlg.dismiss());
				m_dlg.findViewById(R.id.btn_yes).setOnClickListener(view13 -> {

					TableFilesAdapter m_adapter13 = (TableFilesAdapter) ui_liw_files.getAdapter();
					int _rec_id = m_adapter13.getItem(position).id;

					database.deleteRecordData(_rec_id);

					// The record is replaced only when the deleted record is the one on screen;
					// otherwise the current record stays and is simply reloaded into the table.
					if (recordData != null && recordData.getRecordId() == _rec_id) {

							// Same rebuild as the close button, also for an empty device record
							// name.
							recordData = new RecordData();
							recordData.setRecordName(device.getRecordName());
							recordData.setDeviceId(device.getID());
							recordData.setDeviceModel(device.getModel());
							recordData.setDeviceSerial(device.getSerial());
							recordData.setDeviceVersionPreffix(device.getVersionPreffix());
							recordData.setDeviceHardware(device.getHardware());
							recordData.setDeviceFirmware(device.getFirmware());
							recordData.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());

					}

					ui_table.loadSavedData(recordData);
					loadFilesManagerPage();
					m_dlg.dismiss();
				});

				m_dlg.show();
			}
		});

	}

	/**
	 * Refreshes the list from the database and marks the record on screen. setOpenedRecordId
	 * returns that record's list position, or -1 when it is not in the list. When found, delete,
	 * close and export are enabled and open keeps its state; when not found, or when no record
	 * exists, all four are disabled.
	 */
	private void loadFilesManagerPage() {
		int _position;

		// Any export choice from an earlier visit to the page is dropped here.
		REC_ID_EXPORT = -1;

		TableFilesAdapter m_adapter = (TableFilesAdapter) ui_liw_files.getAdapter();
		
		// The rows show dates in the device's current date and time format.
		m_adapter.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
		
		m_adapter.add(database.getSavedList());
		
		if (recordData != null) {
			_position = m_adapter.setOpenedRecordId(recordData.getRecordId());
			ui_liw_files.setItemChecked(_position, true);
			if (_position > -1) {
				ui_btn_file_delete.setEnabled(true);
				ui_btn_file_close.setEnabled(true);
				ui_btn_file_export.setEnabled(true);
			}
			else {
				ui_btn_file_open.setEnabled(false);
				ui_btn_file_delete.setEnabled(false);
				ui_btn_file_close.setEnabled(false);
				ui_btn_file_export.setEnabled(false);
			}
		}
		else {
			m_adapter.setOpenedRecordId(-1);
			ui_liw_files.setItemChecked(-1, true);
			ui_btn_file_delete.setEnabled(false);
			ui_btn_file_open.setEnabled(false);
			ui_btn_file_close.setEnabled(false);
			ui_btn_file_export.setEnabled(false);
		}
		
		// repaint and invalidateViews redraw the rows so the new open mark and formats become
		// visible.
		m_adapter.repaint();
		ui_liw_files.invalidateViews();
	}

	/**
	 * Builds the general page from device capabilities. It runs on each DEVICE_INFO event, so the
	 * spinners get fresh adapters and all listeners are set again. Until the first DEVICE_INFO the
	 * general page fields are null, and loadGeneralSetupPage and the FREE_MEMORY handler depend on
	 * this having run.
	 */
	private void createPageGeneralSetup() {
		
		ui_general_spn_auto_connection = getSpinner(R.id.spinnerAutoConnection,
				R.array.enable_disable, VIEW_GENERAL);

		ui_general_spn_date_format = getSpinner(R.id.spinnerDateFormat,
				R.array.date_format, VIEW_GENERAL);

		ui_general_spn_time_format = getSpinner(R.id.spinnerTimeFormat,
				R.array.time_format, VIEW_GENERAL);
		
		// A device reporting hasLangPtBr gets the language_options list; any other device gets
		// bilanguage_options. Both the save mapping and loadGeneralSetupPage use positions 0 to 2.
		if (device.hasLangPtBr()) {
			ui_general_spn_language = getSpinner(R.id.spinnerLanguage,
					R.array.language_options, VIEW_GENERAL);
		} else ui_general_spn_language = getSpinner(R.id.spinnerLanguage,
				R.array.bilanguage_options, VIEW_GENERAL);
		

		ui_general_txw_free_memory = getTV(R.id.device_memory, VIEW_GENERAL);
		ui_general_txw_date = getTV(R.id.device_date, VIEW_GENERAL);
		ui_general_txw_time = getTV(R.id.device_time, VIEW_GENERAL);
		
		ImageButton ui_ibtn_free_memory = getIBTN(R.id.button_memory, VIEW_GENERAL);
		ImageButton ui_ibtn_date = getIBTN(R.id.button_date, VIEW_GENERAL);
		ImageButton ui_ibtn_time = getIBTN(R.id.button_time, VIEW_GENERAL);
		
		getLL(R.id.line_gauge, VIEW_GENERAL).setVisibility(View.GONE);
		
		// Erasing the device memory always goes through this confirmation; writeEraseMemory is
		// sent only from its yes button.
		ui_ibtn_free_memory.setOnClickListener(view -> {
			final Dialog m_dlg = new Dialog(fragmentActivity);
			m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_dlg.setCanceledOnTouchOutside(false);
			m_dlg.setContentView(R.layout.dialog_yes_no);
			
			if (m_dlg.getWindow() != null)
				m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
			((TextView) m_dlg.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
			((ImageView) m_dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) m_dlg.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);
			
            m_dlg.findViewById(R.id.btn_no).setOnClickListener(view1 -> m_dlg.dismiss());
			
            m_dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view12 -> m_dlg.dismiss());

            ((Button)m_dlg.findViewById(R.id.btn_yes)).setOnClickListener(view13 -> {
				device.writeEraseMemory();
				m_dlg.dismiss();
			});
        
			m_dlg.show();
		});
		
		ui_ibtn_date.setOnClickListener(view -> {
			pickDate();
		});
		
		ui_ibtn_time.setOnClickListener(view -> {
			pickTime();
		});

		final Button m_btn_ok_setup = VIEW_GENERAL.findViewById(R.id.buttonSave);
		m_btn_ok_setup.setOnClickListener(view -> {
			
			// Spinner position 0 means auto connection is enabled, and any other position means
			// disabled.
			device.setAutoConnection((ui_general_spn_auto_connection.getSelectedItemPosition() == 0) ? true : false);
			
			// Spinner positions map to device date codes in reverse: position 0 gives 2, position
			// 1 gives 1, and anything else gives 0. loadGeneralSetupPage applies the inverse
			// mapping, so both switches must be changed together.
			switch (ui_general_spn_date_format.getSelectedItemPosition()) {
				case 0: device.setDateFormat(2); break;
				case 1: device.setDateFormat(1); break;
				default: device.setDateFormat(0); break;
			}
			
			device.setTimeFormat((ui_general_spn_time_format.getSelectedItemPosition() == 0) ? 4 : 3); // 24h=4, 12h=3
			
			// Positions 1 and 2 map to the same language codes, and any other position, including
			// 0, gives 0.
			switch (ui_general_spn_language.getSelectedItemPosition()) {
				case 1: device.setLanguage(1); break;
				case 2: device.setLanguage(2); break;
				default: device.setLanguage(0); break;
			}
			
			// Compares the Date objects, not their times. Each picker listener stores a new Date
			// from Calendar.getTime, so after any pick syncDate runs; without a pick, USER_DATE
			// still holds what the DATE event took from device.getDate.
			if (device.getDate() != USER_DATE) device.syncDate(USER_DATE);
			// writeSetup is sent after the date sync, then Main receives the new auto-connection
			// flag and formats so its own state matches the device.
			device.writeSetup();
			
			((Main)fragmentActivity).updateAutoConn(device.getAutoConnection());
			((Main)fragmentActivity).updateDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
			
			closeOverlay();
		});
        
		final Button m_btn_cancel_setup = VIEW_GENERAL.findViewById(R.id.buttonCancel);
		m_btn_cancel_setup.setOnClickListener(view -> closeOverlay());
		
	}
	
	/**
	 * Fills the general page from device values and USER_DATE. It is called on the DATE event,
	 * after USER_DATE has been set and before the page is shown.
	 */
	private void loadGeneralSetupPage() {

		ui_general_spn_auto_connection.setSelection((device.getAutoConnection()) ? 0 : 1);

		switch (device.getDateFormat()) {
			case 2: ui_general_spn_date_format.setSelection(0); break;
			case 1: ui_general_spn_date_format.setSelection(1); break;
			default: ui_general_spn_date_format.setSelection(2); break;
		}
		
		ui_general_spn_time_format.setSelection((device.getTimeFormat() == 4) ? 0 : 1); // 24h=4, 12h=3
		
		switch (device.getLanguage()) {
			case 1: ui_general_spn_language.setSelection(1); break;
			case 2: ui_general_spn_language.setSelection(2); break;
			default: ui_general_spn_language.setSelection(0); break;
		}
		
		// Date and time text both come from USER_DATE, so picking one keeps the other part visible
		// unchanged.
		ui_general_txw_date.setText(FormatData.date(device.getDateFormat(), USER_DATE));
        ui_general_txw_time.setText(FormatData.time(device.getTimeFormat(), USER_DATE));
		
		ui_general_txw_free_memory.setText(device.getFreeMemory());
		
	}

	/**
	 * Wires the test setup page once, from the constructor; loadTestSetupPage fills it each time
	 * it opens or the device reports new settings.
	 */
	private void createPageTestSetup() {
		
		ui_setup_spn_mode = getSpinner(R.id.ui_spn_mode, R.array.mpkxx5r_mode_auto_manual, VIEW_SETUP);
		
		ui_setup_swt_bsg = VIEW_SETUP.findViewById(R.id.ui_setup_swt_bsg);
		ui_setup_swt_timer = VIEW_SETUP.findViewById(R.id.ui_setup_swt_timer);
		ui_setup_swt_auto_save = VIEW_SETUP.findViewById(R.id.ui_swt_auto_save);
		ui_setup_swt_save_here = VIEW_SETUP.findViewById(R.id.ui_swt_save_here);
		
		ui_setup_spn_fan = getSpinner(R.id.ui_spn_fan, R.array.enable_auto, VIEW_SETUP);
		
		ui_setup_txw_auto_amp = getTV(R.id.ui_txw_auto_amp,VIEW_SETUP);
		ui_setup_txw_timer = getTV(R.id.ui_txw_timer, VIEW_SETUP);
		ui_setup_txw_record_name = getTV(R.id.ui_txw_record_name, VIEW_SETUP);
				
		ImageButton ui_ibtn_auto_amp = getIBTN(R.id.ui_ibtn_auto_amp, VIEW_SETUP);
		ImageButton ui_ibtn_timer = getIBTN(R.id.ui_ibtn_timer, VIEW_SETUP);
		ImageButton ui_ibtn_record_name = getIBTN(R.id.ui_ibtn_record_name, VIEW_SETUP);
		
		ui_setup_lyt_auto_amp = getLL(R.id.ui_lyt_auto_amp, VIEW_SETUP);
		ui_setup_lyt_timer = getLL(R.id.ui_lyt_timer, VIEW_SETUP);
		ui_setup_lyt_fan = getLL(R.id.ui_lyt_fan, VIEW_SETUP);
		
		ui_setup_spn_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {

				// Position 1 hides the auto current row, and every other position shows it.
				if(which == 1){
					ui_setup_lyt_auto_amp.setVisibility(View.GONE);
				} else {
					ui_setup_lyt_auto_amp.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
				
		});
		
		// The timer row is visible only while the timer switch is on.
		ui_setup_swt_timer.setOnCheckedChangeListener((buttonView, isChecked) -> ui_setup_lyt_timer.setVisibility((isChecked) ? View.VISIBLE : View.GONE));
		
		// Limits and step come from the device, so the number picker accepts only values inside
		// the device's range and on its step.
		ui_ibtn_auto_amp.setOnClickListener(view -> pickNumber(ui_setup_txw_auto_amp, R.string.current_value_percent, "A", device.MIN_AMP, device.MAX_AMP, device.STEP_AMP));
        
		ui_ibtn_timer.setOnClickListener(view -> pickNumber(ui_setup_txw_timer, R.string.test_duration, "s", device.MIN_TIMER, device.MAX_TIMER, device.STEP_TIMER));
        
		ui_ibtn_record_name.setOnClickListener(view -> pickName(ui_setup_txw_record_name, R.string.record_name));

		final Button m_btn_ok_setup = VIEW_SETUP.findViewById(R.id.buttonSave);
		// Writes only what changed, each with its own device write: current, then timer, then the
		// five switches together, then the record name. Values are parsed back from the text
		// views, which hold "<n> A" and "<n> s" as set by loadTestSetupPage and pickNumber, so the
		// unit is stripped first; for example, "40 A" gives 40.
		m_btn_ok_setup.setOnClickListener(view -> {	
			
			// The save-here choice is stored on the phone only; it is never written to the device.
			SAVE_IN_DEVICE = ui_setup_swt_save_here.isChecked();
			sharedPrefs.edit().putBoolean(PREF_SAVE_IN_DEVICE, SAVE_IN_DEVICE).apply();
			
			int value = Integer.parseInt(ui_setup_txw_auto_amp.getText().toString().replace("A", "").trim());
			if (value != device.getConfAmp()) {
				device.setConfAmp (value);
				device.writeConfAmp();
			}
			
			value = Integer.parseInt(ui_setup_txw_timer.getText().toString().replace("s", "").trim());
			if (value != device.getConfTimer()) {
				device.setConfTimer (value);
				device.writeConfTimer();
			}

			int mode = ui_setup_spn_mode.getSelectedItemPosition();
			boolean timer = ui_setup_swt_timer.isChecked();
			boolean bsg = ui_setup_swt_bsg.isChecked();
			boolean autosave = ui_setup_swt_auto_save.isChecked();
			// Fan spinner position 1 means automatic cooler, and position 0 means not automatic.
			boolean fan = (ui_setup_spn_fan.getSelectedItemPosition() == 1) ? true:false;
				
			// A single writeSetup carries all five settings, so a change in any one of them sends
			// all five.
			if (device.getMode() != mode || device.getTimer() != timer || device.getBSG() != bsg || device.getAutoSave() != autosave || device.getCoolerAuto() != fan) {
				device.setMode(mode);
				device.setTimer(timer);
				device.setBSG(bsg);
				device.setAutoSave(autosave);
				device.setCoolerAuto(fan);
				device.writeSetup();
			}
			
			String recName = ui_setup_txw_record_name.getText().toString();
			// The record name is written only when it differs from the device's current name.
			if (!device.getRecordName().equals(recName)) device.writeRecordName(recName);
			
			closeOverlay();
		});
        
		final Button m_btn_cancel_setup = VIEW_SETUP.findViewById(R.id.buttonCancel);
		m_btn_cancel_setup.setOnClickListener(view -> closeOverlay());
	}
	
	/**
	 * Overwrites every control with device values, discarding unsaved edits. It runs when the
	 * setup page opens and on the RECORD_DATA, SETUP, CONF_AMP and CONF_TIMER events.
	 */
	private void loadTestSetupPage() {

		ui_setup_swt_save_here.setChecked(SAVE_IN_DEVICE);
		
		ui_setup_spn_mode.setSelection(device.getMode());

		ui_setup_swt_timer.setChecked(device.getTimer());
		ui_setup_swt_bsg.setChecked(device.getBSG());
		ui_setup_swt_auto_save.setChecked(device.getAutoSave());
		
		ui_setup_spn_fan.setSelection((device.getCoolerAuto()) ? 1:0);

		// Locale.US keeps the digits plain, so Integer.parseInt in the save button can read the
		// number back after the unit is removed.
		ui_setup_txw_auto_amp.setText(String.format(Locale.US,"%d A", device.getConfAmp()));

		ui_setup_txw_timer.setText(String.format(Locale.US,"%d s", device.getConfTimer()));

		ui_setup_txw_record_name.setText(device.getRecordName());
		
	}
	
	/**
	 * Replaces the layout's children with the control bar. It leaves start, save, printer, setup
	 * and all PWM buttons disabled and stop hidden, and hides the download button; device events
	 * such as STANDY_BY enable them later.
	 */
	@Override
	public void createControlButtons(LinearLayout mLayout) {
		
		View m_view = View.inflate(fragmentActivity, R.layout.mpk257_control_buttons, null);
		m_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLayout.removeAllViews();
		mLayout.addView(m_view);
		
		ImageButton ui_ibtn_download = m_view.findViewById(R.id.bt_filter);
		
		ui_btn_start = m_view.findViewById(R.id.bt_start);
		ui_btn_stop = m_view.findViewById(R.id.bt_stop);
		
		ui_ibtn_save = m_view.findViewById(R.id.bt_save);
		ui_ibtn_setup = m_view.findViewById(R.id.bt_setup);
		ui_ibtn_printer = m_view.findViewById(R.id.bt_printer);
		
		ui_ibtn_pwm_small_up = m_view.findViewById(R.id.bt_10);
		ui_ibtn_pwm_small_down = m_view.findViewById(R.id.bt_0);
		ui_ibtn_pwm_medium_up = m_view.findViewById(R.id.bt_30);
		ui_ibtn_pwm_medium_down = m_view.findViewById(R.id.bt_20);
		ui_ibtn_pwm_large_up = m_view.findViewById(R.id.bt_50);
		ui_ibtn_pwm_large_down = m_view.findViewById(R.id.bt_40);
		
		// PWM buttons step the output directly on the device; they stay disabled until
		// TEST_RUNNING in mode 1 with auto pilot off.
		ui_ibtn_pwm_small_down.setOnClickListener((View v) -> device.decreaseSmallPWM());
		
		ui_ibtn_pwm_small_up.setOnClickListener((View v) -> device.increaseSmallPWM());
		
		ui_ibtn_pwm_medium_down.setOnClickListener((View v) -> device.decreaseMediumPWM());
		
		ui_ibtn_pwm_medium_up.setOnClickListener((View v) -> device.increaseMediumPWM());
		
		ui_ibtn_pwm_large_down.setOnClickListener((View v) -> device.decreaseLargePWM());
		
		ui_ibtn_pwm_large_up.setOnClickListener((View v) -> device.increaseLargePWM());
		
		ui_ibtn_pwm_small_down.setEnabled(false);
		ui_ibtn_pwm_small_up.setEnabled(false);
		ui_ibtn_pwm_medium_down.setEnabled(false);
		ui_ibtn_pwm_medium_up.setEnabled(false);
		ui_ibtn_pwm_large_down.setEnabled(false);
		ui_ibtn_pwm_large_up.setEnabled(false);
		
		ui_ibtn_setup.setOnClickListener(view -> {
			loadTestSetupPage();
			showOverlay(VIEW_SETUP);
		});
		
		// When saving is on and the record on screen has a different name from the device's
		// current record, the user is warned first. Otherwise the start confirmation appears
		// directly.
		ui_btn_start.setOnClickListener(view -> {
			if (!recordData.getRecordName().equals(device.getRecordName()) && SAVE_IN_DEVICE) dialogDiffRecordData();
			else dialogStartTest();
		});
		
		// Stop, print and save are only forwarded to the device; the interface changes when the
		// device reports the resulting event.
		ui_btn_stop.setOnClickListener(view -> device.stop());
		
		ui_ibtn_printer.setOnClickListener(view -> device.print());
		
		ui_ibtn_save.setOnClickListener(view -> device.writeSave());

		ui_ibtn_download.setVisibility(View.GONE);
		ui_btn_start.setEnabled(false);
		// Stop is enabled but hidden, because start and stop change places by visibility rather
		// than by enabled state.
		ui_btn_stop.setEnabled(true);
		ui_btn_stop.setVisibility(View.GONE);
		ui_ibtn_save.setEnabled(false);
		ui_ibtn_printer.setEnabled(false);
		ui_ibtn_setup.setEnabled(false);
	}
	
	/**
	 * Yes on this warning opens dialogStartTest, so both start paths end at the same start
	 * confirmation.
	 */
	private void dialogDiffRecordData() {
		
		if (ui_dlg_change_record_data == null) {
			ui_dlg_change_record_data = new Dialog(fragmentActivity);
			ui_dlg_change_record_data.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_change_record_data.setCanceledOnTouchOutside(false);
			ui_dlg_change_record_data.setContentView(R.layout.dialog_yes_no_white);

			if (ui_dlg_change_record_data.getWindow() != null)
				ui_dlg_change_record_data.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			((TextView) ui_dlg_change_record_data.findViewById(R.id.dlg_title)).setText(R.string.warning);
			((ImageView) ui_dlg_change_record_data.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) ui_dlg_change_record_data.findViewById(R.id.message)).setText(fragmentActivity.getResources().getString(R.string.diff_record_name).toUpperCase());

			ui_dlg_change_record_data.findViewById(R.id.btn_no).setOnClickListener(view -> ui_dlg_change_record_data.dismiss());

			ui_dlg_change_record_data.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> ui_dlg_change_record_data.dismiss());

			((Button) ui_dlg_change_record_data.findViewById(R.id.btn_yes)).setOnClickListener(view -> {
				dialogStartTest();
				ui_dlg_change_record_data.dismiss();
			});
		}
		
		ui_dlg_change_record_data.show();
	}
	
	/**
	 * device.start is called only from this dialog's yes button. Start and stop change places
	 * right away, before the device answers, and TEST_STARTING later sets the same state again.
	 */
	private void dialogStartTest() {
		
		if (ui_dlg_start == null) {
			ui_dlg_start = new Dialog(fragmentActivity);
			ui_dlg_start.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_start.setCanceledOnTouchOutside(false);
			ui_dlg_start.setContentView(R.layout.dialog_yes_no_white);

			if (ui_dlg_start.getWindow() != null)
				ui_dlg_start.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			((TextView) ui_dlg_start.findViewById(R.id.dlg_title)).setText(R.string.md_warning_test_start);
			((ImageView) ui_dlg_start.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) ui_dlg_start.findViewById(R.id.message)).setText(fragmentActivity.getResources().getString(R.string.want_start_test).toUpperCase());
			
			ui_dlg_start.findViewById(R.id.btn_no).setOnClickListener(view -> ui_dlg_start.dismiss());
			
			ui_dlg_start.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> ui_dlg_start.dismiss());

			((Button) ui_dlg_start.findViewById(R.id.btn_yes)).setOnClickListener(view -> {
				device.start();
				ui_btn_start.setVisibility(View.GONE);
				ui_btn_stop.setVisibility(View.VISIBLE);
				ui_dlg_start.dismiss();
			});
		}
		
		ui_dlg_start.show();
	}
	
	/**
	 * Reuses the yes/no layout with the title bar, no button and close button hidden, leaving a
	 * single OK button that only dismisses.
	 */
	private void dialogFinished() {
		
		if (ui_dlg_finished == null) {
			ui_dlg_finished = new Dialog(fragmentActivity);
			ui_dlg_finished.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_finished.setCanceledOnTouchOutside(false);
			ui_dlg_finished.setContentView(R.layout.dialog_yes_no_white);
			
			if (ui_dlg_finished.getWindow() != null)
				ui_dlg_finished.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			ui_dlg_finished.findViewById(R.id.title_bar).setVisibility(View.GONE);
			
			((TextView) ui_dlg_finished.findViewById(R.id.message)).setText(R.string.md_test_finished);
			
			ui_dlg_finished.findViewById(R.id.btn_no).setVisibility(View.GONE);
			ui_dlg_finished.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

			Button m_btn_yes = ui_dlg_finished.findViewById(R.id.btn_yes);
			m_btn_yes.setText(R.string.ok);
			m_btn_yes.setOnClickListener(view -> ui_dlg_finished.dismiss());
		}
		
		ui_dlg_finished.show();
	}
	
	/**
	 * Built like dialogFinished, with the cancelled message; it is shown on TEST_CANCELLED.
	 */
	private void dialogCancelled() {
		
		if (ui_dlg_cancelled == null) {
			ui_dlg_cancelled = new Dialog(fragmentActivity);
			ui_dlg_cancelled.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_cancelled.setCanceledOnTouchOutside(false);
			ui_dlg_cancelled.setContentView(R.layout.dialog_yes_no_white);
			
			if (ui_dlg_cancelled.getWindow() != null)
				ui_dlg_cancelled.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			
			ui_dlg_cancelled.findViewById(R.id.title_bar).setVisibility(View.GONE);
			
			((TextView) ui_dlg_cancelled.findViewById(R.id.message)).setText(R.string.test_cancelled);
			
			ui_dlg_cancelled.findViewById(R.id.btn_no).setVisibility(View.GONE);
			ui_dlg_cancelled.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

			Button m_btn_yes = ui_dlg_cancelled.findViewById(R.id.btn_yes);
			m_btn_yes.setText(R.string.ok);
			m_btn_yes.setOnClickListener(view -> ui_dlg_cancelled.dismiss());
		}
		
    	ui_dlg_cancelled.show();
	}
	
	/**
	 * Shown on AUTO_PILOT_ON with only an OK button; the handler for that event also disables
	 * save, printer and all PWM buttons.
	 */
	private void dialogAutoPilot() {
		if (ui_dlg_auto_pilot == null) {
            ui_dlg_auto_pilot = new Dialog(fragmentActivity);
            ui_dlg_auto_pilot.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ui_dlg_auto_pilot.setCanceledOnTouchOutside(false);
            ui_dlg_auto_pilot.setContentView(R.layout.dialog_yes_no_white);

            if (ui_dlg_auto_pilot.getWindow() != null)
				ui_dlg_auto_pilot.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView) ui_dlg_auto_pilot.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
            ((ImageView) ui_dlg_auto_pilot.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) ui_dlg_auto_pilot.findViewById(R.id.message)).setText(fragmentActivity.getResources().getString(R.string.md_remote_control_locked_explained));
            
            ui_dlg_auto_pilot.findViewById(R.id.btn_no).setVisibility(View.GONE);
            ui_dlg_auto_pilot.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

			final Button m_btn_yes = ui_dlg_auto_pilot.findViewById(R.id.btn_yes);
            m_btn_yes.setText(R.string.ok);
            m_btn_yes.setOnClickListener(view -> ui_dlg_auto_pilot.dismiss());
        }

        ui_dlg_auto_pilot.show();
	}
	
	/**
	 * Sets up the pager and tabs and takes the two fragments from the adapter. When the activity
	 * has no pager it returns early, leaving ui_main_screen and ui_table unset.
	 */
	@Override
	public void createSwipe() {
		
		PagerAdapter adapter = new PagerAdapter(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getBaseContext());
		
		VIEW_PAGER = fragmentActivity.findViewById(R.id.pager);

		if (VIEW_PAGER == null) return;

		VIEW_PAGER.setAdapter(adapter);
		// Keeps up to four pages on each side of the current one alive instead of recreating them
		// when swiping.
		VIEW_PAGER.setOffscreenPageLimit(4);

		ui_main_screen = adapter.getMainFragment();
		ui_table = adapter.table();
		
		SlidingTabLayout mSlidingTabLayout = fragmentActivity.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
		mSlidingTabLayout.setBackground(AppCompatResources.getDrawable(fragmentActivity, R.drawable.chamfer_black_top));
        
        SlidingTabLayout.TabColorizer mTabColorizer = new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) { return Color.GRAY; }
			@Override
			public int getDividerColor(int position) { return Color.WHITE; }
		};
		
		mSlidingTabLayout.setCustomTabColorizer(mTabColorizer);
		mSlidingTabLayout.setViewPager(VIEW_PAGER);
	}

	@Override
	public void sendMessage(Message message) {
		((Main)fragmentActivity).addMessage(message);
	}
	
	/**
	 * Skips the call to Main when message, color and busy flag all match the last shown status.
	 * For example, two BUSY events in a row show "wait" only once, while a change of color alone
	 * still updates the box.
	 */
	private void userMessage (String message, int color, boolean busy) {
		if (BOX_MESSAGE.equals(message) && BOX_COLOR == color && BOX_BUSY == busy) return; // no update is needed
		
		BOX_MESSAGE = message;
		BOX_COLOR = color;
		BOX_BUSY = busy;
		((Main)fragmentActivity).message(message, color, busy);
	}
	
	@Override
	public void permissionCallback(int type) {
		// Runs the action whose permission was just granted, using the same codes that
		// setToolBarId sends with requestPermission; unknown codes are ignored.
		switch (type) {
			case 200: recordAudio(); break;
			case 201: takePicture(); break;
			case 202: getGPS(); break;
			default: break;
		}
	}

	private void recordAudio() {
		// Only a record with an id above 0 gets an audio file; otherwise the button does nothing.
		if (recordData != null && recordData.getRecordId() > 0) {
			
			File audioFile = database.getAudioFile(recordData.getRecordId());
			audio.setFile(audioFile);
			audio.showDialog(recordData.getRecordName());
			
		}
	}
	
	private void takePicture() {
		if (recordData != null && recordData.getRecordId() > 0) {
			
			File picFile = database.getPictureFile(recordData.getRecordId());
			picture.showDialog(picFile);
			
		}
	}
	
	@Override
	public void pictureStatus (int status) {
		// Views must be changed on the UI thread, so the icon change is posted with runOnUiThread.
		// Status 0 sets the waiting icon, status 1 restores the normal one, and other values
		// change nothing.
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
	
	private void getGPS () {
		if (recordData != null && recordData.getRecordId() > 0) {
            // Accuracy 0 is treated as no stored position, so a new fix is requested; otherwise
            // the stored values go to a confirmation that offers to replace them.
            if (recordData.getGpsAccuracy() == 0)
                mGPS.getDataGPS();
            else {
                // The order longitude, latitude, altitude, accuracy matches the indexes GpsData
                // reads back.
                String [] gpsData = {
                        recordData.getGpsLongitudeAsString(),
                        recordData.getGpsLatitudeAsString(),
                        recordData.getGpsAltitudeAsString(),
                        recordData.getGpsAccuracyAsString()
                };

                mGPS.dialogConfirmReplace(gpsData);
            }
        }
	}
	
	@Override
	public void GpsData (int status, String [] data) {
		// Status 0 marks a request in progress, 1 delivers data and 2 ends without data; both 1
		// and 2 restore the button. Data is stored only while a record exists, and it is saved to
		// the database at once whatever SAVE_IN_DEVICE says.
		switch (status) {
            case 0:
                mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_wait, false);
                break;
            case 1:
                if (data != null && recordData != null) {
                    recordData.setGpsLongitude(Double.parseDouble(data[0]));
                    recordData.setGpsLatitude(Double.parseDouble(data[1]));
                    recordData.setGpsAltitude(Double.parseDouble(data[2]));
                    recordData.setGpsAccuracy(Double.parseDouble(data[3]));
                    database.saveOrUpdate(recordData);
                    ui_table.loadSavedData(recordData);
                }
                mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_gps_states, true);
                break;
            case 2:
                mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_gps_states, true);
                break;
        }
	}
	
	private void map () {
		// The map needs a saved record with a stored position, which means an id above 0 and
		// accuracy above 0.
		if (recordData != null && recordData.getRecordId() > 0 && recordData.getGpsAccuracy() > 0) {
		
			MapData map_data = new MapData(recordData.getRecordName(), recordData.getGpsLongitude(), recordData.getGpsLatitude(), recordData.getGpsAltitudeAsString(), recordData.getGpsAccuracyAsString());
			map.showMap(database.getMapSnapshotFile(recordData.getRecordId()), map_data);
		
		}
	}
	
	/**
	 * Built once and reused; each export shows it again, and mHandler dismisses it on finish or
	 * error.
	 */
	private void creatDialogProgress() {
		if (ui_dlg_progress == null) {
			ui_dlg_progress = new Dialog(fragmentActivity);
			ui_dlg_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_progress.setCanceledOnTouchOutside(false);
			ui_dlg_progress.setContentView(R.layout.progress_bar);
			
			if (ui_dlg_progress.getWindow() != null)
				ui_dlg_progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			((TextView) ui_dlg_progress.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
			((TextView) ui_dlg_progress.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
            
			ui_dlg_progress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
			ui_dlg_progress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
		}
		
		ui_dlg_progress.show();
	}
	
	/**
	 * Reached only through mHandler with texts from the report; export calls creatDialogProgress
	 * before the thread starts, so the dialog exists by then.
	 */
	private void updateProgressBar (String message) {
		((TextView) ui_dlg_progress.findViewById(R.id.status)).setText(message);
	}
	
	/**
	 * Loads the chosen record again from the database instead of using the one on screen, so the
	 * PDF holds the saved data. The report runs on a new thread, and progress returns through
	 * mHandler.
	 */
	private void export() {
		if (database != null && REC_ID_EXPORT >= 1) {
			
			RecordData current_recData = database.getRecordData(REC_ID_EXPORT);
			
			if (current_recData != null) {
				
				current_recData.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
				
				creatDialogProgress();
				
				new Thread (() -> report.generate(current_recData, database.getPictureFile(current_recData.getRecordId()), database.getMapSnapshotFile(current_recData.getRecordId()))).start();
				
				closeOverlay();
				
			}
			
		}
	}
	
	@Override
	public Message statusMessage() { return modbus.read.status(false); }
		
	/**
	 * Requests free memory and the device date. The DATE reply fills the general page and opens it
	 * in the overlay, so this call is how that page is reached.
	 */
	@Override
	public void readGeneralConfig() {
        device.readFreeMemory();
        device.readyDate();
	}
	
	@Override
	public void setMenuItemOptions (Menu menu, int menuId) {
		// The options item is captured only on the first call, while the about item is looked up
		// again on every call.
		if (ui_menu_item_options == null) ui_menu_item_options = menu.findItem(menuId);
		ui_menu_item_about = menu.findItem(R.id.menu_about);
	}
	
	private LinearLayout getLL (int id, View view) {
		return view.findViewById(id);
	}
	
	private ListView getLV (int id, View view) {
		return view.findViewById(id);
	}
	
	private TextView getTV (int id, View view) {
		return view.findViewById(id);
	}
	
	private ImageButton getIBTN (int id, View view) {
		return view.findViewById(id);
	}
	
	private Button getBTN (int id, View view) {
		return view.findViewById(id);
	}
	
	/**
	 * Builds an adapter from the string array resource, using the platform item layout and the
	 * app's dropdown layout, and attaches it to the spinner found in the given page.
	 */
	private Spinner getSpinner (int _id, int _array, View view) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(fragmentActivity, _array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		Spinner spin = view.findViewById(_id);
		spin.setAdapter(adapter);
		
		return spin;
	}
	
	/**
	 * On connect, device info is requested again and the PWM buttons and options menu stay
	 * disabled until the device reports a state. On disconnect, or code 5, controls return to the
	 * idle layout while files, voice, picture, GPS and map stay usable. Code 4 marks the device as
	 * not responding.
	 */
	@Override
	public void stateChanged (int status) {
		
		switch (status) {
			case BluetoothProfile.STATE_CONNECTED:
				device.syncDeviceInfo();
				
				ui_ibtn_pwm_small_down.setEnabled(false);
				ui_ibtn_pwm_small_up.setEnabled(false);
				ui_ibtn_pwm_medium_down.setEnabled(false);
				ui_ibtn_pwm_medium_up.setEnabled(false);
				ui_ibtn_pwm_large_down.setEnabled(false);
				ui_ibtn_pwm_large_up.setEnabled(false);
				
				ui_menu_item_options.setEnabled(false);
				
				break;
			
			case BluetoothProfile.STATE_DISCONNECTED:
			// Code 5 gets exactly the same handling as a disconnect.
			case 5:
				userMessage(fragmentActivity.getString(R.string.disconnected), R.drawable.chamfer_small_black, false);
				
				if (ui_main_screen != null) ui_main_screen.disconnected();
				device.offLine();
				
				ui_btn_start.setVisibility(View.VISIBLE);
				ui_btn_stop.setVisibility(View.GONE);
			
				ui_btn_start.setEnabled(false);
				ui_ibtn_printer.setEnabled(false);
				ui_ibtn_setup.setEnabled(false);
				ui_ibtn_save.setEnabled(false);
				ui_ibtn_pwm_small_down.setEnabled(false);
				ui_ibtn_pwm_small_up.setEnabled(false);
				ui_ibtn_pwm_medium_down.setEnabled(false);
				ui_ibtn_pwm_medium_up.setEnabled(false);
				ui_ibtn_pwm_large_down.setEnabled(false);
				ui_ibtn_pwm_large_up.setEnabled(false);
				
				ui_menu_item_options.setEnabled(false);
				
				ui_ibtn_file_manager.setEnabled(true);
				ui_ibtn_voice.setEnabled(true);
				ui_ibtn_picture.setEnabled(true);
				ui_ibtn_gps.setEnabled(true);
				ui_ibtn_map.setEnabled(true);
				
				// Any open overlay page is closed when the link goes down, and the options menu is
				// re-enabled by closeOverlay.
				closeOverlay();
				
				break;
				
			case BluetoothProfile.STATE_DISCONNECTING:
				break;
				
			case 4: // not responding
				device.notResponding();
				// Yellow with the busy flag set; the text includes the static model.
				userMessage(fragmentActivity.getString(R.string.not_responding, model), R.drawable.chamfer_small_yellow, true);
				break;
		}
	}
	
	@Override
	public void processResponse (int id, String msg) { device.messageReceived (id, msg); }
	
	@Override
	public void addMessage (Message msg) { sendMessage(msg); }

	/**
	 * Acts only on notifications from a DeviceOld whose argument is a DeviceOld.Changed; anything
	 * else is ignored.
	 */
	@Override
	public void update(Observable observable, Object arg) {
		
		if (observable instanceof DeviceOld && arg instanceof DeviceOld.Changed) {
			DeviceOld.Changed what = (DeviceOld.Changed) arg;
			
			switch (what) {
				
				case DEVICE_INFO:
					
					// ID 105 shows the printer button and hides the fan row, 215 does the reverse,
					// and any other ID leaves both as they were.
					device.syncDevices();
					
					ui_main_screen.setDeviceId(device.getID());
					if (device.getID() == 105) {
						ui_ibtn_printer.setVisibility(View.VISIBLE);
						ui_setup_lyt_fan.setVisibility(View.GONE);
					} else if (device.getID() == 215) {
						ui_ibtn_printer.setVisibility(View.GONE);
						ui_setup_lyt_fan.setVisibility(View.VISIBLE);
					}

					// Rebuilt on every DEVICE_INFO event, because the language list depends on
					// hasLangPtBr.
					createPageGeneralSetup();
					
					break;
					
				case FREE_MEMORY:
					// Only refreshes the text; unlike DATE, this event does not open the page.
					ui_general_txw_free_memory.setText(device.getFreeMemory());
					break;
					
				case DATE:
					// The general page is filled and shown only after the device date has arrived.
					USER_DATE = device.getDate();
					loadGeneralSetupPage();
					showOverlay(VIEW_GENERAL);
					break;
					
				case READING_SETUP:
					userMessage(fragmentActivity.getString(R.string.syncing), R.drawable.chamfer_small_yellow, true);
					break;
					
				case RECORD_DATA:
					
					// A new record is started only when none exists or the device reports a
					// different record name; with the same name, the current record and its tests
					// are kept.
					if (recordData == null || !recordData.getRecordName().equals(device.getRecordName())) {
						
						recordData = new RecordData();
						recordData.setRecordName(device.getRecordName());
						recordData.setDeviceId(device.getID());
						recordData.setDeviceModel(device.getModel());
						recordData.setDeviceSerial(device.getSerial());
						recordData.setDeviceVersionPreffix(device.getVersionPreffix());
						recordData.setDeviceHardware(device.getHardware());
						recordData.setDeviceFirmware(device.getFirmware());
						recordData.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
						
						ui_table.loadSavedData(recordData);
					}
					
					// Runs in both cases, so the main screen, the chart's record name and the
					// setup page follow the device.
					ui_main_screen.updateParameters(device);
					ui_table.updateRecordData(recordData.getRecordName());
                    loadTestSetupPage();
					
					break;
					
				case SETUP:
				case CONF_AMP:
				case CONF_TIMER:
					
				    ui_main_screen.updateParameters(device);
					loadTestSetupPage();
					break;
				
				case AUTO_PILOT_ON:
					dialogAutoPilot();
					ui_ibtn_save.setEnabled(false);
					ui_ibtn_printer.setEnabled(false);
					
					ui_ibtn_pwm_small_down.setEnabled(false);
					ui_ibtn_pwm_small_up.setEnabled(false);
					ui_ibtn_pwm_medium_down.setEnabled(false);
					ui_ibtn_pwm_medium_up.setEnabled(false);
					ui_ibtn_pwm_large_down.setEnabled(false);
					ui_ibtn_pwm_large_up.setEnabled(false);
					
					break;
					
				case CONFIG_CHANGED:
					userMessage(fragmentActivity.getString(R.string.md_configurations_changed), R.drawable.chamfer_small_yellow, true);
					break;
					
				case BUSY:
					// Blocks start, save, printer, setup and the options menu; they are enabled
					// again by a standby, finished or cancelled event.
					userMessage(fragmentActivity.getString(R.string.wait), R.drawable.chamfer_small_yellow, true);
					
					ui_btn_start.setEnabled(false);
					
					ui_ibtn_save.setEnabled(false);
					ui_ibtn_printer.setEnabled(false);
					ui_ibtn_setup.setEnabled(false);
					
					ui_menu_item_options.setEnabled(false);
					
					break;
					
				case TEST_CANCELLED:
				case TEST_FINISHED:
				
				// Cancelled, finished and standby share the reset below and differ only in what
				// they show: a finished dialog, a cancelled dialog, or the green ready status.
				// Finished and cancelled do not call userMessage, so the status box keeps its last
				// text.
				case STANDY_BY:
					if (what == DeviceOld.Changed.TEST_FINISHED) dialogFinished();
					else if (what == DeviceOld.Changed.TEST_CANCELLED) dialogCancelled();
					else userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
					
					ui_main_screen.resetGauge();
					
					ui_btn_start.setVisibility(View.VISIBLE);
					ui_btn_start.setEnabled(true);
					ui_btn_stop.setVisibility(View.GONE);
					ui_ibtn_save.setEnabled(true);
					ui_ibtn_printer.setEnabled(true);
					ui_ibtn_setup.setEnabled(true);
					
					// PWM stays disabled between tests and is enabled again only by TEST_RUNNING.
					ui_ibtn_pwm_small_down.setEnabled(false);
					ui_ibtn_pwm_small_up.setEnabled(false);
					ui_ibtn_pwm_medium_down.setEnabled(false);
					ui_ibtn_pwm_medium_up.setEnabled(false);
					ui_ibtn_pwm_large_down.setEnabled(false);
					ui_ibtn_pwm_large_up.setEnabled(false);
					
					ui_menu_item_options.setEnabled(true);
					ui_menu_item_about.setEnabled(true);
					
					ui_ibtn_file_manager.setEnabled(true);
					ui_ibtn_gps.setEnabled(true);
					ui_ibtn_picture.setEnabled(true);
					ui_ibtn_voice.setEnabled(true);
					ui_ibtn_map.setEnabled(true);
					
					break;
					
				// Locks setup, file manager, GPS, picture, voice and map until a standby, finished
				// or cancelled event, and clears the main screen for new readings.
				case TEST_STARTING:
					userMessage(fragmentActivity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
					
					ui_btn_start.setVisibility(View.GONE);
					ui_btn_stop.setVisibility(View.VISIBLE);
					ui_ibtn_setup.setEnabled(false);
					
					ui_main_screen.reset();
					
					ui_ibtn_file_manager.setEnabled(false);
					ui_ibtn_gps.setEnabled(false);
					ui_ibtn_picture.setEnabled(false);
					ui_ibtn_voice.setEnabled(false);
					ui_ibtn_map.setEnabled(false);
					
					break;
					
				case TEST_RUNNING:
					
					userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red, true);
					
					ui_btn_start.setVisibility(View.GONE);
					ui_btn_stop.setVisibility(View.VISIBLE);
					ui_ibtn_setup.setEnabled(false);
					
					ui_menu_item_options.setEnabled(false);
					ui_menu_item_about.setEnabled(false);
					
					// Manual PWM is offered only in mode 1 with auto pilot off; in any other case
					// the buttons keep their current state.
					if (device.getMode() == 1 && !device.isAutoPilot()) {
						ui_ibtn_pwm_small_down.setEnabled(true);
						ui_ibtn_pwm_small_up.setEnabled(true);
						ui_ibtn_pwm_medium_down.setEnabled(true);
						ui_ibtn_pwm_medium_up.setEnabled(true);
						ui_ibtn_pwm_large_down.setEnabled(true);
						ui_ibtn_pwm_large_up.setEnabled(true);
					}
						
					ui_ibtn_file_manager.setEnabled(false);
					ui_ibtn_gps.setEnabled(false);
					ui_ibtn_picture.setEnabled(false);
					ui_ibtn_voice.setEnabled(false);
					ui_ibtn_map.setEnabled(false);
					
					break;
					
				case RT_TEST_NUM:
					
					// Starts a new test entry in the record, carrying the mode, timer and BSG
					// settings in force, so later dates and measurements attach to it.
					recordData.newTestData(device.getRTTestNumber());
					recordData.setMode(device.getMode());
					recordData.setTimerEnabled(device.getTimer());
					recordData.setTimer(device.getConfTimer());
					recordData.setBsgEnabled(device.getBSG());
					
					ui_main_screen.updateMeasurement(device);
					ui_table.updateTestNumber(device.getRTTestNumber());
					break;
					
				case RT_DATE:
					// Sets the record's date, then shows the header of the latest test entry,
					// which RT_TEST_NUM creates.
					recordData.setDate(device.getRTDate());
					ui_table.updateHeaderInfo(recordData.getLatstTestData());
					break;
					
				case RT_MEASUREMENT:
					ui_main_screen.updateMeasurement(device);
					break;
					
				case SAVING_MEASUREMENT:
					userMessage(fragmentActivity.getString(R.string.saving), R.drawable.chamfer_small_yellow, true);
					break;
					
				case SAVED_MEASUREMENT:
					// A measurement is kept only when a test entry exists. With SAVE_IN_DEVICE on,
					// the whole record is saved to the database after each measurement.
					if (recordData.getLatstTestData() != null) {
						
						recordData.getLatstTestData().addMeasurement(device.getSavedMeasurement());
						ui_table.updateMeasurement(device.getSavedMeasurement(), device.getBSG(), true);
						
						if (SAVE_IN_DEVICE) database.saveOrUpdate(recordData);
					}
					break;
			}
		}
	}
	
	/**
	 * Opens at the phone's current time, not at USER_DATE, and uses 24-hour mode when the device
	 * time format is 4.
	 */
	private void pickTime() {
		// Use the current time as the default values for the picker
		final Calendar c = new GregorianCalendar();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		boolean setTime24Hour = (device.getTimeFormat() == 4) ? true:false;

		new TimePickerDialog(fragmentActivity, timeListener, hour, minute, setTime24Hour).show();
	}
	
	/**
	 * Keeps the date part of USER_DATE, replaces hour and minute, and sets seconds to 0. For
	 * example, day D at 14:25:37 with a pick of 09:05 gives day D at 09:05:00.
	 */
	private final TimePickerDialog.OnTimeSetListener timeListener =
		new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				if (VIEW_GENERAL != null) {
					Calendar c = Calendar.getInstance();

					c.setTime(USER_DATE);
					c.set(Calendar.HOUR_OF_DAY, hour);
					c.set(Calendar.MINUTE, minute);
					c.set(Calendar.SECOND, 0);

					USER_DATE = c.getTime();

					ui_general_txw_time.setText(FormatData.time(device.getTimeFormat(), USER_DATE));
				}
			}
		};
		
	/**
	 * Opens at today's date. The month is zero-based in both the picker and Calendar.set, so it
	 * passes through unchanged.
	 */
	private void pickDate() {
		// Use the current date as the default date in the picker
		final Calendar c = new GregorianCalendar();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		new DatePickerDialog(fragmentActivity, dateListener, year, month, day).show();
	}
	
	private final DatePickerDialog.OnDateSetListener dateListener =
		new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (VIEW_GENERAL != null) {
					final Calendar c = Calendar.getInstance();
					// The calendar starts from USER_DATE so the time of day is kept. Only year,
					// month and day change.
					c.setTime(USER_DATE);
					c.set(year, month, day);

					USER_DATE = c.getTime();

					ui_general_txw_date.setText(FormatData.date(device.getDateFormat(), USER_DATE));
				}
			}
		};
	
	/**
	 * Reads the current value from the text view with the unit removed and shows the range and
	 * step as a hint. On save, integer division rounds the entry toward zero to a multiple of step
	 * before the range check. For example, with step 5, 23 gives 20; with min 10, 7 gives 5 and is
	 * rejected. Empty, non-numeric or rejected input leaves the dialog open, and only an accepted
	 * value is written back as "<n> <unit>".
	 */
	private void pickNumber (final TextView txw, int dialog_title, final String unit, final int min, final int max, final int step) {

		final Dialog m_dlg = new Dialog(fragmentActivity);
		m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dlg.setCanceledOnTouchOutside(false);
		m_dlg.setContentView(R.layout.main_dialog_number);
		
		if (m_dlg.getWindow() != null)
			m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		((TextView) m_dlg.findViewById(R.id.dlg_title)).setText(fragmentActivity.getString(dialog_title));
		((ImageView) m_dlg.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_options));
		
		final EditText et = m_dlg.findViewById(R.id.et_number);
		TextView tv_warning = m_dlg.findViewById(R.id.tv_warning);
		TextView tv_unit = m_dlg.findViewById(R.id.tv_unit);
		tv_unit.setText(unit);
		
		String str = txw.getText().toString().replace(unit, "").trim();
		et.setText(str);
		et.setSelection(0, et.getText().length());
		et.requestFocus();
		
		final InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; save and both close paths hide it again using the edit
		// field's window token.
		if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		tv_warning.setText(fragmentActivity.getString(R.string.range) + ": " + min + " " + unit + " - " + max + " " + unit + " (" + fragmentActivity.getString(R.string.step, (step + " " + unit)) +")");
		
		Button bt = m_dlg.findViewById(R.id.bt_save);
		bt.setOnClickListener(view -> {
			if(et.getText().toString().equals("")) return;
			int _step = step;
			int value;
			try {
				value = ((Integer.parseInt(et.getText().toString().replace(unit,"").trim()) / _step) * _step);
			} catch (NumberFormatException e) {
				return;
			}
			
			if (value < min || value > max) {
				// A value outside the range turns the hint to the warning color and keeps the
				// dialog open.
				tv_warning.setTextColor(fragmentActivity.getResources().getColor(R.color.warning));
                return;
			}
			
			txw.setText(value + " " + unit);
			if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			m_dlg.dismiss();
		});
		
		View.OnClickListener close_dlg = view -> {
			if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			m_dlg.dismiss();
		};
		
		m_dlg.findViewById(R.id.bt_cancel).setOnClickListener(close_dlg);
		
		m_dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(close_dlg);

		m_dlg.show();
		
	}
	
	/**
	 * Same flow as pickNumber but for text. An empty name is refused and the dialog stays open,
	 * while any other text is copied as typed, without trimming.
	 */
	private void pickName (final TextView txw, int dialog_title) {
		
		final Dialog m_dlg = new Dialog(fragmentActivity);
		m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dlg.setCanceledOnTouchOutside(false);
		m_dlg.setContentView(R.layout.main_dialog_name);
		
		if (m_dlg.getWindow() != null) {
            m_dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
		
		((TextView) m_dlg.findViewById(R.id.dlg_title)).setText(fragmentActivity.getString(dialog_title));
		((ImageView) m_dlg.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_edit));
		
		final EditText et = m_dlg.findViewById(R.id.et_name);
		
		et.setText(txw.getText().toString());
		et.setSelection(0, et.getText().length());
		et.requestFocus();
		
		final InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		Button bt = m_dlg.findViewById(R.id.bt_save);
		bt.setOnClickListener(view -> {
			if (et.getText().toString().equals("")) return;
			txw.setText(et.getText());
			if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			m_dlg.dismiss();
		});
		
		View.OnClickListener close_dlg = view -> {
			if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			m_dlg.dismiss();
		};
		
		m_dlg.findViewById(R.id.bt_cancel).setOnClickListener(close_dlg);
		
		m_dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(close_dlg);

		m_dlg.show();
		
	}
	
	/**
	 * Removing the current children first also detaches the page when it is already shown, since a
	 * View can have only one parent. The options menu stays disabled until closeOverlay.
	 */
	private void showOverlay(View _view) {
		if (OVERLAY != null && _view != null) {
			OVERLAY.removeAllViews();
			OVERLAY.addView(_view);
			OVERLAY.setVisibility(View.VISIBLE);
			ui_menu_item_options.setEnabled(false);
		}
	}
	
	/**
	 * Called by every page's save and cancel paths, after export starts and on disconnect; it
	 * always re-enables the options menu.
	 */
	private void closeOverlay() {
		if (OVERLAY != null) {
			OVERLAY.removeAllViews();
			OVERLAY.setVisibility(View.GONE);
			ui_menu_item_options.setEnabled(true);
		}
	}

	/**
	 * A static class holding only a weak reference, so it does not keep the Controller reachable.
	 * REPORT_UPDATE carries a String for the progress text, and REPORT_FINISHED and REPORT_ERROR
	 * both dismiss the progress dialog; other codes are ignored.
	 */
	public static class mHandler extends Handler {
		static final int REPORT_UPDATE = 0;
		static final int REPORT_FINISHED = 1;
		static final int REPORT_ERROR = 2;
		
		private final WeakReference<Controller> mClass;
		
		public mHandler(Looper _looper, Controller mController) {
			super(_looper);
			mClass = new WeakReference<>(mController);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			Controller controller = mClass.get();
			
			switch (msg.what) {
				case REPORT_UPDATE:
					controller.updateProgressBar((String) msg.obj);
					break;

                case REPORT_FINISHED:
				case REPORT_ERROR:
					controller.ui_dlg_progress.dismiss();
					break;
			}
		}
	}

}
