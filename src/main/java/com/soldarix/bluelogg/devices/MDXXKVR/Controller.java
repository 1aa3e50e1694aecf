/*
 * Connects one measuring device to its Android screens. Device notifications arrive in update(),
 * whose Device.Changed key picks the labels, charts, table header and buttons to refresh. Taps in
 * the control bar and the setup dialogs go the other way: they copy widget values into Device and
 * call its write methods. Saved tests come from Database, and openedTestData is the shown record
 * that GPS, picture, audio and map act on. Export runs the report on a Timer that reports back
 * through mHandler. createSwipe, createControlButtons, setToolBarId and setMenuItemOptions bind
 * the widgets the handlers use unchecked, so they run first.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartFragment;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.Dialogs;
import com.soldarix.bluelogg.extended.DialogsInterface;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.GoogleMaps;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.modbus.MDXXKVR.Device;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MDXXKVR.ParamManual;
import com.soldarix.modbus.MDXXKVR.ParamRamp;
import com.soldarix.modbus.MDXXKVR.ParamSVT;
import com.soldarix.modbus.MDXXKVR.ParamTimer;
import com.soldarix.modbus.MDXXKVR.TestData;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;
import com.soldarix.modbus.common.DielectricDischarge;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-model controller built on the shared base Controller. Each implemented interface is a
 * callback channel: GPS, Picture, the communication layer, the observed Device and the Dialogs
 * helper each call back into a method further down.
 */
public class Controller extends com.soldarix.bluelogg.Controller
		implements GPS.GpsInterface,
		Picture.PictureInterface,
		CommInterface,
		Observer,
		DialogsInterface {

	private final Logger log = LoggerFactory.getLogger(Controller.class);

	/**
	 * Dialog helper built with this controller as its DialogsInterface. Values picked in its
	 * number dialogs come back through dialogsResponse, carrying the tag given when the dialog was
	 * opened.
	 */
	private final Dialogs dlgs;

	private final FragmentActivity fragmentActivity;
	private final CommonUI mCommonUI;

	private final Database database;
	private final GPS mGPS;
	private final Picture picture;
	private final Audio audio;
	private final GoogleMaps map;
	private final ReportPDF report;

	/**
	 * Model of the connected unit: it holds configuration, live readings and the current TestData.
	 * Its write methods send changes out, and update() reacts to its Device.Changed notifications.
	 */
	private final Device device;

	/**
	 * Last message, background drawable id and busy flag forwarded to Main. userMessage compares
	 * against these so an unchanged status is not sent again on every notification.
	 */
	private String BOX_MESSAGE = "";
	private int BOX_COLOR = 0;
	private boolean BOX_BUSY = false;

	/**
	 * Pager adapter and the fragments it owns. All are set in createSwipe and stay null if the
	 * activity layout has no pager.
	 */
	private PagerAdapter pagerAdapter;
	private MainFragment ui_main_screen;
	private TimeChartFragment ui_ohm_chart;
	private TimeChartFragment ui_volt_chart;
	private TimeChartFragment ui_amp_chart;
	private TimeChartFragment ui_idd_chart;
	private TableFragment ui_table;
	/**
	 * List inside the file manager dialog, reassigned whenever that dialog is rebuilt. export()
	 * reads its checked row to choose the record to export.
	 */
	private ListView ui_liw_files;
	private ViewPager VIEW_PAGER;
	/**
	 * Created once on first use and then reused, so its views keep their contents between
	 * openings. The date and time listeners look up its labels and do nothing while it is still
	 * null.
	 */
	private Dialog ui_dlg_general_setup;
	/**
	 * Widgets of the test setup dialog. They are reassigned each time uiDialogTestSetup builds a
	 * new dialog, so they point at the most recent instance.
	 */
	private Spinner ui_spn_mode;
	private LinearLayout ui_lyt_manual;
	private LinearLayout ui_lyt_timer;
	private LinearLayout ui_lyt_svt;
	private LinearLayout ui_lyt_ramp;
	private LinearLayout ui_lyt_manual_lim;
	private LinearLayout ui_lyt_timer_lim;
	private LinearLayout ui_lyt_svt_lim;
	private LinearLayout ui_lyt_ramp_lim;
	private SwitchCompat ui_swt_cap;
	private SwitchCompat ui_swt_dd;
	private SwitchCompat ui_swt_manual_lim;
	private SwitchCompat ui_swt_timer_lim;
	private SwitchCompat ui_swt_svt_lim;
	private SwitchCompat ui_swt_ramp_lim;
	/**
	 * Options and About menu items, cached by setMenuItemOptions. The state handlers enable and
	 * disable them without null checks.
	 */
	private MenuItem ui_menu_item_options;
	private MenuItem ui_menu_item_about;
	/**
	 * Toolbar buttons bound in setToolBarId. Voice, picture, GPS and map are enabled when a record
	 * is opened or saved, and disabled when it is closed or a test starts running.
	 */
	private ImageButton ui_ibtn_map;
	private Button ui_btn_file_open;
	private Button ui_btn_file_close;
	private ImageButton ui_ibtn_file_manager;
	private Button ui_btn_file_export;
	private Button ui_btn_file_delete;
	private ImageButton ui_ibtn_save;
	private ImageButton ui_ibtn_voice;
	private ImageButton ui_ibtn_picture;
	private ImageButton ui_ibtn_gps;
	/**
	 * Control-bar widgets bound in createControlButtons. Start and stop share one slot: one is
	 * VISIBLE and the other GONE, depending on the test state reported by Device.
	 */
	private Button ui_btn_start;
	private Button ui_btn_stop;
	private Button ui_btn_voltage;
	private ImageButton ui_ibtn_test_setup;
	private ImageButton ui_ibtn_printer;
	private ImageButton ui_ibtn_filter;

	/**
	 * Value labels of each mode panel in the test setup dialog. The save handler parses their text
	 * back through NumberParser, so what the pickers write into them must stay parseable.
	 */
	private TextView ui_txw_manual_max_volts;
	private TextView ui_txw_manual_lim;
	private TextView ui_txw_manual_pi_a;
	private TextView ui_txw_manual_pi_b;
	private TextView ui_txw_manual_dai_a;
	private TextView ui_txw_manual_dai_b;

	private TextView ui_txw_timer_max_volts;
	private TextView ui_txw_timer_lim;
	private TextView ui_txw_timer_time;
	private TextView ui_txw_timer_pi_a;
	private TextView ui_txw_timer_pi_b;
	private TextView ui_txw_timer_dai_a;
	private TextView ui_txw_timer_dai_b;

	private TextView ui_txw_svt_max_volts;
	private TextView ui_txw_svt_lim;
	private TextView ui_txw_svt_step_time;
	private TextView ui_txw_svt_step_volts;

	private TextView ui_txw_ramp_max_volts;
	private TextView ui_txw_ramp_lim;
	private TextView ui_txw_ramp_time;

	/**
	 * Tag passed to dlgs.pickNumber for the test-voltage dialog and matched again in
	 * dialogsResponse.
	 */
	private final int DLG_CONF_VOLTS = 0;
	/**
	 * Created lazily by export() and cancelled in onClose. Report generation runs on its
	 * background thread.
	 */
	private Timer timer;
	/**
	 * Record currently shown from storage, or the test just saved. GPS, picture, audio and map act
	 * on it and return early while it is null. TEST_RUNNING clears it, and closing or deleting it
	 * in the file manager does too.
	 */
	private TestData openedTestData;

	/**
	 * Builds the dialog, picture, GPS, audio, map and database helpers before the Device, which is
	 * given this controller. ReportPDF is built last, with the database's temporary folder for
	 * both folder arguments. It also gets a handler bound to the main looper, so messages posted
	 * from the timer thread that runs the report are handled on the UI thread.
	 */
	public Controller(FragmentActivity fragmentActivity, CommonUI commonUI, String modelName, String serial) {
		log.info("Initializing child controller...");

		this.fragmentActivity = fragmentActivity;

		this.dlgs = new Dialogs(this.fragmentActivity, this);
		this.mCommonUI = commonUI;

		this.picture = Picture.getInstance();
		this.picture.initialize(this.fragmentActivity, this);

		this.mGPS = new GPS(this, this.fragmentActivity);
		this.audio = new Audio(this.fragmentActivity);
		this.map = new GoogleMaps(this.fragmentActivity);
		this.database = new Database(this.fragmentActivity, modelName);

		DeviceInfo deviceInfo = new DeviceInfo(modelName);
		deviceInfo.setSerial(serial);
		this.device = new Device(deviceInfo, this);

		this.report = new ReportPDF(
				this.fragmentActivity,
				database.getTemporaryFolder(),
				database.getTemporaryFolder(),
				new mHandler(Looper.getMainLooper(), this));

		this.log.info("Child controller initialized!");
	}

	/**
	 * Builds a new, non-cancelable file manager dialog on every call and wires its list and
	 * buttons. Close and delete dismiss it and call this method again, which is how the list
	 * contents and button states are refreshed after a change. Selecting a row enables delete,
	 * open and export. Open versus close depends on whether the adapter marks that row as the
	 * opened record.
	 */
	private void uiDialogFileManager() {

		Dialog fileManagerDialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		fileManagerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fileManagerDialog.setCanceledOnTouchOutside(false);
		fileManagerDialog.setCancelable(false);
		fileManagerDialog.setContentView(R.layout.mpkxx5r_files_manager);

		TextView title = (TextView) fileManagerDialog.findViewById(R.id.dlg_title);
		title.setText(R.string.files_manager);

		ImageView icon = (ImageView) fileManagerDialog.findViewById(R.id.dlg_icon);
		icon.setImageDrawable(AppCompatResources.getDrawable(this.fragmentActivity, R.drawable.ic_manager_small));

		ui_liw_files = getLV(R.id.list_savedfiles, fileManagerDialog);

		// Botões de Controle da Janela
		ui_btn_file_close  = getBTN(R.id.bt_close, fileManagerDialog);
		ui_btn_file_delete = getBTN(R.id.bt_delete, fileManagerDialog);
		ui_btn_file_open   = getBTN(R.id.bt_open, fileManagerDialog);
		ui_btn_file_export = getBTN(R.id.bt_export, fileManagerDialog);
		fileManagerDialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> fileManagerDialog.dismiss());
		fileManagerDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> fileManagerDialog.dismiss());

		// Single-choice mode makes getCheckedItemPosition return the tapped row, which every
		// button handler below relies on.
		ui_liw_files.setAdapter(new TableFilesAdapter(fragmentActivity));
		ui_liw_files.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Item Click Listener
		ui_liw_files.setOnItemClickListener((parent, view, position, id) -> {
			// Botões de Controle
			ui_btn_file_delete.setEnabled(true);
			ui_btn_file_open.setEnabled(true);
			ui_btn_file_export.setEnabled(true);

			int selectedItem = ui_liw_files.getCheckedItemPosition();
			TableFilesAdapter adapter = (TableFilesAdapter) ui_liw_files.getAdapter();

			// Botão Close é habilitado se o item selecionado estiver aberto.
			ui_btn_file_close.setEnabled(adapter.isOpended(selectedItem));

			// Botão Open é habilitado se o item selecionado estiver fechado.
			ui_btn_file_open.setEnabled(!adapter.isOpended(selectedItem));
		});

		// Open Button (ui_btn_file_open) Listener - Carrega tabela salva na memória do celular e exibe na tela
		ui_btn_file_open.setOnClickListener(v -> {
			// ListView gives -1 when no row is checked, so the open action does nothing without a
			// selection.
			int selectedItem = ui_liw_files.getCheckedItemPosition();

			if (selectedItem > -1) {
				TableFilesAdapter adapter = (TableFilesAdapter) ui_liw_files.getAdapter();
				// Loads the stored record by the row's file name. A null result leaves the dialog
				// open and the screen unchanged.
				openedTestData = database.getTestData(adapter.getItem(selectedItem).FILENAME);

				if (openedTestData != null) {
					ui_btn_file_export.setEnabled(true); // Habilita botão Export
					ui_ibtn_voice.setEnabled(true);
					ui_ibtn_picture.setEnabled(true);
					ui_ibtn_gps.setEnabled(true);
					ui_ibtn_map.setEnabled(true);
					// Save stays disabled because the loaded record is already stored.
					ui_ibtn_save.setEnabled(false);

					loadTestDataOnScreen(openedTestData);

					// If the pager is on its first page, it switches to the second so the loaded
					// charts or table come into view. Any other page already chosen is kept.
					if (VIEW_PAGER != null && VIEW_PAGER.getCurrentItem() == 0) {
						VIEW_PAGER.setCurrentItem(1);
					}

					fileManagerDialog.dismiss();
				}
			}
		});

		// Close Button (ui_btn_file_close) Listener
		ui_btn_file_close.setOnClickListener(v -> {

			// Closing clears the record and every chart and the table, and disables the annotation
			// buttons. It then rebuilds the dialog so no row is marked as opened any more.
			openedTestData = null;
			ui_ohm_chart.reset();
			ui_volt_chart.reset();
			ui_amp_chart.reset();
			ui_idd_chart.reset();
			ui_table.reset();
			ui_ibtn_voice.setEnabled(false);
			ui_ibtn_picture.setEnabled(false);
			ui_ibtn_gps.setEnabled(false);
			ui_ibtn_map.setEnabled(false);

			fileManagerDialog.dismiss();
			uiDialogFileManager();
		});

		// Botão Export
		ui_btn_file_export.setOnClickListener(v -> {
			export();
			fileManagerDialog.dismiss();
		});

		// Delete Button (ui_btn_file_delete) Listener
		ui_btn_file_delete.setOnClickListener(v -> {
			// The position is captured when delete is tapped, and the confirmation's yes handler
			// uses that value.
			final int selectedItem = ui_liw_files.getCheckedItemPosition();

			if (selectedItem > -1) {

				// Dialogo de cautela antes de excluir registro!
				Dialog tableDeleteDialog = new Dialog(fragmentActivity);
				tableDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				tableDeleteDialog.setCanceledOnTouchOutside(false);
				tableDeleteDialog.setContentView(R.layout.dialog_yes_no);

				// getWindow may return null for a Dialog, so the transparent background is applied
				// only when a window exists.
				if (tableDeleteDialog.getWindow() != null) {
					tableDeleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				TextView dlgTitle = (TextView) tableDeleteDialog.findViewById(R.id.dlg_title);
				dlgTitle.setText(R.string.warning);

				ImageView dlgIcon = (ImageView) tableDeleteDialog.findViewById(R.id.dlg_icon);
				dlgIcon.setImageResource(R.drawable.ic_warning);

				TextView message = (TextView) tableDeleteDialog.findViewById(R.id.message);
				message.setText(R.string.file_delete_all_confirm);

				tableDeleteDialog.findViewById(R.id.btn_no).setOnClickListener(view -> tableDeleteDialog.dismiss());
				tableDeleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> tableDeleteDialog.dismiss());
				tableDeleteDialog.findViewById(R.id.btn_yes).setOnClickListener(view -> {
					TableFilesAdapter adapter = (TableFilesAdapter) ui_liw_files.getAdapter();
					String filename = adapter.getItem(selectedItem).FILENAME;
					// The row's INDEX text is parsed and compared with the open record's test
					// number. If the deleted file is the one on screen, the record, charts and
					// table are cleared as well.
					int testNumber = NumberParser.parseInt(adapter.getItem(selectedItem).INDEX);

					database.deleteTable(filename);

					if ((openedTestData != null) && (openedTestData.getTestNumber() == testNumber)) {
						openedTestData = null;
						ui_ohm_chart.reset();
						ui_volt_chart.reset();
						ui_amp_chart.reset();
						ui_idd_chart.reset();
						ui_table.reset();
					}

					// Dismissing and rebuilding the manager makes the deleted row disappear before
					// the confirmation itself is closed.
					fileManagerDialog.dismiss();
					uiDialogFileManager();
					tableDeleteDialog.dismiss();
				});

				tableDeleteDialog.show();
			}
		});

		// The fresh adapter is filled from the database with the saved files of this device.
		final TableFilesAdapter adapter = (TableFilesAdapter) ui_liw_files.getAdapter();
		adapter.add(database.getSavedFilesList(device));

		// Open starts disabled until a row is tapped, even when a record is already open.
		ui_btn_file_open.setEnabled(false);

		// setOpenedRecordId returns the opened record's row index, or -1 when it is not in the
		// list. That index drives the initial checked row and whether delete, close and export
		// start enabled.
		if (openedTestData != null) {

			int index = adapter.setOpenedRecordId("" + openedTestData.getTestNumber());
			ui_liw_files.setItemChecked(index, true);

			if (index > -1) {
				// Update Buttons
				ui_btn_file_delete.setEnabled(true);
				ui_btn_file_close.setEnabled(true);
				ui_btn_file_export.setEnabled(true);

			} else {
				// Update Buttons
				ui_btn_file_delete.setEnabled(false);
				ui_btn_file_close.setEnabled(false);
				ui_btn_file_export.setEnabled(false);

			}
		} else {
			adapter.setOpenedRecordId("");

			// Limpa seleção
			ui_liw_files.setItemChecked(-1, true);

			// Update Buttons
			ui_btn_file_delete.setEnabled(false);
			ui_btn_file_close.setEnabled(false);
			ui_btn_file_export.setEnabled(false);
		}

		// Redraws the rows so the opened marking and the checked row are visible when the dialog
		// appears.
		adapter.repaint();
		ui_liw_files.invalidateViews();
		fileManagerDialog.show();
	}

	/**
	 * Resets the four charts and the table first, so a null argument just clears the display.
	 * Otherwise it fills the resistance, voltage, current and IDD charts from the record's maps
	 * and the table from its measures, then the table header.
	 */
	private void loadTestDataOnScreen(TestData testData) {

		ui_ohm_chart.reset();
		ui_volt_chart.reset();
		ui_amp_chart.reset();
		ui_idd_chart.reset();
		ui_table.reset();

		if (testData == null) {
			return;
		}

		ui_ohm_chart.getChart().addOrUpdate(testData.getOhmMap());
		ui_volt_chart.getChart().addOrUpdate(testData.getVoltMap());
		ui_amp_chart.getChart().addOrUpdate(testData.getAmpMap());
		ui_idd_chart.getChart().addOrUpdate(testData.getIDDMap());
		ui_table.setAllValues(testData.getMeasure());

		ui_table.getHeader().setTestNumber(testData.getTestNumber());

		String[] arr_modes = this.fragmentActivity.getResources().getStringArray(R.array.op_modes);

		// The mode indexes the op_modes string array only when it is in range, so an unknown mode
		// leaves the mode text unset by this call.
		if (testData.getMode() < arr_modes.length) {
			ui_table.getHeader().setMode(arr_modes[testData.getMode()]);
		}

		ui_table.getHeader().setDate(testData.getDateAsString(this.device.getDateTimeFormatPattern()));

		ui_table.getHeader().setCAP(testData.getCapacitanceAsString());
		// DD is flagged as enabled when the stored DD value is zero or more; a negative value
		// disables it.
		ui_table.getHeader().setDDEnabled(testData.getDD() >= 0);
		ui_table.getHeader().setDD(testData.getDDString());

		// DAI and PI apply to modes 0 and 1, and SVT to mode 2. Example: a record in mode 2 shows
		// SVT and hides the DAI/PI entries.
		ui_table.getHeader().setDaiPiEnabled(testData.getMode() == 0
		                                    || testData.getMode() == 1);
		ui_table.getHeader().setSVTEnabled(testData.getMode() == 2);
		ui_table.getHeader().setSVT(testData.getSVTString());

		// DAI and PI titles join their A and B times with a slash, so times 1 and 10 give the
		// title 1/10. A missing DAI or PI leaves its title and result untouched.
		if (testData.getDAI() != null) {
			ui_table.getHeader().setTitleDAI(
					testData.getDAI().getTimeA() + "/" + testData.getDAI().getTimeB());
			ui_table.getHeader().setDAI(testData.getDAI().getResultAsString());
		}

		if (testData.getPI() != null) {
			ui_table.getHeader().setTitlePI(
					testData.getPI().getTimeA() + "/" + testData.getPI().getTimeB());
			ui_table.getHeader().setPI(testData.getPI().getResultAsString());
		}
	}

	/**
	 * Shows the general setup dialog, building its window only once. On every call it rebinds the
	 * spinners and listeners and reloads date, time, free memory, auto-connect, date format, time
	 * format and language from Device. Save maps spinner positions back to device codes, writes
	 * setup and date, and informs Main.
	 */
	private void uiDialogGeneralSetup() {
		if (ui_dlg_general_setup == null) {
			ui_dlg_general_setup = new Dialog(fragmentActivity, R.style.MyThemeCompat);
			ui_dlg_general_setup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_general_setup.setCanceledOnTouchOutside(false);
			ui_dlg_general_setup.setCancelable(false);
			ui_dlg_general_setup.setContentView(R.layout.main_dlg_general_setup);

			TextView title = (TextView) ui_dlg_general_setup.findViewById(R.id.dlg_title);
			title.setText(R.string.general_configuration);

			ImageView icon = (ImageView) ui_dlg_general_setup.findViewById(R.id.dlg_icon);
			icon.setImageDrawable(AppCompatResources.getDrawable(this.fragmentActivity, R.drawable.ic_options));
		}

		TextView txw_date = (TextView) ui_dlg_general_setup.findViewById(R.id.device_date);
		TextView txw_time = (TextView) ui_dlg_general_setup.findViewById(R.id.device_time);
		TextView txw_memo = (TextView) ui_dlg_general_setup.findViewById(R.id.device_memory);

		Spinner spn_auto_conn = getSpinner(R.id.spinnerAutoConnection, R.array.enable_disable, ui_dlg_general_setup);
		Spinner spn_date_format = getSpinner(R.id.spinnerDateFormat, R.array.date_format, ui_dlg_general_setup);
		Spinner spn_time_format = getSpinner(R.id.spinnerTimeFormat, R.array.time_format, ui_dlg_general_setup);
		Spinner spn_language = getSpinner(R.id.spinnerLanguage, R.array.language_options, ui_dlg_general_setup);

		// Date and time labels use the device's own format codes, not the phone's locale.
		txw_date.setText(FormatData.date(device.getDateFormat(), device.getDate()));
		txw_time.setText(FormatData.time(device.getTimeFormat(), device.getDate()));
		txw_memo.setText(device.getFreeMemory());

		// The gauge row of this layout is hidden for this model.
		LinearLayout lnl_line_gauge= getLL(R.id.line_gauge, ui_dlg_general_setup);
		lnl_line_gauge.setVisibility(View.GONE);
		// Erase memory asks for confirmation. On yes it sends the erase command, shows a busy
		// status and puts the wait text in the memory label; a FREE_MEMORY notification in
		// update() later writes a value into this same label.
		ui_dlg_general_setup.findViewById(R.id.button_memory).setOnClickListener(v -> {

			Dialog tableDeleteDialog = new Dialog(fragmentActivity);
			tableDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			tableDeleteDialog.setCanceledOnTouchOutside(false);
			tableDeleteDialog.setContentView(R.layout.dialog_yes_no);

			if (tableDeleteDialog.getWindow() != null) {
				tableDeleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			TextView title = (TextView) tableDeleteDialog.findViewById(R.id.dlg_title);
			title.setText(R.string.erase_memory);

			ImageView icon = (ImageView) tableDeleteDialog.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);

			TextView msmTxW = (TextView) tableDeleteDialog.findViewById(R.id.message);
			msmTxW.setText(R.string.erase_memory_confirm);

			tableDeleteDialog.findViewById(R.id.btn_no).setOnClickListener(view -> tableDeleteDialog.dismiss());
			tableDeleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> tableDeleteDialog.dismiss());
			Button bnt_yes = (Button) tableDeleteDialog.findViewById(R.id.btn_yes);
			bnt_yes.setOnClickListener(v13 -> {
				device.writeEraseMemory();
				userMessage( fragmentActivity.getString(R.string.erase_memory),
						R.drawable.chamfer_small_yellow, true);
				txw_memo.setText(fragmentActivity.getString(R.string.wait));
				tableDeleteDialog.dismiss();
			});

			tableDeleteDialog.show();
		});


		// Position 0 means enabled and 1 disabled, matching the save handler below.
		spn_auto_conn.setSelection(device.getAutoConn()?0:1);

		// Device date-format codes map to spinner positions in reverse: code 2 → 0, code 1 → 1,
		// any other code → 2. The save handler applies the inverse, so position 2 is written back
		// as code 0, even if the device held some other code.
		switch (device.getDateFormat()) {
			case 2:
				spn_date_format.setSelection(0);
				break;
			case 1:
				spn_date_format.setSelection(1);
				break;
			default:
				spn_date_format.setSelection(2);
				break;
		}

		// Code 4 selects the first entry, which the save handler treats as 24 hours. Any other
		// code selects the second and is saved back as 3.
		spn_time_format.setSelection(device.getTimeFormat() == 4?0:1);

		// Language codes 0 and 1 map to the same positions. Anything else shows position 2 and is
		// saved back as 2.
		switch (device.getLanguage()) {
			case 0:
				spn_language.setSelection(0);
				break;
			case 1:
				spn_language.setSelection(1);
				break;
			default:
				spn_language.setSelection(2);
				break;
		}

		// The pickers only change Device's in-memory date. Nothing reaches the instrument until
		// Save calls writeDate.
		ui_dlg_general_setup.findViewById(R.id.button_date).setOnClickListener(v -> uiDialogPickDate());
		ui_dlg_general_setup.findViewById(R.id.button_time).setOnClickListener(v -> uiDialogPickTime());
		ui_dlg_general_setup.findViewById(R.id.buttonSave).setOnClickListener(v -> {

			 // Update General Config connection
			switch (spn_auto_conn.getSelectedItemPosition()) {
				case 0: // Enable
					device.setAutoConn(true);
					break;
				case 1: // Disable
					device.setAutoConn(false);
					break;
			}

			int dateFormat;

			switch (spn_date_format.getSelectedItemPosition()) {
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

			switch (spn_time_format.getSelectedItemPosition()) {
				case 0:    // 24 Horas
					timeFormat = 4;
					break;
				default:   // 12 Horas, AM/PM
					timeFormat = 3;
					break;
			}

			int language;

			switch (spn_language.getSelectedItemPosition()) {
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

			// Formats and language are stored on Device before the write calls that follow.
			device.setDateFormat(dateFormat);
			device.setTimeFormat(timeFormat);
			device.setLanguage(language);

			userMessage(
					fragmentActivity.getString(R.string.updating),
					R.drawable.chamfer_small_yellow, true);

			device.writeSetup();
			device.writeDate();

			((Main) fragmentActivity).updateAutoConn(device.getAutoConn());
			((Main) fragmentActivity).updateDateTimeFormat(dateFormat, timeFormat);

			ui_dlg_general_setup.dismiss();

		});

		// Shared by Cancel and the close icon. It discards spinner choices, but a date or time
		// already picked stays set on Device and is sent with the next writeDate.
		View.OnClickListener onClickListenerCancel = v -> {
			userMessage(
					(fragmentActivity.getString(R.string.ready)),
					R.drawable.chamfer_small_green,
					false);

			ui_menu_item_options.setEnabled(true);

			ui_dlg_general_setup.dismiss();
		};

		ui_dlg_general_setup.findViewById(R.id.buttonCancel).setOnClickListener(onClickListenerCancel);
		ui_dlg_general_setup.findViewById(R.id.btn_close_dlg).setOnClickListener(onClickListenerCancel);

		ui_dlg_general_setup.show();
	}

	/**
	 * Builds a new test setup dialog on every call, with one panel per mode. It binds each value
	 * label to a picker using the Device limits, fills all panels from Device, and on Save writes
	 * the mode, capacitance and DD flags. After that it writes only the parameter block of the
	 * selected mode; edits in the other panels are dropped.
	 */
	private void uiDialogTestSetup() {

		Dialog  testSetupDialog = new Dialog (fragmentActivity, R.style.MyThemeCompat);
		testSetupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		testSetupDialog.setCanceledOnTouchOutside(false);
		testSetupDialog.setCancelable(false);
		testSetupDialog.setContentView(R.layout.mdxxkvr_fgr_test_setup);

		TextView title = (TextView) testSetupDialog.findViewById(R.id.dlg_title);
		title.setText(R.string.test_setup);

		ImageView icon = (ImageView) testSetupDialog.findViewById(R.id.dlg_icon);
		icon.setImageDrawable(AppCompatResources.getDrawable(this.fragmentActivity, R.drawable.ic_options));

		View.OnClickListener closeSetupDiag = v -> testSetupDialog.dismiss();

		testSetupDialog.findViewById(R.id.ui_btn_cancel).setOnClickListener(closeSetupDiag);
		testSetupDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(closeSetupDiag);

		ui_spn_mode = getSpinner(R.id.ui_spn_mode, R.array.op_modes, testSetupDialog);

		ui_lyt_manual = getLL(R.id.ui_lyt_manual, testSetupDialog);
		ui_lyt_timer = getLL(R.id.ui_lyt_timer, testSetupDialog);
		ui_lyt_svt = getLL(R.id.ui_lyt_svt, testSetupDialog);
		ui_lyt_ramp = getLL(R.id.ui_lyt_ramp, testSetupDialog);

		// The DD row is shown when the firmware reports DD or IDD support, and is hidden
		// otherwise.
		getLL(R.id.ui_lyt_dd, testSetupDialog).setVisibility(device.fwHasDD() || device.fwHasIDD() ? View.VISIBLE : View.GONE);

		ui_swt_manual_lim = (SwitchCompat) testSetupDialog.findViewById(R.id.ui_swt_manual_lim);
		ui_lyt_manual_lim = getLL(R.id.ui_lyt_manual_lim, testSetupDialog);
		ui_txw_manual_max_volts = getTV(R.id.ui_txw_manual_max_volts, testSetupDialog);
		ui_txw_manual_lim = getTV(R.id.ui_txw_manual_lim, testSetupDialog);
		ui_txw_manual_pi_a = getTV(R.id.ui_txw_manual_pi_a, testSetupDialog);
		ui_txw_manual_pi_b = getTV(R.id.ui_txw_manual_pi_b, testSetupDialog);
		ui_txw_manual_dai_a = getTV(R.id.ui_txw_manual_dai_a, testSetupDialog);
		ui_txw_manual_dai_b = getTV(R.id.ui_txw_manual_dai_b, testSetupDialog);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_manual_max_volts, testSetupDialog),
				ui_txw_manual_max_volts,
				device.VOLTS_MIN, device.VOLTS_MAX, device.VOLTS_STEP);
		// Each limit switch only toggles the visibility of its limit row. On save, a switched-off
		// limit is sent as 0.
		ui_swt_manual_lim.setOnCheckedChangeListener((buttonView, isChecked) -> ui_lyt_manual_lim.setVisibility(isChecked?
		                                                                                                   LinearLayout.VISIBLE:LinearLayout.GONE));
		// Limit-resistance pickers use the same bounds, 100000.0 to 1E12, in every mode.
		dlgs.btnOhmPicker(
				getIBTN(R.id.ui_ibtn_manual_lim, testSetupDialog),
				ui_txw_manual_lim,
				100000.0, 1E12);
		// The PI A and B pickers receive each other's labels, and so do the DAI pickers. Each B
		// picker takes the A label in the argument position where the other pickers take a
		// maximum.
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_manual_pi_a, testSetupDialog),
				ui_txw_manual_pi_a, ui_txw_manual_pi_b,
				device.PI_TIME_A_MIN, device.PI_TIME_A_MAX, device.PI_TIME_A_STEP, 0.5f);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_manual_pi_b, testSetupDialog),
				ui_txw_manual_pi_b, device.PI_TIME_B_MIN, ui_txw_manual_pi_a, device.PI_TIME_B_STEP, 0.5f);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_manual_dai_a, testSetupDialog),
				ui_txw_manual_dai_a, ui_txw_manual_dai_b,
				device.DAI_TIME_A_MIN, device.DAI_TIME_A_MAX, device.DAI_TIME_A_STEP, 0.5f);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_manual_dai_b, testSetupDialog),
				ui_txw_manual_dai_b, device.DAI_TIME_B_MIN, ui_txw_manual_dai_a, device.DAI_TIME_B_STEP, 0.5f);

		ui_swt_timer_lim = (SwitchCompat) testSetupDialog.findViewById(R.id.ui_swt_timer_lim);
		ui_lyt_timer_lim = getLL(R.id.ui_lyt_timer_lim, testSetupDialog);
		ui_txw_timer_max_volts = getTV(R.id.ui_txw_timer_max_volts, testSetupDialog);
		ui_txw_timer_lim = getTV(R.id.ui_txw_timer_lim, testSetupDialog);
		ui_txw_timer_time = getTV(R.id.ui_txw_timer_time, testSetupDialog);
		ui_txw_timer_pi_a = getTV(R.id.ui_txw_timer_pi_a, testSetupDialog);
		ui_txw_timer_pi_b = getTV(R.id.ui_txw_timer_pi_b, testSetupDialog);
		ui_txw_timer_dai_a = getTV(R.id.ui_txw_timer_dai_a, testSetupDialog);
		ui_txw_timer_dai_b = getTV(R.id.ui_txw_timer_dai_b, testSetupDialog);

		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_timer_max_volts, testSetupDialog),
				ui_txw_timer_max_volts,
				device.VOLTS_MIN, device.VOLTS_MAX, device.VOLTS_STEP);
		ui_swt_timer_lim.setOnCheckedChangeListener((buttonView, isChecked) -> ui_lyt_timer_lim.setVisibility(isChecked ?
				LinearLayout.VISIBLE : LinearLayout.GONE));
		dlgs.btnOhmPicker(
				getIBTN(R.id.ui_ibtn_timer_lim, testSetupDialog),
				ui_txw_timer_lim,
				100000.0, 1E12);
		dlgs.btnTimerPicker(
				getIBTN(R.id.ui_ibtn_timer_time, testSetupDialog),
				ui_txw_timer_time,
				device.TIMER_MIN, device.TIMER_MAX);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_timer_pi_a, testSetupDialog),
				ui_txw_timer_pi_a, ui_txw_timer_pi_b,
				device.PI_TIME_A_MIN, device.PI_TIME_A_MAX, device.PI_TIME_A_STEP, 0.5f);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_timer_pi_b, testSetupDialog),
				ui_txw_timer_pi_b, device.PI_TIME_B_MIN, ui_txw_timer_pi_a, device.PI_TIME_B_STEP, 0.5f);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_timer_dai_a, testSetupDialog),
				ui_txw_timer_dai_a, ui_txw_timer_dai_b,
				device.DAI_TIME_A_MIN, device.DAI_TIME_A_MAX, device.DAI_TIME_A_STEP, 0.5f);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_timer_dai_b, testSetupDialog),
				ui_txw_timer_dai_b, device.DAI_TIME_B_MIN, ui_txw_timer_dai_a, device.DAI_TIME_B_STEP, 0.5f);

		ui_swt_svt_lim = (SwitchCompat) testSetupDialog.findViewById(R.id.ui_swt_svt_lim);
		ui_lyt_svt_lim = getLL(R.id.ui_lyt_svt_lim, testSetupDialog);
		ui_txw_svt_max_volts = getTV(R.id.ui_txw_svt_max_volts, testSetupDialog);
		ui_txw_svt_lim = getTV(R.id.ui_txw_svt_lim, testSetupDialog);
		ui_txw_svt_step_volts = getTV(R.id.ui_txw_svt_step_volts, testSetupDialog);
		ui_txw_svt_step_time = getTV(R.id.ui_txw_svt_step_time, testSetupDialog);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_svt_max_volts, testSetupDialog),
				ui_txw_svt_max_volts,
				device.SVT_MIN, device.SVT_MAX, device.SVT_STEP_VOLTS);
		ui_swt_svt_lim.setOnCheckedChangeListener((buttonView, isChecked) -> ui_lyt_svt_lim.setVisibility(isChecked ?
				LinearLayout.VISIBLE : LinearLayout.GONE));
		dlgs.btnOhmPicker(
				getIBTN(R.id.ui_ibtn_svt_lim, testSetupDialog),
				ui_txw_svt_lim,
				100000.0, 1E12);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_svt_step_time, testSetupDialog),
				ui_txw_svt_step_time, device.SVT_STEP_TIME_MIN, device.SVT_STEP_TIME_MAX, device.SVT_STEP_TIME);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_svt_step_volts, testSetupDialog),
				ui_txw_svt_step_volts,
				device.SVT_STEP_VOLTS_MIN, device.SVT_STEP_VOLTS_MAX, device.SVT_STEP_VOLTS);

		ui_swt_ramp_lim = (SwitchCompat) testSetupDialog.findViewById(R.id.ui_swt_ramp_lim);
		ui_lyt_ramp_lim = getLL(R.id.ui_lyt_ramp_lim, testSetupDialog);
		ui_txw_ramp_max_volts = getTV(R.id.ui_txw_ramp_max_volts, testSetupDialog);
		ui_txw_ramp_lim = getTV(R.id.ui_txw_ramp_lim, testSetupDialog);
		ui_txw_ramp_time = getTV(R.id.ui_txw_ramp_time, testSetupDialog);
		dlgs.btnNumberPicker(
				getIBTN(R.id.ui_ibtn_ramp_max_volts, testSetupDialog),
				ui_txw_ramp_max_volts,
				device.RAMP_MIN, device.RAMP_MAX, device.VOLTS_STEP);
		ui_swt_ramp_lim.setOnCheckedChangeListener((buttonView, isChecked) -> ui_lyt_ramp_lim.setVisibility(isChecked ?
				LinearLayout.VISIBLE : LinearLayout.GONE));
		dlgs.btnOhmPicker(
				getIBTN(R.id.ui_ibtn_ramp_lim, testSetupDialog),
				ui_txw_ramp_lim,
				100000.0, 1E12);
		dlgs.btnTimerPicker(
				getIBTN(R.id.ui_ibtn_ramp_time, testSetupDialog),
				ui_txw_ramp_time,
				device.RAMP_TIME_MIN, device.RAMP_TIME_MAX);

		ui_swt_cap = (SwitchCompat) testSetupDialog.findViewById(R.id.ui_swt_cap);
		ui_swt_dd = (SwitchCompat) testSetupDialog.findViewById(R.id.ui_swt_dd);

		// Modos: 0 = manual, 1 = timer, 2 = SVT, 3 = rampa
		ui_spn_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Exactly one mode panel is visible for the selected position. setSelection
				// further down fires this listener too, so the stored mode's panel shows when the
				// dialog opens.
				ui_lyt_manual.setVisibility(position == 0  ? LinearLayout.VISIBLE : LinearLayout.GONE);
				ui_lyt_timer.setVisibility(position == 1  ? LinearLayout.VISIBLE : LinearLayout.GONE);
				ui_lyt_svt.setVisibility(position == 2  ? LinearLayout.VISIBLE : LinearLayout.GONE);
				ui_lyt_ramp.setVisibility(position == 3  ? LinearLayout.VISIBLE : LinearLayout.GONE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Capacitance and DD are interlocked: turning capacitance off turns DD off, and turning DD
		// on turns capacitance on. In this dialog DD is therefore always paired with capacitance.
		ui_swt_cap.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!isChecked) {
				ui_swt_dd.setChecked(false);
			}
		});
		ui_swt_dd.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				ui_swt_cap.setChecked(true);
			}
		});

		// Mode and flags go out with writeSetup before the parameter block is written.
		testSetupDialog.findViewById(R.id.ui_btn_save).setOnClickListener(v -> {
            device.setMode(ui_spn_mode.getSelectedItemPosition());
            device.setCapEnabled(ui_swt_cap.isChecked());
            device.setDDEnabled(ui_swt_dd.isChecked());
            device.writeSetup();

            // Only the selected mode's labels are parsed. The limit is 0L when its switch is off;
            // otherwise it is the label text read by parseLongStringUnity. Timer and ramp
            // durations go through parseTimeMMSS.
            if (device.getMode() == 0) {
				device.getParamManual().setMaxVolts(NumberParser.parseInt(ui_txw_manual_max_volts.getText().toString()));
				device.getParamManual().setLim(ui_swt_manual_lim.isChecked() ?
						NumberParser.parseLongStringUnity(ui_txw_manual_lim.getText().toString()) : 0L);
				device.getParamManual().getPI().setTimeA(NumberParser.parseInt(ui_txw_manual_pi_a.getText().toString()));
				device.getParamManual().getPI().setTimeB(NumberParser.parseInt(ui_txw_manual_pi_b.getText().toString()));
				device.getParamManual().getDAI().setTimeA(NumberParser.parseInt(ui_txw_manual_dai_a.getText().toString()));
				device.getParamManual().getDAI().setTimeB(NumberParser.parseInt(ui_txw_manual_dai_b.getText().toString()));
				device.writeParamManual();
			} else if (device.getMode() == 1) {
				device.getParamTimer().setMaxVolts(NumberParser.parseInt(ui_txw_timer_max_volts.getText().toString()));
				device.getParamTimer().setLim(ui_swt_timer_lim.isChecked() ?
						NumberParser.parseLongStringUnity(ui_txw_timer_lim.getText().toString()) : 0L);
				device.getParamTimer().setTime(NumberParser.parseTimeMMSS(ui_txw_timer_time.getText().toString()));
				device.getParamTimer().getPI().setTimeA(NumberParser.parseInt(ui_txw_timer_pi_a.getText().toString()));
				device.getParamTimer().getPI().setTimeB(NumberParser.parseInt(ui_txw_timer_pi_b.getText().toString()));
				device.getParamTimer().getDAI().setTimeA(NumberParser.parseInt(ui_txw_timer_dai_a.getText().toString()));
				device.getParamTimer().getDAI().setTimeB(NumberParser.parseInt(ui_txw_timer_dai_b.getText().toString()));
				device.writeParamTimer();
			} else if (device.getMode() == 2) {
				device.getParamSVT().setFinalVolts(NumberParser.parseInt(ui_txw_svt_max_volts.getText().toString()));
				device.getParamSVT().setLim(ui_swt_svt_lim.isChecked() ?
						NumberParser.parseLongStringUnity(ui_txw_svt_lim.getText().toString()) : 0L);
				device.getParamSVT().setStepTime(NumberParser.parseInt(ui_txw_svt_step_time.getText().toString()));
				device.getParamSVT().setStepVolts(NumberParser.parseInt(ui_txw_svt_step_volts.getText().toString()));
				device.writeParamSVT();
			} else if (device.getMode() == 3) {
				device.getParamRamp().setFinalVolts(NumberParser.parseInt(ui_txw_ramp_max_volts.getText().toString()));
				device.getParamRamp().setLim(ui_swt_ramp_lim.isChecked() ?
						NumberParser.parseLongStringUnity(ui_txw_ramp_lim.getText().toString()) : 0L);
				device.getParamRamp().setTime(NumberParser.parseTimeMMSS(ui_txw_ramp_time.getText().toString()));
				device.writeParamRamp();
			}

			testSetupDialog.dismiss();
		});

		// Loads Device values into all four panels, not just the active one, so switching modes in
		// the spinner shows that mode's stored settings. A mode outside the spinner's range keeps
		// the default selection.
		if (device != null) {
			if (device.getMode() < ui_spn_mode.getAdapter().getCount()) {
				ui_spn_mode.setSelection(device.getMode());
			}

			ui_swt_cap.setChecked(device.getCapEnabled());
			ui_swt_dd.setChecked(device.getDDEnabled());

			ParamManual paramManual = device.getParamManual();
			ui_txw_manual_max_volts.setText(paramManual.getMaxVoltsAsString());
			ui_txw_manual_lim.setText(paramManual.getLimAsString());
			// A stored limit above zero turns its switch on. The label shows the stored limit text
			// either way.
			ui_swt_manual_lim.setChecked(paramManual.getLim() > 0);
			ui_txw_manual_pi_a.setText(paramManual.getPI().getTimeAString());
			ui_txw_manual_pi_b.setText(paramManual.getPI().getTimeBString());
			ui_txw_manual_dai_a.setText(paramManual.getDAI().getTimeAString());
			ui_txw_manual_dai_b.setText(paramManual.getDAI().getTimeBString());

			ParamTimer paramTimer = device.getParamTimer();
			ui_txw_timer_max_volts.setText(paramTimer.getMaxVoltsAsString());
			ui_txw_timer_lim.setText(paramTimer.getLimAsString());
			ui_swt_timer_lim.setChecked(paramTimer.getLim() > 0);
			ui_txw_timer_time.setText(paramTimer.getTimeAsString());
			ui_txw_timer_pi_a.setText(paramTimer.getPI().getTimeAString());
			ui_txw_timer_pi_b.setText(paramTimer.getPI().getTimeBString());
			ui_txw_timer_dai_a.setText(paramTimer.getDAI().getTimeAString());
			ui_txw_timer_dai_b.setText(paramTimer.getDAI().getTimeBString());

			ParamSVT paramSVT = device.getParamSVT();
			ui_txw_svt_max_volts.setText(paramSVT.getFinalVoltsAsString());
			ui_txw_svt_lim.setText(paramSVT.getLimAsString());
			ui_swt_svt_lim.setChecked(paramSVT.getLim() > 0);
			ui_txw_svt_step_time.setText(paramSVT.getStepTimeAsString());
			ui_txw_svt_step_volts.setText(paramSVT.getStepVoltsAsString());

			ParamRamp paramRamp = device.getParamRamp();
			ui_txw_ramp_max_volts.setText(paramRamp.getFinalVoltsAsString());
			ui_txw_ramp_lim.setText(paramRamp.getLimAsString());
			ui_swt_ramp_lim.setChecked(paramRamp.getLim() > 0);
			ui_txw_ramp_time.setText(paramRamp.getTimeAsString());

			testSetupDialog.show();
		}
	}

	/**
	 * A null measure clears the realtime labels and hides both verdicts. Pass uses INVISIBLE,
	 * which keeps its space; fail uses GONE.
	 */
	private void updateUiRealTime(Measure measure) {

		// Limpa todos os campos
		if (measure == null) {
			ui_main_screen.ui_lb_realtime_test_number.setText("- - -");
			ui_main_screen.ui_lb_realtime_resistance.setText("- - -");
			ui_main_screen.ui_lb_realtime_elapsed.setText("- - -");
			ui_main_screen.ui_lb_realtime_voltage.setText("- - -");
			ui_main_screen.ui_lb_realtime_current.setText("- - -");

			ui_main_screen.ui_lb_pass.setVisibility(View.INVISIBLE);
			ui_main_screen.ui_lb_fail.setVisibility(View.GONE);

			return;
		}


		if (device.getMode() >= 0) {

			// Status flag 9 replaces the resistance with the wait text and blanks the current.
			// Flag 10 shows the overrange text together with the current. Otherwise all four
			// readings come from the measure.
			if (device.getStatus(9)) {
				ui_main_screen.ui_lb_realtime_resistance.setText(this.fragmentActivity.getString(R.string.wait));
				ui_main_screen.ui_lb_realtime_elapsed.setText(measure.getElapsedAsString());
				ui_main_screen.ui_lb_realtime_voltage.setText(measure.getVoltsAsString());
				ui_main_screen.ui_lb_realtime_current.setText("- - -");
			} else if (device.getStatus(10)) {
				ui_main_screen.ui_lb_realtime_resistance.setText(this.fragmentActivity.getString(R.string.overrange));
				ui_main_screen.ui_lb_realtime_elapsed.setText(measure.getElapsedAsString());
				ui_main_screen.ui_lb_realtime_voltage.setText(measure.getVoltsAsString());
				ui_main_screen.ui_lb_realtime_current.setText(measure.getAmpsAsString());
			} else {
				ui_main_screen.ui_lb_realtime_resistance.setText(measure.getOhmsAsString());
				ui_main_screen.ui_lb_realtime_elapsed.setText(measure.getElapsedAsString());
				ui_main_screen.ui_lb_realtime_voltage.setText(measure.getVoltsAsString());
				ui_main_screen.ui_lb_realtime_current.setText(measure.getAmpsAsString());
			}

			// Pass or fail is shown only when the limit is positive and neither flag is set. The
			// reading fails when it is below the limit: with limit 1e9, 5e8 shows fail, while 2e9,
			// or exactly 1e9, shows pass.
			double limit = device.getLimitResistance();

			if (limit > 0 &&
					!(device.getStatus(9))
					&& !(device.getStatus(10))) {
				if (limit > measure.getOhms()) {
					ui_main_screen.ui_lb_pass.setVisibility(View.INVISIBLE);
					ui_main_screen.ui_lb_fail.setVisibility(View.VISIBLE);
				} else {
					ui_main_screen.ui_lb_pass.setVisibility(View.VISIBLE);
					ui_main_screen.ui_lb_fail.setVisibility(View.GONE);
				}
			} else {
				ui_main_screen.ui_lb_pass.setVisibility(View.INVISIBLE);
				ui_main_screen.ui_lb_fail.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Measure objects feed the resistance, current and voltage charts and the table.
	 * DielectricDischarge objects feed the IDD chart. Anything else, including null, resets every
	 * chart and the table.
	 */
	private void updateChartsAndTable(Object someObject) {

		if (someObject instanceof Measure) {

			int ELAPSED = 5;

			Measure measure = (Measure) someObject;

			// Only samples at whole multiples of 5 s, from 10 s on, are plotted and tabled.
			// Elapsed values 5 and 12 are skipped; 10, 15 and 20 are kept.
			if ((measure.getElapsed() < 2 * ELAPSED) || measure.getElapsed() % ELAPSED != 0) {
				return;
			}

			// Overrange readings plot as positive infinity instead of the numeric resistance.
			ui_ohm_chart.getChart().addOrUpdate(
					measure.getElapsed(), measure.isOverrange()? Double.POSITIVE_INFINITY: measure.getOhms());
			ui_amp_chart.getChart().addOrUpdate(
					measure.getElapsed(),
					measure.getAmps());
			ui_volt_chart.getChart().addOrUpdate(
					measure.getElapsed(),
					measure.getVolts());

			ui_table.update(measure);

		} else if (someObject instanceof DielectricDischarge) {

			DielectricDischarge iDD = (DielectricDischarge) someObject;
			ui_idd_chart.getChart().addOrUpdate(iDD.getElapsed(), iDD.getAmps());

		} else {
			ui_ohm_chart.reset();
			ui_amp_chart.reset();
			ui_volt_chart.reset();
			ui_idd_chart.reset();
			ui_table.reset();
		}
	}

	/**
	 * Both pickers open at the phone's current date and time, not the device's. The listeners then
	 * merge the choice into Device's date. The time picker uses 24-hour mode when the device time
	 * format is 4.
	 */
	private void uiDialogPickTime() {
		Calendar mcurrentTime = new GregorianCalendar();
		int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		int minute = mcurrentTime.get(Calendar.MINUTE);

		boolean is24hour = device.getTimeFormat() == 4;

		TimePickerDialog timePickerDialog = new TimePickerDialog(this.fragmentActivity, timeListener, hour, minute, is24hour);
		timePickerDialog.show();
	}

	private void uiDialogPickDate() {
		Calendar mCalendar = new GregorianCalendar();
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this.fragmentActivity, dateListener, year, month, day);
		datePickerDialog.show();
	}

	/**
	 * Forwards to Main only when the message, the color or the busy flag differs from the last
	 * forwarded call, so repeated notifications with the same status cause one update. Color is a
	 * drawable resource id.
	 */
	private void userMessage(String message, int color, boolean isBusy) {

		if (!BOX_MESSAGE.equals(message) || BOX_COLOR != color || BOX_BUSY != isBusy) {
			BOX_MESSAGE = message;
			BOX_COLOR = color;
			BOX_BUSY = isBusy;

			((Main) this.fragmentActivity).message(message, color, isBusy);
		}
	}

	/**
	 * Typed view lookups on a dialog; the generic findViewById result is assigned to the declared
	 * view type.
	 */
	private LinearLayout getLL(int id, Dialog view) {
		return view.findViewById(id);
	}

	private ListView getLV(int id, Dialog view) {
		return view.findViewById(id);
	}

	private TextView getTV(int id, Dialog view) {
		return view.findViewById(id);
	}

	private ImageButton getIBTN(int id, Dialog view) {
		return view.findViewById(id);
	}

	private Button getBTN(int id, Dialog view) {
		return view.findViewById(id);
	}

	/**
	 * Binds the spinner in the given dialog to a fresh adapter over the string array resource,
	 * with the app's own dropdown row layout. Callers set the selection afterwards, because the
	 * new adapter replaces the old one.
	 */
	private Spinner getSpinner(int idCombo, int idArray, Dialog view) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this.fragmentActivity,
				idArray, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		Spinner spn = (Spinner) view.findViewById(idCombo);
		spn.setAdapter(adapter);

		return spn;
	}

	/**
	 * Keeps the date of Device's stored time, replaces hour and minute, zeroes the seconds, and
	 * shows the result in the general setup dialog. Picking 14:30 on a stored 2 Jan 09:05:40 gives
	 * 2 Jan 14:30:00.
	 */
	private final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (ui_dlg_general_setup != null) {
				TextView txw_time = getTV(R.id.device_time, ui_dlg_general_setup);
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTime(device.getDate());
				mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mCalendar.set(Calendar.MINUTE, minute);
				mCalendar.set(Calendar.SECOND, 0);
				device.setDate(mCalendar.getTime());
				txw_time.setText(FormatData.time(device.getTimeFormat(), device.getDate()));
			}
		}
	};

	/**
	 * Builds the new device date from the picked year, month and day, and refreshes only the date
	 * label.
	 */
	private final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (ui_dlg_general_setup != null) {
				TextView txw_date = getTV(R.id.device_date, ui_dlg_general_setup);
				TextView txw_time = getTV(R.id.device_time, ui_dlg_general_setup);
				// Hour and minute are taken from the device's stored date, which the time label
				// shows, so picking a date keeps the time shown.
				Calendar current = Calendar.getInstance();
				current.setTime(device.getDate());
				int hour = current.get(Calendar.HOUR_OF_DAY);
				int minute = current.get(Calendar.MINUTE);

				Calendar mCalendar = Calendar.getInstance();
				// set with five fields leaves seconds and milliseconds as getInstance() filled
				// them from the current clock, unlike onTimeSet, which zeroes the seconds.
				mCalendar.set(year, month, day, hour, minute);
				device.setDate(mCalendar.getTime());
				txw_date.setText(FormatData.date(device.getDateFormat(), device.getDate()));
			}
		}
	};

	/**
	 * Installs the pager and tab strip and caches the fragments from the adapter. If the layout
	 * has no pager, it returns before caching anything, and the fragment fields stay null.
	 */
	@Override
	public void createSwipe() {
		pagerAdapter = new PagerAdapter(
				this.fragmentActivity.getSupportFragmentManager(),
				this.fragmentActivity.getBaseContext());
		VIEW_PAGER = (ViewPager) this.fragmentActivity.findViewById(R.id.pager);
		if (VIEW_PAGER == null) {
			return;
		}
		VIEW_PAGER.setAdapter(pagerAdapter);
		// An offscreen limit equal to the page count keeps every page alive, so the cached
		// fragment references stay usable while other pages are shown.
		VIEW_PAGER.setOffscreenPageLimit(pagerAdapter.getCount());

		ui_main_screen = pagerAdapter.getMainFragment();
		ui_ohm_chart   = pagerAdapter.getOhmFragment();
		ui_volt_chart  = pagerAdapter.getVoltFragment();
		ui_amp_chart   = pagerAdapter.getAmpFragment();
		ui_idd_chart   = pagerAdapter.getIddFragment();
		ui_table       = pagerAdapter.tableFragment();

		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) this.fragmentActivity.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
		mSlidingTabLayout.setBackground(AppCompatResources.getDrawable(this.fragmentActivity, R.drawable.chamfer_black_top));
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getDividerColor(int position) {
				return Color.WHITE;
			}
			@Override
			public int getIndicatorColor(int position) {
				return Color.GRAY;
			}
		});
		// The adapter receives both the pager and the tab strip after they have been linked.
		mSlidingTabLayout.setViewPager(VIEW_PAGER);
		pagerAdapter.setViewPagerRef(VIEW_PAGER);
		pagerAdapter.setSlidingTabLayoutRef(mSlidingTabLayout);
	}

	/**
	 * Inflates the control bar into viewRef with every control disabled; the state cases in
	 * update() enable them later. Start first goes through dlgs.startTest, which receives the
	 * callback that sends the start command and swaps Start for Stop.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void createControlButtons(LinearLayout viewRef) {

		@SuppressLint("InflateParams")
		View controlButtons = View.inflate(this.fragmentActivity, R.layout.md15kvr_control_buttons, null);
		controlButtons.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// viewRef is cleared first, so a repeated call replaces the bar instead of adding a second
		// one.
		viewRef.removeAllViews();
		viewRef.addView(controlButtons); // Creates Control Buttons

		ui_btn_start = (Button) controlButtons.findViewById(R.id.bt_start);
		ui_btn_stop = (Button) controlButtons.findViewById(R.id.bt_stop);
		ui_ibtn_printer = (ImageButton) controlButtons.findViewById(R.id.bt_printer);
		ui_ibtn_filter = (ImageButton) controlButtons.findViewById(R.id.bt_filter);
		ui_btn_voltage = (Button) controlButtons.findViewById(R.id.bt_voltage);
		ui_ibtn_test_setup = (ImageButton) controlButtons.findViewById(R.id.bt_setup);

		ui_btn_start.setEnabled(false);
		ui_ibtn_printer.setEnabled(false);
		ui_ibtn_filter.setEnabled(false);
		ui_ibtn_test_setup.setEnabled(false);
		ui_btn_voltage.setEnabled(false);

		View.OnClickListener callback = v -> {
			device.writeStart();

			ui_btn_start.setVisibility(View.GONE);
			ui_btn_stop.setVisibility(View.VISIBLE);
		};

		ui_btn_start.setOnClickListener(v -> dlgs.startTest(callback));

		// Stop only sends the command. Start comes back when a later state notification, such as
		// TEST_CANCELLED or TEST_FINISHED, makes it visible again.
		ui_btn_stop.setOnClickListener(v -> {
			device.writeStop();
		});

		// Opens the voltage picker with the device's current maximum as its upper bound. The
		// choice returns through dialogsResponse under DLG_CONF_VOLTS.
		ui_btn_voltage.setOnClickListener(v -> {
			dlgs.pickNumber(DLG_CONF_VOLTS, device.getConfVolts(), "V", device.VOLTS_MIN, device.getActualMaxVolts(), device.VOLTS_STEP);
		});

		// Printer and filter disable themselves on tap, which blocks repeated taps until a state
		// notification re-enables them.
		ui_ibtn_printer.setOnClickListener(v -> {
			ui_ibtn_printer.setEnabled(false);
			device.writePrinter();
		});

		ui_ibtn_filter.setOnClickListener(v -> {
			ui_ibtn_filter.setEnabled(false);
			device.writeFilter();
		});

		ui_ibtn_test_setup.setOnClickListener(v -> uiDialogTestSetup());
	}

	/**
	 * Binds the shared toolbar and hides its details and export buttons; export is reached through
	 * the file manager instead. Picture, GPS and voice check their permission flags on Main.
	 * Without permission they request it with codes 201, 202 and 200, and permissionCallback maps
	 * those codes back to the same actions.
	 */
	@Override
	public void setToolBarId(int id) {
		LinearLayout toolBar = this.fragmentActivity.findViewById(id);

		// Remove botões de Detalhes e Export da ToolBar
		toolBar.findViewById(R.id.bt_details).setVisibility(View.GONE);
		toolBar.findViewById(R.id.bt_export).setVisibility(View.GONE);

		ui_ibtn_save = toolBar.findViewById(R.id.bt_save);
		ui_ibtn_map = toolBar.findViewById(R.id.btn_map);
		ui_ibtn_file_manager = toolBar.findViewById(R.id.bt_manager);
		ui_ibtn_picture = toolBar.findViewById(R.id.bt_picture);
		ui_ibtn_gps = toolBar.findViewById(R.id.bt_gps);

		ui_ibtn_voice = toolBar.findViewById(R.id.bt_record);

		ui_ibtn_save.setEnabled(false);
		// Saves the device's current test, then reads it back through the database into
		// openedTestData, so GPS, picture, audio and map work on the stored record. Save is
		// disabled again until another test finishes with measures.
		ui_ibtn_save.setOnClickListener(v -> {
			database.save(device.getTestData());
			openedTestData = database.getTestData(device.getTestData());

			ui_ibtn_save.setEnabled(false);
			ui_ibtn_voice.setEnabled(true);
			ui_ibtn_picture.setEnabled(true);
			ui_ibtn_gps.setEnabled(true);
			ui_ibtn_map.setEnabled(true);
		});
		ui_ibtn_map.setEnabled(false);
		ui_ibtn_map.setOnClickListener(v -> map());
		ui_ibtn_file_manager.setOnClickListener(v -> {
			// The manager opens only when the database returns a non-null list for this device.
			if (database.getSavedFilesList(device) != null) {
				uiDialogFileManager();
			}
		});
		ui_ibtn_picture.setEnabled(false);
		ui_ibtn_picture.findViewById(R.id.bt_picture).setOnClickListener(v -> {
			if (Main.permissionToPictureAccepted) {
				takePicture();
			} else {
				((Main) this.fragmentActivity).requestPermission(201);
			}
		});
		ui_ibtn_gps.setEnabled(false);
		ui_ibtn_gps.setOnClickListener(v -> {
			if (Main.permissionToGPSAccepted) {
				getGPS();
			} else {
				((Main) this.fragmentActivity).requestPermission(202);
			}
		});
		ui_ibtn_voice.setEnabled(false);
		ui_ibtn_voice.setOnClickListener(v -> {
			if (Main.permissionToRecordAccepted) {
				recordAudio();
			} else {
				((Main) this.fragmentActivity).requestPermission(200);
			}
		});
	}

	/**
	 * Reacts to communication state codes. Code 2 starts a full device sync and disables the test
	 * controls and Options. Codes 0 and 5 tell Device it is disconnected and also disable save.
	 * Code 4 only forwards a not-responding state to Device. Other codes are ignored.
	 */
	@Override
	public void stateChanged(int state) {
		switch (state) {
			case 2:
				this.device.syncDevice();

				ui_btn_start.setVisibility(View.VISIBLE);
				ui_btn_stop.setVisibility(View.GONE);
				ui_btn_start.setEnabled(false);
				ui_ibtn_printer.setEnabled(false);
				ui_ibtn_filter.setEnabled(false);
				ui_ibtn_test_setup.setEnabled(false);
				ui_btn_voltage.setEnabled(false);

				ui_menu_item_options.setEnabled(false);
				break;
			case 0:
			case 5:
				this.device.stateDisconnected();
				ui_btn_start.setVisibility(View.VISIBLE);
				ui_btn_stop.setVisibility(View.GONE);
				ui_btn_start.setEnabled(false);
				ui_ibtn_printer.setEnabled(false);
				ui_ibtn_filter.setEnabled(false);
				ui_ibtn_test_setup.setEnabled(false);
				ui_btn_voltage.setEnabled(false);
				ui_ibtn_save.setEnabled(false);
				ui_menu_item_options.setEnabled(false);
				break;
			case 4:
				this.device.stateNotResponding();
				break;
		}
	}

	/**
	 * Passes each reply and its transaction id to Device. Any exception is logged and swallowed,
	 * so it does not propagate to the caller.
	 */
	@Override
	public void processResponse(int transId, String data) {
		try {
			this.device.messageReceived(transId, data);
		} catch (Exception e) {
			this.log.error("processResponse", e);
		}
	}

	@Override
	public void sendMessage(Message message) {
		((Main) this.fragmentActivity).addMessage(message);
	}

	@Override
	public Message statusMessage() {
		return this.device.getStatusMessage();
	}

	/**
	 * Requests a basic sync from Device. Separately, update() opens the general setup dialog
	 * whenever Device reports DEVICE_BASIC.
	 */
	@Override
	public void readGeneralConfig() {
		this.device.syncDeviceBasic();
	}

	@Override
	public void setAutoConn(boolean autoConn) {
		device.setAutoConn(autoConn);
	}

	@Override
	public void setDateTimeFormat(int dateFormat, int timeFormat) {
		device.setDateFormat(dateFormat);
		device.setTimeFormat(timeFormat);
	}

	/**
	 * Keeps the first items found; menus passed in later do not replace them.
	 */
	@Override
	public void setMenuItemOptions(Menu menu, int id) {
		if (ui_menu_item_options == null) {
			ui_menu_item_options = menu.findItem(id);
		}

		if (ui_menu_item_about == null) {
			ui_menu_item_about = menu.findItem(R.id.menu_about);
		}
	}

	@Override
	public boolean getAutoConn() {
		return device.getAutoConn();
	}

	/**
	 * Stops the GPS request, releases the picture helper and cancels the export timer, each only
	 * if it exists.
	 */
	@Override
	public void onClose() {
		if (this.mGPS != null) {
			this.mGPS.cancel();
		}
		if (this.picture != null) {
			this.picture.close();
		}
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	/**
	 * Handles report messages on the looper it was given, which is the main looper in the
	 * constructor. It reaches the controller through a weak reference, so the handler alone does
	 * not keep it alive. Progress text goes to the progress dialog. Finished and error both hide
	 * the progress and reload the opened record, which clears the views when none is open.
	 */
	public static class mHandler extends Handler {

		static final int REPORT_UPDATE = 0, REPORT_FINISHED = 1, REPORT_ERROR = 2;
		private final WeakReference<Controller> mClass;

		public mHandler(Looper looper, Controller thisRef) {
			super(looper);
			this.mClass = new WeakReference<>(thisRef);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			Controller context = this.mClass.get();
			switch (msg.what) {
				case REPORT_UPDATE:
					context.dlgs.updateProgressBar((String) msg.obj);
					break;
				case REPORT_FINISHED:
				case REPORT_ERROR:
					context.dlgs.showProgress(false);
					context.loadTestDataOnScreen(context.openedTestData);
					break;
			}
		}
	}

	/**
	 * Resumes the action that asked for a permission, keyed by the request codes used in
	 * setToolBarId. Unknown codes are ignored.
	 */
	@Override
	public void permissionCallback(int code) {

		switch (code) {

			case 200: // Gravar audio
				recordAudio();
				break;

			case 201: // Tirar foto
				takePicture();
				break;


			case 202: // Localizar GPS
				getGPS();
				break;

			default:
				break;
		}


	}



	/**
	 * Exports the record checked in the file manager list, which need not be openedTestData. It
	 * loads the record, shows progress, builds chart views from its maps and schedules report
	 * generation on the timer thread one second later. Picture and map snapshot files are looked
	 * up by the record's serial and its date in milliseconds. Completion arrives through mHandler.
	 */
	private void export() {

		if (database == null) {
			return;
		}

		int selectedItem = ui_liw_files.getCheckedItemPosition();

		if (selectedItem > -1) {

			TableFilesAdapter adapter = (TableFilesAdapter) ui_liw_files.getAdapter();

			final TestData exportTestData = database.getTestData(adapter.getItem(selectedItem).FILENAME);

			if (exportTestData != null) {
                dlgs.showProgress(true);

                // The timer is created on the first export and reused for later ones.
                if (timer == null)
	                timer = new Timer();

				TimeChartView[] chartImageArray;

				// Four charts are built when the record has dielectric-discharge samples.
				// Otherwise three are built, without the IDD chart.
				if (exportTestData.getDielectricDischarge().size() > 0) {

					chartImageArray = new TimeChartView[] {
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.md_resistance),
									"\u03A9", exportTestData.getOhmMap(), false),
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.md_current),
									"A", exportTestData.getAmpMap(), false),
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.md_voltage),
									"V", exportTestData.getVoltMap(), false),
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.dielectric_discharge).toUpperCase(),
									"A", exportTestData.getIDDMap(), false),
					};

				} else {

					chartImageArray = new TimeChartView[] {
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.md_resistance),
									"\u03A9", exportTestData.getOhmMap(), false),
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.md_current),
									"A", exportTestData.getAmpMap(), false),
							new TimeChartView(this.fragmentActivity.getApplicationContext(),
									this.fragmentActivity.getApplicationContext().getString(R.string.md_voltage),
									"V", exportTestData.getVoltMap(), false),
					};

				}

				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						report.generate(
								exportTestData,
								device,
								database.getPictureFile(
										exportTestData.getDeviceInfo().getSerial(),
										exportTestData.getDate().getTime()
								),
								database.getMapSnapshotFile(
										exportTestData.getDeviceInfo().getSerial(),
										exportTestData.getDate().getTime()
								),
								chartImageArray
						);
					}
				}, 1000);
			}
		}
	}

	/**
	 * Callback from GPS. State 0 swaps the GPS button to the wait image, and state 2 restores the
	 * normal image. State 1 stores the fix on the open record, persists it with saveOrUpdate and
	 * restores the image.
	 */
	@Override
	public void GpsData(int state, String[] gps) {

		switch (state) {
			case 0: // Procura localização
				mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_wait, false);
				break;

			case 2:
				mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_gps_states, true);
				break;

			case 1: // Localização OK.

				// The array order is longitude, latitude, altitude, accuracy. Each entry goes
				// through Double.parseDouble, which throws NumberFormatException on non-numeric
				// text.
				if (gps != null && openedTestData != null) {
					openedTestData.setGpsLongitude(Double.parseDouble(gps[0]));
					openedTestData.setGpsLatitude(Double.parseDouble(gps[1]));
					openedTestData.setGpsAltitude(Double.parseDouble(gps[2]));
					openedTestData.setGpsAcuraccy(Double.parseDouble(gps[3]));
					database.saveOrUpdate(openedTestData);
				}

				mCommonUI.changeButtonImage(ui_ibtn_gps, R.drawable.ic_gps_states, true);
				break;
		}

	}

	/**
	 * Shows the map only for an open record whose accuracy is above zero; accuracy 0 is treated as
	 * no stored fix. The snapshot file is keyed by serial and test date in milliseconds.
	 */
	private void map() {

		if ((openedTestData != null))
			if (openedTestData.getGpsAcuraccy() > 0) {

				MapData mapData = new MapData(
						"" + openedTestData.getTestNumber(),
						openedTestData.getGpsLongitude(),
						openedTestData.getGpsLatitude(),
						openedTestData.getGpsAltitudeAsString(),
						openedTestData.getGpsAccuracyAsString());

				map.showMap(
						database.getMapSnapshotFile(
								openedTestData.getDeviceInfo().getSerial(),
								openedTestData.getDate().getTime()
						),
						mapData
				);

			}
	}

	/**
	 * Accuracy 0 means no stored fix, so a new reading is requested. Otherwise the stored values
	 * go to a replace confirmation, in the same order GpsData parses them.
	 */
	private void getGPS() {

		if (openedTestData == null) {
			return;
		}

		if (openedTestData.getGpsAcuraccy() == 0) {
			mGPS.getDataGPS();
		} else {

			String[] gpsPoints = new String[]{
					openedTestData.getGpsLongitudeAsString(),
					openedTestData.getGpsLatitudeAsString(),
					openedTestData.getGpsAltitudeAsString(),
					openedTestData.getGpsAccuracyAsString()
			};
			mGPS.dialogConfirmReplace(gpsPoints);
		}

	}



	/**
	 * Points the recorder at an audio file keyed by the open record's serial and date in
	 * milliseconds. It then opens the recorder dialog with the test number as text.
	 */
	private void recordAudio() {
		if (openedTestData != null) {
			File file = database.getAudioFile(
					openedTestData.getDeviceInfo().getSerial(),
					openedTestData.getDate().getTime()
			);

			audio.setFile(file);
			audio.showDialog("" + openedTestData.getTestNumber());
		}
	}

	/**
	 * Posted with runOnUiThread, so the button image changes on the UI thread whichever thread
	 * calls. Status 0 shows the wait image and 1 restores the picture image; other values do
	 * nothing.
	 */
	@Override
	public void pictureStatus(int picStatus) {
		this.fragmentActivity.runOnUiThread(() -> {
            switch (picStatus) {
                case 0:
	                mCommonUI.changeButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
                    break;
                case 1:
	                mCommonUI.changeButtonImage( R.id.bt_picture, R.drawable.ic_picture_states, true);
                    break;
            }
        });
	}

	/**
	 * Opens the picture dialog with a target file keyed like the audio and map files, by serial
	 * and test date.
	 */
	private void takePicture() {
		if (openedTestData != null) {
			File snapshot = database.getPictureFile(
					openedTestData.getDeviceInfo().getSerial(),
					openedTestData.getDate().getTime()
			);
			picture.showDialog(snapshot);
		}
	}

	@Override
	public void addMessage(Message frame) {
		((Main) this.fragmentActivity).addMessage(frame);
	}

	/**
	 * Only the voltage tag is handled. An Integer result that differs from the configured voltage
	 * is stored and written, so picking the same value sends nothing.
	 */
	@Override
	public void dialogsResponse(int tag, Object data) {
		switch (tag) {
			case DLG_CONF_VOLTS:
				if (data instanceof Integer) {
					int conf_volts = (Integer) data;
					if (conf_volts != device.getConfVolts()) {
						device.setConfVolts(conf_volts);
						device.writeConfVolts();
					}
				}
				break;
		}
	}

	/**
	 * Observer entry point for Device: the Changed key selects the UI work. Notifications from
	 * other observables, or without a Changed key, are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Device) {
			if (data instanceof Device.Changed) {
				Device.Changed key = (Device.Changed) data;

				log.info(key.name());

				switch (key) {
					// Resets the status to ready and opens the general setup dialog with the
					// values just read.
					case DEVICE_BASIC:
						userMessage(this.fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green,
								false);
						uiDialogGeneralSetup();
						break;
					// FREE_MEMORY, VOLTAGE and SETUP fall through in that order. A memory update
					// therefore also refreshes the voltage label and the SETUP items, and VOLTAGE
					// also runs the SETUP work.
					case FREE_MEMORY:
						if ((ui_dlg_general_setup != null) && (ui_dlg_general_setup.findViewById(R.id.device_memory) != null)) {
							TextView txw_memo = getTV(R.id.device_memory, ui_dlg_general_setup);
							txw_memo.setText(device.getFreeMemory());
						}
					case VOLTAGE:
						ui_main_screen.ui_lb_voltage.setText(device.getConfVoltsAsString());
					case SETUP:
						// Shows or hides the IDD page according to firmware support, and updates
						// the mode label when the mode is within the string array.
						pagerAdapter.setIDDEnabled(device.fwHasIDD());
						String[] arr_modes = this.fragmentActivity.getResources().getStringArray(R.array.op_modes);
						if (device.getMode() < arr_modes.length) {
							ui_main_screen.ui_lb_mode.setText(arr_modes[device.getMode()]);
						}
						ui_main_screen.ui_lb_result_dd.setVisibility(device.fwHasDD() ? View.VISIBLE : View.GONE);
						break;
					// Each PARAM_ case updates the summary labels only when the device's mode
					// matches that block, so parameters of inactive modes do not overwrite the
					// display. Fields that do not apply show "- - -".
					case PARAM_MANUAL:
						if (device.getMode() == 0) {
							ui_main_screen.ui_lb_voltage.setText(device.getConfVoltsAsString());
							ui_main_screen.ui_lb_max_voltage.setText(device.getParamManual().getMaxVoltsAsString());
							ui_main_screen.ui_lb_timer.setText("- - -");
							ui_main_screen.ui_lb_lim.setText(device.getParamManual().getLim() > 0 ?
									device.getParamManual().getLimAsString() :
									"- - -");
							ui_main_screen.ui_lb_svt.setText("- - -");
						}
						break;
					case PARAM_TIMER:
						if (device.getMode() == 1) {
							ui_main_screen.ui_lb_voltage.setText(device.getConfVoltsAsString());
							ui_main_screen.ui_lb_max_voltage.setText(device.getParamTimer().getMaxVoltsAsString());
							ui_main_screen.ui_lb_timer.setText(device.getParamTimer().getTimeAsString());
							ui_main_screen.ui_lb_lim.setText(device.getParamTimer().getLim() > 0 ?
									device.getParamTimer().getLimAsString() :
									"- - -");
							ui_main_screen.ui_lb_svt.setText("- - -");
						}
						break;
					case PARAM_SVT:
						if (device.getMode() == 2) {
							ui_main_screen.ui_lb_voltage.setText("- - -");
							ui_main_screen.ui_lb_max_voltage.setText(device.getParamSVT().getFinalVoltsAsString());
							ui_main_screen.ui_lb_timer.setText("- - -");
							ui_main_screen.ui_lb_lim.setText(device.getParamSVT().getLim() > 0 ?
									device.getParamSVT().getLimAsString() :
									"- - -");
							ui_main_screen.ui_lb_svt.setText(
									device.getParamSVT().getStepVoltsAsString() +
									" @ " + device.getParamSVT().getStepTimeAsString());
						}
						break;
					case PARAM_RAMP:
						if (device.getMode() == 3) {
							ui_main_screen.ui_lb_voltage.setText("- - -");
							ui_main_screen.ui_lb_max_voltage.setText(device.getParamRamp().getFinalVoltsAsString());
							ui_main_screen.ui_lb_timer.setText(device.getParamRamp().getTimeAsString());
							ui_main_screen.ui_lb_lim.setText(device.getParamRamp().getLim() > 0 ?
									device.getParamRamp().getLimAsString() :
									"- - -");
							ui_main_screen.ui_lb_svt.setText("- - -");
						}
						break;
					case BATTERY_LEVEL:
						mCommonUI.batteryIcon(R.id.ic_battery, device.getBatteryLevel()); // Adjust battery status icon
						break;
					// Printer and filter icons switch between on and off drawables. A null
					// drawable leaves the old icon in place.
					case PRINTER:
						// Adjust printer status icon
						Drawable printer = ResourcesCompat.getDrawable(
								this.fragmentActivity.getResources(),
								device.getPrinterEnabled() ? R.drawable.ic_printer_on_states : R.drawable.ic_printer_off_states,
								null);

						if (printer != null) {
							ui_ibtn_printer.setImageDrawable(printer);
						}

						break;
					case FILTER:
						// Adjust filter status icon
						Drawable filter = ResourcesCompat.getDrawable(
								this.fragmentActivity.getResources(),
								device.getFilterEnabled() ? R.drawable.ic_filter_on_states : R.drawable.ic_filter_off_states,
								null);

						if (filter != null) {
							ui_ibtn_filter.setImageDrawable(filter);
						}

						break;
					// A new test number starts a fresh display. Realtime labels and charts are
					// cleared, result labels are blanked, and the table header is rebuilt from the
					// device's current test and its configured DAI and PI times.
					case TEST_NUMBER:
						updateUiRealTime(null);
						updateChartsAndTable(null);

						ui_main_screen.ui_lb_result_capacitance.setText("- - - ");
						ui_main_screen.ui_lb_result_dd.setText("- - - ");
						ui_main_screen.ui_lb_result_dai.setText("- - - ");
						ui_main_screen.ui_lb_result_pi.setText("- - - ");
						ui_main_screen.ui_lb_result_svt.setText("- - - ");

						ui_main_screen.ui_lb_realtime_test_number.setText("" + device.getTestData().getTestNumber());

						ui_table.getHeader().setTestNumber(device.getTestData().getTestNumber());

						String[] test_modes = this.fragmentActivity.getResources().getStringArray(R.array.op_modes);

						if (device.getMode() < test_modes.length) {
							ui_table.getHeader().setMode(test_modes[device.getMode()]);
						}

						ui_table.getHeader().setDate(device.getTestData().getDateAsString(device.getDateTimeFormatPattern()));

						ui_table.getHeader().setDDEnabled(device.fwHasDD());
						ui_table.getHeader().setDaiPiEnabled(device.getMode() == 0
																|| device.getMode() == 1);
						ui_table.getHeader().setSVTEnabled(device.getMode() == 2);
						if (device.getConfDAI() != null) {
							ui_table.getHeader().setTitleDAI(device.getConfDAI().getTimeA() + "/" + device.getConfDAI().getTimeB());
						}
						if (device.getConfPI() != null) {
							ui_table.getHeader().setTitlePI(device.getConfPI().getTimeA() + "/" + device.getConfPI().getTimeB());
						}
						break;
					// Each live measure updates the realtime labels and, when its elapsed time
					// qualifies, the charts and table.
					case RT_MEASURE:
						Measure measure = device.getRtMeasurement();
						updateUiRealTime(measure);
						updateChartsAndTable(measure);
						break;
					// The IDD result is shown in the finished-test dialog as "IDD= " plus its
					// current, and added to the IDD chart.
					case RT_IDD:
						DielectricDischarge iDD = device.getRtIDD();
						dlgs.finishedTest(true, "IDD= " + iDD.getAmpsAsString());
						updateChartsAndTable(iDD);
						break;
					// Disables the test controls and Options, and shows a busy wait status.
					case BUSY:
						userMessage(
								this.fragmentActivity.getString(R.string.wait),
								R.drawable.chamfer_small_yellow,
								true);

						ui_btn_start.setEnabled(false);
						ui_ibtn_test_setup.setEnabled(false);
						ui_ibtn_printer.setEnabled(false);
						ui_ibtn_filter.setEnabled(false);
						ui_btn_voltage.setEnabled(false);

						ui_menu_item_options.setEnabled(false);
						break;
					// Shows a busy status naming the model reported by the device info.
					case NOT_RESPONDING:
						userMessage(this.fragmentActivity.getString(R.string.not_responding,
								device.info().getModel()),
								R.drawable.chamfer_small_yellow, true);
						break;
					// Idle-like states restore Start and re-enable the controls unless auto-pilot
					// is on; the voltage button also needs mode 0 or 1. Options and the file
					// manager are always re-enabled. The branch below adds the message for the
					// specific state.
					case AUTO_PILOT:
					case STANDY_BY:
					case TEST_CANCELLED:
					case TEST_FINISHED:
					case WAITING_CAP:
					case WAITING_DD:
						ui_btn_start.setVisibility(View.VISIBLE);
						ui_btn_start.setEnabled(!device.isAutoPilot());
						ui_btn_stop.setVisibility(View.GONE);
						ui_ibtn_printer.setEnabled(!device.isAutoPilot());
						ui_ibtn_filter.setEnabled(!device.isAutoPilot());
						ui_ibtn_test_setup.setEnabled(!device.isAutoPilot());
						ui_btn_voltage.setEnabled(
								(device.getMode() == 0
								|| device.getMode() == 1)
								&& !device.isAutoPilot());

						ui_menu_item_options.setEnabled(true);
						ui_ibtn_file_manager.setEnabled(true);
						userMessage(
								this.fragmentActivity.getString(R.string.ready),
								R.drawable.chamfer_small_green,
								false);

						// Cancelled, capacitance, DD and finished each show their own text in the
						// finished-test dialog. STANDY_BY shows none.
						if (key == Device.Changed.TEST_CANCELLED) {
							dlgs.finishedTest(false,
												"",
													this.fragmentActivity.getString(R.string.test_canceled));
						} else if (key == Device.Changed.WAITING_CAP) {
							dlgs.finishedTest(
								true, "",
								this.fragmentActivity.getString(R.string.md_calculating_capacitance));
						} else if (key == Device.Changed.WAITING_DD) {
							dlgs.finishedTest(
								true, "",
									this.fragmentActivity.getString(R.string.calculating_dd));
						} else if (key == Device.Changed.TEST_FINISHED) {
							dlgs.finishedTest(
									false, "",
									this.fragmentActivity.getString(R.string.md_test_finished));
							// Save is offered only when the finished test holds at least one
							// measure.
							if ((device.getTestData() != null) && (device.getTestData().getMeasure().size() > 0)) {
								ui_ibtn_save.setEnabled(true);
							}
						} else if (key == Device.Changed.AUTO_PILOT && device.isAutoPilot()) {
							// AUTO_PILOT opens the auto-pilot dialog only when auto-pilot is
							// switched on.
							dlgs.autoPilot();
						}

						ui_menu_item_about.setEnabled(true);
						break;
					// A running test disables every record and file tool and clears
					// openedTestData, so the GPS, picture, audio and map actions return early
					// during the test. Printer, filter and voltage stay usable unless auto-pilot
					// is on.
					case TEST_RUNNING:
						ui_ibtn_save.setEnabled(false);
						ui_ibtn_file_manager.setEnabled(false);
						ui_ibtn_voice.setEnabled(false);
						ui_ibtn_picture.setEnabled(false);
						ui_ibtn_gps.setEnabled(false);
						ui_ibtn_map.setEnabled(false);
						ui_btn_start.setVisibility(View.GONE);
						ui_btn_stop.setVisibility(View.VISIBLE);
						ui_ibtn_test_setup.setEnabled(false);
						ui_ibtn_printer.setEnabled(!device.isAutoPilot());
						ui_ibtn_filter.setEnabled(!device.isAutoPilot());
						ui_btn_voltage.setEnabled(
								(device.getMode() == 0
								|| device.getMode() == 1)
								&& !device.isAutoPilot());
						ui_menu_item_options.setEnabled(false);
						ui_menu_item_about.setEnabled(false);
						openedTestData = null;
						userMessage(this.fragmentActivity.getString(R.string.md_test_running),
								R.drawable.chamfer_small_red,
								true);
						break;
					// Swaps to Stop and shows the start warning. Printer and filter stay disabled
					// until TEST_RUNNING re-enables them.
					case TEST_STARTING:
						ui_btn_start.setVisibility(View.GONE);
						ui_btn_stop.setVisibility(View.VISIBLE);
						ui_ibtn_test_setup.setEnabled(false);
						ui_ibtn_printer.setEnabled(false);
						ui_ibtn_filter.setEnabled(false);
						ui_btn_voltage.setEnabled(
								(device.getMode() == 0
								|| device.getMode() == 1)
								&& !device.isAutoPilot());
						ui_menu_item_options.setEnabled(false);
						userMessage(this.fragmentActivity.getString(R.string.md_warning_test_start),
								R.drawable.chamfer_small_yellow,
								true);
						break;

					// Each result-ready case copies one computed value from the device's test data
					// to both the main screen and the table header.
					case SVT_READY:
						ui_main_screen.ui_lb_result_svt.setText(device.getTestData().getSVTString());
						ui_table.getHeader().setSVT(device.getTestData().getSVTString());
						break;
					case DAI_READY:
						ui_main_screen.ui_lb_result_dai.setText(device.getTestData().getDAI().getResultAsString());
						ui_table.getHeader().setDAI(device.getTestData().getDAI().getResultAsString());
						break;
					case PI_READY:
						ui_main_screen.ui_lb_result_pi.setText(device.getTestData().getPI().getResultAsString());
						ui_table.getHeader().setPI(device.getTestData().getPI().getResultAsString());
						break;
					case CAP_READY:
						ui_main_screen.ui_lb_result_capacitance.setText(device.getTestData().getCapacitanceAsString());
						ui_table.getHeader().setCAP(device.getTestData().getCapacitanceAsString());
						break;
					case DD_READY:
						ui_main_screen.ui_lb_result_dd.setText(device.getTestData().getDDString());
						ui_table.getHeader().setDD(device.getTestData().getDDString());
						break;
				}
			}
		}
	}
}
