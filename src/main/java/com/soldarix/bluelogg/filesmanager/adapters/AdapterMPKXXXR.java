/*
 * Reads the records saved for one device model and serial and turns them into list summaries,
 * tabbed views, audio and picture dialogs, GPS tagging, map display, PDF pages, CSV text and an
 * XML export. getSummary builds the TestSummary objects, and every other method uses that
 * summary's model, serial and data id to reopen a Database, load the matching RecordData and act
 * on it. Each method opens and closes its own Database through try-with-resources. Any exception
 * is logged and turned into an empty list, null, false or 0. The audio, picture and GPS helpers
 * are kept in inherited fields, so later calls reuse them.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.MPKXX5R.Database;
import com.soldarix.bluelogg.devices.MPKXX5R.FileDetails;
import com.soldarix.bluelogg.devices.MPKXX5R.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterMPKXX5R;
import com.soldarix.modbus.MPKXX5R.DeviceOld;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.MPKXX5R.TestData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AdapterMPKXXXR extends DeviceAdapter {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    public AdapterMPKXXXR(Activity activity, int deviceId,
                          DevicesAdapterFactory adapterFactory) {
        super(activity, deviceId, adapterFactory);
    }

    @Override
    public List<TestSummary> getSummary(String databaseName, String model, String serial) {
        // Entries are added one record at a time, so if a later record throws, the caught
        // exception still returns the summaries built before it.
        List<TestSummary> listRecord = new ArrayList<>();
        try (Database database = new Database(mActivity, model, serial)) {
            // Objects.requireNonNull turns a null list into a NullPointerException, which the
            // catch below logs instead of letting the loop run on null.
            for (FileDetails fileDetails : Objects.requireNonNull(database.getSavedList())) {
                // The date starts at the current time and moves back to the earliest test date.
                // For tests at 10:00 and 09:00 the summary shows 09:00. A record with no tests
                // keeps the current time.
                Date date = new Date();
                for (TestData testData : Objects.requireNonNull(database.getTestDatas(fileDetails.id))) {
                    if (date.getTime() > testData.getDate().getTime()) {
                        date = testData.getDate();
                    }
                }
                TestSummary testSummary = new TestSummary();
                testSummary.setDataId(fileDetails.id);
                testSummary.setIdentifier(fileDetails.recordName);
                // The record id is used both as the data id that later calls pass back to
                // getRecordData and as the displayed number.
                testSummary.setNumber(fileDetails.id);
                testSummary.setDeviceId(mDeviceId);
                testSummary.setModel(model);
                testSummary.setSerial(serial);
                testSummary.setType(2);
                testSummary.setDatabaseName(databaseName);
                testSummary.setSubgroup(fileDetails.recordName);
                testSummary.setDate(date);
                // The date and time strings both come from the earliest test date chosen above,
                // formatted with the inherited simpleDate and simpleTime formats.
                testSummary.setDateAsString(simpleDate.format(testSummary.getDate()));
                testSummary.setTimeAsString(simpleTime.format(testSummary.getDate()));
                listRecord.add(testSummary);
            }
        } catch (Exception e) {
            log.error("getSummary", e);
        }
        return listRecord;
    }

    @Override
    public void getTabView(FragmentActivity fragmentActivity, ViewPager2 viewPager,
                           TabLayout tabLayout, TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            // The summary stores the id as a wider type, so it is cast to int here. Each later
            // method makes the same cast.
            RecordData mRecordData = database.getRecordData((int) testSummary.getDataId());
            // If the record is missing, the pager keeps whatever adapter it already had and no
            // tabs are attached.
            if (mRecordData != null) {
                mRecordData.setDateTimeFormat(this.mDateFormat, this.mTimeFormat);
                viewPager.setAdapter(new PagerAdapterMPKXX5R(fragmentActivity, mRecordData));
                // The tab icons are attached after the adapter is set, because the mediator reads
                // the adapter's page positions.
                tabMediatorAttach(tabLayout, viewPager);
            }
        } catch (Exception e) {
            log.error("getTabView", e);
        }
    }

    @Override
    public void recordAudio(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            RecordData mRecordData = database.getRecordData((int) testSummary.getDataId());
            if (mRecordData == null) return;
            File audio = database.getAudioFile(mRecordData.getRecordId());
            // The Audio helper is created on the first call and reused afterwards, with only its
            // file replaced per record.
            if (this.mAudio == null) this.mAudio = new Audio(this.mActivity);
            this.mAudio.setFile(audio);
            this.mAudio.showDialog(mRecordData.getRecordName());
        } catch (Exception e) {
            log.error("recordAudio", e);
        }
    }

    @Override
    public void takePicture(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            RecordData mRecordData = database.getRecordData((int) testSummary.getDataId());
            if (mRecordData == null) return;
            // The Picture singleton is initialised only once for this adapter, on first use.
            if (this.mPicture == null) {
                this.mPicture = Picture.getInstance();
                this.mPicture.initialize(mActivity, null);
            }
            File picture = database.getPictureFile(mRecordData.getRecordId());
            this.mPicture.showDialog(picture);
        } catch (Exception e) {
            log.error("takePicture", e);
        }
    }


    @Override
    public void getGPS(TestSummary testSummary, ImageButton imageButton) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            RecordData recData = database.getRecordData((int) testSummary.getDataId());
            if (recData == null) return;
            // The callback reports progress by state. State 0 shows a waiting icon and disables
            // the button. State 1 stores the received fix and restores the GPS icon. State 2 only
            // restores the icon. Icon changes go through runOnUiThread because the callback may
            // arrive off the UI thread.
            GPS.GpsInterface gpsInterface = new GPS.GpsInterface() {
                final CommonUI commonUI = new CommonUI(mActivity);

                @Override
                public void GpsData(int state, String[] gpsData) {
                    switch (state) {
                        case 0:
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_wait_black, false));
                            break;
                        case 1:
                            if (gpsData != null) {
                                // The array is read by position as longitude, latitude, altitude
                                // and accuracy. A non-numeric entry makes parseDouble throw before
                                // anything is saved.
                                recData.setGpsLongitude(Double.parseDouble(gpsData[0]));
                                recData.setGpsLatitude(Double.parseDouble(gpsData[1]));
                                recData.setGpsAltitude(Double.parseDouble(gpsData[2]));
                                recData.setGpsAccuracy(Double.parseDouble(gpsData[3]));
                                database.saveOrUpdate(recData);
                            }
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            break;
                        case 2:
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            break;
                    }
                }
            };
            // A new GPS instance replaces any earlier one in the inherited mGPS field on each
            // call.
            mGPS = new GPS(gpsInterface, mActivity);
            // An accuracy of exactly 0 is treated as "no location stored yet", so a fresh fix is
            // requested. Any other value means a location exists, and the user is asked whether to
            // replace it.
            if (recData.getGpsAccuracy() == 0) {
                mGPS.getDataGPS();
            } else {
                // The stored values are passed as strings in the same longitude, latitude,
                // altitude, accuracy order that the callback's gpsData array uses.
                String[] gpData = {"" + recData.getGpsLongitude(), "" + recData.getGpsLatitude(),
                        "" + recData.getGpsAltitude(), "" + recData.getGpsAccuracy()};
                mGPS.dialogConfirmReplace(gpData);
            }
        } catch (Exception e) {
            log.error("getGPS", e);
        }
    }

    @Override
    public void showMap(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            RecordData recData = database.getRecordData((int) testSummary.getDataId());
            // A missing record and a zero accuracy both mean there is no location to show, so the
            // user gets an alert instead of a map.
            if (recData == null || recData.getGpsAccuracy() == 0) {
                uiShowAlert();
                return;
            }
            MapData mapData = new MapData(recData.getRecordName(), recData.getGpsLongitude(), recData.getGpsLatitude(),
                    recData.getGpsAltitudeAsString(), recData.getGpsAccuracyAsString());
            // The map is shown with the record's snapshot file and its coordinates. The map object
            // comes from the adapter factory rather than being created here.
            mAdapterFactory.getMapInstance().showMap(database.getMapSnapshotFile(recData.getRecordId()), mapData);
        } catch (Exception e) {
            log.error("showMap", e);
        }
    }

    @Override
    public boolean delete(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            // The result of the database delete is returned directly. An exception while opening
            // or deleting gives false.
            return database.deleteRecordData((int) testSummary.getDataId());
        } catch (Exception e) {
            log.error("delete", e);
        }
        return false;
    }

    @Override
    public void createPages(TestSummary testSummary, PdfDocument pdfDocument) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            // The date and time formats for the PDF come from a DeviceOld built with a null
            // argument, not from the adapter's own mDateFormat and mTimeFormat used on screen and
            // in the CSV.
            DeviceOld device = new DeviceOld(null);
            // The Activity is cast to FragmentActivity here, so a plain Activity throws a
            // ClassCastException, which is logged and no page is added.
            ReportPDF reportPDF = new ReportPDF((FragmentActivity) mActivity,
                    database.getTemporaryFolder(), database.getTemporaryFolder(), null);
            RecordData recordData = database.getRecordData((int) testSummary.getDataId());
            if (recordData == null) return;
            recordData.setDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
            // One call renders the record into the caller's PdfDocument, passing the record's
            // picture and map snapshot files so they can appear in the page.
            reportPDF.generatePage(pdfDocument, recordData, database.getPictureFile(recordData.getRecordId()),
                    database.getMapSnapshotFile(recordData.getRecordId()));
        } catch (Exception e) {
            log.error("createPages", e);
        }
    }

    @Override
    public int getPageCount(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            ReportPDF reportPDF;
            reportPDF = new ReportPDF((FragmentActivity) mActivity,
                    database.getTemporaryFolder(), database.getTemporaryFolder(), null);
            RecordData recordData = database.getRecordData((int) testSummary.getDataId());
            if (recordData != null) {
                // The page list is built from the same record, picture and map inputs that
                // createPages uses, so the count matches what would be rendered.
                reportPDF.getPagesList(recordData, database.getPictureFile(recordData.getRecordId()),
                        database.getMapSnapshotFile(recordData.getRecordId()));
            }
            // When the record is missing, the count still comes from the ReportPDF, which has had
            // no page list built.
            return reportPDF.getPageCount();
        } catch (Exception e) {
            log.error("createPages", e);
        }
        return 0;
    }


    @Override
    protected void tabMediatorAttach(TabLayout tabLayout, ViewPager2 viewPager) {
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Positions 0 and 1 get the summary and table icons. Any other position would get no
            // icon.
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

    @Override
    public File exportCsv(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            RecordData mRecordData = database.getRecordData((int) testSummary.getDataId());
            if (mRecordData == null) return null;
            // The mode labels are indexed by testData.getMode(). A mode outside the array throws,
            // and the whole export returns null.
            String[] testMode = mActivity.getResources().getStringArray(R.array.mpkxx5r_mode_auto_manual);
            String[] enDis = mActivity.getResources().getStringArray(R.array.enable_disable);
            // Test dates in the CSV use a fixed year-month-day hour:minute pattern with a US
            // locale, whatever date format the device uses.
            SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            StringBuffer buff = new StringBuffer();
            mRecordData.setDateTimeFormat(this.mDateFormat, this.mTimeFormat);
            buffAdd(buff, mActivity.getString(R.string.md_model), mRecordData.getDeviceModel());
            buffAdd(buff, mActivity.getString(R.string.md_serial), mRecordData.getDeviceSerial());
            buffAdd(buff, mActivity.getString(R.string.object_name), mRecordData.getRecordName());
            for (TestData testData : mRecordData.getTestDatas()) {
                // Each test block starts after a blank line, following the three header rows with
                // model, serial and record name.
                buff.append("\r\n");
                buffAdd(buff, mActivity.getString(R.string.test_number), "" + testData.getTestNumber());
                buffAdd(buff, mActivity.getString(R.string.date), dateTime.format(testData.getDate()));
                buffAdd(buff, mActivity.getString(R.string.test_mode), testMode[testData.getMode()]);
                buffAdd(buff, "BSG", testData.isBsgEnabled() ? enDis[0] : enDis[1]);
                // When the timer is off, a dash placeholder is written instead of the timer value.
                buffAdd(buff, mActivity.getString(R.string.md_timer), testData.isTimerEnabled() ? testData.getTimerAsString() : "- - -");
                // The column header row leaves an empty cell after R, It and Ig, one header for
                // every two cells. Each measurement row below is built by split from four strings.
                buffAdd(buff, "MM:SS", "R", "", "It", "", "Ig", "");
                for (Measurement measurement : testData.getMeasurements()) {
                    // The clamp current string depends on whether BSG is enabled for the test, so
                    // the same measurement can print differently per test.
                    buffAdd(buff, split(measurement.getElapsedString(), measurement.getOhmString(),
                            measurement.getAmpString(), measurement.getClampAmpString(testData.isBsgEnabled())));
                }
            }
            return saveCsvFile(buff.toString(), testSummary);
        } catch (Exception e) {
            log.error("exportCsv", e);
        }
        return null;
    }

    @Override
    public File exportProprietaryFormat(TestSummary testSummary) {
        try (Database database = new Database(mActivity, testSummary.getModel(), testSummary.getSerial())) {
            File file;
            RecordData recordData = database.getRecordData((int) testSummary.getDataId());
            if (recordData == null) return null;
            SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The XML file goes into the adapter's test temporary folder under a name generated
            // from the summary.
            file = new File(this.getTestTemp(), generateFileName(testSummary));
            // The DOM document is created with no namespace and no doctype, and "test" as the root
            // element name.
            Document doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .getDOMImplementation()
                    .createDocument(null, "test", null);
            Element root = doc.getDocumentElement();
            root.appendChild(add("model", recordData.getDeviceModel(), doc));
            root.appendChild(add("serialNumber", recordData.getDeviceSerial(), doc));
            root.appendChild(add("deviceID", recordData.getDeviceId(), doc));
            root.appendChild(add("versionPreffix", recordData.getDeviceVersionPreffix(), doc));
            root.appendChild(add("firmware", recordData.getDeviceFirmware(), doc));
            root.appendChild(add("hardware", recordData.getDeviceHardware(), doc));
            root.appendChild(add("dateFormat", recordData.getDateFormat(), doc));
            root.appendChild(add("timeFormat", recordData.getTimeFormat(), doc));
            // A null record name would throw here on trim(), and the export would return null.
            root.appendChild(add("recordName", recordData.getRecordName().trim(), doc));
            root.appendChild(add("title", recordData.getReportTitle(), doc));
            root.appendChild(add("description", recordData.getReportDescription(), doc));
            root.appendChild(add("conclusion", recordData.getReportConclusion(), doc));
            // Tests are nested as testData, then one result per test, then measurements, then one
            // measurement per reading. Each level holds values built by the inherited add helper.
            Node nCurveData = doc.createElement("testData");
            for (TestData testData : recordData.getTestDatas()) {
                String dateTimeStr = dateTime.format(testData.getDate());
                Node nTest = doc.createElement("result");
                nTest.appendChild(add("testNumber", testData.getTestNumber(), doc));
                nTest.appendChild(add("testDate", dateTimeStr, doc));
                nTest.appendChild(add("mode", testData.getMode(), doc));
                nTest.appendChild(add("timerEnabled", testData.isTimerEnabled(), doc));
                nTest.appendChild(add("timer", testData.getTimer(), doc));
                nTest.appendChild(add("bsgEnabled", testData.isBsgEnabled(), doc));
                nTest.appendChild(add("dateFormat", testData.getDateFormat(), doc));
                nTest.appendChild(add("timeFormat", testData.getTimeFormat(), doc));
                Node nMeasurements = doc.createElement("measurements");
                for (Measurement measurement : testData.getMeasurements()) {
                    Node nMeasurement = doc.createElement("measurement");
                    nMeasurement.appendChild(add("elapsed", measurement.getElapsed(), doc));
                    nMeasurement.appendChild(add("resistance", measurement.getOhm(), doc));
                    nMeasurement.appendChild(add("current", measurement.getAmp(), doc));
                    // The raw clamp current is written as "loop", while the CSV uses a
                    // BSG-dependent clamp string.
                    nMeasurement.appendChild(add("loop", measurement.getClampAmp(), doc));
                    nMeasurement.appendChild(add("status", measurement.getStatus(), doc));
                    nMeasurements.appendChild(nMeasurement);
                }
                nTest.appendChild(nMeasurements);
                nCurveData.appendChild(nTest);
            }
            root.appendChild(nCurveData);
            DOMSource source = new DOMSource(doc);
            // The inner try closes the output stream before the file is returned, so the caller
            // gets a fully written file.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                StreamResult result = new StreamResult(fos);
                Transformer transf = TransformerFactory.newInstance().newTransformer();
                // The XML is declared and written as ISO-8859-1 and indented. Characters outside
                // that set are left to the transformer's handling.
                transf.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                transf.setOutputProperty(OutputKeys.INDENT, "yes");
                transf.transform(source, result);
            }
            return file;
        } catch (Exception e) {
            log.error("exportProprietaryFormat", e);
        }
        return null;
    }

}
