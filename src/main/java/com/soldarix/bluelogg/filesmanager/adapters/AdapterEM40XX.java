/*
 * Connects the files manager to the EM40XX Database for saved test files. Almost every public
 * method opens a Database for the summary's model, sets model and serial, creates the folder and
 * loads the file named by the summary's identifier before reading from it. getSummary builds one
 * TestSummary per saved file, and those summaries are then passed to the tab view, map, delete,
 * PDF, CSV and SQLite export methods. The audio, picture and GPS helpers register a main-looper
 * Handler with the permissions manager and then request a permission check, so the actual work
 * runs only when that handler receives the matching message.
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
import com.soldarix.bluelogg.devices.EM40XX.Database;
import com.soldarix.bluelogg.devices.EM40XX.MeasureAndroid;
import com.soldarix.bluelogg.devices.EM40XX.ReportPDF;
import com.soldarix.bluelogg.devices.TM25R.ListSites;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterEM40XX;
import com.soldarix.modbus.EM40XX.Device;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdapterEM40XX extends DeviceAdapter {
    /**
     * Parses the saved files' date-time text in getSummary. The fixed pattern and Locale.US make
     * parsing independent of the device locale. SimpleDateFormat is not synchronized, so calls
     * that share this instance must not run concurrently.
     */
    private final SimpleDateFormat mSimpleDateFormat;

    public AdapterEM40XX(Activity activity, int i, DevicesAdapterFactory devicesAdapterFactory) {
        super(activity, i, devicesAdapterFactory);
        this.mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    }

    @Override
    protected void tabMediatorAttach(TabLayout tabLayout, ViewPager2 viewPager2) {
    // Position 0 gets the summary icon and position 1 the table icon; tabs at any other position
    // get no icon.
    new TabLayoutMediator(tabLayout, viewPager2, (tab, i) -> {
        if (i == 0) {
            tab.setIcon(R.drawable.ic_summary_black);
        } else if (i == 1) {
            tab.setIcon(R.drawable.ic_table_black);
        }
    }).attach();
    }

    @Override
    public List<TestSummary> getSummary(String str, String str1, String str2) {
        // Only the second argument is read, as the model used to open the Database; the first and
        // third are ignored.
        ArrayList arrayList = new ArrayList();
        Database database = new Database(this.mActivity, str1);
        database.createFolder();
        // The single try around the whole loop means one bad file, such as a date that does not
        // match the pattern, ends the loop and returns only the summaries built before it.
        try {
            for (ListSites listSites : database.getSavedFiles()) {
                DeviceInfo equipmentInfo = database.getEquipmentInfo(listSites.getUrl());
                TestSummary testSummary = new TestSummary();
                testSummary.setDeviceId(equipmentInfo.getId());
                testSummary.setModel(equipmentInfo.getModel());
                testSummary.setSerial(equipmentInfo.getSerial());
                testSummary.setIdentifier(listSites.getUrl());
                // Stored as an absolute path, for example data folder /x/EM and url site1 give
                // /x/EM/site1, while the bare url stays the identifier that later methods pass
                // back to the Database.
                testSummary.setDatabaseName(new File(database.getDataFolder(), listSites.getUrl()).getAbsolutePath());
                testSummary.setSubgroup(listSites.getSiteName());
                // The text must match yyyy-MM-dd HH:mm, otherwise a ParseException ends the loop.
                testSummary.setDate(this.mSimpleDateFormat.parse(listSites.getFileDateTime()));
                testSummary.setType(3);
                // The inherited date and time formatters split the same parsed Date into the two
                // display strings.
                testSummary.setDateAsString(simpleDate.format(testSummary.getDate()));
                testSummary.setTimeAsString(simpleTime.format(testSummary.getDate()));
                arrayList.add(testSummary);
            }
        } catch (Exception e) {
            this.mLog.error("getSummary", e);
        }
        return arrayList;
    }

    @Override
    public void getTabView(FragmentActivity fragmentActivity, ViewPager2 viewPager2, TabLayout tabLayout, TestSummary testSummary) {
        // The file is loaded before the pager adapter is built, so its pages read an already
        // loaded Database.
        Database database = new Database(this.mActivity, testSummary.getModel());
        database.setEquipmentModel(testSummary.getModel(), testSummary.getSerial());
        database.createFolder();
        database.loadDataFile(testSummary.getIdentifier());
        viewPager2.setAdapter(new PagerAdapterEM40XX(fragmentActivity, database, testSummary.getIdentifier(), this));

        // The mediator is attached only after the adapter is set, because TabLayoutMediator.attach
        // throws when the ViewPager2 has no adapter.
        tabMediatorAttach(tabLayout, viewPager2);
    }

    public void recordAudio(Database database, String str, String str2) {
        // Without a permissions manager the request is silently dropped.
        if (this.mPermissionsManager == null) {
            return;
        }
        // Created once, then reused for later recordings.
        if (this.mAudio == null) {
            this.mAudio = new Audio(this.mActivity);
        }
        // The handler is installed before the permission check so the result message has a
        // receiver. Only message code 5 with arg1 equal to 0 opens the dialog, and other messages
        // are consumed without action. A new audio file name is computed on each grant, before the
        // dialog opens.
        this.mPermissionsManager.setHandlerVoice(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 5 && message.arg1 == 0) {
                AdapterEM40XX.this.mAudio.setFile(database.computeNewAudioFile(str, str2));
                AdapterEM40XX.this.mAudio.showDialog(str, str2);
            }
            return true;
        }));
        this.mPermissionsManager.checkAudioPermission();
    }

    public void takePicture(Database database, String str) {
        if (this.mPermissionsManager == null) {
            return;
        }
        // Initialized only the first time, then reused.
        if (this.mPicture == null) {
            this.mPicture = Picture.getInstance();
            this.mPicture.initialize(this.mActivity, null);
        }
        // Same pattern as recordAudio: only code 4 with arg1 equal to 0 opens the dialog, with the
        // picture file for the given name.
        this.mPermissionsManager.setHandlerPicture(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 4 && message.arg1 == 0) {
                AdapterEM40XX.this.mPicture.showDialog(database.getPictureFile(str));
            }
            return true;
        }));
        this.mPermissionsManager.checkCameraPermission();
    }

    public void getGPS(Database database, String str, ImageButton imageButton, TextView... textViewArr) {
        if (this.mPermissionsManager == null) {
            return;
        }
        // Runs once the GPS permission result arrives, and only for code 3 with arg1 equal to 0.
        // It then builds a callback, creates a new GPS object and either reads a fix or asks
        // whether to replace the stored one.
        this.mPermissionsManager.setHandlerGPS(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 3 && message.arg1 == 0) {
                GPS.GpsInterface gpsInterface = new GPS.GpsInterface() {
                    // One CommonUI per callback object, shared by all three states below.
                    final CommonUI commonUI = new CommonUI(AdapterEM40XX.this.mActivity);

                    @Override
                    public void GpsData(int i, String[] strArr) {
                        // State 0 shows the wait icon with false. State 1 stores the fix, when one
                        // is present, under the object name, restores the GPS icon and fills the
                        // text views. State 2 only restores the icon. Any other value changes
                        // nothing. Each UI change goes through runOnUiThread, so views are touched
                        // on the UI thread whichever thread calls back.
                        if (i != 0) {
                            if (i == 1) {
                                if (strArr != null) {
                                    // Stored as the object name followed by the first four
                                    // returned values, in the order the CSV export labels
                                    // longitude, latitude, altitude and accuracy.
                                    database.addGpsData(new String[]{str, strArr[0], strArr[1], strArr[2], strArr[3]});
                                }
                                AdapterEM40XX.this.mActivity.runOnUiThread(() -> {
                                    commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true);
                                    String[] gpsData = database.getGpsData(str);
                                    // Values are copied position by position only when the view
                                    // count equals the stored count; on any mismatch no view is
                                    // written.
                                    if (textViewArr != null && gpsData != null && textViewArr.length == gpsData.length) {
                                        for (int i2 = 0; i2 < gpsData.length; i2++) {
                                            textViewArr[i2].setText(gpsData[i2]);
                                        }
                                    }
                                });
                            } else if (i == 2) {
                                AdapterEM40XX.this.mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            }
                            return;
                        }
                        AdapterEM40XX.this.mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_wait_black, false));
                    }
                };
                AdapterEM40XX.this.mGPS = new GPS(gpsInterface, AdapterEM40XX.this.mActivity);
                String[] gpsData = database.getGpsData(str);
                // An empty fourth field, the one the CSV export labels accuracy, is taken to mean
                // no fix is stored, so a new reading starts at once; otherwise the stored values
                // are shown for confirmation first.
                if (gpsData[3].equals("")) {
                    AdapterEM40XX.this.mGPS.getDataGPS();
                } else {
                    AdapterEM40XX.this.mGPS.dialogConfirmReplace(gpsData);
                }
            }
            return true;
        }));
        this.mPermissionsManager.checkGPSPermission();
    }

    @Override
    public void showMap(TestSummary testSummary) {
        Database database = new Database(this.mActivity, testSummary.getModel());
        database.setEquipmentModel(testSummary.getModel(), testSummary.getSerial());
        database.createFolder();
        database.loadDataFile(testSummary.getIdentifier());
        ArrayList arrayList = new ArrayList();
        // Only objects whose first two GPS fields are both non-empty are mapped, and those fields
        // must parse as doubles.
        for (String str : database.getObjects()) {
            String[] gpsData = database.getGpsData(str);
            if (!gpsData[0].equals("") && !gpsData[1].equals("")) {
                arrayList.add(new MapData(str, Double.parseDouble(gpsData[0]), Double.parseDouble(gpsData[1]), gpsData[2], gpsData[3]));
            }
        }
        if (!arrayList.isEmpty()) {
            // The snapshot picture file is passed along with the points; with no mappable object
            // an alert is shown instead of the map.
            this.mAdapterFactory.getMapInstance().showMap(database.getPictureFile("snapshot"), arrayList);
        } else {
            uiShowAlert();
        }
    }

    @Override
    public boolean delete(TestSummary testSummary) {
        // Unlike the other methods, this one does not set the model and serial before deleting;
        // the Database's result is returned unchanged.
        Database database = new Database(this.mActivity, testSummary.getModel());
        database.createFolder();
        return database.deleteDataFile(testSummary.getIdentifier());
    }

    @Override
    public void createPages(TestSummary testSummary, PdfDocument pdfDocument) {
        Database database = new Database(this.mActivity, testSummary.getModel());
        database.setEquipmentModel(testSummary.getModel(), testSummary.getSerial());
        database.createFolder();
        // The data file is not loaded here, and only the identifier is handed to ReportPDF.
        // Exceptions from this method are not caught, unlike in getPageCount.
        new ReportPDF((FragmentActivity) this.mActivity, null).generatePage(pdfDocument, database, testSummary.getIdentifier());
    }

    @Override
    public int getPageCount(TestSummary testSummary) {
        try {
            Database database = new Database(this.mActivity, testSummary.getModel());
            database.setEquipmentModel(testSummary.getModel(), testSummary.getSerial());
            database.createFolder();
            ReportPDF reportPDF = new ReportPDF((FragmentActivity) this.mActivity, null);
            // getPagesList must run first, since it is the call that lays out the pages
            // getPageCount then counts.
            reportPDF.getPagesList(database, testSummary.getIdentifier());
            return reportPDF.getPageCount();
        } catch (Exception e) {
            this.mLog.error("createPages", e);
            // Any failure is logged and reported as zero pages.
            return 0;
        }
    }

    @Override
    public File exportCsv(TestSummary testSummary) {
        try {
            Database database = new Database(this.mActivity, testSummary.getModel());
            database.setEquipmentModel(testSummary.getModel(), testSummary.getSerial());
            database.createFolder();
            database.loadDataFile(testSummary.getIdentifier());
            // Rows are built with buffAdd and sections are separated by an extra CRLF. The
            // recipient, author and operator sections are written only when their arrays are
            // non-null, and the array positions used for each field differ between sections.
            StringBuffer stringBuffer = new StringBuffer();
            String[] testsiteFromFile = database.getTestsiteFromFile(testSummary.getIdentifier());
            if (testsiteFromFile != null) {
                buffAdd(stringBuffer, this.mActivity.getString(R.string.recipient));
                buffAdd(stringBuffer, this.mActivity.getString(R.string.firm), testsiteFromFile[0]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.contact), testsiteFromFile[1]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.address), testsiteFromFile[2]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.city), testsiteFromFile[3]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.state), testsiteFromFile[4]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.zipcode), testsiteFromFile[5]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.phone), testsiteFromFile[6]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.fax), testsiteFromFile[7]);
                stringBuffer.append("\r\n");
            }
            String[] company = database.getCompany();
            if (company != null) {
                buffAdd(stringBuffer, this.mActivity.getString(R.string.author));
                buffAdd(stringBuffer, this.mActivity.getString(R.string.firm), company[0]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.address), company[1]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.city), company[2]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.state), company[3]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.zipcode), company[4]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.phone), company[5]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.fax), company[6]);
                stringBuffer.append("\r\n");
            }
            String[] operatorFromFile = database.getOperatorFromFile(testSummary.getIdentifier());
            if (operatorFromFile != null) {
                buffAdd(stringBuffer, this.mActivity.getString(R.string.operator));
                buffAdd(stringBuffer, this.mActivity.getString(R.string.name), operatorFromFile[0]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.phone), operatorFromFile[1]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.email), operatorFromFile[2]);
                stringBuffer.append("\r\n");
            }
            // For each object, the file holds its name, four GPS rows and a blank line, then three
            // rows per measurement: a header, the test mode, number and date, and a results header
            // followed by the values from split.
            for (String str : database.getObjectsFromFile(testSummary.getIdentifier())) {
                buffAdd(stringBuffer, this.mActivity.getString(R.string.object_name), str);
                String[] gpsDataFromFile = database.getGpsDataFromFile(str, testSummary.getIdentifier());
                buffAdd(stringBuffer, this.mActivity.getString(R.string.longitude), gpsDataFromFile[0]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.latitude), gpsDataFromFile[1]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.altitude), gpsDataFromFile[2]);
                buffAdd(stringBuffer, this.mActivity.getString(R.string.accuracy), gpsDataFromFile[3]);
                stringBuffer.append("\r\n");
                for (MeasureAndroid measureAndroid : database.getEM4058TestResultsFromFile(testSummary.getIdentifier(), str)) {
                    buffAdd(stringBuffer, this.mActivity.getString(R.string.test_mode), this.mActivity.getString(R.string.test_number), this.mActivity.getString(R.string.date));
                    buffAdd(stringBuffer, measureAndroid.getTestType(), String.valueOf(measureAndroid.getTestNumber()), measureAndroid.getTestDate());
                    // The first cell is ρ when the result text ends in .m, otherwise R. The empty
                    // strings after each label give every label a second cell.
                    buffAdd(stringBuffer, measureAndroid.getResult().endsWith(".m") ? "ρ" : "R", "", this.mActivity.getString(R.string.frequency), "", this.mActivity.getString(R.string.distance), "", "270 Hz", "", "570 Hz", "", "870 Hz", "", "1170 Hz", "", "1470 Hz", "");
                    buffAdd(stringBuffer, split(measureAndroid.getResult(), measureAndroid.getFrequency(), measureAndroid.getDistance(), measureAndroid.getResult270Hz(), measureAndroid.getResult570Hz(), measureAndroid.getResult870Hz(), measureAndroid.getResult1170Hz(), measureAndroid.getResult1470Hz()));
                }
            }
            return saveCsvFile(stringBuffer.toString(), testSummary);
        } catch (Exception e) {
            this.mLog.error("exportCsv", e);
            // Any failure while reading or saving is logged and turns into a null file.
            return null;
        }
    }

    @Override
    public File exportProprietaryFormat(TestSummary testSummary) {
        // Writes a fresh SQLite file in the temporary test folder, named by generateFileDbName.
        // The helper is opened with version 2.
        File file = new File(getDbTestTemp(), generateFileDbName(testSummary));
        try {
            SQLiteHelper sQLiteHelper = new SQLiteHelper(this.mActivity, file.getAbsolutePath(), 2);
            try {
                Database database = new Database(this.mActivity, testSummary.getModel());
                database.setEquipmentModel(testSummary.getModel(), testSummary.getSerial());
                database.createFolder();
                database.loadDataFile(testSummary.getIdentifier());
                sQLiteHelper.execute("CREATE TABLE IF NOT EXISTS MODEL (" + ("MODEL TEXT,SERIAL TEXT,VER_PREF INTEGER,HW INTEGER,FW INTEGER") + ", UNIQUE(" + ("MODEL") + ") );");
                // REPORT, TABLE_OBJECTS and MEASURE use AUTOINCREMENT or foreign keys with ON
                // DELETE CASCADE. Each report row owns its object rows, and each object row owns
                // its measure rows.
                sQLiteHelper.execute("CREATE TABLE IF NOT EXISTS REPORT (" + ("OBJID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT,MODEL TEXT,SERIAL TEXT,LONGITUDE TEXT,LATITUDE TEXT,ALTITUDE TEXT,ACCURACY TEXT,ID INTEGER,SITE_NAME TEXT,ADDRESS TEXT,CITY TEXT,STATE TEXT,ZIP TEXT,CONTACT_NAME TEXT,CONTACT_EMAIL TEXT,CONTACT_PHONE TEXT,CONTACT_FAX TEXT,OPERATOR_ID INTEGER,OPERATOR_NAME TEXT,OPERATOR_EMAIL TEXT,OPERATOR_PHONE TEXT,TITLE TEXT,COMMENTS TEXT,CONCLUSION TEXT") + " )");
                sQLiteHelper.execute("CREATE TABLE IF NOT EXISTS TABLE_OBJECTS ( ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT,OBJID INTEGER, CONSTRAINT fk_REPORT FOREIGN KEY (OBJID) REFERENCES REPORT(OBJID) ON DELETE CASCADE );");
                sQLiteHelper.execute("CREATE TABLE IF NOT EXISTS MEASURE ( NUMBER INTEGER PRIMARY KEY,ID INTEGER,DATE DATETIME,MODE INTEGER,RESISTIVITY DOUBLE,SCAN DOUBLE,DISTANCE INTEGER,FREQUENCY INTEGER,F270Hz DOUBLE,F570Hz DOUBLE,F870Hz DOUBLE,F1170Hz DOUBLE,F1470Hz DOUBLE, CONSTRAINT fk_TABLE_OBJECTS FOREIGN KEY (ID) REFERENCES TABLE_OBJECTS(ID) ON DELETE CASCADE );");

                DatabaseContentValues databaseContentValues = new DatabaseContentValues();
                databaseContentValues.put("MODEL", testSummary.getModel());
                databaseContentValues.put("SERIAL", testSummary.getSerial());
                // MODEL is unique, so a second insert with the same model would fail; one export
                // writes it only once.
                sQLiteHelper.execute(databaseContentValues.insert("MODEL"));
                String comments = database.getComments(testSummary.getIdentifier());

                DatabaseContentValues databaseContentValues2 = new DatabaseContentValues();
                databaseContentValues2.put("NAME", testSummary.getIdentifier());
                databaseContentValues2.put("MODEL", testSummary.getModel());
                databaseContentValues2.put("SERIAL", testSummary.getSerial());
                databaseContentValues2.put("LONGITUDE", "");
                databaseContentValues2.put("LATITUDE", "");
                databaseContentValues2.put("ALTITUDE", "");
                databaseContentValues2.put("ACCURACY", "");
                databaseContentValues2.put("CONCLUSION", "");
                databaseContentValues2.put("COMMENTS", comments);
                sQLiteHelper.execute(databaseContentValues2.insert("REPORT"));
                // Id of the REPORT row just inserted
                int queryInt = sQLiteHelper.queryInt("SELECT seq FROM SQLITE_SEQUENCE WHERE name='REPORT';");
                String[] testsiteFromFile = database.getTestsiteFromFile(testSummary.getIdentifier());
                // Site and operator data are written as an update to the row just inserted. The
                // operator fields are set only when site data exists too, and CONTACT_EMAIL is
                // always left empty.
                if (testsiteFromFile != null) {
                    DatabaseContentValues databaseContentValues3 = new DatabaseContentValues();
                    databaseContentValues3.put("ID", "-1");
                    databaseContentValues3.put("SITE_NAME", testsiteFromFile[0]);
                    databaseContentValues3.put("ADDRESS", testsiteFromFile[2]);
                    databaseContentValues3.put("CITY", testsiteFromFile[3]);
                    databaseContentValues3.put("STATE", testsiteFromFile[4]);
                    databaseContentValues3.put("ZIP", testsiteFromFile[5]);
                    databaseContentValues3.put("CONTACT_NAME", testsiteFromFile[1]);
                    databaseContentValues3.put("CONTACT_EMAIL", "");
                    databaseContentValues3.put("CONTACT_PHONE", testsiteFromFile[6]);
                    databaseContentValues3.put("CONTACT_FAX", testsiteFromFile[7]);
                    String[] operatorFromFile = database.getOperatorFromFile(testSummary.getIdentifier());
                    if (operatorFromFile != null) {
                        databaseContentValues3.put("OPERATOR_ID", "-1");
                        databaseContentValues3.put("OPERATOR_NAME", operatorFromFile[0]);
                        // The operator array holds the phone at position 1 and the email at
                        // position 2, so the two are swapped relative to the column order.
                        databaseContentValues3.put("OPERATOR_EMAIL", operatorFromFile[2]);
                        databaseContentValues3.put("OPERATOR_PHONE", operatorFromFile[1]);
                    }
                    sQLiteHelper.execute(databaseContentValues3.update("REPORT", "OBJID=" + queryInt));
                }
                // Measurement dates are read in dd/MM/yy HH:mm with the default locale. A date
                // that does not match throws, which ends the whole export with null.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
                for (String str : database.getObjectsFromFile(testSummary.getIdentifier())) {
                    DatabaseContentValues databaseContentValues4 = new DatabaseContentValues();
                    databaseContentValues4.put("NAME", str);
                    databaseContentValues4.put("OBJID", queryInt);
                    sQLiteHelper.execute(databaseContentValues4.insert("TABLE_OBJECTS"));
                    // Read back the same way as the REPORT id, so that each measure row can point
                    // at its object row.
                    int queryInt2 = sQLiteHelper.queryInt("SELECT seq FROM SQLITE_SEQUENCE WHERE name='TABLE_OBJECTS';");
                    for (MeasureAndroid measureAndroid : database.getEM4058TestResultsFromFile(testSummary.getIdentifier(), str)) {
                        Date parse = simpleDateFormat.parse(measureAndroid.getTestDate());
                        long time = parse != null ? parse.getTime() : 0L;
                        int hzToInt = hzToInt(measureAndroid.getFrequency());
                        int modeToInt = modeToInt(measureAndroid.getTestType(), hzToInt);
                        int distanceToInt = distanceToInt(measureAndroid.getDistance());
                        // Mode 2 puts the main result in RESISTIVITY and mode 1 puts it in SCAN.
                        // Mode 0 puts it in the frequency column whose index hzToInt returned. For
                        // example, frequency index 2 in mode 0 stores the result as F870Hz and
                        // fills the other four columns from their own getters. With index -1, all
                        // five columns come from their getters.
                        double stringToDouble = modeToInt == 2 ? stringToDouble(measureAndroid.getResult()) : 0.0d;
                        double stringToDouble2 = modeToInt == 1 ? stringToDouble(measureAndroid.getResult()) : 0.0d;
                        double stringToDouble3 = modeToInt == 0 ? stringToDouble(measureAndroid.getResult()) : 0.0d;
                        DatabaseContentValues databaseContentValues5 = new DatabaseContentValues();
                        databaseContentValues5.put("NUMBER", measureAndroid.getTestNumber());
                        databaseContentValues5.put("ID", queryInt2);
                        databaseContentValues5.put("DATE", time);
                        databaseContentValues5.put("MODE", modeToInt);
                        databaseContentValues5.put("RESISTIVITY", stringToDouble);
                        databaseContentValues5.put("SCAN", stringToDouble2);
                        databaseContentValues5.put("DISTANCE", distanceToInt);
                        databaseContentValues5.put("FREQUENCY", hzToInt);
                        databaseContentValues5.put("F270Hz", hzToInt == 0 ? stringToDouble3 : stringToDouble(measureAndroid.getResult270Hz()));
                        databaseContentValues5.put("F570Hz", hzToInt == 1 ? stringToDouble3 : stringToDouble(measureAndroid.getResult570Hz()));
                        databaseContentValues5.put("F870Hz", hzToInt == 2 ? stringToDouble3 : stringToDouble(measureAndroid.getResult870Hz()));
                        databaseContentValues5.put("F1170Hz", hzToInt == 3 ? stringToDouble3 : stringToDouble(measureAndroid.getResult1170Hz()));
                        double f1470Hz = hzToInt == 4 ? stringToDouble3 : stringToDouble(measureAndroid.getResult1470Hz());
                        databaseContentValues5.put("F1470Hz", f1470Hz);
                        sQLiteHelper.execute(databaseContentValues5.insert("MEASURE"));
                    }
                }
                // Closed before the file is returned, so the data is written out before the file
                // is shared.
                sQLiteHelper.close();
                return file;
            } catch (Throwable th) {
                try {
                    sQLiteHelper.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            this.mLog.error("exportProprietaryFormat", e);
            return null;
        }
    }

    /**
     * Returns the position of an exact match in Device.FREQUENCIES_STR, or -1 when nothing
     * matches. A null argument throws. Positions 0 to 4 map to the F270Hz through F1470Hz columns
     * in the export.
     */
    private int hzToInt(String str) {
        int i = 0;
        while (true) {
            String[] strArr = Device.FREQUENCIES_STR;
            if (i >= strArr.length) {
                return -1;
            }
            if (str.equals(strArr[i])) {
                return i;
            }
            i++;
        }
    }

    /**
     * The literal Rx gives 0. Otherwise the first space-separated token is parsed, so "20 m" gives
     * 20 and " 5 m " gives 5 after trimming. Text that does not start with an integer gives -1.
     */
    private int distanceToInt(String str) {
        String trim = str.trim();
        if (trim.equals("Rx")) {
            return 0;
        }
        String[] split = trim.split(" ");
        try {
            return Integer.parseInt(split[0]);
        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * Frequency index 5 gives mode 1 whatever the test type. Otherwise a test type containing any
     * of the three words, after lower-casing with the default locale, gives 2, so Resistivity test
     * gives 2. Anything else gives 0.
     */
    private int modeToInt(String str, int i) {
        if (i == 5) {
            return 1;
        }
        String[] strArr = {"resistividade", "resistividad", "resistivity"};
        String lowerCase = str.toLowerCase();
        for (int i2 = 0; i2 < 3; i2++) {
            if (lowerCase.contains(strArr[i2])) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Left empty: GPS, audio and picture requests go through the overloads above that take a
     * Database and an object name.
     */
    @Override
    public void getGPS(TestSummary testSummary, ImageButton imageButton) {}

    @Override
    public void recordAudio(TestSummary testSummary) {}

    @Override
    public void takePicture(TestSummary testSummary) {}
}
