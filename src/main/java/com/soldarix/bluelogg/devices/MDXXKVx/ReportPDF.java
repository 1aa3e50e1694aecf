/*
 * Builds a one-page PDF report of an insulation-resistance test from a Database record, saves it
 * and sends it on. generate creates the document, lets generatePage lay out the page, writes the
 * file into dir and then passes it to sendFile. generatePage draws through the ReportProvider
 * helpers: it sets a box with top, left, right and bottom, then calls a draw method at the current
 * cursor. saveCursor and restoreCursor let the right-hand measurement table start at the same
 * height as the left-hand summary. Progress goes to the handler as messages with what 0 while
 * working and what 1 when finished.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.MDXXKVx.Measure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ReportPDF extends ReportProvider {

    public ReportPDF(FragmentActivity context, File directory, File logo, Controller.mHandler handler) {
        super(context, directory, logo, handler);
    }

    /**
     * The finished message (what 1) is sent on success and on IOException alike, so anything
     * waiting on the handler is released either way; sendFile runs only on success.
     */
    public void generate(Database database, File picture1, File picture2, File[] files) {

        if (handler != null)
            handler.obtainMessage(0, 1, -1,
                    activity.getString(R.string.report_creating_file)).sendToTarget();
        PdfDocument report = new PdfDocument();

        generatePage(report, database, picture1, picture2, files);

        if (handler != null)
            handler.obtainMessage(0, 1, -1,
                    activity.getString(R.string.saving_file)).sendToTarget();
        // The file name joins model, serial, test number and test date with underscores; the file
        // is placed in dir with a "/" separator.
        String filename = "Report_" + database.getModel() + "_" + database.getSerial() + "_" + database.getTestNum() + "_" + database.getTestDate() + ".pdf";
        File file = new File(dir + "/" + filename);
        try (OutputStream os = new FileOutputStream(file)) {
            report.writeTo(os);
            os.close();
            report.close();
            if (handler != null)
                handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            sendFile(file);
        } catch (IOException e) {
            Log.e("ReportPDF","error " + e.toString());
            report.close();
            if (handler != null)
                handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }

    public void generatePage(PdfDocument report, Database database, File picture1, File picture2, File[] files) {

        if (handler != null)
            handler.obtainMessage(0, 1, -1,
                    activity.getString(R.string.report_creating_file)).sendToTarget();

        // Page numbers continue from the pages already in the document; on an empty document this
        // is 1, and drawPageNumber is then skipped.
        int pageNumber = report.getPages().size() + 1;
        PdfDocument.PageInfo pageInfo;
        // Letter paper when the default locale's language is English, A4 otherwise; only the
        // language is checked, not the country.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), pageNumber).create();
        else
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), pageNumber).create();

        CURSOR_X = CURSOR_Y = 0;
        // Leaves a 14-unit margin on each side: 28 is taken from each dimension here, and the
        // cursor moves to (14, 14) before the border is drawn.
        PAPER_WIDTH = pageInfo.getPageWidth() - 28;
        PAPER_HEIGHT = pageInfo.getPageHeight() - 28;
        PdfDocument.Page page = report.startPage(pageInfo);
        canvas = page.getCanvas();

        moveCursor(14.0F, 14.0F);
        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(PAPER_HEIGHT);
        // The first box covers the whole printable area, so drawSquare draws the page border.
        drawSquare();

        if (handler != null)
            handler.obtainMessage(0, 1, -1,
                    activity.getString(R.string.report_general_info)).sendToTarget();

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawTitle(activity.getString(R.string.md_insulation_test_report));

        ArrayList<String> listItems = new ArrayList<>();
        ArrayList<String> listDesc = new ArrayList<>();

        listItems.add(activity.getString(R.string.md_model));
        listItems.add(activity.getString(R.string.md_serial));
        listItems.add(activity.getString(R.string.md_test_number));
        listItems.add(activity.getString(R.string.md_test_date));

        listDesc.add(database.getModel());
        listDesc.add(database.getSerial());
        listDesc.add(database.getTestNum() + "");
        listDesc.add(database.getTestDateAsString());
        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawLineItem(listItems, listDesc);

        // The GPS row is drawn only when an accuracy string exists; an empty accuracy skips all
        // four GPS fields.
        if (!database.getAccuracy().equals("")) {

            ArrayList<String> itemsGPS = new ArrayList<>();
            ArrayList<String> descGPS = new ArrayList<>();

            itemsGPS.add(activity.getString(R.string.md_latitude));
            itemsGPS.add(activity.getString(R.string.md_longitude));
            itemsGPS.add(activity.getString(R.string.md_altitude));
            itemsGPS.add(activity.getString(R.string.md_gps_accuracy));

            descGPS.add(database.getLatitude());
            descGPS.add(database.getLongitude());
            descGPS.add(database.getAltitudeAsString());
            descGPS.add(database.getAccuracyAsString());

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(20);
            drawLineItem(itemsGPS, descGPS);
        }

        ArrayList<String> menuItems = new ArrayList<>();
        ArrayList<File> menuPictures = new ArrayList<>();
        menuItems.add(activity.getString(R.string.picture));
        menuItems.add(activity.getString(R.string.map));
        menuPictures.add(picture1);
        menuPictures.add(picture2);

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(200);
        // When both pictures exist they are drawn side by side; otherwise whichever one exists is
        // drawn alone with its own label. If neither exists, no picture row is drawn.
        if (picture1 != null && picture1.exists() &&
                picture2 != null && picture2.exists()) {
            drawLineImage(menuItems, menuPictures);
        } else
        if (picture1 != null && picture1.exists()) {
            drawLineItem(menuItems.get(0), picture1);
        } else
        if (picture2 != null && picture2.exists()) {
            drawLineItem(menuItems.get(1), picture2);
        }

        // Marks the top of the results area; restoreCursor later returns here so the table on the
        // right starts level with the summary on the left.
        saveCursor();

        // The left 75% of the width holds the summary and charts, and the right 25% holds the
        // table; for example, a width of 400 gives tableCursor 300 and a table 100 wide.
        int tableCursor = (int)(PAPER_WIDTH * 0.75);

        left(0);
        top(0);
        right(tableCursor);
        bottom(20);

        // Duration and final resistance come from the last measure, so the results need at least
        // one measure, or get(size - 1) throws.
        String datagraphDuration = database.getResultsAsMeasures().get(database.getResultsAsMeasures().size() - 1).getElapsedAsString();
        String datagraphLastValue = database.getResultsAsMeasures().get(database.getResultsAsMeasures().size() - 1).getOhmsAsString();

        // Min starts at MAX_VALUE and max at -MAX_VALUE so the first measure sets both. The
        // comparisons are strict, so on ties the earliest measure's string is kept.
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;
        String datagraphLowerThanValue = "";
        String datagraphGreaterThanValue = "";

        for (Measure m : database.getResultsAsMeasures()) {
            double value = m.getOhms();
            if (value < minValue) {
                minValue = value;
                datagraphLowerThanValue = m.getOhmsAsString();
            }
            if (value > maxValue) {
                maxValue = value;
                datagraphGreaterThanValue = m.getOhmsAsString();
            }
        }

        ArrayList<String> datagraphTitle = new ArrayList<>();
        ArrayList<String> datagraphResult = new ArrayList<>();
        datagraphTitle.add(activity.getString(R.string.test_duration_mmss));
        datagraphTitle.add(activity.getString(R.string.resistance));
        datagraphTitle.add(activity.getString(R.string.minimum_resistance));
        datagraphTitle.add(activity.getString(R.string.maximum_resistance));
        datagraphResult.add(datagraphDuration);
        datagraphResult.add(datagraphLastValue);
        datagraphResult.add(datagraphLowerThanValue);
        datagraphResult.add(datagraphGreaterThanValue);

        drawLineItem(datagraphTitle, datagraphResult);

        ArrayList<String> indexTitle = new ArrayList<>();
        ArrayList<String> indexResult = new ArrayList<>();
        // Each of DAI, PI, SVT and capacitance shows its value, or the dashes string when empty,
        // so this row always has four columns.
        if (!database.getDAI().equals("")) {
            indexTitle.add(activity.getString(R.string.DAI));
            indexResult.add(database.getDAI());
        } else {
            indexTitle.add(activity.getString(R.string.DAI));
            indexResult.add(activity.getString(R.string.dashes));
        }
        if (!database.getPI().equals("")) {
            indexTitle.add(activity.getString(R.string.PI));
            indexResult.add(database.getPI());
        } else {
            indexTitle.add(activity.getString(R.string.PI));
            indexResult.add(activity.getString(R.string.dashes));
        }
        if (!database.getSVT().equals("")) {
            indexTitle.add(activity.getString(R.string.SVT));
            indexResult.add(database.getSVT());
        } else {
            indexTitle.add(activity.getString(R.string.SVT));
            indexResult.add(activity.getString(R.string.dashes));
        }
        if (!database.getCapacitance().equals("")) {
            indexTitle.add(activity.getString(R.string.md_capacitance).toUpperCase());
            indexResult.add(database.getCapacitance());
        } else {
            indexTitle.add(activity.getString(R.string.md_capacitance));
            indexResult.add(activity.getString(R.string.dashes));
        }
        drawLineItem(indexTitle, indexResult);

        top(0);
        left(0);
        right(tableCursor);
        // Each of the two chart rows gets half the height left below the cursor; for example,
        // PAPER_HEIGHT 800 with CURSOR_Y 300 gives 250.
        bottom((int)((PAPER_HEIGHT - CURSOR_Y) / 2));
        ArrayList<File> listResult1 = new ArrayList<>();
        // The first chart row holds only the files that exist, zero to two, while the second is
        // padded to two slots.
        if (files.length > 0)
            listResult1.add(files[0]);
        if (files.length > 1)
            listResult1.add(files[1]);
        drawLineImage(listResult1);

        ArrayList<File> listResult2 = new ArrayList<>();
        // missing images are padded with null so the row always has two slots
        if (files.length > 2)
            listResult2.add(files[2]);
        else
            listResult2.add(null);
        if (files.length > 3)
            listResult2.add(files[3]);
        else
            listResult2.add(null);
        drawLineImage(listResult2);

        if (handler != null)
            handler.obtainMessage(0, 1, -1,
                    activity.getString(R.string.report_tables)).sendToTarget();
        restoreCursor();
        // Moves from the saved line over to the table column at tableCursor.
        moveCursor(tableCursor, 0.0F);

        left(0);
        top(0);
        right(PAPER_WIDTH - tableCursor);
        bottom(10);

        ArrayList<String> listHeader = new ArrayList<>();
        listHeader.add(activity.getString(R.string.MMSS));
        listHeader.add(activity.getString(R.string.V));
        listHeader.add(activity.getString(R.string.ohm));
        listHeader.add(activity.getString(R.string.A));
        drawRow(Typeface.DEFAULT_BOLD, listHeader);

        // Counts the rows that fit: the height left below the header, less a 25-unit reserve,
        // divided by one row's height. For example, (800 - 310 - 25) / 10 gives 46 rows.
        int maxLinesOnTable = (PAPER_HEIGHT - CURSOR_Y - 25) / getBounds().height();

        ArrayList<Measure> measures = database.getResultsAsMeasures();
        // When there are more measures than rows, the table shows the first half1 and the last
        // half2 measures and leaves out the middle. With 46 rows and 100 measures, indices 0-22
        // and 77-99 are printed.
        if (measures.size() > maxLinesOnTable) {

            int half1 = (int)(maxLinesOnTable / 2);
            int half2 = (int)(maxLinesOnTable - half1);

            for (int i = 0; i < half1; i++) {

                double resistance = measures.get(i).getOhms();
                double current = measures.get(i).getAmps();
                // A resistance of 1E13 ohms (10 TΩ) or more, or a current below about 1E-12 A, is
                // printed as ">10TΩ" and "0nA" in place of the measured strings.
                boolean greaterThan = resistance >= 1E13;
                boolean lesserThan = current < 9.999999960041972E-13;

                String resistanceValue = measures.get(i).getOhmsAsString();
                String elapsedTime = measures.get(i).getElapsedAsString();
                String voltageValue = measures.get(i).getVoltsAsString();
                String currentValue = measures.get(i).getAmpsAsString();

                if (greaterThan || lesserThan) {
                    resistanceValue = ">10T\u03a9";
                    currentValue = "0nA";
                }

                ArrayList<String> listLines = new ArrayList<>();
                listLines.add(elapsedTime);
                listLines.add(voltageValue);
                listLines.add(resistanceValue);
                listLines.add(currentValue);
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), listLines);
            }
            for (int i = measures.size() - half2; i < measures.size(); i++) {

                double resistance = measures.get(i).getOhms();
                double current = measures.get(i).getAmps();
                boolean greaterThan = resistance >= 1E13;
                boolean lesserThan = current < 9.999999960041972E-13;

                String resistanceValue = measures.get(i).getOhmsAsString();
                String elapsedTime = measures.get(i).getElapsedAsString();
                String voltageValue = measures.get(i).getVoltsAsString();
                String currentValue = measures.get(i).getAmpsAsString();

                if (greaterThan || lesserThan) {
                    resistanceValue = ">10T\u03a9";
                    currentValue = "0nA";
                }

                ArrayList<String> listLines = new ArrayList<>();
                listLines.add(elapsedTime);
                listLines.add(voltageValue);
                listLines.add(resistanceValue);
                listLines.add(currentValue);
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), listLines);
            }
        } else {

            for (int i = 0; i < measures.size(); i++) {

                double resistance = measures.get(i).getOhms();
                double current = measures.get(i).getAmps();
                boolean greaterThan = resistance >= 1E13;
                boolean lesserThan = current < 9.999999960041972E-13;

                String resistanceValue = measures.get(i).getOhmsAsString();
                String elapsedTime = measures.get(i).getElapsedAsString();
                String voltageValue = measures.get(i).getVoltsAsString();
                String currentValue = measures.get(i).getAmpsAsString();

                if (greaterThan || lesserThan) {
                    resistanceValue = ">10T\u03a9";
                    currentValue = "0nA";
                }

                ArrayList<String> listLines = new ArrayList<>();
                listLines.add(elapsedTime);
                listLines.add(voltageValue);
                listLines.add(resistanceValue);
                listLines.add(currentValue);
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), listLines);
            }
        }

        // A page number is drawn only from page 2 on; the generated-version stamp is drawn on
        // every page.
        if (pageNumber > 1)
            drawPageNumber(pageNumber);
        drawGeneratedVersion();

        report.finishPage(page);
    }

    /**
     * Fixed at 1, matching the single page generatePage produces per call.
     */
    @Override
    public int getPageCount() { return 1; }
}
