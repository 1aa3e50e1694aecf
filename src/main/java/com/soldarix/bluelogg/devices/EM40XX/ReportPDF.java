/*
 * Builds a ground tester PDF report for one saved test folder and hands the written file to
 * sendFile. generate creates an in-memory PdfDocument and lets generatePage draw a general
 * information page, then one page per object listed for the folder. It then writes the document
 * into the database's temporary folder. Progress text is posted through the optional handler at
 * each stage. Drawing goes through inherited state (canvas, cursor, PAPER_WIDTH/HEIGHT and the
 * top/left/right/bottom box), so the box is set again before every draw call. getPagesList stores
 * the page count that getPageCount later reports.
 */
package com.soldarix.bluelogg.devices.EM40XX;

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
     * Counts the general information page only until getPagesList sets it to the number of objects
     * plus one.
     */
    private int mPageCount = 1;

    /**
     * The handler may be null; every progress message below checks it before posting.
     */
    public ReportPDF(FragmentActivity activity, Handler handler) {
        super(activity);
        this.handler = handler;
    }

    /**
     * Runs synchronously and posts progress as messages with what 0, arg1 1, arg2 -1 and a
     * localized string. On IOException the error is logged, the document is closed and "finished"
     * is still posted, but sendFile is not called.
     */
    public void generate(Database database, String foldername) {

        if (this.handler != null) {
            this.handler.obtainMessage(0, 1,
                    -1, this.activity.getString(R.string.report_creating_file))
                    .sendToTarget();
        }

        // The whole report is drawn in memory before anything touches the disk.
        PdfDocument document = new PdfDocument();
        this.generatePage(document, database, foldername);

        if (this.handler != null) {
            this.handler
                    .obtainMessage(0, 1, -1,
                            this.activity.getString(R.string.saving_file))
                    .sendToTarget();
        }

        // The target name comes from the folder name with special characters removed, so the same
        // folder always maps to the same PDF and an older copy is deleted first.
        File file = new File(this.getFileName(database.getTemporaryFolder(),
                foldername));
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // The inner finally closes the stream even if writeTo throws; the outer catch then
            // closes the document.
            try {
                document.writeTo(outputStream);
            } finally {
                outputStream.close();
            }
            document.close();
            if (this.handler != null) {
                this.handler
                        .obtainMessage(
                                0,
                                1,
                                -1,
                                this.activity
                                        .getString(R.string.finished))
                        .sendToTarget();
            }

            // Reached only after the PDF has been written and the stream closed.
            this.sendFile(file);
        } catch (IOException e) {
            Log.e("ReportPDF", "error " + e.toString());
            document.close();

            if (this.handler != null) {
                this.handler
                        .obtainMessage(
                                0,
                                1,
                                -1,
                                this.activity
                                        .getString(R.string.finished))
                        .sendToTarget();
            }
        }
    }

    /**
     * Can be called on a document that already has pages, because the first page number is taken
     * from the pages already in it. Page size follows the default locale's language, and the same
     * pageInfo is reused for every object page.
     */
    public void generatePage(PdfDocument document, Database database,
                             String foldername) {

        // For an empty document this gives 1, so the object pages are numbered 2, 3 and onward.
        int paginaCorrente = document.getPages().size() + 1;

        PdfDocument.PageInfo pageInfo = null;

        // Only the language is compared, so any English locale gets Letter and every other
        // language gets A4.
        if (Locale.getDefault().getLanguage()
                .equals(Locale.ENGLISH.getLanguage())) {

            pageInfo = new PdfDocument.PageInfo.Builder(
                    Paper.Letter.getWidth(), Paper.Letter.getHeight(),
                    paginaCorrente).create();

        } else {

            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(),
                    Paper.A4.getHeight(), paginaCorrente).create();

        }

        this.CURSOR_Y = 0;
        this.CURSOR_X = 0;
        // 28 leaves a 14-unit margin on both sides, matching the moveCursor(14, 14) offset applied
        // before the border is drawn.
        this.PAPER_WIDTH = pageInfo.getPageWidth() - 28;
        this.PAPER_HEIGHT = pageInfo.getPageHeight() - 28;

        final PdfDocument.Page page = document.startPage(pageInfo);

        // The draw helpers paint on this.canvas, so it must point at the current page before any
        // of them run.
        this.canvas = page.getCanvas();



        /** FIRST PAGE - GENERAL INFORMATIONS */


        this.moveCursor(14, 14);

        // Full-size box for the page border; every helper below uses whatever box was set just
        // before it.
        this.top(0);
        this.left(0);
        this.right(PAPER_WIDTH);
        this.bottom(PAPER_HEIGHT);
        this.drawSquare();

        if (this.handler != null) {
            this.handler.obtainMessage(0, 1, -1,
                    this.activity.getString(R.string.report_general_info))
                    .sendToTarget();
        }

        this.top(0);
        this.left(0);
        this.right(PAPER_WIDTH);
        this.bottom(20);
        this.drawTitle(this.activity.getString(R.string.ground_tester_report).toUpperCase());

        this.drawLineCompanyTestSite(database, foldername);

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Both lists are reused for every row of the report and cleared before each new row.
        ArrayList<String> title = new ArrayList();
        ArrayList<String> records = new ArrayList();

        title.add(this.activity.getString(R.string.date).toUpperCase());
        title.add(this.activity.getString(R.string.equipment).toUpperCase());

        records.add(dateFormatter.format(new Date()));
        records.add(database.getEquipmentModel());

        this.left(0);
        this.top(0);
        this.right(PAPER_WIDTH);
        this.bottom(20);
        this.drawLineItem(title, records, 0);

        {
            title.clear();
            title.add(this.activity.getString(R.string.operator).toUpperCase());

            records.clear();

            // The operator data must hold at least three entries; they are joined as "a / b / c".
            String[] op = database.getOperatorFromFile(foldername);
            String operator = op[0] + " / " + op[1] + " / " + op[2];

            records.add(operator);

            this.left(0);
            this.top(0);
            this.right(PAPER_WIDTH);
            this.bottom(20);
            this.drawLineItem(title, records, 0);
        }

        // The map is drawn in a 300-high box only when the snapshot file exists.
        final File fv = database.getSnapshotFile(foldername);
        if (fv != null && fv.exists()) {
            this.left(0);
            this.top(0);
            this.right(PAPER_WIDTH);
            this.bottom(300);
            this.drawLineItem(this.activity.getString(R.string.map).toUpperCase(), fv);
        }

        this.left(0);
        this.top(0);
        this.right(PAPER_WIDTH);
        this.bottom(20);

        this.drawMultilineText(
                this.activity.getString(R.string.comments).toUpperCase(),
                database.getComments(foldername),
                false
        );

        this.drawGeneratedVersion();

        /** OBJECTS, ONE PAGE EACH */

        final String[] rotas = this.getPagesList(database, foldername);

        this.drawPageNumber(paginaCorrente);

        // Now the number of the first object page; the loop adds its index to it.
        paginaCorrente += 1;

        document.finishPage(page);

        /** NEXT PAGES - ITEM INFORMATIONS FOR EACH OBJECT */

        for (int i = 0; i < rotas.length; i += 1) {

            final PdfDocument.Page page2 = document.startPage(pageInfo);

            this.canvas = page2.getCanvas();

            // Resets the cursor, applies the margin again and saves that point so the picture
            // block can return to it.
            this.resetCursor();
            this.moveCursor(14, 14);
            this.saveCursor();

            this.top(0);
            this.left(0);
            this.right(PAPER_WIDTH);
            this.bottom(PAPER_HEIGHT);
            this.drawSquare();


            /** TITLE + OBJECT NAME */
            this.top(0);
            this.left(0);
            this.right(PAPER_WIDTH);
            this.bottom(20);
            this.drawTitle(this.activity.getString(R.string.ground_tester_report).toUpperCase());

            this.top(0);
            this.left(0);
            this.right(PAPER_WIDTH);
            this.bottom(20);

            this.drawLineItem(this.activity.getString(R.string.object_name).toUpperCase(),
                              rotas[i].toUpperCase(), 0);

            {

                // The GPS data must hold at least four entries; index 1 fills the first column and
                // index 0 the second.
                final String[] gps = database.getGpsDataFromFile(rotas[i], foldername);

                title.clear();
                title.add(this.activity.getString(R.string.latitude).toUpperCase());
                title.add(this.activity.getString(R.string.longitude).toUpperCase());
                title.add(this.activity.getString(R.string.altitude).toUpperCase());
                title.add(this.activity.getString(R.string.accuracy).toUpperCase());

                records.clear();
                records.add(gps[1]);
                records.add(gps[0]);
                records.add(gps[2]);
                records.add(gps[3]);

                this.left(0);
                this.top(0);
                this.right(PAPER_WIDTH);
                this.bottom(20);
                this.drawLineItem(title, records, 0);

            }

            this.moveCursor(0, 20);

            // Eleven widths, one for each header added below, in the same order; they sum to 490
            // units. Each measure's getAll must return its values in this column order.
            int[] w = new int[] {25, 50, 115, 40, 40, 45, 35, 35, 35, 35, 35};

            records.clear();
            records.add("#");
            records.add(this.activity.getString(R.string.date).toUpperCase());
            records.add(this.activity.getString(R.string.type).toUpperCase());
            records.add(this.activity.getString(R.string.distance).toUpperCase());
            records.add(this.activity.getString(R.string.frequency).toUpperCase());
            records.add(this.activity.getString(R.string.result).toUpperCase());
            records.add("270 Hz");
            records.add("570 Hz");
            records.add("870 Hz");
            records.add("1170 Hz");
            records.add("1470 Hz");


            this.left(0);
            this.top(0);
            this.right(PAPER_WIDTH);
            this.bottom(10);

            this.drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), w, records);

            // One 10-high row is drawn per stored measure of this object, directly below the
            // header row.
            final ArrayList<MeasureAndroid> rs = database.getEM4058TestResultsFromFile(foldername, rotas[i]);

            for (int j = 0; j < rs.size(); j += 1) {

                final MeasureAndroid measure = rs.get(j);
                records.clear();
                records.addAll(Arrays.asList(measure.getAll()));

                this.left(0);
                this.top(0);
                this.right(PAPER_WIDTH);
                this.bottom(10);
                this.drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), w, records);
            }

            final File picture = database.getPictureFileFromFile(foldername, rotas[i]);

            if (picture != null && picture.exists()) {

                // Restores and immediately saves again, so the cursor sits at the margin point
                // while that point stays saved for the restore below.
                this.restoreCursor();
                this.saveCursor();

                // Moving down PAPER_HEIGHT - 300 from the margin point makes a 300-high box end
                // exactly at the border's bottom edge.
                this.moveCursor(0, PAPER_HEIGHT - 300);

                this.left(0);
                this.top(0);
                this.right(PAPER_WIDTH);
                this.bottom(300);

                this.drawLineItem(this.activity.getString(R.string.picture).toUpperCase(), picture);

                this.restoreCursor();
            }

            this.drawGeneratedVersion();

            // With two objects and a first page of 1, this numbers the object pages 2 and 3.
            this.drawPageNumber(paginaCorrente + i);

            document.finishPage(page2);
        }

    }

    private String getFileName(File folder, String foldername) {
        foldername = MUtils.removeSpecialChars(foldername);
        return new File(folder, foldername + ".pdf").toString();
    }

    /**
     * The page count is the object count plus one for the general information page.
     */
    public String[] getPagesList(Database database, String foldername) {
        final String[] rotas = database.getObjectsFromFile(foldername);
        this.mPageCount = rotas.length + 1;
		return rotas;
	}

	/**
	 * Returns 1 until getPagesList has run.
	 */
	@Override
	public int getPageCount() {
		return this.mPageCount;
	}
}
