/*
 * Builds a multi-page PDF report for one saved file and passes it to sendFile. generate draws a
 * summary page, then one page per object listed in the database, writes the document into the
 * temporary folder, and posts progress text to the handler before each phase. The inherited
 * drawing calls share a cursor and a box set through top, left, right and bottom, so the box is
 * set again before each draw. The report has one page more than there are objects.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.modbus.MUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ReportPDF extends ReportProvider {

    public ReportPDF(FragmentActivity activity, Handler _handler) {
        super(activity);
        // The inherited handler is set here because generate posts every progress message through
        // it.
        handler = _handler;
    }

    public void generate(final Database database, final String fileName) {
        // Each progress message uses what 0, arg1 1 and arg2 -1, with the text as its object.
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();
        PdfDocument.PageInfo docInfo;
        PdfDocument document = new PdfDocument();
        // Only the language is compared, so any English locale gets Letter and every other
        // language gets A4.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            docInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), 1).create();
        } else {
            docInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), 1).create();
        }
        // The cursor starts at the page origin before the margin move below.
        CURSOR_Y = 0;
        CURSOR_X = 0;
        // A 14-unit margin is removed from each side, so a 600-wide page leaves 572 for drawing.
        PAPER_WIDTH = docInfo.getPageWidth() - 14 * 2 ; // page size minus margins (14 * 2)
        PAPER_HEIGHT = docInfo.getPageHeight() - 14 * 2; 
        //Init Document
        PdfDocument.Page page = document.startPage(docInfo);
        canvas = page.getCanvas();
        // Puts the cursor inside the top-left margin, so the frame and everything after it start
        // at 14,14.
        moveCursor(14, 14);
        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(PAPER_HEIGHT);
        drawSquare();
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();
        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);

        drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

        drawLineCompanyTestSite(database, fileName);

        // US locale keeps the digits and pattern the same whatever the device language. The date
        // shown is the time of report creation, not the test date.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        titles.add(activity.getString(R.string.date).toUpperCase());
        titles.add(activity.getString(R.string.equipment).toUpperCase());
        values.add(s.format(new Date()));
        values.add(database.getEquipmentModel());
        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawLineItem(titles, values, 0);
        titles.clear();
        titles.add(activity.getString(R.string.operator).toUpperCase());
        values.clear();
        String[] operator = database.getOperatorFromFile(fileName);
        // The operator array needs at least three entries, joined with " / ".
        values.add(operator[0] + " / " + operator[1] + " / " + operator[2]);
        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawLineItem(titles, values, 0);
        File mapImage = database.getSnapshotFile(fileName);
        // The map box, 300 high, is drawn only when a snapshot file exists; otherwise the comments
        // follow the operator line directly.
        if (mapImage != null && mapImage.exists()) {
            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(300);
            drawLineItem(activity.getString(R.string.map).toUpperCase(), mapImage);
        }
        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawMultilineText(activity.getString(R.string.comments).toUpperCase(), database.getComments(fileName), false);

        drawGeneratedBy();

        String[] objects = database.getObjectsFromFile(fileName);
        // Draw page number
        drawPageNumber(1, objects.length + 1, 0);
        document.finishPage(page);
        // Page counter: 1 is the summary, and it is increased before each object page, so the
        // first object is page 2.
        int i = 1;
        for (String objectName : objects) {
            i++;
            PdfDocument.Page pageObject = document.startPage(docInfo);
            canvas = pageObject.getCanvas();
            resetCursor();
            moveCursor(14, 14);
            // Saves the position just inside the margins, so the picture step can jump back to it.
            saveCursor();
            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(PAPER_HEIGHT);
            drawSquare();

            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(20);
            drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(20);
            drawLineItem(activity.getString(R.string.object_name).toUpperCase(), objectName.toUpperCase(), 0);
            String[] coordinatesTestObject = database.getGpsDataFromFile(objectName, fileName);
            titles.clear();
            titles.add(activity.getString(R.string.latitude).toUpperCase());
            titles.add(activity.getString(R.string.longitude).toUpperCase());
            titles.add(activity.getString(R.string.altitude).toUpperCase());
            titles.add(activity.getString(R.string.accuracy).toUpperCase());
            values.clear();
            // The GPS array needs at least four entries: index 1 goes under latitude, index 0
            // under longitude, then altitude and accuracy.
            values.add(coordinatesTestObject[1]);
            values.add(coordinatesTestObject[0]);
            values.add(coordinatesTestObject[2]);
            values.add(coordinatesTestObject[3]);
            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(20);
            drawLineItem(titles, values, 0);

            moveCursor(0, 20);

            // Six widths, one per column, matching the six headers below and the six values from
            // getAll; together they take 315 units.
            final int[] sizeCols = new int[]{25, 50, 115, 40, 40, 45};
            values.clear();
            values.add("#");
            values.add(activity.getString(R.string.date).toUpperCase());
            values.add(activity.getString(R.string.type).toUpperCase());
            values.add(activity.getString(R.string.distance).toUpperCase());
            values.add(activity.getString(R.string.frequency).toUpperCase());
            values.add(activity.getString(R.string.result).toUpperCase());
            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(10);
            drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), sizeCols, values);

            // DrawTestResults

            for (MeasureAndroid measure : database.getEM4058TestResultsFromFile(fileName, objectName)) {
                values.clear();
                // getAll keeps the header order: number, date, type, distance, frequency, result.
                values.addAll(Arrays.asList(measure.getAll()));
                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(10);
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), sizeCols, values);
            }

            // Add Picture
            File picture = database.getPictureFileFromFile(fileName, objectName);
            if (picture != null && picture.exists()) {
                // Going back to the saved top-left and saving it again lets the move below place a
                // 300-high picture box at the foot of the page. The later restore returns the
                // cursor there.
                restoreCursor();
                saveCursor();
                moveCursor(0, PAPER_HEIGHT - 300);
                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(300);
                drawLineItem(activity.getString(R.string.picture).toUpperCase(), picture);
                restoreCursor();
            }

            // Finish Document
            drawPageNumber(i, objects.length + 1, 0);
            document.finishPage(pageObject);
        }

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();
        // The file name goes through MUtils.removeSpecialChars and gets a .pdf suffix inside the
        // temporary folder.
        String fName = getFileName(database.getTemporaryFolder(), fileName);
        File file = new File(fName);
        // Any earlier report with the same name is removed before writing.
        if (file.exists()) {
            file.delete();
        }
        try {

            // The stream is closed before the document. On IOException the document is still
            // closed and "finished" is posted, but sendFile is not called.
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            document.close();
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            sendFile(file);
        } catch (IOException e) {
            Log.e("ReportPDF", "error " + e);
            document.close();
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }

    }

    private String getFileName(File folder, String fileName) {
        fileName = MUtils.removeSpecialChars(fileName);
        return new File(folder, fileName + ".pdf").toString();
    }
}
