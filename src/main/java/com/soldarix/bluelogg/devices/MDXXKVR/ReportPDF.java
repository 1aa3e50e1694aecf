/*
 * Renders one insulation test into a one-page PDF, saves it under dir and passes the file to
 * sendFile, posting progress through the optional Handler. generate creates the document, lets
 * generatePage draw the page, writes the file and closes the document. generatePage lays out the
 * page with the inherited cursor and box methods in this order: frame, title, header row, optional
 * GPS row, picture and map, then a left column three quarters wide holding mode, resistance
 * summary, calculated indices and charts. Last comes a measurement table in the right quarter,
 * starting from a saved cursor position. Handler messages use what 0 for progress, 1 for finished
 * and 2 for a write failure.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.MDXXKVR.Device;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MDXXKVR.TestData;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPDF extends ReportProvider {
    private final Logger log = LoggerFactory.getLogger(ReportPDF.class);

    public ReportPDF(FragmentActivity activity, File dataDir, File documentsDir, Handler handler) {
        super(activity, dataDir, documentsDir, handler);
    }

    /**
     * picture and map must be non-null, because generatePage calls exists() on them. generatePage
     * posts report_creating_file again, so that progress text is sent twice.
     */
    public void generate(TestData test, Device device, File picture, File map, TimeChartView[] charts) {

        /*  LOADING FILE     */
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        /*  CREATE PDF DOCUMENT  */
        PdfDocument document = new PdfDocument();

        generatePage(document, test, device, picture, map, charts);

        /*  FILE SAVING    */
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

        // Name pattern is model_serial_time_report.pdf; for example model "X", serial "7" and time
        // 1000 give "X_7_1000_report.pdf". The same test therefore maps to the same file, and
        // FileOutputStream overwrites it.
        String report_name = test.getDeviceInfo().getModel() + "_" + test.getDeviceInfo().getSerial() + "_" + test.getDate().getTime() + "_report.pdf";
        File pdf_document = new File(this.dir + "/" + report_name);

        /*  GENERATE FILE    */
        try {

            // The stream closes via try-with-resources, and finally closes the document even if
            // writeTo throws. The exception then reaches the catch below, so sendFile is skipped
            // and a what 2 message is posted instead.
            try (FileOutputStream out = new FileOutputStream(pdf_document)) {
                document.writeTo(out);
            } finally {
                document.close();
            }

            if (handler != null)
                handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();

            sendFile(pdf_document);

        } catch (IOException e) {
            log.error("generate", e);

            if (handler != null)
                handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }

    public void generatePage(PdfDocument doc, TestData test, Device device, File picture, File map, TimeChartView[] charts) {
        /*  LOADING FILE     */
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        /*  CREATE PAGES  */
        int currentPage = (doc.getPages().size() + 1);

        PdfDocument.PageInfo pi;

        // Only the language is compared, so any English locale, whatever its country, gets Letter;
        // every other language gets A4.
        if (java.util.Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pi = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), currentPage).create();
        } else {
            pi = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), currentPage).create();
        }

        // A 14-point margin on each side: 28 is subtracted from each page dimension, and
        // moveCursor(14, 14) shifts the origin into the margin. A 595-point wide page leaves 567
        // points to draw in.
        CURSOR_Y = 0;
        CURSOR_X = 0;
        PAPER_WIDTH = (int) (pi.getPageWidth() - 28);
        PAPER_HEIGHT = (int) (pi.getPageHeight() - 28);

        PdfDocument.Page page = doc.startPage(pi);
        canvas = page.getCanvas();
        moveCursor(14f, 14f);

        // Frames the whole printable area before any content is placed.
        top(0);
        left(0);
        right((int) PAPER_WIDTH);
        bottom((int) PAPER_HEIGHT);
        drawSquare();

        /*  LOADING HEADER     */
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        /*  GENERAL INFORMATION     */
        top(0);
        left(0);
        right((int) PAPER_WIDTH);
        bottom((int) (20));
        drawTitle(activity.getString(R.string.md_insulation_test_report));

        // headersContent is filled in step with headers; drawLineItem pairs the two lists by
        // index.
        ArrayList<String> headers = new ArrayList<String>();
        ArrayList headersContent = new ArrayList();

        headers.add(activity.getString(R.string.md_model));
        headers.add(activity.getString(R.string.md_serial));
        headers.add(activity.getString(R.string.md_test_number));
        headers.add(activity.getString(R.string.md_test_date));
        headersContent.add(test.getDeviceInfo().getModel());
        headersContent.add(test.getDeviceInfo().getSerial());
        headersContent.add("" + test.getTestNumber());
        headersContent.add(test.getDateAsString(device.getDateTimeFormatPattern()));

        // Inserted at index 2 of both lists, so FIRMWARE appears between serial and test number.
        if (test.getDeviceInfo().getDeviceFullVersion() != null) {
            headers.add(2, "FIRMWARE");
            headersContent.add(2, test.getDeviceInfo().getDeviceFullVersion());
        }

        top(0);
        left(0);
        right((int) PAPER_WIDTH);
        bottom((int) (20));

        drawLineItem(headers, headersContent);

        // Accuracy of zero or less means there is no position, and the GPS row is left out.
        if (test.getGpsAcuraccy() > 0d) {
            //Draw GPS Data
            ArrayList<String> itemsGPS = new ArrayList<String>();
            ArrayList<String> contentsGPS = new ArrayList<String>();

            itemsGPS.add(activity.getString(R.string.md_latitude));
            itemsGPS.add(activity.getString(R.string.md_longitude));
            itemsGPS.add(activity.getString(R.string.md_altitude));
            itemsGPS.add(activity.getString(R.string.md_gps_accuracy));

            contentsGPS.add(test.getGpsLatitudeAsString());
            contentsGPS.add(test.getGpsLongitudeAsString());
            contentsGPS.add(test.getGpsAltitudeAsString());
            contentsGPS.add(test.getGpsAccuracyAsString());

            left(0);
            top(0);
            right((int) PAPER_WIDTH);
            bottom((int) (20));
            drawLineItem(itemsGPS, contentsGPS);
        }

        ArrayList<String> items = new ArrayList<String>();
        ArrayList<File> contents = new ArrayList<File>();

        items.add(activity.getString(R.string.picture));
        items.add(activity.getString(R.string.map));
        contents.add(picture);
        contents.add(map);

        left(0);
        top(0);
        right((int) PAPER_WIDTH);
        bottom((int) (200));

        // With both images they are drawn side by side; with one, only that one is drawn; with
        // neither, nothing is drawn in this 200-point box.
        if (picture.exists() && map.exists())
            drawLineImage(items, contents);
        else if (picture.exists())
            drawLineItem(items.get(0), picture);
        else if (map.exists())
            drawLineItem(items.get(1), map);

        // Remembers the position below the images. The table later restores it so the right column
        // starts level with the information column.
        saveCursor();
        // With the 567-point A4 width this is 425, leaving 142 points for the table.
        int splitLength = (int) (PAPER_WIDTH * 0.75);

        /*  INFORMATION     */
        left(0);
        top(0);
        right((int) splitLength);
        bottom((int) (20));

        ArrayList<String> modes = new ArrayList<String>();
        ArrayList<String> modeContents = new ArrayList<String>();

        modes.add(activity.getString(R.string.md_mode));

        // A mode index outside the op_modes array, negative included, throws, and the cell then
        // shows "- - -".
        try {
            modeContents.add(activity.getResources().getStringArray(R.array.op_modes)[test.getMode()].toUpperCase());
        } catch (ArrayIndexOutOfBoundsException e) {
            modeContents.add("- - -");
        }

        drawLineItem(modes, modeContents);

        String test_time = test.getMeasureLast().getElapsedAsString();

        String currentOhm = test.getMeasureLast().getOhmsAsString();

        // min starts at the largest double and max at its negative, so the first measure sets
        // both. With no measures both strings stay "".
        double minOhm = Double.MAX_VALUE;
        double maxOhm = -Double.MAX_VALUE;

        String currentOhm2 = "";
        String maxOhm2 = "";

        // Strict comparisons keep the first of equal readings. currentOhm2 receives the text of
        // the smallest reading and maxOhm2 that of the largest.
        for (Measure m : test.getMeasure()) {
            if (m.getOhms() < minOhm) {
                minOhm = m.getOhms();
                currentOhm2 = m.getOhmsAsString();
            }
            if (m.getOhms() > maxOhm) {
                maxOhm = m.getOhms();
                maxOhm2 = m.getOhmsAsString();
            }
        }

        ArrayList<String> values = new ArrayList<String>();

        values.add(activity.getString(R.string.test_duration_mmss));
        values.add(activity.getString(R.string.resistance));
        values.add(activity.getString(R.string.minimum_resistance));
        values.add(activity.getString(R.string.maximum_resistance));

        ArrayList<String> value = new ArrayList<String>();
        value.add(test_time);
        value.add(currentOhm);
        value.add(currentOhm2);
        value.add(maxOhm2);

        drawLineItem(values, value);

        ArrayList<String> calcItems = new ArrayList<String>();
        ArrayList<String> calcContents = new ArrayList<String>();

        // A result above -1.0 counts as computed and its label shows the two reference times.
        // Otherwise only the bare label appears, with dashes as the value.
        if (test.getDAI().getResult() > -1.0) {
            String item = activity.getString(R.string.DAI) + " (R" + test.getDAI().getTimeAString() + " / ";
            calcItems.add(item + " R" + test.getDAI().getTimeBString() + ")");
            calcContents.add(test.getDAI().getResultAsString());
        } else {
            calcItems.add(activity.getString(R.string.DAI));
            calcContents.add(activity.getString(R.string.dashes));
        }

        if (test.getPI().getResult() > -1.0) {
            String item = activity.getString(R.string.PI) + " (R" + test.getPI().getTimeAString() + " / ";
            calcItems.add(item + " R" + test.getPI().getTimeBString() + ")");
            calcContents.add(test.getPI().getResultAsString());
        } else {
            calcItems.add(activity.getString(R.string.PI));
            calcContents.add(activity.getString(R.string.dashes));
        }

        if (test.getSVT() > 0f) {
            calcItems.add(activity.getString(R.string.SVT));
            calcContents.add(test.getSVTString());
        } else {
            calcItems.add(activity.getString(R.string.SVT));
            calcContents.add(activity.getString(R.string.dashes));
        }

        // The label is upper-cased only when a capacitance value is present.
        if (test.getCapacitance() > -1) {
            calcItems.add(activity.getString(R.string.md_capacitance).toUpperCase());
            calcContents.add(test.getCapacitanceAsString());
        } else {
            calcItems.add(activity.getString(R.string.md_capacitance));
            calcContents.add(activity.getString(R.string.dashes));
        }

        // Unlike the cells above, the dielectric discharge cell is left out entirely when there is
        // no value, so this row has four or five cells.
        if (test.getDD() > -1) {
            calcItems.add(activity.getString(R.string.dielectric_discharge).toUpperCase());
            calcContents.add(test.getDDString());
        }

        drawLineItem(calcItems, calcContents);

        /*  CHART     */
        left(0);
        top(0);
        right((int) (splitLength));
        // Each chart gets an equal share of the remaining height after the 10-point gaps between
        // charts. For example, PAPER_HEIGHT 814, CURSOR_Y 400 and 3 charts give (814 - 400 - 20) /
        // 3 = 131 after the int cast.
        bottom((int) ((PAPER_HEIGHT - CURSOR_Y - (charts.length - 1) * 10) / charts.length));

        moveCursor(0, 10);

        // Each chart goes in its own one-element list, so drawLineChart draws one chart per row.
        for (TimeChartView chart : charts) {
            ArrayList<TimeChartView> chartList = new ArrayList<TimeChartView>();
            chartList.add(chart);
            drawLineChart(chartList);
            moveCursor(0, 10);
        }

        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_tables)).sendToTarget();

        /*  MEASUREMENT TABLE  */
        restoreCursor();
        moveCursor(splitLength, 0);
        left(0);
        top(0);
        right((int) (PAPER_WIDTH - splitLength));
        bottom((int) (10));

        ArrayList<String> measureHeader = new ArrayList<String>();

        // Column order is time, U, R, I; every data row below adds volts before ohms to match.
        measureHeader.add(activity.getString(R.string.MMSS));
        measureHeader.add("U");
        measureHeader.add("R");
        measureHeader.add("I");

        drawRow(Typeface.DEFAULT_BOLD, measureHeader);

        // Rows that fit in the remaining height, keeping 25 points spare, divided by the height of
        // the current box from getBounds().
        int rowCount = (int) ((PAPER_HEIGHT - CURSOR_Y - 25) / getBounds().height());

        // Too many measures for the page: show the first and the last ones
        if (test.getMeasure().size() > rowCount) {
            // For example, rowCount 51 and 120 measures print the first 25 (0 to 24) and the last
            // 26 (94 to 119).
            int top = rowCount / 2;
            int bottom = rowCount - top;

            for (int i = 0; i < top; i++) {
                String tAsString = test.getMeasure().get(i).getElapsedAsString();
                String rAsString = test.getMeasure().get(i).getOhmsAsString();
                String vAsString = test.getMeasure().get(i).getVoltsAsString();
                String iAsString = test.getMeasure().get(i).getAmpsAsString();

                ArrayList<String> measures = new ArrayList<String>();

                measures.add(tAsString);
                measures.add(vAsString);
                measures.add(rAsString);
                measures.add(iAsString);

                // A row is highlighted when its elapsed time is a DAI or PI reference time.
                if (!this.isHighlighted(test.getDAI(), test.getMeasure().get(i)) && !this.isHighlighted(test.getPI(), test.getMeasure().get(i))) {
                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), measures);
                } else {
                    drawHighlightedRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), measures);
                }
            }

            for (int i = (test.getMeasure().size() - bottom); i < test.getMeasure().size(); i++) {
                String tAsString = test.getMeasure().get(i).getElapsedAsString();
                String rAsString = test.getMeasure().get(i).getOhmsAsString();
                String vAsString = test.getMeasure().get(i).getVoltsAsString();
                String iAsString = test.getMeasure().get(i).getAmpsAsString();

                ArrayList<String> measures = new ArrayList<String>();

                measures.add(tAsString);
                measures.add(vAsString);
                measures.add(rAsString);
                measures.add(iAsString);

                if (!this.isHighlighted(test.getDAI(), test.getMeasure().get(i)) && !this.isHighlighted(test.getPI(), test.getMeasure().get(i))) {
                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), measures);
                } else {
                    drawHighlightedRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), measures);
                }
            }
        } else {
            for (int i = 0; i < test.getMeasure().size(); i++) {
                String tAsString = test.getMeasure().get(i).getElapsedAsString();
                String rAsString = test.getMeasure().get(i).getOhmsAsString();
                String vAsString = test.getMeasure().get(i).getVoltsAsString();
                String iAsString = test.getMeasure().get(i).getAmpsAsString();

                ArrayList<String> measures = new ArrayList<String>();

                measures.add(tAsString);
                measures.add(vAsString);
                measures.add(rAsString);
                measures.add(iAsString);

                if (!this.isHighlighted(test.getDAI(), test.getMeasure().get(i)) && !this.isHighlighted(test.getPI(), test.getMeasure().get(i))) {
                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), measures);
                } else {
                    drawHighlightedRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), measures);
                }

            }
        }

        // The page number is drawn only from the second page on.
        if (currentPage > 1) {
            drawPageNumber(currentPage);
        }

        /*  VERSION     */
        drawGeneratedVersion();

        /*  FINISH FILE    */
        doc.finishPage(page);
    }

    /**
     * The report is always a single page.
     */
    @Override
    public int getPageCount() {
        return 1;
    }

    // A measure is highlighted when its elapsed time is one of the DAI (seconds) or PI (minutes) reference times
    protected boolean isHighlighted(Object o, Measure m) {
        // Takes Object so one method serves both result types; any other type gives false. A
        // result of zero or less, or a zero reference time, also gives false. For example, PI
        // times 1 and 10 match measures at elapsed 60 and 600, while DAI times are compared
        // directly with elapsed.
        boolean ret = false;

        if (o == null || m == null)
            return ret;

        if (o instanceof ResultDAI) {
            ResultDAI dav = (ResultDAI) o;
            if (dav.getResult() > 0 && dav.getTimeA() > 0 && dav.getTimeB() > 0) {
                if (dav.getTimeA() == m.getElapsed() || dav.getTimeB() == m.getElapsed()) {
                    ret = true;
                }
            }
        } else if (o instanceof ResultPI) {
            ResultPI ipv = (ResultPI) o;
            if (ipv.getResult() > 0 && ipv.getTimeA() > 0 && ipv.getTimeB() > 0) {
                if (ipv.getTimeA() * 60 == m.getElapsed() || ipv.getTimeB() * 60 == m.getElapsed()) {
                    ret = true;
                }
            }
        }

        return ret;
    }
}
