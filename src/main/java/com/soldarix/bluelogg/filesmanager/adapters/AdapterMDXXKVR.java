/*
 * Adapts stored test records from one device family to the files manager. Each entry point opens a
 * Database named after the test's model and loads the TestData for the summary's identifier. It
 * then hands that data to a tab pager, audio, picture, GPS, map, PDF, CSV or XML helper, and
 * try-with-resources closes the database on every exit. getSummary builds the TestSummary list
 * that the other methods later receive, so the model, serial and identifier it stores are how they
 * find the record again. Failures are logged and returned as an empty list, false, 0 or null
 * instead of being thrown.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.devices.MDXXKVR.Database;
import com.soldarix.bluelogg.devices.MDXXKVR.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterMDXXKVR;
import com.soldarix.modbus.MDXXKVR.Device;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MDXXKVR.TestData;
import com.soldarix.modbus.common.DielectricDischarge;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Device adapter whose inherited fields (mActivity, mDeviceId, mAudio, mPicture, mGPS,
 * mAdapterFactory, the date and time formats) are shared across all calls on one instance.
 */
public class AdapterMDXXKVR extends DeviceAdapter {

    /**
     * Logger named after the runtime class, so a subclass would log under its own name.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Parses the DATE and TIME columns once they are joined by a space. Locale.US keeps digit and
     * separator handling the same whatever the device locale is. The one instance is reused by
     * every getSummary call on this adapter.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Passes everything to DeviceAdapter; this class adds no state of its own beyond the logger
     * and formatter.
     */
    public AdapterMDXXKVR(Activity activity, int deviceId, DevicesAdapterFactory devicesAdapterFactory) {
        super(activity, deviceId, devicesAdapterFactory);
    }

    /**
     * Reads the full table list for one device name and turns each entry into a TestSummary. The
     * database is closed as soon as the list is read, because only the in-memory FileDetails are
     * needed after that. The Device is built with the caller's serial and the adapter's date and
     * time formats before it is passed to getFullTableList.
     */
    @Override
    public List<TestSummary> getSummary(String path, String deviceName, String serial) {

        final List<TestSummary> testSummaryList = new ArrayList();

        final Database database = new Database(mActivity, deviceName);
        Device device = new Device(new DeviceInfo(mDeviceId, deviceName, serial), null);
        device.setDateFormat(mDateFormat);
        device.setTimeFormat(mTimeFormat);
        final List<FileDetails> fileDetailsList = database.getFullTableList(device);
        database.close();

        // A null list is treated as "no tests": the caller gets the still-empty list, not null.
        if (fileDetailsList == null) {
            log.error("getSummary: FileDetails can not be null");
            return testSummaryList;
        }

        // Each record has its own try, so one bad row is logged and skipped while the others are
        // still listed. A non-numeric INDEX or a DATE/TIME pair that does not match the pattern
        // throws before add, so that row is left out. For example, INDEX "7" gives number 7 and a
        // subgroup made of the localized "number" string, a space and 7.
        for (FileDetails fileDetails : fileDetailsList) {
            try {

                final TestSummary testSummary = new TestSummary();
                testSummary.setType(1);
                testSummary.setModel(deviceName);
                testSummary.setSerial(fileDetails.SERIAL);
                testSummary.setDeviceId(mDeviceId);
                // The caller's path is stored as the database name. FILENAME becomes the
                // identifier that getTestData and deleteTable later look up.
                testSummary.setDatabaseName(path);
                testSummary.setIdentifier(fileDetails.FILENAME);
                testSummary.setSubgroup(mActivity.getString(R.string.number) + " " + fileDetails.INDEX);
                testSummary.setNumber(Integer.parseInt(fileDetails.INDEX));
                // The stored date and time must read as "yyyy-MM-dd HH:mm" once joined by a space.
                // Otherwise a ParseException drops this record.
                testSummary.setDate(mSimpleDateFormat.parse(fileDetails.DATE + " " + fileDetails.TIME));

                // The parsed Date is formatted again with the inherited display formatters, so the
                // list shows the user's chosen style instead of the stored one.
                testSummary.setDateAsString(simpleDate.format(testSummary.getDate()));
                testSummary.setTimeAsString(simpleTime.format(testSummary.getDate()));

                testSummaryList.add(testSummary);

            } catch (Exception e) {
                log.error("getSummary", e);
            }
        }

        return testSummaryList;

    }

    /**
     * Loads one test and shows it in a ViewPager. The pager adapter is set before
     * tabMediatorAttach, so the tabs are built from this test's pages. Any failure leaves the
     * pager as it was and is only logged.
     */
    @Override
    public void getTabView(FragmentActivity fragmentActivity, ViewPager2 viewPager, TabLayout tabLayout, TestSummary testSummary) {

        try (final Database database = new Database(mActivity, testSummary.getModel())) {

            final TestData testData = database.getTestData(testSummary.getIdentifier());

            viewPager.setAdapter(new PagerAdapterMDXXKVR(fragmentActivity, testData));
            tabMediatorAttach(tabLayout, viewPager);

        } catch (Exception e) {
            log.error("getTabView", e);
        }
    }

    @Override
    public void recordAudio(TestSummary testSummary) {

        // Audio, picture and map files for a test are all keyed by the serial stored in the test
        // and the test date in milliseconds, so they stay linked to the same record.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {

            // retrieve test data
            final TestData testData = database.getTestData(testSummary.getIdentifier());

            // generate audio file name
            final File audioFile = database.getAudioFile(testData.getDeviceInfo().getSerial(), testData.getDate().getTime());

            // The Audio helper is created on first use and reused afterwards. setFile comes before
            // showDialog so the dialog records into this test's file; the dialog title is the test
            // number.
            if (mAudio == null) mAudio = new Audio(mActivity);
            mAudio.setFile(audioFile);
            mAudio.showDialog(testData.getTestNumber() + "");

        } catch (Exception e) {
            log.error("recordAudio", e);
        }
    }

    @Override
    public void takePicture(TestSummary testSummary) {

        // Same lookup as recordAudio, but the picture helper is a singleton that is initialized
        // only when this adapter has not yet got a reference to it.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {

            // retrieve test data
            final TestData testData = database.getTestData(testSummary.getIdentifier());

            // instantiate picture class
            if (mPicture == null) {
                mPicture = Picture.getInstance();
                mPicture.initialize(mActivity, null);
            }

            // generate picture file name
            final File pictureFile = database.getPictureFile(testData.getDeviceInfo().getSerial(), testData.getDate().getTime());

            mPicture.showDialog(pictureFile);

        } catch (Exception e) {
            log.error("takePicture", e);
        }

    }

    /**
     * If the test already has a position, the user is offered the replacement dialog. Otherwise a
     * new fix is requested, and the button shows a wait icon until the callback reports a result.
     */
    @Override
    public void getGPS(TestSummary testSummary, ImageButton gpsButton) {

        try (final Database database = new Database(mActivity, testSummary.getModel())) {

            // retrieve test data
            final TestData testData = database.getTestData(testSummary.getIdentifier());

            // The callback maps response codes to button states and, on a received position,
            // writes the fix into the loaded TestData and saves it. Button changes are posted with
            // runOnUiThread, so they run on the UI thread whichever thread delivers the callback.
            GPS.GpsInterface gpsInterface = new GPS.GpsInterface() {

                final CommonUI commonUI = new CommonUI(mActivity);

                @Override
                public void GpsData(int response, String[] data) {
                    switch (response) {
                        // waiting for data
                        case 0:
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(gpsButton, R.drawable.ic_wait_black, false));
                            break;
                        // position received
                        case 1:
                            if (data != null) {
                                // Array order is longitude, latitude, altitude, accuracy, the same
                                // order the code builds for dialogConfirmReplace below.
                                testData.setGpsLongitude(Double.parseDouble(data[0]));
                                testData.setGpsLatitude(Double.parseDouble(data[1]));
                                testData.setGpsAltitude(Double.parseDouble(data[2]));
                                testData.setGpsAcuraccy(Double.parseDouble(data[3]));
                                database.saveOrUpdate(testData);
                            }
                            // The GPS icon is restored and the button is enabled again whether or
                            // not data arrived.
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(gpsButton, R.drawable.ic_gps_small_black, true));
                            break;
                        // canceled
                        case 2:
                            mActivity.runOnUiThread(() -> commonUI.changeButtonImage(gpsButton, R.drawable.ic_gps_small_black, true));
                            break;
                    }
                }
            };

            // A new GPS object replaces any earlier one each time this is called.
            mGPS = new GPS(gpsInterface, mActivity);
            // An accuracy of exactly 0 is taken to mean no position has been stored for this test.
            // showMap uses the same check.
            if (testData.getGpsAcuraccy() == 0) {
                mGPS.getDataGPS();
            } else {
                // Current values are turned into strings in the same order the callback reads them
                // back.
                final String[] data = {testData.getGpsLongitude() + "", testData.getGpsLatitude() + "", testData.getGpsAltitude() + "", testData.getGpsAcuraccy() + ""};
                mGPS.dialogConfirmReplace(data);
            }

        } catch (Exception e) {
            log.error("getGPS", e);
        }

    }

    @Override
    public void showMap(TestSummary testSummary) {

        // With no stored position the user gets an alert and no map is opened. The early return
        // still closes the database.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {

            // retrieve test data
            final TestData testData = database.getTestData(testSummary.getIdentifier());
            if (testData.getGpsAcuraccy() == 0) {
                uiShowAlert();
                return;
            }

            // Longitude and latitude are passed as numbers, while altitude and accuracy are passed
            // as their default string form.
            final MapData mapData = new MapData(testData.getTestNumber() + "", testData.getGpsLongitude(), testData.getGpsLatitude(), testData.getGpsAltitude() + "", testData.getGpsAcuraccy() + "");

            // The snapshot file uses the same serial and time key as the audio and picture files,
            // so createPages can place it in the report.
            final File mapFile = database.getMapSnapshotFile(testData.getDeviceInfo().getSerial(), testData.getDate().getTime());

            mAdapterFactory.getMapInstance().showMap(mapFile, mapData);

        } catch (Exception e) {
            log.error("showMap", e);
        }
    }

    @Override
    public boolean delete(TestSummary testSummary) {

        // Returns whatever deleteTable reports for this identifier. Any exception, including
        // failing to open the database, gives false.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {
            return database.deleteTable(testSummary.getIdentifier());
        } catch (Exception e) {
            log.error("delete", e);
            return false;
        }

    }

    @Override
    public void createPages(TestSummary testSummary, PdfDocument pdfDocument) {

        // Renders one test into the caller's PdfDocument. The cast means mActivity must be a
        // FragmentActivity, or a ClassCastException is logged and no page is added.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {

            ReportPDF pdf = new ReportPDF((FragmentActivity) mActivity, database.getTemporaryFolder(), database.getTemporaryFolder(), null);
            final TestData testData = database.getTestData(testSummary.getIdentifier());

            TimeChartView[] timeCharts;
            // The charts are resistance, current and voltage in slots 0 to 2. A fourth,
            // upper-cased dielectric discharge chart is added in slot 3 only when that series has
            // samples, so the array has length 3 or 4.
            if (testData.getDielectricDischarge().size() > 0) {
                timeCharts = new TimeChartView[4];
                timeCharts[3] = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.dielectric_discharge).toUpperCase(), "A", testData.getIDDMap(), false);
            } else {
                timeCharts = new TimeChartView[3];
            }

            timeCharts[0] = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_resistance), "\u03A9", testData.getOhmMap(), false);
            timeCharts[1] = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_current), "A", testData.getAmpMap(), false);
            timeCharts[2] = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_voltage), "V", testData.getVoltMap(), false);

            // The report's Device takes its model and serial from the summary, while the picture
            // and map paths below use the serial stored inside the test data.
            final DeviceInfo deviceInfo = new DeviceInfo(testSummary.getModel());
            deviceInfo.setSerial(testSummary.getSerial());

            pdf.generatePage(pdfDocument, testData, new Device(deviceInfo, null), database.getPictureFile(testData.getDeviceInfo().getSerial(), testData.getDate().getTime()), database.getMapSnapshotFile(testData.getDeviceInfo().getSerial(), testData.getDate().getTime()), timeCharts);

        } catch (Exception e) {
            log.error("createPages", e);
        }
    }

    @Override
    public int getPageCount(TestSummary testSummary) {

        // A throwaway ReportPDF is built only to ask how many pages it produces. Apart from the
        // model that names the database, the count does not depend on the chosen test. Errors give
        // 0.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {
            return (new ReportPDF((FragmentActivity) mActivity, database.getTemporaryFolder(), database.getTemporaryFolder(), null)).getPageCount();
        } catch (Exception e) {
            log.error("createPages", e);
        }
        return 0;
    }

    @Override
    public File exportCsv(TestSummary testSummary) {

        // Builds the CSV text in memory and hands it to saveCsvFile. It returns that file, or null
        // if anything fails.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {
            final TestData testData = database.getTestData(testSummary.getIdentifier());

            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            final StringBuffer sb = new StringBuffer();
            buffAdd(sb, mActivity.getString(R.string.test_number), testData.getTestNumber() + "");
            buffAdd(sb, mActivity.getString(R.string.date), simpleDateFormat.format(testData.getDate()));
            String[] modes = mActivity.getResources().getStringArray(R.array.op_modes);
            // The mode row is written only when the stored mode index falls inside the op_modes
            // array, so an unknown larger mode just leaves the row out.
            if (testData.getMode() < modes.length) {
                buffAdd(sb, mActivity.getString(R.string.md_mode), modes[testData.getMode()]);
            }
            buffAdd(sb, mActivity.getString(R.string.duration_mmss), testData.getMeasureLast().getElapsedAsString());
            buffAdd(sb, "DAI", testData.getDAI().getResultAsString());
            buffAdd(sb, "PI", testData.getPI().getResultAsString());
            buffAdd(sb, "SVT", testData.getSVTString());
            buffAdd(sb, "C", testData.getCapacitanceAsString());
            buffAdd(sb, "DD", testData.getDDString());
            buffAdd(sb, mActivity.getString(R.string.md_model), testData.getDeviceInfo().getModel());
            buffAdd(sb, mActivity.getString(R.string.md_serial), testData.getDeviceInfo().getSerial());
            // The column header puts empty strings between the labels. The rows below pass
            // elapsed, volts, ohms and amps in the same order as MM:SS, U, R, I.
            buffAdd(sb, "MM:SS", "U", "", "R", "", "I", "");
            for (Measure obj : testData.getMeasure()) {
                buffAdd(sb, split(obj.getElapsedAsString(), obj.getVoltsAsString(), obj.getOhmsAsString(), obj.getAmpsAsString()));
            }

            return saveCsvFile(sb.toString(), testSummary);

        } catch (Exception e) {
            log.error("exportCsv", e);
            return null;
        }
    }

    @Override
    public File exportProprietaryFormat(TestSummary testSummary) {

        // Writes the test as an XML file under a "test" root in the test temp folder. Numbers are
        // written in Java's default toString form, and the date uses a fixed pattern.
        try (final Database database = new Database(mActivity, testSummary.getModel())) {
            final TestData testData = database.getTestData(testSummary.getIdentifier());

            final File proprietaryFormatFile = new File(getTestTemp(), generateFileName(testSummary));

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();
            DOMImplementation impl = dBuilder.getDOMImplementation();
            Document doc = impl.createDocument(null, "test", null);
            Element e;
            Element rootNode = doc.getDocumentElement();

            e = doc.createElement("testNumber");
            e.appendChild(doc.createTextNode(testData.getTestNumber() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("date");
            e.appendChild(doc.createTextNode(testData.getDateAsString("yyyy-MM-dd HH:mm")));
            rootNode.appendChild(e);

            e = doc.createElement("model");
            e.appendChild(doc.createTextNode(testData.getDeviceInfo().getModel()));
            rootNode.appendChild(e);

            e = doc.createElement("serialNumber");
            e.appendChild(doc.createTextNode(testData.getDeviceInfo().getSerial()));
            rootNode.appendChild(e);

            e = doc.createElement("versionPreffix");
            e.appendChild(doc.createTextNode(testData.getDeviceInfo().getVersionPreffix() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("hardware");
            e.appendChild(doc.createTextNode(testData.getDeviceInfo().getHardware() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("firmware");
            e.appendChild(doc.createTextNode(testData.getDeviceInfo().getFirmware() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("mode");
            e.appendChild(doc.createTextNode(testData.getMode() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("daiResult");
            e.appendChild(doc.createTextNode(testData.getDAI().getResult() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("daiTimeA");
            e.appendChild(doc.createTextNode(testData.getDAI().getTimeA() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("daiTimeB");
            e.appendChild(doc.createTextNode(testData.getDAI().getTimeB() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("piResult");
            e.appendChild(doc.createTextNode(testData.getPI().getResult() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("piTimeA");
            e.appendChild(doc.createTextNode(testData.getPI().getTimeA() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("piTimeB");
            e.appendChild(doc.createTextNode(testData.getPI().getTimeB() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("svt");
            e.appendChild(doc.createTextNode(testData.getSVT() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("dd");
            e.appendChild(doc.createTextNode(testData.getDD() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("capacitance");
            e.appendChild(doc.createTextNode(testData.getCapacitance() + ""));
            rootNode.appendChild(e);

            e = doc.createElement("title");
            e.appendChild(doc.createTextNode(testData.getReportTitle()));
            rootNode.appendChild(e);

            e = doc.createElement("description");
            e.appendChild(doc.createTextNode(testData.getReportDescription()));
            rootNode.appendChild(e);

            e = doc.createElement("conclusion");
            e.appendChild(doc.createTextNode(testData.getReportConclusion()));
            rootNode.appendChild(e);

            // Each measure becomes a result with seconds, voltage, current and resistance. This
            // order differs from the CSV columns, where resistance comes before current.
            Element elements = doc.createElement("results");
            for (Measure obj : testData.getMeasure()) {
                Element element = doc.createElement("result");
                Element seconds = doc.createElement("seconds");
                Element volts = doc.createElement("voltage");
                Element amps = doc.createElement("current");
                Element ohms = doc.createElement("resistance");

                seconds.appendChild(doc.createTextNode(obj.getElapsed() + ""));
                volts.appendChild(doc.createTextNode(obj.getVolts() + ""));
                amps.appendChild(doc.createTextNode(obj.getAmps() + ""));
                ohms.appendChild(doc.createTextNode(obj.getOhms() + ""));

                element.appendChild(seconds);
                element.appendChild(volts);
                element.appendChild(amps);
                element.appendChild(ohms);
                elements.appendChild(element);
            }
            rootNode.appendChild(elements);

            // The dielectricDischarge element is always added, and stays empty when the test has
            // no discharge samples.
            Element elementsDD = doc.createElement("dielectricDischarge");
            for (DielectricDischarge objDD : testData.getDielectricDischarge()) {
                Element elementDD = doc.createElement("resultDD");
                Element seconds = doc.createElement("seconds");
                Element amps = doc.createElement("amps");

                seconds.appendChild(doc.createTextNode(objDD.getElapsed() + ""));
                amps.appendChild(doc.createTextNode(objDD.getAmps() + ""));

                elementDD.appendChild(seconds);
                elementDD.appendChild(amps);
                elementsDD.appendChild(elementDD);
            }
            rootNode.appendChild(elementsDD);

            // write the content into xml file
            DOMSource source = new DOMSource(doc);
            // The stream is opened before the inner try, so the finally block closes it even if
            // creating the transformer fails.
            StreamResult result = new StreamResult(new FileOutputStream(proprietaryFormatFile));
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // Declares ISO-8859-1 in the XML header and has the transformer encode the text
                // that way; indentation only changes whitespace.
                transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(source, result);
            } finally {
                // StreamResult does not close the stream it wraps, so it is closed here whether or
                // not the transform has written everything.
                result.getOutputStream().close();
            }

            // On any exception null is returned instead, and a partly written file may be left in
            // the temp folder.
            return proprietaryFormatFile;

        } catch (Exception e) {
            log.error("exportProprietaryFormat", e);
            return null;
        }
    }

}
