/*
 * Builds a multi-page PDF ground tester report with Android's PdfDocument and hands the saved file
 * to sendFile. generate creates the document, lets generatePage fill it, writes it to the
 * temporary folder and reports progress through the optional Handler. generatePage draws one
 * summary page (title, company and test site, date, equipment, operator, optional map, comments)
 * and then one page per object with its GPS data, a measurement table and an optional picture. All
 * drawing goes through inherited ReportProvider state on the shared canvas, and each draw call is
 * preceded by top, left, right and bottom calls, so those four values must be set again before
 * every element.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.modbus.MUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.Objects;
import com.soldarix.modbus.TM25R.TestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ReportPDF extends ReportProvider {

    /**
     * Value returned by getPageCount; it stays at 1, the summary page only, until getPageList is
     * called.
     */
    private int mPageCount = 1;

    /**
     * The handler may be null, and every progress message below checks for that before sending.
     */
    public ReportPDF(FragmentActivity activity, Handler handler) {
        super(activity);
        this.handler = handler;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public void generate(Database db, TestData data, ArrayList<Objects> list) {

        // Messages use what 0 for progress text, 1 after a successful save and 2 after a write
        // failure; arg1 is always 1 and arg2 always -1.
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        PdfDocument document = new PdfDocument();

        generatePage(document, db, data, list);

        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

        // The PDF is named after the test folder and placed in the temporary folder, and an older
        // file with that name is deleted before writing.
        String fileName = getFileName(db.getTemporaryFolder(), data.getFolder().getName());
        File mPagePath = new File(fileName);
        if (mPagePath.exists())
            mPagePath.delete();

        try {
            // Try-with-resources closes the stream before document.close; on IOException the
            // document is still closed, the failure message is sent and sendFile is skipped.
            try (FileOutputStream out = new FileOutputStream(mPagePath)) {
                document.writeTo(out);
            }
            document.close();
            if (handler != null)
                handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            sendFile(mPagePath);
        } catch (IOException e) {
            Log.e("ReportPDF", "error " + e.toString());
            document.close();
            if (handler != null)
                handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public void generatePage(PdfDocument document, Database db, TestData data, ArrayList<Objects> list) {

        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        int key;
        PdfDocument.Page page;
        PdfDocument.PageInfo pageInfo;

        // Page numbers continue after any pages already in the document: an empty document starts
        // at 1, and key++ after each page gives 1, 2 and 3 for a summary page plus two objects.
        key = document.getPages().size() + 1;

        // English locales get Letter pages and all others get A4; every page made in this call
        // uses this same PageInfo.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), key).create();
        else
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), key).create();

        ////////////////////////////////////////////////////////////////////////////////////////////////

        CURSOR_X = CURSOR_Y = 0;
        // Subtracting 28 leaves a 14-unit margin on each side once moveCursor(14, 14) shifts the
        // origin, e.g. a 600-wide page gives a 572-wide area from x 14 to 586.
        PAPER_WIDTH = pageInfo.getPageWidth() - 28;
        PAPER_HEIGHT = pageInfo.getPageHeight() - 28;

        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
        moveCursor(14.0F, 14.0F);

        // These bounds cover the whole usable area for drawSquare; they are set back to a 20-high
        // band before each text line below.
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
        drawLineCompanyTestSite(db, data);

        // The date line shows when the report was made, not when the test ran, in a fixed
        // yyyy-MM-dd HH:mm form that does not follow the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        labels.add(activity.getString(R.string.date).toUpperCase());
        labels.add(activity.getString(R.string.equipment).toUpperCase());

        values.add(sdf.format(new Date()));
        values.add(data.getModel() + " - " + data.getSerial());

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);

        drawLineItem(labels, values, 0);

        labels.clear();
        labels.add(activity.getString(R.string.operator).toUpperCase());

        values.clear();
        values.add(data.getOperatorName() + " / " + data.getOperatorExtension() + " / " + data.getOperatorEmail());

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);

        drawLineItem(labels, values, 0);

        // Insere o mapa, se existir:

        File map = db.getMapSnapshotFile(data.getFolder());
        // The map block gets 300 units of height and is drawn only when the snapshot file exists.
        if (map != null && map.exists()) {
            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(300);

            drawLineItem(activity.getString(R.string.map).toUpperCase(), map);
        }


        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(20);

        drawMultilineText(activity.getString(R.string.comments).toUpperCase(), db.getComments(data.getFile()), false);

        drawGeneratedVersion();
        // key++ gives the current number to the summary page and advances it for the first object
        // page.
        drawPageNumber(key++);

        document.finishPage(page);

        ////////////////////////////////////////////////////////////////////////////////////////////////
        /////// A partir daqui, se inicia o preenchimento das medidas de todos os objetos //////////////
        ////////////////////////////////////////////////////////////////////////////////////////////////

        for (int i = 0; i < list.size(); i++) {

            page = document.startPage(pageInfo);
            canvas = page.getCanvas();

            // Each object page starts from a reset cursor, takes the same 14, 14 margin offset and
            // saves that point for the picture placement below.
            resetCursor();

            moveCursor(14.0F, 14.0F);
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
            drawLineItem(activity.getString(R.string.object_name).toUpperCase(), list.get(i).getObjectName(), 0);

            // Preenche as coordenadas GPS:

            String[] gps_values = db.getGpsData(data.getFile(), list.get(i).getObjectName());

            // getGpsData must return at least four entries; index 1 is shown as latitude, 0 as
            // longitude, 2 as altitude and 3 as accuracy, so the display order differs from the
            // array order.
            labels.clear();
            labels.add(activity.getString(R.string.latitude).toUpperCase());
            labels.add(activity.getString(R.string.longitude).toUpperCase());
            labels.add(activity.getString(R.string.altitude).toUpperCase());
            labels.add(activity.getString(R.string.accuracy).toUpperCase());

            values.clear();
            values.add(gps_values[1]);
            values.add(gps_values[0]);
            values.add(gps_values[2]);
            values.add(gps_values[3]);

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(20);

            drawLineItem(labels, values, 0);

            ////////////////////////////////////////////////////////////////////////////////////////////

            moveCursor(0.0F, 20.0F);

            // Widths for the number, date, two resistance, C and L columns add up to 275; the
            // header and every data row use the same array so their cells line up.
            int[] columns = new int[]{35, 60, 45, 45, 45, 45};

            values.clear();
            values.add("#");
            values.add(activity.getString(R.string.date).toUpperCase());
            // The two resistance headers follow the test type: Z and R for impedance tests, R and
            // Rc otherwise, the same pairs Table.isImpedance sets on screen.
            values.add(data.isImpedance() ? "Z" : "R");
            values.add(data.isImpedance() ? "R" : "Rc");

            values.add("C");
            values.add("L");

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(10);

            drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), columns, values);

            // One 10-high row per measurement, with values in the same order as the header.
            for (Measurement measurement : list.get(i).getMeasurements()) {
                values.clear();
                values.add(measurement.getTestNumber());
                values.add(measurement.getDate());
                values.add(measurement.getResistance());
                values.add(measurement.getResistanceCompensated());
                values.add(measurement.getCapacitance());
                values.add(measurement.getInductance());

                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(10);

                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), columns, values);
            }

            File picture = db.getPictureFile(data.getFolder(), list.get(i).getObjectName());
            if (picture != null && picture.exists()) {
                // Going back to the saved top point and moving down PAPER_HEIGHT - 300 puts the
                // 300-high picture block at the bottom of the frame however long the table is; the
                // later restoreCursor puts the cursor back afterwards.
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

            ////////////////////////////////////////////////////////////////////////////////////////////

            drawGeneratedVersion();
            drawPageNumber(key++);

            document.finishPage(page);
        }
    }

    private String getFileName(File folder, String tag) {
        // Special characters are stripped from the tag before it becomes part of the file name.
        tag = MUtils.removeSpecialChars(tag);
        File file = new File(folder, tag + ".pdf");
        return file.toString();
    }

    /**
     * Sets the count to one summary page plus one page per object, which is what generatePage
     * produces; 3 objects give 4.
     */
    public void getPageList(ArrayList<Objects> list) {
        mPageCount = list.size() + 1;
    }

    @Override
    public int getPageCount() {
        return mPageCount;
    }
}
