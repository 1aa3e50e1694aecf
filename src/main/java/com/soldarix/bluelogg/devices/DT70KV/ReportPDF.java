/*
 * Renders a PDF report with one page per exported test, using drawing helpers and the cursor,
 * paper size and canvas fields inherited from ReportProvider. generate creates the document, calls
 * generatePage for each item in list order, and returns it still open, so writing and closing it
 * are left to the caller. Each page draws a frame, the title, general info, an optional GPS row
 * and optional picture and map. It then draws a result block whose verdict color also recolors the
 * chart lines, the overall maximums, and two time charts in the left 84 percent with a measurement
 * table in the remaining strip. Progress text goes to the optional Handler as what 0 while working
 * and what 1 when finished.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.DT70KV.Device;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.MUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportPDF extends ReportProvider {

    /**
     * Formats dates, elapsed times, volts and amps for every page.
     */
    protected FormatData formatData;

    public ReportPDF(FragmentActivity act, File folderImage, File folderMap, Handler handler ) {
        super(act, folderImage, folderMap, handler);
        formatData = new FormatData();
    }

    public ReportPDF(FragmentActivity act, File folderImage, File folderMap, File folderReportPdf, Handler handler) {
        super(act, folderImage, folderMap, folderReportPdf, handler);
        formatData = new FormatData();
    }

    /**
     * PUBLIC METHODS
     **/

    public PdfDocument generate(List<ExportData> listTestData, Device device) {
        // An empty list still returns a valid document with no pages and still sends the finished
        // message.
        PdfDocument document = new PdfDocument();

        for (ExportData testData : listTestData) generatePage(document, testData, device);

        if (handler != null)
            handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();

        return document;
    }

    public void generatePage(PdfDocument document, ExportData exportData, Device devTemp) {
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        // A fresh Device carries only the caller's date and time formats and this test's firmware;
        // the later standard and class name lookups use it, not devTemp.
        Device device = new Device();
        device.setDateFormat(devTemp.getDateFormat());
        device.setTimeFormat(devTemp.getTimeFormat());
        device.setFirmware(exportData.getTestData().getFirmware());

        // Counts the pages already added, so the first page is 1 and each later call continues the
        // sequence.
        int pageNumber = document.getPages().size() + 1;

        PdfDocument.PageInfo pageInfo;
        // An English default locale uses Letter size, and every other locale uses A4.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), pageNumber).create();
        }
        else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), pageNumber).create();
        }

        // The cursor and paper fields are shared with earlier pages, so they are reset before
        // drawing.
        CURSOR_Y = 0;
        CURSOR_X = 0;
        // 14 points of outer margin on each side
        PAPER_WIDTH = pageInfo.getPageWidth() - 28;
        PAPER_HEIGHT = pageInfo.getPageHeight() - 28;

        PdfDocument.Page page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        // Moves inside the 14-point margin, so the frame and all later boxes start there.
        moveCursor(14, 14);

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(PAPER_HEIGHT);
        drawSquare();

        if (handler != null) handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);

        // Test mode 1 selects the sleeve title, and any other mode selects the glove title.
        String TEST_MODE = activity.getString(exportData.getTestData().getTestMode() == 1 ? R.string.sleeve_test : R.string.glove_test).toUpperCase();
        drawTitle(TEST_MODE);

        ArrayList<String> arrayLabel = new ArrayList<>();
        ArrayList<String> arrayText = new ArrayList<>();

        arrayLabel.add(activity.getString(R.string.md_model));
        arrayLabel.add(activity.getString(R.string.md_serial));
        arrayLabel.add(activity.getString(R.string.md_test_number));
        arrayLabel.add(activity.getString(R.string.md_test_date));

        arrayText.add(exportData.getTestData().getModel());
        arrayText.add(exportData.getTestData().getSerial());
        // A test number of 0 or less prints blank.
        arrayText.add(exportData.getTestData().getTestNumber() > 0 ? "" + exportData.getTestData().getTestNumber() : "");

        if (exportData.getTestData().getDate() != null)
            arrayText.add(formatData.dateTime(exportData.getTestData().getDate(), device.getDateFormat(), device.getTimeFormat()));
        else
            arrayText.add("");

        // Inserting at index 2 in both lists keeps labels and values paired: model, serial,
        // FIRMWARE, test number, date.
        if (exportData.getTestData().isEquipmentVersionDefinied()) {
            arrayLabel.add(2, "FIRMWARE");
            arrayText.add(2, exportData.getTestData().getEquipmentVersion());
        }

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawLineItem(arrayLabel, arrayText);


        // An accuracy of 0 or less leaves out the whole GPS row.
        if(exportData.getTestData().getGpsAcuraccy() > 0) {
            ArrayList<String> arrayLabelGPS = new ArrayList<>();
            ArrayList<String> arrayTextGPS = new ArrayList<>();
            arrayLabelGPS.add(activity.getString(R.string.md_latitude));
            arrayLabelGPS.add(activity.getString(R.string.md_longitude));
            arrayLabelGPS.add(activity.getString(R.string.md_altitude));
            arrayLabelGPS.add(activity.getString(R.string.md_gps_accuracy));

            arrayTextGPS.add("" + exportData.getTestData().getGpsLatitude());
            arrayTextGPS.add("" + exportData.getTestData().getGpsLongitude());
            arrayTextGPS.add("" + exportData.getTestData().getGpsAltitude() + " m");
            arrayTextGPS.add("\u00B1" + exportData.getTestData().getGpsAcuraccy() + " m");

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(20);
            drawLineItem(arrayLabelGPS, arrayTextGPS);
        }

        ArrayList<String> arrayLabelIMG = new ArrayList<>();
        ArrayList<File> arrayFileIMG = new ArrayList<>();

        arrayLabelIMG.add(activity.getString(R.string.picture));
        arrayLabelIMG.add(activity.getString(R.string.map));

        arrayFileIMG.add(exportData.getFilePicture());
        arrayFileIMG.add(exportData.getFileMapSnapshot());

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(200);

        // Both images give one side-by-side row, one image gives a single item, and neither draws
        // nothing; both files must be non-null because exists() is called on them.
        if (exportData.getFilePicture().exists() && exportData.getFileMapSnapshot().exists())
            drawLineImage(arrayLabelIMG, arrayFileIMG);
        else if (exportData.getFilePicture().exists())
            drawLineItem(arrayLabelIMG.get(0), exportData.getFilePicture());
        else if (exportData.getFileMapSnapshot().exists())
            drawLineItem(arrayLabelIMG.get(1), exportData.getFileMapSnapshot());

        // Saves the cursor below the images so the table can later start at this same height
        // beside the charts.
        saveCursor();

        // The left 84 percent holds the result block and charts, and the rest holds the table; for
        // example, a width of 500 gives 420 and a strip of 80.
        int percent = (int)((double) PAPER_WIDTH * 0.84);

        left(0);
        top(0);
        right(percent);
        bottom(20);

        ArrayList<String> arrayLabelResult = new ArrayList<>();
        ArrayList<String> arrayText2Result = new ArrayList<>();
        arrayLabelResult.add(activity.getString(exportData.getTestData().getTestMode() == 1 ? R.string.sleeve_serial : R.string.glove_serial));
        arrayLabelResult.add(activity.getString(R.string.standard));
        arrayLabelResult.add(activity.getString(R.string.clazz));
        arrayLabelResult.add(activity.getString(R.string.result));
        arrayLabelResult.add(activity.getString(R.string.reason));

        // One text color per result label, all black at first; only index 3 (the result value) is
        // recolored by the verdict.
        int[] styleArrayText = new int[arrayLabelResult.size()];
        for (int i = 0; i < styleArrayText.length; i++)
            styleArrayText[i] = ResourcesCompat.getColor(activity.getResources(), R.color.black, null);

        String[] classList = activity.getResources().getStringArray(R.array.glove_class);

        // Both placeholders remain when no flag below matches.
        String veredict = " - - - ";
        String reason = " - - - ";

        // Test result flags: bit 0 spark, bit 1 overcurrent, bit 4 invalid test
        boolean[] binary = MUtils.hexToBitArray(MUtils.intToHex(exportData.getTestData().getTestResult(), 4));

        // A spark takes precedence over overcurrent when both bits are set.
        if (binary[0]) reason = activity.getString(R.string.spark_detection).toUpperCase();
        else if (binary[1]) reason = activity.getString(R.string.overcurrent).toUpperCase();

        // An invalid test overrides the pass and fail bits, and the result text and both chart
        // lines turn yellow; either chart may be null, so each is checked.
        if (binary[4] == true) {
            veredict = activity.getString(R.string.invalid_test);
            styleArrayText[3] = ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null);
            if (exportData.getAmpTimeChart() != null)
                exportData.getAmpTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null));
            if (exportData.getVoltTimeChart() != null)
                exportData.getVoltTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null));
        }
        else {
            // Bits 2 and 3 both set mean pass (green), bit 3 alone means fail (red), and bit 2
            // alone means aborted (yellow).
            if (binary[2] == true && binary[3] == true) {
                veredict = activity.getString(R.string.pass);
                styleArrayText[3] = ResourcesCompat.getColor(activity.getResources(), R.color.green, null);
                if (exportData.getAmpTimeChart() != null)
                    exportData.getAmpTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.green, null));
                if (exportData.getVoltTimeChart() != null)
                    exportData.getVoltTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.green, null));
            }
            else if (binary[2] == false && binary[3] == true) {
                veredict = activity.getString(R.string.fail);
                styleArrayText[3] = ResourcesCompat.getColor(activity.getResources(), R.color.red, null);
                if (exportData.getAmpTimeChart() != null)
                    exportData.getAmpTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.red, null));
                if (exportData.getVoltTimeChart() != null)
                    exportData.getVoltTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.red, null));
            }
            else if (binary[2]) {
                veredict = activity.getString(R.string.aborted);
                styleArrayText[3] = ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null);
                if (exportData.getAmpTimeChart() != null)
                    exportData.getAmpTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null));
                if (exportData.getVoltTimeChart() != null)
                    exportData.getVoltTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null));
            }
            else {
                // With neither bit set the verdict keeps its placeholder, but the chart lines
                // still turn yellow.
                if (exportData.getAmpTimeChart() != null)
                    exportData.getAmpTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null));
                if (exportData.getVoltTimeChart() != null)
                    exportData.getVoltTimeChart().setLineColor(ResourcesCompat.getColor(activity.getResources(), R.color.yellow, null));
            }
        }

        // getGloveSerial() must not be null, because it is upper-cased directly.
        arrayText2Result.add(exportData.getTestData().getGloveSerial().toUpperCase());
        arrayText2Result.add(exportData.getTestData().getTestMode() == 1 ? device.getSleeveStandardList()[exportData.getTestData().getStandardId()] : device.getGloveStandardList()[exportData.getTestData().getStandardId()]);
        // The sleeve class name is read at index class minus 1 and the glove class name at index
        // class; a class of -1 or less prints blank.
        arrayText2Result.add(exportData.getTestData().getGloveClass() > -1 ? (exportData.getTestData().getTestMode() == 1 ? device.getSleeveClassList()[exportData.getTestData().getGloveClass() - 1] : device.getGloveClassList()[exportData.getTestData().getGloveClass() ]) : "");
        // Without a class, the verdict and reason are blank even if result flags are set.
        arrayText2Result.add(exportData.getTestData().getGloveClass() <= -1 ? "" : veredict);
        arrayText2Result.add(exportData.getTestData().getGloveClass() <= -1 ? "" : reason);

        drawLineItemColor(arrayLabelResult, arrayText2Result, styleArrayText);

        ArrayList<String> arrayLabelOverall= new ArrayList<>();
        ArrayList<String> arrayText2Overall= new ArrayList<>();

        // An empty measurement list gives three blank values and skips the charts and the table
        // below.
        if(exportData.getTestData().getMeasurement().size() > 0) {
            // Duration is the last measurement's total elapsed time, narrowed to short before
            // formatting.
            String time = formatData.elapsed((short) exportData.getTestData().getMeasurementLast().getElapsedTotal());

            // Starting from -Integer.MAX_VALUE lets the first measurement replace it, so these end
            // as the maximum volts and real-time amps.
            double volt = -Integer.MAX_VALUE;
            double amp = -Integer.MAX_VALUE;

            for (Measurement m : exportData.getTestData().getMeasurement()) {
                if (m.getVolt() > volt) volt = m.getVolt();
                if (m.getAmpRT() > amp) amp = m.getAmpRT();
            }

            String voltage = formatData.volts(volt);
            String current = formatData.amps(amp);

            arrayText2Overall.add(time);
            arrayText2Overall.add(voltage);
            arrayText2Overall.add(current);
        }
        else {
            arrayText2Overall.add("");
            arrayText2Overall.add("");
            arrayText2Overall.add("");
        }

        arrayLabelOverall.add(activity.getString(R.string.test_duration_mmss));
        arrayLabelOverall.add(activity.getString(R.string.maximum_voltage));
        arrayLabelOverall.add(activity.getString(R.string.maximum_current));

        drawLineItem(arrayLabelOverall, arrayText2Overall);

        if (exportData.getTestData().getMeasurement().size() > 0) {
            left(0);
            top(0);
            right(percent);
            // Each chart gets half the height left after a 10-point gap; for example, a height of
            // 800 with the cursor at 300 gives 245 per chart.
            bottom((PAPER_HEIGHT - CURSOR_Y - 10)/2);
            moveCursor(0, 10);

            ArrayList<TimeChartView> listAmp = new ArrayList<>();
            listAmp.add(exportData.getAmpTimeChart());
            drawLineChart(listAmp);
            moveCursor(0, 10);

            ArrayList<TimeChartView> listVolt = new ArrayList<>();
            listVolt.add(exportData.getVoltTimeChart());
            drawLineChart(listVolt);
            moveCursor(0, 10);

            if (handler != null) handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_tables)).sendToTarget();

            // Returns to the height saved under the images and shifts right by percent, so the
            // table sits beside the charts.
            restoreCursor();
            moveCursor(percent, 0);

            left(0);
            top(0);
            right(PAPER_WIDTH - percent);
            // Each table row is 10 high within the right strip.
            bottom(10);

            ArrayList<String> columnTitles = new ArrayList<>();
            columnTitles.add(activity.getString(R.string.MMSS));
            columnTitles.add("U");
            columnTitles.add("I");

            drawRow(Typeface.DEFAULT_BOLD, columnTitles);

            // PAGE HEIGHT - WORK HEIGHT - TABLE HEADER HEIGHT - HEIGHT OF THE ADITIONAL TEXT
            int line = (PAPER_HEIGHT - CURSOR_Y - 25) / getBounds().height();

            ArrayList<Measurement> arrayList = exportData.getTestData().getMeasurement();
            // When rows do not fit, the first line/2 and the last line - line/2 measurements are
            // printed and the middle is left out; for example, 37 rows give the first 18 and the
            // last 19.
            if (arrayList.size() > line) {
                int begin = line / 2;
                int end = line - begin;

                for (int i = 0; i < begin; i++) {
                    int elapsed = exportData.getTestData().getMeasurement().get(i).getElapsedTotal();
                    double voltage = exportData.getTestData().getMeasurement().get(i).getVolt();
                    double current = exportData.getTestData().getMeasurement().get(i).getAmpRT();

                    String elapsedT = formatData.elapsed(elapsed);
                    String voltageT = formatData.volts(voltage);
                    String currentT = formatData.amps(current);

                    ArrayList<String> list = new ArrayList<>();
                    list.add(elapsedT);
                    list.add(voltageT);
                    list.add(currentT);

                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), list);
                }

                // Starts at size - end so that exactly end rows reach the final measurement.
                for (int i = arrayList.size() - end; i < arrayList.size(); i++) {
                    int elapsed = exportData.getTestData().getMeasurement().get(i).getElapsedTotal();
                    double voltage = exportData.getTestData().getMeasurement().get(i).getVolt();
                    double current = exportData.getTestData().getMeasurement().get(i).getAmpRT();

                    String elapsedT = formatData.elapsed(elapsed);
                    String voltageT = formatData.volts(voltage);
                    String currentT = formatData.amps(current);

                    ArrayList<String> list = new ArrayList<>();
                    list.add(elapsedT);
                    list.add(voltageT);
                    list.add(currentT);

                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), list);
                }
            }
            else {
                // Every measurement fits, so all are printed in order.
                for (int i = 0; i < exportData.getTestData().getMeasurement().size(); i++) {
                    int elapsed = exportData.getTestData().getMeasurement().get(i).getElapsedTotal();
                    double voltage = exportData.getTestData().getMeasurement().get(i).getVolt();
                    double current = exportData.getTestData().getMeasurement().get(i).getAmpRT();

                    String elapsedT = formatData.elapsed(elapsed);
                    String voltageT = formatData.volts(voltage);
                    String currentT = formatData.amps(current);

                    ArrayList<String> list = new ArrayList<>();
                    list.add(elapsedT);
                    list.add(voltageT);
                    list.add(currentT);

                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), list);
                }
            }
        }

        // The first page carries no page number, and later pages show theirs.
        if (pageNumber > 1) drawPageNumber(pageNumber);

        drawGeneratedVersion();

        // The page's canvas must not be drawn on after finishPage.
        document.finishPage(page);
        if (handler != null) handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();
    }

    @Override
    public int getPageCount() {
        // Returns 1 no matter how many tests were passed to generate.
        return 1;
    }
}
