/*
 * Connects saved MD10KVx test files to the files-manager screens, which list summaries, show tab
 * pages, attach audio, pictures and GPS positions, delete tests, build PDF pages and export CSV or
 * XML. Most operations open a new Database, load one test with getResultsFromFile using the
 * TestSummary identifier, read or update it, and then close it. The TestSummary objects from
 * getSummary carry that identifier, so the later calls depend on them. The audio, picture and GPS
 * helpers live in the inherited fields mAudio, mPicture and mGPS.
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
import com.soldarix.bluelogg.devices.MDXXKVx.Database;
import com.soldarix.bluelogg.devices.MDXXKVx.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterMDXXKVx;
import com.soldarix.modbus.MDXXKVx.Measure;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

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

public class AdapterMD10KVx extends DeviceAdapter
{
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Parses the stored DATE and TIME joined by a space, for example "05/03/2021 14:30", into one
     * Date. Locale.US keeps the parsing independent of the device language.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    public AdapterMD10KVx(final Activity activity, final int deviceId, final DevicesAdapterFactory callback)
    {
        super(activity, deviceId, callback);
    }

    /**
     * Builds one summary per saved file. If an entry fails, for example because its INDEX is not
     * an integer or its date does not match the pattern, it is logged and skipped while the
     * remaining entries are still listed.
     */
    @Override
    public List<TestSummary> getSummary(final String DB, final String table, final String map)
    {
        final List<TestSummary> recordsList = new ArrayList<>();
        final Database database = new Database(mActivity);

        for (FileDetails fd : database.getSavedFilesList()) {
            try {
                final TestSummary tn = new TestSummary();
                tn.setType(1);
                tn.setModel(fd.MODEL);
                tn.setSerial(fd.SERIAL);
                tn.setDeviceId(mDeviceId);
                tn.setDatabaseName(DB);
                tn.setIdentifier(fd.FILENAME);
                // For INDEX "7" the subgroup is the localized number label followed by " 7". The
                // same INDEX is also parsed below into the numeric test number.
                tn.setSubgroup(mActivity.getString(R.string.number) + " " + fd.INDEX);
                tn.setNumber(Integer.parseInt(fd.INDEX));
                // Both the display date and the display time are derived from this parsed Date, so
                // a parse failure drops the whole entry.
                tn.setDate(mSimpleDateFormat.parse(fd.DATE + " " + fd.TIME));
                tn.setDateAsString(simpleDate.format(tn.getDate()));
                tn.setTimeAsString(simpleTime.format(tn.getDate()));
                recordsList.add(tn);
            }
            catch (Exception e) {
                log.error("getSummary", e);
            }
        }
        database.close();

        return recordsList;
    }

    @Override
    public void getTabView(final FragmentActivity activity, ViewPager2 viewPager2, TabLayout tabLayout, TestSummary test)
    {
        // This database is not closed here because the pager adapter receives it and reads the
        // loaded results from it while the tabs are shown.
        final Database database = new Database(mActivity);
        database.getResultsFromFile(test.getIdentifier());
        final PagerAdapterMDXXKVx pagerAdapter = new PagerAdapterMDXXKVx(activity, database);
        viewPager2.setAdapter(pagerAdapter);
        tabMediatorAttach(tabLayout, viewPager2);
    }

    @Override
    public void recordAudio(TestSummary test)
    {
        final Database database = new Database(mActivity);
        database.getResultsFromFile(test.getIdentifier());

        // An empty test number means nothing was loaded for this identifier, so no recording
        // dialog opens.
        if (!database.getTestNum().equals("")) {
            final File audioFile = database.getAudioName();
            // The Audio helper is created once and reused, and each call only points it at this
            // test's audio file.
            if (mAudio == null) mAudio = new Audio(mActivity);
            mAudio.setFile(audioFile);
            mAudio.showDialog(database.getTestNum());
        }
        database.close();
    }

    @Override
    public void takePicture(TestSummary test)
    {
        final Database database = new Database(mActivity);
        database.getResultsFromFile(test.getIdentifier());

        // The Picture singleton is initialized only the first time this adapter needs it.
        if (mPicture == null) {
            mPicture = Picture.getInstance();
            mPicture.initialize(mActivity, null);
        }

        final File pictureFile = database.getPictureName();
        // Only the file path is needed for the dialog, so the database is closed before the dialog
        // is shown.
        database.close();
        mPicture.showDialog(pictureFile);
    }

    @Override
    public void getGPS(TestSummary test, final ImageButton gpsButton)
    {
        final Database database = new Database(mActivity);
        database.getResultsFromFile(test.getIdentifier());

        // The callback receives a status code. Code 0 shows the wait icon and disables the button,
        // code 1 stores a fix and re-enables the button, and code 2 re-enables the button without
        // saving anything. The database stays open because this callback writes to it later.
        final GPS.GpsInterface callback = new GPS.GpsInterface()
        {
            final CommonUI commonUI = new CommonUI(mActivity);
            @Override
            public void GpsData(int errorCode, String[] res)
            {
                switch (errorCode) {
                    case 0:
                        // Waiting for a position
                        mActivity.runOnUiThread(() -> commonUI.changeButtonImage(gpsButton, R.drawable.ic_wait_black, false));
                        break;
                    case 1: {
                        if (res != null) {
                            // res is read in a fixed order: longitude, latitude, altitude,
                            // accuracy. updateGpsData then persists all four values.
                            database.setLongitude(res[0]);
                            database.setLatitude(res[1]);
                            database.setAltidude(res[2]);
                            database.setAccuracy(res[3]);
                            database.updateGpsData();
                        }
                        mActivity.runOnUiThread(() -> commonUI.changeButtonImage(gpsButton, R.drawable.ic_gps_small_black, true));
                        break;
                    }
                    case 2: {
                        mActivity.runOnUiThread(() -> commonUI.changeButtonImage(gpsButton, R.drawable.ic_gps_small_black, true));
                        break;
                    }
                }
            }
        };

        // A new GPS helper replaces the previous one on every call.
        mGPS = new GPS(callback, mActivity);

        // An empty stored accuracy means the test has no position yet, so a new fix is requested.
        // Otherwise the stored values, in the same order as res, are offered for replacement.
        if (database.getAccuracy().equals("")) {
            mGPS.getDataGPS();
        }
        else {
            final String[] s = {database.getLongitude(), database.getLatitude(), database.getAltitude(), database.getAccuracy()};
            mGPS.dialogConfirmReplace(s);
        }
    }

    @Override
    public boolean delete(TestSummary test)
    {
        // Returns false if opening the database or deleting the file throws. The finally block
        // still closes whatever was opened.
        Database database = null;
        boolean returnV = false;

        try {
            database = new Database(mActivity);
            returnV = database.deleteFile(test.getIdentifier());
        }
        catch (Exception e) {
            log.error("delete", e);
        }
        finally {
            if (database != null) database.close();
        }

        return returnV;
    }

    @Override
    public void createPages(TestSummary test, PdfDocument pdfDocument)
    {
        // Renders three charts to PNG files in the temp dir and passes them, with the test
        // picture, to ReportPDF to draw the page.
        final Database database = new Database(mActivity);

        StorageManager storageManager = new StorageManager(mActivity, test.getModel());
        ReportPDF pdf = new ReportPDF((FragmentActivity)mActivity, storageManager.getTempDir(), storageManager.getTempDir(), null);
        database.getResultsFromFile(test.getIdentifier());

        final TimeChartView chartOhm = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_resistance), "Ω", database.getOhmMap(), false);
        // The chart file names are fixed, so each call overwrites the images from the previous
        // report.
        File pngOhmFile = new File(storageManager.getTempDir(), "ohm_chart.png");
        chartOhm.saveAsBitmapFile(pngOhmFile, 600, 1000);

        final TimeChartView chartVolt = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_voltage), "V", database.getVoltMap(), false);
        File pngVoltFile = new File(storageManager.getTempDir(), "volt_chart.png");
        chartVolt.saveAsBitmapFile(pngVoltFile, 600, 1000);

        final TimeChartView chartAmp = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_current), "A", database.getAmpMap(), false);
        File pngAmpFile = new File(storageManager.getTempDir(), "amp_chart.png");
        chartAmp.saveAsBitmapFile(pngAmpFile, 600, 1000);

        // The chart files are passed in the order resistance, voltage, current, after the test
        // picture.
        pdf.generatePage(pdfDocument, database, database.getPictureName(), null, new File[]{pngOhmFile, pngVoltFile, pngAmpFile});
        database.close();
    }

    @Override
    public int getPageCount(TestSummary test)
    {
        // Creates a ReportPDF only to ask for its page count, without loading any test data. Any
        // exception gives 0 pages.
        try {
            final StorageManager storageManager = new StorageManager(mActivity, test.getModel());
            final ReportPDF pdf = new ReportPDF((FragmentActivity) mActivity, storageManager.getTempDir(), storageManager.getTempDir(), null);
            return pdf.getPageCount();
        }
        catch (Exception e) {
            log.error("createPages", e);
            return 0;
        }
    }

    @Override
    public File exportCsv(TestSummary test)
    {
        // Writes labelled header rows and then one row per measurement. Any failure is logged and
        // returns null, and the database is always closed.
        Database database = null;
        try {
            database = new Database(mActivity);
            database.getResultsFromFile(test.getIdentifier());
            final StringBuffer buffer = new StringBuffer();
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            final SimpleDateFormat mSimpleDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            buffAdd(buffer, mActivity.getString(R.string.test_number), database.getTestNum());

            try {
                // Converts the stored "dd/MM/yyyy HH:mm" date to "yyyy-MM-dd HH:mm", so
                // "05/03/2021 14:30" becomes "2021-03-05 14:30". If the date cannot be parsed, the
                // date row is left out instead of failing the export.
                final Date date = mSimpleDate.parse(database.getTestDateAsString());
                buffAdd(buffer, mActivity.getString(R.string.date), sdf.format(Objects.requireNonNull(date)));
            }
            catch (Exception ignore) {
            }

            // The duration is the elapsed time of the last measurement. With no measurements,
            // index -1 throws and the export returns null.
            buffAdd(buffer, mActivity.getString(R.string.duration_mmss), Objects.requireNonNull(database.getResultsAsMeasures().get(database.getResultsAsMeasures().size() - 1)).getElapsedAsString());
            buffAdd(buffer, "DAI", database.getDAI());
            buffAdd(buffer, "PI", database.getPI());
            buffAdd(buffer, "SVT", database.getSVT());
            buffAdd(buffer, "C", database.getCapacitance());
            buffAdd(buffer, mActivity.getString(R.string.md_model), database.getModel());
            buffAdd(buffer, mActivity.getString(R.string.md_serial), database.getSerial());
            // The column header has seven cells, with blank cells after U and R and after I, and
            // lines up with the rows that split builds below.
            buffAdd(buffer, "MM:SS", "U", "", "R", "", "I","");

            // Each row is built from elapsed time, volts, ohms and amps, in that order.
            for (Measure m : database.getResultsAsMeasures())
                buffAdd(buffer, split(m.getElapsedAsString(),
                                      m.getVoltsAsString(),
                                      m.getOhmsAsString(),
                                      m.getAmpsAsString())
                );

            return saveCsvFile(buffer.toString(), test);
        }
        catch (Exception e) {
            log.error("exportCsv");
            return null;
        }
        finally {
            if (database != null) database.close();
        }
    }

    @Override
    public File exportProprietaryFormat(TestSummary test)
    {
        // Builds a DOM tree with the test fields and all measurements, then writes it to a file in
        // the test temp dir. Any failure returns null.
        Database mdDB = null;
        try {
            mdDB = new Database(mActivity);
            mdDB.getResultsFromFile(test.getIdentifier());

            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            // Both patterns are identical, so the date is parsed and rewritten in the same
            // "dd/MM/yyyy HH:mm" form. An unparsable date only leaves out the date element.
            final SimpleDateFormat sdi = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            final File file = new File(getTestTemp(), generateFileName(test));

            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final DOMImplementation domImplementation = db.getDOMImplementation();
            final String rootElementName = "test";
            final Document document = domImplementation.createDocument(null, rootElementName, null);
            final Element rootElement = document.getDocumentElement();

            final Element testNum = document.createElement("testNumber");
            testNum.appendChild(document.createTextNode(mdDB.getTestNum()));
            rootElement.appendChild(testNum);

            try {
                final Date date = sdi.parse(mdDB.getTestDateAsString());
                final Element dateElement = document.createElement("date");
                dateElement.appendChild(document.createTextNode(sdf.format(Objects.requireNonNull(date))));
                rootElement.appendChild(dateElement);
            }
            catch (Exception ignore) {
            }

            final Element model = document.createElement("model");
            model.appendChild(document.createTextNode(mdDB.getModel()));
            rootElement.appendChild(model);

            final Element serial = document.createElement("serialNumber");
            serial.appendChild(document.createTextNode(mdDB.getSerial()));
            rootElement.appendChild(serial);

            // The version, hardware and firmware elements always contain "0". Title, description
            // and conclusion are always empty.
            final Element verPrefix = document.createElement("versionPreffix");
            verPrefix.appendChild(document.createTextNode("0"));
            rootElement.appendChild(verPrefix);

            final Element hardware = document.createElement("hardware");
            hardware.appendChild(document.createTextNode("0"));
            rootElement.appendChild(hardware);

            final Element firmware = document.createElement("firmware");
            firmware.appendChild(document.createTextNode("0"));
            rootElement.appendChild(firmware);

            final Element title = document.createElement("title");
            title.appendChild(document.createTextNode(""));
            rootElement.appendChild(title);

            final Element description = document.createElement("description");
            description.appendChild(document.createTextNode(""));
            rootElement.appendChild(description);

            final Element conclusion = document.createElement("conclusion");
            conclusion.appendChild(document.createTextNode(""));
            rootElement.appendChild(conclusion);

            final Element results = document.createElement("results");

            for (Measure m : mdDB.getResultsAsMeasures())
            {
                // Each measurement becomes a result element with the elapsed seconds and volts as
                // attributes and the resistance as its text. Current is not written.
                final Element result = document.createElement("result");
                result.setAttribute("seconds", "" + m.getElapsed());
                result.setAttribute("V", m.getVolts() + "");
                result.appendChild(document.createTextNode("" + m.getOhms()));
                results.appendChild(result);
            }

            rootElement.appendChild(results);

            final DOMSource domSource = new DOMSource(document);
            final StreamResult streamResult = new StreamResult(new FileOutputStream(file));
            try {
                final TransformerFactory tf = TransformerFactory.newInstance();
                final Transformer serializer = tf.newTransformer();

                // The output is declared ISO-8859-1 and indented.
                serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");

                serializer.transform(domSource, streamResult);
            }
            finally {
                // The file stream is closed even if the transform throws. The outer catch then
                // turns that failure into a null return.
                streamResult.getOutputStream().close();
            }

            return file;
        }
        catch (Exception e) {
            log.error("exportProprietaryFormat");
            return null;
        }
        finally {
            if (mdDB != null) mdDB.close();
        }
    }

    @Override
    public boolean hasMaps()
    {
        // Reports that these tests have no map view, so showMap below does nothing.
        return false;
    }

    @Override
    public void showMap(TestSummary test)
    {
    }
}
