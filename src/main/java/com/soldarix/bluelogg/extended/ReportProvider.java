/*
 * Lays out PDF report pages on an Android canvas and manages the saved report files. The drawing
 * methods share one TextPaint, one current box (bounds) and a cursor. Each line-style method draws
 * inside bounds, adds the box height to CURSOR_Y and translates the canvas by the same amount, so
 * the next call draws below it. A page starts by setting PAPER_WIDTH and PAPER_HEIGHT, resetting
 * the cursor and taking the page canvas; footer methods undo the cursor translation to reach page
 * coordinates. The remaining methods keep report texts in shared preferences and run the dialogs
 * that export, list, rename, delete, open and share report files through FileProvider URIs.
 */
package com.soldarix.bluelogg.extended;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.devices.EM40XX.Database;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;
import com.soldarix.modbus.TM25R.TestData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All draw methods mutate the same paint, bounds and cursor fields, so the calls that build one
 * page have to run one after another, and each must leave the paint at the DEFAULT typeface and
 * size 8 that the next call expects.
 */
public class ReportProvider {

    private final Logger mLog = LoggerFactory.getLogger(getClass());
    /**
     * Baseline nudge applied after vertical centring: the computed y is increased by 1.5% of
     * itself, so a centred baseline of 16 becomes 16.24 and the text sits slightly lower in its
     * box.
     */
    private final double TEXT_Y_ALIGN_FACTOR = .015;
    /**
     * Page margin on every side. PAPER_WIDTH and PAPER_HEIGHT are the page size minus twice this
     * value, and the footer methods add it back to reach the right and bottom margin lines.
     */
    protected final int MARGIN = 14;
    /**
     * Standard height of a one-line box on the cover page; the brand footer draws its logo
     * BRAND_HEIGHT - 5 tall and places its top BRAND_HEIGHT above the bottom margin line.
     */
    protected final int BRAND_HEIGHT = 25;
    /**
     * Index page layout: MARGIN_INDEX is the top offset of the title and the left indent (doubled
     * for entries), TITLE_INDEX the title height and LINE_INDEX the height of each entry.
     * getIndexPagesCount and createIndexPages subtract the same amounts, which keeps the predicted
     * page count equal to the pages actually drawn.
     */
    protected final int MARGIN_INDEX = 42;
    protected final int TITLE_INDEX = 25;
    protected final int LINE_INDEX = 15;
    /**
     * Alignment codes for the drawItem overloads that take an int; only ALIGN_CENTER changes
     * placement, while ALIGN_LEFT, ALIGN_RIGHT and any other value keep a fixed 8-unit indent.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    private final boolean shareFile = false;
    /**
     * Keys in the BLUELOGG preferences file; every instance opens the same file, so values written
     * by one ReportProvider are read by the next.
     */
    private final String PREFS_SHOW_SHARING = "PREFS_SHOW_SHARING";
    private final String PREFS_REPORT_TITLE = "PREFS_REPORT_TITLE";
    private final String PREFS_REPORT_SUBTITLE = "PREFS_REPORT_SUBTITLE";
    private final String PREFS_REPORT_RECIPIENT = "PREFS_REPORT_RECIPIENT";
    private final String PREFS_REPORT_AUTHOR = "PREFS_REPORT_AUTHOR";

    protected Handler handler;
    protected FragmentActivity activity;
    /**
     * The app or root directory, an optional scratch folder that deleteTempFolder removes, and the
     * folder saveAs writes into and the reports dialog lists. mReportsDir is assigned only by the
     * five-argument constructor.
     */
    protected File dir, tempDir, mReportsDir;
    /**
     * Canvas of the page being drawn; every draw method returns early while it is null, so nothing
     * is drawn before a page has been started.
     */
    protected Canvas canvas;
    /**
     * Drawable area of the current page, the page size minus 2 * MARGIN; set whenever a cover or
     * index page starts, and getIndexPagesCount also overwrites PAPER_HEIGHT.
     */
    protected int PAPER_HEIGHT, PAPER_WIDTH;
    /**
     * Shared paint. Most draw methods change its typeface and size and put them back to DEFAULT
     * and 8 before returning; drawPageNumber and drawItemColor also save and restore its colour.
     */
    private final TextPaint paint;
    public static final String LOGO_NAME = "logo_image";
    private final SharedPreferences sharedPref;
    private PdfDocument pdfDocument;
    //dialogs
    private Dialog ui_dlg_reports;
    /**
     * bounds is the current box in canvas coordinates that are already shifted by the cursor.
     * boundsBackup is the single slot behind saveBounds and restoreBounds, so a method that saves
     * must restore before any other saving method runs.
     */
    private final Rect bounds, boundsBackup;
    /**
     * Total translation applied to the canvas since the page started. Footer methods translate by
     * the negative of these values to get back to the page origin, so every translation during a
     * page has to go through these counters as well.
     */
    protected int CURSOR_X = 0;
    protected int CURSOR_Y = 0;
    static public final int REPORT_FINISHED = 1;
    static public final int REPORT_ERROR = 2;
    static public final int REPORT_UPDATE = 0;
    public static final int INTENT_CREATE_FILE = 1;

    /**
     * Single backup slot for saveCursor and restoreCursor; a nested saveCursor overwrites it,
     * while canvas.save keeps stacking.
     */
    protected int CURSOR_X_BK, CURSOR_Y_BK;

    /**
     * Sets the paint defaults the draw methods return to: anti-aliased, 8-unit, left-aligned black
     * text and a 0.3 stroke for box lines. Directories and handler stay null with this
     * constructor.
     */
    public ReportProvider(FragmentActivity activity) {
        super();
        this.activity = activity;
        bounds = new Rect();
        boundsBackup = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(8f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(0.3f);
        paint.setColor(0xFF000000);
        paint.setStrokeCap(Paint.Cap.ROUND);
        sharedPref = activity.getSharedPreferences("BLUELOGG", Context.MODE_PRIVATE);
    }

    /**
     * Adds the app directory, the optional temp folder and the handler on top of the paint setup;
     * mReportsDir stays null, so saveAs and the reports dialog need the five-argument form.
     */
    public ReportProvider(FragmentActivity activity, @NonNull File appDir, @Nullable File tempDir, Handler handler) {
        this(activity);
        this.handler = handler;
        this.dir = appDir;
        this.tempDir = tempDir;
    }

    public ReportProvider(FragmentActivity activity,  @NonNull File rootDir, @Nullable File tempDir, @NonNull File reportsDir, Handler handler) {
        this(activity, rootDir, tempDir, handler);
        this.mReportsDir = reportsDir;
    }

    /**
     * Fluent setter for one edge of bounds; calls are chained, as in
     * top(0).left(0).right(PAPER_WIDTH).bottom(BRAND_HEIGHT), to set the box before each draw
     * call.
     */
    public ReportProvider left(int left) {
        bounds.left = left;
        return this;
    }

    public ReportProvider right(int right) {
        bounds.right = right;
        return this;
    }

    public ReportProvider top(int top) {
        bounds.top = top;
        return this;
    }

    public ReportProvider bottom(int bottom) {
        bounds.bottom = bottom;
        return this;
    }

    /**
     * Returns the live Rect, not a copy, so a caller that edits it changes the box used by the
     * next draw call.
     */
    protected Rect getBounds() {
            return bounds;
    }

    /**
     * Outlines bounds with four separate segments in the current paint stroke; drawHighlightedRow
     * widens the stroke before calling it to get a heavier frame.
     */
    protected void drawSquare() {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        this.canvas.drawLines(new float[]{
                bounds.left, bounds.top, bounds.right, bounds.top
        }, paint);

        this.canvas.drawLines(new float[]{
                bounds.left, bounds.top, bounds.left, bounds.bottom
        }, paint);

        this.canvas.drawLines(new float[]{
                bounds.right, bounds.top, bounds.right, bounds.bottom
        }, paint);

        this.canvas.drawLines(new float[]{
                bounds.left, bounds.bottom, bounds.right, bounds.bottom
        }, paint);

    }

    /**
     * Draws a small uppercase label at the top left, then word-wraps text with StaticLayout to
     * PAPER_WIDTH - 8 at 1.2 line spacing. bounds.bottom becomes 20 + the wrapped height, so with
     * top 0 the box is always 20 units taller than the text block. The layout is drawn after
     * translating by (8, 10) and translating back, then the cursor moves down by the box height.
     * bounds.bottom keeps the new value after the call.
     */
    protected void drawMultilineText(String label, String text, boolean border) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        // Every single space becomes two and the label is upper-cased; the same space doubling is
        // applied to all drawn text in this class except table cell text.
        String label_escaped = label.replaceAll(" ", "  ").toUpperCase();

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(5);
        float offprint = paint.getFontMetrics().ascent * -1 / 2;
        // The label baseline is y = 5 in the current canvas coordinates, independent of
        // bounds.top.
        canvas.drawText(label_escaped, bounds.left + 3, 5, paint);
        paint.setTextSize(8);

        String text_escaped = text.replaceAll(" ", "  ");

        // A separate TextPaint, so the layout is measured and drawn with size 8 regardless of what
        // the shared paint holds later.
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(8);

        StaticLayout staticLayout = new StaticLayout(
                text_escaped,
                textPaint,
                this.PAPER_WIDTH - 8,
                Layout.Alignment.ALIGN_NORMAL,
                1.2f,
                0.0f,
                false);

        bounds.bottom = 20 + staticLayout.getHeight();

        if (border) {
            drawSquare();
        }

        canvas.translate(8f, 10f);
        staticLayout.draw(canvas);
        canvas.translate(-8f, -10f);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Draws one line of text in bounds and advances the cursor by the box height. LEFT starts at
     * bounds.left; CENTER and RIGHT compute x from the box width alone, so they place text
     * correctly when bounds.left is 0, as every caller here sets it.
     */
    protected void drawLine(String text, final float textSize, Typeface typeface, Paint.Align align) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        String text_escaped = text.replaceAll(" ", "  ");
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        Rect textBounds = new Rect();
        paint.getTextBounds(text_escaped, 0, text_escaped.length(), textBounds);

        float x_coord = bounds.left;
        // Centres the text vertically: ascent is negative, so with box height 25, ascent -10 and
        // descent 3 the baseline is 12.5 + 3.5 = 16 before the nudge on the next line.
        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        if (align == Paint.Align.CENTER) {
            // textBounds.left corrects for the glyph's left bearing so the ink, not the advance
            // box, is centred; in a 100-wide box a 40-wide text starts at 30 plus that bearing.
            x_coord = bounds.width() / 2f - textBounds.width() / 2f + textBounds.left;
        } else if (align == Paint.Align.RIGHT) {
            x_coord = bounds.width() - textBounds.width() + textBounds.left;
        }

        canvas.drawText(text_escaped, x_coord, y_coord, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Draws an index entry: text at bounds.left, the page number right-aligned in a three-digit
     * slot at the right end, and an underline along bounds.bottom, then advances the cursor by the
     * box height.
     */
    protected void drawLineIndex(String text, int page, final float textSize, Typeface typeface) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        String text_escaped = text.replaceAll(" ", "  ");
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        Rect textBounds = new Rect();
        // Measuring a fixed "000" instead of the actual number makes page numbers of one to three
        // digits all start at the same x, so the column lines up.
        paint.getTextBounds("000", 0, 3, textBounds);

        float x_coord = bounds.left;
        float x2_coord = bounds.width() - textBounds.width() + textBounds.left;
        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        canvas.drawText(text_escaped, x_coord, y_coord, paint);
        canvas.drawText(page + "", x2_coord, y_coord, paint);
        canvas.drawLine(bounds.left, bounds.bottom, bounds.right - bounds.left, bounds.bottom, paint);

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Draws a framed, bold 14-unit title centred horizontally and vertically in the box, then
     * advances the cursor by the box height.
     */
    protected void drawTitle(String text) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        String text_escaped = text.replaceAll(" ", "  ");
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(14);

        Rect textBounds = new Rect();
        paint.getTextBounds(text_escaped, 0, text_escaped.length(), textBounds);

        float x_coord = bounds.width() / 2f - textBounds.width() / 2f + textBounds.left;
        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        canvas.drawText(text_escaped, x_coord, y_coord, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Draws a framed cell with a 5-unit uppercase label in its top-left corner and the value
     * centred horizontally. The cursor is not moved; the drawLineItem overloads place several
     * cells side by side and advance once for the whole row.
     */
    protected void drawItem(String label, String text) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        String label_escaped = label.replaceAll(" ", "  ").toUpperCase();
        String text_escaped = text.replaceAll(" ", "  ");

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(5);

        // Half the label font's ascent height; adding it to the value baseline pushes the value
        // down so it clears the label above it.
        float offprint = paint.getFontMetrics().ascent * -1 / 2;
        canvas.drawText(label_escaped, bounds.left + 3, 5, paint);
        paint.setTextSize(8);

        Rect textBounds = new Rect();
        paint.getTextBounds(text_escaped, 0, text_escaped.length(), textBounds);

        // x is relative to the cell and bounds.left is added when drawing, so a 100-wide cell
        // starting at 200 with a 40-wide value draws it at about 230.
        float x_coord = bounds.width() / 2f - textBounds.width() / 2f + textBounds.left;
        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        canvas.drawText(text_escaped, bounds.left + x_coord, y_coord + offprint, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

    }

    /**
     * Same layout as drawItem(label, text), but the value is drawn in the given colour and the
     * previous paint colour is put back afterwards so later text keeps its colour.
     */
    protected void drawItemColor(String label, String text, int color) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        String label_escaped = label.replaceAll(" ", "  ").toUpperCase();
        String text_escaped = text.replaceAll(" ", "  ");

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(5);

        float offprint = paint.getFontMetrics().ascent * -1 / 2;
        canvas.drawText(label_escaped, bounds.left + 3, 5, paint);
        paint.setTextSize(8);

        Rect textBounds = new Rect();
        paint.getTextBounds(text_escaped, 0, text_escaped.length(), textBounds);

        float x_coord = bounds.width() / 2f - textBounds.width() / 2f + textBounds.left;
        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        int color_bk = paint.getColor();
        paint.setColor(color);
        canvas.drawText(text_escaped, bounds.left + x_coord, y_coord + offprint, paint);
        paint.setColor(color_bk);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

    }

    /**
     * Same as drawItem(label, text) except placement: ALIGN_CENTER centres the value and any other
     * code indents it 8 units from the cell's left edge.
     */
    protected void drawItem(String label, String text, int align) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        String label_escaped = label.replaceAll(" ", "  ").toUpperCase();
        String text_escaped = text.replaceAll(" ", "  ");

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(5);

        float offprint = paint.getFontMetrics().ascent * -1 / 2;
        canvas.drawText(label_escaped, bounds.left + 3, 5, paint);
        paint.setTextSize(8);

        Rect textBounds = new Rect();
        paint.getTextBounds(text_escaped, 0, text_escaped.length(), textBounds);

        float x_coord = 8;

        if (align == ALIGN_CENTER)
            x_coord = bounds.width() / 2f - textBounds.width() / 2f + textBounds.left;

        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        canvas.drawText(text_escaped, bounds.left + x_coord, y_coord + offprint, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

    }

    /**
     * Like the aligned drawItem, but the value uses the given typeface and size; it is measured
     * after the switch, so centring uses the final font.
     */
    protected void drawItem(String label, String text, int align, Typeface typeface, float textSize) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        String label_escaped = label.replaceAll(" ", "  ").toUpperCase();
        String text_escaped = text.replaceAll(" ", "  ");

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(5);

        float offprint = paint.getFontMetrics().ascent * -1 / 2;
        canvas.drawText(label_escaped, bounds.left + 3, 5, paint);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        Rect textBounds = new Rect();
        paint.getTextBounds(text_escaped, 0, text_escaped.length(), textBounds);

        float x_coord = 8;

        if (align == ALIGN_CENTER) {
            x_coord = bounds.width() / 2f - textBounds.width() / 2f + textBounds.left;
        }

        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        canvas.drawText(text_escaped, bounds.left + x_coord, y_coord + offprint, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

    }

    /**
     * Splits bounds into labels.size() equal cells drawn left to right, giving the
     * integer-division remainder to the last cell. With bounds.left 0 and width 100 over three
     * labels the cells are 0-33, 33-66 and 66-100. Lists of different sizes draw nothing and leave
     * the cursor where it was.
     */
    protected void drawLineItem(ArrayList<String> labels, ArrayList<String> texts, int align, Typeface typeface, float textSize) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        // The size check comes after saveBounds but before any edit, so returning here leaves
        // bounds unchanged.
        if (labels.size() != texts.size()) {
            return;
        }

        int boundWidth = this.bounds.width() / labels.size();
        int modulo = this.bounds.width() - (labels.size() * boundWidth);
        // right is set to the cell width itself, so the first cell starts at bounds.left; each
        // pass then moves both edges by one cell width.
        this.bounds.right = boundWidth;

        for (int i = 0; i < labels.size(); i++) {

            // Only the last cell takes the leftover units, keeping all other cells the same width.
            if (i == labels.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            drawItem(labels.get(i), texts.get(i), align, typeface, textSize);
            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        // Restoring first makes the cursor advance by the original row height rather than by
        // whatever the cell loop left in bounds.
        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * One-cell row: draws a framed, labelled item across the whole box with the given alignment
     * and advances the cursor by its height.
     */
    protected void drawLineItem(String label, String text, int align) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawItem(label, text, align);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Same cell split as the typed overload, with each cell drawn by the aligned drawItem in the
     * default font and size.
     */
    protected void drawLineItem(ArrayList<String> labels, ArrayList<String> texts, int align) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        if (labels.size() != texts.size()) {
            return;
        }

        int boundWidth = this.bounds.width() / labels.size();
        int modulo = this.bounds.width() - (labels.size() * boundWidth);
        this.bounds.right = boundWidth;

        for (int i = 0; i < labels.size(); i++) {

            if (i == labels.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            drawItem(labels.get(i), texts.get(i), align);
            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Same cell split, with each value centred in its cell.
     */
    protected void drawLineItem(ArrayList<String> labels, ArrayList<String> texts) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        if (labels.size() != texts.size()) {
            return;
        }

        int boundWidth = this.bounds.width() / labels.size();
        int modulo = this.bounds.width() - (labels.size() * boundWidth);
        this.bounds.right = boundWidth;

        for (int i = 0; i < labels.size(); i++) {

            if (i == labels.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            drawItem(labels.get(i), texts.get(i));
            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Same cell split with a colour per value; colors[i] is read for every label, so the array
     * needs at least labels.size() entries.
     */
    protected void drawLineItemColor(ArrayList<String> labels, ArrayList<String> texts, int[] colors) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        if (labels.size() != texts.size()) {
            return;
        }

        int boundWidth = this.bounds.width() / labels.size();
        int modulo = this.bounds.width() - (labels.size() * boundWidth);
        this.bounds.right = boundWidth;

        for (int i = 0; i < labels.size(); i++) {

            if (i == labels.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            drawItemColor(labels.get(i), texts.get(i), colors[i]);
            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Framed cell with a label and, when the file exists, the image scaled to the cell height
     * minus MARGIN at top and bottom and centred horizontally. A null or missing file leaves only
     * the frame and label. With height 100 and a 2:1 image the picture spans 14 to 86 vertically
     * and is 144 wide.
     */
    protected void drawItem(String label, File image) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        String label_escaped = label.replaceAll(" ", "  ").toUpperCase();

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(5);
        canvas.drawText(label_escaped, bounds.left + 3, 5, paint);
        paint.setTextSize(8);

        if (image == null || !image.exists()) {
            return;
        }

        Bitmap source = BitmapFactory.decodeFile(image.getAbsolutePath());
        Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
        float ratio_src = (float) source.getWidth() / (float) source.getHeight();

        Rect dst = new Rect();
        dst.top = bounds.top + MARGIN;
        dst.bottom = bounds.height() - MARGIN;
        int width = (int) (ratio_src * dst.height());
        int salto = (bounds.width() - width) / 2;
        dst.left = bounds.left + salto;
        dst.right = bounds.left + salto + width;

        canvas.drawBitmap(source, src, dst, paint);

    }

    /**
     * Draws one labelled image cell across the box and advances the cursor by its height.
     */
    protected void drawLineItem(String label, File image) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawItem(label, image);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    // EM40XX
    protected void drawLineCompanyTestSite(Database database, String testsite) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        // Draws two framed boxes 70 high side by side: company details in the left half and test
        // site details in the right, with any odd unit of width going to the right box. With width
        // 567 the boxes span 0-283 and 283-567.
        saveBounds();

        paint.setTypeface(Typeface.DEFAULT);

        int width = bounds.width() / 2;
        int width_mod = bounds.width() - width * 2;

        bounds.right = width;
        bounds.bottom = 70;

        drawSquare();

        paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.firm).toUpperCase(), bounds.left + 3, 5, paint);

        // getCompany may return null, which leaves the left box with only its label; otherwise
        // entries 0 to 6 are printed on four lines.
        String[] data = database.getCompany();

        if (data != null) {
            paint.setTextSize(8);
            canvas.drawText(data[0], bounds.left + 8, 20, paint);
            canvas.drawText(data[1], bounds.left + 8, 30, paint);
            canvas.drawText(data[2] + " - " + data[3] + " - " + data[4], bounds.left + 8, 40, paint);
            canvas.drawText(activity.getString(R.string.phone) + " " + data[5] + " / " + activity.getString(R.string.fax) + " " + data[6], bounds.left + 8, 50, paint);
        }

        bounds.left += width;
        // right was set to the half width, so adding width + width_mod brings it back to the
        // original right edge.
        bounds.right += width + width_mod;

        drawSquare();

        paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.test_site).toUpperCase(), bounds.left + 3, 5, paint);

        // Entries 0 to 7 of the test site array are printed on five lines, at 20 to 60 units from
        // the box top.
        data = database.getTestsiteFromFile(testsite);
        paint.setTextSize(8);
        canvas.drawText(data[0], bounds.left + 8, 20, paint);
        canvas.drawText(data[1], bounds.left + 8, 30, paint);
        canvas.drawText(data[2], bounds.left + 8, 40, paint);
        canvas.drawText(data[3] + " - " + data[4] + " - " + data[5], bounds.left + 8, 50, paint);
        canvas.drawText(activity.getString(R.string.phone) + " " + data[6] + " / " + activity.getString(R.string.fax) + " " + data[7], bounds.left + 8, 60, paint);

        // The cursor advances while bottom is still 70, so the row height is 70 when top is 0;
        // bounds are restored only after that.
        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

        restoreBounds();

    }

    // Em4050
    protected void drawLineCompanyTestSite(com.soldarix.bluelogg.devices.EM4050.Database database, String testsite) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        // Same two-box company and test site layout as the EM40XX version, reading both boxes from
        // the EM4050 database.
        saveBounds();

        this.paint.setTypeface(Typeface.DEFAULT);

        int width = bounds.width() / 2;
        int width_mod = bounds.width() - width * 2;

        bounds.right = width;
        bounds.bottom = 70;

        drawSquare();

        this.paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.firm).toUpperCase(), bounds.left + 3, 5, this.paint);

        String[] data = database.getCompany();

        if (data != null) {
            this.paint.setTextSize(8);
            canvas.drawText(data[0], bounds.left + 8, 20, this.paint);
            canvas.drawText(data[1], bounds.left + 8, 30, this.paint);
            canvas.drawText(data[2] + " - " + data[3] + " - " + data[4], bounds.left + 8, 40, this.paint);
            canvas.drawText(activity.getString(R.string.phone) + " " + data[5] + " / " + activity.getString(R.string.fax) + " " + data[6], bounds.left + 8, 50, this.paint);
        }

        bounds.left += width;
        bounds.right += width + width_mod;

        drawSquare();

        this.paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.test_site).toUpperCase(), bounds.left + 3, 5, this.paint);

        data = database.getTestsiteFromFile(testsite);
        this.paint.setTextSize(8);
        canvas.drawText(data[0], bounds.left + 8, 20, this.paint);
        canvas.drawText(data[1], bounds.left + 8, 30, this.paint);
        canvas.drawText(data[2], bounds.left + 8, 40, this.paint);
        canvas.drawText(data[3] + " - " + data[4] + " - " + data[5], bounds.left + 8, 50, this.paint);
        canvas.drawText(activity.getString(R.string.phone) + " " + data[6] + " / " + activity.getString(R.string.fax) + " " + data[7], bounds.left + 8, 60, this.paint);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

        restoreBounds();

    }

    // MTD20KWR
    protected void drawLineCompanyTestSite(com.soldarix.bluelogg.devices.MTD20KWR.Database database, String site) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        // Same two-box layout for the MTD20KWR database; site is passed on to getTestsiteFromFile
        // for the right box.
        saveBounds();

        this.paint.setTypeface(Typeface.DEFAULT);

        int width = bounds.width() / 2;
        int width_mod = bounds.width() - width * 2;

        bounds.right = width;
        bounds.bottom = 70;

        drawSquare();

        this.paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.firm).toUpperCase(), bounds.left + 3, 5, this.paint);

        String[] data = database.getCompany();

        if (data != null) {
            this.paint.setTextSize(8);
            canvas.drawText(data[0], bounds.left + 8, 20, this.paint);
            canvas.drawText(data[1], bounds.left + 8, 30, this.paint);
            canvas.drawText(data[2] + " - " + data[3] + " - " + data[4], bounds.left + 8, 40, this.paint);
            canvas.drawText(activity.getString(R.string.phone) + " " + data[5] + " / " + activity.getString(R.string.fax) + " " + data[6], bounds.left + 8, 50, this.paint);
        }

        bounds.left += width;
        bounds.right += width + width_mod;

        drawSquare();

        this.paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.test_site).toUpperCase(), bounds.left + 3, 5, this.paint);

        data = database.getTestsiteFromFile(site);
        this.paint.setTextSize(8);
        canvas.drawText(data[0], bounds.left + 8, 20, this.paint);
        canvas.drawText(data[1], bounds.left + 8, 30, this.paint);
        canvas.drawText(data[2], bounds.left + 8, 40, this.paint);
        canvas.drawText(data[3] + " - " + data[4] + " - " + data[5], bounds.left + 8, 50, this.paint);
        canvas.drawText(activity.getString(R.string.phone) + " " + data[6] + " / " + activity.getString(R.string.fax) + " " + data[7], bounds.left + 8, 60, this.paint);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

        restoreBounds();

    }

    // Tm25R
    protected void drawLineCompanyTestSite(com.soldarix.bluelogg.devices.TM25R.Database database, TestData testData) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        // Same layout, but the right box is filled from the TestData site fields instead of a
        // database lookup.
        saveBounds();

        this.paint.setTypeface(Typeface.DEFAULT);

        int width = bounds.width() / 2;
        int width_mod = bounds.width() - width * 2;

        bounds.right = width;
        bounds.bottom = 70;

        drawSquare();

        this.paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.firm).toUpperCase(), bounds.left + 3, 5, this.paint);

        String[] data = database.getCompany();

        if (data != null) {
            this.paint.setTextSize(8);
            canvas.drawText(data[0], bounds.left + 8, 20, this.paint);
            canvas.drawText(data[1], bounds.left + 8, 30, this.paint);
            canvas.drawText(data[2] + " - " + data[3] + " - " + data[4], bounds.left + 8, 40, this.paint);
            canvas.drawText(activity.getString(R.string.phone) + " " + data[5] + " / " + activity.getString(R.string.fax) + " " + data[6], bounds.left + 8, 50, this.paint);
        }

        bounds.left += width;
        bounds.right += width + width_mod;

        drawSquare();

        this.paint.setTextSize(5);
        canvas.drawText(activity.getString(R.string.test_site).toUpperCase(), bounds.left + 3, 5, this.paint);

        this.paint.setTextSize(8);
        // Name, contact and address take one line each; state, city and zip share the fourth line
        // and phone with fax the fifth.
        canvas.drawText(testData.getSiteName(), bounds.left + 8, 20, this.paint);
        canvas.drawText(testData.getSiteContact(), bounds.left + 8, 30, this.paint);
        canvas.drawText(testData.getSiteAddress(), bounds.left + 8, 40, this.paint);
        canvas.drawText(testData.getSiteState() + " - " + testData.getSiteCity() + " - " + testData.getSiteZipCode(), bounds.left + 8, 50, this.paint);
        canvas.drawText(activity.getString(R.string.phone) + " " + testData.getSitePhone() + " / " + activity.getString(R.string.fax) + " " + testData.getSiteFax(), bounds.left + 8, 60, this.paint);

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

        restoreBounds();

    }

    /**
     * Lays out labelled image cells side by side, each drawn with drawItem(label, File). Other
     * counts split the width evenly with the remainder on the last cell; lists of different sizes
     * draw nothing.
     */
    protected void drawLineImage(ArrayList<String> labels, ArrayList<File> images) {

        if (this.canvas == null || this.bounds == null || this.paint == null || labels.size() != images.size()) {
            return;
        }

        saveBounds();

        int boundWidth;
        int modulo;

        if (labels.size() == 2) { // two items: each one takes two quarters of the width
            boundWidth = this.bounds.width() / 4;
            modulo = this.bounds.width() - (boundWidth * 4);
            boundWidth += boundWidth;
        } else {
            boundWidth = this.bounds.width() / labels.size();
            modulo = this.bounds.width() - (labels.size() * boundWidth);
        }

        // With two items the remainder is taken against four quarters, so width 103 gives cells
        // 0-50 and 50-103.
        this.bounds.right = boundWidth;

        for (int i = 0; i < labels.size(); i++) {

            if (i == labels.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            drawItem(labels.get(i), images.get(i));
            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Draws the image scaled to fit inside bounds with a 5-unit inset, keeping its aspect ratio
     * and centring it along the spare axis. Both branches of the outer test compute the same
     * rectangle; the inner test decides whether height or width limits the fit. The cursor is not
     * moved.
     */
    protected void drawImage(File image) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        Bitmap source = BitmapFactory.decodeFile(image.getAbsolutePath());
        Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
        Rect dst = new Rect();
        float ratio_bounds = (float) this.bounds.width() / (float) this.bounds.height();
        float ratio_src = (float) source.getWidth() / (float) source.getHeight();

        if (ratio_bounds > 1) {

            // The box is wider in proportion than the image, so height limits: a 200x100 box with
            // a square image gives top 5, bottom 95, width 90 and left (200 - 90) / 2 = 55.
            if (ratio_bounds > ratio_src) {

                dst.top = bounds.top + 5;
                dst.bottom = bounds.height() - 5;
                int width = (int) (ratio_src * dst.height());
                int salto = (bounds.width() - width) / 2;
                dst.left = bounds.left + salto;
                dst.right = bounds.left + salto + width;

            } else {

                // The image is wider in proportion, so width limits: a 200x100 box with a 4:1
                // image gives width 190, height 47 and top (100 - 47) / 2 = 26.
                dst.left = bounds.left + 5;
                dst.right = bounds.right - 5;
                int height = (int) (dst.width() / ratio_src);
                int salto = (bounds.height() - height) / 2;
                dst.top = bounds.top + salto;
                dst.bottom = bounds.top + salto + height;

            }

            canvas.drawBitmap(source, src, dst, this.paint);

        } else {

            if (ratio_bounds > ratio_src) {

                dst.top = bounds.top + 5;
                dst.bottom = bounds.height() - 5;
                int width = (int) (ratio_src * dst.height());
                int salto = (bounds.width() - width) / 2;
                dst.left = bounds.left + salto;
                dst.right = bounds.left + salto + width;

            } else {

                dst.left = bounds.left + 5;
                dst.right = bounds.right - 5;
                int height = (int) (dst.width() / ratio_src);
                int salto = (bounds.height() - height) / 2;
                dst.top = bounds.top + salto;
                dst.bottom = bounds.top + salto + height;

            }

            canvas.drawBitmap(source, src, dst, this.paint);

        }

    }

    /**
     * Lets the chart view render itself into bounds inset by 5 on each side; the cursor is not
     * moved.
     */
    protected void drawImage(TimeChartView image) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        Rect dst = new Rect();
        dst.top = bounds.top + 5;
        dst.left = bounds.left + 5;
        dst.right = bounds.right - 5;
        dst.bottom = bounds.bottom - 5;

        image.draw(canvas, dst);

    }

    /**
     * Image-only row built like drawLineImage; a null entry leaves its cell blank, but the next
     * cell still moves over by one cell width.
     */
    protected void drawLineImage(ArrayList<File> images) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        int boundWidth;
        int modulo;

        if (images.size() == 2) { // two items: each one takes two quarters of the width
            boundWidth = this.bounds.width() / 4;
            modulo = this.bounds.width() - (boundWidth * 4);
            boundWidth += boundWidth;
        } else {
            boundWidth = this.bounds.width() / images.size();
            modulo = this.bounds.width() - (images.size() * boundWidth);
        }

        this.bounds.right = boundWidth;

        for (int i = 0; i < images.size(); i++) {

            if (i == images.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            if (images.get(i) != null)
                drawImage(images.get(i));

            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Same cell layout for charts, each rendered into its own cell; null entries leave a gap in
     * the row.
     */
    protected void drawLineChart(ArrayList<TimeChartView> charts) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        int boundWidth;
        int modulo;

        if (charts.size() == 2) { // two items: each one takes two quarters of the width
            boundWidth = this.bounds.width() / 4;
            modulo = this.bounds.width() - (boundWidth * 4);
            boundWidth += boundWidth;
        } else {
            boundWidth = this.bounds.width() / charts.size();
            modulo = this.bounds.width() - (charts.size() * boundWidth);
        }

        this.bounds.right = boundWidth;

        for (int i = 0; i < charts.size(); i++) {

            if (i == charts.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            if (charts.get(i) != null)
                drawImage(charts.get(i));

            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += bounds.height();
        canvas.translate(0, bounds.height());

    }

    /**
     * Draws table cells with the given widths as one row centred on the page, ignoring the box's
     * horizontal edges. texts.size() sets the number of columns, so col_widths needs at least that
     * many entries.
     */
    protected void drawRow(Typeface typeface, int[] col_widths, ArrayList<String> texts) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        int total_width = 0;

        for (int width : col_widths) {
            total_width += width;
        }

        // center the row on the page
        this.bounds.left = (int) ((this.PAPER_WIDTH - total_width) / 2);

        // With PAPER_WIDTH 567 and widths 100, 200 and 100 the row starts at (567 - 400) / 2 = 83;
        // each pass sets right to left + width, draws, then moves left on, so the cells end at
        // 183, 383 and 483.
        for (int i = 0; i < texts.size(); i++) {

            this.bounds.right = this.bounds.left + col_widths[i];
            drawCell(typeface, texts.get(i));
            this.bounds.left += col_widths[i];

        }

        restoreBounds();

        CURSOR_Y += this.bounds.height();
        canvas.translate(0, this.bounds.height());

    }

    /**
     * Adds vertical space without drawing anything; unlike the other methods it needs only a
     * canvas.
     */
    protected void drawBlankLine(int height) {

        if (this.canvas == null) {
            return;
        }

        CURSOR_Y += height;
        canvas.translate(0, height);

    }

    /**
     * Draws equal-width table cells across bounds, with the remainder on the last cell, then
     * advances the cursor once by the row height.
     */
    protected void drawRow(Typeface typeface, ArrayList<String> texts) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        saveBounds();

        int boundWidth = this.bounds.width() / texts.size();
        int modulo = this.bounds.width() - (texts.size() * boundWidth);
        this.bounds.right = boundWidth;

        for (int i = 0; i < texts.size(); i++) {

            if (i == texts.size() - 1) {
                this.bounds.right = this.bounds.right + modulo;
            }

            drawCell(typeface, texts.get(i));
            this.bounds.left += boundWidth;
            this.bounds.right += boundWidth;

        }

        restoreBounds();

        CURSOR_Y += this.bounds.height();
        canvas.translate(0, this.bounds.height());

    }

    /**
     * Frames the whole row with a stroke three times the current width, restores the stroke, then
     * draws the cells normally, so a heavy outline surrounds thin cell borders.
     */
    protected void drawHighlightedRow(Typeface typeface, ArrayList<String> texts) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        float widthBk = this.paint.getStrokeWidth();
        this.paint.setStrokeWidth(3 * widthBk);

        drawSquare();

        this.paint.setStrokeWidth(widthBk);

        drawRow(typeface, texts);

    }

    /**
     * Tells whether a measurement row falls on one of the two times of a DAI or PI result. The
     * result must be above zero and both times positive; null input or any other object type gives
     * false.
     */
    protected boolean isHighlighted(Object o, Measure current) {

        if (o == null || current == null) {
            return false;
        }

        if (o instanceof ResultDAI) {

            ResultDAI rsl = (ResultDAI) o;

            if (!(rsl.getResult() > 0) || rsl.getTimeA() <= 0 || rsl.getTimeB() <= 0) {
                return false;
            }

            // DAI times are compared with the elapsed value as they are, so timeA 30 matches a
            // measurement with elapsed 30.
            return rsl.getTimeA() == current.getElapsed() || rsl.getTimeB() == current.getElapsed();

        } else if (o instanceof ResultPI) {

            // Example: timeA 1 and timeB 10 match the measurements with elapsed 60 and 600.
            ResultPI rsl = (ResultPI) o;

            if (!(rsl.getResult() > 0) || rsl.getTimeA() <= 0 || rsl.getTimeB() <= 0) {
                return false;
            }

            // PI times are in minutes, elapsed time is in seconds
            return rsl.getTimeA() * 60 == current.getElapsed() || rsl.getTimeB() * 60 == current.getElapsed();

        }

        return false;
    }

    /**
     * Draws a framed cell with 7-unit text 2 units from its left edge, centred vertically; spaces
     * are not doubled here and the cursor is not moved.
     */
    protected void drawCell(Typeface typeface, String text) {

        if (this.canvas == null || this.bounds == null || this.paint == null) {
            return;
        }

        drawSquare();

        paint.setTypeface(typeface);
        paint.setTextSize(7);

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        float y_coord = (float) (bounds.height() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f);
        y_coord += y_coord * TEXT_Y_ALIGN_FACTOR;

        canvas.drawText(text, bounds.left + 2, y_coord, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

    }

    /**
     * Draws a filled 30x10 box at the bottom-left of the drawable area with "page/total" in white,
     * centred on x = 15. canvas.save and restore, around the negative cursor translation, place it
     * in page coordinates without changing the cursor.
     */
    protected void drawPageNumber(int pageNumber, int totalPages, int brand_height) {

        this.canvas.save();
        this.canvas.translate(-CURSOR_X, -CURSOR_Y);

        float text_size_bk = paint.getTextSize();
        int text_color_bk = paint.getColor();

        this.canvas.translate(14, 14);
        // The page origin plus MARGIN is the corner of the drawable area; adding PAPER_HEIGHT - 10
        // puts the box's bottom on the bottom margin line.
        this.canvas.translate(0, PAPER_HEIGHT - 10);

        int width = 30;
        int height = 10;
        this.canvas.drawRect(0, 0, width, height, this.paint);

        paint.setTextSize(8);
        paint.setColor(0xFFFFFFFF);

        int pagin = pageNumber;
        String sm_page = pagin + "/" + totalPages;

        float text_height =
                (this.paint.getFontMetrics().descent -
                        this.paint.getFontMetrics().ascent);

        // The baseline is the ascent plus any space left after three text heights; in a 10-high
        // box with 8-unit text that space is negative, so it becomes 0 and the baseline sits one
        // ascent below the box top.
        float y = 0.0f + (this.paint.getFontMetrics().ascent * -1.0f) +
                (((height - (text_height * 3)) / 2) < 0 ? 0 : ((height - (text_height * 3)) / 2));

        // Centres the number on x = 15, the middle of the 30-wide box, so a text 12 wide starts at
        // 9.
        int x = (int)(15 - (this.paint.measureText(sm_page) / 2));

        this.canvas.drawText(sm_page, x + 0, y + 0, this.paint);

        paint.setTextSize(text_size_bk);
        paint.setColor(text_color_bk);

        this.canvas.restore();

    }

    /**
     * Right-hand variant: the same 30x10 box sits at the right end of the drawable area and shows
     * only the page number.
     */
    protected void drawPageNumber(int pageNumber) {

        this.canvas.save();
        this.canvas.translate(-CURSOR_X, -CURSOR_Y);

        float text_size_bk = paint.getTextSize();
        int text_color_bk = paint.getColor();

        this.canvas.translate(14, 14);
        this.canvas.translate(0, PAPER_HEIGHT - 10);

        int width = 30;
        int height = 10;
        this.canvas.drawRect(PAPER_WIDTH - width, 0, PAPER_WIDTH, height, this.paint);

        paint.setTextSize(8);
        paint.setColor(0xFFFFFFFF);

        String sm_page = pageNumber + "";

        float text_height =
                (this.paint.getFontMetrics().descent -
                        this.paint.getFontMetrics().ascent);

        float y = 0.0f + (this.paint.getFontMetrics().ascent * -1.0f) +
                (((height - (text_height * 3)) / 2) < 0 ? 0 : ((height - (text_height * 3)) / 2));

        int x = PAPER_WIDTH - width + (int)(15 - (this.paint.measureText(sm_page) / 2));

        this.canvas.drawText(sm_page, x + 0, y + 0, this.paint);

        paint.setTextSize(text_size_bk);
        paint.setColor(text_color_bk);

        this.canvas.restore();

    }

    /**
     * Draws the brand footer in page coordinates: a logo 20 units tall followed by three 5-unit
     * lines with the generated-by text, app name and version. The block is placed so the first
     * line ends 5 units before the right margin line and its top is BRAND_HEIGHT above the bottom
     * margin line.
     */
    protected void drawGeneratedBy() {

        if(this.canvas == null)
            return;

        this.canvas.save();
        this.canvas.translate(-CURSOR_X, -CURSOR_Y);

        float text_size_bk = this.paint.getTextSize();
        this.paint.setTextSize(5);

        try
        {
            Bitmap source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.brand_report);
            Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
            Rect dst = new Rect();
            dst.top = 0;
            dst.left = 0;
            dst.bottom = BRAND_HEIGHT - 5;
            // Integer scale factor for the logo: a 200x80 image gives ratio 4 and a 50x20
            // destination.
            int ratio = (int)(source.getHeight() / (float)dst.bottom);
            dst.right = (int)(source.getWidth() / (float)ratio);

            String text1 = activity.getString(R.string.md_report_generated);
            String text2 = activity.getString(R.string.app_name);
            String text3 = activity.getString(R.string.version) + ": " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

            float text_height =
                    (this.paint.getFontMetrics().descent -
                            this.paint.getFontMetrics().ascent);

            float x = 0.0f + dst.width() + 5;

            float y = 0.0f + (this.paint.getFontMetrics().ascent * -1.0f) +
                    (((dst.bottom - (text_height * 3)) / 2) < 0 ? 0 : ((dst.bottom - (text_height * 3)) / 2));

            Rect bounds = new Rect();
            this.paint.getTextBounds(text1, 0, text1.length(), bounds);

            this.canvas.translate((PAPER_WIDTH + MARGIN) - (x + bounds.width() + 5), (PAPER_HEIGHT + MARGIN) - (BRAND_HEIGHT));

            this.canvas.drawBitmap(source, src, dst, this.paint);

            this.canvas.drawText(text1, x + 0, y + 0, this.paint);
            this.canvas.drawText(text2, x + 0, y + text_height, this.paint);
            this.canvas.drawText(text3, x + 0, y + (text_height * 2), this.paint);

        }
        catch (Exception ignored)
        {
            // the brand footer is optional
        }
        finally
        {
            // Runs after a failure too, so the paint size and the canvas state are restored in
            // every case.
            this.paint.setTextSize(text_size_bk);
            this.canvas.restore();
        }

    }

    /**
     * Draws the app version name in 5-unit text, right-aligned to the right margin line and one
     * text height below the bottom margin line, in page coordinates. If the package info cannot be
     * read, nothing is drawn and the canvas is left untouched.
     */
    protected void drawGeneratedVersion() {

        if(this.canvas == null)
            return;

        String text;

        try {
            text = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return; // No proceed. version needed.
        }

        this.canvas.save();
        this.canvas.translate(-CURSOR_X, -CURSOR_Y);

        float text_size_bk = this.paint.getTextSize();
        this.paint.setTextSize(5);

        float text_height =
                (this.paint.getFontMetrics().descent -
                        this.paint.getFontMetrics().ascent);

        float x = PAPER_WIDTH + MARGIN - this.paint.measureText(text);
        float y = PAPER_HEIGHT + MARGIN;

        this.canvas.drawText(text, x, y + text_height, this.paint);

        this.paint.setTextSize(text_size_bk);
        this.canvas.restore();

    }

    /**
     * Copies all four edges into the single backup slot.
     */
    private void saveBounds() {
        this.boundsBackup.top = this.bounds.top;
        this.boundsBackup.left = this.bounds.left;
        this.boundsBackup.right =this.bounds.right;
        this.boundsBackup.bottom = this.bounds.bottom;
    }

    private void restoreBounds() {
        this.bounds.top = this.boundsBackup.top;
        this.bounds.left = this.boundsBackup.left;
        this.bounds.right = this.boundsBackup.right;
        this.bounds.bottom = this.boundsBackup.bottom;
    }

    /**
     * Moves the canvas origin and the cursor counters together. The counters are ints, so +=
     * narrows: from 0, a move of 21.5 shifts the canvas by 21.5 and the cursor by 21.
     */
    protected void moveCursor(float x, float y) {
        if (this.canvas != null) {
            CURSOR_X += x;
            CURSOR_Y += y;
            this.canvas.translate(x, y);
        }
    }

    /**
     * Backs up the cursor and pushes the canvas matrix; restoreCursor pops both, so the two calls
     * must be paired.
     */
    protected void saveCursor() {
        if(this.canvas != null) {
            CURSOR_Y_BK = CURSOR_Y;
            CURSOR_X_BK = CURSOR_X;
            this.canvas.save();
        }
    }

    /**
     * Zeroes the counters without touching the canvas, so it only matches a canvas that is still
     * at its page origin.
     */
    protected void resetCursor() {
        CURSOR_Y = 0;
        CURSOR_X = 0;
    }

    protected void restoreCursor() {
        if(this.canvas != null) {
            CURSOR_Y = CURSOR_Y_BK;
            CURSOR_X = CURSOR_X_BK;
            this.canvas.restore();
        }
    }

    /**
     * Writes the PDF into mReportsDir under filename, closes the document and, when share is set,
     * opens the send chooser for the file. The stream is closed before pdf.close runs; any failure
     * along the way is logged.
     */
    public void saveAs(String filename, PdfDocument pdf, boolean share) {
        File output = new File(mReportsDir, filename);
        try {
            try (FileOutputStream out = new FileOutputStream(output)) {
                pdf.writeTo(out);
            }
            pdf.close();
            if(share) {
                sendFile(output);
            }
        } catch (Exception e) {
            mLog.error("saveAs", e);
        }
    }

    /**
     * Shows the report file browser. The dialog and its listeners are built on the first call
     * only; later calls just reload the reports root and show it again. Because the listeners are
     * created once, the container dismissed by the close buttons is the one passed on that first
     * call.
     */
    public void uiShowReportsListDialog(final @Nullable Dialog container) {

        if (ui_dlg_reports == null) {

            ui_dlg_reports = new Dialog(activity, R.style.MyThemeCompat);
            ui_dlg_reports.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ui_dlg_reports.setCanceledOnTouchOutside(false);
            ui_dlg_reports.setCancelable(false);
            ui_dlg_reports.setContentView(R.layout.main_reports_manager);

            ui_dlg_reports.findViewById(R.id.ui_btn_close).setOnClickListener(v -> {
                if(container != null) {
                    container.dismiss();
                }
                ui_dlg_reports.dismiss();
            });

            // close button
            ui_dlg_reports.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> {
                if(container != null) {
                    container.dismiss();
                }
                ui_dlg_reports.dismiss();
            });

            // Filemanager
            final ListView ui_ltw_reports = ui_dlg_reports.findViewById(R.id.ui_ltw_reports);
            final ReportItemAdapter adapter = new ReportItemAdapter(activity);
            ui_ltw_reports.setAdapter(adapter);
            ui_ltw_reports.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // In single-choice mode a tap opens a file or moves into a folder; in multiple-choice
            // mode it recounts the checked rows to enable rename for exactly one and share or
            // delete for one or more.
            ui_ltw_reports.setOnItemClickListener((parent, view, position, id) -> {
                if (ui_ltw_reports.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                    int index = ui_ltw_reports.getCheckedItemPosition();
                    if (index > -1) {
                        ReportItem item = adapter.getItem(index);
                        if(item != null && item.getFile() != null) {
                            if(item.getFile().isFile()) {
                                openFile(item.getFile());
                                // The choice is cleared so the opened file does not stay checked.
                                ui_ltw_reports.clearChoices();
                            } else {
                                manageReports(ui_dlg_reports, item.getFile());
                            }
                        }
                    }
                    // The selection buttons stay disabled while browsing in single-choice mode.
                    ui_dlg_reports.findViewById(R.id.ui_btn_rename).setEnabled(false);
                    ui_dlg_reports.findViewById(R.id.ui_btn_share).setEnabled(false);
                    ui_dlg_reports.findViewById(R.id.ui_btn_delete).setEnabled(false);
                } else {
                    SparseBooleanArray checkedItems = ui_ltw_reports.getCheckedItemPositions();
                    int checkedItemCount = 0;
                    for (int i = 0; i < checkedItems.size(); ++i) {
                        if (checkedItems.keyAt(i) >= 0 && checkedItems.valueAt(i)) {
                            checkedItemCount++;
                        }
                    }
                    ui_dlg_reports.findViewById(R.id.ui_btn_rename).setEnabled(checkedItemCount == 1);
                    ui_dlg_reports.findViewById(R.id.ui_btn_share).setEnabled(checkedItemCount > 0);
                    ui_dlg_reports.findViewById(R.id.ui_btn_delete).setEnabled(checkedItemCount > 0);
                }
            });

            // A long press switches to multiple choice, checks the pressed row and shows
            // checkboxes; returning true consumes the press, so no normal click follows it.
            ui_ltw_reports.setOnItemLongClickListener((parent, view, position, id) -> {
                ui_ltw_reports.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ui_ltw_reports.setItemChecked(position, true);
                ui_ltw_reports.setSelection(position);
                ui_dlg_reports.findViewById(R.id.ui_btn_rename).setEnabled(getSelectedIndexes(ui_ltw_reports).size() == 1);
                ui_dlg_reports.findViewById(R.id.ui_btn_share).setEnabled(true);
                ui_dlg_reports.findViewById(R.id.ui_btn_delete).setEnabled(true);
                adapter.setShowCheckBox(true);
                return true;
            });

            ui_dlg_reports.findViewById(R.id.ui_btn_rename).setEnabled(false);
            ui_dlg_reports.findViewById(R.id.ui_btn_share).setEnabled(false);
            ui_dlg_reports.findViewById(R.id.ui_btn_delete).setEnabled(false);

            // Back on key-up first leaves selection mode and disables the buttons; only a back
            // with no checkboxes showing closes the dialog, which is otherwise not cancelable.
            ui_dlg_reports.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if(adapter.isCheckBoxVisible()) {
                        adapter.setShowCheckBox(false);
                        ui_ltw_reports.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        ui_ltw_reports.clearChoices();
                        ui_dlg_reports.findViewById(R.id.ui_btn_rename).setEnabled(false);
                        ui_dlg_reports.findViewById(R.id.ui_btn_share).setEnabled(false);
                        ui_dlg_reports.findViewById(R.id.ui_btn_delete).setEnabled(false);
                    } else {
                        ui_dlg_reports.dismiss();
                    }
                }
                return false;
            });

            // Rename acts only when exactly one row is checked.
            ui_dlg_reports.findViewById(R.id.ui_btn_rename).setOnClickListener(v -> {
                List<Integer> items = getSelectedIndexes(ui_ltw_reports);
                if(items.size() == 1) {
                    ReportItem item = adapter.getItem(items.get(0));
                    uiShowRenameDialog(item.getFile());
                }
            });

            // Shares every checked file in one send-multiple intent, keeping the order of their
            // list positions.
            ui_dlg_reports.findViewById(R.id.ui_btn_share).setOnClickListener(v -> {
                List<Integer> items = getSelectedIndexes(ui_ltw_reports);
                if(items.size() > 0) {
                    File[] files = new File[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        ReportItem item = adapter.getItem(items.get(i));
                        files[i] = item.getFile();
                    }
                    sendFiles(files);
                }
            });

            // Asks for confirmation; on yes the checked entries are deleted and the list goes back
            // to the reports root.
            ui_dlg_reports.findViewById(R.id.ui_btn_delete).setOnClickListener(v -> {
                Dialog dlg = new Dialog(activity, R.style.MyThemeCompat);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setCanceledOnTouchOutside(false);
                dlg.setContentView(R.layout.dialog_yes_no_white);
                if (dlg.getWindow() != null) {
                    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                ((TextView)dlg.findViewById(R.id.dlg_title)).setText(R.string.erase);
                ((TextView)dlg.findViewById(R.id.message)).setText(R.string.delete_confirmation);
                ((ImageView)dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                dlg.findViewById(R.id.btn_no).setOnClickListener(v1 -> dlg.dismiss());
                // close button
                dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dlg.dismiss());
                dlg.findViewById(R.id.btn_yes).setOnClickListener(v12 -> {
                    deleteFile(ui_ltw_reports);
                    manageReports(ui_dlg_reports, mReportsDir);
                    dlg.dismiss();

                });
                dlg.show();
            });

        }

        manageReports(ui_dlg_reports, mReportsDir);
        ui_dlg_reports.show();

    }

    /**
     * The array can keep entries for rows that were unchecked, with value false, so only true
     * entries are returned, in ascending position order.
     */
    private List<Integer> getSelectedIndexes(@NonNull ListView listView) {
        List<Integer> items = new ArrayList<>();
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size();i++) {
            if (checkedItems.keyAt(i) >= 0  && checkedItems.valueAt(i)) {
                items.add(checkedItems.keyAt(i));
            }
        }
        return items;
    }

    /**
     * Deletes each checked entry, folders together with their contents; the first failure is
     * logged and ends the loop.
     */
    private void deleteFile(@NonNull ListView listView) {

        List<Integer> selectedItems = getSelectedIndexes(listView);

        try {
            ReportItemAdapter adapter = (ReportItemAdapter)listView.getAdapter();
            for (Integer index : selectedItems) {
                delete(adapter.getItem(index).getFile());
            }
        } catch (Exception e){
            mLog.error("deleteFile", e);
        }

    }

    /**
     * Recursive delete: files and empty folders are removed at once, other folders lose their
     * children first so the folder itself can then be removed.
     */
    private void delete(File file) {
        if(file == null) {
            return;
        }
        if(file.isFile() || (file.isDirectory() && file.listFiles() != null && Objects.requireNonNull(file.listFiles()).length == 0)) {
            file.delete();
        } else {
            for (File child : Objects.requireNonNull(file.listFiles())) {
                delete(child);
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Prompts for a new name, pre-filled with the current one; ".pdf" is appended unless the name
     * already ends with it in any case, so "march" becomes "march.pdf" while "a.PDF" is kept.
     */
    private void uiShowRenameDialog(@NonNull File file) {
        final Dialog dlg_input = new Dialog(activity);
        dlg_input.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg_input.setCanceledOnTouchOutside(false);
        dlg_input.setContentView(R.layout.dialog_input_white);
        if (dlg_input.getWindow() != null) {
            dlg_input.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg_input.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dlg_input.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ((TextView)dlg_input.findViewById(R.id.dlg_title)).setText(R.string.rename);
        dlg_input.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        dlg_input.findViewById(R.id.ui_txw_message).setVisibility(View.GONE);

        ((Button)dlg_input.findViewById(R.id.ui_btn_no)).setText(R.string.cancel);
        dlg_input.findViewById(R.id.ui_btn_no).setOnClickListener(view1 -> dlg_input.dismiss());

        dlg_input.findViewById(R.id.btn_close_dlg).setOnClickListener(view1 -> dlg_input.dismiss());

        final TextView edt_field = (TextView)dlg_input.findViewById(R.id.ui_edt_field);
        edt_field.setText(file.getName());

        ((Button)dlg_input.findViewById(R.id.ui_btn_yes)).setText(R.string.rename);
        dlg_input.findViewById(R.id.ui_btn_yes).setOnClickListener(view2 -> {
            String newName = edt_field.getText().toString();
            if(!newName.toLowerCase().endsWith(".pdf")) {
                newName = newName + ".pdf";
            }
            renameFile(file, newName);
            // The list is reloaded from the reports root, even when a subfolder was being shown.
            manageReports(ui_dlg_reports, mReportsDir);
            dlg_input.dismiss();
        });

        dlg_input.show();

    }

    /**
     * Keeps the file in its current folder; the result of renameTo is ignored, so a failed rename
     * shows the old name after the refresh.
     */
    private void renameFile(@NonNull File file, @NonNull String newName) {
        try {
            File to = new File(file.getAbsoluteFile().getParentFile(), newName);
            //noinspection ResultOfMethodCallIgnored
            file.renameTo(to);
        } catch (Exception e) {
            mLog.error("renameFile", e);
        }
    }

    /**
     * Fills the list with the direct entries of root, in the order listFiles returns them, and
     * resets selection state. Null input or a file as root does nothing; other errors, including a
     * null listing, are logged.
     */
    private void manageReports(Dialog dlg, File root){
        try {
            if(root == null || root.isFile() || dlg == null) {
                return;
            }
            dlg.findViewById(R.id.ui_btn_rename).setEnabled(false);
            dlg.findViewById(R.id.ui_btn_share).setEnabled(false);
            dlg.findViewById(R.id.ui_btn_delete).setEnabled(false);
            ListView listView = dlg.findViewById(R.id.ui_ltw_reports);
            listView.clearChoices();
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ReportItemAdapter adapter = (ReportItemAdapter)listView.getAdapter();
            List<ReportItem> files = new ArrayList<>();
            for(File file : Objects.requireNonNull(root.listFiles())) {
                files.add(new ReportItem(file));
            }
            adapter.clear();
            adapter.setShowCheckBox(false);
            adapter.setItens(files);
            listView.invalidateViews();
        } catch (Exception e) {
            mLog.error("manageReports", e);
        }
    }

    /**
     * Asks for the export file name and whether to share, then passes both to the listener. The
     * share choice is written to preferences as soon as the spinner changes, not only on export.
     */
    public void uiShowExportOptionsDialog(String filename, final ReportProviderListener reportListener) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_export_options);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ((TextView)dialog.findViewById(R.id.dlg_title)).setText(R.string.export);
        ((ImageView)dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_export);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());

        // close button
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        final TextView edt_name = dialog.findViewById(R.id.ui_edt_name);
        edt_name.setText(filename);

        final Spinner spinner = dialog.findViewById(R.id.ui_spn_share_files);
        // Spinner position 0 means share and any other position means no sharing.
        spinner.setSelection(isShareFile() ? 0 : 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setShareFile(position == 0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dialog.findViewById(R.id.btn_export).setOnClickListener(view -> {
            String filename1 = edt_name.getText().toString();
            // Same ".pdf" rule as rename: "test" is exported as "test.pdf".
            if(!filename1.toLowerCase().endsWith(".pdf")) {
                filename1 = filename1 + ".pdf";
            }
            reportListener.onExportOptions(filename1, isShareFile());
            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Stored share choice, false until it has been set once.
     */
    public boolean isShareFile() {
        return this.sharedPref.getBoolean(PREFS_SHOW_SHARING, false);
    }

    public void setShareFile(boolean share) {
        this.sharedPref.edit().putBoolean(PREFS_SHOW_SHARING, share).apply();
    }

    /**
     * Report path in the general report folder, named after the stored title or "Report" when it
     * is empty; a title "Pump A" gives "Pump A.pdf".
     */
    public File getReportFile() {
        File dest = StorageManager.getGeneralReportDir(activity);
        String title = getReportTitle();
        String name = (title.isEmpty() ? "Report" : title) + ".pdf";
        return new File(dest, name);
    }

    /**
     * Stored trimmed; the cover page treats an empty title as absent and skips the title box.
     */
    public void setReportTitle(String title) {
        this.sharedPref.edit().putString(PREFS_REPORT_TITLE, title.trim()).apply();
    }

    /**
     * Returns "" when no title was stored.
     */
    public String getReportTitle() {
        return this.sharedPref.getString(PREFS_REPORT_TITLE, "");
    }

    public void setReportSubtitle(String subtitle) {
        this.sharedPref.edit().putString(PREFS_REPORT_SUBTITLE, subtitle.trim()).apply();
    }

    public String getReportSubtitle() {
        return this.sharedPref.getString(PREFS_REPORT_SUBTITLE, "");
    }

    /**
     * Recipient and author are trimmed and stored the same way; the cover page prints them centred
     * near its top and bottom.
     */
    public void setReportRecipient(String recipient) {
        this.sharedPref.edit().putString(PREFS_REPORT_RECIPIENT, recipient.trim()).apply();
    }

    public String getReportRecipient() {
        return this.sharedPref.getString(PREFS_REPORT_RECIPIENT, "");
    }

    public void setReportAuthor(String author) {
        this.sharedPref.edit().putString(PREFS_REPORT_AUTHOR, author.trim()).apply();
    }

    public String getReportAuthor() {
        return this.sharedPref.getString(PREFS_REPORT_AUTHOR, "");
    }

    /**
     * Sends uri through a chooser; a missing handler is only logged. The second setType replaces
     * the first, so the send intent's type is application/octet-stream.
     */
    public void sendFile(@NonNull Uri uri) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The chooser offers viewIntent first through EXTRA_INITIAL_INTENTS. Explicit grants give
        // read and write access to every activity resolved for the send intent.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("plain/text");
        sharingIntent.setType("application/octet-stream");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Report");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.setDataAndType(uri, "application/pdf");
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent intent = Intent.createChooser(sharingIntent, "Send report...");
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { viewIntent });

        try {
            // Grants are made before startActivity so whichever of these apps is picked can open
            // the stream.
            for (ResolveInfo resInfo : activity.getPackageManager().
                    queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                String packageName = resInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);

        } catch (ActivityNotFoundException exception) {
            mLog.error("sendFile", exception);
        }

    }

    /**
     * File form of sendFile: turns the file into a content URI with the application package name
     * as FileProvider authority; the view entry uses application/pdf for .pdf names and
     * application/msword for any other name.
     */
    public void sendFile(@NonNull File file) {

        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName(), file);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("plain/text");
        sharingIntent.setType("application/octet-stream");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Report");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        String mime = "application/msword";
        if(file.getName().toLowerCase().endsWith(".pdf")) {
            mime = "application/pdf";
        }

        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.setDataAndType(uri, mime);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent intent = Intent.createChooser(sharingIntent, "Send report...");
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { viewIntent });

        try {
            for (ResolveInfo resInfo : activity.getPackageManager().
                    queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                String packageName = resInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);

        } catch (ActivityNotFoundException exception) {
            mLog.error("sendFile", exception);
        }

    }

    /**
     * Shares several files in one ACTION_SEND_MULTIPLE intent, started directly without a chooser;
     * each resolving app gets read and write grants for every URI.
     */
    public void sendFiles(File... files) {

        ArrayList<Uri> uriList = new ArrayList<>();
        for (File file : files) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName(), file);
            uriList.add(uri);
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("plain/text");
        sharingIntent.setType("application/octet-stream");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Report");
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        try {
            for (ResolveInfo resInfo : activity.getPackageManager().
                    queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                String packageName = resInfo.activityInfo.packageName;
                for (Uri uri : uriList) {
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            activity.startActivity(sharingIntent);
        } catch (ActivityNotFoundException exception) {
            mLog.error("sendFiles", exception);
        }
    }

    /**
     * Opens the file as a PDF in a viewer after granting each matching app access; with no viewer
     * installed the error is logged.
     */
    public void openFile(@NonNull File file) {

        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName(), file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {

            for (ResolveInfo resInfo : activity.getPackageManager().
                    queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                String packageName = resInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            activity.startActivity(intent);

        } catch (ActivityNotFoundException exception) {
            mLog.error("openFile", exception);
        }
    }

    /**
     * Removes the direct children of tempDir and then tempDir itself; the results of the deletes
     * are ignored.
     */
    protected void deleteTempFolder() {
        if(tempDir != null && tempDir.exists()) {
            File[] files = tempDir.listFiles();
            if(files != null) {
                for(File file : files) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            tempDir.delete();
        }
    }

    /**
     * Adds a cover page unless recipient, title, subtitle and author are all empty and no logo
     * file exists. Every position comes from CURSOR_Y, which counts from the page origin:
     * recipient near the top, title ending at half height, subtitle under it, logo and author near
     * the bottom, version in the bottom margin.
     */
    public void createCoverPage(PdfDocument pdfDocument) {

        File logo = StorageManager.getLogo(activity);

        if(
                getReportRecipient().isEmpty() &&
                getReportTitle().isEmpty() &&
                getReportSubtitle().isEmpty() &&
                getReportAuthor().isEmpty()&&
                !logo.exists()
        ) {
            return;
        }

        // create a page description
        PdfDocument.PageInfo pageInfo;

        // English locales get Letter size and all others A4; the page number is one past the pages
        // already in the document.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(),
                    pdfDocument.getPages().size() + 1).create();
        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(),
                    pdfDocument.getPages().size() + 1).create();
        }

        CURSOR_Y = CURSOR_X = 0;
        PAPER_WIDTH = pageInfo.getPageWidth() - (MARGIN * 2);
        PAPER_HEIGHT = pageInfo.getPageHeight() - (MARGIN * 2);

        // start a page
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        canvas = page.getCanvas();
        // Shifts the whole page by the margin so box coordinates start inside it.
        moveCursor(MARGIN, MARGIN);

        // draw header
        this.top(0).left(0).right(PAPER_WIDTH).bottom(PAPER_HEIGHT);
        // After this move and the 25-high recipient line CURSOR_Y is 14 + 56 + 25 = 95, and 155
        // after the 60-unit gap.
        moveCursor(0, MARGIN * 4);
        this.top(0).left(0).right(PAPER_WIDTH).bottom(BRAND_HEIGHT);
        this.drawLine(getReportRecipient(), 16, Typeface.DEFAULT, Paint.Align.CENTER);
        moveCursor(0, 60);

        // draw body
        if(!getReportTitle().isEmpty()) {
            // Moves so CURSOR_Y becomes PAPER_HEIGHT / 2 - 25, so the 25-high title box ends at
            // page y PAPER_HEIGHT / 2.
            moveCursor(0, (PAPER_HEIGHT/2 - CURSOR_Y) - (BRAND_HEIGHT));
            this.top(0).left(0).right(PAPER_WIDTH).bottom(BRAND_HEIGHT);
            this.drawTitle(getReportTitle());
        }

        // The subtitle follows directly below the title, or below the recipient gap when there is
        // no title.
        this.top(0).left(0).right(PAPER_WIDTH).bottom(BRAND_HEIGHT - 5);
        this.drawLine(getReportSubtitle(), 13, Typeface.DEFAULT, Paint.Align.CENTER);

        if(logo.exists()) {
            // bottom(100) keeps the previous top, left and right, so the logo is fitted into a
            // full-width box 100 high whose top is at page y PAPER_HEIGHT - 186; drawImage does
            // not move the cursor.
            bottom(100);
            moveCursor(0, (PAPER_HEIGHT - CURSOR_Y)- 100 - (MARGIN * 4) - 30);
            this.drawImage(logo);
        }

        // draw footer
        moveCursor(0, (PAPER_HEIGHT - CURSOR_Y) - (MARGIN * 4) - 20);
        // The author line starts at page y PAPER_HEIGHT - 76 whatever was drawn above, because the
        // preceding move is computed from CURSOR_Y.
        this.top(0).left(0).right(PAPER_WIDTH).bottom(BRAND_HEIGHT - 5);
        this.drawLine(getReportAuthor(), 16, Typeface.DEFAULT, Paint.Align.CENTER);
        this.drawGeneratedVersion();

        // finish the page
        pdfDocument.finishPage(page);
    }

    /**
     * Predicts how many index pages createIndexPages will add: 0 for a single summary, otherwise
     * at least 1. Each entry uses LINE_INDEX of the room left under the title; if PAPER_HEIGHT
     * were 764 that room is 676, 45 entries fit the first page and the 46th starts a second.
     * PAPER_HEIGHT is overwritten as a side effect.
     */
    public int getIndexPagesCount(PdfDocument pdfDocument, List<TestSummary> summaryList, List<String> testTypesRes) {

        if(summaryList.size() == 1) {
            return 0;
        }

        int pages = 1;

        // create a page description
        PdfDocument.PageInfo pageInfo;

        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(),
                    pdfDocument.getPages().size() + 1).create();
        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(),
                    pdfDocument.getPages().size() + 1).create();
        }

        PAPER_HEIGHT = pageInfo.getPageHeight() - (MARGIN * 2);

        int pageHeight = PAPER_HEIGHT - MARGIN_INDEX - TITLE_INDEX - (LINE_INDEX * 1) - 6;
        int remainingHeight = pageHeight;

        for(TestSummary testSummary : summaryList) {
            if(remainingHeight < LINE_INDEX) {
                // The overflowing entry is counted on the new page, so its line comes out of the
                // fresh room, as createIndexPages draws it there.
                remainingHeight = pageHeight - LINE_INDEX;
                pages++;
            } else {
                remainingHeight -= LINE_INDEX;
            }
        }

        return pages;

    }

    /**
     * A single summary gets no index; any other list, including an empty one, gets at least one
     * index page.
     */
    public void createIndexPage(PdfDocument pdfDocument, List<TestSummary> summaryList, List<String> testTypesRes) {

        if(summaryList.size() == 1) {
            return;
        }

        createIndexPages(pdfDocument, summaryList, testTypesRes);

    }

    // Draws the index entries, continuing on new pages while entries are left
    private void createIndexPages(PdfDocument pdfDocument, List<TestSummary> summaryList, List<String> testTypesRes) {

        // create a page description
        PdfDocument.PageInfo pageInfo;

        // Each call builds one page; when the room runs out it finishes the page and recurses with
        // the entries not yet drawn, so page size and breaks match getIndexPagesCount.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.Letter.getWidth(), Paper.Letter.getHeight(),
                    pdfDocument.getPages().size() + 1).create();
        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(Paper.A4.getWidth(), Paper.A4.getHeight(),
                    pdfDocument.getPages().size() + 1).create();
        }

        CURSOR_Y = CURSOR_X = 0;
        PAPER_WIDTH = pageInfo.getPageWidth() - (MARGIN * 2);
        PAPER_HEIGHT = pageInfo.getPageHeight() - (MARGIN * 2);

        // start a page
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        canvas = page.getCanvas();

        // Content starts MARGIN_INDEX down; there is no horizontal move, so left edges come only
        // from bounds.
        moveCursor(0, MARGIN_INDEX);

        // draw header
        this.top(0).left(MARGIN_INDEX).right(PAPER_WIDTH).bottom(TITLE_INDEX);
        this.drawLine(activity.getString(R.string.index), 16, Typeface.DEFAULT_BOLD, Paint.Align.LEFT);
        moveCursor(0, MARGIN * 1.5F);

        // draw content
        int remainingHeight = PAPER_HEIGHT - MARGIN_INDEX - TITLE_INDEX - (LINE_INDEX * 1) - 6;

        // Entries are indented 84 units and are 15 high, the LINE_INDEX used by the room count.
        this.top(0).left(MARGIN_INDEX * 2).right(PAPER_WIDTH).bottom(LINE_INDEX);

        // Copy from which each drawn entry is removed; whatever is left is handed to the next
        // page.
        List<TestSummary> indexItemsList = new ArrayList<>(summaryList);

        for(TestSummary testSummary : summaryList ) {

            if(remainingHeight >= LINE_INDEX) {
                remainingHeight -= LINE_INDEX;
                indexItemsList.remove(testSummary);
            } else {
                this.drawGeneratedVersion();
                pdfDocument.finishPage(page);
                createIndexPages(pdfDocument, indexItemsList, testTypesRes);
                return;
            }

            String type;
            // Type codes index testTypesRes; a code past its end prints "Unknown".
            if(testSummary.getType() < testTypesRes.size()) {
                type = testTypesRes.get(testSummary.getType());
            } else {
                type = "Unknown";
            }
            // The page number is read from the summary itself, so summaries need their page
            // numbers before the index is drawn.
            this.drawLineIndex(type + " - " + testSummary.getSubgroup(), testSummary.getPageNumber(), 9, Typeface.DEFAULT);

        }

        // finish the page
        this.drawGeneratedVersion();
        pdfDocument.finishPage(page);

    }

    /**
     * Subclasses return their report's page count; the base class throws.
     */
    public int getPageCount() {
        throw new UnsupportedOperationException("Must implement on child class: " + getClass());
    }

    public int getMargin() {
        return MARGIN;
    }

}
