/*
 * Renders one RecordData as a paginated PDF report and writes it to a file. generate creates the
 * document, calls generatePage, writes and closes the document, and reports progress through the
 * optional handler. generatePage first asks getPagesList to split the record's tests into pages by
 * estimated height. It then draws each page: frame, title, device and record rows, GPS and
 * pictures on the first page only, then a centred table per test. The heights getPagesList adds up
 * must match what generatePage draws, or tests overflow a page or leave gaps.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.MPKXX5R.TestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ReportPDF extends ReportProvider {

    /**
     * These vertical sizes are shared by the drawing in generatePage and the height estimate in
     * getPagesList, so changing one changes pagination.
     */
    private final int LINE_HEIGHT = 20;
    private final int TEST_INFO_HEIGHT = 15;
    private final int TABLE_ROW_HEIGHT = 10;
    private final int PIC_HEIGHT = 200;

    /**
     * Set by getPagesList and returned by getPageCount; it stays 1 until a page list has been
     * built.
     */
    private int mPageCount = 1;

    public ReportPDF(FragmentActivity ma, File f, File m, Handler handler) {
        super(ma, f, m, handler);
    }

    /**
     * Handler messages use what 0 for progress text, 1 after the file was written and 2 when
     * writing failed; arg1 is 1 in every case.
     */
    public void generate(RecordData recordData, File f,  File m) {
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();
        PdfDocument fileObject = new PdfDocument();

        generatePage(fileObject, recordData, f, m);

        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();
        // Model and serial are trimmed and joined with the record id. For example, model "ABC",
        // serial "42" and id 7 give ABC_42_ID7_report.pdf in the inherited dir. An existing file
        // of that name is overwritten.
        String fileName = recordData.getDeviceModel().trim() + "_" + recordData.getDeviceSerial().trim() + "_ID" + recordData.getRecordId() + "_report.pdf";

        File data = new File(dir + "/" + fileName);
        try {
            // The stream is closed in finally, so a failed writeTo still releases it; the document
            // itself is closed on both the success path and the IOException path.
            FileOutputStream fos = new FileOutputStream(data);
            try {
                fileObject.writeTo(fos);
            } finally {
                fos.close();
            }
            fileObject.close();
            if (handler != null)
                handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            // Reached only after the write and close succeeded.
            sendFile(data);
        } catch (IOException e) {
            fileObject.close();
            if (handler != null)
                handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }

    public void generatePage(PdfDocument pdfDocument, RecordData recordData, File f, File m) {
        // PdfDocument
        int pageNumber = pdfDocument.getPages().size() + 1;
        PdfDocument.PageInfo pageInfo = Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())  // Idioma inglês usa papel Carta (US Letter)
                ? new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), pageNumber).create()  // Carta (US Letter)
                : new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), pageNumber).create(); // A4
        // The padding is taken off the page size once, and the frame is later shifted by half of
        // it, leaving a 14-unit margin on each side.
        double PADDING = 28;
        CURSOR_Y = 0;
        CURSOR_X = 0;
        PAPER_WIDTH = pageInfo.getPageWidth() - (int) PADDING;
        PAPER_HEIGHT = pageInfo.getPageHeight() - (int) PADDING;
        // Processar todas as informações antes
        ArrayList<ArrayList<TestData>> pages = getPagesList(recordData, f, m);  // Monta o relatório
        if (handler != null)
            handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();
        for (int page = 0; page < pages.size(); page++) {
            // Canvas
            PdfDocument.Page newPage = pdfDocument.startPage(pageInfo);
            canvas = newPage.getCanvas();
            // Moldura
            resetCursor();
            moveCursor((float) PADDING / 2, (float) PADDING / 2);
            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(PAPER_HEIGHT);
            drawSquare();
            // Titulo do relatório
            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(LINE_HEIGHT);
            drawTitle(activity.getString(R.string.test_report).toUpperCase());
            // Array list para montar linhas
            ArrayList<String> label;
            ArrayList<String> value;
            // Dados do aparelho
            label = new ArrayList<>();
            value = new ArrayList<>();
            label.add(activity.getString(R.string.md_model));
            label.add(activity.getString(R.string.md_serial));
            label.add("FIRMWARE");
            value.add(recordData.getDeviceModel());
            value.add(recordData.getDeviceSerial());
            // Firmware is shown as prefix.hardware.firmware; for example, prefix 2, hardware 1 and
            // firmware 5 give "2.1.5".
            value.add(recordData.getDeviceVersionPreffix() + "." + recordData.getDeviceHardware() + "." + recordData.getDeviceFirmware());
            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(LINE_HEIGHT);
            drawLineItem(label, value);
            // Dados do registro
            label = new ArrayList<>();
            value = new ArrayList<>();
            label.add(activity.getString(R.string.record_name));
            value.add(recordData.getRecordName());
            top(0);
            left(0);
            right(PAPER_WIDTH);
            bottom(LINE_HEIGHT);
            drawLineItem(label, value, 0);
            // GPS
            if(page == 0) {
                // A positive accuracy is taken as a fix being present; otherwise the row is left
                // out, matching the LINE_HEIGHT that getPagesList adds only in that case.
                if (recordData.getGpsAccuracy() > 0) {
                    label = new ArrayList<>();
                    value = new ArrayList<>();
                    label.add(activity.getString(R.string.md_latitude));
                    label.add(activity.getString(R.string.md_longitude));
                    label.add(activity.getString(R.string.md_altitude));
                    label.add(activity.getString(R.string.md_gps_accuracy));
                    value.add(recordData.getGpsLatitudeAsString());
                    value.add(recordData.getGpsLongitudeAsString());
                    value.add(recordData.getGpsAltitudeAsString());
                    value.add(recordData.getGpsAccuracyAsString());
                    left(0);
                    top(0);
                    right(PAPER_WIDTH);
                    bottom(LINE_HEIGHT);
                    drawLineItem(label, value);
                }
                // Fotos
                ArrayList<File> files;
                label = new ArrayList<>();
                files = new ArrayList<>();
                label.add(activity.getString(R.string.picture));
                label.add(activity.getString(R.string.map));
                files.add(f);
                files.add(m);
                left(0);
                top(0);
                right(PAPER_WIDTH);
                bottom(PIC_HEIGHT);
                // With both files present, they are drawn side by side; with one, only that one is
                // drawn with its own label. With none, nothing is drawn, and getPagesList reserved
                // no PIC_HEIGHT.
                if (f.exists() && m.exists())
                    drawLineImage(label, files);
                else if (f.exists())
                    drawLineItem(label.get(0), f);
                else if (m.exists())
                    drawLineItem(label.get(1), m);
            }
            // Tabelas
            saveCursor();
            // Tables are centred: a 32 % margin on each side leaves 36 % of the width. For
            // example, PAPER_WIDTH 500 gives a margin of 160 and a table 180 wide.
            int tableMarginX = (int) ((double) PAPER_WIDTH * 0.32);
            moveCursor(tableMarginX, 0);
            left(0);
            top(0);
            right(PAPER_WIDTH - (tableMarginX * 2));
            bottom(LINE_HEIGHT);
            // Desenha as tabelas
            String[] modeList = activity.getResources().getStringArray(R.array.mpkxx5r_mode_auto_manual);    // Automatico, Manual
            // Each test draws a blank line, a TEST_INFO_HEIGHT info row, a header row and one
            // TABLE_ROW_HEIGHT row per measurement, the same sum getPagesList charges per test.
            for (TestData data : pages.get(page)) {
                drawBlankLine(LINE_HEIGHT);
                bottom(TEST_INFO_HEIGHT);
                label = new ArrayList<>();
                value = new ArrayList<>();
                label.add(activity.getString(R.string.test_number)); // TESTE Nº
                label.add(activity.getString(R.string.date)); // DATE
                label.add(activity.getString(R.string.time)); // TIME
                label.add(activity.getString(R.string.md_mode)); // MODE
                label.add(activity.getString(R.string.md_timer)); // TIMER
                value.add(data.getTestNumber() + "");
                // The date string must hold at least one space: token 0 is the date and token 1
                // the time.
                String[] dateTime = data.getDateAsString().split(" ");
                value.add(dateTime[0]);
                String time = dateTime[1];
                if(dateTime.length>2)
                    time  += " " + dateTime[2]; // A/P, PM  índice 2 (daí ' dateTime.length>2 ')
                value.add(time);
                // A mode outside the range of the mode list shows "- - -" instead of indexing past
                // the array.
                value.add((data.getMode() > -1 && data.getMode() < modeList.length) ? modeList[data.getMode()] : "- - -");
                value.add((data.isTimerEnabled()) ? data.getTimer() + " s" : "- - -");
                drawLineItem(label, value, 1, Typeface.create("sans-serif-condensed", Typeface.NORMAL), 7.0f);
                bottom(TABLE_ROW_HEIGHT);
                // Medições
                label = new ArrayList<>();  // Nome das colunas
                label.add(activity.getString(R.string.mmss));   //  TIME
                label.add(activity.getString(R.string.letter_R));   //  RESITANCE
                label.add(activity.getString(R.string.letter_It));   //  CURRENT
                label.add(activity.getString(R.string.letter_Ig));   //  CLAMP
                drawRow(Typeface.DEFAULT_BOLD, label);
                for (Measurement dt : data.getMeasurements()) {
                    value = new ArrayList<>();
                    value.add(dt.getElapsedString());
                    value.add(dt.getOhmString());
                    value.add(dt.getAmpString());
                    // The test's BSG flag is passed along, so the clamp column text depends on it.
                    value.add(dt.getClampAmpString(data.isBsgEnabled()));
                    drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), value);
                }
            }
            // Número da página
            if(pageNumber>1 || pages.size()>1)
                drawPageNumber(page + pageNumber);
            // Versão do programa
            drawGeneratedVersion();
            // Finaliza a pagina
            pdfDocument.finishPage(newPage);
        }
    }

    /**
     * Splits the record's tests into pages by adding up fixed heights rather than measuring text.
     * A page starts at 3 * LINE_HEIGHT for the title, device and record rows, and the first page
     * also counts GPS and pictures. A test is never split: when adding it passes PAPER_HEIGHT it
     * opens a new page, so a test taller than a page still gets a page of its own.
     */
    public ArrayList<ArrayList<TestData>> getPagesList(RecordData recordData, File f, File m) {
        PdfDocument.PageInfo pageInfo = Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())  // Idioma inglês usa papel Carta (US Letter)
                ? new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), 1).create()  // Carta (US Letter)
                : new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), 1).create(); // A4
        double PADDING = 28;
        // Sets PAPER_HEIGHT the same way generatePage does, so this can also be called on its own.
        PAPER_HEIGHT = pageInfo.getPageHeight() - (int) PADDING;
        // Montando um arraylist para as páginas
        ArrayList<ArrayList<TestData>> pages = new ArrayList<>();
        pages.add(new ArrayList<>());
        // Altura extra somente da primeira página: dados do GPS e fotos
        int firstPageExtra = (recordData.getGpsAccuracy() > 0) ? LINE_HEIGHT : 0;
        if(f.exists() || m.exists()) // Fotos
            firstPageExtra += PIC_HEIGHT;
        // Título, dados do aparelho e nome do registro
        int pageHeight = 3 * LINE_HEIGHT;
        for (TestData data : recordData.getTestDatas()) {
            // Linha em branco, dados do teste, cabeçalho da tabela e medições
            int testHeight = LINE_HEIGHT + TEST_INFO_HEIGHT + TABLE_ROW_HEIGHT * (data.getMeasurements().size() + 1);
            pageHeight += testHeight;
            // firstPageExtra is cleared only once a second page exists, so a break taken on the
            // first page is still judged with the extra height included.
            if (pages.size() > 1)
                firstPageExtra = 0;
            // Se o resultado excedeu a página, inicia uma nova
            if (firstPageExtra + pageHeight > PAPER_HEIGHT) {
                pages.add(new ArrayList<>());
                // The new page starts with the repeated title and device rows plus the test that
                // did not fit.
                pageHeight = testHeight + 3 * LINE_HEIGHT;
            }
            pages.get((pages.size() - 1)).add(data);
        }
        mPageCount = pages.size(); // Salva o tamanho do relatório
        return pages;
    }

    @Override
    public int getPageCount() {
        return mPageCount;
    }
}
