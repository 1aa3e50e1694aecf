package com.soldarix.bluelogg.filesmanager;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldarix.bluelogg.R;

/**
 * Helper class to build views and ViewGroups.
 */
public class ViewBuilder {

    /**
     * The builder keeps a single current row; createRow replaces it and the addText and addTitle
     * calls append cells to it.
     */
    private final Context mContext;
    /**
     * Null until createRow is first called. Until then every add call is silently skipped and
     * getRow returns null.
     */
    private TableRow mTableRow;

    public ViewBuilder(Context context) {
        mContext = context;
    }

    /**
     * @return RecyclerView with MATCH_PARENT LayoutParams and passed padding in Dips.
     */
    public RecyclerView getRecyclerView(int padding) {
        // Converts dp to whole pixels, rounded to nearest. For example, padding 8 at density 1.5
        // gives 12 px.
        int dip = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        padding, mContext.getResources().getDisplayMetrics()));

        RecyclerView rv = new RecyclerView(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rv.setLayoutParams(layoutParams);
        // The same pixel value is applied to all four sides.
        rv.setPadding(dip, dip, dip, dip);
        return rv;
    }

    /**
     * @return LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
     */
    public LinearLayout getLinearLayout(int orientation) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(orientation);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);

        return linearLayout;
    }

    /**
     * @return linearLayout with specified paddings in Dips;
     */
    public LinearLayout getLinearLayout(int orientation, int padding) {
        // Layout params come from the single-argument overload. Padding is added on top of them.
        LinearLayout linearLayout = getLinearLayout(orientation);
        int dip = dpToPx(padding);
        linearLayout.setPadding(dip, dip, dip, dip);
        return linearLayout;
    }

    /**
     * @return TableLayout LayoutParams.MATCH_PARENT width and height
     */
    public TableLayout getTableLayout() {
        TableLayout tableLayout = new TableLayout(mContext);
        TableLayout.LayoutParams layoutParams =
                new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        tableLayout.setLayoutParams(layoutParams);

        return tableLayout;
    }

    /**
     * @return TableLayout LayoutParams.MATCH_PARENT width and height, with specified paddings in Dips;
     */
    public TableLayout getTableLayout(int padding) {
        TableLayout tableLayout = getTableLayout();
        // Same dp-to-pixel rounding as dpToPx, so the two paths give identical padding for the
        // same input.
        int dip = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        padding, mContext.getResources().getDisplayMetrics()));
        tableLayout.setPadding(dip, dip, dip, dip);
        return tableLayout;
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 2.625 gives 7.875, which rounds to
     * 8 px.
     */
    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, mContext.getResources().getDisplayMetrics()));
    }

    /**
     * Drops the reference to any previous row. Call getRow before this if the previous row is
     * still needed. Returns this so calls can be chained.
     */
    public ViewBuilder createRow() {
        mTableRow = new TableRow(mContext);
        TableRow.LayoutParams layoutParams =
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT);
        mTableRow.setLayoutParams(layoutParams);
        return this;
    }

    public ViewBuilder addText(int id) {
        // With no row started, the call is a no-op that still returns this, so chains never break.
        if (mTableRow != null) {
            mTableRow.addView(getTextViewForRow(id));
        }
        return this;
    }

    public ViewBuilder addText(String text) {
        if (mTableRow != null) {
            mTableRow.addView(getTextViewForRow(text));
        }
        return this;
    }

    public ViewBuilder addText(int id, Typeface typeface) {
        if (mTableRow != null) {
            mTableRow.addView(getTextViewForRow(id, typeface));
        }
        return this;
    }


    /**
     * @param id to retrieve value from resources;
     * @param span, number of columns;
     */
    public ViewBuilder addTitle(int id, int span) {
        if (mTableRow != null) {
            // buildTextView always sets TableRow.LayoutParams, so the span is applied to every
            // title built here. The span is the number of columns the cell covers.
            TextView textView = getTextViewForRow(id);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // getDimension already returns pixels. Passing COMPLEX_UNIT_PX keeps the size from
            // being scaled by density a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimension(R.dimen.title_text_size));
            if ( textView.getLayoutParams() instanceof TableRow.LayoutParams) {
                ((TableRow.LayoutParams) textView.getLayoutParams()).span = span;
            }
            mTableRow.addView(textView);
        }
        return this;
    }

    /**
     * Returns current row when work is done. Null if not available;
     */
    public TableRow getRow() {
        return mTableRow;
    }

    /**
     * @param text to display;
     * @param typeface;
     */
    public ViewBuilder addText(String text, Typeface typeface) {
        if (mTableRow != null) {
            mTableRow.addView(getTextViewForRow(text, typeface));
        }
        return this;
    }

    /**
     * @param text to display;
     * @param typeface;
     * @param drawable , that will be placed behind text;
     */
    public ViewBuilder addText(String text, Typeface typeface, Drawable drawable) {
        if (mTableRow != null) {
            TextView textView = getTextViewForRow(text, typeface);
            // A null drawable leaves the style's default background in place.
            if (drawable != null) {
                textView.setBackground(drawable);
            }
            mTableRow.addView(textView);
        }
        return this;
    }

    /**
     * @return TableRow with LayoutParams width = LayoutParams.MATCH_PARENT, height = LayoutParams.MATCH_PARENT:
     */
    public TableRow getTableRow() {
        // Independent of the builder's current row. Calling this never changes what getRow
        // returns.
        TableRow tableRow = new TableRow(mContext);
        TableRow.LayoutParams layoutParams =
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT);
        tableRow.setLayoutParams(layoutParams);
        return tableRow;
    }


    /**
     * @return TextView with LayoutParams.WRAP_CONTENT width and height
     *  and resource string based on passed id.
     */
    public TextView getTextViewForRow(int id, Typeface typeface) {
        // The id must name a string resource. getString throws Resources.NotFoundException
        // otherwise.
        return getTextViewForRow(mContext.getString(id), typeface);
    }

    /**
     * @return TextView with LayoutParams.WRAP_CONTENT width and height
     */
    public TextView getTextViewForRow(int id) {
        return getTextViewForRow(mContext.getString(id), Typeface.DEFAULT);
    }

    /**
     * @return TextView with LayoutParams.WRAP_CONTENT width and height
     * and specified Typeface
     */
    public TextView getTextViewForRow(String text, Typeface typeface) {
        TextView textView = buildTextView();
        textView.setText(text);
        // The typeface is set after the text appearance, so it overrides any typeface from the
        // style.
        textView.setTypeface(typeface);
        return textView;
    }

    /**
     * @return TextView with LayoutParams.WRAP_CONTENT width and height
     * and padding 5px all around the corners;
     */
    public TextView getTextViewForRow(String text) {
        // No typeface is set here, so the one from the text appearance style stays.
        TextView textView = buildTextView();
        textView.setText(text);
        return textView;
    }

    /**
     * @return TextView with LayoutParams.WRAP_CONTENT width and height
     * and padding 5px all around the corners;
     */
    private TextView buildTextView() {
        TextView textView = new TextView(mContext);
        // The style is applied first so that the later typeface and padding calls take precedence
        // over it.
        TextViewCompat.setTextAppearance(textView, R.style.style_label_black);
        TableRow.LayoutParams layoutParams =
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // Padding is in raw pixels, not dp, so it looks smaller on denser screens.
        textView.setPadding(5,5,5,5);
        return textView;
    }
}
