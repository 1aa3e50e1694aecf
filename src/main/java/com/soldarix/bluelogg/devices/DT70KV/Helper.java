/*
 * Builds and shows the modal dialogs of a device screen: a number picker, a minutes and seconds
 * timer picker, generic titled dialogs with spinners, and two reusable warning dialogs. Each
 * picker reads its starting value from a TextView label. It checks the entry against a range after
 * rounding down to a step, then writes the accepted value back into the same label, so the label
 * text is also the stored value. The lock warning and internal error dialogs are built on their
 * first call and kept in fields, so later calls show the same instance again. Every dialog belongs
 * to the Activity given to the constructor.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.InputFilterMinMax;

import java.text.DecimalFormat;

public class Helper {

    /**
     * Pads to at least two digits, for example 5 becomes "05", so timer labels keep the "mm:ss"
     * shape that pickTimer splits on the colon.
     */
    private final DecimalFormat format02 = new DecimalFormat("00");
    private final Activity activity;

    private Dialog internalErrorDialog;
    private Dialog warnDialog;

    Helper(Activity activity) {
        this.activity = activity;
    }

    /**
     * text is a string resource id for the title. The label is expected to read "value unit", the
     * same form this method writes back on save.
     */
    void pickNumber(final TextView label, int text, final String unit, final int min, final int max, final int step) {

        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(activity.getString(text));
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_options));
        final EditText number = dialog.findViewById(R.id.et_number);
        final TextView warning = dialog.findViewById(R.id.tv_warning);

        ((TextView) dialog.findViewById(R.id.tv_unit)).setText(unit);

        // Strips the unit so the field holds only the number; for a label "120 V" with unit "V",
        // the field starts as "120".
        String currentText = label.getText().toString().replace(unit, "").trim();

        number.setText(currentText);
        // Selects the whole prefilled value so the first keystroke replaces it.
        number.setSelection(0, number.getText().length());
        number.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open. Save, cancel, the close button and the back key all hide
        // it again, because each path ends the dialog.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        // Range hint under the field, for example min 0, max 500, unit "V" gives "0 V - 500 V"
        // followed by the formatted step text; it turns to the warning color on a rejected entry.
        warning.setText(activity.getString(R.string.range) + ": " + min + " " + unit + " - " + max + " " + unit + " " + "(" + activity.getString(R.string.step, step + " " + unit) + ")");

        ((Button) dialog.findViewById(R.id.bt_save)).setOnClickListener(view -> {
            // An empty field is ignored and the dialog stays open.
            if (number.getText().toString().equals("")) return;

            int number_int;
            try {
                // Input that does not parse as an int is ignored in the same way, with no message.
                number_int = Integer.parseInt(number.getText().toString().replace(unit, "").trim());
            } catch (NumberFormatException e) {
                return;
            }
            // Rounds down to a multiple of step by integer division, for example step 10 turns 127
            // into 120. The division truncates toward zero, so -7 with step 5 gives -5. step must
            // not be zero here.
            number_int = (number_int / step) * step;

            // The range is checked after rounding, so with min 5 and step 10 an entry of 7 becomes
            // 0 and is rejected.
            if (number_int < min || number_int > max) {

                warning.setTextColor(activity.getResources().getColor(R.color.warning));
                return;
            }
            label.setText(number_int + " " + unit);
            if (imm != null) imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
            dialog.dismiss();
        });

        View.OnClickListener close_dialog = view -> {
            if (imm != null) imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
            dialog.dismiss();
        };

        (dialog.findViewById(R.id.bt_cancel)).setOnClickListener(close_dialog);
        (dialog.findViewById(R.id.btn_close_dlg)).setOnClickListener(close_dialog);
        // Returning false leaves the default back key handling in place, so the dialog still
        // cancels; this listener only hides the keyboard first.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && imm != null) imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
            return false;
        });

        dialog.show();
    }

    /**
     * Fills the spinner from a string-array resource. The dialog must already have a content view
     * containing spinner_id, as a dialog from getDialog does.
     */
    Spinner getSpinner(int spinner_id, int array_id, Dialog dialog) {

        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, array_id, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        final Spinner spinner = dialog.findViewById(spinner_id);
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Same as the resource version, but the entries come from a plain array.
     */
    Spinner getSpinner(int spinner_id, String[] items, Dialog dialog) {

        Spinner spinner = dialog.findViewById(spinner_id);
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Returns the dialog configured but not shown; the caller fills its fields and calls show. The
     * layout must contain dlg_title and dlg_icon.
     */
    Dialog getDialog(int layout_id, int icon_id, int title_id) {

        Dialog dlg = new Dialog(activity);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(layout_id);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ((TextView) dlg.findViewById(R.id.dlg_title)).setText(title_id);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(icon_id);

        return dlg;
    }

    /**
     * The label holds "mm:ss". min and max are in seconds. A positive step allows any value in the
     * range; otherwise only min or max exactly is accepted.
     */
    void pickTimer(final TextView label, final int min, final int max, final int step) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.test_duration);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources
                .getDrawable(activity, R.drawable.ic_crono));

        final EditText num1 = dialog.findViewById(R.id.et_number_mm);
        final EditText num2 = dialog.findViewById(R.id.et_number_ss);
        final TextView warning = dialog.findViewById(R.id.tv_warning);

        // Minutes are capped at max / 60, for example 300 s allows 0 to 5 minutes; seconds are
        // capped at 59.
        num1.setFilters(new InputFilter[]{new InputFilterMinMax(0, max / 60)});
        num2.setFilters(new InputFilter[]{new InputFilterMinMax(0, 59)});

        // "02:30" splits into "02" and "30". parseInt drops the leading zero of the minutes, while
        // the seconds text is kept as is. The label must contain a colon and numeric minutes.
        String[] currentText = label.getText().toString().split(":");
        int tm_min = max / 60;

        num1.setText("" + Integer.parseInt(currentText[0]));
        num2.setText(currentText[1]);

        num1.setSelectAllOnFocus(true);
        num2.setSelectAllOnFocus(true);

        // One listener instance serves both fields. On focus it stores the current text and clears
        // the field. On leaving an empty field it restores the stored text, so a visited but
        // untouched field keeps its value.
        View.OnFocusChangeListener focusListner = new View.OnFocusChangeListener() {
            String temp = "";

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText et = (EditText) view;
                if (hasFocus) {
                    temp = et.getText().toString();
                    et.setText("");
                } else if (et.getText().toString().equals("")) {
                    et.setText(temp);
                }
            }
        };

        num1.setOnFocusChangeListener(focusListner);
        num2.setOnFocusChangeListener(focusListner);

        // With a step the hint shows the range in seconds; without one it shows the two allowed
        // values in minutes.
        if (step > 0)
            warning.setText(activity.getString(R.string.range) + ": " + min + " s - " + max + " s (" + activity.getString(R.string.step, step + " s)"));
        else
            warning.setText(activity.getString(R.string.range) + ": " + (min / 60) + " m / " + tm_min + " m");

        ((Button) dialog.findViewById(R.id.bt_save)).setOnClickListener(view -> {
            if (num1.getText().toString().equals("") || num2.getText().toString().equals("")) return;

            int n1 = Integer.parseInt(num1.getText().toString());
            int n2 = Integer.parseInt(num2.getText().toString());

            // Seconds are rounded down to the step, for example step 15 turns 2:37 into 2:30,
            // which is 150 s.
            if (step > 0)
                n2 = (n2 / step) * step;

            int ret = n1 * 60 + n2;

            if (step > 0) {
                if (ret >= min && ret <= max) {
                    label.setText(format02.format(n1) + ":" + format02.format(n2));
                    dialog.dismiss();
                } else {
                    warning.setTextColor(activity.getResources().getColor(R.color.warning));
                }
            } else {
                // Without a step only the endpoints pass, for example min 60 and max 180 accept
                // only 01:00 or 03:00.
                if (ret == min || ret == max) {
                    label.setText(format02.format(n1) + ":" + format02.format(n2));
                    dialog.dismiss();
                } else {
                    warning.setTextColor(activity.getResources().getColor(R.color.warning));
                }
            }
        });

        (dialog.findViewById(R.id.bt_cancel)).setOnClickListener(v -> dialog.dismiss());
        (dialog.findViewById(R.id.btn_close_dlg)).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * The dialog is built once and reused. It cannot be cancelled by touch outside or the back
     * key, and its close button is hidden, so only OK dismisses it.
     */
    void warnAboutLock(boolean spark) {

        if (warnDialog == null) {
            warnDialog = new Dialog(activity);

            warnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            warnDialog.setCanceledOnTouchOutside(false);
            warnDialog.setCancelable(false);
            warnDialog.setContentView(R.layout.dialog_message_white);
            if (warnDialog.getWindow() != null) {
                warnDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            ((TextView) warnDialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
            ((ImageView) warnDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) warnDialog.findViewById(R.id.observation)).setText("");
            warnDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);

            ((Button) warnDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);
            warnDialog.findViewById(R.id.btn_yes).setOnClickListener(v -> warnDialog.dismiss());
            warnDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        }

        // The message is set on every call, so the reused dialog shows the text for the latest
        // spark flag.
        if (spark)
            ((TextView) warnDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.remote_control_locked_spark));
        else
            ((TextView) warnDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.remote_control_locked));

        warnDialog.show();
    }

    /**
     * Same build-once pattern as warnAboutLock, but its message is fixed when the dialog is first
     * built.
     */
    void warnInternalError() {
        if (internalErrorDialog == null) {
            internalErrorDialog = new Dialog(activity);

            internalErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            internalErrorDialog.setCanceledOnTouchOutside(false);
            internalErrorDialog.setCancelable(false);
            internalErrorDialog.setContentView(R.layout.dialog_message_white);
            if (internalErrorDialog.getWindow() != null) {
                internalErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            ((TextView) internalErrorDialog.findViewById(R.id.dlg_title)).setText(R.string.internal_error);
            ((ImageView) internalErrorDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) internalErrorDialog.findViewById(R.id.observation)).setText("");
            internalErrorDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            internalErrorDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

            ((Button) internalErrorDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);
            internalErrorDialog.findViewById(R.id.btn_yes).setOnClickListener(v -> internalErrorDialog.dismiss());
            ((TextView) internalErrorDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.internal_error_message));
        }
        internalErrorDialog.show();
    }
}
