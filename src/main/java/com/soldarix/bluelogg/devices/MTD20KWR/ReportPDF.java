/*
 * Builds a multi-page PDF report for one saved file and hands it on through the inherited
 * sendFile. generate drives the work: generatePage draws a summary page and then one page per
 * object named in the database, after which the document is written to the database's temporary
 * folder, with progress text posted to an optional Handler at each stage. Drawing uses the cursor,
 * box and canvas state inherited from ReportProvider, so each draw call is preceded by setting the
 * box it should use.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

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

    /**
     * Starts at 1 for the summary page and becomes the object count plus 1 once getPagesList runs.
     */
    private int mPageCount = 1;

    public ReportPDF(FragmentActivity fragment, Handler handler) {
        super(fragment);
        this.handler = handler;
    }

    public void generate(Database database, String fileName) {

        // Progress messages use what 0, arg1 1, arg2 -1 and the text as obj; with a null handler
        // all reporting is skipped.
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        PdfDocument document = new PdfDocument();
        generatePage(document, database, fileName);

        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();


        // Any existing report with the same name is deleted first, so the new file replaces it.
        String filePath = getFileName(database.getTemporaryFolder(), fileName);
        File f = new File(filePath);
        if (f.exists())
            f.delete();

        try {
            // The stream is closed before the finally block runs, and the document is closed
            // whether or not writeTo throws.
            try (FileOutputStream out = new FileOutputStream(f)) {
                document.writeTo(out);
            } finally {
                document.close();
            }

            if (handler != null)
                handler.obtainMessage(0, 1, -1, activity.getString(R.string.finished)).sendToTarget();

            // Reached only after a successful write; on an IOException the error is logged and the
            // handler still gets the finished text, but no file is sent.
            this.sendFile(f);

        } catch (IOException e) {
            Log.e("ReportPDF", "error " + e);

            if (handler != null)
                handler.obtainMessage(0, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }

    public void generatePage(PdfDocument doc, Database database, String fileName) {
        // For a fresh document this is 1; printed page numbers come from this counter, which is
        // incremented after each page.
        int pageNumber = doc.getPages().size() + 1;

        PdfDocument.PageInfo pageInfo;

        // English as the default language selects Letter; any other language selects A4.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), pageNumber).create();
        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), pageNumber).create();
        }

        CURSOR_Y = 0;
        CURSOR_X = 0;
        // Subtracting 28 and then moving the cursor by 14 leaves a 14-unit margin on each side; a
        // page width W gives a drawable width of W - 28.
        PAPER_WIDTH = pageInfo.getPageWidth() - 28;
        PAPER_HEIGHT = pageInfo.getPageHeight() - 28;

        PdfDocument.Page page = doc.startPage(pageInfo);
        canvas = page.getCanvas();
        moveCursor(14.0F, 14.0F);

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(PAPER_HEIGHT);

        drawSquare();

        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);

        drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

        drawLineCompanyTestSite(database, fileName);

        SimpleDateFormat dd = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        ArrayList<String> itemNamesL1 = new ArrayList<>();
        ArrayList<String> itemRowsL1 = new ArrayList<>();

        itemNamesL1.add(activity.getString(R.string.date).toUpperCase());
        itemNamesL1.add(activity.getString(R.string.equipment).toUpperCase());

        // The date row shows when the report is generated, not when the tests were taken.
        itemRowsL1.add(dd.format(new Date()));
        itemRowsL1.add(database.getEquipmentModel());

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawLineItem(itemNamesL1, itemRowsL1, 0);

        itemNamesL1.clear();
        itemNamesL1.add(activity.getString(R.string.operator).toUpperCase());

        itemRowsL1.clear();
        String[] operator = database.getOperatorFromFile(fileName);
        // Assumes the operator array has at least three entries, which are joined as "a / b / c".
        String line = operator[0] + " / " + operator[1] + " / " + operator[2];
        itemRowsL1.add(line);

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawLineItem(itemNamesL1, itemRowsL1, 0);

        // The map snapshot gets a 300-high box and is drawn only when its file exists.
        File mapFile = database.getSnapshotFile(fileName);
        if (mapFile != null && mapFile.exists()) {
            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(300);
            drawLineItem(activity.getString(R.string.map).toUpperCase(), mapFile);
        }

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);
        drawMultilineText(activity.getString(R.string.comments).toUpperCase(), database.getComments(fileName), false);

        drawGeneratedVersion();

        // Runs before the first drawPageNumber, so getPageCount already counts the summary page
        // plus one page per object.
        String objectsList[] = getPagesList(database, fileName);

        // Post-increment: page 1 is drawn and the counter moves to 2 for the first object page.
        drawPageNumber(pageNumber++);

        doc.finishPage(page);

        for (int i = 0; i < objectsList.length; i++) {

            page = doc.startPage(pageInfo);

            canvas = page.getCanvas();

            resetCursor();

            moveCursor(14.0F, 14.0F);
            // The saved top-left point is what the picture placement below returns to.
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
            drawLineItem(activity.getString(R.string.object_name).toUpperCase(),
                    objectsList[i].toUpperCase(), 0);

            // The array is read as longitude, latitude, altitude, accuracy, so entries 1 and 0 are
            // swapped to print latitude first; at least four entries are required.
            String[] gps = database.getGpsDataFromFile(objectsList[i], fileName);
            itemNamesL1.clear();
            itemNamesL1.add(activity.getString(R.string.latitude).toUpperCase());
            itemNamesL1.add(activity.getString(R.string.longitude).toUpperCase());
            itemNamesL1.add(activity.getString(R.string.altitude).toUpperCase());
            itemNamesL1.add(activity.getString(R.string.accuracy).toUpperCase());

            itemRowsL1.clear();
            itemRowsL1.add(gps[1]); // lat
            itemRowsL1.add(gps[0]); // lon
            itemRowsL1.add(gps[2]); // alt
            itemRowsL1.add(gps[3]); // acu

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(20);
            drawLineItem(itemNamesL1, itemRowsL1, 0);

            moveCursor(0.0F, 20.0F);

            // One weight per column, in the same order as the headers below and as
            // MeasureAndroid.getAll.
            int[] weights = {50, 80, 40, 45, 52};

            ArrayList<String> columns = new ArrayList<>();
            columns.add(activity.getString(R.string.date).toUpperCase());
            columns.add(activity.getString(R.string.type).toUpperCase());
            columns.add(activity.getString(R.string.distance).toUpperCase());
            columns.add(activity.getString(R.string.resistance).toUpperCase());
            columns.add(activity.getString(R.string.resistivity).toUpperCase());

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(10);
            drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), weights, columns);

            // One row per stored measurement for this object; an empty result list leaves only the
            // header row.
            for (MeasureAndroid measure : database.getTestResultsFromFile(fileName, objectsList[i])) {
                columns.clear();
                columns.addAll(Arrays.asList(measure.getAll()));

                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(10);
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), weights, columns);
            }

            File picture = database.getPictureFileFromFile(fileName, objectsList[i]);
            if (picture != null && picture.exists()) {
                // Picture is drawn at the bottom of the page
                restoreCursor();
                saveCursor();
                moveCursor(0.0F, PAPER_HEIGHT - 300);

                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(300);
                drawLineItem(activity.getString(R.string.picture).toUpperCase(), picture);

                restoreCursor();
            }

            drawGeneratedVersion();
            drawPageNumber(pageNumber++);

            doc.finishPage(page);
        }

    }

    private String getFileName(File parent, String fileName) {
        // removeSpecialChars is applied before .pdf is appended, so a name without such
        // characters, such as site, becomes site.pdf in the given folder.
        fileName = MUtils.removeSpecialChars(fileName);
        return new File(parent, fileName + ".pdf").toString();
    }

    public String[] getPagesList(Database database, String fileName) {
        String[] objects = database.getObjectsFromFile(fileName);

        // For example, three objects give a count of 4.
        mPageCount = objects.length + 1; // +1 je Prvni Stranka

        return objects;
    }

    @Override
    public int getPageCount() {
        return mPageCount;
    }
}
