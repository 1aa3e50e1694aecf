/*
 * Builds a PDF test report for one HP60KV test with Android's PdfDocument, writes it to a file and
 * passes the file to sendFile. generate creates the document, calls generatePage once, writes the
 * result into the inherited dir and posts progress messages to the optional handler. generatePage
 * lays out the page with the inherited cursor and box helpers. It draws the title and device
 * lines, optional GPS and picture lines, then the result, maxima and chart images in the left
 * three quarters. The measurement table goes in the right quarter, starting from a cursor position
 * saved earlier. CURSOR_X, CURSOR_Y, PAPER_WIDTH, PAPER_HEIGHT and canvas are shared inherited
 * state reset at the start of each page.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Paper;
import com.soldarix.bluelogg.extended.ReportProvider;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.HP60KV.TestDataAndroid;
import com.soldarix.modbus.MUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ReportPDF extends ReportProvider {
    /**
     * Formats the date, elapsed time, voltage, current, resistance and index values shown in the
     * report.
     */
    protected final FormatData formatData = new FormatData();

    public ReportPDF(FragmentActivity activity, File picture, File map, Handler handler) {
        super(activity, picture, map, handler);
    }

    public void generate(TestDataAndroid tdAndroid, Device device,
                         File picture, File map,
                         File[] files) {
        // Message what codes in this file are 0 for a progress step, 1 after a successful write
        // and 2 when writing fails; arg1 is always 1 and arg2 always -1.
        if (handler != null) {
            Message msg = handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file));
            msg.sendToTarget();
        }
        PdfDocument document = new PdfDocument();

        generatePage(document, tdAndroid, device, picture, map, files);

        // Example: model "X", serial "123" and test number 7 give "X_123_7_report.pdf", so reports
        // for the same test overwrite one another.
        String filename = tdAndroid.getModel() + "_" +
                tdAndroid.getSerial() + "_" +
                "" + tdAndroid.getTestNumber() + "_report.pdf";
        File file = new File(dir + "/" + filename);

        try {
            // The finally closes the document whether or not the write succeeds. An IOException
            // from opening, writing or closing the stream reaches the outer catch, so sendFile
            // runs only after a successful write.
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            } finally {
                document.close();
            }

            if (handler != null) {
                Message msg = handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished));
                msg.sendToTarget();
            }
            sendFile(file);
        } catch (IOException e) {
            if (handler != null) {
                Message msg = handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished));
                msg.sendToTarget();
            }
        }
    }

    public void generatePage(PdfDocument document, TestDataAndroid tdAndroid, Device device,
                             File picture, File map,
                             File[] files) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file));
            msg.sendToTarget();
        }

        // Numbering continues from pages already in the document, so calling generatePage again on
        // the same document produces page 2, 3 and so on.
        int pageNumber = document.getPages().size() + 1;

        PdfDocument.PageInfo pageInfo;
        // Letter size is used when the default locale's language is English, A4 for every other
        // language.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(), pageNumber).create();
        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(), pageNumber).create();
        }

        // The cursor is reset for each page so every layout step starts from the page origin.
        CURSOR_Y = 0;
        CURSOR_X = 0;

        // PdfDocument sizes are in points; 28 removes a 14-point margin on each side, and
        // moveCursor(14, 14) below shifts the origin to match.
        PAPER_WIDTH = pageInfo.getPageWidth() - 28;
        PAPER_HEIGHT = pageInfo.getPageHeight() - 28;

        PdfDocument.Page page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        moveCursor(14, 14);
        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(PAPER_HEIGHT);
        drawSquare();

        if (handler != null) {
            Message msg = handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info));
            msg.sendToTarget();
        }

        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);
        String title = activity.getString(R.string.test_report).toUpperCase();
        drawTitle(title);

        ArrayList<String> list1 = new ArrayList<>();
        ArrayList<String> list2 = new ArrayList<>();
        list1.add(activity.getString(R.string.md_model));
        list1.add(activity.getString(R.string.md_serial));
        list1.add(activity.getString(R.string.md_test_number));
        list1.add(activity.getString(R.string.md_test_date));

        list2.add(tdAndroid.getModel());
        list2.add(tdAndroid.getSerial());
        list2.add("" + tdAndroid.getTestNumber());
        list2.add(formatData.getDateFormatted(tdAndroid.getDate(), device.getDateFormat(), device.getTimeFormat()));

        // Inserting at index 2 in both lists keeps labels and values paired: model, serial,
        // firmware, test number, date.
        if (tdAndroid.isEquipmentVersionDefinied()) {
            list1.add(2, "FIRMWARE");
            list2.add(2, tdAndroid.getEquipmentVersion());
        }
        top(0);
        left(0);
        right(PAPER_WIDTH);
        bottom(20);

        // draw line with model, serial, firmware, test number and date
        drawLineItem(list1, list2);

        // The GPS line is drawn only when the accuracy is above zero.
        if (tdAndroid.getGpsAcuraccy() > 0) {
            ArrayList<String> gps1 = new ArrayList<>();
            ArrayList<String> gps2 = new ArrayList<>();

            gps1.add(activity.getString(R.string.md_latitude));
            gps1.add(activity.getString(R.string.md_longitude));
            gps1.add(activity.getString(R.string.md_altitude));
            gps1.add(activity.getString(R.string.md_gps_accuracy));

            gps2.add("" + tdAndroid.getGpsLatitude());
            gps2.add("" + tdAndroid.getGpsLongitude());
            gps2.add("" + tdAndroid.getGpsAltitude() + " m");
            gps2.add("\u00B1" + tdAndroid.getGpsAcuraccy() + " m");

            left(0);
            top(0);
            right(PAPER_WIDTH);
            bottom(20);

            // draw line denominated GPS Info
            drawLineItem(gps1, gps2);
        }

        ArrayList<String> titlesPicture = new ArrayList<>();
        ArrayList<File> file = new ArrayList<>();

        titlesPicture.add(activity.getString(R.string.picture));
        titlesPicture.add(activity.getString(R.string.map));

        file.add(picture);
        file.add(map);

        left(0);
        top(0);
        right(PAPER_WIDTH);
        bottom(200);

        // When neither file exists, nothing is drawn in this 200-point slot.
        if (picture.exists() && map.exists()) {
            // both picture and map exist: draw them side by side
            drawLineImage(titlesPicture, file);
        } else if (picture.exists()) {
            drawLineItem(titlesPicture.get(0), picture);
        } else if (map.exists()) {
            drawLineItem(titlesPicture.get(1), map);
        }

        // remember this position to draw the measurement table from here later
        saveCursor();

        // Draw line result
        int leftMargin = (int) (PAPER_WIDTH * 0.75);
        left(0);
        top(0);
        right(leftMargin);
        bottom(20);

        ArrayList<String> tags = new ArrayList<>();
        ArrayList<String> result = new ArrayList<>();

        tags.add(activity.getString(R.string.test_mode));
        tags.add(activity.getString(R.string.result));
        tags.add(activity.getString(R.string.reason));

        // color array of the same size as the tags
        int size = tags.size();
        // One color per tag, all black; only index 1, the result cell, is recolored below.
        int[] color = new int[size];
        for (int i = 0; i < color.length; i++) {
            color[i] = (ResourcesCompat.getColor(activity.getResources(), R.color.black, null));
        }

        // int to array bool
        String integerToHex = MUtils.intToHex(tdAndroid.getTestResult(), 4);
        boolean[] testResult = MUtils.hexToBitArray(integerToHex);

        // create text result automatic
        String TX_Pass_Fail = " - - - ";
        String TX_reason = " - - - ";
        // Spark detection (bit 0) takes precedence over overcurrent (bit 1); with neither set the
        // reason stays " - - - ".
        if (testResult[0]) {
            TX_reason = activity.getString(R.string.spark_detection).toUpperCase();
        } else if (testResult[1]) {
            TX_reason = activity.getString(R.string.overcurrent).toUpperCase();
        }

        // Bits 2 and 3 both set give green PASS, bit 3 without bit 2 gives red FAIL, bit 2 without
        // bit 3 gives yellow ABORTED, and neither leaves " - - - " in black.
        if (testResult[2] && testResult[3]) {
            int pass = R.color.green;
            color[1] = (ResourcesCompat.getColor(activity.getResources(), pass, null));
            TX_Pass_Fail = activity.getString(R.string.pass);
        } else if (!testResult[2] && testResult[3]) {
            int pass = R.color.red;
            color[1] = (ResourcesCompat.getColor(activity.getResources(), pass, null));
            TX_Pass_Fail = activity.getString(R.string.fail);
        } else if (testResult[2]) {
            int pass = R.color.yellow;
            color[1] = (ResourcesCompat.getColor(activity.getResources(), pass, null));
            TX_Pass_Fail = activity.getString(R.string.aborted);
        }

        result.add(activity.getResources().getStringArray(R.array.hp60kv_op_modes_v2)[tdAndroid.getMode()].toUpperCase(Locale.getDefault()));
        result.add(TX_Pass_Fail);
        result.add(TX_reason);

        // When the firmware supports ohms, a fourth cell is added: PI for any mode other than 3,
        // SVT for mode 3. Without ohms support the line keeps three cells.
        if (device.fwHasOhms(tdAndroid.getFirmware()) &&
                tdAndroid.getMode() != 3) {
            tags.add(activity.getString(R.string.PI));
            result.add(formatData.formatIndexes(tdAndroid.getPI()));
            //add last item to color array
            color = Arrays.copyOf(color, color.length + 1);
            color[color.length - 1] = color[0];
        } else if (tdAndroid.getMode() == 3 &&
                device.fwHasOhms(tdAndroid.getFirmware())) {
            tags.add(activity.getString(R.string.SVT));
            result.add(formatData.formatIndexes(tdAndroid.getSVT()));
            //add last item to color array
            color = Arrays.copyOf(color, color.length + 1);
            color[color.length - 1] = color[0];
        }

        drawLineItemColor(tags, result, color);

        //create text maximum voltage, current and time test end
        String TX_testDuration = formatData.formatElapsedTime(tdAndroid.getMeasurementLast().getElapsed());
        String TX_maximumVoltage;
        String TX_maximumCurrent;

        // The maxima start below any real reading so the first measurement replaces them. With an
        // empty list they stay at -Integer.MAX_VALUE, and that value is what gets formatted.
        double maxVoltage = -Integer.MAX_VALUE;
        double maxCurrent = -Integer.MAX_VALUE;

        for (Measurement m : tdAndroid.getMeasurement()) {
            if (m.getVoltage() > maxVoltage) {
                maxVoltage = m.getVoltage();
            }

            if (m.getCurrent() > maxCurrent) {
                maxCurrent = m.getCurrent();
            }
        }

        // The maximum voltage is truncated to an int before formatting.
        TX_maximumVoltage = formatData.formatVoltage((int) maxVoltage);
        TX_maximumCurrent = formatData.formatCurrentRT(maxCurrent, tdAndroid.getFirmware());

        ArrayList<String> après = new ArrayList<>();
        ArrayList<String> après1 = new ArrayList<>();

        après.add(activity.getString(R.string.test_duration_mmss));
        après.add(activity.getString(R.string.maximum_voltage));
        après.add(activity.getString(R.string.maximum_current));

        après1.add(TX_testDuration);
        après1.add(TX_maximumVoltage);
        après1.add(TX_maximumCurrent);

        drawLineItem(après, après1);

        left(0);
        top(0);
        right(leftMargin);
        // Each graph row gets half the height left below the cursor, so the two rows fill the
        // column. For example, PAPER_HEIGHT 800 and CURSOR_Y 300 give 250 per row, using integer
        // division.
        bottom((PAPER_HEIGHT - CURSOR_Y) / 2);

        // Absent files are left out of the first row, so it can hold fewer than two entries.
        ArrayList<File> grapics = new ArrayList<>();
        if (files.length > 0) {
            grapics.add(files[0]);
        }
        if (files.length > 1) {
            grapics.add(files[1]);
        }

        drawLineImage(grapics);

        // The second row always has two entries, with null in place of a missing files[2] or
        // files[3].
        grapics = new ArrayList<>();
        if (files.length > 2) {
            grapics.add(files[2]);
        } else {
            grapics.add(null);
        }
        if (files.length > 3) {
            grapics.add(files[3]);
        } else {
            grapics.add(null);
        }
        drawLineImage(grapics);

        if (handler != null) {
            Message msg = handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_tables));
            msg.sendToTarget();
        }

        // Returns to the position saved below the pictures, then shifts right by leftMargin so the
        // table sits beside the results and graphs.
        restoreCursor();
        moveCursor(leftMargin, 0);
        left(0);
        top(0);
        right((int) (PAPER_WIDTH - leftMargin));
        bottom(10);

        // The R column and each row's fourth cell use the same firmware check, so headers and
        // cells stay aligned.
        ArrayList<String> listheader = new ArrayList<>();
        listheader.add("mm:ss");
        listheader.add("U");
        listheader.add("I");
        if (device.fwHasOhms(tdAndroid.getFirmware())) {
            listheader.add("R");
        }
        drawRow(Typeface.DEFAULT_BOLD, listheader);

        // base on header get height
        int height = PAPER_HEIGHT - CURSOR_Y - 25;
        // base on height device, get numbers measurements
        int deviceMeasurement = height / (int) getBounds().height();
        // reference all measurements
        ArrayList<Measurement> measurement = tdAndroid.getMeasurement();

        // draw items measurements on page
        if (measurement.size() > deviceMeasurement) {
            // divide  measurements numbers by 2 and get initial and end values
            int i2 = deviceMeasurement / 2;
            // When measurements exceed the rows that fit, the first i2 and the last i3 are printed
            // and the middle is omitted. For example, 50 rows and 120 measurements print indices
            // 0–24 and 95–119; with 51 rows the split is 25 and 26.
            int i3 = deviceMeasurement - i2;

            for (int i = 0; i < i2; i++) {
                int elapsed = tdAndroid.getMeasurement().get(i).getElapsed();
                double voltage = tdAndroid.getMeasurement().get(i).getVoltage();
                double current = tdAndroid.getMeasurement().get(i).getCurrent();
                String tx_elapsede = formatData.formatElapsedTime(elapsed);
                String tx_voltage = formatData.formatVoltage((int) voltage);
                String tx_current = formatData.formatCurrentRT(current, tdAndroid.getFirmware());
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(tx_elapsede);
                arrayList.add(tx_voltage);
                arrayList.add(tx_current);
                if (device.fwHasOhms(tdAndroid.getFirmware())) {
                    arrayList.add(formatData.formatResistance(tdAndroid.getMeasurement().get(i).getResistance(), tdAndroid.getMeasurement().get(i).getStats()));
                }
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), arrayList);
            }
            for (int i = measurement.size() - i3; i < measurement.size(); i++) {
                int elapsed = tdAndroid.getMeasurement().get(i).getElapsed();
                double voltage = tdAndroid.getMeasurement().get(i).getVoltage();
                double current = tdAndroid.getMeasurement().get(i).getCurrent();
                String tx_elapsede = formatData.formatElapsedTime(elapsed);
                String tx_voltage = formatData.formatVoltage((int) voltage);
                String tx_current = formatData.formatCurrentRT(current, tdAndroid.getFirmware());
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(tx_elapsede);
                arrayList.add(tx_voltage);
                arrayList.add(tx_current);
                if (device.fwHasOhms(tdAndroid.getFirmware())) {
                    arrayList.add(formatData.formatResistance(tdAndroid.getMeasurement().get(i).getResistance(), tdAndroid.getMeasurement().get(i).getStats()));
                }
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), arrayList);
            }
        } else {
            // Every measurement fits, so all of them are printed in order.
            for (int i = 0; i < tdAndroid.getMeasurement().size(); i++) {
                int elapsed = tdAndroid.getMeasurement().get(i).getElapsed();
                double voltage = tdAndroid.getMeasurement().get(i).getVoltage();
                double current = tdAndroid.getMeasurement().get(i).getCurrent();
                String tx_elapsede = formatData.formatElapsedTime(elapsed);
                String tx_voltage = formatData.formatVoltage((int) voltage);
                String tx_current = formatData.formatCurrentRT(current, tdAndroid.getFirmware());
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(tx_elapsede);
                arrayList.add(tx_voltage);
                arrayList.add(tx_current);
                if (device.fwHasOhms(tdAndroid.getFirmware())) {
                    arrayList.add(formatData.formatResistance(tdAndroid.getMeasurement().get(i).getResistance(), tdAndroid.getMeasurement().get(i).getStats()));
                }
                drawRow(Typeface.create("sans-serif-condensed", Typeface.NORMAL), arrayList);
            }
        }

        // The page number is drawn only from page 2 onward.
        if (pageNumber > 1) {
            drawPageNumber(pageNumber);
        }

        drawGeneratedVersion();

        // finishPage must follow all drawing on this page's canvas; generate writes the document
        // only after this method returns.
        document.finishPage(page);

        if (handler != null) {
            Message msg = handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file));
            msg.sendToTarget();
        }
    }

    @Override
    public int getPageCount() {
        // Reports a single page.
        return 1;
    }
}
