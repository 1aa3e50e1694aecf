/*
 * Builds a PDF test report with Android's PdfDocument, saves it and passes the file to sendFile.
 * generate calls generatePage, which first asks getPageList to split the tests into pages by
 * estimated height and then draws each page: a frame, the title, the object line, GPS and images
 * on the first page only, and one header line plus measurement table per test. Drawing works
 * through state inherited from ReportProvider (canvas, CURSOR_X/Y, PAPER_WIDTH/HEIGHT), so
 * generatePage sets these before any draw call. Progress goes to the optional handler as messages
 * with what 0 while working, 1 after saving and 2 when writing fails.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.Protocol;
import com.soldarix.modbus.MPK257.TestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ReportPDF extends ReportProvider {
    /**
     * Height of the title, object and GPS lines and of the blank gap drawn before each test.
     */
    private final int LINE_HEIGHT = 20;
    /**
     * Height of the per-test line with test number, date and, when shown, REF and metal.
     */
    private final int TEST_INFO_HEIGHT = 15;
    /**
     * Height of each measurement table row; getPageList also uses it to estimate how much space a
     * test needs.
     */
    private final int TABLE_ROW_HEIGHT = 10;

    // defines the maximum height for picture and map chart
    private final int PIC_HEIGHT = 200;

    /**
     * Set by getPageList and returned by getPageCount; it is 1 until a page list has been built.
     */
    private int mPageCount = 1;

    public ReportPDF(FragmentActivity activity, File dir, File cacheDir, Handler handler) {
        super(activity, dir, cacheDir, handler);
    }

    /**
     * Fills the whole document before writing it. When writing fails, the handler receives what 2
     * with the "finished" text and sendFile is not called.
     */
    public void generate(Database.ObjectData objectData, ArrayList<TestData> testDataList, Device deviceData, File picture, File mapChart) {
        if(handler != null) {
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();
        }

        PdfDocument pdfDocument = new PdfDocument();

        generatePage(pdfDocument, objectData, testDataList, deviceData, picture, mapChart);

        if(handler != null) {
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();
        }


        // Model and serial are trimmed but the name is not: model " X1 ", serial "123" and name
        // "Pole A" give "X1_123_Pole A_report.pdf".
        String mSubFileName = objectData.getModel().trim() + "_" +
                objectData.getSerial().trim() + "_" +
                objectData.getName() + "_report.pdf";

        File file = new File(dir + "/" + mSubFileName);

        try {
            // The finally closes the document whether the stream opens, writes or fails, so the
            // PdfDocument is always released here.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                pdfDocument.writeTo(outputStream);
            } finally {
                pdfDocument.close();
            }

            if(handler != null) {
                handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            }

            sendFile(file);
        } catch (IOException e){
            if(handler != null) {
                handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            }
        }
    }

    /**
     * Appends pages after any pages the document already holds, so the printed page numbers
     * continue from there.
     */
    public void generatePage(PdfDocument pdfDocument, Database.ObjectData objectData, ArrayList<TestData> testDataList, Device deviceData, File picture, File mapChart){
        PdfDocument.PageInfo mPageInfo;

        int pageNumber = pdfDocument.getPages().size() + 1;

        // An English default locale selects Letter paper and any other language selects A4;
        // getPageList must make the same choice so its height estimate matches.
        if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            mPageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), pageNumber).create();
        } else {
            mPageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), pageNumber).create();
        }

        CURSOR_Y = 0;
        CURSOR_X = 0;

        // The 28 units are a 14-unit margin on each side, which matches the moveCursor(14, 14)
        // applied at the start of each page.
        PAPER_WIDTH = mPageInfo.getPageWidth() - 28;
        PAPER_HEIGHT = mPageInfo.getPageHeight() - 28;

        // Also sets mPageCount, and reassigns PAPER_HEIGHT to the same value computed above.
        ArrayList<ArrayList<TestData>> pageInfo = getPageList(objectData, testDataList, picture, mapChart);

        if(handler != null) {
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();
        }

        for(int pageInfoIndex = 0; pageInfoIndex < pageInfo.size(); pageInfoIndex++){
            PdfDocument.Page page = pdfDocument.startPage(mPageInfo);
            canvas = page.getCanvas();
            // Each page starts from the origin and is then shifted inside the margin, so no cursor
            // position carries over from the previous page.
            resetCursor();
            moveCursor(14, 14);

            // 1º FRAME - Left, Top, Right and Bottom
            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(PAPER_HEIGHT);
            drawSquare();

            // 2º FRAME

            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(LINE_HEIGHT);
            drawTitle(activity.getString(R.string.test_report).toUpperCase());

            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();

            labels.add(activity.getString(R.string.md_model));
            labels.add(activity.getString(R.string.md_serial));
            labels.add(activity.getString(R.string.object_name));

            values.add(objectData.getModel());
            values.add(objectData.getSerial());
            values.add(objectData.getName());

            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(LINE_HEIGHT);
            drawLineItem(labels, values);

            // GPS data, the picture and the map appear only on the first page; getPageList
            // reserves their height only there.
            if(pageInfoIndex == 0) {
                // An empty accuracy string means no GPS fix, so the coordinate line is left out
                // entirely.
                if(!objectData.getGpsAccuracy().equals("")) {
                    labels = new ArrayList<String>();
                    values = new ArrayList();

                    labels.add(activity.getString(R.string.md_latitude));
                    labels.add(activity.getString(R.string.md_longitude));
                    labels.add(activity.getString(R.string.md_altitude));
                    labels.add(activity.getString(R.string.md_gps_accuracy));

                    values.add(objectData.getLatitude());
                    values.add(objectData.getLongitude());
                    values.add(objectData.getAltitude() + " m");
                    values.add("±" + objectData.getGpsAccuracy() + " m");

                    left(0);
                    top(0);
                    right(PAPER_WIDTH);
                    bottom(LINE_HEIGHT);
                    drawLineItem(labels, values);
                }

                labels = new ArrayList();
                ArrayList<File> pictureObjectList = new ArrayList();

                labels.add(activity.getString(R.string.picture));
                labels.add(activity.getString(R.string.map));

                pictureObjectList.add(picture);
                pictureObjectList.add(mapChart);

                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(PIC_HEIGHT);

                // With both files the images are drawn side by side; with only one, that image is
                // drawn with its own label; with neither, nothing is drawn and the reserved height
                // stays empty.
                if(picture.exists() && mapChart.exists()) {
                    drawLineImage(labels, pictureObjectList);
                } else if(picture.exists()){
                    drawLineItem(labels.get(0), picture);
                } else if(mapChart.exists()){
                    drawLineItem(labels.get(1), mapChart);
                }
            }

            saveCursor();

            // The table is centred with 32% of the width as a margin on each side, leaving it 36%
            // wide: for a PAPER_WIDTH of 567, middleSpace is 181 and the table width is 205.
            double d = PAPER_WIDTH;
            int middleSpace = (int) (d * 0.32);

            moveCursor(middleSpace, 0);

            // 3º FRAME - Test info
            left(0);
            top(0);
            right(PAPER_WIDTH - (middleSpace*2));
            bottom(LINE_HEIGHT);

            for(TestData data: pageInfo.get(pageInfoIndex)) {
                drawBlankLine(LINE_HEIGHT);

                // The Rc and Temp columns and the REF and metal fields are shown for the whole
                // test when even one measurement has a positive compensated resistance and a
                // positive temperature.
                boolean showResistanceC = false;
                for(Measurement m: data.getMeasurement()) {
                    if(m.getResistanceCompensated() > 0 && m.getTemperature() > 0){
                        showResistanceC = true;
                    }
                }

                bottom(TEST_INFO_HEIGHT);
                labels = new ArrayList();
                values = new ArrayList();

                labels.add(activity.getString(R.string.test_number));
                labels.add(activity.getString(R.string.date));
                if(showResistanceC) {
                    labels.add("REF");
                    labels.add(activity.getString(R.string.metal));
                }

                Device design = data.getSetup();
                values.add((int) data.getTestNumber() + "");
                values.add(FormatData.getDateFormatted(
                        data.getDate(),
                        deviceData.getDateFormat(),
                        deviceData.getTimeFormat()
                ));

                if(showResistanceC) {
                    values.add(FormatData.getStringTempRange(deviceData.getTempUnity(), design.getTempRange()));
                    values.add(FormatData.getStringMetal(design.getMetalType()));
                }

                drawLineItem(labels, values, 1, Typeface.create("sans-serif-condensed", Typeface.NORMAL), 7);

                // DRAW MEASURES

                bottom(TABLE_ROW_HEIGHT);
                labels = new ArrayList();
                labels.add("mm:ss");
                labels.add("R");
                if (showResistanceC) {labels.add("Rc");}
                labels.add("I");
                if (showResistanceC) {labels.add("Temp");}

                drawRow(Typeface.DEFAULT_BOLD, labels);

                // DRAW VALUES
                for (Measurement m : data.getMeasurement()) {
                    ArrayList<String> values_row = new ArrayList();
                    String resistanceC = FormatData.formatResistance(m.getCurrentRange(), m.getResistanceCompensated());
                    String temperature = FormatData.formatTemperature(deviceData.getTempUnity(), m.getTemperature());
                    String strResistance = FormatData.formatResistance(m.getCurrentRange(), m.getResistance());
                    // A non-zero status replaces both resistance cells with the status text in the
                    // device language.
                    if (m.getStatus() > 0) {
                        strResistance = FormatData.getStringStatus(m.getStatus(), Locale.getDefault().getLanguage());
                        resistanceC = FormatData.getStringStatus(m.getStatus(), Locale.getDefault().getLanguage());
                    }

                    // A compensated resistance of zero or less blanks that cell even when a status
                    // text was set above.
                    if(m.getResistanceCompensated() <= 0) {
                        resistanceC = "";
                    }

                    // Unlike the column check above, a temperature of exactly 0 is printed here;
                    // only values below 0 or above TEMP_MAX blank both the temperature and Rc.
                    if(m.getTemperature() < 0 || m.getTemperature() > Protocol.TEMP_MAX) {
                        resistanceC = "";
                        temperature = "";
                    }

                    values_row.add(FormatData.formatElapsedTime(m.getElapsedTime()));
                    values_row.add(strResistance);
                    if(showResistanceC) {values_row.add(resistanceC);}
                    values_row.add(FormatData.formatCurrent(m.getCurrentRange(), m.getCurrent()));
                    if(showResistanceC) {values_row.add(temperature);}

                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), values_row);
                }
            }

            // A single-page report carries no page number. Otherwise the number is the index plus
            // the first page number, so the third page of a fresh document prints 3.
            if(pageNumber > 1 || pageInfo.size() > 1) {
                drawPageNumber(pageInfoIndex + pageNumber);
            }

            drawGeneratedVersion();

            // Each page must be finished before the next startPage call on the same document.
            pdfDocument.finishPage(page);
        }
    }

    /**
     * Estimates test heights to decide which tests share a page, without drawing anything. Each
     * test costs 45 plus 10 per measurement, and each page has a base height of 60. A test is
     * never split; a test taller than the page gets a page to itself. An empty list still yields
     * one empty page.
     */
    public ArrayList<ArrayList<TestData>> getPageList(Database.ObjectData objectData, ArrayList<TestData> testDataList, File picture, File mapChart) {
        PdfDocument.PageInfo pageInfo;
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), 1).create();
        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), 1).create();
        }

        PAPER_HEIGHT = pageInfo.getPageHeight() - 28;

        ArrayList<ArrayList<TestData>> pageList = new ArrayList();

        ArrayList<TestData> testPerPage = new ArrayList();

        pageList.add(testPerPage);

        // extra height used only on the first page (GPS info and pictures)
        int headerHeight = 0;

        // The extra 20 for the GPS line and 200 for the images count only toward the first page.
        if (!objectData.getGpsAccuracy().equals("")) { headerHeight += 20; }

        if(picture.exists() || mapChart.exists()) { headerHeight += 200; }

        int height = 60;

        for(TestData testData: testDataList) {
            int testHeight = 45 + (testData.getMeasurement().size() * TABLE_ROW_HEIGHT);
            height += testHeight;

            // The check runs before the overflow test, so the header height still counts for the
            // test that opens the second page and is dropped from the next test on.
            if(pageList.size() > 1) {
                headerHeight = 0;
            }

            // Example with PAPER_HEIGHT 800, GPS and a picture (header 220), and tests of 20 rows
            // costing 245 each: the first reaches 305 + 220 = 525, the second 550 + 220 = 770, and
            // the third would make 1015, so it starts page two at 305. If the very first test
            // overflows, page one holds no tests but is still drawn with its header and images.
            if(headerHeight + height > PAPER_HEIGHT) {
                pageList.add(new ArrayList());
                height = testHeight + 60;
            }

            pageList.get(pageList.size() - 1).add(testData);
        }

        mPageCount = pageList.size();

        return pageList;
    }

    @Override
    public int getPageCount() {
        return mPageCount;
    }
}
