/*
 * Drives the screens for one earth-resistance meter model: it wires the toolbar, the control
 * buttons and a chain of dialogs for saved files, sites, operators, company data, test objects and
 * per-test audio, and stores all of it through a Database built for the device's model. Control
 * runs both ways: taps call Device write methods or Database edits, while the Device reports back
 * through update(), whose Changed cases refresh the main screen, the results table and the status
 * box. Dialogs hand over to each other by dismissing themselves and opening the next one, and they
 * share selection state in the sel* and indexOfSel* fields, where an empty string or -1 means
 * nothing is picked. createSwipe, createControlButtons, setToolBarId and setMenuItemOptions must
 * run before device callbacks arrive, because update() and stateChanged() use the views they
 * store.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.annotation.SuppressLint;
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
import com.soldarix.modbus.EM4050.Device;
import com.soldarix.modbus.EM4050.Measure;
import com.soldarix.modbus.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * One controller receives location results, camera status, link state and replies, and device
 * model changes through the interfaces it implements. The InflateParams suppression covers
 * createControlButtons, which inflates its layout with a null parent and sets the layout params
 * itself afterwards.
 */
@SuppressLint("InflateParams")
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Picture.PictureInterface, CommInterface, Observer {
	/**
	 * Format for the test date stored with each result. The locale is fixed to US so the digits
	 * and separators do not change with the phone's locale.
	 */
	private final SimpleDateFormat savedDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
	private final FragmentActivity fragmentActivity;
	private final CommonUI mCommonUI;
	private final Database database;
	private final Device device;
	private final GoogleMaps map;
	/**
	 * Progress dialog for PDF export. It is created on the first export and reused afterwards;
	 * showProgressStatus reads its status view, so it must exist before a report runs.
	 */
	private Dialog dlgProgress;
	private final Picture picture;
	private final GPS mGPS;
	/**
	 * Selections shared between dialogs. An empty string means nothing is selected, and most
	 * buttons check for that before they act. selObj and selTest also decide which file
	 * recordAudio targets.
	 */
	private String selOp = "", selSite = "", selFileName = "", selObj = "", selTest = "";
	private final Audio audio;
	/**
	 * selFileIndex is the saved-files row of the currently loaded file, or -1 when no file is
	 * loaded. selSiteIndex is the row last picked in the saved-files or sites tab; both tabs use
	 * this one field, so it is only meaningful inside the tab that set it.
	 */
	private int selFileIndex = -1, selSiteIndex;
	/**
	 * Pages of the swipe pager, taken from PagerAdapter in createSwipe; update() writes to them on
	 * every device change.
	 */
	private MainScreen ui_main_screen;
	private Charts ui_table;
	private ImageButton ui_ibtn_printer, ui_ibtn_rho, ui_ibtn_r;
	private Button ui_btn_start, ui_btn_stop;
	/**
	 * Text views of the equipment dialog. They stay null until createEquipmentDetailsDialog first
	 * builds it, which is why the FREE_MEMORY case checks for null.
	 */
	private TextView ui_general_txw_date, ui_general_txw_free_memory, ui_general_txw_battery;
	/**
	 * Built once and then reused, so later refreshes from update() write into the same views the
	 * user sees.
	 */
	private Dialog ui_dlg_general_setup;
	private final ReportPDF report;
	/**
	 * Cached in setMenuItemOptions and enabled or disabled as the device goes busy or idle.
	 */
	private MenuItem ui_menu_item_options, ui_menu_item_about;
	/**
	 * Row positions in the objects list and in the test-details list; -1 means no row. Deletes use
	 * them as list indices, so they must be reset whenever a row is removed.
	 */
	private int indexOfSelObject = -1, indexOfSelTest = -1;
	/**
	 * Last status shown in the main box; userMessage compares against these three fields to skip
	 * repeated identical updates.
	 */
	private String BOX_MESSAGE = "";
	private int BOX_COLOR = 0;
	private boolean BOX_BUSY = false;

	/**
	 * Builds the helpers, then the Device from a DeviceInfo that carries the model and serial, and
	 * only then the Database, because the Database is keyed by device.info().getModel(). After the
	 * equipment model is set, the data folder, company file and sites file are created so later
	 * dialogs can read them.
	 */
	public Controller(FragmentActivity form, CommonUI ui, String model, String serial) {
		fragmentActivity = form;
		mCommonUI = ui;
		picture = Picture.getInstance();
		picture.initialize(fragmentActivity, this);
		mGPS = new GPS(this, fragmentActivity);
		audio = new Audio(fragmentActivity);
		map = new GoogleMaps(form);
		// The report gets a handler bound to the main looper, so progress text it posts from the
		// export thread is applied to dlgProgress on the UI thread.
		report = new ReportPDF(form, new MessageHandler(Looper.getMainLooper(), this));
		DeviceInfo info = new DeviceInfo(model);
		info.setSerial(serial);
		device = new Device(info, this);
		database = new Database(form, device.info().getModel());
		database.setEquipmentModel(device.info().getModel(), device.info().getSerial());
		database.createFolder();
		database.createCompanyFile();
		database.createSitesFile();
	}

	/**
	 * Forwards a status text, background and busy flag to the Main activity, unless all three
	 * match what was last shown. For example, two BUSY changes in a row both ask for the wait text
	 * with yellow and busy=true; the second call returns at once.
	 */
	private void userMessage(String message, int color, boolean busy) {
		if (BOX_MESSAGE.equals(message) && BOX_COLOR == color && BOX_BUSY == busy)
			return;
		BOX_MESSAGE = message;
		BOX_COLOR = color;
		BOX_BUSY = busy;
		((Main) fragmentActivity).message(message, color, busy);
	}

	/**
	 * Passes a device message straight to the Main activity; sendMessage does the same.
	 */
	@Override
	public void addMessage(Message msg) {
		((Main) fragmentActivity).addMessage(msg);
	}

	/**
	 * Delivers report progress to the controller on the main looper. The controller is held
	 * through a WeakReference, so a pending message does not keep it reachable.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<Controller> mActivity;
		MessageHandler(Looper looper, Controller pa) {
			super(looper);
			mActivity = new WeakReference<>(pa);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			// A cleared reference means the controller is gone; the progress message is then
			// dropped.
			Controller activity = mActivity.get();
			if (activity != null) {
				activity.showProgressStatus((String) msg.obj);
			}
		}
	}

	/**
	 * Sets the status line of the progress dialog. It is called only from MessageHandler, and the
	 * email button creates dlgProgress before the report thread starts.
	 */
	private void showProgressStatus(String name) {
		TextView textView = dlgProgress.findViewById(R.id.status);
		textView.setText(name);
	}

	private void setSelOp(String str) {
		selOp = str;
	}

	private void setSelSite(String str) {
		selSite = str;
	}

	private void setSelObj(String str) {
		selObj = str;
	}

	/**
	 * Enables the map button only when at least one object in the loaded file has a non-empty
	 * first GPS field, which map() needs. With no objects, or when getObjects() returns null, the
	 * button stays disabled.
	 */
	private void checkGpsData() {
		enableButtonImage(R.id.btn_map, false);
		if (database.getObjects() == null)
			return;
		for (String object : database.getObjects()) {
			if (!(database.getGpsData(object)[0].equals(""))) {
				enableButtonImage(R.id.btn_map, true);
				return;
			}
		}
	}

	/**
	 * Options dialog: the auto-connection switch writes straight to the device and to Main, and
	 * the second button reads basic device data and opens the equipment details dialog.
	 */
	private void createOptionsDialog() {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_options);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.options);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_options_states);
		SwitchCompat autoConnection = dialog.findViewById(R.id.switch_connection);
		autoConnection.setChecked(device.getAutoConn());
		// Main is told the value read back from the device, not the raw switch state, so both
		// sides show the same setting.
		autoConnection.setOnCheckedChangeListener((buttonView, isChecked) -> {
			device.setAutoConn(isChecked);
			((Main) fragmentActivity).updateAutoConn(device.getAutoConn());
		});
		Button switchmode = dialog.findViewById(R.id.btn_switch);
		switchmode.setEnabled(true);
		// syncDeviceBasic is requested before the dialog opens; the dialog shows wait placeholders
		// until the DEVICE_BASIC change refills it through update().
		switchmode.setOnClickListener(v -> {
			device.syncDeviceBasic();
			createEquipmentDetailsDialog(true);
			dialog.dismiss();
		});
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(v -> dialog.dismiss());
		View cancel = dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	/**
	 * Shows or refreshes the equipment details. With show=false, as update() calls it on
	 * DEVICE_BASIC, it only rewrites the text views from the device's cached values. With
	 * show=true, memory and date show a wait text while the values the options button just
	 * requested are still pending.
	 */
	private void createEquipmentDetailsDialog(boolean show) {
		// The dialog and its close and refresh buttons are set up once; later calls reuse it.
		if (ui_dlg_general_setup == null) {
			ui_dlg_general_setup = new Dialog(fragmentActivity);
			ui_dlg_general_setup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_general_setup.setContentView(R.layout.dialog_equipment_details);
			if (ui_dlg_general_setup.getWindow() != null)
				ui_dlg_general_setup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView = ui_dlg_general_setup.findViewById(R.id.dlg_title);
			textView.setText(R.string.equipment_details);
			ImageView imageView = ui_dlg_general_setup.findViewById(R.id.dlg_icon);
			imageView.setImageResource(R.drawable.ic_device_generic);
			textView = ui_dlg_general_setup.findViewById(R.id.lbl_model);
			textView.setText(device.info().getModel());
			textView = ui_dlg_general_setup.findViewById(R.id.lbl_serial);
			textView.setText(device.info().getSerial());
			ui_general_txw_date = ui_dlg_general_setup.findViewById(R.id.lbl_date);
			ui_general_txw_battery = ui_dlg_general_setup.findViewById(R.id.lbl_battery);
			ui_general_txw_free_memory = ui_dlg_general_setup.findViewById(R.id.lbl_mem);
			View btn_close = ui_dlg_general_setup.findViewById(R.id.btn_close_dlg);
			btn_close.setOnClickListener(v -> ui_dlg_general_setup.dismiss());
			View btn_refresh = ui_dlg_general_setup.findViewById(R.id.btn_refresh);
			// Refresh sets all three fields to the wait text and asks the device again; the new
			// values arrive through DEVICE_BASIC.
			btn_refresh.setOnClickListener(v -> {
				ui_general_txw_free_memory.setText(R.string.wait);
				ui_general_txw_date.setText(R.string.wait);
				ui_general_txw_battery.setText(R.string.wait);
				device.syncDeviceBasic();
			});
		}
		// The date and erase listeners are attached on every call and replace the previous ones,
		// so they always capture the current state.
		View btn_date = ui_dlg_general_setup.findViewById(R.id.btn_date);
		btn_date.setOnClickListener(v -> {
			ui_general_txw_date.setText(R.string.wait);
			// The device clock is set to the phone's current time, written, and then read back
			// through syncDeviceBasic so the field shows the device's own value.
			device.setDate(new Date());
			device.writeDate();
			device.syncDeviceBasic();
		});
		View btn_erase = ui_dlg_general_setup.findViewById(R.id.btn_erase);
		// Erasing memory asks for confirmation first; only the yes button sends writeEraseMemory,
		// and the free-memory field shows the wait text until the device reports again.
		btn_erase.setOnClickListener(v -> {
			final Dialog dialog = new Dialog(fragmentActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.dialog_yes_no);
			if (dialog.getWindow() != null)
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView = dialog.findViewById(R.id.dlg_title);
			textView.setText(R.string.erase_memory);
			ImageView icon = dialog.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView = dialog.findViewById(R.id.message);
			textView.setText(R.string.erase_memory_confirm);
			View close = dialog.findViewById(R.id.btn_close_dlg);
			close.setOnClickListener(v12 -> dialog.dismiss());
			View no = dialog.findViewById(R.id.btn_no);
			no.setOnClickListener(v1 -> dialog.dismiss());
			Button yes = dialog.findViewById(R.id.btn_yes);
			yes.setOnClickListener(v13 -> {
				ui_general_txw_free_memory.setText(R.string.wait);
				device.writeEraseMemory();
				dialog.dismiss();
			});
			dialog.show();
		});
		// Fills the three fields from the values the device last reported, which may be stale
		// until a sync completes.
		ui_general_txw_free_memory.setText(device.getFreeMemory());
		ui_general_txw_date.setText(String.format("%s %s", device.getDateAsString(), device.getTimeAsString()));
		// The doubled percent sign prints a literal percent, so a battery level of 80 shows as "80
		// %".
		ui_general_txw_battery.setText(String.format("%s %%", device.getBatteryLevel()));
		if (show) {
			ui_general_txw_free_memory.setText(R.string.wait);
			ui_general_txw_date.setText(R.string.wait);
			ui_dlg_general_setup.show();
		}
	}

	/**
	 * Resistivity setup: a spinner of spike distances whose position is written to the device as
	 * its distance index.
	 */
	private void uiDlgModeResistivity() {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_empty);
		dialog.setCanceledOnTouchOutside(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_options_small);
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.soil_resistivity);
		textView = dialog.findViewById(R.id.txw_label);
		textView.setText(R.string.distance);
		String[] strings;
		{
			// Builds 51 entries: position 0 is "Rx" and positions 1 to 50 are "1 m" to "50 m", so
			// a position equals its distance value; picking "7 m" sends setDistance(7).
			final int MAX_SPIKES = 50;
			strings = new String[MAX_SPIKES + 1];
			strings[0] = "Rx";
			for (int i = 0; i < MAX_SPIKES; i++)
				strings[i + 1] = (i + 1) + " m";
		}
		ArrayList<String> userOptions = new ArrayList<>();
		Collections.addAll(userOptions, strings);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_spinner_dropdown_item, userOptions);
		Spinner spinner = dialog.findViewById(R.id.spn_option);
		spinner.setAdapter(adapter);
		spinner.setVisibility(View.VISIBLE);
		// Preselects the row matching the device's current distance, relying on that same
		// position-to-distance mapping.
		spinner.setSelection(device.getDistance());
		Button yes = dialog.findViewById(R.id.bt_yes);
		yes.setText(R.string.save);
		// Both mode 1 and the distance are set on the device object before writeSetup, so a single
		// setup write follows. Choosing "Rx" still sets mode 1, with distance 0.
		yes.setOnClickListener(v -> {
			int index = spinner.getSelectedItemPosition();
			device.setMode(1);
			device.setDistance(index);
			device.writeSetup();
			dialog.dismiss();
		});
		Button no = dialog.findViewById(R.id.bt_no);
		no.setText(R.string.cancel);
		no.setOnClickListener(v1 -> dialog.dismiss());
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(v1 -> dialog.dismiss());
		dialog.show();
	}

	/**
	 * Opens the manager on its first tab, the saved-files list.
	 */
	private void showSavedFiles() {
		final int screenId = 0;
		createManagerDialog(screenId);
	}

	/**
	 * Tabbed manager for files, sites, operators and company data. screenId picks the starting
	 * tab: 0 files, 1 sites, 2 operators, 3 company, and the other dialogs use these numbers to
	 * return to the tab they came from.
	 */
	private void createManagerDialog(final int screenId) {
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_tab);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		}
		final TabHost tabHost;
		tabHost = dialog.findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.files_manager), R.drawable.ic_manager_small, tabHost), R.id.dlg_savedfiles, tabHost);
		// The files tab is filled right away because TabHost does not report a change when the
		// current tab is set again to the one already showing; opening on tab 0 would otherwise
		// leave it empty. For screenId 1 to 3, setCurrentTab fires the listener below.
		setTabSavedFilesFunctions(dialog);
		addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.clients), R.drawable.ic_sites, tabHost), R.id.dlg_sites, tabHost);
		addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.operators), R.drawable.ic_operator, tabHost), R.id.dlg_operator, tabHost);
		addTabSpec(getTabIndicator(fragmentActivity.getResources().getString(R.string.firm), R.drawable.ic_company, tabHost), R.id.dlg_comp, tabHost);
		// Every switch rebuilds that tab's list and listeners from the database, so edits made in
		// another tab show up.
		tabHost.setOnTabChangedListener(tabId -> {
			int index = tabHost.getCurrentTab();
			switch (index) {
				case 0:
					setTabSavedFilesFunctions(dialog);
					break;
				case 1:
					setTabSitesFunctions(dialog);
					break;
				case 2:
					setTabOperatorsFunctions(dialog);
					break;
				case 3:
					setTabCompanyFunctions(dialog);
					break;
				default:
					break;
			}
		});
		Button btnClose = dialog.findViewById(R.id.btn_close_manager);
		btnClose.setOnClickListener(v -> dialog.dismiss());
		tabHost.setCurrentTab(screenId);
		dialog.show();
	}

	/**
	 * Inflates one tab header with an upper-cased title and an icon, attached to the tab widget
	 * only for its layout params.
	 */
	private View getTabIndicator(String tabText, int tabIcon, TabHost tabHost) {
		View view = LayoutInflater.from(fragmentActivity).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);

		((TextView) view.findViewById(R.id.tab_title)).setText(tabText.toUpperCase(Locale.getDefault()));
		((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(tabIcon);

		return view;
	}

	/**
	 * Adds a tab whose content is a view already present in the dialog layout, found by its id.
	 */
	private void addTabSpec(View tabView, int tabIntentId, TabHost host) {
		TabHost.TabSpec tabSpec = host.newTabSpec("tab_" + tabIntentId);
		tabSpec.setIndicator(tabView);
		tabSpec.setContent(tabIntentId);
		host.addTab(tabSpec);
	}

	/**
	 * Saved-files tab. Load, delete and email stay disabled until a row is picked or a file is
	 * already loaded; the picked file name is kept in selSite for the buttons.
	 */
	private void setTabSavedFilesFunctions(final Dialog dialog) {
		final ListView listView = dialog.findViewById(R.id.list_savedfiles);
		Button btn_load = dialog.findViewById(R.id.btn_load);
		Button btn_delete = dialog.findViewById(R.id.btn_delete);
		Button btn_new = dialog.findViewById(R.id.btn_new);
		Button btn_email = dialog.findViewById(R.id.btn_email);
		enableButton(btn_load, false);
		enableButton(btn_delete, false);
		enableButton(btn_email, false);
		final ArrayList<ListSites> listSites = database.getSavedFiles();
		final ListSitesDetails listDetails = new ListSitesDetails(fragmentActivity, listSites);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(listDetails);
		// A row's URL, which is the file name, becomes both the site and the object selection, and
		// the row's details are shown inline.
		listView.setOnItemClickListener((parent, view, i, l) -> {
			String listItem = ((ListSites) parent.getItemAtPosition(i)).getUrl();

			setSelSite(listItem);
			setSelObj(listItem);
			selSiteIndex = i;

			listDetails.setSelectedFileDetails(database.getDataFileDetails(listItem));
			listDetails.setSelectedIndex(i);
			listDetails.notifyDataSetChanged();
			enableButton(btn_load, true);
			enableButton(btn_delete, true);
			enableButton(btn_email, true);
		});
		// When a file is already loaded, its row is found by folder name and preselected. If no
		// row matches, selFileIndex keeps its previous value.
		if (database.getDataFolder() != null) {
			selFileName = database.getDataFolder().getName();
			for (int i = 0; i < listSites.size(); i++)
				if (listSites.get(i).getUrl().equals(selFileName))
					selFileIndex = i;
			setSelSite(selFileName);
			selSiteIndex = selFileIndex;
			listDetails.setSelectedFileDetails(database.getDataFileDetails(selFileName));
			listDetails.setSelectedIndex(selFileIndex);
			listView.setItemChecked(selFileIndex, true);
			listDetails.notifyDataSetChanged();
			enableButton(btn_load, true);
			enableButton(btn_delete, true);
			enableButton(btn_email, true);
		}
		// Loading stops any pending GPS request, makes the picked file current with no current
		// object, updates the toolbar, and opens the objects dialog so an object can be chosen
		// before measuring.
		btn_load.setOnClickListener(v -> {
			mGPS.cancel();
			selFileName = selSite;
			selFileIndex = selSiteIndex;
			database.loadDataFile(selSite);
			database.setCurrentObject("");
			enableButtonImage(R.id.bt_details, true);
			enableButtonImage(R.id.bt_record, false);
			checkGpsData();
			dialog.dismiss();
			createObjectsDialog();
		});
		// The PDF report is built on a separate thread so the UI stays responsive; progress text
		// comes back through MessageHandler. An empty selSite does nothing.
		btn_email.setOnClickListener(v -> {
			if (!selSite.equals("")) {
				if (dlgProgress == null)
					creatDialogProgress();
				dlgProgress.show();
				Thread t = new Thread(() -> {
					report.generate(database, selSite);
					dlgProgress.dismiss();
				});
				t.start();
			}
		});
		// Delete asks for confirmation. The name is copied and selSite cleared before the database
		// call, so a second tap on yes finds no selection.
		btn_delete.setOnClickListener(v -> {
			final Dialog dialog1 = new Dialog(fragmentActivity);
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.setCanceledOnTouchOutside(false);
			dialog1.setContentView(R.layout.dialog_yes_no);
			if (dialog1.getWindow() != null)
				dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView = dialog1.findViewById(R.id.dlg_title);
			textView.setText(R.string.file_delete);
			ImageView icon = dialog1.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView = dialog1.findViewById(R.id.message);
			textView.setText(R.string.file_delete_confirm);
			View close = dialog1.findViewById(R.id.btn_close_dlg);
			close.setOnClickListener(v1 -> dialog1.dismiss());
			View no = dialog1.findViewById(R.id.btn_no);
			no.setOnClickListener(v1 -> dialog1.dismiss());
			Button yes = dialog1.findViewById(R.id.btn_yes);
			yes.setOnClickListener(v12 -> {
				if (!selSite.equals("")) {
					String temp = selSite;
					setSelSite("");
					database.deleteDataFile(temp);
					// If the deleted file is the loaded one, GPS is cancelled, the database is
					// cleared and the main screen and toolbar go back to their empty state.
					if (temp.equals(selFileName)) {
						mGPS.cancel();
						database.clear();
						selFileName = "";
						selFileIndex = -1;
						selSiteIndex = -1;
						ui_table.getAdapter().clear();
						ui_main_screen.ui_txw_test_number.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
						enableButtonImage(R.id.bt_details, false);
						enableButtonImage(R.id.bt_gps, false);
						enableButtonImage(R.id.bt_picture, false);
						enableButtonImage(R.id.bt_record, false);
						enableButtonImage(R.id.btn_map, false);
						database.setCurrentObject("");
					}
					setSelObj("");
					selTest = "";
					// Removes the row at the adapter's selected index, then clears the checked row
					// and the selection so the buttons can be disabled.
					listSites.remove((listDetails.getSelectedIndex()));
					listView.setItemChecked(-1, true);
					listDetails.setSelectedIndex(-1);
					listDetails.notifyDataSetChanged();

					enableButton(btn_email, false);
					enableButton(btn_load, false);
					enableButton(btn_delete, false);
				}
				dialog1.dismiss();
			});
			dialog1.show();
		});
		// A new file needs a site. With more than one site entry it goes to test setup; otherwise
		// it opens site creation with screenId 1, which continues into test setup after saving.
		btn_new.setOnClickListener(view -> {
			enableButtonImage(R.id.bt_record, false);
			if (database.getSitesForSpinner().length > 1) {
				mGPS.cancel();
				createTestSetupDialog();
			} else
				createSiteAddDialog(1);
			dialog.dismiss();
		});
	}

	/**
	 * Sites tab. The list is sorted in place, and its row positions are what selSiteIndex refers
	 * to when a site is deleted.
	 */
	private void setTabSitesFunctions(final Dialog dialog) {
		final ListView listView = dialog.findViewById(R.id.list_sites);
		Button btn_new = dialog.findViewById(R.id.btn_sites_new);
		Button btn_delete = dialog.findViewById(R.id.btn_site_delete);
		Button btn_edit = dialog.findViewById(R.id.btn_sites_edit);
		enableButton(btn_edit, false);
		enableButton(btn_delete, false);
		final List<String> sites;
		if (database.getSites() != null) {
			sites = database.getSites();
			Collections.sort(sites);
		} else
			sites = new ArrayList<>();
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, (R.layout.simple_list_item), R.id.text1, sites);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		// The row text is taken as the site name.
		listView.setOnItemClickListener((parent, view, i, l) -> {
			String str = ((TextView) view).getText().toString();
			setSelSite(str);
			selSiteIndex = i;
			enableButton(btn_edit, true);
			enableButton(btn_delete, true);
		});
		// screenId 0 makes the new-site dialog return to this tab on both cancel and save.
		btn_new.setOnClickListener(view -> {
			createSiteAddDialog(0);
			selSiteIndex = -1;
			dialog.dismiss();
		});
		// The selection is cleared before the details dialog opens, because the manager is rebuilt
		// when the user returns.
		btn_edit.setOnClickListener(view -> {
			if (!selSite.equals("")) {
				String temp = selSite;
				setSelSite("");
				selSiteIndex = -1;
				createSiteDetailsDialog(temp);
				dialog.dismiss();
			}
		});
		btn_delete.setOnClickListener(view -> {
			final Dialog dialog1 = new Dialog(fragmentActivity);
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.setCanceledOnTouchOutside(false);
			dialog1.setContentView(R.layout.dialog_yes_no);
			if (dialog1.getWindow() != null)
				dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView = dialog1.findViewById(R.id.dlg_title);
			textView.setText(R.string.site_delete);
			ImageView icon = dialog1.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView = dialog1.findViewById(R.id.message);
			textView.setText(R.string.site_delete_confirm);
			View close = dialog1.findViewById(R.id.btn_close_dlg);
			close.setOnClickListener(v -> dialog1.dismiss());
			View no = dialog1.findViewById(R.id.btn_no);
			no.setOnClickListener(v -> dialog1.dismiss());
			Button yes = dialog1.findViewById(R.id.btn_yes);
			yes.setOnClickListener(v1 -> {
				// Both the name and the row are required; the row index is what removes the entry
				// from the displayed list, and it is reset to -1 right after.
				if (!selSite.equals("") && selSiteIndex != -1) {
					String temp = selSite;
					setSelSite("");
					database.removeSite(temp);
					int index = selSiteIndex;
					selSiteIndex = -1;
					sites.remove(index);
					listView.setItemChecked(-1, true);
					adapter.notifyDataSetChanged();
					enableButton(btn_edit, false);
					enableButton(btn_delete, false);
				}
				dialog1.dismiss();
			});
			dialog1.show();
		});
	}

	/**
	 * Operators tab. The list is sorted; with no operators it shows one empty row, which selects
	 * "" and so leaves the edit button with nothing to do.
	 */
	private void setTabOperatorsFunctions(final Dialog dialog) {
		final ListView listView = dialog.findViewById(R.id.list_operator);
		String[] values;
		if (database.getOperators() != null) {
			values = database.getOperators();
			Arrays.sort(values);
		} else
			values = new String[]{""};
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, (R.layout.simple_list_item), R.id.text1, values);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, i, l) -> {
			if (view instanceof TextView) {
				String str = ((TextView) view).getText().toString();
				// The default operator's row carries a space and the defaults label after its
				// name; removing that suffix gives back the plain name that the database lookups
				// use.
				str = str.replace(" " + fragmentActivity.getResources().getString(R.string.defaults), "");
				setSelOp(str);
			}
		});
		Button new_operator = dialog.findViewById(R.id.btn_operator_new);
		new_operator.setOnClickListener(view -> {
			createOperatorAddDialog();
			dialog.dismiss();
		});
		Button edit_operator = dialog.findViewById(R.id.btn_operator_edit);
		// Edit opens only with a name picked; the selection is cleared first so it does not carry
		// over.
		edit_operator.setOnClickListener(view -> {
			if (!selOp.equals("")) {
				String temp = selOp;
				setSelOp("");
				createOperatorDetailsDialog(temp);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Company tab. getCompany's seven entries map in order to company, address, city, state, zip,
	 * phone and fax; when it returns null the fields stay empty.
	 */
	private void setTabCompanyFunctions(final Dialog dialog) {
		final String[] setup = database.getCompany();
		final TextView company = dialog.findViewById(R.id.txt_company);
		final TextView address = dialog.findViewById(R.id.txt_address);
		final TextView city = dialog.findViewById(R.id.txt_city);
		final TextView state = dialog.findViewById(R.id.txt_state);
		final TextView zip = dialog.findViewById(R.id.txt_zip);
		final TextView phone = dialog.findViewById(R.id.txt_phone);
		final TextView fax = dialog.findViewById(R.id.txt_fax);
		if (setup != null) {
			company.setText(setup[0]);
			address.setText(setup[1]);
			city.setText(setup[2]);
			state.setText(setup[3]);
			zip.setText(setup[4]);
			phone.setText(setup[5]);
			fax.setText(setup[6]);
		}
		Button save = dialog.findViewById(R.id.btn_firm_save);
		save.setOnClickListener(view -> {
			database.updateCompany(company.getText().toString(), address.getText().toString(), city.getText().toString(), state.getText().toString(), zip.getText().toString(), phone.getText().toString(), fax.getText().toString());
			dialog.dismiss();
		});
		Button clean = dialog.findViewById(R.id.btn_firm_clean);
		// Clean empties the fields only; nothing is stored until save is pressed.
		clean.setOnClickListener(view -> {
			company.setText("");
			address.setText("");
			city.setText("");
			state.setText("");
			zip.setText("");
			phone.setText("");
			fax.setText("");
		});
	}

	/**
	 * Objects dialog for the loaded file: it shows the site header and the object list, and sets
	 * the current object that new results are stored under.
	 */
	private void createObjectsDialog() {
		// Reset here so a row chosen in an earlier showing is not reused against a list that may
		// have changed.
		indexOfSelObject = -1;
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		// Neither back nor an outside tap can close it, so it is always left through one of its
		// buttons, and close or cancel run the ready listener that fills the main table.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_test_details);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.tests_details);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_details_50);
		TextView ui_txw_site_name = dialog.findViewById(R.id.txt_testsite);
		TextView ui_txw_contact = dialog.findViewById(R.id.txt_contact);
		TextView ui_txw_operator = dialog.findViewById(R.id.txt_operator);
		// Site details and operator come from the loaded file: entry 0 of each is the contact name
		// and the operator name.
		final String site = database.getCurrentTestSiteName();
		String[] siteDet = database.getFileSiteDetails();
		String[] operator = database.getOperatorFromFile();
		ui_txw_site_name.setText(site);
		ui_txw_contact.setText(siteDet[0]);
		ui_txw_operator.setText(operator[0]);
		Button edit_site = dialog.findViewById(R.id.btn_edit);
		Button del_object = dialog.findViewById(R.id.btn_object_delete);
		Button new_object = dialog.findViewById(R.id.btn_object_new);
		Button edit_object = dialog.findViewById(R.id.btn_object_edit);
		Button cancel = dialog.findViewById(R.id.btn_object_cancel);
		Button comments = dialog.findViewById(R.id.btn_comments);
		cancel.setText(R.string.close);
		enableButton(edit_object, false);
		enableButton(del_object, false);
		final ListView listView = dialog.findViewById(R.id.list_object);
		final List<String> objectsList = database.getObjectsList();
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, (R.layout.simple_list_item), R.id.text1, objectsList);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		TextView ui_text_no_observations = dialog.findViewById(R.id.lbl_obj_list);
		// The object count is appended to the label, for example " (3)" for three objects.
		ui_text_no_observations.append(" (" + objectsList.size() + ")");
		final TextView ui_lbl_obs = dialog.findViewById(R.id.lbl_obs);
		// When the file already has a current object, its row is checked and the cancel button
		// turns into the ready-to-measure button.
		if (!database.getCurrentObject().equals("")) {
			setSelObj(database.getCurrentObject());
			for (int i = 0; i < objectsList.size(); i++)
				if (database.getCurrentObject().equals(objectsList.get(i))) {
					indexOfSelObject = i;
					ui_lbl_obs.setVisibility(View.GONE);
					cancel.setText(R.string.ready_measure);
					enableButton(edit_object, true);
					enableButton(del_object, true);
				}
		}
		if (indexOfSelObject > -1) {
			listView.setItemChecked(indexOfSelObject, true);
			listView.smoothScrollToPosition(indexOfSelObject);
		}
		// Picking a row makes that object current right away, enables GPS and picture, and
		// disables audio recording until a new result exists.
		listView.setOnItemClickListener((parent, view, i, l) -> {
			String obj = ((TextView) view).getText().toString();
			indexOfSelObject = i;
			listView.setItemChecked(i, true);
			setSelObj(obj);
			database.setCurrentObject(obj);
			enableButtonImage(R.id.bt_record, false);
			enableButtonImage(R.id.bt_gps, true);
			ui_lbl_obs.setVisibility(View.GONE);
			enableButtonImage(R.id.bt_picture, true);
			cancel.setText(R.string.ready_measure);
			enableButton(edit_object, true);
			enableButton(del_object, true);
		});
		// Deleting the current object also clears the table and the toolbar actions tied to it;
		// indexOfSelObject removes its row from the list, and checkGpsData then rechecks whether
		// the map can still open.
		del_object.setOnClickListener(v -> {
			final Dialog dialog1 = new Dialog(fragmentActivity);
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.setCanceledOnTouchOutside(false);
			dialog1.setContentView(R.layout.dialog_yes_no);
			if (dialog1.getWindow() != null)
				dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView1 = dialog1.findViewById(R.id.dlg_title);
			textView1.setText(R.string.object_delete);
			ImageView icon = dialog1.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView1 = dialog1.findViewById(R.id.message);
			textView1.setText(R.string.object_delete_confirm);
			View close = dialog1.findViewById(R.id.btn_close_dlg);
			close.setOnClickListener(v1 -> dialog1.dismiss());
			View no = dialog1.findViewById(R.id.btn_no);
			no.setOnClickListener(v12 -> dialog1.dismiss());
			Button yes = dialog1.findViewById(R.id.btn_yes);
			yes.setOnClickListener(v13 -> {
				if (!selObj.equals("")) {
					String temp = selObj;
					setSelObj("");
					if (database.getCurrentObject().equals(temp)) {
						database.setCurrentObject("");
						ui_table.getAdapter().clear();
						enableButtonImage(R.id.bt_gps, false);
						enableButtonImage(R.id.bt_picture, false);
						enableButtonImage(R.id.bt_record, false);
						enableButtonImage(R.id.btn_map, false);
					}
					database.removeObject(temp);
					objectsList.remove(indexOfSelObject);
					indexOfSelObject = -1;
					listView.setItemChecked(-1, true);
					adapter.notifyDataSetChanged();
					ui_lbl_obs.setVisibility(View.VISIBLE);
					cancel.setText(R.string.close);
					enableButton(edit_object, false);
					enableButton(del_object, false);
					checkGpsData();
				}
				dialog1.dismiss();
			});
			dialog1.show();
		});
		// Edit site and comments dismiss this dialog; their own dialogs reopen it when they close.
		edit_site.setOnClickListener(view -> {
			updateTestsiteDetails(site);
			dialog.dismiss();
		});
		new_object.setOnClickListener(view -> {
			setSelObj("");
			createObjectAddDialog();
			dialog.dismiss();
		});
		edit_object.setOnClickListener(view -> {
			if (!selObj.equals(""))
				createObjectTestDetailsDialog();
		});
		// Ready or close appends the current object's stored results to the main table, then
		// clears selObj so later audio recording uses the database's current object and test.
		View.OnClickListener ready = v -> {
			if (!database.getCurrentObject().equals("")) {
				ArrayList<MeasureAndroid> items = database.getTestResults(database.getCurrentObject());
				ui_table.getAdapter().addAll(items);
			}
			setSelObj("");
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(ready);
		cancel.setOnClickListener(ready);
		comments.setOnClickListener(view -> {
			createCommentsDialog();
			dialog.dismiss();
		});
		dialog.show();
	}

	/**
	 * Progress dialog shown during PDF export, without icon or close button so it cannot be
	 * dismissed by hand.
	 */
	private void creatDialogProgress() {
		dlgProgress = new Dialog(fragmentActivity);
		dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgProgress.setCanceledOnTouchOutside(false);
		dlgProgress.setContentView(R.layout.progress_bar);
		if (dlgProgress.getWindow() != null)
			dlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView textView = dlgProgress.findViewById(R.id.dlg_title);
		textView.setText(R.string.please_wait);
		textView = dlgProgress.findViewById(R.id.message);
		textView.setText(R.string.saving_data_in_pdf);
		View icon = dlgProgress.findViewById(R.id.dlg_icon);
		icon.setVisibility(View.GONE);
		View close = dlgProgress.findViewById(R.id.btn_close_dlg);
		close.setVisibility(View.GONE);
	}

	/**
	 * Starts a new data file: an operator and a site from spinners plus the first object's name.
	 * Cancel goes back to the manager's files tab.
	 */
	public void createTestSetupDialog() {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_test_setup);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.test_setup);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_new);
		Spinner spinner_operator = dialog.findViewById(R.id.spinner_operator);
		Spinner spinner_sites = dialog.findViewById(R.id.spinner_sites);
		TextView txt_site = dialog.findViewById(R.id.txt_object_name);
		String[] op = database.getOperatorsOrderByDefault();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_spinner_dropdown_item_hint, op);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_operator.setAdapter(adapter);
		String[] sites = database.getSitesForSpinner();
		adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_spinner_dropdown_item_hint, sites);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sites.setAdapter(adapter);
		View.OnClickListener dismiss = v -> {
			dialog.dismiss();
			createManagerDialog(0);
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(dismiss);
		View cancel = dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(dismiss);
		Button save = dialog.findViewById(R.id.btn_save);
		// Both the site and the object name must be non-empty. The file is created and saved
		// before the object is added and made current; then the toolbar is enabled and the main
		// screen cleared for the new file.
		save.setOnClickListener(v -> {
			String ui_selSite = String.valueOf(spinner_sites.getSelectedItem());
			String ui_selOp = String.valueOf(spinner_operator.getSelectedItem());
			String ui_selObj = txt_site.getText().toString();
			if (!ui_selSite.equals("") && !ui_selObj.equals("")) {
				database.New(ui_selSite, ui_selOp);
				database.Save();
				database.addTestObject(ui_selObj);
				database.setCurrentObject(ui_selObj);
				enableButtonImage(R.id.bt_gps, true);
				enableButtonImage(R.id.bt_picture, true);
				enableButtonImage(R.id.bt_details, true);
				enableButtonImage(R.id.bt_record, false);
				ui_table.getAdapter().clear();
				ui_main_screen.ui_txw_test_number.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * New-site form. screenId 0 means it was opened from the sites tab and returns there; any
	 * other value means it was opened from the new-file flow, so saving continues into test setup
	 * and cancelling simply closes.
	 */
	private void createSiteAddDialog(final int screenId) {
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.site_new);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_new);
		final TextView site = dialog.findViewById(R.id.txt_site);
		final TextView contact = dialog.findViewById(R.id.txt_site_contact);
		final TextView address = dialog.findViewById(R.id.txt_site_address);
		final TextView city = dialog.findViewById(R.id.txt_site_city);
		final TextView state = dialog.findViewById(R.id.txt_site_state);
		final TextView zip = dialog.findViewById(R.id.txt_site_zip);
		final TextView phone = dialog.findViewById(R.id.txt_site_phone);
		final TextView fax = dialog.findViewById(R.id.txt_site_fax);
		View.OnClickListener cancel = v -> {
			if (screenId == 0)
				createManagerDialog(1);
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(cancel);
		View btn_cancel = dialog.findViewById(R.id.btn_site_cancel);
		btn_cancel.setOnClickListener(cancel);
		Button btn_save = dialog.findViewById(R.id.btn_site_save);
		// An empty name is ignored, and a duplicate name only shows a warning and leaves the form
		// open.
		btn_save.setOnClickListener(v -> {
			String temp = site.getText().toString();
			if (!"".equals(temp))
				if (database.testsiteExists(temp))
					alert(R.string.site_name_alredy_exists);
				else {
					database.addSite(site.getText().toString(), contact.getText().toString(), address.getText().toString(), city.getText().toString(), state.getText().toString(), zip.getText().toString(), phone.getText().toString(), fax.getText().toString());
					if (screenId != 0)
						createTestSetupDialog();
					else
						createManagerDialog(1);
					dialog.dismiss();
				}
		});
		dialog.show();
	}

	/**
	 * Edits a stored site. The name field is locked and dimmed, so only the details can change.
	 */
	private void createSiteDetailsDialog(String site) {
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.site_edit);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_edit);
		TextView required = dialog.findViewById(R.id.lbl_required);
		final TextView site_textView = dialog.findViewById(R.id.txt_site);
		final TextView contact = dialog.findViewById(R.id.txt_site_contact);
		final TextView address = dialog.findViewById(R.id.txt_site_address);
		final TextView city = dialog.findViewById(R.id.txt_site_city);
		final TextView state = dialog.findViewById(R.id.txt_site_state);
		final TextView zip = dialog.findViewById(R.id.txt_site_zip);
		final TextView phone = dialog.findViewById(R.id.txt_site_phone);
		final TextView fax = dialog.findViewById(R.id.txt_site_fax);
		required.setVisibility(View.GONE);
		site_textView.setKeyListener(null);
		site_textView.setClickable(false);
		site_textView.setEnabled(false);
		site_textView.setTextColor(0x66FFFFFF);
		String[] details = database.getSiteDetails(site);
		site_textView.setText(site);
		contact.setText(details[0]);
		address.setText(details[1]);
		city.setText(details[2]);
		state.setText(details[3]);
		zip.setText(details[4]);
		phone.setText(details[5]);
		fax.setText(details[6]);
		View.OnClickListener ready = v -> {
			createManagerDialog(1);
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(ready);
		View btn_cancel = dialog.findViewById(R.id.btn_site_cancel);
		btn_cancel.setOnClickListener(ready);
		Button btn_save = dialog.findViewById(R.id.btn_site_save);
		// The save replaces the record: the old entry is removed and added again with the edited
		// fields under the same name.
		btn_save.setOnClickListener(v -> {
			String temp = site_textView.getText().toString();
			if (!"".equals(temp)) {
				database.removeSite(site);
				database.addSite(site_textView.getText().toString(), contact.getText().toString(), address.getText().toString(), city.getText().toString(), state.getText().toString(), zip.getText().toString(), phone.getText().toString(), fax.getText().toString());
				createManagerDialog(1);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * New-operator form. The default and delete buttons belong to the shared layout and are hidden
	 * here because no operator exists yet.
	 */
	private void createOperatorAddDialog() {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.operator);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_operator);
		final TextView operator = dialog.findViewById(R.id.txt_operator);
		final TextView extension = dialog.findViewById(R.id.txt_extension);
		final TextView email = dialog.findViewById(R.id.txt_email);
		View.OnClickListener ready = v -> {
			createManagerDialog(2);
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(ready);
		Button btn_default = dialog.findViewById(R.id.btn_operator_default);
		btn_default.setVisibility(View.GONE);
		Button btn_delete = dialog.findViewById(R.id.btn_operator_delete);
		btn_delete.setVisibility(View.GONE);
		Button save = dialog.findViewById(R.id.btn_operator_save);
		// Empty names are ignored and duplicates only raise a warning; on success the manager
		// reopens on the operators tab.
		save.setOnClickListener(v -> {
			String temp = operator.getText().toString();
			if (!"".equals(temp)) {
				if (database.operatorExists(temp))
					alert(R.string.operator_name_alredy_exists);
				else {
					database.addOperator(temp, extension.getText().toString(), email.getText().toString());
					createManagerDialog(2);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Edits one operator. Save, default and delete all rebuild the manager on the operators tab
	 * afterwards.
	 */
	private void createOperatorDetailsDialog(String operator) {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.operator);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_operator);
		final TextView txt_operator = dialog.findViewById(R.id.txt_operator);
		final TextView extension = dialog.findViewById(R.id.txt_extension);
		final TextView email = dialog.findViewById(R.id.txt_email);
		String[] det = database.getOperatorDetails(operator);
		txt_operator.setText(operator);
		extension.setText(det[0]);
		email.setText(det[1]);
		View.OnClickListener ready = v -> {
			createManagerDialog(2);
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(ready);
		Button btn_delete = dialog.findViewById(R.id.btn_operator_delete);
		btn_delete.setOnClickListener(v -> {
			final Dialog dialog12 = new Dialog(fragmentActivity);
			dialog12.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog12.setCanceledOnTouchOutside(false);
			dialog12.setContentView(R.layout.dialog_yes_no);
			if (dialog12.getWindow() != null)
				dialog12.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView12 = dialog12.findViewById(R.id.dlg_title);
			textView12.setText(R.string.operator_delete);
			ImageView icon = dialog12.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView12 = dialog12.findViewById(R.id.message);
			textView12.setText(R.string.operator_delete_confirm);
			View close2 = dialog12.findViewById(R.id.btn_close_dlg);
			close2.setOnClickListener(v1 -> dialog12.dismiss());
			View no = dialog12.findViewById(R.id.btn_no);
			no.setOnClickListener(v12 -> dialog12.dismiss());
			Button yes = dialog12.findViewById(R.id.btn_yes);
			// If the deleted operator is the default, the default is cleared first so it does not
			// point to a missing name.
			yes.setOnClickListener(v13 -> {
				if (database.getDefaultOperator().equals(operator))
					database.setDefaultOperator("");
				database.removeOperator(operator);
				createManagerDialog(2);
				dialog.dismiss();
				dialog12.dismiss();
			});
			dialog12.show();
		});
		Button btn_default = dialog.findViewById(R.id.btn_operator_default);
		// Like save, it removes the old entry and stores the edited one, then marks the possibly
		// renamed operator as default.
		btn_default.setOnClickListener(v -> {
			database.removeOperator(operator);
			database.updateOperator(txt_operator.getText().toString(), extension.getText().toString(), email.getText().toString());
			database.setDefaultOperator(txt_operator.getText().toString());
			createManagerDialog(2);
			dialog.dismiss();
		});
		Button btn_save = dialog.findViewById(R.id.btn_operator_save);
		// Removing the old name before updateOperator lets a changed name replace the entry
		// instead of adding a second one.
		btn_save.setOnClickListener(v -> {
			String temp = txt_operator.getText().toString();
			if (!temp.equals("")) {
				database.removeOperator(operator);
				database.updateOperator(txt_operator.getText().toString(), extension.getText().toString(), email.getText().toString());
				createManagerDialog(2);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Edits the site stored inside the loaded data file, including its operator, and returns to
	 * the objects dialog either way.
	 */
	private void updateTestsiteDetails(String site) {
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.site_edit);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_edit);
		TextView operatorLabel = dialog.findViewById(R.id.lbl_operator_sel);
		Spinner operator = dialog.findViewById(R.id.spinner_operator);
		TextView required = dialog.findViewById(R.id.lbl_required);
		final TextView site_textView = dialog.findViewById(R.id.txt_site);
		final TextView contact = dialog.findViewById(R.id.txt_site_contact);
		final TextView address = dialog.findViewById(R.id.txt_site_address);
		final TextView city = dialog.findViewById(R.id.txt_site_city);
		final TextView state = dialog.findViewById(R.id.txt_site_state);
		final TextView zip = dialog.findViewById(R.id.txt_site_zip);
		final TextView phone = dialog.findViewById(R.id.txt_site_phone);
		final TextView fax = dialog.findViewById(R.id.txt_site_fax);
		String[] operatorPhone = database.getOperatorFromFile();
		String op = operatorPhone[0];
		// Spinner entries are the file's operator first, then an empty entry, then all operators.
		// With file operator X and operators {X, Y} the list is [X, "", X, Y]; with no file
		// operator it is ["", X, Y].
		String[] values = database.getOperators() != null ? database.getOperators() : new String[0];
		String[] sites;
		if (!op.equals("")) {
			sites = new String[values.length + 2];
			sites[0] = op;
			sites[1] = "";
			System.arraycopy(values, 0, sites, 2, values.length);
		} else {
			sites = new String[values.length + 1];
			sites[0] = "";
			System.arraycopy(values, 0, sites, 1, values.length);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_spinner_dropdown_item_hint, sites);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operator.setAdapter(adapter);
		operatorLabel.setVisibility(View.VISIBLE);
		operator.setVisibility(View.VISIBLE);
		required.setVisibility(View.GONE);
		site_textView.setKeyListener(null);
		site_textView.setClickable(false);
		site_textView.setEnabled(false);
		site_textView.setTextColor(0x66FFFFFF);
		String[] details = database.getFileSiteDetails();
		site_textView.setText(site);
		contact.setText(details[0]);
		address.setText(details[1]);
		city.setText(details[2]);
		state.setText(details[3]);
		zip.setText(details[4]);
		phone.setText(details[5]);
		fax.setText(details[6]);
		View.OnClickListener ready = v -> {
			createObjectsDialog();
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(ready);
		View btn_cancel = dialog.findViewById(R.id.btn_site_cancel);
		btn_cancel.setOnClickListener(ready);
		Button btn_save = dialog.findViewById(R.id.btn_site_save);
		// Keeping the file's operator reuses its three fields exactly as stored in the file; any
		// other pick takes that operator's details from the operator list. The site fields and the
		// three operator fields are then written into the file together.
		btn_save.setOnClickListener(v -> {
			String selectedOperator = String.valueOf(operator.getSelectedItem());
			String[] op_details = new String[3];
			if (selectedOperator.equals(op)) {
				op_details[0] = operatorPhone[0];
				op_details[1] = operatorPhone[1];
				op_details[2] = operatorPhone[2];
			} else {
				String[] op_det = database.getOperatorDetails(selectedOperator);
				op_details[0] = selectedOperator;
				op_details[1] = op_det[0];
				op_details[2] = op_det[1];
			}
			database.updateSiteInFile(contact.getText().toString(), address.getText().toString(), city.getText().toString(), state.getText().toString(), zip.getText().toString(), phone.getText().toString(), fax.getText().toString(), op_details[0], op_details[1], op_details[2]);
			createObjectsDialog();
			dialog.dismiss();
		});
		dialog.show();
	}

	/**
	 * Adds an object to the loaded file. Cancel reopens the objects dialog; a successful save
	 * closes without reopening it and does not make the new object current.
	 */
	public void createObjectAddDialog() {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_object_new);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.object_new);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_new);
		final TextView txt_site = dialog.findViewById(R.id.txt_object_name);
		View.OnClickListener dismiss = v -> {
			createObjectsDialog();
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(dismiss);
		View cancel = dialog.findViewById(R.id.btn_object_cancel);
		cancel.setOnClickListener(dismiss);
		Button save = dialog.findViewById(R.id.btn_object_save);
		// Empty names are ignored and duplicates raise a warning; otherwise the main table is
		// cleared for the new object.
		save.setOnClickListener(v -> {
			String temp = txt_site.getText().toString();
			if (!temp.equals(""))
				if (database.objectExists(temp))
					alert(R.string.object_name_alredy_exists);
				else {
					database.addTestObject(txt_site.getText().toString());
					enableButtonImage(R.id.bt_gps, true);
					enableButtonImage(R.id.bt_picture, true);
					ui_table.getAdapter().clear();
					dialog.dismiss();
				}
		});
		dialog.show();
	}

	/**
	 * Per-object details: photo thumbnail, GPS fields, and the list of stored tests with audio and
	 * delete actions. It works on selObj, which the objects dialog sets.
	 */
	private void createObjectTestDetailsDialog() {
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_object_details);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.tests_list);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_details_50);
		TextView txt_site = dialog.findViewById(R.id.lbl_object_name);
		TextView ui_txw_num_test = dialog.findViewById(R.id.lbl_num_tests);
		TextView ui_txw_long = dialog.findViewById(R.id.txt_longitude);
		TextView ui_txw_lat = dialog.findViewById(R.id.txt_latitude);
		TextView ui_txw_alt = dialog.findViewById(R.id.txt_altitude);
		TextView ui_txw_acc = dialog.findViewById(R.id.txt_accuracy);
		Button ui_btn_play = dialog.findViewById(R.id.btn_object_play);
		final Button ui_btn_delete = dialog.findViewById(R.id.btn_delete);
		final Button ui_btn_del_audio = dialog.findViewById(R.id.btn_del_audio);
		// The shared layout has column headers for two instrument lists; only this model's header
		// is shown.
		View tm25r = dialog.findViewById(R.id.tm25r_test_list_title);
		tm25r.setVisibility(View.GONE);
		View em4058 = dialog.findViewById(R.id.em4058_test_list_title);
		em4058.setVisibility(View.VISIBLE);
		// The thumbnail appears only if a picture file exists; it is scaled to 200 by 200 pixels.
		File imgFile = database.getPictureFile(selObj);
		if (imgFile.exists()) {
			ImageView img_photo = dialog.findViewById(R.id.img_thumb);
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(myBitmap, 200, 200);
			img_photo.setImageBitmap(ThumbImage);
			img_photo.setOnClickListener(v -> {
				if (Main.permissionToPictureAccepted) {
					dialog.dismiss();
					// The full-size view replaces this dialog; closing it rebuilds this dialog so
					// the thumbnail and list are read again.
					DialogInterface.OnDismissListener dismiss = dialog2 -> createObjectTestDetailsDialog();
					picture.showDialog(imgFile, dismiss);
				}
				else {
					((Main) fragmentActivity).requestPermission(201);
				}
			});
		}
		enableButton(ui_btn_del_audio, false);
		enableButton(ui_btn_delete, false);
		enableButton(ui_btn_play, false);
		txt_site.setText(selObj);
		// getGpsData entries 0 to 3 are shown as longitude, latitude, altitude and accuracy.
		String[] gpsData = database.getGpsData(selObj);
		ui_txw_long.setText(gpsData[0]);
		ui_txw_lat.setText(gpsData[1]);
		ui_txw_alt.setText(gpsData[2]);
		ui_txw_acc.setText(gpsData[3]);
		final ListView listView = dialog.findViewById(R.id.list_object_details);
		final ArrayList<MeasureAndroid> list = database.getTestResults(selObj);
		final TableBaseAdapter adapter = new TableBaseAdapter(fragmentActivity);
		adapter.addAll(list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		// Picking a test stores its number in selTest and points the audio helper at the test's
		// file: the stored recording, or a new path computed from object and test number. Play is
		// enabled only when a recording already exists.
		listView.setOnItemClickListener((parent, view, i, l) -> {
			MeasureAndroid temp = adapter.getItem(i);
			selTest = "" + temp.getTestNumber();
			if (!temp.getAudioPath().equals("")) {
				audio.setFile(new File(temp.getAudioPath()));
				enableButton(ui_btn_play, true);
			} else {
				audio.setFile(database.computeNewAudioFile(temp.getObjectName(), temp.getTestNumber() + ""));
				enableButton(ui_btn_play, false);
			}
			// When the audio dialog closes with a non-empty recording, the file path is saved on
			// the list item, so the row shows the new audio.
			audio.setOnDismissListener(dialog1 -> {
				if (audio.getAudioLenght() > 0)
					temp.setAudioPath(audio.getFile().getPath());
				listView.setItemChecked(-1, true);
				adapter.notifyDataSetChanged();
			});
			enableButton(ui_btn_delete, true);
			enableButton(ui_btn_del_audio, true);
			indexOfSelTest = i;
		});
		ui_txw_num_test.setText("" + adapter.getCount());
		// The play button goes through recordAudio, which uses selObj and selTest chosen here;
		// without record permission it requests it with code 200, and permissionCallback retries
		// on that code.
		ui_btn_play.setOnClickListener(view -> {
			if (Main.permissionToRecordAccepted)
				recordAudio();
			else
				((Main) fragmentActivity).requestPermission(200);

		});
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(v -> dialog.dismiss());
		View cancel = dialog.findViewById(R.id.btn_object_cancel);
		cancel.setOnClickListener(v -> dialog.dismiss());
		// Deletion uses selTest for the database and indexOfSelTest for the list, so both must
		// come from the same row click; afterwards all three actions are disabled until another
		// row is picked.
		ui_btn_delete.setOnClickListener(view -> {
			final Dialog dialog13 = new Dialog(fragmentActivity);
			dialog13.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog13.setCanceledOnTouchOutside(false);
			dialog13.setContentView(R.layout.dialog_yes_no);
			if (dialog13.getWindow() != null)
				dialog13.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView13 = dialog13.findViewById(R.id.dlg_title);
			textView13.setText(R.string.test_delete);
			ImageView icon = dialog13.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView13 = dialog13.findViewById(R.id.message);
			textView13.setText(R.string.test_delete_confirm);
			View close2 = dialog13.findViewById(R.id.btn_close_dlg);
			close2.setOnClickListener(v -> dialog13.dismiss());
			View no = dialog13.findViewById(R.id.btn_no);
			no.setOnClickListener(v -> dialog13.dismiss());
			Button yes = dialog13.findViewById(R.id.btn_yes);
			yes.setOnClickListener(view1 -> {
				if (indexOfSelTest != -1) {
					database.removeTest(selObj, selTest);
					selTest = "";
					list.remove(indexOfSelTest);
					indexOfSelTest = -1;
					listView.setItemChecked(-1, true);
					adapter.notifyDataSetChanged();
					enableButton(ui_btn_del_audio, false);
					enableButton(ui_btn_delete, false);
					enableButton(ui_btn_play, false);
				}
				dialog13.dismiss();
			});
			dialog13.show();
		});
		// Removes only the recording: the test stays, its audio path is emptied in the list, and
		// the selection is cleared.
		ui_btn_del_audio.setOnClickListener(view -> {
			final Dialog dialog14 = new Dialog(fragmentActivity);
			dialog14.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog14.setCanceledOnTouchOutside(false);
			dialog14.setContentView(R.layout.dialog_yes_no);
			if (dialog14.getWindow() != null)
				dialog14.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView textView14 = dialog14.findViewById(R.id.dlg_title);
			textView14.setText(R.string.audio_delete);
			ImageView icon = dialog14.findViewById(R.id.dlg_icon);
			icon.setImageResource(R.drawable.ic_warning);
			textView14 = dialog14.findViewById(R.id.message);
			textView14.setText(R.string.audio_delete_confirm);
			View close2 = dialog14.findViewById(R.id.btn_close_dlg);
			close2.setOnClickListener(v -> dialog14.dismiss());
			View no = dialog14.findViewById(R.id.btn_no);
			no.setOnClickListener(v -> dialog14.dismiss());
			Button yes = dialog14.findViewById(R.id.btn_yes);
			yes.setOnClickListener(view1 -> {
				if (indexOfSelTest != -1) {
					database.removeTestAudio(selObj, selTest);
					MeasureAndroid temp = list.get(indexOfSelTest);
					temp.setAudioPath("");
					indexOfSelTest = -1;
					listView.setItemChecked(-1, true);
					adapter.notifyDataSetChanged();
					enableButton(ui_btn_del_audio, false);
					enableButton(ui_btn_delete, false);
					enableButton(ui_btn_play, false);
				}
				dialog14.dismiss();
			});
			dialog14.show();
		});
		dialog.show();
	}

	/**
	 * Comments for the loaded file. Cancel and save both reopen the objects dialog; only save
	 * stores the text.
	 */
	private void createCommentsDialog() {
		final Dialog dialog = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_comments);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.comments);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_edit);
		final EditText comments = dialog.findViewById(R.id.txt_comments);
		String data_comments = database.getComments();
		comments.setText(data_comments);
		View.OnClickListener dismiss = v -> {
			createObjectsDialog();
			dialog.dismiss();
		};
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(dismiss);
		View cancel = dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(dismiss);
		View save = dialog.findViewById(R.id.btn_save);
		save.setOnClickListener(v -> {
			database.addComments(comments.getText().toString());
			createObjectsDialog();
			dialog.dismiss();
		});
		dialog.show();
	}

	/**
	 * Warning box built from the yes/no layout with the yes button hidden and no relabelled as
	 * close.
	 */
	private void alert(int resId) {
		final Dialog dialog = new Dialog(fragmentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView textView = dialog.findViewById(R.id.dlg_title);
		textView.setText(R.string.warning);
		ImageView imageView = dialog.findViewById(R.id.dlg_icon);
		imageView.setImageResource(R.drawable.ic_warning);
		textView = dialog.findViewById(R.id.message);
		textView.setText(resId);
		final Button no = dialog.findViewById(R.id.btn_no);
		no.setText(R.string.close);
		View close = dialog.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener(view -> dialog.dismiss());
		no.setOnClickListener(v -> dialog.dismiss());
		Button yes = dialog.findViewById(R.id.btn_yes);
		yes.setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Besides enabling, the text turns white or dark gray, giving disabled buttons a visible
	 * state.
	 */
	private void enableButton(Button button, boolean boo) {
		int color = boo ? Color.WHITE : Color.DKGRAY;
		button.setEnabled(boo);
		button.setTextColor(color);
	}

	/**
	 * Looks the button up in the activity layout, so it only works for toolbar and main-layout
	 * ids, not for views inside dialogs.
	 */
	private void enableButtonImage(int id, boolean boo) {
		ImageButton btn = fragmentActivity.findViewById(id);
		btn.setEnabled(boo);
	}

	public void changeButtonImage(int id, int resIcon, boolean enable) {
		ImageButton btn = fragmentActivity.findViewById(id);
		btn.setImageResource(resIcon);
		enableButtonImage(id, enable);
	}

	/**
	 * Sets up the swipe pages and their tab strip. Without a pager in the current layout it
	 * returns early and the page fields stay null.
	 */
	@Override
	public void createSwipe() {
		PagerAdapter pager = new PagerAdapter(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getBaseContext());
		ViewPager viewPager = fragmentActivity.findViewById(R.id.pager);
		if (viewPager == null)
			return;
		viewPager.setAdapter(pager);
		// The offscreen limit equals the page count, so every page is kept and its views stay
		// valid for update() while another page is showing.
		viewPager.setOffscreenPageLimit(pager.getCount());
		ui_main_screen = pager.mainScreen();
		ui_table = pager.table();
		SlidingTabLayout tabs = fragmentActivity.findViewById(R.id.sliding_tabs);
		tabs.setDistributeEvenly(true);
		int customTabLayoutId = R.layout.custom_tab;
		int customTabTextViewId = 0;
		tabs.setCustomTabView(customTabLayoutId, customTabTextViewId);
		tabs.setBackground(AppCompatResources.getDrawable(fragmentActivity, R.drawable.chamfer_black_top));
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return Color.GRAY;
			}

			@Override
			public int getDividerColor(int position) {
				return Color.WHITE;
			}
		});
		tabs.setViewPager(viewPager);
	}

	/**
	 * Replaces the control strip with this model's buttons. All except stop start disabled;
	 * update() enables them on STANDY_BY or TEST_CANCELLED.
	 */
	@Override
	public void createControlButtons(LinearLayout master) {
		View inflate = View.inflate(fragmentActivity, R.layout.em4058_control_buttons, null);
		inflate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		master.removeAllViews();
		master.addView(inflate);
		ui_btn_start = inflate.findViewById(R.id.btn_start);
		ui_btn_stop = inflate.findViewById(R.id.btn_stop);
		ui_ibtn_printer = inflate.findViewById(R.id.btn_print);
		ui_ibtn_rho = inflate.findViewById(R.id.btn_ro);
		ui_ibtn_r = inflate.findViewById(R.id.btn_r);
		ui_btn_start.setEnabled(false);
		ui_ibtn_printer.setEnabled(false);
		ui_ibtn_rho.setEnabled(false);
		ui_ibtn_r.setEnabled(false);
		// Start is swapped for stop at once, before the device confirms; TEST_RUNNING does the
		// same swap when the device reports.
		ui_btn_start.setOnClickListener(view -> {
			device.writeStart();
			ui_btn_start.setVisibility(View.GONE);
			ui_btn_stop.setVisibility(View.VISIBLE);
		});
		ui_btn_stop.setOnClickListener(view -> device.writeStop());
		ui_ibtn_printer.setOnClickListener(view -> device.writePrinter());
		// R sets mode 0 and writes the setup; the rho button opens the distance dialog, which
		// writes mode 1.
		ui_ibtn_r.setOnClickListener(view -> {
			device.setMode(0);
			device.writeSetup();
		});
		ui_ibtn_rho.setOnClickListener(view -> uiDlgModeResistivity());
	}

	/**
	 * Hides save and export and wires the rest of the toolbar. Details, map, picture, GPS and
	 * record start disabled until a file or object makes them useful.
	 */
	@Override
	public void setToolBarId(int toolBarId) {
		LinearLayout toolbar = fragmentActivity.findViewById(toolBarId);
		toolbar.findViewById(R.id.bt_save).setVisibility(View.GONE);
		toolbar.findViewById(R.id.bt_export).setVisibility(View.GONE);
		final ImageButton bt_details = toolbar.findViewById(R.id.bt_details);
		final ImageButton btn_map = toolbar.findViewById(R.id.btn_map);
		final ImageButton bt_manager = toolbar.findViewById(R.id.bt_manager);
		final ImageButton bt_picture = toolbar.findViewById(R.id.bt_picture);
		final ImageButton bt_gps = toolbar.findViewById(R.id.bt_gps);
		final ImageButton bt_record = toolbar.findViewById(R.id.bt_record);
		bt_details.setEnabled(false);
		bt_details.setOnClickListener(v -> createObjectsDialog());
		btn_map.setEnabled(false);
		btn_map.setOnClickListener(v -> map());
		bt_manager.setOnClickListener(v -> showSavedFiles());
		bt_picture.setEnabled(false);
		bt_picture.findViewById(R.id.bt_picture).setOnClickListener(view -> {
			// Picture, GPS and record request permission with codes 201, 202 and 200 when it is
			// missing; permissionCallback maps the same codes back to these actions.
			if (Main.permissionToPictureAccepted)
				takePicture();
			else
				((Main) fragmentActivity).requestPermission(201);
		});
		bt_gps.setEnabled(false);
		bt_gps.setOnClickListener(view -> {
			if (Main.permissionToGPSAccepted)
				getGPS();
			else
				((Main) fragmentActivity).requestPermission(202);
		});
		bt_record.setEnabled(false);
		bt_record.setOnClickListener(view -> {
			if (Main.permissionToRecordAccepted)
				recordAudio();
			else
				((Main) fragmentActivity).requestPermission(200);
		});
	}

	/**
	 * Reacts to link state. States 0 and 5 are handled alike and reset the device and controls;
	 * state 2 starts a full device sync with the controls disabled until the device reports idle;
	 * state 4 only informs the device. Other values are ignored.
	 */
	@Override
	public void stateChanged(int state) {
		switch (state) {
			case 0:
			case 5:
				device.stateDisconnected();
				ui_btn_start.setVisibility(View.VISIBLE);
				ui_btn_stop.setVisibility(View.GONE);
				ui_btn_start.setEnabled(false);
				ui_ibtn_printer.setEnabled(false);
				ui_ibtn_rho.setEnabled(false);
				ui_ibtn_r.setEnabled(false);
				ui_menu_item_options.setEnabled(false);
				break;
			case 4:
				device.stateNotResponding();
				break;
			case 2:
				device.syncDevice();
				ui_btn_start.setVisibility(View.VISIBLE);
				ui_btn_stop.setVisibility(View.GONE);
				ui_btn_start.setEnabled(false);
				ui_ibtn_printer.setEnabled(false);
				ui_ibtn_rho.setEnabled(false);
				ui_ibtn_r.setEnabled(false);
				ui_menu_item_options.setEnabled(false);
				break;
		}
	}

	@Override
	public void processResponse(int command, String responseData) {
		// Any exception while handling the reply is caught, logged and the reply is dropped, so the
		// caller keeps running.
		try {
			device.messageReceived(command, responseData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendMessage(Message msg) {
		((Main) fragmentActivity).addMessage(msg);
	}

	@Override
	public Message statusMessage() {
		return device.getStatusMessage();
	}

	@Override
	public void setDateTimeFormat(int format, int date_separator) { }

	/**
	 * The menu's general-configuration entry opens the options dialog.
	 */
	@Override
	public void readGeneralConfig() {
		createOptionsDialog();
	}

	@Override
	public void setAutoConn(boolean b) {
		device.setAutoConn(b);
	}

	/**
	 * Caches the two menu items on the first call only; later calls keep the first items even if a
	 * different menu is passed.
	 */
	@Override
	public void setMenuItemOptions(Menu menu, int menuResId) {
		if (ui_menu_item_options == null)
			ui_menu_item_options = menu.findItem(menuResId);
		if (ui_menu_item_about == null)
			ui_menu_item_about = menu.findItem(R.id.menu_about);
	}

	@Override
	public boolean getAutoConn() {
		return device.getAutoConn();
	}

	@Override
	public void onClose() {

	}

	/**
	 * Called once a permission is granted; repeats the action that asked for it, using the same
	 * codes as setToolBarId.
	 */
	@Override
	public void permissionCallback(int status) {
		switch (status) {
			case 202:
				getGPS();
				break;
			case 201:
				takePicture();
				break;
			case 200:
				recordAudio();
				break;
		}
	}

	/**
	 * GPS progress: state 0 locks manager, map and details and shows a wait icon on the GPS
	 * button; state 1 stores the fix under the current object and unlocks; state 2 unlocks with
	 * the map enabled only if the current object already has GPS data. State 1 with null data
	 * leaves the buttons locked.
	 */
	@Override
	public void GpsData(int state, String[] data) {
		switch (state) {
			case 0:
				enableButtonImage(R.id.bt_manager, false);
				enableButtonImage(R.id.btn_map, false);
				enableButtonImage(R.id.bt_details, false);
				changeButtonImage(R.id.bt_gps, R.drawable.ic_wait, false);
				break;
			case 1:
				if (data != null) {
					// Stored as five entries: the current object's name followed by the four
					// values from the GPS helper.
					String[] gpsData = new String[5];
					gpsData[0] = database.getCurrentObject();
					gpsData[1] = data[0];
					gpsData[2] = data[1];
					gpsData[3] = data[2];
					gpsData[4] = data[3];
					database.addGpsData(gpsData);
					enableButtonImage(R.id.bt_manager, true);
					enableButtonImage(R.id.btn_map, true);
					enableButtonImage(R.id.bt_details, true);
					changeButtonImage(R.id.bt_gps, R.drawable.ic_gps_small, true);
				}
				break;
			case 2:
				enableButtonImage(R.id.bt_manager, true);
				enableButtonImage(R.id.btn_map, !database.getGpsData(database.getCurrentObject())[0].equals(""));
				enableButtonImage(R.id.bt_details, true);
				changeButtonImage(R.id.bt_gps, R.drawable.ic_gps_small, true);
				break;
		}
	}

	/**
	 * Shows every object that has both of its first two GPS fields filled. Those fields are parsed
	 * with Double.parseDouble, which throws NumberFormatException on non-numeric text; with no
	 * such objects nothing opens.
	 */
	private void map() {
		if (database == null || database.getCurrentTestSiteName().equals(""))
			return;
		ArrayList<MapData> mapDataObjects = new ArrayList<>();
		for (String obj : database.getObjects()) {
			String[] gpsData = database.getGpsData(obj);
			if (!gpsData[0].equals("") && !gpsData[1].equals(""))
				mapDataObjects.add(new MapData(obj, Double.parseDouble(gpsData[0]), Double.parseDouble(gpsData[1]), gpsData[2], gpsData[3]));
		}
		if (!mapDataObjects.isEmpty()) {
			map.showMap(database.getPictureFile("snapshot"), mapDataObjects);
		}
	}

	/**
	 * Needs a current object. When it already has GPS data the helper is asked to confirm
	 * replacing it, otherwise a new fix is requested.
	 */
	private void getGPS() {
		if (database == null)
			return;
		if (database.getCurrentObject().equals(""))
			return;
		if (database.getGpsData(database.getCurrentObject())[0].equals(""))
			mGPS.getDataGPS();
		else {
			mGPS.dialogConfirmReplace(database.getGpsData(database.getCurrentObject()));
		}
	}

	/**
	 * A test picked in the details dialog takes priority; otherwise the current object and the
	 * latest test number are used. The file name uses getCurrentObjectClean while the dialog title
	 * uses getCurrentObject. With neither available nothing happens.
	 */
	private void recordAudio() {
		if ((!selObj.equals("")) && (!selTest.equals(""))) {
			audio.setFile(database.computeNewAudioFile(selObj, selTest));
			audio.showDialog(selObj, selTest);
			return;
		}
		if ((!database.getCurrentObject().equals("")) && (!database.getCurrentTestNumber().equals(""))) {
			String object = database.getCurrentObjectClean();
			String test = database.getCurrentTestNumber();
			audio.setFile(database.computeNewAudioFile(object, test));
			audio.showDialog(database.getCurrentObject(), test);
		}
	}

	/**
	 * The helper may call from another thread, so the toolbar change runs on the UI thread: status
	 * 0 shows a disabled wait icon, status 1 restores the picture icon.
	 */
	@Override
	public void pictureStatus(final int status) {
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

	private void takePicture() {
		if (database != null) {
			File img = database.getPictureFile();
			picture.showDialog(img);
		}
	}

	/**
	 * Observer callback for device changes; anything other than a Device with a Device.Changed
	 * value is ignored. It touches views directly and relies on the page, control and menu fields
	 * already being set.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Device && data instanceof Device.Changed) {
			Device.Changed change = (Device.Changed) data;
			switch (change) {
				case DEVICE_BASIC:
					// Basic data has arrived: the status returns to ready and the equipment
					// dialog's fields are refreshed without showing it.
					userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
					createEquipmentDetailsDialog(false);
					break;
				case CHECK_POLE_H:
					ui_main_screen.ui_txw_check_pole_h.setVisibility(device.isCheckPoleH() ? View.VISIBLE : View.GONE);
					break;
				case CHECK_POLE_S:
					ui_main_screen.ui_txw_check_pole_s.setVisibility(device.isCheckPoleS() ? View.VISIBLE : View.GONE);
					break;
				case VOLTAGE_HIGH:
					ui_main_screen.ui_txw_voltage_high.setVisibility(device.isVoltageHigh() ? View.VISIBLE : View.GONE);
					// Start stays disabled while the high-voltage flag is set.
					ui_btn_start.setEnabled(!device.isVoltageHigh());
					break;
				case PRINTER_READY:
					ui_ibtn_printer.setEnabled(device.isPrinterReady());
					break;
				case FREE_MEMORY:
					if (ui_general_txw_free_memory != null)
						ui_general_txw_free_memory.setText(device.getFreeMemory());
				case BATTERY_LEVEL:
					mCommonUI.batteryIcon(R.id.ic_battery, device.getBatteryLevel());
					break;
				case TEST_NUMBER:
					// A new test number gets a new measured-values record in the database;
					// TEST_FINISHED later fills the record returned by getLastMeasuredValues.
					database.addNewMeasuredValues(device.getTestNumber());
					ui_main_screen.ui_txw_test_number.setText(device.getTestNumberAsString());
					break;
				case TEST_FINISHED:
					// The type starts as earth resistance and switches to soil resistivity only in
					// mode 1 with a distance above 0; any mode-1 result also stores its distance.
					// A null measure just resets the value display.
					Measure m = device.getRtMeasure();
					if (m != null) {
						database.getLastMeasuredValues().setTestDate(savedDateFormat.format(m.getDate()));
						String result = m.getOhmsAsString();
						database.getLastMeasuredValues().setTestType(fragmentActivity.getString(R.string.earth_resistance));
						if (m.getTestMode() == 1) {
							if (m.getDistance() > 0)
								database.getLastMeasuredValues().setTestType(fragmentActivity.getString(R.string.soil_resistivity));
							database.getLastMeasuredValues().setDistance(m.getDistanceAsString());
						}
						ui_main_screen.ui_txw_ohms.setText(result);
						database.getLastMeasuredValues().setFrequency(m.getHzAsString());
						database.getLastMeasuredValues().setVoltage(m.getVolts() + " V");
						database.getLastMeasuredValues().setResult(result);
						// Every result goes into the main table, but it is saved to the file, and
						// audio recording enabled, only when a current object exists.
						ui_table.getAdapter().add(database.getLastMeasuredValues());
						if (!database.getCurrentObject().equals("")) {
							database.addTestResult(database.getLastMeasuredValues());
							enableButtonImage(R.id.bt_record, true);
						}
					}
					else
						ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
					userMessage(fragmentActivity.getString(R.string.md_test_finished), R.drawable.chamfer_small_green, false);
					break;
				case MODE:
					// A mode change clears the displayed readings. The value icon shows rho only
					// for mode 1 with a distance above 0, so mode 1 at "Rx" keeps the resistance
					// icon while still showing the distance field.
					ui_main_screen.ui_txw_test_number.setText(R.string.dashes);
					ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
					if ((device.getMode() == 1) && (device.getDistance() > 0)) {
						ui_main_screen.ui_txw_ohms.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_rho), null, null, null);
					} else
						ui_main_screen.ui_txw_ohms.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_resistance), null, null, null);
					if (device.getMode() == 1) {
						ui_main_screen.ui_txw_distance.setVisibility(View.VISIBLE);
						ui_main_screen.ui_txw_distance.setText(device.getDistanceAsString());
						ui_ibtn_rho.setImageResource(R.drawable.bt_ro_on_states);
						ui_ibtn_r.setImageResource(R.drawable.bt_r_off_states);
					} else {
						ui_main_screen.ui_txw_distance.setVisibility(View.GONE);
						ui_ibtn_rho.setImageResource(R.drawable.bt_ro_off_states);
						ui_ibtn_r.setImageResource(R.drawable.bt_r_on_states);
					}
					break;
				case CONFIG_CHANGED:
					userMessage(fragmentActivity.getString(R.string.md_configurations_changed), R.drawable.chamfer_small_yellow, true);
					break;
				case NOT_RESPONDING:
					userMessage(fragmentActivity.getString(R.string.not_responding, device.info().getModel()), R.drawable.chamfer_small_yellow, true);
					break;
				// Busy disables start, mode buttons and the options menu; stop and the printer
				// button are left as they are.
				case BUSY:
					userMessage(fragmentActivity.getString(R.string.wait), R.drawable.chamfer_small_yellow, true);
					ui_btn_start.setEnabled(false);
					ui_ibtn_rho.setEnabled(false);
					ui_ibtn_r.setEnabled(false);
					ui_menu_item_options.setEnabled(false);
					break;
				case TEST_CANCELLED:
				case STANDY_BY:
					// Idle or cancelled: start comes back, enabled unless voltage is high, along
					// with the mode buttons and the options menu.
					ui_btn_start.setEnabled(!device.isVoltageHigh());
					ui_btn_start.setVisibility(View.VISIBLE);
					ui_btn_stop.setVisibility(View.GONE);
					ui_ibtn_rho.setEnabled(true);
					ui_ibtn_r.setEnabled(true);
					ui_menu_item_options.setEnabled(true);
					userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
					break;
				case TEST_RUNNING:
					// Running: stop replaces start, mode changes are locked and the value shows
					// the wait text until TEST_FINISHED.
					ui_btn_start.setVisibility(View.GONE);
					ui_btn_stop.setVisibility(View.VISIBLE);
					ui_ibtn_rho.setEnabled(false);
					ui_ibtn_r.setEnabled(false);
					ui_main_screen.ui_txw_ohms.setText(R.string.wait);
					userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red, true);
					break;
			}
		}
	}
}
