/*
 * Gathers saved test results from database files and device folders, exports them as CSV or
 * proprietary files or as one PDF report, and opens a single test in a full-screen dialog. Every
 * per-test action goes through DevicesAdapterFactory: the device id of a TestSummary selects the
 * DeviceAdapter that reads summaries, deletes, exports, counts pages and draws them. The three
 * export methods share one Timer field, so starting an export cancels any export still waiting to
 * run. Each export reports to the caller's Handler: STATUS_REPORT_START first, then one
 * STATUS_REPORT_UPDATE per summary, then STATUS_REPORT_FINISH.
 */
package com.soldarix.bluelogg.filesmanager;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.DeviceList;
import com.soldarix.bluelogg.PermissionsManager;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.filesmanager.adapters.DeviceAdapter;
import com.soldarix.bluelogg.filesmanager.adapters.DevicesAdapterFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedTests {
	
	private final Logger log = LoggerFactory.getLogger(SavedTests.class);

	private final FragmentActivity mActivity;
	private final File databaseDir;
	private final ReportProvider mReportProvider;
	private final DevicesAdapterFactory mFactory;
	
	/**
	 * Directory names under the storage root that getXmlDatabases accepts; the match is exact and
	 * case-sensitive, and each name also serves as that folder's device model.
	 */
	private final ArrayList<String> xmlList = new ArrayList<String>() {{
		add("MTD20KWR");
		add("TM25R");
		add("TM25t");
		add("EM4058");
	}};
	/**
	 * Replaced by each export call; cancelling a java.util.Timer drops tasks not yet started but
	 * does not interrupt one already running.
	 */
	private Timer timer;

	/**
	 * Values for Message.what sent to the caller's Handler; START carries arg1 0 and arg2 the
	 * total, and UPDATE carries the 1-based index and the total.
	 */
	public static final int STATUS_REPORT_START = 0;
	public static final int STATUS_REPORT_UPDATE = 1;
	public static final int STATUS_REPORT_FINISH = 2;
	public static final int STATUS_REPORT_ERROR = 3;

	/**
	 * Stays null unless the three-argument constructor is used, and openTestFile then does
	 * nothing.
	 */
	private PermissionsManager mPermissionsManager;

	/**
	 * databaseDir is the parent folder of the path resolved for databasePath; a null parent is
	 * only logged, and getDatabases then returns an empty list.
	 */
	public SavedTests(FragmentActivity activity, String databasePath) {
		this.mActivity = activity;
		this.mFactory = new DevicesAdapterFactory(mActivity);
		this.mReportProvider = new ReportProvider(mActivity);
		this.databaseDir = mActivity.getDatabasePath(databasePath).getParentFile();
		if(databaseDir == null) {
			log.error("Error: Database dir not founded!");
		}
	}
	
	public SavedTests(FragmentActivity activity, String databasePath, PermissionsManager manager) {
		this(activity, databasePath);
		this.mPermissionsManager = manager;
	}

	/**
	 * Keeps only files whose lowercased name ends in ".db". Any exception, including the
	 * NullPointerException from requireNonNull when listing fails, is logged and the files found
	 * so far are returned.
	 */
	public List<File> getDatabases() {

		log.info("Scanning for database files...");
		List<File> databaseFileList = new ArrayList<>();
		try {
			if (databaseDir == null || !databaseDir.isDirectory()) return databaseFileList;
			for (File file : Objects.requireNonNull(databaseDir.listFiles())) {
				String fileName = file.getName().toLowerCase();
				if (fileName.endsWith(".db") && !fileName.endsWith(".db-journal")) {
					databaseFileList.add(file);
					log.info("Database founded: {}", file.getName());
				}
			}
		} catch (Exception e) {
			log.error("getDatabases", e);
		}
		return databaseFileList;
	}

	/**
	 * Lists the PDF files in the general report folder, newest first. If the folder can't be
	 * listed, requireNonNull throws and nothing here catches it.
	 */
	public List<ReportPdfSummary> getReportsList(){
		
		List<ReportPdfSummary> reportList = new ArrayList<>();
		
		for(File f : Objects.requireNonNull(StorageManager.getGeneralReportDir(mActivity).listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".pdf")))){
			reportList.add(new ReportPdfSummary(f));
		}
		// A later date sorts first, so dates with times 200 and 100 come out in that order; equal
		// times keep their relative order because the sort is stable.
		Collections.sort(reportList, (o1, o2) -> {
			if(o1.getDate().getTime() == o2.getDate().getTime()) return 0;
			return o1.getDate().getTime() > o2.getDate().getTime() ? -1 : 1;
		});
		return reportList;
	}
	
	/**
	 * Returns only directories directly under the root whose names are in xmlList; a folder that
	 * can't be listed makes requireNonNull throw.
	 */
	public List<File> getXmlDatabases() {
		List<File> list = new ArrayList<>();
		
		for(File file : Objects.requireNonNull(StorageManager.getRootDir(mActivity).listFiles(file -> file.isDirectory() && xmlList.contains(file.getName())))) {
			list.add(file);
		}
		
		return list;
	}

	/**
	 * Merges summaries from database files and from device folders into one list, newest first.
	 */
	public List<TestSummary> getTestDataList() {
		List<TestSummary> testList = new ArrayList<>();
		
		for (File f : getDatabases()) {
			if (f == null || f.getName().length() <= 0) continue;
			
			String fileName = f.getName();
			log.info("Reading database {}...", fileName);
			// A name containing "DbApplication" maps to model "MD10KVx" with an empty user.
			// Otherwise the name is split on "_": "TM25R_user1_a.db" gives model "TM25R" and user
			// "user1", while "ABC.db" gives model "ABC.db" and user "".
			String deviceModel = fileName.contains("DbApplication") ? "MD10KVx" : fileName.split("_")[0];
			String userName = fileName.contains("DbApplication") ? "" : (fileName.split("_").length > 1 ? fileName.split("_")[1] : "");
			int deviceId = DeviceList.getIdByModel(deviceModel);
			List<TestSummary> list = getSummary(fileName, deviceId, deviceModel, userName);
			testList.addAll(list);

		}
		
		// For a folder, the folder name is used both as the database name and as the model, with
		// no user.
		for (File f : getXmlDatabases()) {
			
			String name = f.getName();
			log.info("Reading database {}...", name);
			
			int deviceId = DeviceList.getIdByModel(f.getName());
			List<TestSummary> list = getSummary(name, deviceId, f.getName(), "");
			testList.addAll(list);
			
		}
		
		Collections.sort(testList, (o1, o2) -> {
			if (o1.getDate().getTime() == o2.getDate().getTime()) return 0;
			return o1.getDate().getTime() > o2.getDate().getTime() ? -1 : 1;
		});
		return testList;
	}
	
	/**
	 * Returns false when no adapter exists for the summary's device id; otherwise returns the
	 * adapter's result.
	 */
	public boolean delete(TestSummary summary) {
		DeviceAdapter adapter = mFactory.getAdapter(summary.getDeviceId());
		if (adapter != null) {
			return adapter.delete(summary);
		}
		log.error("### delete -> No DeviceAdapter founded to {}", summary.getDeviceId());
		return false;
	}
	
	/**
	 * Returns an empty list when the device id has no adapter; only "devices_list.db" is skipped
	 * without an error log.
	 */
	private List<TestSummary> getSummary(String databaseName, int deviceId, String deviceModel, String userName) {
		List<TestSummary> summary = new ArrayList<>();
		DeviceAdapter adapter = mFactory.getAdapter(deviceId);
		if (adapter != null) {
			summary.addAll(adapter.getSummary(databaseName, deviceModel, userName));
		} else if (!databaseName.equals("devices_list.db"))
			log.error("### getSummary -> No DeviceAdapter founded to {}", databaseName);
		return summary;
	}
	
	/**
	 * START is sent on the calling thread. The work runs at once on a new daemon timer thread, so
	 * the Handler must belong to a thread that keeps running.
	 */
	public void createCsv(final List<TestSummary> summaryList, final Handler handler) {
		int max = summaryList.size();
		handler.obtainMessage(STATUS_REPORT_START, 0, max).sendToTarget();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This gives the timer thread a Looper, so code on it can build Handlers.
				// Looper.loop() at the end returns once queued messages are handled, since the
				// Looper is told to quit safely after FINISH.
				Looper.prepare();
				try {
					List<File> fileList = new ArrayList<>();
					for (int i = 0; i < summaryList.size(); i++) {
						handler.obtainMessage(STATUS_REPORT_UPDATE, i + 1, summaryList.size()).sendToTarget();
						DeviceAdapter adapter = mFactory.getAdapter(summaryList.get(i).getDeviceId());
						if (adapter == null) continue;
						// Temp folders are cleared only at index 0 and only through that summary's
						// adapter; if the first summary has no adapter, nothing is cleared in this
						// run.
						if (i == 0) {
							adapter.clearCsvTemp();
							adapter.clearTestTemp();
							adapter.clearDbTestTemp();
						}
						File csvFile = adapter.exportCsv(summaryList.get(i));
						if (csvFile != null) {
							fileList.add(csvFile);
						}
					}
					// One exported file is sent as it is, several are zipped into one archive, and
					// none sends nothing.
					if (fileList.size() == 1) {
						mReportProvider.sendFile(fileList.get(0));
					} else if (fileList.size() > 1) {
						File zipFile = zip(fileList);
						if (zipFile != null) {
							mReportProvider.sendFile(zipFile);
						}
					}
				} catch (Exception e) {
					log.error("createCsv", e);
					// ERROR is followed by FINISH below, so a receiver sees FINISH after both
					// success and failure.
					handler.obtainMessage(STATUS_REPORT_ERROR).sendToTarget();
				}
				handler.obtainMessage(STATUS_REPORT_FINISH).sendToTarget();
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
			
		}, 0);
	}
	
	/**
	 * Follows the same steps and message order as createCsv, but exports through
	 * exportProprietaryFormat and clears the same three temp folders at index 0.
	 */
	public void createProprietary(final List<TestSummary> summaryList, final Handler handler) {
		int max = summaryList.size();
		handler.obtainMessage(STATUS_REPORT_START, 0, max).sendToTarget();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Looper.prepare();
				try {
					List<File> fileList = new ArrayList<>();
					for (int i = 0; i < summaryList.size(); i++) {
						handler.obtainMessage(STATUS_REPORT_UPDATE, i + 1, summaryList.size()).sendToTarget();
						DeviceAdapter adapter = mFactory.getAdapter(summaryList.get(i).getDeviceId());
						if (adapter == null) continue;
						if (i == 0) {
							adapter.clearCsvTemp();
							adapter.clearTestTemp();
							adapter.clearDbTestTemp();
						}
						File file = adapter.exportProprietaryFormat(summaryList.get(i));
						if (file != null) {
							fileList.add(file);
						}
					}
					if (fileList.size() == 1) {
						mReportProvider.sendFile(fileList.get(0));
					} else if (fileList.size() > 1) {
						File zipFile = zip(fileList);
						if (zipFile != null) {
							mReportProvider.sendFile(zipFile);
						}
					}
				} catch (Exception e) {
					log.error("createProprietary", e);
					handler.obtainMessage(STATUS_REPORT_ERROR).sendToTarget();
				}
				handler.obtainMessage(STATUS_REPORT_FINISH).sendToTarget();
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}, 0);
		
	}

	/**
	 * Writes fileList into a new archive in the external cache "zip" folder and returns it, or
	 * returns null when the folder can't be made or any write fails.
	 */
	private File zip(List<File> fileList) {
		File zipDir = new File(mActivity.getExternalCacheDir(), "zip");
		if (zipDir.exists() || zipDir.mkdir()) {
			//delete previous files, keeping journals
			File[] list = zipDir.listFiles(file -> file.isFile() && !file.getName().endsWith("-journal"));
			if (list != null) {
				for (File f : list) {
					//noinspection ResultOfMethodCallIgnored
					f.delete();
				}
			}

			// The name is the current local time as year-month-day_hour-minute-second followed by
			// "_data.zip", so two calls within one second use the same name.
			String zipName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date()) + "_data.zip";
			File file = new File(zipDir, zipName);

			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				byte[] data = new byte[2048];
				for (File f : fileList) {
					FileInputStream fi = new FileInputStream(f);
					// Closing origin also closes the FileInputStream it wraps.
					try (BufferedInputStream origin = new BufferedInputStream(fi, 2048)) {
						// Each entry uses only the file name, so two inputs with the same name
						// make ZipOutputStream throw on the duplicate entry; that is logged and
						// null is returned.
						ZipEntry entry = new ZipEntry(f.getName());
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, 2048)) != -1) {
							out.write(data, 0, count);
						}
					}
				}
				return file;
			} catch (Exception e) {
				log.error("zip", e);
			}
		}
		return null;
	}

	/**
	 * The cover page, page numbering and index page are built on the calling thread before the
	 * task is scheduled; page drawing and file writing run on the timer thread after a 1000 ms
	 * delay.
	 */
	public void createReport(final ReportProvider provider, final List<TestSummary> summaryList, final List<String> imagePathList, final Handler handler) {
		int max = summaryList.size();
		handler.obtainMessage(STATUS_REPORT_START, 0, max).sendToTarget();

		PdfDocument document = new PdfDocument();

		provider.createCoverPage(document);

		// Starting page count is the cover pages plus the index pages that the index will take up.
		int startPage = document.getPages().size() + provider.getIndexPagesCount(document, summaryList, imagePathList);

		for (int i = 0; i < summaryList.size(); i++) {
			DeviceAdapter adapter = mFactory.getAdapter(summaryList.get(i).getDeviceId());
			if (adapter != null) {
				// Each summary with an adapter is given its 1-based first page. With one cover
				// page and two index pages, startPage is 3, so the first test starts on page 4; if
				// it spans 5 pages, the next test starts on page 9. Summaries without an adapter
				// keep their old number.
				summaryList.get(i).setPageNumber(startPage + 1);
				startPage += adapter.getPageCount(summaryList.get(i));
			}
		}

		// The index is built only after numbering, so it can list each test's page.
		provider.createIndexPage(document, summaryList, imagePathList);
		
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Looper.prepare();

				for (int i = 0; i < summaryList.size(); i++) {
					handler.obtainMessage(STATUS_REPORT_UPDATE, i + 1, summaryList.size()).sendToTarget();
					DeviceAdapter adapter = mFactory.getAdapter(summaryList.get(i).getDeviceId());
					if (adapter != null) {
						adapter.createPages(summaryList.get(i), document);
					}
				}
				File pdfFile = provider.getReportFile();
				try (FileOutputStream out = new FileOutputStream(pdfFile)) {
					document.writeTo(out);
				} catch (Exception e) {
					log.error("createReport", e);
				} finally {
					// The document is closed whether or not writing succeeds.
					document.close();
				}
				// FINISH is sent before the viewer is opened and even when writing failed.
				handler.obtainMessage(STATUS_REPORT_FINISH).sendToTarget();
				
				openPdfFile(pdfFile);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}, 1000);
	}
	
	/**
	 * Opens the PDF through a content URI whose FileProvider authority is the app's package name,
	 * with a chooser titled "Open report...".
	 */
	private void openPdfFile(File pdfFile) {
		Uri path = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName(), pdfFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(path, "application/pdf");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent intentChooser = Intent.createChooser(intent, "Open report...");
		try {
			// Read and write access to the report URI is granted to each package that resolves the
			// view intent.
			List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				mActivity.grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			mActivity.startActivity(intentChooser);
		} catch (ActivityNotFoundException e) {
			log.error("openPdfFile", e);
		}
	}
	
	/**
	 * Shows one test in a full-screen dialog; it returns quietly when there is no permissions
	 * manager or no adapter for the test's device id.
	 */
	public void openTestFile(TestSummary summary) {
		if (mActivity == null) return;
		DeviceAdapter adapter = mFactory.getAdapter(summary.getDeviceId());
		if (mPermissionsManager == null || adapter == null) return;
		adapter.setPermissionsManager(mPermissionsManager);

		Dialog dialog = new Dialog(mActivity, R.style.MyThemeCompat_FullScreen);
		dialog.setContentView(R.layout.test_page_screen);

		ImageButton mBackBtn = dialog.findViewById(R.id.ui_ibtn_back);
		ImageButton mVoiceBtn = dialog.findViewById(R.id.ui_ibtn_voice);
		ImageButton mPictureBtn = dialog.findViewById(R.id.ui_ibtn_picture);
		ImageButton mGpsBtn = dialog.findViewById(R.id.ui_ibtn_gps);
		ImageButton mMapButton = dialog.findViewById(R.id.ui_ibtn_map);

		// permission results: what = request type (5 audio, 4 camera, 3 GPS), arg1 == 0 means granted
		mVoiceBtn.setOnClickListener(view -> {
			// Each button installs a fresh main-looper callback on the permissions manager before
			// asking for the permission, so the result reaches the handler set by the latest
			// click.
			mPermissionsManager.setHandlerVoice(new Handler(Looper.getMainLooper(), msg -> {
				if (msg.what == 5 && msg.arg1 == 0) {
					adapter.recordAudio(summary);
				}
				return true;
			}));
			mPermissionsManager.checkAudioPermission();
		});

		mPictureBtn.setOnClickListener(view -> {
			mPermissionsManager.setHandlerPicture(new Handler(Looper.getMainLooper(), msg -> {
				if (msg.what == 4 && msg.arg1 == 0) {
					adapter.takePicture(summary);
				}
				return true;
			}));
			mPermissionsManager.checkCameraPermission();
		});

		mGpsBtn.setOnClickListener(view -> {
			mPermissionsManager.setHandlerGPS(new Handler(Looper.getMainLooper(), msg -> {
				if (msg.what == 3 && msg.arg1 == 0) {
					adapter.getGPS(summary, mGpsBtn);
				}
				return true;
			}));
			mPermissionsManager.checkGPSPermission();
		});

		mMapButton.setVisibility(adapter.hasMaps() ? View.VISIBLE : View.GONE);
		mMapButton.setOnClickListener(view -> adapter.showMap(summary));
		mBackBtn.setOnClickListener(v -> dialog.dismiss());

		// Device ids compared with adapter.getDeviceId(); for these the voice, picture and GPS
		// buttons are hidden.
		List<Integer> disableMedia = new ArrayList<Integer>() {{
			add(4058);
			add(20);
			add(-4);
			add(25);
			add(26);
		}};

		mVoiceBtn.setVisibility(disableMedia.contains(adapter.getDeviceId()) ? View.GONE : View.VISIBLE);
		mPictureBtn.setVisibility(disableMedia.contains(adapter.getDeviceId()) ? View.GONE : View.VISIBLE);
		mGpsBtn.setVisibility(disableMedia.contains(adapter.getDeviceId()) ? View.GONE : View.VISIBLE);

		ViewPager2 mViewPager2 = dialog.findViewById(R.id.ui_view_pager);
		TabLayout mTabLayout = dialog.findViewById(R.id.ui_tab_layout);
		// The adapter fills the pager and tab layout with the test's pages before the dialog is
		// shown.
		adapter.getTabView(mActivity, mViewPager2, mTabLayout, summary);
		// Showing is posted to the UI thread, so this method may also be called from another
		// thread.
		mActivity.runOnUiThread(dialog::show);
	}
}
