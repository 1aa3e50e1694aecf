/*
 * Connects one EM40XX instrument, driven through the modbus `Device`, to the Android screens: it
 * builds the swipe pages, control buttons and toolbar, and turns connection states and `Device`
 * change notifications into enabled controls, status banners and on-screen readings. Finished
 * measurements are stored through `Database` under the current test object, and a chain of dialogs
 * (file manager tabs, test setup, objects, tests list) edits that data. The dialogs share the
 * selection fields (`selSite`, `selObj`, `selTest` and their indices), where "" or -1 means
 * nothing is selected. `createControlButtons`, `setMenuItemOptions` and `createSwipe` must run
 * before `stateChanged` or `update`, which use the views they store without null checks.
 */
package com.soldarix.bluelogg.devices.EM40XX;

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
import android.view.View.OnClickListener;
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
import com.soldarix.modbus.EM40XX.Device;
import com.soldarix.modbus.EM40XX.Measure;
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
 * Acts as the GPS, picture and communication callback, and as the `Observer` of `Device`, which is
 * created with this controller as its listener; `update` is where the instrument's events reach
 * the UI.
 */
public class Controller extends com.soldarix.bluelogg.Controller implements GPS.GpsInterface, Picture.PictureInterface,
		CommInterface, Observer {

	/**
	 * Carries status text posted by the PDF report generator to the main looper, so progress
	 * updates land on the UI thread even though generation runs on a worker thread.
	 */
	private static class nHandler extends Handler {
		/**
		 * Held weakly, so a message still queued does not keep the controller reachable after the
		 * screen is gone.
		 */
		private final WeakReference<Controller> mActivity;

		nHandler(Looper looper, Controller mActivity) {
			super(looper);
			this.mActivity = new WeakReference<>(mActivity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {

			// Null once the controller has been collected; the message is then dropped.
			Controller controller = mActivity.get();

			if (controller != null) {
				// `msg.obj` is expected to be a String. `showStatus` dereferences `dlgProgress`,
				// which the email button creates before it starts the report thread.
				controller.showStatus((String) msg.obj);
			}
		}
	}

	/**
	 * Built once by `createEquipmentDetailsDialog` and reused; `update` refreshes its labels while
	 * it exists.
	 */
	private Dialog ui_dlg_general_setup;
	private MainScreen ui_main_screen;
	/**
	 * The table page from the pager; finished tests are appended to its adapter, and starting new
	 * work clears it.
	 */
	private Charts ui_table;
	private ImageButton ui_ibtn_printer;
	private ImageButton ui_ibtn_rho;
	private ImageButton ui_ibtn_r;
	private Button ui_btn_start;
	private Button ui_btn_stop;
	/**
	 * These three labels exist only after the equipment details dialog has been built, which is
	 * why `FREE_MEMORY` checks for null before writing.
	 */
	private TextView ui_general_txw_battery;
	private TextView ui_general_txw_date;
	private TextView ui_general_txw_free_memory;
	private MenuItem ui_menu_item_options;
	private MenuItem ui_menu_item_about;

	/**
	 * Progress dialog for PDF generation, created lazily on the first email request and then
	 * reused.
	 */
	private Dialog dlgProgress;
	/**
	 * Selection strings shared by the dialogs; "" means no selection. Delete handlers clear them
	 * before acting on the saved value.
	 */
	private String selOp = "";
	private String selSite = "";
	private String selFileName = "";
	private String selObj = "";
	private String selTest = "";
	/**
	 * List positions that match the selections above; -1 means none. They are used directly as
	 * indices when removing rows, so they must match the list they came from.
	 */
	private int selSiteIndex;
	private int selFileIndex = -1;
	private int indexOfSelObject = -1;
	private int indexOfSelTest = -1;
	/**
	 * The last banner sent to `Main`, compared by `userMessage` so repeated identical
	 * notifications are not posted again.
	 */
	private String BOX_MESSAGE = "";
	private int BOX_COLOR = 0;
	private boolean BOX_BUSY = false;

	/**
	 * Format for the stored test date; the fixed `Locale.US` keeps digits and separators the same
	 * whatever the phone's language.
	 */
	private final SimpleDateFormat savedDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

	private final FragmentActivity fragmentActivity;
	private final CommonUI mCommonUI;
	private final Picture picture;
	private final GPS mGPS;
	private final Audio audio;
	private final GoogleMaps map;
	private final ReportPDF report;
	private final Device device;
	private final Database database;

	/**
	 * Construction order matters: `Device` must exist before `Database`, because the database is
	 * keyed on the model reported by `device.info()`. The folder, company and sites files are
	 * created up front so that later dialogs can read them.
	 */
	public Controller(FragmentActivity activity, CommonUI commonUI, String serial, String serialPort) {

		fragmentActivity = activity;
		mCommonUI = commonUI;
		// `Picture` is a shared instance, re-initialised here with this activity and controller as
		// its callback.
		picture = Picture.getInstance();
		picture.initialize(activity, this);
		mGPS = new GPS(this, activity);
		audio = new Audio(activity);
		map = new GoogleMaps(activity);
		// The handler is bound to the main looper, so status texts the report sends from its
		// worker thread are shown on the UI thread.
		report = new ReportPDF(activity, new nHandler(Looper.getMainLooper(), this));

		// The `DeviceInfo` is built from `serial`, then its serial is set to `serialPort` before
		// the `Device` is created from it.
		DeviceInfo deviceInfo = new DeviceInfo(serial);
		deviceInfo.setSerial(serialPort);
		device = new Device(deviceInfo, this);
		database = new Database(activity, device.info().getModel());
		database.setEquipmentModel(device.info().getModel(), device.info().getSerial());

		database.createFolder();
		database.createCompanyFile();
		database.createSitesFile();
	}

	/**
	 * Forwards a banner to `Main` only if the text, the drawable passed as `color`, or the busy
	 * flag differs from the last one sent. For example, a second `BUSY` event with the same wait
	 * text and yellow drawable is ignored.
	 */
	private void userMessage(String message, int color, boolean busy) {
		if (!BOX_MESSAGE.equals(message) || BOX_COLOR != color || BOX_BUSY != busy) {
			BOX_MESSAGE = message;
			BOX_COLOR = color;
			BOX_BUSY = busy;
			((Main) fragmentActivity).message(message, color, busy);
		}
	}

	/**
	 * When the layout has no pager, the method returns before `ui_main_screen` and `ui_table` are
	 * assigned, so both stay null.
	 */
	@Override
	public void createSwipe() {
		PagerAdapter pagerAdapter = new PagerAdapter(fragmentActivity.getSupportFragmentManager(),
				fragmentActivity.getBaseContext());
		ViewPager viewPager = fragmentActivity.findViewById(R.id.pager);
		if (viewPager == null) {
			return;
		}
		viewPager.setAdapter(pagerAdapter);
		// An offscreen limit equal to the page count keeps every page alive, so the views held
		// through `mainScreen()` and `table()` stay attached while the user swipes.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

		// These references come from the adapter right after it is set, and all later reading
		// updates go through them.
		ui_main_screen = pagerAdapter.mainScreen();
		ui_table = pagerAdapter.table();

		SlidingTabLayout slidingTabLayout = fragmentActivity.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setDistributeEvenly(true);
		slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
		slidingTabLayout.setBackground(AppCompatResources.getDrawable(fragmentActivity, R.drawable.chamfer_black_top));

		// Fixed colours for every tab; the position argument is ignored.
		SlidingTabLayout.TabColorizer tabColorizer = new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return Color.GRAY;
			}

			@Override
			public int getDividerColor(int position) {
				return Color.WHITE;
			}

		};
		slidingTabLayout.setCustomTabColorizer(tabColorizer);
		slidingTabLayout.setViewPager(viewPager);
	}

	/**
	 * Replaces whatever the container held with the instrument's control row. Start, printer and
	 * the two mode buttons begin disabled and are enabled only by `update` events such as
	 * `STANDY_BY` or `PRINTER_READY`.
	 */
	@Override
	public void createControlButtons(final LinearLayout ui_ll_controls) {
		View view = View.inflate(fragmentActivity, R.layout.em4058_control_buttons, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ui_ll_controls.removeAllViews();
		ui_ll_controls.addView(view);
		ui_btn_start = view.findViewById(R.id.btn_start);
		ui_btn_stop = view.findViewById(R.id.btn_stop);
		ui_ibtn_printer = view.findViewById(R.id.btn_print);
		ui_ibtn_rho = view.findViewById(R.id.btn_ro);
		ui_ibtn_r = view.findViewById(R.id.btn_r);
		ui_btn_start.setEnabled(false);
		ui_ibtn_printer.setEnabled(false);
		ui_ibtn_rho.setEnabled(false);
		ui_ibtn_r.setEnabled(false);

		// Swaps Start for Stop as soon as the command is sent, without waiting for `TEST_RUNNING`,
		// which makes the same swap.
		ui_btn_start.setOnClickListener(v -> {
			device.writeStart();
			ui_btn_start.setVisibility(View.GONE);
			ui_btn_stop.setVisibility(View.VISIBLE);
		});

		// Stop only sends the command; Start comes back when `STANDY_BY` or `TEST_CANCELLED`
		// arrives.
		ui_btn_stop.setOnClickListener(v -> device.writeStop());

		ui_ibtn_printer.setOnClickListener(v -> device.writePrinter());

		// The R button opens the settings dialog for resistance (frequency choice); the rho button
		// at the next listener opens it for resistivity (distance choice).
		ui_ibtn_r.setOnClickListener(v -> createSettingsDialog(true));

		ui_ibtn_rho.setOnClickListener(v -> createSettingsDialog(false));
	}

	/**
	 * Hides save and export for this instrument. Every tool button except the file manager starts
	 * disabled; loading a file, choosing an object or finishing a test enables them later.
	 */
	@Override
	public void setToolBarId(final int toolbarId) {
		LinearLayout ll = fragmentActivity.findViewById(toolbarId);
		ll.findViewById(R.id.bt_save).setVisibility(View.GONE);
		ll.findViewById(R.id.bt_export).setVisibility(View.GONE);
		ImageButton btn_details = ll.findViewById(R.id.bt_details);
		ImageButton btn_map = ll.findViewById(R.id.btn_map);
		ImageButton bt_manager = ll.findViewById(R.id.bt_manager);
		ImageButton bt_picture = ll.findViewById(R.id.bt_picture);
		ImageButton bt_gps = ll.findViewById(R.id.bt_gps);
		ImageButton bt_record = ll.findViewById(R.id.bt_record);

		btn_details.setEnabled(false);
		btn_details.setOnClickListener(v -> createObjectsDialog());

		btn_map.setEnabled(false);
		btn_map.setOnClickListener(v -> map());

		bt_manager.setOnClickListener(v -> showSavedFiles());

		bt_picture.setEnabled(false);
		bt_picture.findViewById(R.id.bt_picture).setOnClickListener(v -> {
			// Each permission request uses a code (201 picture, 202 GPS, 200 audio) that
			// `permissionCallback` maps back to the same action once the permission is granted.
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

	/**
	 * Maps connection states from the communication layer. 0 and 5 lead to `stateDisconnected`, 4
	 * to `stateNotResponding`, and 2 to `syncDevice`; any other value is ignored. The controls are
	 * also reset here, and `ui_menu_item_options` must already be set.
	 */
	@Override
	public void stateChanged(int state) {
		switch (state) {
		// States 0 and 5 share one branch: controls return to the idle layout and stay disabled
		// until the device reports again.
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
		// Only the device is told; the controls are left as they are.
		case 4:
			device.stateNotResponding();
			break;
		// A sync is requested, and the controls stay disabled until the resulting `Device` events
		// (such as `STANDY_BY`) re-enable them through `update`.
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
	public void processResponse(int what, String message) {
		// Exceptions from decoding a response are logged here, so one malformed reply does not
		// reach the communication layer that delivered it.
		try {
			device.messageReceived(what, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outgoing frames from the communication interface go to the same `Main` queue as
	 * `addMessage`.
	 */
	@Override
	public void sendMessage(Message message) {
		((Main) fragmentActivity).addMessage(message);
	}

	/**
	 * Supplies the device's own status request, taken from `Device`.
	 */
	@Override
	public Message statusMessage() {
		return device.getStatusMessage();
	}

	/**
	 * For this instrument, reading the general configuration means opening the options dialog.
	 */
	@Override
	public void readGeneralConfig() {
		createOptionsDialog();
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
	 * Looks up each item only on the first call; later calls keep the first items found, even when
	 * passed another menu.
	 */
	@Override
	public void setMenuItemOptions(Menu menu, int ui_menu_item) {
		if (ui_menu_item_options == null) {
			ui_menu_item_options = menu.findItem(ui_menu_item);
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
	 * Stops any GPS fix in progress and releases the picture helper.
	 */
	@Override
	public void onClose() {
		if (mGPS != null) {
			mGPS.cancel();
		}
		if (picture != null) {
			picture.close();
		}
	}

	/**
	 * Re-runs the action that asked for permission, using the same codes as the toolbar listeners.
	 */
	@Override
	public void permissionCallback(int type) {
		switch (type) {
		case 201:
			takePicture();
			break;
		case 202:
			getGPS();
			break;
		case 200:
			recordAudio();
			break;
		}
	}

	/**
	 * Status 0 means a fix is being taken: navigation buttons are disabled and the GPS icon shows
	 * a wait image. Status 2 restores them, enabling the map only if the current object already
	 * has a stored first GPS field. Status 1 stores the new data.
	 */
	@Override
	public void GpsData(final int status, final String[] gpsData) {
		switch (status) {
		case 0:
			enableButtonImage(R.id.bt_manager, false);
			enableButtonImage(R.id.btn_map, false);
			enableButtonImage(R.id.bt_details, false);
			changeButtonImage(R.id.bt_gps, R.drawable.ic_wait, false);
			break;
		case 2:
			enableButtonImage(R.id.bt_manager, true);
			enableButtonImage(R.id.btn_map, !(database.getGpsData(database.getCurrentObject())[0].equals("")));
			enableButtonImage(R.id.bt_details, true);
			changeButtonImage(R.id.bt_gps, R.drawable.ic_gps_small, true);
			break;
		case 1:
			// With status 1 and null data nothing changes, so the buttons stay as status 0 left
			// them.
			if (gpsData != null) {
				// The stored record is the current object's name followed by the four GPS fields,
				// in the order they arrived.
				String[] gpsDatax = {database.getCurrentObject(), gpsData[0], gpsData[1], gpsData[2], gpsData[3]};
				database.addGpsData(gpsDatax);
				enableButtonImage(R.id.bt_manager, true);
				enableButtonImage(R.id.btn_map, true);
				enableButtonImage(R.id.bt_details, true);
				changeButtonImage(R.id.bt_gps, R.drawable.ic_gps_small, true);
			}
			break;
		}
	}

	/**
	 * Builds one marker for each object of the loaded test site. For example, with three objects
	 * where one has an empty second field, two markers are passed to the map; with none, the map
	 * is not opened.
	 */
	private void map() {
		if (database == null) {
			return;
		}
		// An empty test site name means no file is loaded, so there is nothing to map.
		if (!database.getCurrentTestSiteName().equals("")) {
			ArrayList<MapData> mapData = new ArrayList<>();
			for (String object : database.getObjects()) {
				String[] gpsData = database.getGpsData(object);
				// The first two GPS fields are parsed as latitude and longitude; the last two are
				// passed through as text.
				if (!gpsData[0].equals("") && !gpsData[1].equals("")) {
					double latitude = Double.parseDouble(gpsData[0]);
					double longitude = Double.parseDouble(gpsData[1]);
					MapData mapDataRaw = new MapData(object, latitude, longitude, gpsData[2], gpsData[3]);
					mapData.add(mapDataRaw);
				}
			}
			// The map is drawn with the "snapshot" picture file.
			if (!mapData.isEmpty()) {
				map.showMap(database.getPictureFile("snapshot"), mapData);
			}
		}
	}

	/**
	 * Needs a current object. If the object has no first GPS field a new fix is requested;
	 * otherwise the GPS helper asks the user to confirm replacing the stored values.
	 */
	private void getGPS() {
		if (database == null) {
			return;
		}
		if (!database.getCurrentObject().equals("")) {
			if (database.getGpsData(database.getCurrentObject())[0].equals("")) {
				mGPS.getDataGPS();
			} else {
				mGPS.dialogConfirmReplace(database.getGpsData(database.getCurrentObject()));
			}
		}
	}

	/**
	 * Two sources of test identity, tried in order. The tests list dialog sets `selObj` and
	 * `selTest` explicitly; otherwise the current object and its current test number from the
	 * database are used.
	 */
	private void recordAudio() {
		if (!selObj.equals("") && !selTest.equals("")) {
			audio.setFile(database.computeNewAudioFile(selObj, selTest));
			audio.showDialog(selObj, selTest);
		} else if (!database.getCurrentObject().equals("") && !database.getCurrentTestNumber().equals("")) {
			// The audio file name uses the cleaned object name, while the dialog shows the raw
			// current object name.
			String testObject = database.getCurrentObjectClean();
			String testNumber = database.getCurrentTestNumber();
			audio.setFile(database.computeNewAudioFile(testObject, testNumber));
			audio.showDialog(database.getCurrentObject(), testNumber);
		}
	}

	/**
	 * Status 0 shows a wait icon and disables the picture button; 1 restores it. The change is
	 * posted to the UI thread, so it works whichever thread calls it.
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

	/**
	 * The target file comes from the database, which decides the picture name for the current
	 * object.
	 */
	private void takePicture() {
		if (database == null) {
			return;
		}
		File file = database.getPictureFile();
		picture.showDialog(file);
	}

	/**
	 * Same forwarding as `sendMessage`, exposed for callers that add messages to `Main`'s queue
	 * directly.
	 */
	@Override
	public void addMessage(Message message) {
		((Main) fragmentActivity).addMessage(message);
	}

	/**
	 * Requires `dlgProgress` to exist; it is reached only through `nHandler`, while a report is
	 * running.
	 */
	private void showStatus(String status) {
		((TextView) dlgProgress.findViewById(R.id.status)).setText(status);
	}

	private void setSelOp(String selOp) {
		this.selOp = selOp;
	}

	private void setSelSite(String selSite) {
		this.selSite = selSite;
	}

	private void setSelObj(String selObj) {
		this.selObj = selObj;
	}

	/**
	 * The map button ends up enabled only if some object of the loaded file has a non-empty first
	 * GPS field. It is disabled first, so a null object list leaves it off.
	 */
	private void checkGpsData() {
		enableButtonImage(R.id.btn_map, false);
		if (database.getObjects() == null) {
			return;
		}
		// Stops at the first object with GPS data, since one marker is enough for the map to open.
		for (String obj : database.getObjects()) {
			if (!database.getGpsData(obj)[0].equals("")) {
				enableButtonImage(R.id.btn_map, true);
				break;
			}
		}
	}

	/**
	 * A new dialog is built on each call. The auto-connect switch writes to the device and then
	 * mirrors the device's stored value back to `Main`, so both hold the same setting.
	 */
	private void createOptionsDialog() {
		final Dialog dlg = new Dialog(fragmentActivity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.dialog_options);
		if (dlg.getWindow() != null) {
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.options);
		((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_states);
		SwitchCompat sw = dlg.findViewById(R.id.switch_connection);
		sw.setChecked(device.getAutoConn());
		sw.setOnCheckedChangeListener((buttonView, state) -> {
			device.setAutoConn(state);
			((Main) fragmentActivity).updateAutoConn(device.getAutoConn());
		});

		Button btn_device = dlg.findViewById(R.id.btn_switch);
		btn_device.setEnabled(true);
		// Requests the basic device data before the details dialog opens; the dialog shows
		// placeholders until `DEVICE_BASIC` triggers a refresh.
		btn_device.setOnClickListener(v -> {
			device.syncDeviceBasic();
			createEquipmentDetailsDialog(true);
			dlg.dismiss();
		});

		dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlg.dismiss());

		dlg.findViewById(R.id.btn_cancel).setOnClickListener(v -> dlg.dismiss());

		dlg.show();
	}

	/**
	 * The dialog and its labels are built once and cached in `ui_dlg_general_setup`. The date and
	 * erase listeners and the label texts are set again on each call. `update(DEVICE_BASIC)` calls
	 * this with `showDlg` false just to refresh the labels, which may build the dialog without
	 * showing it.
	 */
	private void createEquipmentDetailsDialog(boolean showDlg) {
		if (ui_dlg_general_setup == null) {
			ui_dlg_general_setup = new Dialog(fragmentActivity);

			ui_dlg_general_setup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ui_dlg_general_setup.setContentView(R.layout.dialog_equipment_details);
			if (ui_dlg_general_setup.getWindow() != null) {
				ui_dlg_general_setup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			((TextView) ui_dlg_general_setup.findViewById(R.id.dlg_title)).setText(R.string.equipment_details);
			((ImageView) ui_dlg_general_setup.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_device_generic);
			((TextView) ui_dlg_general_setup.findViewById(R.id.lbl_model)).setText(device.info().getModel());
			((TextView) ui_dlg_general_setup.findViewById(R.id.lbl_serial)).setText(device.info().getSerial());

			// Stored in fields so that `update` can write to them later (`FREE_MEMORY`).
			ui_general_txw_date = ui_dlg_general_setup.findViewById(R.id.lbl_date);
			ui_general_txw_battery = ui_dlg_general_setup.findViewById(R.id.lbl_battery);
			ui_general_txw_free_memory = ui_dlg_general_setup.findViewById(R.id.lbl_mem);

			ui_dlg_general_setup.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> ui_dlg_general_setup.dismiss());

			View btn_refresh = ui_dlg_general_setup.findViewById(R.id.btn_refresh);
			// Refresh puts wait text on all three labels and asks for the basic data again; the
			// labels are filled when `DEVICE_BASIC` arrives.
			btn_refresh.setOnClickListener(v -> {
				ui_general_txw_free_memory.setText(R.string.wait);
				ui_general_txw_date.setText(R.string.wait);
				ui_general_txw_battery.setText(R.string.wait);
				device.syncDeviceBasic();
			});
		}

		View btn_send_date = ui_dlg_general_setup.findViewById(R.id.btn_date);
		// Sets the device clock to the phone's current date and time, writes it, then reads the
		// data back so the label shows what the device now reports.
		btn_send_date.setOnClickListener(v -> {
			ui_general_txw_date.setText(R.string.wait);
			device.setDate(new Date());
			device.writeDate();
			device.syncDeviceBasic();
		});

		View btn_erase = ui_dlg_general_setup.findViewById(R.id.btn_erase);
		// The memory erase is sent only after a yes/no confirmation; the free memory label shows
		// wait until the device reports again.
		btn_erase.setOnClickListener(v -> {
			final Dialog dlg = new Dialog(fragmentActivity);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setContentView(R.layout.dialog_yes_no);
			if (dlg.getWindow() != null) {
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
			((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) dlg.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);

			dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(w -> dlg.dismiss());

			dlg.findViewById(R.id.btn_no).setOnClickListener(w -> dlg.dismiss());

			Button btnYes = dlg.findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(w -> {
				ui_general_txw_free_memory.setText(R.string.wait);
				device.writeEraseMemory();
				dlg.dismiss();
			});

			dlg.show();
		});

		// Fills the labels from the device's last known values: date and time are joined with a
		// space, and battery gets a " %" suffix.
		ui_general_txw_free_memory.setText(device.getFreeMemory());
		ui_general_txw_date.setText(device.getDateAsString() + " " + device.getTimeAsString());
		ui_general_txw_battery.setText(device.getBatteryLevel() + " %");

		// When shown at the user's request a sync has just been asked for, so memory and date show
		// wait instead of stale values. Battery keeps its last value.
		if (showDlg) {
			ui_general_txw_free_memory.setText(R.string.wait);
			ui_general_txw_date.setText(R.string.wait);
			ui_dlg_general_setup.show();
		}
	}

	/**
	 * `setResistance` chooses between two forms of one dialog. True lists
	 * `Device.FREQUENCIES_STR`; false lists "Rx" followed by "1 m" to "50 m". The spinner position
	 * is saved directly as the device's frequency or distance index, then the setup is written.
	 */
	private void createSettingsDialog(final boolean setResistance) {
		final Dialog dlg = new Dialog(fragmentActivity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.dialog_empty);
		dlg.setCanceledOnTouchOutside(false);
		if (dlg.getWindow() != null) {
			dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
			dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_small);

		ArrayList<String> options = new ArrayList<>();
		if (setResistance) {
			((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.earth_resistance);
			((TextView) dlg.findViewById(R.id.txw_label)).setText(R.string.frequency);
			options.addAll(Arrays.asList(Device.FREQUENCIES_STR));
		} else {
			((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.soil_resistivity);
			((TextView) dlg.findViewById(R.id.txw_label)).setText(R.string.distance);
			// Distance choices are 51 entries: index 0 is "Rx" and index n is "n m". For example,
			// choosing "5 m" stores distance 5.
			options.add("Rx");
			for (int i = 0; i < 50; i++) {
				options.add((i + 1) + " m");
			}
		}
		final Spinner spn_options = dlg.findViewById(R.id.spn_option);
		ArrayAdapter<String> ar_adapter = new ArrayAdapter<>(fragmentActivity,
				android.R.layout.simple_spinner_dropdown_item, options);
		spn_options.setAdapter(ar_adapter);
		// Opens on the device's current index, which must fall within the list just built.
		if (setResistance) {
			spn_options.setSelection(device.getFrequency());
		} else {
			spn_options.setSelection(device.getDistance());
		}

		Button btn_yes = dlg.findViewById(R.id.bt_yes);
		btn_yes.setText(R.string.save);
		btn_yes.setOnClickListener(v -> {
			int index = spn_options.getSelectedItemPosition();
			if (setResistance) {
				// Picking the last frequency entry selects mode 1, which `TEST_FINISHED` reports
				// as five per-frequency results; any other entry selects mode 0 with that single
				// frequency index. Either way the index is stored as the frequency.
				if (index == spn_options.getCount() - 1) {
					device.setMode(1);
				} else {
					device.setMode(0);
				}
				device.setFrequency(index);
			} else {
				// Resistivity always uses mode 2. `MODE` later shows the rho icon only when the
				// distance is above 0, so "Rx" keeps the resistance icon.
				device.setMode(2);
				device.setDistance(index);
			}
			device.writeSetup();
			dlg.dismiss();
		});

		Button btn_no = dlg.findViewById(R.id.bt_no);
		btn_no.setText(R.string.cancel);
		btn_no.setOnClickListener(v -> dlg.dismiss());

		dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlg.dismiss());

		dlg.show();
	}

	/**
	 * Opens the manager on its first tab, the saved files.
	 */
	private void showSavedFiles() {
		createManagerDialog(0);
	}

	/**
	 * `index` selects the starting tab. The tab order (0 files, 1 sites, 2 operators, 3 company)
	 * must match the switch below and the indices callers pass, such as 1 after site edits and 2
	 * after operator edits.
	 */
	private void createManagerDialog(int index) {
		final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(R.layout.dialog_tab);
		if (dlg.getWindow() != null) {
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		}

		TabHost tabHost = dlg.findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		View tabIndicator0 = getTabIndicator(
				fragmentActivity.getResources().getString(R.string.files_manager), R.drawable.ic_manager_small,
				tabHost);
		addTabSpec(tabIndicator0, R.id.dlg_savedfiles, tabHost);
		// Only the files tab is wired now; the others are wired by the change listener when first
		// shown.
		setTabSavedFilesFunctions(dlg);

		View tabIndicator4 = getTabIndicator(fragmentActivity.getResources().getString(R.string.clients),
				R.drawable.ic_sites, tabHost);
		addTabSpec(tabIndicator4, R.id.dlg_sites, tabHost);

		View tabIndicator1 = getTabIndicator(
				fragmentActivity.getResources().getString(R.string.operators), R.drawable.ic_operator, tabHost);
		addTabSpec(tabIndicator1, R.id.dlg_operator, tabHost);

		View tabIndicator2 = getTabIndicator(
				fragmentActivity.getResources().getString(R.string.firm), R.drawable.ic_company, tabHost);
		addTabSpec(tabIndicator2, R.id.dlg_comp, tabHost);

		TabHost finalTabHost = tabHost;
		// Each tab switch re-reads that tab's data from the database and rebinds its buttons, so
		// lists reflect edits made since the last visit.
		tabHost.setOnTabChangedListener(s -> {
			int i = finalTabHost.getCurrentTab();
			switch (i) {
			case 0:
				setTabSavedFilesFunctions(dlg);
				break;
			case 1:
				setTabSitesFunctions(dlg);
				break;
			case 2:
				setTabOperatorsFunctions(dlg);
				break;
			case 3:
				setTabCompanyFunctions(dlg);
				break;
			}
		});
		Button btn_cancel = dlg.findViewById(R.id.btn_close_manager);
		btn_cancel.setOnClickListener(v -> dlg.dismiss());
		// Called after the listener is registered, so a non-zero `index` fires the listener and
		// wires that tab. Index 0 causes no change and relies on the wiring done above.
		tabHost.setCurrentTab(index);
		dlg.show();
	}

	/**
	 * Inflated against the tab widget for layout parameters but not attached; `addTabSpec`
	 * attaches it. Titles are upper-cased in the device locale.
	 */
	private View getTabIndicator(String title, int icon, TabHost tabs) {
		final LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
		final View view = inflater.inflate(R.layout.tab_indicator, tabs.getTabWidget(), false);
		final TextView tv = (TextView) view.findViewById(R.id.tab_title);
		tv.setText(title.toUpperCase(Locale.getDefault()));
		final ImageView img = (ImageView) view.findViewById(R.id.tab_icon);
		img.setImageResource(icon);
		return view;
	}

	private void addTabSpec(final View tabIndicator, final int tabId, TabHost tabs) {
		// The tag is built from the content id, giving each tab a distinct tag.
		final TabHost.TabSpec tabSpecId = tabs.newTabSpec("tab_" + tabId);
		tabSpecId.setIndicator(tabIndicator);
		tabSpecId.setContent(tabId);
		tabs.addTab(tabSpecId);
	}

	/**
	 * Wires the saved files tab. Selecting a row stores its name in `selSite` and its position in
	 * `selSiteIndex`, and shows its details. Load, delete and email act on that selection and stay
	 * disabled until there is one.
	 */
	private void setTabSavedFilesFunctions(Dialog dlg) {
		final ListView ll_files = dlg.findViewById(R.id.list_savedfiles);
		final Button btn_load = dlg.findViewById(R.id.btn_load);
		final Button btn_del = dlg.findViewById(R.id.btn_delete);
		final Button btn_new = dlg.findViewById(R.id.btn_new);
		final Button btn_email = dlg.findViewById(R.id.btn_email);

		enableButton(btn_load, false);
		enableButton(btn_del, false);
		enableButton(btn_email, false);

		// `data` backs the adapter, so removing a row from it and notifying the adapter updates
		// the list.
		final ArrayList<ListSites> data = database.getSavedFiles();
		final ListSitesDetails det = new ListSitesDetails(fragmentActivity, data);
		ll_files.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ll_files.setAdapter(det);
		ll_files.setOnItemClickListener((parent, view, position, id) -> {
			ListSites int_item = (ListSites) parent.getItemAtPosition(position);
			// The row's name is stored both as the selected site and as `selObj`.
			selSite = int_item.getUrl();
			setSelObj(selSite);
			selSiteIndex = position;
			det.setSelectedFileDetails(database.getDataFileDetails(selSite));
			det.setSelectedIndex(position);
			det.notifyDataSetChanged();
			enableButton(btn_load, true);
			enableButton(btn_del, true);
			enableButton(btn_email, true);
		});
		// When a file is already loaded, it is preselected by matching its folder name against the
		// list. If nothing matches, `selFileIndex` keeps its previous value (initially -1).
		if (database.getDataFolder() != null) {
			selFileName = database.getDataFolder().getName();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getUrl().equals(selFileName)) {
					selFileIndex = i;
				}
			}
			selSite = selFileName;
			selSiteIndex = selFileIndex;
			det.setSelectedFileDetails(database.getDataFileDetails(selSite));
			det.setSelectedIndex(selFileIndex);
			ll_files.setItemChecked(selFileIndex, true);
			det.notifyDataSetChanged();
			enableButton(btn_load, true);
			enableButton(btn_del, true);
			enableButton(btn_email, true);
		}
		// Loading stops any GPS fix, records the selection as the loaded file, and clears the
		// current object, since the new file has its own objects. The map button is recomputed for
		// that file before the objects dialog opens.
		btn_load.setOnClickListener(v -> {
			mGPS.cancel();
			selFileName = selSite;
			selFileIndex = selSiteIndex;
			database.loadDataFile(selFileName);
			database.setCurrentObject("");
			enableButtonImage(R.id.bt_details, true);
			enableButtonImage(R.id.bt_record, false);
			checkGpsData();
			dlg.dismiss();
			createObjectsDialog();
		});

		// The PDF report is built on a worker thread while the progress dialog is shown; status
		// lines reach the dialog through `nHandler`.
		btn_email.setOnClickListener(v -> {
			if (selSite.equals("")) {
				return;
			}
			if (dlgProgress == null) {
				creatDialogProgress();
			}
			dlgProgress.show();
			new Thread(() -> {
				report.generate(database, selSite);
				dlgProgress.dismiss();
			}).start();
		});

		// The deletion happens only after confirmation and only if a file is still selected.
		// `selSite` is cleared first so a repeated tap does nothing.
		btn_del.setOnClickListener(v -> {
			final Dialog dlg1 = new Dialog(fragmentActivity);
			dlg1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg1.setCanceledOnTouchOutside(false);
			dlg1.setContentView(R.layout.dialog_yes_no);
			if (dlg1.getWindow() != null) {
				dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) dlg1.findViewById(R.id.dlg_title)).setText(R.string.file_delete);
			((ImageView) dlg1.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) dlg1.findViewById(R.id.message)).setText(R.string.file_delete_confirm);

			dlg1.findViewById(R.id.btn_close_dlg).setOnClickListener(v1 -> dlg1.dismiss());
			dlg1.findViewById(R.id.btn_no).setOnClickListener(v1 -> dlg1.dismiss());

			Button bt_yes = dlg1.findViewById(R.id.btn_yes);
			bt_yes.setOnClickListener(v1 -> {
				if (!selSite.equals("")) {
					String fileName = selSite;
					selSite = "";
					database.deleteDataFile(fileName);
					// Deleting the loaded file also resets the in-memory database, the main
					// readings, the table and the object tool buttons, so nothing on screen points
					// at the removed data.
					if (fileName.equals(selFileName)) {
						mGPS.cancel();
						database.clear();
						selFileName = "";
						selFileIndex = -1;
						selSiteIndex = -1;
						ui_table.getAdapter().clear();
						ui_main_screen.ui_txw_test_number.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms_270Hz.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms_570Hz.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms_870Hz.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms_1170Hz.setText(R.string.dashes);
						ui_main_screen.ui_txw_ohms_1470Hz.setText(R.string.dashes);
						enableButtonImage(R.id.bt_details, false);
						enableButtonImage(R.id.bt_gps, false);
						enableButtonImage(R.id.bt_picture, false);
						enableButtonImage(R.id.bt_record, false);
						enableButtonImage(R.id.btn_map, false);
						database.setCurrentObject("");
					}
					selObj = "";
					selTest = "";
					// The row is removed by the adapter's selected index, not by `selSiteIndex`.
					int delindex = det.getSelectedIndex();
					data.remove(delindex);
					ll_files.setItemChecked(-1, true);
					det.setSelectedIndex(-1);
					det.notifyDataSetChanged();
					enableButton(btn_email, false);
					enableButton(btn_load, false);
					enableButton(btn_del, false);
				}
				dlg1.dismiss();
			});
			dlg1.show();
		});

		// Starting a new test needs a site. With more than one spinner entry the setup dialog
		// opens directly; otherwise the site form opens with id 1, which continues to test setup
		// after saving.
		btn_new.setOnClickListener(v -> {
			enableButtonImage(R.id.bt_record, false);
			if (database.getSitesForSpinner().length > 1) {
				mGPS.cancel();
				createTestSetupDialog();
			} else {
				createSiteAddDialog(1);
			}
			dlg.dismiss();
		});
	}

	/**
	 * Wires the sites tab. The list is sorted before display, and the clicked position indexes
	 * into that sorted list, which the delete handler removes from.
	 */
	private void setTabSitesFunctions(final Dialog v) {

		final ListView ll_sites = v.findViewById(R.id.list_sites);
		final Button btn_new_site = v.findViewById(R.id.btn_sites_new);
		final Button btn_site_del = v.findViewById(R.id.btn_site_delete);
		final Button btn_site_edit = v.findViewById(R.id.btn_sites_edit);

		enableButton(btn_site_edit, false);
		enableButton(btn_site_del, false);

		List<String> data;
		// With no sites, an empty list is shown so that the adapter and delete code still have a
		// list to work on.
		if (database.getSites() != null) {
			data = database.getSites();
			Collections.sort(data);
		} else {
			data = new ArrayList<>();
		}
		final List<String> finalData = data;
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_list_item,
				R.id.text1, finalData);
		ll_sites.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ll_sites.setAdapter(adapter);
		ll_sites.setOnItemClickListener((parent, view, position, id) -> {
			String s = ((TextView) view).getText().toString();
			setSelSite(s);
			selSiteIndex = position;
			enableButton(btn_site_edit, true);
			enableButton(btn_site_del, true);
		});
		// Id 0 makes the add form return to this tab (index 1) when it closes.
		btn_new_site.setOnClickListener(v1 -> {
			createSiteAddDialog(0);
			selSiteIndex = -1;
			v.dismiss();
		});
		// Clears the selection before opening the edit form, which rebuilds the manager on return.
		btn_site_edit.setOnClickListener(v1 -> {
			if (!selSite.equals("")) {
				String siteDetails = selSite;
				selSite = "";
				selSiteIndex = -1;
				createSiteDetailsDialog(siteDetails);
				v.dismiss();
			}
		});
		btn_site_del.setOnClickListener(v1 -> {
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

			dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(w -> dlg.dismiss());

			dlg.findViewById(R.id.btn_no).setOnClickListener(w -> dlg.dismiss());

			Button btnYes = dlg.findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(w -> {
				// Needs both the name and the position: the name removes the site from the
				// database and the position removes the row from the sorted list.
				if (!selSite.equals("") && selSiteIndex != -1) {
					String s = selSite;
					selSite = "";
					database.removeSite(s);
					int i = selSiteIndex;
					selSiteIndex = -1;
					finalData.remove(i);
					ll_sites.setItemChecked(-1, true);
					adapter.notifyDataSetChanged();
					enableButton(btn_site_edit, false);
					enableButton(btn_site_del, false);
				}
				dlg.dismiss();
			});

			dlg.show();
		});
	}

	/**
	 * Wires the operators tab. With no operators, a single empty row is shown. Only edit depends
	 * on a selection.
	 */
	private void setTabOperatorsFunctions(final Dialog v) {
		final ListView lv_operator = v.findViewById(R.id.list_operator);
		String[] data = new String[]{""};

		if (database.getOperators() != null) {
			data = database.getOperators();
			Arrays.sort(data);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_list_item,
				R.id.text1, data);
		lv_operator.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv_operator.setAdapter(adapter);
		lv_operator.setOnItemClickListener((parent, view, position, id) -> {
			// The list marks the default operator by appending a space and the localized
			// "defaults" word; that suffix is removed to get the stored name. For example, "X"
			// plus the suffix becomes "X".
			if (view instanceof TextView) {
				setSelOp(((TextView) view).getText().toString()
						.replace(" " + fragmentActivity.getResources().getString(R.string.defaults), ""));
			}
		});
		final Button btn_new_operator = v.findViewById(R.id.btn_operator_new);
		btn_new_operator.setOnClickListener(v1 -> {
			createOperatorAddDialog();
			v.dismiss();
		});
		final Button btn_operator_edit = v.findViewById(R.id.btn_operator_edit);
		// The selection is cleared before the details form opens; the form reopens the manager on
		// tab 2 when it closes.
		btn_operator_edit.setOnClickListener(v1 -> {
			if (!selOp.equals("")) {
				String opDetails = selOp;
				selOp = "";
				createOperatorDetailsDialog(opDetails);
				v.dismiss();
			}
		});
	}

	/**
	 * Company details are seven strings in a fixed order (name, address, city, state, zip, phone,
	 * fax), used both to fill the fields and to save them. If none are stored, the fields are left
	 * empty.
	 */
	private void setTabCompanyFunctions(final Dialog v) {
		String[] companyDetails = database.getCompany();
		final TextView txv_company = v.findViewById(R.id.txt_company);
		final TextView txv_address = v.findViewById(R.id.txt_address);
		final TextView txv_city = v.findViewById(R.id.txt_city);
		final TextView txv_state = v.findViewById(R.id.txt_state);
		final TextView txv_zip = v.findViewById(R.id.txt_zip);
		final TextView txv_phone = v.findViewById(R.id.txt_phone);
		final TextView txv_fax = v.findViewById(R.id.txt_fax);
		if (companyDetails != null) {
			txv_company.setText(companyDetails[0]);
			txv_address.setText(companyDetails[1]);
			txv_city.setText(companyDetails[2]);
			txv_state.setText(companyDetails[3]);
			txv_zip.setText(companyDetails[4]);
			txv_phone.setText(companyDetails[5]);
			txv_fax.setText(companyDetails[6]);
		}

		final Button btn_save_company = v.findViewById(R.id.btn_firm_save);
		btn_save_company.setOnClickListener(v13 -> {
			database.updateCompany(txv_company.getText().toString(), txv_address.getText().toString(),
					txv_city.getText().toString(), txv_state.getText().toString(), txv_zip.getText().toString(),
					txv_phone.getText().toString(), txv_fax.getText().toString());
			v.dismiss();
		});

		final Button btn_new_company = v.findViewById(R.id.btn_firm_clean);
		// Clears only the fields on screen; nothing is stored until save.
		btn_new_company.setOnClickListener(v12 -> {
			txv_company.setText("");
			txv_address.setText("");
			txv_city.setText("");
			txv_state.setText("");
			txv_zip.setText("");
			txv_phone.setText("");
			txv_fax.setText("");
		});
	}

	/**
	 * Shows the objects of the loaded file and makes the clicked one the current object at once.
	 * The dialog cannot be cancelled; closing is the only exit, and it loads the current object's
	 * stored results into the main table. Several other dialogs call this method to return here.
	 */
	private void createObjectsDialog() {
		// Reset on each open, so a stale position from a previous list cannot be used.
		indexOfSelObject = -1;
		final Dialog dlg = new Dialog(fragmentActivity, R.style.MyThemeCompat);

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setContentView(R.layout.dialog_test_details);

		if (dlg.getWindow() != null) {
			dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.tests_details);
		((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_details_50);
		final TextView ui_txt_testsite = dlg.findViewById(R.id.txt_testsite);
		final TextView ui_txt_contact = dlg.findViewById(R.id.txt_contact);
		final TextView ui_txt_operator = dlg.findViewById(R.id.txt_operator);
		// Site, contact and operator are read from the loaded file, not from the site and operator
		// lists.
		String fileSite = database.getCurrentTestSiteName();
		String[] loadSiteDetails = database.getFileSiteDetails();
		String[] loadOperatorDetails = database.getOperatorFromFile();
		ui_txt_testsite.setText(fileSite);
		ui_txt_contact.setText(loadSiteDetails[0]);
		ui_txt_operator.setText(loadOperatorDetails[0]);

		final Button btn_edit = dlg.findViewById(R.id.btn_edit);
		final Button btn_del = dlg.findViewById(R.id.btn_object_delete);
		final Button btn_new = dlg.findViewById(R.id.btn_object_new);
		final Button btn_test = dlg.findViewById(R.id.btn_object_edit);
		final Button btn_cancel = dlg.findViewById(R.id.btn_object_cancel);
		final Button btn_comments = dlg.findViewById(R.id.btn_comments);
		btn_cancel.setText(R.string.close);
		enableButton(btn_test, false);
		enableButton(btn_del, false);

		final ListView objectsList = dlg.findViewById(R.id.list_object);
		List<String> objects = database.getObjectsList();
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, R.layout.simple_list_item,
				R.id.text1, objects);
		objectsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		objectsList.setAdapter(adapter);
		((TextView) dlg.findViewById(R.id.lbl_obj_list)).append(" (" + objects.size() + ")");
		final TextView ui_txt_obs = dlg.findViewById(R.id.lbl_obs);
		// Preselects the current object if it is still in the list, enabling tests and delete and
		// relabelling the close button as ready to measure.
		if (!database.getCurrentObject().equals("")) {
			setSelObj(database.getCurrentObject());
			for (int i = 0; i < objects.size(); i++) {
				if (database.getCurrentObject().equals(objects.get(i))) {
					indexOfSelObject = i;
					ui_txt_obs.setVisibility(View.GONE);
					btn_cancel.setText(R.string.ready_measure);
					enableButton(btn_test, true);
					enableButton(btn_del, true);
				}
			}
		}
		if (indexOfSelObject > -1) {
			objectsList.setItemChecked(indexOfSelObject, true);
			objectsList.smoothScrollToPosition(indexOfSelObject);
		}
		// Clicking makes the object current at once, so measurements from now on are stored under
		// it. Record stays disabled until a test finishes, because audio attaches to a test
		// number.
		objectsList.setOnItemClickListener((parent, view, position, id) -> {
			String item = ((TextView) view).getText().toString();
			indexOfSelObject = position;
			objectsList.setItemChecked(position, true);
			setSelObj(item);
			database.setCurrentObject(item);
			enableButtonImage(R.id.bt_record, false);
			enableButtonImage(R.id.bt_gps, true);
			ui_txt_obs.setVisibility(View.GONE);
			enableButtonImage(R.id.bt_picture, true);
			btn_cancel.setText(R.string.ready_measure);
			enableButton(btn_test, true);
			enableButton(btn_del, true);
		});
		btn_del.setOnClickListener(w -> {
			final Dialog alert = new Dialog(fragmentActivity);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.setCanceledOnTouchOutside(false);
			alert.setContentView(R.layout.dialog_yes_no);
			if (alert.getWindow() != null) {
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) alert.findViewById(R.id.dlg_title)).setText(R.string.object_delete);
			((ImageView) alert.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) alert.findViewById(R.id.message)).setText(R.string.object_delete_confirm);

			alert.findViewById(R.id.btn_close_dlg).setOnClickListener(x -> alert.dismiss());

			alert.findViewById(R.id.btn_no).setOnClickListener(x -> alert.dismiss());

			Button btnYes = alert.findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(x -> {
				// `selObj` is cleared before deleting, so a second confirmation does nothing.
				if (!selObj.equals("")) {
					String fileName = selObj;
					selObj = "";
					// If the deleted object is the current one, the current object is cleared and
					// the tools that act on it are disabled, so later measurements are not saved
					// to a removed object.
					if (database.getCurrentObject().equals(fileName)) {
						database.setCurrentObject("");
						ui_table.getAdapter().clear();
						enableButtonImage(R.id.bt_gps, false);
						enableButtonImage(R.id.bt_picture, false);
						enableButtonImage(R.id.bt_record, false);
						enableButtonImage(R.id.btn_map, false);
					}
					database.removeObject(fileName);
					// Removes by `indexOfSelObject`, which the click or the preselection set for
					// the same row.
					objects.remove(indexOfSelObject);
					indexOfSelObject = -1;
					objectsList.setItemChecked(-1, true);
					adapter.notifyDataSetChanged();
					ui_txt_obs.setVisibility(View.VISIBLE);
					btn_cancel.setText(R.string.close);
					enableButton(btn_test, false);
					enableButton(btn_del, false);
					checkGpsData();
				}
				alert.dismiss();
			});

			alert.show();
		});

		// Edits the site data stored in the loaded file; that dialog reopens this one when it
		// closes.
		btn_edit.setOnClickListener(v -> {
			updateTestsiteDetails(fileSite);
			dlg.dismiss();
		});

		btn_new.setOnClickListener(v -> {
			setSelObj("");
			createObjectAddDialog();
			dlg.dismiss();
		});

		btn_test.setOnClickListener(v -> {
			if (!selObj.equals("")) {
				createObjectTestDetailsDialog();
			}
		});

		// Appends the current object's stored results to the main table.
		OnClickListener closeListener = v -> {
			if (!database.getCurrentObject().equals("")) {
				ArrayList<MeasureAndroid> testsArrayList = database.getTestResults(database.getCurrentObject());
				ui_table.getAdapter().addAll(testsArrayList);
			}
			setSelObj("");
			dlg.dismiss();
		};
		dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(closeListener);
		btn_cancel.setOnClickListener(closeListener);

		btn_comments.setOnClickListener(v -> {
			CreateCommentsDialog();
			dlg.dismiss();
		});

		dlg.show();
	}

	/**
	 * A progress dialog with no icon and no close button that cannot be dismissed by touching
	 * outside, so it stays up until the report thread dismisses it.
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
	 * Creates a new data file from a chosen site and operator plus a first object name. Save
	 * requires a site and an object name; cancel returns to the file manager.
	 */
	public void createTestSetupDialog() {
		final Dialog v = new Dialog(fragmentActivity);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_test_setup);
		if (v.getWindow() != null) {
			v.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			v.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.test_setup);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

		final Spinner operatorsSpinner = v.findViewById(R.id.spinner_operator);
		final Spinner sitesSpinner = v.findViewById(R.id.spinner_sites);
		final TextView tv_testid = v.findViewById(R.id.txt_object_name);

		// The operator list comes from the database, ordered by default.
		String[] ops = database.getOperatorsOrderByDefault();
		ArrayAdapter<String> ar_adapter = new ArrayAdapter<>(fragmentActivity,
				R.layout.simple_spinner_dropdown_item_hint, ops);
		ar_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorsSpinner.setAdapter(ar_adapter);

		String[] sites = database.getSitesForSpinner();
		ArrayAdapter<String> ar_adapter1 = new ArrayAdapter<>(fragmentActivity,
				R.layout.simple_spinner_dropdown_item_hint, sites);
		ar_adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sitesSpinner.setAdapter(ar_adapter1);

		OnClickListener cslt = v1 -> {
			v.dismiss();
			createManagerDialog(0);
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(cslt);
		v.findViewById(R.id.btn_cancel).setOnClickListener(cslt);

		final Button btn_save = v.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(v12 -> {

			String nameTestSite = String.valueOf(sitesSpinner.getSelectedItem());
			String nameOperator = String.valueOf(operatorsSpinner.getSelectedItem());
			String testid = tv_testid.getText().toString();
			if (nameTestSite.equals("") || testid.equals("")) {
				return;
			}
			// Order matters: the file is created and saved before the object is added and made
			// current, so the object belongs to the new file.
			database.New(nameTestSite, nameOperator);
			database.Save();
			database.addTestObject(testid);
			database.setCurrentObject(testid);
			enableButtonImage(R.id.bt_gps, true);
			enableButtonImage(R.id.bt_picture, true);
			enableButtonImage(R.id.bt_details, true);
			enableButtonImage(R.id.bt_record, false);
			// Clears the previous file's rows and readings so the screen starts empty for the new
			// file.
			ui_table.getAdapter().clear();
			ui_main_screen.ui_txw_test_number.setText(R.string.dashes);
			ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
			ui_main_screen.ui_txw_ohms_270Hz.setText(R.string.dashes);
			ui_main_screen.ui_txw_ohms_570Hz.setText(R.string.dashes);
			ui_main_screen.ui_txw_ohms_870Hz.setText(R.string.dashes);
			ui_main_screen.ui_txw_ohms_1170Hz.setText(R.string.dashes);
			ui_main_screen.ui_txw_ohms_1470Hz.setText(R.string.dashes);
			v.dismiss();
		});
		v.show();
	}

	/**
	 * `id` 0 means the form was opened from the sites tab: cancel and save both return there. Any
	 * other value continues to test setup after saving, and cancel just closes. An empty name does
	 * nothing; a duplicate shows an alert and keeps the form open.
	 */
	private void createSiteAddDialog(int id) {
		final Dialog v = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_site);
		if (v.getWindow() != null) {
			v.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			v.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			v.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.site_new);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

		final TextView txv_site = v.findViewById(R.id.txt_site);
		final TextView txv_contact = v.findViewById(R.id.txt_site_contact);
		final TextView txv_address = v.findViewById(R.id.txt_site_address);
		final TextView txv_city = v.findViewById(R.id.txt_site_city);
		final TextView txv_state = v.findViewById(R.id.txt_site_state);
		final TextView txv_zip = v.findViewById(R.id.txt_site_zip);
		final TextView txv_phone = v.findViewById(R.id.txt_site_phone);
		final TextView txv_fax = v.findViewById(R.id.txt_site_fax);

		final OnClickListener closeListener = v2 -> {
			if (id == 0) {
				createManagerDialog(1);
			}
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(closeListener);
		v.findViewById(R.id.btn_site_cancel).setOnClickListener(closeListener);

		final Button btn_save = v.findViewById(R.id.btn_site_save);
		btn_save.setOnClickListener(v1 -> {
			String siteName = txv_site.getText().toString();
			if (!"".equals(siteName)) {
				if (database.testsiteExists(siteName)) {
					alert(R.string.site_name_alredy_exists);
				} else {
					database.addSite(txv_site.getText().toString(), txv_contact.getText().toString(),
							txv_address.getText().toString(), txv_city.getText().toString(),
							txv_state.getText().toString(), txv_zip.getText().toString(),
							txv_phone.getText().toString(), txv_fax.getText().toString());
					if (id == 0) {
						createManagerDialog(1);
					} else {
						createTestSetupDialog();
					}
					v.dismiss();
				}
			}
		});
		v.show();
	}

	/**
	 * Edits a site from the sites list. The name field is locked, and saving replaces the record
	 * by removing it and adding it again under the same name.
	 */
	private void createSiteDetailsDialog(final String siteDetails) {
		final Dialog v = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_site);
		if (v.getWindow() != null) {
			v.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			v.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

		final TextView lbl_required = v.findViewById(R.id.lbl_required);
		final TextView txv_site = v.findViewById(R.id.txt_site);
		final TextView txv_contact = v.findViewById(R.id.txt_site_contact);
		final TextView txv_address = v.findViewById(R.id.txt_site_address);
		final TextView txv_city = v.findViewById(R.id.txt_site_city);
		final TextView txv_state = v.findViewById(R.id.txt_site_state);
		final TextView txv_zip = v.findViewById(R.id.txt_site_zip);
		final TextView txv_phone = v.findViewById(R.id.txt_site_phone);
		final TextView txv_fax = v.findViewById(R.id.txt_site_fax);

		lbl_required.setVisibility(View.GONE);
		txv_site.setKeyListener(null);
		txv_site.setClickable(false);
		txv_site.setEnabled(false);
		// Semi-transparent white text marks the name field as read-only.
		txv_site.setTextColor(0x66FFFFFF);

		// The seven strings are contact, address, city, state, zip, phone and fax, in the order of
		// `addSite`.
		final String[] loadSiteDetails = database.getSiteDetails(siteDetails);
		txv_site.setText(siteDetails);
		txv_contact.setText(loadSiteDetails[0]);
		txv_address.setText(loadSiteDetails[1]);
		txv_city.setText(loadSiteDetails[2]);
		txv_state.setText(loadSiteDetails[3]);
		txv_zip.setText(loadSiteDetails[4]);
		txv_phone.setText(loadSiteDetails[5]);
		txv_fax.setText(loadSiteDetails[6]);

		final OnClickListener closeListener = v2 -> {
			createManagerDialog(1);
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(closeListener);
		v.findViewById(R.id.btn_site_cancel).setOnClickListener(closeListener);

		final Button btn_save = v.findViewById(R.id.btn_site_save);
		btn_save.setOnClickListener(v12 -> {
			String name = txv_site.getText().toString();
			if (!"".equals(name)) {
				// Removing before adding keeps a single record for the name; `addSite` would
				// otherwise meet the existing entry.
				database.removeSite(siteDetails);
				database.addSite(txv_site.getText().toString(), txv_contact.getText().toString(),
						txv_address.getText().toString(), txv_city.getText().toString(),
						txv_state.getText().toString(), txv_zip.getText().toString(),
						txv_phone.getText().toString(), txv_fax.getText().toString());
				createManagerDialog(1);
				v.dismiss();
			}
		});
		v.show();
	}

	/**
	 * Adding an operator hides the default and delete buttons, which apply only to stored
	 * operators. A duplicate name shows an alert; success returns to the operators tab.
	 */
	private void createOperatorAddDialog() {
		final Dialog v = new Dialog(fragmentActivity);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_operator_details);
		if (v.getWindow() != null) {
			v.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.operator);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

		final TextView txv_operator = v.findViewById(R.id.txt_operator);
		final TextView txv_operator_extension = v.findViewById(R.id.txt_extension);
		final TextView txv_operator_email = v.findViewById(R.id.txt_email);

		final OnClickListener closeListener = v2 -> {
			createManagerDialog(2);
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(closeListener);

		Button btn_operator_default = v.findViewById(R.id.btn_operator_default);
		btn_operator_default.setVisibility(View.GONE);

		Button btn_operator_delete = v.findViewById(R.id.btn_operator_delete);
		btn_operator_delete.setVisibility(View.GONE);

		final Button btn_save = v.findViewById(R.id.btn_operator_save);
		btn_save.setOnClickListener(v1 -> {
			String operatorName = txv_operator.getText().toString();
			if (!"".equals(operatorName)) {
				if (database.operatorExists(operatorName)) {
					alert(R.string.operator_name_alredy_exists);
				} else {
					database.addOperator(operatorName, txv_operator_extension.getText().toString(),
							txv_operator_email.getText().toString());
					createManagerDialog(2);
					v.dismiss();
				}
			}
		});
		v.show();
	}

	/**
	 * Edits a stored operator, where the details are extension and email. Delete, set-default and
	 * save each reopen the operators tab.
	 */
	private void createOperatorDetailsDialog(final String opDetails) {
		final Dialog v = new Dialog(fragmentActivity);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_operator_details);
		if (v.getWindow() != null) {
			v.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.operator);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

		final TextView ui_txt_operator = v.findViewById(R.id.txt_operator);
		final TextView ui_txt_extension = v.findViewById(R.id.txt_extension);
		final TextView ui_txt_email = v.findViewById(R.id.txt_email);

		final String[] loadOperatorDetails = database.getOperatorDetails(opDetails);
		ui_txt_operator.setText(opDetails);
		ui_txt_extension.setText(loadOperatorDetails[0]);
		ui_txt_email.setText(loadOperatorDetails[1]);

		final OnClickListener closeListener = v2 -> {
			createManagerDialog(2);
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(closeListener);

		Button ui_btn_operator_delete = v.findViewById(R.id.btn_operator_delete);
		ui_btn_operator_delete.setOnClickListener(v2 -> {
			final Dialog v1 = new Dialog(fragmentActivity);
			v1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			v1.setCanceledOnTouchOutside(false);
			v1.setContentView(R.layout.dialog_yes_no);
			if (v1.getWindow() != null) {
				v1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) v1.findViewById(R.id.dlg_title)).setText(R.string.operator_delete);
			((ImageView) v1.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) v1.findViewById(R.id.message)).setText(R.string.operator_delete_confirm);

			v1.findViewById(R.id.btn_close_dlg).setOnClickListener(v3 -> v1.dismiss());

			v1.findViewById(R.id.btn_no).setOnClickListener(v3 -> v1.dismiss());

			Button btn_yes = v1.findViewById(R.id.btn_yes);
			btn_yes.setOnClickListener(v3 -> {
				// If the deleted operator was the default, the default is cleared first so it does
				// not name a missing operator.
				if (database.getDefaultOperator().equals(opDetails)) {
					database.setDefaultOperator("");
				}
				database.removeOperator(opDetails);
				createManagerDialog(2);
				v.dismiss();
				v1.dismiss();
			});

			v1.show();
		});

		Button btn_operator_default = v.findViewById(R.id.btn_operator_default);
		btn_operator_default.setOnClickListener(v13 -> {
			// Setting the default also saves the edited fields: the old record is removed and
			// re-added under the current name, and that name becomes the default.
			database.removeOperator(opDetails);
			database.updateOperator(ui_txt_operator.getText().toString(), ui_txt_extension.getText().toString(),
					ui_txt_email.getText().toString());
			database.setDefaultOperator(ui_txt_operator.getText().toString());
			createManagerDialog(2);
			v.dismiss();
		});

		final Button btn_save_operator = v.findViewById(R.id.btn_operator_save);
		btn_save_operator.setOnClickListener(v12 -> {

			// An edit is saved as remove plus update, so renaming the operator replaces the old
			// record.
			if (!ui_txt_operator.getText().toString().equals("")) {
				database.removeOperator(opDetails);
				database.updateOperator(ui_txt_operator.getText().toString(),
						ui_txt_extension.getText().toString(), ui_txt_email.getText().toString());
				createManagerDialog(2);
				v.dismiss();
			}
		});
		v.show();
	}

	/**
	 * Edits the site and operator details copied into the loaded file, without changing the global
	 * site list.
	 */
	private void updateTestsiteDetails(final String site) {
		final Dialog v = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_site);
		if (v.getWindow() != null) {
			v.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			v.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

		final TextView tv_operator_sel = v.findViewById(R.id.lbl_operator_sel);
		final Spinner operatorsSpinner = v.findViewById(R.id.spinner_operator);
		final TextView lbl_required = v.findViewById(R.id.lbl_required);
		final TextView txv_site = v.findViewById(R.id.txt_site);
		final TextView txv_contact = v.findViewById(R.id.txt_site_contact);
		final TextView txv_address = v.findViewById(R.id.txt_site_address);
		final TextView txv_city = v.findViewById(R.id.txt_site_city);
		final TextView txv_state = v.findViewById(R.id.txt_site_state);
		final TextView txv_zip = v.findViewById(R.id.txt_site_zip);
		final TextView txv_phone = v.findViewById(R.id.txt_site_phone);
		final TextView txv_fax = v.findViewById(R.id.txt_site_fax);

		// The operator spinner lists the file's operator first, then an empty entry, then every
		// stored operator. For example, with file operator "A" and stored [A, B], the entries are
		// [A, "", A, B]. With no file operator, the list is ["", A, B].
		String[] loadOperatorDetails = database.getOperatorFromFile();
		String fileOperator = loadOperatorDetails[0];
		String[] data2 = database.getOperators();
		String[] ops;
		if (!fileOperator.equals("")) {
			ops = new String[data2.length + 2];
			ops[0] = fileOperator;
			ops[1] = "";
			System.arraycopy(data2, 0, ops, 2, data2.length);

		} else {
			ops = new String[data2.length + 1];
			ops[0] = "";
			System.arraycopy(data2, 0, ops, 1, data2.length);
		}

		ArrayAdapter<String> ar_adapter = new ArrayAdapter<>(fragmentActivity,
				R.layout.simple_spinner_dropdown_item_hint, ops);
		ar_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorsSpinner.setAdapter(ar_adapter);

		tv_operator_sel.setVisibility(View.VISIBLE);
		operatorsSpinner.setVisibility(View.VISIBLE);
		lbl_required.setVisibility(View.GONE);
		txv_site.setKeyListener(null);
		txv_site.setClickable(false);
		txv_site.setEnabled(false);
		txv_site.setTextColor(0x66FFFFFF);

		String[] loadSiteDetails = database.getFileSiteDetails();
		txv_site.setText(site);
		txv_contact.setText(loadSiteDetails[0]);
		txv_address.setText(loadSiteDetails[1]);
		txv_city.setText(loadSiteDetails[2]);
		txv_state.setText(loadSiteDetails[3]);
		txv_zip.setText(loadSiteDetails[4]);
		txv_phone.setText(loadSiteDetails[5]);
		txv_fax.setText(loadSiteDetails[6]);

		OnClickListener cslt = v2 -> {
			createObjectsDialog();
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(cslt);
		v.findViewById(R.id.btn_site_cancel).setOnClickListener(cslt);

		final Button btn_save = v.findViewById(R.id.btn_site_save);
		btn_save.setOnClickListener(v12 -> {
			// If the choice matches the file's operator, its three stored fields are reused as
			// they are; otherwise the extension and email are looked up in the operator list by
			// name.
			String selOperator = String.valueOf(operatorsSpinner.getSelectedItem());
			final String[] operatorData = new String[3];
			if (selOperator.equals(fileOperator)) {
				operatorData[0] = loadOperatorDetails[0];
				operatorData[1] = loadOperatorDetails[1];
				operatorData[2] = loadOperatorDetails[2];
			} else {
				String[] opsD = database.getOperatorDetails(selOperator);
				operatorData[0] = selOperator;
				operatorData[1] = opsD[0];
				operatorData[2] = opsD[1];
			}

			// The file's site fields and operator data are written together, then the objects
			// dialog reopens.
			database.updateSiteInFile(txv_contact.getText().toString(), txv_address.getText().toString(),
					txv_city.getText().toString(), txv_state.getText().toString(), txv_zip.getText().toString(),
					txv_phone.getText().toString(), txv_fax.getText().toString(), operatorData[0], operatorData[1],
					operatorData[2]);

			createObjectsDialog();
			v.dismiss();
		});
		v.show();
	}

	/**
	 * Adds an object to the loaded file. Save adds it and clears the table, but does not make it
	 * current and does not reopen the objects dialog; cancel does reopen it.
	 */
	public void createObjectAddDialog() {
		final Dialog v = new Dialog(fragmentActivity);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_object_new);
		if (v.getWindow() != null) {
			v.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.object_new);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
		final TextView txt_name = v.findViewById(R.id.txt_object_name);

		OnClickListener cslt = v1 -> {
			createObjectsDialog();
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(cslt);
		v.findViewById(R.id.btn_object_cancel).setOnClickListener(cslt);

		final Button btn_new_object = v.findViewById(R.id.btn_object_save);
		btn_new_object.setOnClickListener(v12 -> {
			String name = txt_name.getText().toString();
			if (name.equals("")) {
				return;
			}
			// Names must be unique within the file; a duplicate keeps the dialog open behind an
			// alert.
			if (database.objectExists(name)) {
				alert(R.string.object_name_alredy_exists);
			} else {
				database.addTestObject(txt_name.getText().toString());
				enableButtonImage(R.id.bt_gps, true);
				enableButtonImage(R.id.bt_picture, true);
				ui_table.getAdapter().clear();
				v.dismiss();
			}
		});

		v.show();
	}

	/**
	 * Lists the tests of `selObj`, with GPS fields, a picture thumbnail and per-test audio.
	 * Selecting a row sets `selTest` and `indexOfSelTest`, which the play and delete actions rely
	 * on.
	 */
	private void createObjectTestDetailsDialog() {
		final Dialog v = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_object_details);
		if (v.getWindow() != null) {
			v.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			v.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.tests_list);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_details_50);

		final TextView txv_object_name = v.findViewById(R.id.lbl_object_name);
		final TextView txv_object_num_tests = v.findViewById(R.id.lbl_num_tests);
		final TextView txv_longitude = v.findViewById(R.id.txt_longitude);
		final TextView txv_latitude = v.findViewById(R.id.txt_latitude);
		final TextView txv_altitude = v.findViewById(R.id.txt_altitude);
		final TextView txv_accuracy = v.findViewById(R.id.txt_accuracy);
		final Button btn_play = v.findViewById(R.id.btn_object_play);
		final Button btn_del = v.findViewById(R.id.btn_delete);
		final Button btn_del_audio = v.findViewById(R.id.btn_del_audio);

		v.findViewById(R.id.tm25r_test_list_title).setVisibility(View.GONE);
		v.findViewById(R.id.em4058_test_list_title).setVisibility(View.VISIBLE);

		// The thumbnail is decoded from the object's picture file and cut to 200x200. Tapping it
		// closes this dialog and reopens it when the picture viewer is dismissed, so it shows the
		// current picture.
		File imgFile = database.getPictureFile(selObj);
		if (imgFile.exists()) {
			ImageView myImage = v.findViewById(R.id.img_thumb);
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(myBitmap, 200, 200);
			myImage.setImageBitmap(ThumbImage);
			myImage.setOnClickListener(v13 -> {
				if (Main.permissionToPictureAccepted) {
					v.dismiss();
					DialogInterface.OnDismissListener listener = dialog -> createObjectTestDetailsDialog();
					picture.showDialog(imgFile, listener);
				} else {
					((Main) fragmentActivity).requestPermission(201);
				}
			});
		}

		// Per-test actions stay disabled until a row is selected.
		enableButton(btn_del_audio, false);
		enableButton(btn_del, false);
		enableButton(btn_play, false);

		txv_object_name.setText(selObj);
		String[] gpsInfo = database.getGpsData(selObj);
		txv_longitude.setText(gpsInfo[0]);
		txv_latitude.setText(gpsInfo[1]);
		txv_altitude.setText(gpsInfo[2]);
		txv_accuracy.setText(gpsInfo[3]);

		final ListView lv = v.findViewById(R.id.list_object_details);
		final ArrayList<MeasureAndroid> list = database.getTestResults(selObj);
		final TableBaseAdapter a = new TableBaseAdapter(fragmentActivity);
		a.addAll(list);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(a);
		lv.setOnItemClickListener((parent, view, position, id) -> {
			MeasureAndroid myobj = a.getItem(position);
			selTest = myobj.getTestNumber() + "";
			// An existing recording is loaded for playback and can be deleted; otherwise a new
			// file path is prepared from the object name and test number.
			if (!myobj.getAudioPath().equals("")) {
				audio.setFile(new File(myobj.getAudioPath()));
				enableButton(btn_del_audio, true);
			} else {
				audio.setFile(database.computeNewAudioFile(myobj.getObjectName(), myobj.getTestNumber() + ""));
				enableButton(btn_del_audio, false);
			}
			// After the audio dialog closes, a recording longer than zero is linked to the row.
			// The selection is then cleared on screen.
			audio.setOnDismissListener(dialog -> {
				if (audio.getAudioLenght() > 0) {
					myobj.setAudioPath(audio.getFile().getPath());
				}
				lv.setItemChecked(-1, true);
				a.notifyDataSetChanged();
			});
			enableButton(btn_play, true);
			enableButton(btn_del, true);
			indexOfSelTest = position;
		});
		// The count is set once at opening and is not updated when tests are deleted here.
		txv_object_num_tests.setText(a.getCount() + "");
		// Play calls `recordAudio`, which uses `selObj` and `selTest` because both are set by now.
		btn_play.setOnClickListener(v15 -> {
			if (Main.permissionToRecordAccepted) {
				recordAudio();
			} else {
				((Main) fragmentActivity).requestPermission(200);
			}
		});

		final View btn_close = v.findViewById(R.id.btn_close_dlg);
		btn_close.setOnClickListener(v14 -> v.dismiss());

		final View btn_bottom_close = v.findViewById(R.id.btn_object_cancel);
		btn_bottom_close.setOnClickListener(v13 -> v.dismiss());

		btn_del.setOnClickListener(w -> {
			final Dialog alert = new Dialog(fragmentActivity);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.setCanceledOnTouchOutside(false);
			alert.setContentView(R.layout.dialog_yes_no);
			if (alert.getWindow() != null) {
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) alert.findViewById(R.id.dlg_title)).setText(R.string.test_delete);
			((ImageView) alert.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) alert.findViewById(R.id.message)).setText(R.string.test_delete_confirm);

			alert.findViewById(R.id.btn_close_dlg).setOnClickListener(x -> alert.dismiss());

			alert.findViewById(R.id.btn_no).setOnClickListener(x -> alert.dismiss());

			Button bt_yes = alert.findViewById(R.id.btn_yes);
			bt_yes.setOnClickListener(x -> {
				// Removes the test from the database and the backing list by the same selection,
				// then clears the selection and disables the per-test buttons.
				if (indexOfSelTest != -1) {
					database.removeTest(selObj, selTest);
					selTest = "";
					list.remove(indexOfSelTest);
					indexOfSelTest = -1;
					lv.setItemChecked(-1, true);
					a.notifyDataSetChanged();
					enableButton(btn_del_audio, false);
					enableButton(btn_del, false);
					enableButton(btn_play, false);
				}
				alert.dismiss();
			});

			alert.show();
		});

		btn_del_audio.setOnClickListener(v1 -> {
			final Dialog alert = new Dialog(fragmentActivity);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.setCanceledOnTouchOutside(false);
			alert.setContentView(R.layout.dialog_yes_no);
			if (alert.getWindow() != null) {
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) alert.findViewById(R.id.dlg_title)).setText(R.string.audio_delete);
			((ImageView) alert.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
			((TextView) alert.findViewById(R.id.message)).setText(R.string.audio_delete_confirm);

			alert.findViewById(R.id.btn_close_dlg).setOnClickListener(x -> alert.dismiss());

			alert.findViewById(R.id.btn_no).setOnClickListener(x -> alert.dismiss());

			Button bt_yes = alert.findViewById(R.id.btn_yes);
			bt_yes.setOnClickListener(v12 -> {
				// Deletes the stored audio and clears the row's path, leaving the test itself in
				// place.
				if (indexOfSelTest != -1) {
					database.removeTestAudio(selObj, selTest);
					list.get(indexOfSelTest).setAudioPath("");
					indexOfSelTest = -1;
					lv.setItemChecked(-1, true);
					a.notifyDataSetChanged();
					enableButton(btn_del_audio, false);
					enableButton(btn_del, false);
					enableButton(btn_play, false);
				}
				alert.dismiss();
			});

			alert.show();
		});
		v.show();
	}

	/**
	 * Edits the loaded file's free-text comments; save and cancel both return to the objects
	 * dialog.
	 */
	private void CreateCommentsDialog() {
		final Dialog v = new Dialog(fragmentActivity, R.style.MyThemeCompat);
		v.requestWindowFeature(Window.FEATURE_NO_TITLE);
		v.setCanceledOnTouchOutside(false);
		v.setContentView(R.layout.dialog_comments);
		if (v.getWindow() != null) {
			v.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
			v.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		((TextView) v.findViewById(R.id.dlg_title)).setText(R.string.comments);
		((ImageView) v.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

		final EditText comments = v.findViewById(R.id.txt_comments);
		comments.setText(database.getComments());

		OnClickListener cslt = v1 -> {
			createObjectsDialog();
			v.dismiss();
		};
		v.findViewById(R.id.btn_close_dlg).setOnClickListener(cslt);
		v.findViewById(R.id.btn_cancel).setOnClickListener(cslt);
		v.findViewById(R.id.btn_save).setOnClickListener(v12 -> {
			database.addComments(comments.getText().toString());
			createObjectsDialog();
			v.dismiss();
		});
		v.show();
	}

	/**
	 * Reuses the yes/no layout as a one-button warning: yes is hidden and no becomes Close.
	 */
	private void alert(int message) {
		final Dialog dlg = new Dialog(fragmentActivity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(R.layout.dialog_yes_no);
		if (dlg.getWindow() != null) {
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.warning);
		((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
		((TextView) dlg.findViewById(R.id.message)).setText(message);

		Button bt_no = dlg.findViewById(R.id.btn_no);
		bt_no.setText(R.string.close);
		dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlg.dismiss());

		bt_no.setOnClickListener(v -> dlg.dismiss());

		Button bt_si = dlg.findViewById(R.id.btn_yes);
		bt_si.setVisibility(View.GONE);

		dlg.show();
	}

	/**
	 * Text colour is changed with the enabled state, so disabled dialog buttons also look
	 * disabled.
	 */
	private void enableButton(Button v, boolean e) {
		int color = e ? Color.WHITE : Color.DKGRAY;
		v.setEnabled(e);
		v.setTextColor(color);
	}

	/**
	 * Looks the button up in the activity each time, so the id must belong to a view in the
	 * activity layout, such as the toolbar.
	 */
	private void enableButtonImage(int view, boolean e) {
		ImageButton v = fragmentActivity.findViewById(view);
		v.setEnabled(e);
	}

	/**
	 * Changes the icon first, then the enabled state.
	 */
	public void changeButtonImage(int view, int resourceId, boolean e) {
		ImageButton v = fragmentActivity.findViewById(view);
		v.setImageResource(resourceId);
		enableButtonImage(view, e);
	}

	/**
	 * Handles events only from `Device` that carry a `Device.Changed` value; anything else is
	 * ignored. Each case reads fresh values from the device rather than from `arg`.
	 */
	@Override
	public void update(Observable observable, Object arg) {
		if (observable instanceof Device && arg instanceof Device.Changed) {
			switch ((Device.Changed) arg) {
			// Basic data has arrived: the banner turns to ready, and the equipment details labels
			// are refreshed without showing the dialog.
			case DEVICE_BASIC:
				userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green,
						false);
				createEquipmentDetailsDialog(false);
				break;
			case PRINTER_READY:
				ui_ibtn_printer.setEnabled(device.isPrinterReady());
				break;
			case BATTERY_LEVEL:
				mCommonUI.batteryIcon(R.id.ic_battery, device.getBatteryLevel());
				break;
			// While high voltage is reported, the warning is shown and Start is blocked.
			case VOLTAGE_HIGH:
				ui_main_screen.ui_txw_voltage_high.setVisibility(device.isVoltageHigh() ? View.VISIBLE : View.GONE);
				ui_btn_start.setEnabled(!device.isVoltageHigh());
				break;
			case CHECK_POLE_H:
				ui_main_screen.ui_txw_check_pole_h.setVisibility(device.isCheckPoleH() ? View.VISIBLE : View.GONE);
				break;
			case CHECK_POLE_S:
				ui_main_screen.ui_txw_check_pole_s.setVisibility(device.isCheckPoleS() ? View.VISIBLE : View.GONE);
				break;
			// The label is null until the equipment details dialog has been built.
			case FREE_MEMORY:
				if (ui_general_txw_free_memory != null) {
					ui_general_txw_free_memory.setText(device.getFreeMemory());
				}
				mCommonUI.batteryIcon(R.id.ic_battery, device.getBatteryLevel());
				break;
			case NOT_RESPONDING:
				userMessage(
						fragmentActivity.getString(R.string.not_responding, device.info().getModel()),
						R.drawable.chamfer_small_yellow, true);
				break;
			case CONFIG_CHANGED:
				userMessage(fragmentActivity.getString(R.string.md_configurations_changed),
						R.drawable.chamfer_small_yellow, true);
				break;
			// Idle again: Start comes back (enabled only without high voltage), and the mode
			// buttons and options menu are re-enabled.
			case STANDY_BY:
			case TEST_CANCELLED:
				ui_btn_start.setEnabled(!device.isVoltageHigh());
				ui_btn_start.setVisibility(View.VISIBLE);
				ui_btn_stop.setVisibility(View.GONE);
				ui_ibtn_rho.setEnabled(true);
				ui_ibtn_r.setEnabled(true);
				ui_menu_item_options.setEnabled(true);
				userMessage(fragmentActivity.getString(R.string.ready), R.drawable.chamfer_small_green,
						false);
				break;
			// The device is busy, so every control that sends commands is disabled until it
			// reports idle.
			case BUSY:
				userMessage(fragmentActivity.getString(R.string.wait), R.drawable.chamfer_small_yellow,
						true);
				ui_btn_start.setEnabled(false);
				ui_ibtn_rho.setEnabled(false);
				ui_ibtn_r.setEnabled(false);
				ui_menu_item_options.setEnabled(false);
				break;
			// Readings show wait until `TEST_FINISHED` fills them.
			case TEST_RUNNING:
				ui_btn_start.setVisibility(View.GONE);
				ui_btn_stop.setVisibility(View.VISIBLE);
				ui_ibtn_rho.setEnabled(false);
				ui_ibtn_r.setEnabled(false);
				ui_main_screen.ui_txw_ohms.setText(R.string.wait);
				ui_main_screen.ui_txw_ohms_270Hz.setText(R.string.wait);
				ui_main_screen.ui_txw_ohms_570Hz.setText(R.string.wait);
				ui_main_screen.ui_txw_ohms_870Hz.setText(R.string.wait);
				ui_main_screen.ui_txw_ohms_1170Hz.setText(R.string.wait);
				ui_main_screen.ui_txw_ohms_1470Hz.setText(R.string.wait);
				userMessage(fragmentActivity.getString(R.string.running), R.drawable.chamfer_small_red,
						true);
				break;
			// Fills the record created by `addNewMeasuredValues` under `TEST_NUMBER`, so that
			// event must come first. The row is always added to the table but stored in the file
			// only when a current object exists. A null measure leaves dashes.
			case TEST_FINISHED:
				Measure measure = device.getRtMeasure();
				if (measure != null) {
					database.getLastMeasuredValues().setTestDate(savedDateFormat.format(measure.getDate()));
					String result = "";
					// Mode 1 shows all five per-frequency results, and the headline result is the
					// scan string.
					if (measure.getTestMode() == 1) {
						result = measure.getResistanceScanAsString();
						ui_main_screen.ui_txw_ohms_270Hz.setText(measure.getResult270HzAsString());
						ui_main_screen.ui_txw_ohms_570Hz.setText(measure.getResult570HzAsString());
						ui_main_screen.ui_txw_ohms_870Hz.setText(measure.getResult870HzAsString());
						ui_main_screen.ui_txw_ohms_1170Hz.setText(measure.getResult1170HzAsString());
						ui_main_screen.ui_txw_ohms_1470Hz.setText(measure.getResult1470HzAsString());
						database.getLastMeasuredValues()
								.setTestType(fragmentActivity.getString(R.string.earth_resistance));
						database.getLastMeasuredValues().setResult270Hz(measure.getResult270HzAsString());
						database.getLastMeasuredValues().setResult570Hz(measure.getResult570HzAsString());
						database.getLastMeasuredValues().setResult870Hz(measure.getResult870HzAsString());
						database.getLastMeasuredValues().setResult1170Hz(measure.getResult1170HzAsString());
						database.getLastMeasuredValues().setResult1470Hz(measure.getResult1470HzAsString());
					} else if (measure.getTestMode() == 0) {
						// In mode 0, the frequency index picks one result: 0 to 4 map to 270, 570,
						// 870, 1170 and 1470 Hz. For example, index 2 gives the 870 Hz string; any
						// other index leaves the result empty.
						if (measure.getHz() == 0) {
							result = measure.getResult270HzAsString();
						} else if (measure.getHz() == 1) {
							result = measure.getResult570HzAsString();
						}
						if (measure.getHz() == 2) {
							result = measure.getResult870HzAsString();
						}
						if (measure.getHz() == 3) {
							result = measure.getResult1170HzAsString();
						}
						if (measure.getHz() == 4) {
							result = measure.getResult1470HzAsString();
						}
						database.getLastMeasuredValues()
								.setTestType(fragmentActivity.getString(R.string.earth_resistance));
					} else if (measure.getTestMode() == 2) {
						// Mode 2 reports resistivity and also stores the distance.
						result = measure.getResistivityAsString();
						database.getLastMeasuredValues()
								.setTestType(fragmentActivity.getString(R.string.soil_resistivity));
						database.getLastMeasuredValues().setDistance(measure.getDistanceAsString());
					}
					ui_main_screen.ui_txw_ohms.setText(result);
					database.getLastMeasuredValues().setFrequency(measure.getHzAsString());
					// The voltage is stored as a number followed by " V".
					database.getLastMeasuredValues().setVoltage(measure.getVolts() + " V");
					database.getLastMeasuredValues().setResult(result);
					ui_table.getAdapter().add(database.getLastMeasuredValues());
					// Only results stored under an object can take audio, so record is enabled
					// here.
					if (!database.getCurrentObject().equals("")) {
						database.addTestResult(database.getLastMeasuredValues());
						enableButtonImage(R.id.bt_record, true);
					}
				} else {
					ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
					ui_main_screen.ui_txw_ohms_270Hz.setText(R.string.dashes);
					ui_main_screen.ui_txw_ohms_570Hz.setText(R.string.dashes);
					ui_main_screen.ui_txw_ohms_870Hz.setText(R.string.dashes);
					ui_main_screen.ui_txw_ohms_1170Hz.setText(R.string.dashes);
					ui_main_screen.ui_txw_ohms_1470Hz.setText(R.string.dashes);
				}
				userMessage(fragmentActivity.getString(R.string.md_test_finished),
						R.drawable.chamfer_small_green, false);
				break;
			case TEST_NUMBER:
				// Creates the record that `TEST_FINISHED` will fill, keyed on the device's test
				// number.
				database.addNewMeasuredValues(device.getTestNumber());
				ui_main_screen.ui_txw_test_number.setText(device.getTestNumberAsString());
				break;
			// A mode change clears every reading. The five per-frequency fields are visible only
			// in mode 1, and `INVISIBLE` keeps their space in the layout. Mode 2 shows distance
			// instead of frequency and switches the rho/R button images.
			case MODE:
				ui_main_screen.ui_txw_test_number.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms_270Hz.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms_570Hz.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms_870Hz.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms_1170Hz.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms_1470Hz.setText(R.string.dashes);
				ui_main_screen.ui_txw_ohms_270Hz
						.setVisibility(device.getMode() == 1 ? View.VISIBLE : View.INVISIBLE);
				ui_main_screen.ui_txw_ohms_570Hz
						.setVisibility(device.getMode() == 1 ? View.VISIBLE : View.INVISIBLE);
				ui_main_screen.ui_txw_ohms_870Hz
						.setVisibility(device.getMode() == 1 ? View.VISIBLE : View.INVISIBLE);
				ui_main_screen.ui_txw_ohms_1170Hz
						.setVisibility(device.getMode() == 1 ? View.VISIBLE : View.INVISIBLE);
				ui_main_screen.ui_txw_ohms_1470Hz
						.setVisibility(device.getMode() == 1 ? View.VISIBLE : View.INVISIBLE);
				// The rho icon is used only in mode 2 with a distance above 0; at index 0 ("Rx")
				// the resistance icon stays.
				if (device.getMode() == 2 && device.getDistance() > 0) {
					ui_main_screen.ui_txw_ohms.setCompoundDrawablesWithIntrinsicBounds(
							AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_rho), null, null, null);
				} else {
					ui_main_screen.ui_txw_ohms.setCompoundDrawablesWithIntrinsicBounds(
							AppCompatResources.getDrawable(fragmentActivity, R.drawable.ic_resistance), null, null, null);
				}
				if (device.getMode() == 2) {
					ui_main_screen.ui_txw_frequency.setVisibility(View.GONE);
					ui_main_screen.ui_txw_distance.setVisibility(View.VISIBLE);
					ui_main_screen.ui_txw_distance.setText(device.getDistanceAsString());
					ui_ibtn_rho.setImageResource(R.drawable.bt_ro_on_states);
					ui_ibtn_r.setImageResource(R.drawable.bt_r_off_states);
				} else {
					ui_main_screen.ui_txw_distance.setVisibility(View.GONE);
					ui_main_screen.ui_txw_frequency.setVisibility(View.VISIBLE);
					ui_main_screen.ui_txw_frequency.setText(device.getFrequencyAsString());
					ui_ibtn_rho.setImageResource(R.drawable.bt_ro_off_states);
					ui_ibtn_r.setImageResource(R.drawable.bt_r_on_states);
				}
				break;
			}
		}
	}
}
