/*
 * Adapts the saved records of one device family to the files manager. It builds a summary row for
 * each saved object, fills the tab pager, attaches audio, picture, GPS and map to an object,
 * deletes objects, renders PDF pages, and exports CSV or a standalone SQLite file. Each method
 * opens its own Database from the summary's model and serial in try-with-resources, looks up the
 * ObjectData by the summary's data id, and logs any exception instead of throwing it. Most readers
 * load the tests for the object, then attach each test's measurements with addMeasument before
 * handing the tests on. The audio and picture helpers are created on first use and then reused on
 * later calls, while the GPS helper is replaced on every getGPS call.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfDocument;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MPK257.Database;
import com.soldarix.bluelogg.devices.MPK257.Database.ObjectData;
import com.soldarix.bluelogg.devices.MPK257.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterMPKXXX;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.TestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterMPKXXX extends DeviceAdapter {
    /**
     * Per-instance logger keyed by the runtime class, so a subclass logs under its own name.
     */
    private final Logger log= LoggerFactory.getLogger(this.getClass());

    /**
     * Only forwards to DeviceAdapter, which keeps the activity, device id and factory used by
     * every method below.
     */
    public AdapterMPKXXX(Activity activity, int deviceId, DevicesAdapterFactory factory) {
        super(activity, deviceId, factory);
    }

    /**
     * Returns one row per saved object, not per test, and each row is dated by the earliest test
     * of that object. Any exception ends the scan, and the rows built so far are still returned.
     */
    @Override
    public List<TestSummary> getSummary(String name, final String model, final String serial) {
        // Built outside the try block so that a partial list can still be returned after a
        // failure.
        final List<TestSummary> rows= new ArrayList<>();

        // The database is closed when the block exits, including after an exception.
        try (final Database database= new Database(mActivity, model, serial)) {
            // get all the objects saved
            for (Database.ObjectData objectData : database.getObjectsList()) {
                // get all the tests saved
                Date date= new Date();

                // A null test list throws NullPointerException here, which skips to the catch, so
                // that object and all later objects are left out. The date starts at now and only
                // moves earlier. For example, with now at 2000 ms and tests at 1000 and 500, the
                // row date is 500. An object with no tests is dated now.
                for (TestData testData : Objects.requireNonNull(database.getTestData(objectData.getId())))
                    if (date.getTime() > testData.getDate().getTime()) date= testData.getDate();

                final TestSummary testSummary= new TestSummary();

                // The type code is passed through as given and is read elsewhere.
                testSummary.setType(2);
                testSummary.setModel(objectData.getModel());
                testSummary.setSerial(objectData.getSerial());
                testSummary.setDeviceId(mDeviceId);
                testSummary.setDatabaseName(name);

                // The data id links the row back to its object, and every other method here reads
                // it back with an int cast.
                testSummary.setDataId(objectData.getId());
                testSummary.setIdentifier(objectData.getName());
                // Identifier and subgroup both carry the object name. exportProprietaryFormat
                // later stores the subgroup as the report NAME.
                testSummary.setSubgroup(objectData.getName());
                testSummary.setDate(date);

                // simpleDate and simpleTime are formatters inherited from the base adapter.
                testSummary.setDateAsString(simpleDate.format(testSummary.getDate()));
                testSummary.setTimeAsString(simpleTime.format(testSummary.getDate()));

                rows.add(testSummary);
            }
        }
        catch (Exception ex) {
            log.error("getSummary", ex);
        }

        return rows;
    }

    /**
     * Fills the pager with all tests of the selected object, after their measurements are loaded.
     * A missing object or test list returns before any adapter is set, so the pager keeps whatever
     * it showed before.
     */
    @Override
    public void getTabView(FragmentActivity activity, ViewPager2 pager, TabLayout tabLayout, TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            // The temperature unit is read from the app's private preferences file, with 0 as the
            // default when it was never set.
            final SharedPreferences preferences= mActivity.getSharedPreferences("BLUELOGG", Context.MODE_PRIVATE);
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return;

            ArrayList<TestData> testsList= database.getTestData(objectData.getId());

            if (testsList==null) return;

            // Measurements are attached to each TestData in place, so the pager receives fully
            // loaded tests. A test whose measurements come back null stays in the list with none
            // attached.
            for (TestData testData : testsList) {
                ArrayList<Measurement> measurements= database.getMeasurements(testData.getID());

                if (measurements==null) continue;

                for (Measurement measurement : measurements)
                    testData.addMeasument(measurement);
            }

            // A Device setup is filled with the temperature unit and the date and time formats.
            final Device setup= new Device();

            setup.setTempUnity(preferences.getInt("TEMP_UNITY", 0));
            setup.setDateFormat(mDateFormat);
            setup.setTimeFormat(mTimeFormat);

            // The adapter must be set before the mediator is attached, because TabLayoutMediator
            // needs the pager's adapter when attach runs.
            pager.setAdapter(new PagerAdapterMPKXXX(activity, objectData, testsList));
            tabMediatorAttach(tabLayout, pager);
        }
        catch (Exception ex) {
            log.error("getTabView", ex);
        }
    }

    /**
     * Opens the play-and-record dialog for the object's own audio file. Nothing happens if the
     * object id is unknown.
     */
    @Override
    public void recordAudio(TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return;

            // The file location comes from the database, keyed by object id, so each object keeps
            // one audio file.
            final File file= database.getAudioFile(objectData.getId());

            // check if audio is instantiated, so create it, if it does not
            if (mAudio==null) mAudio= new Audio(mActivity);

            // sets audio file to play or record the audio of data object
            mAudio.setFile(file);

            // shows the dialog for audio play and record
            mAudio.showDialog(objectData.getName());
        }
        catch (Exception ex) {
            log.error("recordAudio", ex);
        }
    }


    /**
     * Shows the picture dialog for the object's picture file. The Picture singleton is initialized
     * only the first time this adapter needs it.
     */
    @Override
    public void takePicture(TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            // create the picture object, if it does not exist
            if (mPicture==null) {
                // The shared instance is reused across calls, and initialize runs only while this
                // adapter's field is still null.
                mPicture= Picture.getInstance();
                mPicture.initialize(mActivity, null);
            }

            // The lookup happens after initialization, so a missing object still leaves mPicture
            // set up for the next call.
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return;

            // show the dialog
            mPicture.showDialog(database.getPictureFile(objectData.getId()));
        }
        catch (Exception ex) {
            log.error("takePicture", ex);
        }
    }

    /**
     * Starts a GPS reading for the object and swaps the button image while the reading runs. A
     * result is written both to the in-memory ObjectData and to the database.
     */
    @Override
    public void getGPS(TestSummary summary, final ImageButton imageButton) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            // Declared final because the anonymous callback below captures it and updates it when
            // a fix arrives.
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return;

            // The callback receives a state code: 0 shows the waiting icon, 1 stores the data and
            // restores the icon, and 2 only restores the icon. Any other state is ignored.
            final GPS.GpsInterface gpsInterface= new GPS.GpsInterface() {
                // One CommonUI is created per callback and reused for every state change of this
                // reading.
                final CommonUI commonUI= new CommonUI(mActivity);

                @Override
                public void GpsData(int state, String[] gpsData) {
                    switch (state) {
                        case 0: 	// if the gps is waiting for data it starts animated button
                            // View changes are posted with runOnUiThread, because Android only
                            // allows views to be touched on the UI thread.
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_wait_black, false));
                            break;
                        case 1:  // this case is when gps has data to show

                            if (gpsData!=null) {
                                // The array order is longitude, latitude, altitude, accuracy.
                                // dialogConfirmReplace below is handed the stored values in the
                                // same order.
                                objectData.setLongitude(gpsData[0]);
                                objectData.setLatitude(gpsData[1]);
                                objectData.setAltitude(gpsData[2]);
                                objectData.setGpsAccuracy(gpsData[3]);

                                // The stored row is updated from the values just set on
                                // objectData, so memory and database hold the same strings.
                                database.updateObjectGPS(objectData.getId(), objectData.getLongitude(), objectData.getLatitude(), objectData.getAltitude(), objectData.getGpsAccuracy());
                            }

                            // The final argument is true when the normal GPS icon comes back and
                            // false for the waiting icon.
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            break;
                        case 2:   // restores the gps button without saving data
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            break;
                    }
                }
            };

            // sets and launch gps to get data gps and save them in database
            mGPS= new GPS(gpsInterface, mActivity);

            // A stored accuracy that is not the empty string counts as an existing fix, and the
            // user is asked whether to replace it. Otherwise a new reading starts right away.
            if (!objectData.getGpsAccuracy().equals(""))
                mGPS.dialogConfirmReplace(new String[] { objectData.getLongitude(), objectData.getLatitude(), objectData.getAltitude(), objectData.getGpsAccuracy() });
            else
                mGPS.getDataGPS();
        }
        catch (Exception e) {
            log.error("getGPS", e);
        }
    }

    /**
     * Shows the object's location on the map, using its stored snapshot file. An alert is shown
     * when the object is missing.
     */
    @Override
    public void showMap(TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            // check if objectData does exists otherwise, shows an alert
            if (objectData==null) {
                uiShowAlert();
                return;
            }

            // map information
            final MapData mapData= new MapData(objectData.getName(),
                    Double.parseDouble(objectData.getLongitude()),
                    Double.parseDouble(objectData.getLatitude()),
                    objectData.getAltitude(),
                    objectData.getGpsAccuracy());

            // shows the map with its snapshot file
            mAdapterFactory.getMapInstance().showMap(database.getMapSnapshotFile(objectData.getId()), mapData);
        }
        catch (Exception e) {
            log.error("showMap", e);
        }
    }

    @Override
    protected void tabMediatorAttach(TabLayout tabLayout, ViewPager2 pager) {
        // Position 0 gets the summary icon and position 1 gets the table icon. Any other position
        // is left without an icon.
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
            switch (position) {
                case 0: tab.setIcon(R.drawable.ic_summary_black);
                    break;

                case 1: tab.setIcon(R.drawable.ic_table_black);
                    break;
            }
        }).attach();
    }

    /**
     * Returns whatever deleteObject reports. An exception is logged and gives false.
     */
    @Override
    public boolean delete(TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            // Returning inside try-with-resources still closes the database before the value
            // reaches the caller.
            return database.deleteObject((int)summary.getDataId());
        }
        catch (Exception ex) {
            log.error("delete", ex);
        }

        return false;
    }

    /**
     * Appends the report pages for every test of the object to the given PDF. Nothing is added
     * when the object is missing, and a toast is shown when it has no tests.
     */
    @Override
    public void createPages(TestSummary summary, final PdfDocument pdfDocument) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            final SharedPreferences preferences= mActivity.getSharedPreferences("BLUELOGG", Context.MODE_PRIVATE);
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());
            // ReportPDF gets the database's temporary folder for both of its folder arguments.
            final ReportPDF reportPdf= new ReportPDF((FragmentActivity)mActivity,
                    database.getTemporaryFolder(),
                    database.getTemporaryFolder(), null);

            if (objectData==null) return;

            final ArrayList<TestData> testsList= database.getTestData(objectData.getId());

            if (testsList==null || testsList.size()==0) {
                Toast.makeText(mActivity, R.string.no_measurements, Toast.LENGTH_SHORT).show();
                return;
            }

            // The report uses one setup, taken from the first test only. Later tests' setups are
            // not adjusted or passed on.
            Device setup= null;

            for (TestData testData : testsList) {
                // Because the list was checked as non-empty, the first pass always assigns setup
                // before generatePage is called.
                if (setup==null) {
                    setup= testData.getSetup();
                    setup.setTempUnity(preferences.getInt("TEMP_UNITY", 0));
                    setup.setDateFormat(mDateFormat);
                    setup.setTimeFormat(mTimeFormat);
                }

                ArrayList<Measurement> measurements= database.getMeasurements(testData.getID());

                // A test without measurements is still passed to the report, just with no rows
                // attached.
                if (measurements==null) continue;

                for (Measurement measurement : measurements)
                    testData.addMeasument(measurement);
            }

            // generates all pages of all tests of data object
            reportPdf.generatePage(pdfDocument, objectData, testsList, setup,
                    database.getPictureFile(objectData.getId()),
                    database.getMapSnapshotFile(objectData.getId()));
        }
        catch (Exception ex) {
            log.error("createPages", ex);
        }
    }

    /**
     * Predicts how many pages createPages will produce. It loads the same tests and measurements
     * and builds the page list without drawing anything. It returns 0 for a missing object, an
     * empty test list or any exception.
     */
    @Override
    public int getPageCount(TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return 0;

            final ArrayList<TestData> testsList= database.getTestData(objectData.getId());

            if (testsList==null || testsList.size()==0) return 0;

            for (TestData testData : testsList) {
                ArrayList<Measurement> measurements= database.getMeasurements(testData.getID());

                if (measurements==null) continue;

                for (Measurement measurement : measurements)
                    testData.addMeasument(measurement);
            }

            // No setup is passed here, so the count depends only on the object, its tests, and its
            // picture and map files.
            final ReportPDF reportPdf= new ReportPDF((FragmentActivity)mActivity,
                    database.getTemporaryFolder(), database.getTemporaryFolder(), null);

            // generates page list to know how many pages the pdf document will have
            reportPdf.getPageList(objectData, testsList,
                    database.getPictureFile(objectData.getId()),
                    database.getMapSnapshotFile(objectData.getId()));

            // getPageCount is read only after getPageList has built the list.
            return reportPdf.getPageCount();
        }
        catch (Exception ex) {
            log.error("createPages", ex);
        }

        return 0;
    }

    /**
     * Writes the object's tests as CSV and returns the saved file, or null when the object or its
     * tests are missing or an exception occurs. Model, serial and object name come first, then one
     * block per test.
     */
    @Override
    public File exportCsv(final TestSummary summary) {
        try (final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {
            final SharedPreferences preferences= mActivity.getSharedPreferences("BLUELOGG", Context.MODE_PRIVATE);
            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return null;

            final ArrayList<TestData> testsList= database.getTestData(objectData.getId());

            if (testsList==null) return null;

            // Read once and applied to each test's setup, so every block uses the same unit.
            final int tempUnity= preferences.getInt("TEMP_UNITY", 0);
            // Each buffAdd call takes a label followed by values to write into the buffer.
            final StringBuffer buffer= new StringBuffer();

            buffAdd(buffer, mActivity.getString(R.string.md_model), summary.getModel());
            buffAdd(buffer, mActivity.getString(R.string.md_serial), summary.getSerial());
            buffAdd(buffer, mActivity.getString(R.string.object_name), objectData.getName());

            // A test whose measurements come back null is skipped completely, with no number, date
            // or header written for it.
            for (TestData testData : testsList) {
                ArrayList<Measurement> measurements= database.getMeasurements(testData.getID());

                if (measurements==null) continue;

                final Device setup= testData.getSetup();

                setup.setTempUnity(tempUnity);
                setup.setDateFormat(mDateFormat);
                setup.setTimeFormat(mTimeFormat);

                // The test number is cast to int before it becomes text, so it is written without
                // decimals.
                buffAdd(buffer, mActivity.getString(R.string.test_number), ""+(int)testData.getTestNumber());
                buffAdd(buffer, mActivity.getString(R.string.date), FormatData.getDateFormatted(testData.getDate(), mDateFormat, mTimeFormat));

                if (summary.getDeviceId()==257) {
                    buffAdd(buffer, "Tref", FormatData.getStringTempRange(setup.getTempUnity(), setup.getTempRange()));
                    buffAdd(buffer, mActivity.getString(R.string.metal), FormatData.getStringMetal(setup.getMetalType()));
                    buffAdd(buffer, "MM:SS", "R", "", "Rc", "", "I", "", "T", "");
                }
                else
                    buffAdd(buffer, "MM:SS", "R", "", "I", "");

                // The row layout follows the header chosen above. Resistance and current are
                // formatted using the measurement's own current range.
                for (Measurement measurement : measurements) {
                    if (summary.getDeviceId()==257)
                        buffAdd(buffer, split(FormatData.formatElapsedTime(measurement.getElapsedTime()),
                                FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistance()),
                                FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistanceCompensated()),
                                FormatData.formatCurrent(measurement.getCurrentRange(), measurement.getCurrent()),
                                FormatData.formatTemperature(setup.getTempUnity(), measurement.getTemperature())));
                    else
                        buffAdd(buffer, split(FormatData.formatElapsedTime(measurement.getElapsedTime()),
                                FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistance()),
                                FormatData.formatCurrent(measurement.getCurrentRange(), measurement.getCurrent())));
                }

                // Adds a blank line between test blocks.
                buffer.append("\r\n");		// line break
            }

            // save all data into the csv file
            return saveCsvFile(buffer.toString(), summary);
        }
        catch (Exception ex) {
            log.error("getTabView", ex);
        }

        return null;
    }

    /**
     * Copies the object and all its tests and measurements into a new SQLite file in the temporary
     * test folder and returns that file. It returns null when the object or its tests are missing
     * or an exception occurs.
     */
    @Override
    public File exportProprietaryFormat(final TestSummary summary) {
        // The file name comes from the summary, so exporting the same summary twice targets the
        // same path. The CREATE TABLE IF NOT EXISTS statements then reuse any tables already
        // there.
        final File tempFile= new File(getDbTestTemp(), generateFileDbName(summary));

        // Both resources are closed in reverse order when the block ends: the database first, then
        // the helper.
        try (final SQLiteHelper helper= new SQLiteHelper(mActivity, tempFile.getAbsolutePath(), 3);
             final Database database= new Database(mActivity, summary.getModel(), summary.getSerial())) {

            final ObjectData objectData= database.getObjectData((int)summary.getDataId());

            if (objectData==null) return null;

            final ArrayList<TestData> testsList= database.getTestData(objectData.getId());

            if (testsList==null) return null;

            // define all tables
            helper.execute("CREATE TABLE IF NOT EXISTS MODEL (" +
                    "MODEL TEXT," +
                    "SERIAL TEXT," +
                    "VER_PREF INTEGER," +
                    "HW INTEGER," +
                    "FW INTEGER, UNIQUE(" + "MODEL" + ") );");

            // Only NAME, MODEL and SERIAL are filled in below. The remaining REPORT columns stay
            // NULL.
            helper.execute("CREATE TABLE IF NOT EXISTS REPORT (" +
                    "OBJID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "NAME TEXT," +
                    "MODEL TEXT," +
                    "SERIAL TEXT," +
                    "LONGITUDE TEXT," +
                    "LATITUDE TEXT," +
                    "ALTITUDE TEXT," +
                    "ACCURACY TEXT," +
                    "ID INTEGER," +
                    "SITE_NAME TEXT," +
                    "ADDRESS TEXT," +
                    "CITY TEXT," +
                    "STATE TEXT," +
                    "ZIP TEXT," +
                    "CONTACT_NAME TEXT," +
                    "CONTACT_EMAIL TEXT," +
                    "CONTACT_PHONE TEXT," +
                    "CONTACT_FAX TEXT," +
                    "OPERATOR_ID INTEGER," +
                    "OPERATOR_NAME TEXT," +
                    "OPERATOR_EMAIL TEXT," +
                    "OPERATOR_PHONE TEXT," +
                    "TITLE TEXT," +
                    "COMMENTS TEXT," +
                    "CONCLUSION TEXT" +
                    " )");

            // NUMBER is UNIQUE, so two tests of the object that share a test number would violate
            // the constraint on the second insert.
            helper.execute("CREATE TABLE IF NOT EXISTS TESTS (" +
                    "INFOID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "OBJID INTEGER," +
                    "DATE DATETIME," +
                    "NUMBER INTEGER," +
                    "TEMPERATURE_UNITY INTEGER," +
                    "TEMPERATURE_CELCIUS INTEGER," +
                    "METAL INTEGER," +
                    "MODE INTEGER, UNIQUE( " + "NUMBER" + ") );");

            helper.execute("CREATE TABLE IF NOT EXISTS MEASURE (" +
                    "MEASID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "INFOID INTEGER," +
                    "ELAPSED INTEGER," +
                    "R DOUBLE," +
                    "RC DOUBLE," +
                    "I DOUBLE," +
                    "I_RANGE INTEGER," +
                    "TEMPERATURE_CELCIUS DOUBLE," +
                    "STATUS INTEGER" +
                    " )");

            // insert model
            DatabaseContentValues contentValues= new DatabaseContentValues();

            // VER_PREF, HW and FW are not set, so they stay NULL.
            contentValues.put("MODEL", summary.getModel());
            contentValues.put("SERIAL", summary.getSerial());

            helper.execute(contentValues.insert("MODEL"));

            contentValues= new DatabaseContentValues();
            contentValues.put("NAME", summary.getSubgroup());
            contentValues.put("MODEL", summary.getModel());
            contentValues.put("SERIAL", summary.getSerial());

            helper.execute(contentValues.insert("REPORT"));

            // With AUTOINCREMENT, SQLite keeps the largest id issued for each table in
            // SQLITE_SEQUENCE. Reading it right after the insert gives the new REPORT row's OBJID,
            // which is then used as the link for each test row.
            int lastId= helper.queryInt("SELECT seq FROM SQLITE_SEQUENCE WHERE name='REPORT';");

            for (TestData testData : testsList) {
                contentValues= new DatabaseContentValues();

                contentValues.put("OBJID", "" + lastId);
                // The date is stored as epoch milliseconds in text form, not as a formatted date.
                contentValues.put("DATE", "" + testData.getDate().getTime());
                contentValues.put("NUMBER", testData.getTestNumber());
                // These values come from each test's own stored setup. Unlike the CSV export, the
                // preferred temperature unit is not applied.
                contentValues.put("TEMPERATURE_UNITY", "" + testData.getSetup().getTempUnity());
                contentValues.put("TEMPERATURE_CELCIUS", "" + testData.getSetup().getTempRange());
                contentValues.put("METAL", "" + testData.getSetup().getMetalType());
                contentValues.put("MODE", "" + testData.getSetup().getTestMode());

                helper.execute(contentValues.insert("TESTS"));

                // Read the same way as lastId, this gives the INFOID of the test just inserted,
                // which links its measurements to it.
                int lastId2= helper.queryInt("SELECT seq FROM SQLITE_SEQUENCE WHERE name='TESTS';");

                ArrayList<Measurement> measurements= database.getMeasurements(testData.getID());

                // The test row is already written, so a test without measurements stays in the
                // file with no MEASURE rows.
                if (measurements==null) continue;

                for (Measurement measurement : measurements) {
                    contentValues= new DatabaseContentValues();

                    contentValues.put("INFOID", "" +lastId2);
                    // Elapsed time and current range are cast to int to match their INTEGER
                    // columns. The other values are written as they are.
                    contentValues.put("ELAPSED", "" +(int)measurement.getElapsedTime());
                    contentValues.put("R", "" +measurement.getResistance());
                    contentValues.put("RC", "" +measurement.getResistanceCompensated());
                    contentValues.put("I", "" +measurement.getCurrent());
                    contentValues.put("I_RANGE", "" +(int)measurement.getCurrentRange());
                    contentValues.put("TEMPERATURE_CELCIUS", "" +measurement.getTemperature());
                    contentValues.put("STATUS", "" +measurement.getStatus());

                    helper.execute(contentValues.insert("MEASURE"));
                }
            }

            // The file is returned while still inside try, and the helper and database are closed
            // before the caller receives it.
            return tempFile;
        }
        catch (Exception ex) {
            mLog.error("exportProprietaryFormat", ex);
        }

        return null;
    }

}
