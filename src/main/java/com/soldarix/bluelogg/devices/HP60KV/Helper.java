/*
 * Builds and shows modal dialogs on the given activity: value pickers, reusable warning dialogs
 * and a chart PNG export. Each picker seeds its input from a TextView or from the device and
 * checks the value on save against min and max. An accepted value is written back as formatted
 * text and the dialog closes. A rejected value only turns the range hint to the warning colour,
 * and the dialog stays open. pickVoltage also stores the value in the Device and sends a voltage
 * write through the Controller. The two warning dialogs are built on first use, kept in fields and
 * shown again on later calls.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.InputFilterMinMax;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class Helper {

    private final Activity activity;
    /**
     * Both are null until their warn method first runs. After that the same Dialog instance is
     * reused, so repeated warnings re-show one dialog instead of stacking new ones.
     */
    private       Dialog   internalErrorDialog, warnDialog;

    Helper(Activity activity) {
        this.activity = activity;
    }


    /**
     * Integer entry. The saved value is the parsed input truncated to an int, snapped toward zero
     * to a multiple of step, then range-checked. Example with step 5: input 23.9 becomes 23, then
     * 20. Step must be non-zero because the snapping divides by it.
     */
    void pickNumber(@NonNull TextView tv, int title, String UoM, int min, int max, int step) {

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the dialog; the buttons and the back key hide the keyboard.
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.main_dialog_number);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) d.findViewById(R.id.dlg_title)).setText(activity.getString(title));
        ((ImageView) d.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        final EditText et = d.findViewById(R.id.et_number);
        final TextView tv_warning = d.findViewById(R.id.tv_warning);
        ((TextView) d.findViewById(R.id.tv_unit)).setText(UoM);

        // Strips the unit and turns a comma decimal separator into a dot, so "12,5 kV" with unit
        // "kV" seeds the field as "12.5".
        et.setText(tv.getText().toString().replace(UoM, "").replace(",", ".").trim());
        // Selecting the whole text lets the first keystroke replace the old value. The toggle
        // below brings up the soft keyboard.
        et.setSelection(0, et.getText().length());
        et.requestFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);

        // The hint states the range and step up front. Only its colour changes when a save is
        // rejected.
        tv_warning.setText(activity.getString(R.string.range) + ": " + min + " " + UoM + " - " + max + " " + UoM + " \n(" + activity.getString(R.string.step, step + " " + UoM) + ")");

        d.findViewById(R.id.bt_save).setOnClickListener(v1 -> {
            // An empty field makes save do nothing, and the dialog stays open.
            if (et.getText().toString().equals("")) return;
            final String et_v = et.getText().toString().replace(UoM, "").replace(",", ".").trim();
            int v;
            try {
                // Input containing a dot goes through double and is truncated, so "12.9" becomes
                // 12. Unparseable text silently returns with the dialog still open.
                v = (et_v.contains(".")) ? (int) Double.parseDouble(et_v) : Integer.parseInt(et_v);
            } catch (NumberFormatException e) {
                return;
            }
            // The bounds are checked after snapping, so input slightly above max can pass. With
            // max 1000 and step 50, an input of 1049 snaps to 1000 and is accepted.
            v = v / step * step;
            if (v >= min && v <= max) {
                tv.setText(v + " " + UoM);
                if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                d.dismiss();
            } else tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        });

        // Every close path hides the keyboard first; otherwise it could stay on screen over the
        // activity after the dialog is gone.
        View.OnClickListener cancel = v -> {
            if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            d.dismiss();
        };

        d.findViewById(R.id.bt_cancel).setOnClickListener(cancel);
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        // The back key cancels rather than clicks, so this listener is the only place the keyboard
        // is hidden on that path.
        d.setOnCancelListener(dialog -> { if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0); });

        d.show();
    }

    /**
     * Decimal entry with no step. The raw double is range-checked, then shown with two decimals
     * through format2.
     */
    void pickNumberFloat(@NonNull TextView tv, int title, String UoM, double min, double max) {

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.main_dialog_number_float);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) d.findViewById(R.id.dlg_title)).setText(activity.getString(title));
        ((ImageView) d.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        final EditText et = d.findViewById(R.id.et_number);
        final TextView tv_warning = d.findViewById(R.id.tv_warning);
        ((TextView) d.findViewById(R.id.tv_unit)).setText(UoM);

        // Only the unit is stripped here. Comma separators are converted to dots on save, before
        // parsing.
        et.setText(tv.getText().toString().replace(UoM, "").trim());
        et.setSelection(0, et.getText().length());
        et.requestFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);

        // The bounds are rendered with two decimals, for example 0.5 as "0.50".
        tv_warning.setText(activity.getString(R.string.range) + ": " + format2.format(min) + " " + UoM + " - " + format2.format(max) + " " + UoM);

        d.findViewById(R.id.bt_save).setOnClickListener(v1 -> {

            if (et.getText().toString().equals("")) return;

            final double v;
            try {
                v = Double.parseDouble(et.getText().toString().replace(UoM, "").replace(",", ".").trim());
            } catch (NumberFormatException e) {
                return;
            }

            // The comparison uses the unrounded value, so 2.004 against a max of 2.0 is rejected
            // even though it would display as "2.00".
            if (v >= min && v <= max) {
                tv.setText(format2.format(v) + " " + UoM);
                if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                d.dismiss();
            } else tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));

        });

        View.OnClickListener cancel = v -> {
            if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            d.dismiss();
        };

        d.findViewById(R.id.bt_cancel).setOnClickListener(cancel);
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        d.setOnCancelListener(dialog -> { if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0); });

        d.show();
    }

    /**
     * Fills the spinner found in d from a string-array resource. The activated list layout
     * highlights the current item in the dropdown. spinnerId must exist in d's content view.
     */
    @NonNull
    Spinner getSpinner(int spinnerId, int arrid, @NonNull Dialog d) {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, arrid, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        final Spinner s = d.findViewById(spinnerId);
        s.setAdapter(adapter);
        return s;
    }

    /**
     * Same as the resource overload, but takes the items from an in-memory array.
     */
    @NonNull
    Spinner getSpinner(int spinnerId, String[] items, @NonNull Dialog d) {
        final Spinner s = d.findViewById(spinnerId);
        final ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        s.setAdapter(adapter);
        return s;
    }

    /**
     * Empties the overlay container and removes it from layout.
     */
    void closeOverlay(@NonNull FrameLayout fl) {
        fl.removeAllViews();
        fl.setVisibility(View.GONE);
    }

    /**
     * Minutes and seconds entry. The text of tv must be "m:ss". Seconds are snapped down to step
     * while minutes are used as typed. The upper bound is max rounded down to whole minutes.
     */
    void pickTimerWithStep(@NonNull TextView tv, int min, int max, int step) {

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.main_dialog_timer);

        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) d.findViewById(R.id.dlg_title)).setText(R.string.test_duration);
        ((ImageView) d.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_crono));

        final EditText mm = d.findViewById(R.id.et_number_mm), ss = d.findViewById(R.id.et_number_ss);

        final TextView tv_warning = d.findViewById(R.id.tv_warning);

        // With max 125 s, max_mm is 2, so the accepted limit becomes 120 s.
        final int max_mm = max / 60;

        // The filters bound what can be typed: 0–20 minutes and 0–59 seconds, independent of min
        // and max.
        mm.setFilters(new InputFilter[]{new InputFilterMinMax(0, 20)});
        ss.setFilters(new InputFilter[]{new InputFilterMinMax(0, 59)});

        // A text without ":" fails on tvTime[1], and non-numeric minutes fail in parseInt below.
        // parseInt drops the leading zero, so "05" seeds the field as "5".
        final String[] tvTime = tv.getText().toString().split(":");

        mm.setText(Integer.parseInt(tvTime[0]) + "");
        ss.setText(tvTime[1]);

        mm.setSelectAllOnFocus(true);
        ss.setSelectAllOnFocus(true);

        // Clears the field on focus and restores the previous value if left empty
        View.OnFocusChangeListener onFocusListener = new View.OnFocusChangeListener() {

            // A single listener instance serves both fields, so this one slot holds the text of
            // whichever field most recently gained focus.
            String temp = "";

            @Override
            public void onFocusChange(View view, boolean b) {

                final EditText et = (EditText) view;
                if (b) {
                    temp = et.getText().toString();
                    et.setText("");
                } else if (et.getText().toString().equals("")) et.setText(temp);
            }
        };

        mm.setOnFocusChangeListener(onFocusListener);
        ss.setOnFocusChangeListener(onFocusListener);

        // The minimum is shown in seconds and the maximum in whole minutes, matching the check on
        // save.
        tv_warning.setText(activity.getString(R.string.range) + ": " + min + " s - " + max_mm + " m (" + activity.getString(R.string.step, step + " s)"));

        d.findViewById(R.id.bt_save).setOnClickListener(v -> {

            if (mm.getText().toString().equals("")) return;
            if (ss.getText().toString().equals("")) return;

            // Example with step 10: 2 minutes and 47 seconds gives s = 40 and ts = 160.
            final int m = Integer.parseInt(mm.getText().toString()), s = Integer.parseInt(ss.getText().toString()) / step * step;
            final int ts = (m * 60) + s;

            // The upper bound is max_mm * 60, not max, so any seconds beyond the last whole minute
            // of max are never accepted.
            if (ts >= min && ts <= max_mm * 60) {
                // format02 pads each part to two digits, so 3 and 5 become "03:05".
                tv.setText(format02.format(m) + ":" + format02.format(s));
                d.dismiss();
            } else tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        });

        d.findViewById(R.id.bt_cancel).setOnClickListener(v -> d.dismiss());
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> d.dismiss());

        d.show();
    }

    /**
     * Voltage entry. It is seeded from device.getTestVoltage() and uses the same
     * parse-truncate-snap-check as pickNumber with the unit "V". An accepted value is stored in
     * the device and then sent.
     */
    void pickVoltage(Controller controller, Protocol protocol, Device device, int min, int max, int step) {

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.main_dialog_number);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) d.findViewById(R.id.dlg_title)).setText(activity.getString(R.string.voltage));
        ((ImageView) d.findViewById(R.id.dlg_icon)).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        final EditText et = d.findViewById(R.id.et_number);
        final TextView tv_warning = d.findViewById(R.id.tv_warning);

        ((TextView) d.findViewById(R.id.tv_unit)).setText("V");
        et.setText(device.getTestVoltage() + "");
        et.setSelection(0, et.getText().length());
        et.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);

        tv_warning.setText(activity.getString(R.string.range) + ": " + min + " V - " + max + " V \n(" + activity.getString(R.string.step, step + " V") + ")");

        d.findViewById(R.id.bt_save).setOnClickListener(v1 -> {

            if (et.getText().toString().equals("")) return;

            final String et_v = et.getText().toString().replace("V", "").replace(",", ".").trim();
            int v;
            try {
                v = (et_v.contains(".")) ? (int) Double.parseDouble(et_v) : Integer.parseInt(et_v);
            } catch (NumberFormatException e) {
                return;
            }
            v = v / step * step;
            if (v >= min && v <= max) {

                // The device is updated before the message is built, so the write carries the
                // newly snapped value read back from the device.
                device.setTestVoltage(v);
                if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                controller.sendMessage(protocol.write.voltage(device.getTestVoltage()));
                d.dismiss();

            } else tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        });

        View.OnClickListener cancel = v -> {
            if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            d.dismiss();
        };

        d.findViewById(R.id.bt_cancel).setOnClickListener(cancel);
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
        d.setOnCancelListener(dialog -> { if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0); });

        d.show();
    }

    /**
     * Writes the current chart bitmap as a PNG into workingFolder, named after the chart type; an
     * existing file of that name is overwritten. It returns null when external storage is not
     * mounted, when compress reports failure or when writing throws. Chart types other than 0, 1
     * and 2 get no name before ".png".
     */
    File saveChartImage(@NonNull Charts charts, File workingFolder) {

        final String chartName;

        switch (charts.getChartType()) {
            case 0:
                chartName = "voltage";
                break;
            case 1:
                chartName = "current";
                break;
            case 2:
                chartName = "resistance";
                break;
            default:
                chartName = "";
        }

        final File imageFile;
        final Bitmap image = charts.getChartBitmap();

        // Crear el archivo.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = workingFolder.getAbsolutePath();
            String filename = chartName + ".png";
            imageFile = new File(path + File.separator + filename);
        } else imageFile = null;

        // Guardar el archivo.
        if (imageFile != null) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                // PNG is lossless, so Bitmap.compress ignores the quality argument of 10.
                final boolean written = image.compress(Bitmap.CompressFormat.PNG, 10, fileOutputStream);
                fileOutputStream.close();
                // The file may already exist, possibly partly written, when null is returned here.
                if (!written) return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return imageFile;
    }

    /**
     * Shows the internal-error message. The dialog cannot be cancelled by touch or the back key,
     * so only the OK button closes it. Later calls skip the build and just show it again.
     */
    void warnInternalError() {
        if (internalErrorDialog == null) {
            internalErrorDialog = new Dialog(activity);
            internalErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            internalErrorDialog.setCanceledOnTouchOutside(false);
            internalErrorDialog.setCancelable(false);
            internalErrorDialog.setContentView(R.layout.dialog_message_white);
            if (internalErrorDialog.getWindow() != null)
                internalErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView) internalErrorDialog.findViewById(R.id.dlg_title)).setText(R.string.internal_error);
            ((ImageView) internalErrorDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) internalErrorDialog.findViewById(R.id.observation)).setText("");

            // The shared layout's warning image and close button are hidden, leaving OK as the
            // only way out.
            internalErrorDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            internalErrorDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
            ((Button) internalErrorDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);

            internalErrorDialog.findViewById(R.id.btn_yes).setOnClickListener(view -> {
                internalErrorDialog.dismiss();
            });

            ((TextView) internalErrorDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.internal_error_message));
        }
        internalErrorDialog.show();
    }

    /**
     * Lock warning. The dialog is built once, but the message is set on every call, so it always
     * matches the latest isSpark value.
     */
    void warnAboutLock(boolean isSpark) {

        if (warnDialog == null) {
            warnDialog = new Dialog(activity);
            warnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            warnDialog.setCanceledOnTouchOutside(false);
            warnDialog.setCancelable(false);
            warnDialog.setContentView(R.layout.dialog_message_white);
            if (warnDialog.getWindow() != null)
                warnDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView) warnDialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
            ((ImageView) warnDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) warnDialog.findViewById(R.id.observation)).setText("");

            warnDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            warnDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
            ((Button) warnDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);

            // The lambda reads the field when clicked, which is already assigned by then.
            warnDialog.findViewById(R.id.btn_yes).setOnClickListener(view -> warnDialog.dismiss());
        }

        if (isSpark)
            ((TextView) warnDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.remote_control_locked_spark));
        else
            ((TextView) warnDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.remote_control_locked));

        warnDialog.show();
    }


    /**
     * format02 pads to at least two integer digits. format2 always prints exactly two decimals,
     * for example 3 as "3.00", using the default locale's separator.
     */
    private final DecimalFormat format02 = new DecimalFormat("00");
    private final DecimalFormat format2 = new DecimalFormat("0.00");

}
