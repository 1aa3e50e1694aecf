/*
 * Adapts saved MTD20KWR measurement files to the files-manager screens. Most operations build a
 * Database for the device, create its folder and, where they read contents, load the data file
 * named by a TestSummary identifier. getSummary turns each saved site file into a TestSummary. The
 * tab view, map, CSV export, delete and PDF methods take that summary back and use its model,
 * serial and identifier to reopen the same file. Audio, picture and GPS capture each install a
 * main-looper Handler on the permissions manager and then start the permission check, so the
 * capture work runs only when a reply message arrives with arg1 equal to zero.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MTD20KWR.Database;
import com.soldarix.bluelogg.devices.MTD20KWR.MeasureAndroid;
import com.soldarix.bluelogg.devices.MTD20KWR.ReportPDF;
import com.soldarix.bluelogg.devices.TM25R.ListSites;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterMTD20KWR;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterMTD20KWR extends DeviceAdapter {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Parses the per-site file timestamp at minute precision; Locale.US keeps parsing independent
	 * of the device locale.
	 */
	private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	public AdapterMTD20KWR(Activity activity, int imageDelete, DevicesAdapterFactory adapterFactory) {
		super(activity, imageDelete, adapterFactory);

	}

	@Override
	public List<TestSummary> getSummary(String s, String mac, String model) {
		// The list is built incrementally, so a failure part way through still returns the
		// summaries added before it.
		List<TestSummary> sumList = new ArrayList<>();
		Database database = new Database(mActivity, mac);
		database.createFolder();
		try {
			// Any exception, including a ParseException from a timestamp that does not match the
			// pattern above, ends the whole loop and is only logged.
			for(ListSites site : database.getSavedFiles()) {
				DeviceInfo devInfo = database.getEquipmentInfo(site.getUrl());
				TestSummary ts = new TestSummary();
				ts.setDeviceId(devInfo.getId());
				ts.setModel(devInfo.getModel());
				ts.setSerial(devInfo.getSerial());
				ts.setIdentifier(site.getUrl());
				// The absolute path is the site file resolved inside the database's data folder,
				// while the identifier keeps the bare name that the other methods pass to the
				// Database.
				ts.setDatabaseName(new File(database.getDataFolder(), site.getUrl()).getAbsolutePath());
				ts.setSubgroup(site.getSiteName());
				ts.setDate(mSimpleDateFormat.parse(site.getFileDateTime()));
				ts.setType(3);
				// simpleDate and simpleTime come from DeviceAdapter and render the same parsed
				// Date as separate date and time strings.
				ts.setDateAsString(simpleDate.format(ts.getDate()));
				ts.setTimeAsString(simpleTime.format(ts.getDate()));
				sumList.add(ts);
			}
		} catch (Exception e) {
			log.error("getSummary", e);
		}
		return sumList;
	}

	@Override
	public void getTabView(FragmentActivity mActivity, ViewPager2 pager2, TabLayout tabLayout, TestSummary ts) {
		// The Database is built with the adapter's own activity field, not the parameter of the
		// same name, which goes only to the pager adapter.
		Database database = new Database(this.mActivity, ts.getModel());
		database.setEquipmentModel(ts.getModel(), ts.getSerial());
		database.createFolder();
		// The model must be set and the file loaded before the pager adapter receives the
		// database, because the pages are given this already-loaded instance.
		database.loadDataFile(ts.getIdentifier());
		PagerAdapterMTD20KWR adapterMTD20KWR = new PagerAdapterMTD20KWR(mActivity, database, ts.getIdentifier(), this);
		pager2.setAdapter(adapterMTD20KWR);
		tabMediatorAttach(tabLayout, pager2);

	}

	public void recordAudio(Database database, String objName, String fileName) {
		// Without a permissions manager, nothing is recorded and the caller gets no signal.
		if(mPermissionsManager == null) return;
		// Audio is created lazily once and reused by later calls.
		if(mAudio == null) mAudio = new Audio(mActivity);
		// The handler is installed before the permission check starts, so the reply goes to this
		// handler; any message other than code 5 with arg1 0 is consumed with no effect.
		mPermissionsManager.setHandlerVoice(new Handler(Looper.getMainLooper(), msg -> {
			if (msg.what == 5) {
				if (msg.arg1 == 0) {
					// A new audio file path is computed for the object on each grant, then the
					// dialog is shown for that object.
					mAudio.setFile(database.computeNewAudioFile(objName, fileName));
					mAudio.showDialog(objName);
				}
			}
			return true;
		}));
		mPermissionsManager.checkAudioPermission();
	}

	public void takePicture(Database database, String objName) {
		if(mPermissionsManager == null) return;
		// Picture is a shared instance, initialised only the first time this adapter needs it.
		if(mPicture == null) {
			mPicture = Picture.getInstance();
			mPicture.initialize(mActivity,null);
		}
		mPermissionsManager.setHandlerPicture(new Handler(Looper.getMainLooper(), msg -> {
			if (msg.what == 4) {
				if (msg.arg1 == 0) {
					File file = database.getPictureFile(objName);
					mPicture.showDialog(file);
				}
			}
			return true;
		}));
		mPermissionsManager.checkCameraPermission();
	}

	public void getGPS(Database db, String objName, ImageButton assIconGPS, TextView... textViews) {
		if(mPermissionsManager == null) return;
		// The handler is replaced on every call, so only the most recent object and views receive
		// the GPS result.
		mPermissionsManager.setHandlerGPS(new Handler(Looper.getMainLooper(), msg -> {
			if (msg.what == 3) {
				if (msg.arg1 == 0) {
					GPS.GpsInterface gpsInterface = new GPS.GpsInterface() {
						final CommonUI commonUI = new CommonUI(mActivity);

						@Override
						public void GpsData(int i, String[] gpsData) {
							switch(i) {
								case 0:
									mActivity.runOnUiThread(() -> commonUI.changeButtonImage(assIconGPS, R.drawable.ic_wait_black, false));
									break;
								case 1:
									if(gpsData != null) {
										// The stored record is the object name followed by the
										// first four values from the fix.
										String[] gpsArr = {objName, gpsData[0], gpsData[1], gpsData[2], gpsData[3]};
										db.addGpsData(gpsArr);
									}
									mActivity.runOnUiThread(()-> {
										commonUI.changeButtonImage(assIconGPS, R.drawable.ic_gps_small_black, true);
										String[] gpsData1 = db.getGpsData(objName);
										// The views are filled only when their count equals the
										// stored values, for example three views against four
										// values leaves all views unchanged.
										if (textViews != null && gpsData1 != null && textViews.length == gpsData1.length) {
											for (int index = 0; index < gpsData1.length; index++) {
												textViews[index].setText(gpsData1[index]);
											}
										}
									});
									break;
								case 2:
									mActivity.runOnUiThread(() -> commonUI.changeButtonImage(assIconGPS, R.drawable.ic_gps_small_black, true));
									break;
							}
						}
					};
					mGPS = new GPS(gpsInterface, mActivity);
					// Index 3 is read directly, so getGpsData must return at least four elements
					// for this object.
					String[] gpsData = db.getGpsData(objName);
					// An empty fourth value starts a fresh reading; otherwise the stored values
					// are offered for replacement.
					if (gpsData[3].equals("")) mGPS.getDataGPS();
					else mGPS.dialogConfirmReplace(gpsData);
				}
			}
			return true;
		}));
		mPermissionsManager.checkGPSPermission();

	}

	@Override
	public void showMap(TestSummary ts) {
		Database database = new Database(mActivity, ts.getModel());
		database.setEquipmentModel(ts.getModel(), ts.getSerial());
		database.createFolder();
		database.loadDataFile(ts.getIdentifier());
		ArrayList<MapData> mapData = new ArrayList<>();
		// Only objects whose first two GPS values are both non-empty become map points;
		// parseDouble throws on any other non-numeric text.
		for (String objects1 : database.getObjects()) {
			String[] gpsData = database.getGpsData(objects1);
			if (!gpsData[0].equals("") && !gpsData[1].equals(""))
				mapData.add(new MapData(objects1, Double.parseDouble(gpsData[0]), Double.parseDouble(gpsData[1]), gpsData[2], gpsData[3]));
		}
		// The snapshot picture file goes to the map with the points; when no object has
		// coordinates, an alert is shown instead.
		if (!mapData.isEmpty()) mAdapterFactory.getMapInstance().showMap(database.getPictureFile("snapshot"), mapData);
		else uiShowAlert();
	}

	@Override
	public File exportCsv(TestSummary ts) {
		try {
			Database database = new Database(mActivity, ts.getModel());
			database.setEquipmentModel(ts.getModel(), ts.getSerial());
			database.createFolder();
			database.loadDataFile(ts.getIdentifier());
			// Every section below is written only when its data is non-null and ends with a blank
			// CRLF line.
			StringBuffer stringBuffer = new StringBuffer();
			String[] addressData = database.getTestsiteFromFile(ts.getIdentifier());
			if (addressData != null) {
				buffAdd(stringBuffer, mActivity.getString(R.string.recipient));
				// Address fields are read by fixed position, zero through seven, so the array must
				// hold at least eight entries.
				buffAdd(stringBuffer, mActivity.getString(R.string.firm), addressData[0]);
				buffAdd(stringBuffer, mActivity.getString(R.string.contact), addressData[1]);
				buffAdd(stringBuffer, mActivity.getString(R.string.address), addressData[2]);
				buffAdd(stringBuffer, mActivity.getString(R.string.city), addressData[3]);
				buffAdd(stringBuffer, mActivity.getString(R.string.state), addressData[4]);
				buffAdd(stringBuffer, mActivity.getString(R.string.zipcode), addressData[5]);
				buffAdd(stringBuffer, mActivity.getString(R.string.phone), addressData[6]);
				buffAdd(stringBuffer, mActivity.getString(R.string.fax), addressData[7]);
				stringBuffer.append("\r\n");
			}
			String[] companyData = database.getCompany();
			if (companyData != null) {
				buffAdd(stringBuffer, mActivity.getString(R.string.author));
				// Company data uses its own order, zero through six, with no contact field.
				buffAdd(stringBuffer, mActivity.getString(R.string.firm), companyData[0]);
				buffAdd(stringBuffer, mActivity.getString(R.string.address), companyData[1]);
				buffAdd(stringBuffer, mActivity.getString(R.string.city), companyData[2]);
				buffAdd(stringBuffer, mActivity.getString(R.string.state), companyData[3]);
				buffAdd(stringBuffer, mActivity.getString(R.string.zipcode), companyData[4]);
				buffAdd(stringBuffer, mActivity.getString(R.string.phone), companyData[5]);
				buffAdd(stringBuffer, mActivity.getString(R.string.fax), companyData[6]);
				stringBuffer.append("\r\n");
			}
			String[] operatorData = database.getOperatorFromFile(ts.getIdentifier());
			if (operatorData != null) {
				buffAdd(stringBuffer, mActivity.getString(R.string.operator));
				buffAdd(stringBuffer, mActivity.getString(R.string.name), operatorData[0]);
				buffAdd(stringBuffer, mActivity.getString(R.string.phone), operatorData[1]);
				buffAdd(stringBuffer, mActivity.getString(R.string.email), operatorData[2]);
				stringBuffer.append("\r\n");
			}
			// Each object writes its name and four GPS values, then a header row and a data row
			// for each of its test results.
			for (String objName : database.getObjectsFromFile(ts.getIdentifier())) {
				buffAdd(stringBuffer, mActivity.getString(R.string.object_name), objName);
				String[] gpsData = database.getGpsDataFromFile(objName, ts.getIdentifier());
				buffAdd(stringBuffer, mActivity.getString(R.string.longitude), gpsData[0]);
				buffAdd(stringBuffer, mActivity.getString(R.string.latitude), gpsData[1]);
				buffAdd(stringBuffer, mActivity.getString(R.string.altitude), gpsData[2]);
				buffAdd(stringBuffer, mActivity.getString(R.string.accuracy), gpsData[3]);
				stringBuffer.append("\r\n");
				for (MeasureAndroid test : database.getTestResultsFromFile(ts.getIdentifier(), objName)) {
					buffAdd(stringBuffer, mActivity.getString(R.string.test_mode), mActivity.getString(R.string.date));
					buffAdd(stringBuffer, test.getTestType(), test.getTestDate());
					// Labels alternate with empty cells, so the header keeps the same column
					// layout as the split row under it.
					buffAdd(stringBuffer, "R", "", "ρ", "", mActivity.getString(R.string.distance), "", mActivity.getString(R.string.depth_stake), "");
					buffAdd(stringBuffer, split(test.getResult(), test.getRho(), test.getDistance(), test.getRodDeep()));
					stringBuffer.append("\r\n");
				}
			}
			// Any exception during the build or the save is logged and makes the method return
			// null.
			return saveCsvFile(stringBuffer.toString(), ts);
		} catch (Exception e) {
			log.error("exportCsv", e);
		}
		return null;
	}

	@Override
	public File exportProprietaryFormat(TestSummary ts) {
		// The proprietary export returns the same CSV file.
		return exportCsv(ts);
	}

	@Override
	public boolean delete(TestSummary ts) {
		// Deleting needs no loaded file; the boolean from the Database is passed straight through.
		final Database db = new Database(mActivity, ts.getModel());
		db.createFolder();
		return db.deleteDataFile(ts.getIdentifier());
	}

	@Override
	public void createPages(TestSummary ts, PdfDocument pdfDocument) {
		final Database database = new Database(mActivity, ts.getModel());
		database.setEquipmentModel(ts.getModel(), ts.getSerial());
		database.createFolder();
		// The cast throws if the activity is not a FragmentActivity, and here nothing catches it.
		final ReportPDF reportPDF =  new ReportPDF((FragmentActivity) mActivity, null);
		reportPDF.generatePage(pdfDocument, database, ts.getIdentifier());
	}

	@Override
	public int getPageCount(TestSummary ts) {
		try {
			final Database database = new Database(mActivity, ts.getModel());
			database.setEquipmentModel(ts.getModel(), ts.getSerial());
			database.createFolder();
			final ReportPDF reportPDF = new ReportPDF((FragmentActivity) mActivity, null);
			// The pages list must be built before the count is read; any failure, including the
			// cast, yields zero pages.
			reportPDF.getPagesList(database, ts.getIdentifier());
			return reportPDF.getPageCount();
		} catch (Exception e) {
			log.error("getPageCount", e);
		}
		return 0;
	}

	@Override
	protected void tabMediatorAttach(TabLayout tabLayout, ViewPager2 pager2) {
		// Only positions 0 and 1 get icons; any further tab is left without one.
		new TabLayoutMediator(tabLayout, pager2, (tab, position) -> {
			switch (position) {
				case 0:
					tab.setIcon(R.drawable.ic_summary_black);
					break;
				case 1:
					tab.setIcon(R.drawable.ic_table_black);
					break;
			}
		}).attach();
	}

	/**
	 * These TestSummary overloads are left empty, so capture goes only through the Database-based
	 * methods above.
	 */
	@Override
	public void recordAudio(TestSummary ts) { }

	@Override
	public void takePicture(TestSummary ts) { }

	@Override
	public void getGPS(TestSummary ts, ImageButton assIconGPS) { }
}
