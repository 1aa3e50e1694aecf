/*
 * Reads DT70KV test records from a per-device Database and turns each one into a list summary, tab
 * pages, audio, picture, GPS and map dialogs, a PDF page, a CSV file or an XML file. Every public
 * method opens its own Database from the model, serial and database name held in a TestSummary,
 * loads the TestData with getResult(null, dataId, subgroup), and lets try-with-resources close the
 * database. getSummary is what fills the dataId and subgroup in the first place, so the other
 * methods work only with summaries it built. Failures are caught and logged, and the method then
 * returns an empty list, false, 0 or null. The Audio and Picture helpers are created on first use
 * and reused on later calls, while the GPS helper is replaced on each call.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.devices.DT70KV.Database;
import com.soldarix.bluelogg.devices.DT70KV.ExportData;
import com.soldarix.bluelogg.devices.DT70KV.FileDetails;
import com.soldarix.bluelogg.devices.DT70KV.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterDT70KV;
import com.soldarix.modbus.DT70KV.Device;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.DT70KV.TestData;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Members not declared here, such as mActivity, mDeviceId, mDateFormat, mTimeFormat, simpleDate,
 * simpleTime, mAudio, mPicture, mGPS, mAdapterFactory and the buffAdd, split, saveCsvFile,
 * getTestTemp and generateFileName helpers, are inherited from DeviceAdapter.
 */
public class AdapterDT70KV extends DeviceAdapter {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Parses the DATE text of each FileDetails row in getSummary. A row whose text does not match
     * the pattern throws ParseException, which the per-row catch handles, so only that row is left
     * out of the list.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public AdapterDT70KV(Activity context, int deviceId, DevicesAdapterFactory adapterFactory) {
        super(context, deviceId, adapterFactory);
    }

    /**<h>Retrieves detailed information of each test, stored in database.</h>
     * Returns list of TestSummary objects, containing, name of the table
     * and main information, needed to sort and display basic information
     * about given test.
     *
     * @return list of summary Test details for further display in list;
     */
    @Override
    public List<TestSummary> getSummary(String databaseName, String model, String serial) {
        // The list is returned even when nothing could be read, so callers get an empty list
        // rather than null.
        List<TestSummary> list = new ArrayList<>();
        // The database is closed right after the saved-files list is read, and the summaries are
        // then built from that in-memory list.
        Database database = new Database(mActivity, model, serial, databaseName);
        List<FileDetails> fileDetailsList = database.getSavedFilesList(mDateFormat, mTimeFormat);
        database.close();
        if (fileDetailsList != null) {
            for (FileDetails fileDetails : fileDetailsList) {
                try {
                    TestSummary summary = new TestSummary();
                    summary.setType(4);
                    summary.setModel(model);
                    summary.setSerial(serial);
                    summary.setDeviceId(mDeviceId);
                    summary.setDatabaseName(databaseName);
                    // FILE_NAME becomes the dataId that the later methods pass to getResult and
                    // deleteTable to find this test again.
                    summary.setDataId(fileDetails.FILE_NAME);
                    // The subgroup is the localized "number" label, a space and the glove serial.
                    // The same string is later passed back as the third argument of getResult.
                    summary.setSubgroup(mActivity.getString(R.string.number) + " " + fileDetails.GLOVE_SERIAL);
                    summary.setNumber(fileDetails.TEST_NUMBER);
                    // The date is parsed once here and then formatted again with the inherited
                    // simpleDate and simpleTime formats, so the list shows the user's own date and
                    // time style.
                    summary.setDate(mSimpleDateFormat.parse(fileDetails.DATE));
                    summary.setDateAsString(simpleDate.format(summary.getDate()));
                    summary.setTimeAsString(simpleTime.format(summary.getDate()));
                    list.add(summary);
                } catch (Exception e) {
                    log.error("getSummary", e);
                }
            }
        } else {
            // A null list from the database is logged and leads to an empty result.
            log.error("getSummary: FileDetails can not be null");
        }
        return list;
    }

    @Override
    public void getTabView(FragmentActivity fragmentActivity, ViewPager2 viewPager, TabLayout tabLayout, TestSummary testDetails) {

        // The TestData is loaded and the pager adapter is built while the database is open. The
        // database is closed when this block ends.
        try (Database database = new Database(mActivity,
                testDetails.getModel(),
                testDetails.getSerial(),
                testDetails.getDatabaseName())) {

            TestData testData = database.getResult(null, testDetails.getDataId(), testDetails.getSubgroup());

            // The pager adapter gets the whole TestData, so the pages do not query the database
            // again.
            PagerAdapterDT70KV pagerAdapter = new PagerAdapterDT70KV(fragmentActivity, testData);

            // Set the adapter onto the view pager
            viewPager.setAdapter(pagerAdapter);

            // Initialize Tab Labels
            tabMediatorAttach(tabLayout, viewPager);

        } catch (Exception e) {
            log.error("getTabView", e);
        }
    }

    @Override
    public void recordAudio(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());

            // The audio file location comes from the test's serial and numeric ID, so each test
            // has its own recording.
            File audioFile = database.getAudioFile(testData.getSerial(), String.valueOf(testData.getID()));

            // A single Audio instance is kept and reused. Only the target file changes between
            // tests.
            if (mAudio == null) {
                mAudio = new Audio(mActivity);
            }
            mAudio.setFile(audioFile);
            // The dialog title is the test number.
            mAudio.showDialog(String.valueOf(testData.getTestNumber()));

        } catch (Exception e) {
            log.error("recordAudio", e);
        }
    }

    @Override
    public void takePicture(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());

            // The Picture singleton is fetched and initialized once, the first time this adapter
            // needs it.
            if (mPicture == null) {
                mPicture = Picture.getInstance();
                mPicture.initialize(mActivity, null);
            }
            // Like the audio file, the picture file is keyed by the test's serial and ID.
            File picture = database.getPictureFile(testData.getSerial(), String.valueOf(testData.getID()));
            mPicture.showDialog(picture);

        } catch (Exception e) {
            log.error("takePicture", e);
        }
    }

    @Override
    public void getGPS(TestSummary summary, ImageButton imageButton) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());

            // The callback reports progress by code. Code 0 shows a wait icon and disables the
            // button. Code 1 stores any data it receives and restores the GPS icon. Code 2 only
            // restores the icon. Button changes are posted with runOnUiThread so they run on the
            // UI thread, whichever thread delivers the callback.
            GPS.GpsInterface gpsInterface = new GPS.GpsInterface() {
                final CommonUI commonUI = new CommonUI(mActivity);
                @Override
                public void GpsData(int code, String[] gpsData) {
                    switch (code) {
                        case 0:
                            // Fetching in progress
                            mActivity.runOnUiThread(() ->
                                    commonUI.changeButtonImage(imageButton, R.drawable.ic_wait_black, false));
                            break;
                        case 1:
                            // The array order is longitude, latitude, altitude, accuracy. This is
                            // the same order in which the else branch below builds its data array.
                            if (gpsData != null) {
                                testData.setGpsLongitude(Double.parseDouble(gpsData[0]));
                                testData.setGpsLatitude(Double.parseDouble(gpsData[1]));
                                testData.setGpsAltitude(Double.parseDouble(gpsData[2]));
                                // The parsed values are written into the in-memory TestData, and
                                // updateGpsData then stores them in the database.
                                testData.setGpsAcuraccy(Double.parseDouble(gpsData[3]));
                                // Save updated details to database
                                database.updateGpsData(testData);
                            }
                            mActivity.runOnUiThread(() ->
                                    commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            break;
                        case 2:
                            mActivity.runOnUiThread(() ->
                                    commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
                            break;
                    }
                }
            };
            // A new GPS helper replaces any earlier one on each call, bound to this test's
            // callback.
            mGPS = new GPS(gpsInterface, mActivity);

            // An accuracy of exactly 0 means no position has been stored yet, so a new fix is
            // requested. Otherwise the stored values become strings, for example accuracy 4.5
            // becomes "4.5", and the user is asked whether to replace them.
            if (testData.getGpsAcuraccy() == 0) {
                mGPS.getDataGPS();
            } else {
                String[] data = new String[4];
                data[0] = testData.getGpsLongitude() + "";
                data[1] = testData.getGpsLatitude() + "";
                data[2] = testData.getGpsAltitude() + "";
                data[3] = testData.getGpsAcuraccy() + "";
                mGPS.dialogConfirmReplace(data);
            }

        } catch (Exception e) {
            log.error("getGPS", e);
        }
    }

    @Override
    public void showMap(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());

            // Uses the same zero-accuracy rule as getGPS: with no stored position an alert is
            // shown instead of the map.
            if (testData.getGpsAcuraccy() == 0) {
                uiShowAlert();
            } else {
                // Longitude and latitude are passed as numbers, and altitude and accuracy as
                // strings. The test number is used as the label.
                MapData mapData = new MapData(
                        String.valueOf(testData.getTestNumber()),
                        testData.getGpsLongitude(),
                        testData.getGpsLatitude(),
                        testData.getGpsAltitude() + "",
                        testData.getGpsAcuraccy() + "");
                // The map snapshot file is keyed by serial and ID, like the picture and audio
                // files, and is handed to the map together with the data.
                File file = database.getMapSnapshotFile(testData.getSerial(), String.valueOf(testData.getID()));
                mAdapterFactory.getMapInstance().showMap(file, mapData);
            }

        } catch (Exception e) {
            log.error("showMap", e);
        }
    }

    @Override
    public boolean delete(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {
            // The result of deleteTable is returned directly. It uses the summary's serial and the
            // dataId set in getSummary. An exception leads to false.
            return database.deleteTable(summary.getSerial(), summary.getDataId());

        } catch (Exception e) {
            log.error("delete", e);
        }
        return false;
    }

    @Override
    public void createPages(TestSummary summary, PdfDocument document) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

          // Generate pdf Report
            ReportPDF reportPDF = new ReportPDF((FragmentActivity)mActivity,
                    database.getTemporaryFolder(),
                    database.getTemporaryFolder(),
                    database.getReportsFolder(),
                    null);

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());
            // One ExportData holds everything for a single page.
            ExportData exportData = new ExportData(); // Prepare packet for one page

            exportData.setTestData(testData);

            // Attach snapshot of the test captured
            File photo = database.getPictureFile(testData.getSerial(), String.valueOf(testData.getID()));
            // The picture and map snapshot files are attached by location, whether or not anything
            // was captured for them.
            exportData.setFilePicture(photo);
            // Map snapshot picture if captured
            File map = database.getMapSnapshotFile(testData.getSerial(), String.valueOf(testData.getID()));
            exportData.setFileMapSnapshot(map);
            // Voltage and current charts
            if (testData.getMeasurement().size() > 0 || testData.getDate() != null) {
                exportData.setVoltTimeChart(new TimeChartView(
                        mActivity.getApplicationContext(),
                        mActivity.getApplicationContext().getString(R.string.md_voltage),
                        "V",
                        testData.getVoltMap(), false));

                exportData.setAmpTimeChart(new TimeChartView(
                        mActivity.getApplicationContext(),
                        mActivity.getApplicationContext().getString(R.string.md_current),
                        "A",
                        testData.getAmpMap(), false));
            }

            // The list holds only this one test, so the loop adds exactly one page to the
            // document.
            List<ExportData> list = new ArrayList<>();
            list.add(exportData);

            // The Device object only carries the inherited date and time formats for the page
            // generator.
            Device device = new Device();
            device.setDateFormat(mDateFormat);
            device.setTimeFormat(mTimeFormat);
            for (ExportData data : list) {
                reportPDF.generatePage(document, data, device);
            }

        } catch (Exception e) {
            log.error("createPages", e);
        }
    }

    @Override
    public int getPageCount(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {
            // The count comes from a new ReportPDF built with the same folders as in createPages,
            // and it does not read this test's data. A failure returns 0.
            return new ReportPDF((FragmentActivity)mActivity,
                    database.getTemporaryFolder(),
                    database.getTemporaryFolder(),
                    database.getReportsFolder(),
                    null).getPageCount();

        } catch (Exception e) {
            log.error("getPageCount", e);
        }
        return 0;
    }

    @Override
    public File exportCsv(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());

            // A local US-locale format, so the CSV date text does not depend on the device
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            StringBuffer buff = new StringBuffer();

            buffAdd(buff, mActivity.getString(R.string.test_number), String.valueOf(testData.getTestNumber()));
            buffAdd(buff, mActivity.getString(R.string.date), sdf.format(testData.getDate()));
            buffAdd(buff, mActivity.getString(R.string.glove_serial), testData.getGloveSerial());
            // The duration is the total elapsed time of the last measurement, formatted by
            // NumberParser.
            buffAdd(buff, mActivity.getString(R.string.duration_mmss), NumberParser
                    .getTimeFormattedString(testData.getMeasurementLast().getElapsedTotal()));

            // Result
            boolean[] resultBits = MUtils.hexToBitArray(MUtils.intToHex(testData.getTestResult(), 4));
            String resultLabel = "- - -";

            if (resultBits[0]) {
                resultLabel = mActivity.getString(R.string.spark_detection).toUpperCase();
            } else {
                if (resultBits[1])
                    resultLabel = mActivity.getString(R.string.overcurrent).toUpperCase();
            }

            String reasonLabel;
            // When index 4 is set, the label is "invalid test" whatever the other flags are.
            if (resultBits[4]) {
                reasonLabel = mActivity.getString(R.string.invalid_test);
            } else {
                reasonLabel = " - - - ";
                if (resultBits[2]) {
                    reasonLabel = mActivity.getString(R.string.aborted);
                }
                if (resultBits[3]) {
                    reasonLabel = mActivity.getString(R.string.pass);
                }
                if (!resultBits[2] && resultBits[3]) {
                    reasonLabel = mActivity.getString(R.string.fail);
                }
            }

            buffAdd(buff, mActivity.getString(R.string.result), reasonLabel);
            buffAdd(buff, mActivity.getString(R.string.reason), resultLabel);
            buffAdd(buff, mActivity.getString(R.string.md_model), testData.getModel());
            buffAdd(buff, mActivity.getString(R.string.md_serial), testData.getSerial());
            // An empty line separates the header block from the measurement table.
            buff.append("\r\n");

            FormatData formatData = new FormatData();

            buffAdd(buff, "MM:SS", "U","", "I", "");
            // Each measurement is formatted by FormatData as elapsed time, volts and amps, and
            // split joins these into one row.
            for (Measurement m : testData.getMeasurement()) {
                buffAdd(buff, split(
                        formatData.elapsed(m.getElapsedTotal()),
                        formatData.volts(m.getVolt()),
                        formatData.amps(m.getAmpRT())));
            }

            // saveCsvFile writes the text and returns the file. Any exception before this point
            // returns null instead.
            return saveCsvFile(buff.toString(), summary);
        } catch (Exception e) {
            log.error("exportCsv", e);
            return null;
        }
    }

    @Override
    public File exportProprietaryFormat(TestSummary summary) {
        try (Database database = new Database(mActivity, summary.getModel(), summary.getSerial(), summary.getDatabaseName())) {

            TestData testData = database.getResult(null, summary.getDataId(), summary.getSubgroup());

            // Temporary output file.
            File temporaryFile = new File(getTestTemp(), generateFileName(summary));

            // Generate XML with DOM
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument(null, "test", null);
            Element rootElement = doc.getDocumentElement();

            // Header
            Element testNumberElement = doc.createElement("testNumber");
            testNumberElement.appendChild(doc.createTextNode(testData.getTestNumber() + ""));
            rootElement.appendChild(testNumberElement);

            // Date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Element dateElement = doc.createElement("date");
            dateElement.appendChild(doc.createTextNode(sdf.format(testData.getDate())));
            rootElement.appendChild(dateElement);

            // Device
            Element modelElement = doc.createElement("model");
            modelElement.appendChild(doc.createTextNode(testData.getModel()));
            rootElement.appendChild(modelElement);

            Element serialNumberElement = doc.createElement("serialNumber");
            serialNumberElement.appendChild(doc.createTextNode(testData.getSerial()));
            rootElement.appendChild(serialNumberElement);

            Element memoryMapElement = doc.createElement("memoryMap");
            // Numeric values are turned into text by string concatenation, so they appear in their
            // plain Java form.
            memoryMapElement.appendChild(doc.createTextNode(testData.getMemoryMap() + ""));
            rootElement.appendChild(memoryMapElement);

            Element firmwareElement = doc.createElement("firmware");
            firmwareElement.appendChild(doc.createTextNode(testData.getFirmware() + ""));
            rootElement.appendChild(firmwareElement);

            Element hardwareElement = doc.createElement("hardware");
            hardwareElement.appendChild(doc.createTextNode(testData.getHardware() + ""));
            rootElement.appendChild(hardwareElement);

            // Test Parameters
            Element testModeElement = doc.createElement("mode");
            testModeElement.appendChild(doc.createTextNode(testData.getTestMode() + ""));
            rootElement.appendChild(testModeElement);

            Element standardIdElement = doc.createElement("standardId");
            standardIdElement.appendChild(doc.createTextNode(testData.getStandardId() + ""));
            rootElement.appendChild(standardIdElement);

            Element gloveClassElement = doc.createElement("gloveClass");
            gloveClassElement.appendChild(doc.createTextNode(testData.getGloveClass() + ""));
            rootElement.appendChild(gloveClassElement);

            Element gloveSerialElement = doc.createElement("gloveSerial");
            gloveSerialElement.appendChild(doc.createTextNode(testData.getGloveSerial() + ""));
            rootElement.appendChild(gloveSerialElement);

            Element testResultElement = doc.createElement("testResult");
            testResultElement.appendChild(doc.createTextNode(testData.getTestResult() + ""));
            rootElement.appendChild(testResultElement);

            // Tester Report
            Element titleElement = doc.createElement("title");
            // The report title, description and conclusion are written as text nodes, so the
            // serializer escapes any markup characters in them.
            titleElement.appendChild(doc.createTextNode(testData.getReportTitle()));
            rootElement.appendChild(titleElement);

            Element descriptionElement = doc.createElement("description");
            descriptionElement.appendChild(doc.createTextNode(testData.getReportDescription()));
            rootElement.appendChild(descriptionElement);

            Element conclusionElement = doc.createElement("conclusion");
            conclusionElement.appendChild(doc.createTextNode(testData.getReportConclusion()));
            rootElement.appendChild(conclusionElement);

            // Results
            Element measurementsElement = doc.createElement("results");
            for (Measurement measure : testData.getMeasurement()) {
                Element measurement = doc.createElement("result");
                Element measurementSeconds = doc.createElement("seconds");
                Element measurementVoltage = doc.createElement("voltage");
                Element measurementCurrent = doc.createElement("current");
                Element measurementStats = doc.createElement("stats");

                // Current is exported as integer microamps.
                int microAmps = (int) (measure.getAmpRT() * 1000000.0);

                measurementSeconds.appendChild(doc.createTextNode(measure.getElapsedTotal() + ""));
                measurementVoltage.appendChild(doc.createTextNode(measure.getVolt() + ""));
                measurementCurrent.appendChild(doc.createTextNode(microAmps + ""));
                measurementStats.appendChild(doc.createTextNode(measure.getStats() + ""));
                measurement.appendChild(measurementSeconds);
                measurement.appendChild(measurementVoltage);
                measurement.appendChild(measurementCurrent);
                measurement.appendChild(measurementStats);
                measurementsElement.appendChild(measurement);
            }
            rootElement.appendChild(measurementsElement);

            // Generate xml file.

            DOMSource domSource = new DOMSource(doc);
            // The output stream is opened here, before the try, so the finally block below can
            // always close it.
            StreamResult streamResult = new StreamResult(new FileOutputStream(temporaryFile));
            try {
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                // "encoding" and "indent" are the standard output property keys. ISO-8859-1 is
                // both written into the XML declaration and used to encode the bytes.
                transformer.setOutputProperty("encoding", "ISO-8859-1");
                transformer.setOutputProperty("indent", "yes");
                transformer.transform(domSource, streamResult);
            } finally {
                // The stream was opened by this method, so it is closed here whether or not the
                // transform succeeded.
                streamResult.getOutputStream().close();
            }

            // The XML file is left in the temporary folder for the caller. Any failure returns
            // null.
            return temporaryFile;

        } catch (Exception e) {
            log.error("exportProprietaryFormat", e);
        }
        return null;
    }
}
