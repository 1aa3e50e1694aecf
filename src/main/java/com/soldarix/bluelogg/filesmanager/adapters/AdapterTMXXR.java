/*
 * Lists, opens, annotates, maps, exports and deletes saved test files for one device family. Most
 * methods build their own Database from model and serial and call createFolder before using it.
 * Most operations load a file with loadDataForReport, which fills a fresh TestData with header
 * fields and returns the per-object measurement list. That result is then turned into summaries,
 * PDF pages, CSV text, a SQLite export or map points. Audio, photo and GPS capture each install a
 * main-looper Handler on the permissions manager before asking for the matching permission, so the
 * follow-up work runs only when that handler gets its expected message with arg1 0. Failures in
 * listing, page counting and exports are logged and give a partial list, zero or null instead of
 * an exception.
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
import com.soldarix.DeviceList;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.TM25R.Database;
import com.soldarix.bluelogg.devices.TM25R.ListSites;
import com.soldarix.bluelogg.devices.TM25R.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterTMXXR;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.Objects;
import com.soldarix.modbus.TM25R.TestData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterTMXXR extends DeviceAdapter
{
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Timestamp pattern shared by getSummary, which parses each file's stored date-time with it,
     * and exportProprietaryFormat, which parses measurement dates with it; text in another layout
     * makes parse throw.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public AdapterTMXXR(Activity mActivity, int deviceId, DevicesAdapterFactory mAdapterFactory)
    {
        super(mActivity, deviceId, mAdapterFactory);
    }

    @Override
    public  List<TestSummary> getSummary(String userFolder,String model, String serial)
    {
        // A single try wraps the whole loop, so one file that fails to load or whose date does not
        // parse ends the scan, and the summaries collected before it are returned.
        List<TestSummary> list = new ArrayList<>();

        Database db = new Database(mActivity,model, serial);
        db.createFolder();

        try
        {
            for(ListSites s : db.getSavedFiles())
            {
                TestData td = new TestData();
                // loadDataForReport fills td in place; here only td's model and serial are read,
                // and the list it returns is not used.
                db.loadDataForReport(s.getUrl(),td);

                TestSummary ts = new TestSummary();
                ts.setDeviceId(DeviceList.getIdByModel(td.getModel()));
                ts.setModel(td.getModel());
                ts.setSerial(td.getSerial());
                ts.setIdentifier(s.getUrl());
                // The identifier keeps the file name as listed, while the database name is its
                // absolute path under the device data folder.
                ts.setDatabaseName(new File(db.getDataFolder(), s.getUrl()).getAbsolutePath());
                ts.setSubgroup(s.getSiteName());
                ts.setDate(mSimpleDateFormat.parse(s.getFileDateTime()));
                // Every summary from this adapter gets type 3.
                ts.setType(3);
                ts.setDateAsString(simpleDate.format(ts.getDate()));
                ts.setTimeAsString(simpleTime.format(ts.getDate()));

                list.add(ts);
            }
        }
        catch (Exception e)
        {
            log.error("getSummary",e);
        }
        return list;
    }

    @Override
    public void getTabView(FragmentActivity mFragmentActivity,ViewPager2 mViewPagerTabPage,TabLayout mTabLayoutTabPage, TestSummary ts)
    {
        Database mDb = new Database(mActivity,ts.getModel(),ts.getSerial());
        mDb.createFolder();

        // The pager gets the Database, the file identifier and this adapter; the mediator is
        // attached after setAdapter because TabLayoutMediator.attach needs an adapter already set
        // on the ViewPager2.
        mViewPagerTabPage.setAdapter(new PagerAdapterTMXXR(mFragmentActivity, mDb,ts.getIdentifier(),this));
        tabMediatorAttach(mTabLayoutTabPage,mViewPagerTabPage);
    }

    public void recordAudio(Database db, TestData td, File file, String site, String ref)
    {
        // Without a permissions manager nothing is recorded and no dialog appears.
        if(mPermissionsManager == null) return;

        // The Audio helper is created on first use and reused on later calls.
        if(mAudio==null)
        {
            mAudio = new Audio(mActivity);
        }

        // When no file is given, the target is built in the test's folder from the database's
        // audio file name for this site and reference.
        if(file == null) file = new File(td.getFolder(),db.getAudioFileName(site, ref));

        // Effectively final copy so the handler lambda can capture the possibly reassigned file.
        final File f = file;

        // The handler is installed before the permission check so the check's message reaches it;
        // only what 5 with arg1 0 points the recorder at the file and opens its dialog, and every
        // message is reported as handled.
        mPermissionsManager.setHandlerVoice(new Handler(Looper.getMainLooper(), msg ->
        {
            if (msg.what == 5)
            {
                if(msg.arg1 == 0)
                {
                    mAudio.setFile(f);
                    mAudio.showDialog(site,ref);
                }
            }
            return true;
        }));
        mPermissionsManager.checkAudioPermission();
    }

    public void takePicture(Database db, TestData td, String ref)
    {
        if(mPermissionsManager == null) return;

        // Picture comes from getInstance and is initialized only when this adapter has none yet.
        if(mPicture==null)
        {
            mPicture = Picture.getInstance();
            mPicture.initialize(mActivity,null);
        }

        // Same pattern as audio, keyed on what 4; the picture file is resolved from the test
        // folder and reference only when the message arrives.
        mPermissionsManager.setHandlerPicture(new Handler(Looper.getMainLooper(), msg ->
        {
            if (msg.what == 4)
            {
                if(msg.arg1 == 0)
                {
                    mPicture.showDialog(db.getPictureFile(td.getFolder(),ref));
                }
            }
            return true;
        }));
        mPermissionsManager.checkCameraPermission();
    }

    /**
     * b is the button whose icon shows progress, and list holds text views refilled from the
     * stored values, expected in the same count and order as the array getGpsData returns.
     */
    public void getGPS(final Database db, final File file, final Objects objects, final ImageButton b, final TextView ... list)
    {
        if(mPermissionsManager == null) return;

        // Acts only on what 3 with arg1 0, and each such message creates a new GPS instance with a
        // fresh callback, replacing mGPS.
        mPermissionsManager.setHandlerGPS(new Handler(Looper.getMainLooper(), msg ->
        {
            if (msg.what == 3)
            {
                if(msg.arg1 == 0)
                {
                    final GPS.GpsInterface gpsInterface = new GPS.GpsInterface()
                    {
                        final CommonUI u = new CommonUI(mActivity);

                        @Override
                        public void GpsData(int what, String[] a)
                        {
                            // Callback codes: 0 switches b to the wait icon with false, 2 restores
                            // the GPS icon with true, and 1 delivers a fix; every icon change is
                            // posted to the UI thread.
                            switch (what)
                            {
                                case 0:
                                mActivity.runOnUiThread(() -> u.changeButtonImage(b, R.drawable.ic_wait_black, false));
                                break;

                                case 2:
                                mActivity.runOnUiThread(() -> u.changeButtonImage(b, R.drawable.ic_gps_small_black, true));
                                break;

                                case 1:
                                // a holds longitude, latitude, altitude and accuracy at indexes 0
                                // to 3; a null array skips the save but still restores the button
                                // and refreshes the views.
                                if(a != null)
                                {
                                    objects.setLongitude(a[0]);
                                    objects.setLatitude(a[1]);
                                    objects.setAltitude(a[2]);
                                    objects.setAccuracy(a[3]);

                                    db.addGpsData(file, objects);
                                }
                                mActivity.runOnUiThread(() ->
                                {
                                    u.changeButtonImage(b, R.drawable.ic_gps_small_black, true);

                                    // Views are refilled from what the database returns after
                                    // saving, not from a, so they show the stored values; a length
                                    // mismatch leaves them unchanged.
                                    String[] saved = db.getGpsData(file,objects.getObjectName());
                                    if(list != null && saved != null && list.length == saved.length)
                                    {
                                        for(int i = 0; i < saved.length; i++)
                                        {
                                            list[i].setText(saved[i]);
                                        }
                                    }
                                });

                                break;
                            }
                        }
                    };

                    mGPS=new GPS(gpsInterface,mActivity);

                    String[] saved = db.getGpsData(file,objects.getObjectName());

                    // A stored row whose accuracy at index 3 is empty counts as having no fix yet
                    // and starts a new reading; otherwise the saved values go to the
                    // confirm-replace dialog.
                    if(saved != null && saved[3].equals(""))
                    {
                        mGPS.getDataGPS();
                    }
                    else
                    {
                        mGPS.dialogConfirmReplace(saved);
                    }

                }
            }
            return true;
        }));
        mPermissionsManager.checkGPSPermission();
    }

    @Override
    public void showMap(TestSummary ts)
    {
        Database db = new Database(mActivity,ts.getModel(),ts.getSerial());
        db.createFolder();

        ArrayList<MapData> list = new ArrayList<>();

        TestData td = new TestData();
        ArrayList<Objects> objects = db.loadDataForReport(ts.getIdentifier(),td);

        // Only objects whose stored values at index 0 and 1 are both non-empty become map points;
        // those two are parsed as doubles and the other two pass through as text, so non-numeric
        // text makes parseDouble throw here.
        for(Objects o : objects)
        {
            String[] data =  db.getGpsData(td.getFile(),o.getObjectName());
            if(data != null && !data[0].equals("") && !data[1].equals(""))
            {
                MapData md = new MapData(o.getObjectName(),Double.parseDouble(data[0]),Double.parseDouble(data[1]),data[2],data[3]);
                list.add(md);
            }
        }
        // With no points an alert is shown instead of an empty map.
        if(!list.isEmpty())
        {
            mAdapterFactory.getMapInstance().showMap(db.getMapSnapshotFile(td.getFolder()), list);
        }
        else
        {
            uiShowAlert();
        }
    }

    @Override
    public boolean delete(TestSummary ts)
    {
        Database db = new Database(mActivity,ts.getModel(),ts.getSerial());
        db.createFolder();
        // The result is whatever deleteDataFile reports for this file identifier.
        return db.deleteDataFile(ts.getIdentifier());
    }

    @Override
    public void createPages(TestSummary ts, PdfDocument document)
    {
        Database db = new Database(mActivity,ts.getModel(),ts.getSerial());
        db.createFolder();

        // ReportPDF receives the activity cast to FragmentActivity, so this adapter must have been
        // built with one.
        ReportPDF report = new ReportPDF((FragmentActivity)mActivity, null);
        TestData td =new TestData();

        // Arguments are evaluated before generatePage runs, so td is already filled by
        // loadDataForReport when the page is generated.
        report.generatePage(document, db, td, db.loadDataForReport(ts.getIdentifier(),td));
    }

    @Override
    public int getPageCount(TestSummary ts)
    {
        try
        {
            Database db = new Database(mActivity,ts.getModel(),ts.getSerial());
            db.createFolder();

            TestData td = new TestData();
            ArrayList<Objects> objects = db.loadDataForReport(ts.getIdentifier(),td);

            ReportPDF report = new ReportPDF((FragmentActivity)mActivity, null);
            // getPageList is called with these objects before getPageCount is read, so the count
            // reflects this file's data.
            report.getPageList(objects);

            return report.getPageCount();
        }
        catch(Exception e)
        {
            log.error("getPageCount",e);
            // Any failure, including the cast or the load, is reported as zero pages.
            return 0;
        }
    }

    @Override
    protected void tabMediatorAttach(TabLayout tabLayoutTabPage,ViewPager2 viewPagerTabPage)
    {
        // Position 0 gets the summary icon and position 1 the table icon; any other position gets
        // no icon.
        TabLayoutMediator tabLayoutMediator=new TabLayoutMediator(tabLayoutTabPage, viewPagerTabPage, (tab, position) ->
        {
            switch (position)
            {
                case 0:
                tab.setIcon(R.drawable.ic_summary_black);
                break;

                case 1:
                tab.setIcon(R.drawable.ic_table_black);
                break;
            }
        });

        tabLayoutMediator.attach();
    }

    @Override
    public File exportCsv(TestSummary ts)
    {
        try
        {
            Database db = new Database(mActivity,ts.getModel(),ts.getSerial());
            db.createFolder();

            // The CSV is built in sections: recipient site, author company when one is stored,
            // operator, then each object with its position followed by its measurements, each
            // block ending with a blank line.
            StringBuffer buffer = new StringBuffer();
            TestData td = new TestData();
            ArrayList<Objects> objects = db.loadDataForReport(ts.getIdentifier(),td);

            // A null object list means there is nothing to export, so no file is written.
            if(objects == null)
            {
                return null;
            }

            buffAdd(buffer, mActivity.getString(R.string.recipient));
            buffAdd(buffer, mActivity.getString(R.string.firm), td.getSiteName());
            buffAdd(buffer, mActivity.getString(R.string.contact), td.getSiteContact());
            buffAdd(buffer, mActivity.getString(R.string.address), td.getSiteAddress());
            buffAdd(buffer, mActivity.getString(R.string.city), td.getSiteCity());
            buffAdd(buffer, mActivity.getString(R.string.state), td.getSiteState());
            buffAdd(buffer, mActivity.getString(R.string.zipcode), td.getSiteZipCode());
            buffAdd(buffer, mActivity.getString(R.string.phone), td.getSitePhone());
            buffAdd(buffer, mActivity.getString(R.string.fax), td.getSiteFax());
            buffer.append("\r\n");

            // Company fields are read by index 0 to 6 as firm, address, city, state, zip code,
            // phone and fax.
            String[] empresa = db.getCompany();

            if(empresa !=null)
            {
                buffAdd(buffer, mActivity.getString(R.string.author));
                buffAdd(buffer, mActivity.getString(R.string.firm), empresa[0]);
                buffAdd(buffer, mActivity.getString(R.string.address), empresa[1]);
                buffAdd(buffer, mActivity.getString(R.string.city), empresa[2]);
                buffAdd(buffer, mActivity.getString(R.string.state), empresa[3]);
                buffAdd(buffer, mActivity.getString(R.string.zipcode), empresa[4]);
                buffAdd(buffer, mActivity.getString(R.string.phone), empresa[5]);
                buffAdd(buffer, mActivity.getString(R.string.fax), empresa[6]);
                buffer.append("\r\n");
            }

            buffAdd(buffer, mActivity.getString(R.string.operator));
            buffAdd(buffer, mActivity.getString(R.string.name), td.getOperatorName());
            buffAdd(buffer, mActivity.getString(R.string.phone), td.getOperatorExtension());
            buffAdd(buffer, mActivity.getString(R.string.email), td.getOperatorEmail());
            buffer.append("\r\n");

            for(Objects o : objects)
            {
                buffAdd(buffer, mActivity.getString(R.string.object_name), o.getObjectName());
                buffAdd(buffer, mActivity.getString(R.string.longitude), o.getLongitude());
                buffAdd(buffer, mActivity.getString(R.string.latitude), o.getLatitude());
                buffAdd(buffer, mActivity.getString(R.string.altitude), o.getAltitude());
                buffAdd(buffer, mActivity.getString(R.string.accuracy), o.getAccuracy());
                buffer.append("\r\n");

                for(Measurement m : o.getMeasurements())
                {
                    // Each measurement repeats its own header rows: test number and date labels,
                    // then its values, then the value labels.
                    buffAdd(buffer, mActivity.getString(R.string.test_number), mActivity.getString(R.string.date));

                    buffAdd(buffer, m.getTestNumber(), m.getDate());
                    // Labels follow the test mode: impedance tests use Z and R, others R and Rc,
                    // each followed by an empty string before C and L.
                    buffAdd(buffer, (td.isImpedance()?"Z":"R"), "", (td.isImpedance()?"R":"Rc"), "", "C", "", "L", "");

                    buffAdd(buffer, split(m.getResistance(), m.getResistanceCompensated(), m.getCapacitance(), m.getInductance()));
                    buffer.append("\r\n");
                }

            }

            return saveCsvFile(buffer.toString(),ts);
        }
        catch (Exception e)
        {
            log.error("exportCsv",e);
            return null;
        }
    }

    @Override
    public File exportProprietaryFormat(TestSummary ts)
    {
        // The SQLite file goes in the temporary export folder; try-with-resources closes the
        // helper on every path, including the early null return.
        File output = new File(getDbTestTemp(), generateFileDbName(ts));

        try(SQLiteHelper helper = new SQLiteHelper(mActivity,output.getAbsolutePath(), 2))
        {
            Database db = new Database(mActivity,ts.getModel(),ts.getSerial());
            db.createFolder();

            TestData td = new TestData();
            ArrayList<Objects> objects = db.loadDataForReport(ts.getIdentifier(),td);

            if(objects == null)
            {
                return null;
            }

            // Create tables.
            helper.execute("CREATE TABLE IF NOT EXISTS MODEL ("
                    + "MODEL TEXT,SERIAL TEXT,VER_PREF INTEGER,HW INTEGER,FW INTEGER,IS_IMPEDANCE INTEGER"
                    + ", UNIQUE(MODEL) );");

            helper.execute("CREATE TABLE IF NOT EXISTS REPORT ("
                    + "OBJID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT,MODEL TEXT,SERIAL TEXT,LONGITUDE TEXT,LATITUDE TEXT,ALTITUDE TEXT,ACCURACY TEXT,ID INTEGER,SITE_NAME TEXT,ADDRESS TEXT,CITY TEXT,STATE TEXT,ZIP TEXT,CONTACT_NAME TEXT,CONTACT_EMAIL TEXT,CONTACT_PHONE TEXT,CONTACT_FAX TEXT,OPERATOR_ID INTEGER,OPERATOR_NAME TEXT,OPERATOR_EMAIL TEXT,OPERATOR_PHONE TEXT,TITLE TEXT,COMMENTS TEXT,CONCLUSION TEXT"
                    + " )");

            // MEASURE rows point to TABLE_OBJECTS through ID, and those point to REPORT through
            // OBJID, with cascading deletes along the chain.
            helper.execute("CREATE TABLE IF NOT EXISTS TABLE_OBJECTS ( "
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT,OBJID INTEGER"
                    + ", CONSTRAINT fk_REPORT FOREIGN KEY (OBJID) REFERENCES REPORT(OBJID) ON DELETE CASCADE );");

            helper.execute("CREATE TABLE IF NOT EXISTS MEASURE ( "
                    + "NUMBER INTEGER PRIMARY KEY,ID INTEGER,MODE INTEGER,DATE DATETIME,Z DOUBLE,R DOUBLE,C INTEGER,L INTEGER"
                    + ", CONSTRAINT fk_TABLE_OBJECTS FOREIGN KEY (ID) REFERENCES TABLE_OBJECTS(ID) ON DELETE CASCADE );");


            DatabaseContentValues dc = new DatabaseContentValues();
            dc.put("MODEL", ts.getModel());
            dc.put("SERIAL", ts.getSerial());
            dc.put("IS_IMPEDANCE",td.isImpedance()?1:0);
            // With UNIQUE(MODEL) and INSERT OR IGNORE, a second insert for the same model is
            // ignored.
            helper.execute(dc.insert("MODEL"));

            String comments = db.getComments(td.getFile());

            dc = new DatabaseContentValues();
            dc.put("NAME", ts.getIdentifier());
            dc.put("MODEL", ts.getModel());
            dc.put("SERIAL",ts.getSerial());
            dc.put("LONGITUDE", "");
            dc.put("LATITUDE", "");
            dc.put("ALTITUDE", "");
            dc.put("ACCURACY", "");
            dc.put("CONCLUSION", "");
            dc.put("COMMENTS", comments);
            helper.execute(dc.insert("REPORT"));

            // Right after the insert, SQLITE_SEQUENCE holds the last AUTOINCREMENT value given out
            // for REPORT, which is the new row's OBJID.
            int objid = helper.queryInt("SELECT seq FROM SQLITE_SEQUENCE WHERE name='REPORT';");

            // Site and operator details are written by a second statement that updates that row;
            // ID and OPERATOR_ID are stored as -1 and CONTACT_EMAIL is left empty.
            dc = new DatabaseContentValues();
            dc.put("ID", "-1");
            dc.put("SITE_NAME", td.getSiteName());
            dc.put("ADDRESS", td.getSiteAddress());
            dc.put("CITY", td.getSiteCity());
            dc.put("STATE",td.getSiteState());
            dc.put("ZIP",td.getSiteZipCode());
            dc.put("CONTACT_NAME", td.getSiteContact());
            dc.put("CONTACT_EMAIL", "");
            dc.put("CONTACT_PHONE",td.getSitePhone());
            dc.put("CONTACT_FAX",td.getSiteFax());
            dc.put("OPERATOR_ID", "-1");
            dc.put("OPERATOR_NAME",td.getOperatorName());
            dc.put("OPERATOR_EMAIL",td.getOperatorEmail());
            dc.put("OPERATOR_PHONE",td.getOperatorExtension());
            helper.execute(dc.update("REPORT", "OBJID"+"="+objid));

            for(Objects o : objects)
            {
                dc = new DatabaseContentValues();
                dc.put("NAME",o.getObjectName());
                dc.put("OBJID",objid);
                helper.execute(dc.insert("TABLE_OBJECTS"));

                // The same sequence lookup gives the new TABLE_OBJECTS row's ID, which its
                // measurements store in their ID column.
                int child = helper.queryInt("SELECT seq FROM SQLITE_SEQUENCE WHERE name='TABLE_OBJECTS';");

                for(Measurement m : o.getMeasurements())
                {
                    // Dates are stored as epoch milliseconds; a date that does not match the
                    // shared pattern throws, and the export returns null.
                    Date d = mSimpleDateFormat.parse(m.getDate());

                    long date = d!= null? d.getTime():0;

                    int mode = modeToInt(m.getResistanceCompensated());

                    dc = new DatabaseContentValues();
                    // NUMBER is the primary key, so with INSERT OR IGNORE a repeated test number
                    // keeps only its first row; a non-numeric number throws.
                    dc.put("NUMBER", Integer.parseInt(m.getTestNumber()));
                    dc.put("ID",child);
                    dc.put("MODE", mode);
                    dc.put("DATE", date);
                    dc.put("Z", stringToDouble(m.getResistance()));
                    double rc = stringToDouble(m.getResistanceCompensated());
                    // R, C and L are put only when positive, so otherwise the column is left out
                    // of the insert and stays NULL.
                    if(rc>0) dc.put("R", rc);
                    int c = valueToInt(m.getCapacitance());
                    if(c > 0 )dc.put("C", c);
                    int l = valueToInt(m.getInductance());
                    if(l > 0 )dc.put("L", l);
                    helper.execute(dc.insert("MEASURE"));
                }
            }

            return output;

        }
        catch (Exception e)
        {
            mLog.error("exportProprietaryFormat", e);
        }
        return null;
    }

    private int modeToInt(String mode)
    {
        // Example: "0.123" gives 1, while "" and "- - -" give 0.
        return (!mode.isEmpty() && !mode.equals("- - -")) ? 1 : 0;
    }

    private int valueToInt(String value)
    {
        // Only the first space-separated token is parsed: "47 nF" gives 47, while "4.7 nF" or
        // "abc" fail parseInt and give 0.
        String[] v = value.trim().split(" ");
        try
        {
            return Integer.parseInt(v[0]);
        }
        catch (Exception ignored) {}

        return 0;
    }

    /**
     * No-op at summary level; this device's GPS capture is in the overload taking a Database, file
     * and Objects.
     */
    @Override
    public void getGPS(TestSummary ts, ImageButton b)
    {
    }

    /**
     * No-op at summary level; audio capture is in the overload taking a Database, TestData, file,
     * site and reference.
     */
    @Override
    public void recordAudio(TestSummary ts)
    {
    }

    /**
     * No-op at summary level; photo capture is in the overload taking a Database, TestData and
     * reference.
     */
    @Override
    public void takePicture(TestSummary ts)
    {
    }
}
