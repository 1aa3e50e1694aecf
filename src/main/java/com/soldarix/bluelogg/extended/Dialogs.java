/*
 * Builds and shows the app's modal dialogs: integer pickers with range and step checks, a
 * resistance picker with a thousand-power spinner, a minutes/seconds timer picker, confirmation
 * and notice dialogs, a reusable "finished" dialog and a progress dialog. The pickers read their
 * prefill and unit from a TextView through NumberParser. On a valid save they write the formatted
 * value back to that TextView, or hand it to DialogsInterface.dialogsResponse. The btn*Picker
 * methods only attach a click listener that opens the matching picker on each click. The finished
 * and progress dialogs are built lazily once and kept in fields, so later calls reuse the same
 * Dialog and its looked-up views.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.NumberParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dialogs {

    /**
     * Used only for the construction message and for the exception caught in finishedTest.
     */
    private final Logger log = LoggerFactory.getLogger(Dialogs.class);

    /**
     * Context for every Dialog, drawable and string lookup; all dialogs are tied to this activity.
     */
    private final Activity activity;
    /**
     * Receives results only from the requestCode variant of pickNumber; the other pickers write
     * straight into TextViews.
     */
    private final DialogsInterface dlgInterface;

    /*===================================================================
        Dialog progress
    * ===================================================================
     */
    private Dialog ui_dlg_progress;
    
    
    
    /**
     * Views of the finished dialog, null until createDialogFinished first runs; finishedTest
     * writes to them on each call.
     */
    private ImageView dlg_finished_ico_warning;
    private TextView dlg_finished_txw_observation;
    private TextView dlg_finished_txw_message;
    private Button dlg_finished_btn_close;
    /**
     * Null until the first createDialogFinished call; after that the same instance is shown again
     * and again.
     */
    private Dialog dlg_finished;
    

    /**
     * Only stores references; no dialog is built until a picker or notice method is called.
     */
    public Dialogs(Activity activity, DialogsInterface dlgInterface) {
        this.activity = activity;
        this.dlgInterface = dlgInterface;
        
        log.info("Dialogs initialized!");

    }
    
    
    
    
    /**
     * Mostra um dialog para input de um número inteiro<br>
     * @param requestCode
     * @param number - valor de prefill do dialog
     * @param unity - (String) A sequência de unidade de medida (ex.: V, mm, s, etc.)
     * @param min - O valor mínimo aceitável
     * @param max - O valor máximo aceitável
     * @param step - O fator de chaveamento
     */
    public void pickNumber(int requestCode, int number, final String unity, final int min, final int max, final int step) {
        // A fresh Dialog on every call; nothing from this picker is cached between calls.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        // The window is checked for null before its background is made transparent.
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.enter_number);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView textTips = dialog.findViewById(R.id.tv_tips);
        final TextView textWarning = dialog.findViewById(R.id.tv_warning);

        ((TextView) dialog.findViewById(R.id.tv_unit)).setText(unity);
        // Prefill is the number alone; the unit goes in its own view above.
        editText.setText("" + number);
        // The hint shows min, max and step, each with the unit, e.g. min 0, max 100, step 5, unit
        // V gives "0 V", "100 V" and "5 V".
        textWarning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + unity, max + " " + unity, step + " " + unity));

        dialog.findViewById(R.id.bt_save).setOnClickListener(arg0 -> {
            // An empty field ignores the click and leaves the dialog open.
            if (editText.getText().toString().equals(""))
                return;

            int nro = NumberParser.parseInt(editText.getText().toString());

            // Accepted only inside the inclusive range and on a multiple of step, e.g. with 0..100
            // step 5: 35 is accepted, 37 and 105 are rejected.
            if (nro >= min && nro <= max && (nro % step == 0)) {
                // The requestCode goes back with the value so the caller can tell which picker
                // answered; the dialog closes only on this path.
                dlgInterface.dialogsResponse(requestCode, nro);
                dialog.dismiss();
            } else {
                // On rejection the range hint turns to the warning colour and the dialog stays
                // open for another try.
                textWarning.setTextColor(activity.getResources().
                        getColor(R.color.warning));

                // Suggestions are computed only when the range is not empty.
                if (max > min) {
                    // Rounds down to a multiple of step, then clamps. With step 5: 37 gives 35 and
                    // 40; 105 with max 100 gives 95 and 100; 2 with min 10 gives 10 and 15.
                    int suggestedDown = nro - (nro % step);
                    if (suggestedDown >= max)
                        suggestedDown = max - step;
                    else if (suggestedDown < min)
                        suggestedDown = min;


                    // The upper suggestion is always one step above the lower one.
                    int suggestedUp = suggestedDown + step;

                    // The tips line is shown only after the first rejected save.
                    textTips.setVisibility(View.VISIBLE);
                    textTips.setText(activity.getString(R.string.did_you_mean_x_or_y, suggestedDown + " " + unity, suggestedUp + " " + unity));
                }

            }
        });

        // Cancel and the close icon both dismiss without reporting any value.
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(arg0 -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        // Returns at once; the value arrives later through the save listener.
        dialog.show();

    }


    /**
     * Mostra um dialog para input de um número inteiro
     * @param txView - Text view de destino e de prefill do dialog
     * @param min - O valor mínimo aceitável
     * @param max - O valor máximo aceitável
     * @param step - O fator de chaveamento
     */
    public void pickNumber(final TextView txView, final int min, final int max, final int step) {
        // Same checks and suggestions as the requestCode variant, but the TextView is both the
        // prefill source and the destination.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.enter_number);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView textTips = dialog.findViewById(R.id.tv_tips);
        final TextView textWarning = dialog.findViewById(R.id.tv_warning);

        // The TextView's current text gives both the unit suffix and the starting number.
        String unity = NumberParser.parseIntUnity(txView.getText().toString());
        final int number = NumberParser.parseInt(txView.getText().toString());
        ((TextView) dialog.findViewById(R.id.tv_unit)).setText(unity);
        editText.setText("" + number);
        textWarning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + unity, max + " " + unity, step + " " + unity));

        dialog.findViewById(R.id.bt_save).setOnClickListener(arg0 -> {
            if (editText.getText().toString().equals(""))
                return;

            int nro = NumberParser.parseInt(editText.getText().toString());

            if (nro >= min && nro <= max && (nro % step == 0)) {
                // Written back as "number unit", the same form that the next opening parses again.
                txView.setText(nro + " " + unity);
                dialog.dismiss();
            } else {
                textWarning.setTextColor(activity.getResources().
                        getColor(R.color.warning));

                if (max > min) {
                    int suggestedDown = nro - (nro % step);
                    if (suggestedDown >= max)
                        suggestedDown = max - step;
                    else if (suggestedDown < min)
                        suggestedDown = min;


                    int suggestedUp = suggestedDown + step;

                    textTips.setVisibility(View.VISIBLE);
                    textTips.setText(activity.getString(R.string.did_you_mean_x_or_y, suggestedDown + " " + unity, suggestedUp + " " + unity));
                }

            }
        });

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(arg0 -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        dialog.show();

    }


    /**
     * Mostra um dialog para input de um número inteiro (a partir de valor mínimo) extrapolado pelo valor de outro TextView
     * @param txView - Text view de destino e de prefill do dialog
     * @param min - O valor mínimo aceitável
     * @param linkedValue - este TextView terá seu valor criado a partir de uma formula onde este linkedValue entra como um fator. Não será permitido que o TextView parâmetro tenha um valor acima do retorno.
     * @param step - O fator de chaveamento
     * @param factor - o valor com o qual será multiplicado o número do linkedValue (ex.: 2 para dobro, 0.1 para décimo)
     */
    public void pickNumber(final TextView txView, final int min, final TextView linkedValue, final int step, float factor) {
        // The maximum is not passed in. It is the linkedValue number times factor, cut to int,
        // then rounded down to a multiple of step, e.g. linked 50, factor 0.5, step 4 gives 25,
        // then 24. It is fixed when the dialog opens.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //O valor máximo é definido pelo tamanho do próximo valor
        final int max = (int) (NumberParser.parseInt(linkedValue.getText().toString()) * factor) / step * step;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.enter_number);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        // From here on the flow matches the fixed-range picker, using the derived max.
        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView textTips = dialog.findViewById(R.id.tv_tips);
        final TextView textWarning = dialog.findViewById(R.id.tv_warning);

        String unity = NumberParser.parseIntUnity(txView.getText().toString());
        final int number = NumberParser.parseInt(txView.getText().toString());
        ((TextView) dialog.findViewById(R.id.tv_unit)).setText(unity);
        editText.setText("" + number);
        textWarning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + unity, max + " " + unity, step + " " + unity));

        dialog.findViewById(R.id.bt_save).setOnClickListener(arg0 -> {
            if (editText.getText().toString().equals(""))
                return;

            int nro = NumberParser.parseInt(editText.getText().toString());

            // Checked against the derived max, so this value can never exceed factor times the
            // linked value as it stood at opening.
            if (nro >= min && nro <= max && (nro % step == 0)) {
                txView.setText(nro + " " + unity);
                dialog.dismiss();
            } else {
                textWarning.setTextColor(activity.getResources().
                        getColor(R.color.warning));

                // When the derived max is not above min, no suggestion is shown.
                if (max > min) {
                    int suggestedDown = nro - (nro % step);
                    if (suggestedDown >= max)
                        suggestedDown = max - step;
                    else if (suggestedDown < min)
                        suggestedDown = min;


                    int suggestedUp = suggestedDown + step;

                    textTips.setVisibility(View.VISIBLE);
                    textTips.setText(activity.getString(R.string.did_you_mean_x_or_y, suggestedDown + " " + unity, suggestedUp + " " + unity));
                }

            }
        });

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(arg0 -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        dialog.show();

    }

    /**
     * Mostra um dialog para input de um número inteiro (a partir de valor mínimo) limitado por outro TextView. O outro TextView terá seu valor reduzido caso este ultrapasse o valor máximo
     * @param txView - Text view de destino e de prefill do dialog
     * @param min - O valor mínimo aceitável
     * @param max - O valor máximo aceitável
     * @param step - O fator de chaveamento
     * @param factor - o valor com o qual será multiplicado o número do linkedValue (ex.: 2 para dobro, 0.1 para décimo)
     */
    public void pickNumber(final TextView txView, final TextView linkedValue, final int min, final int max, final int step, float factor) {
        // Fixed range for txView; after a valid save it may also lower linkedValue so that it
        // stays within factor times the new value.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.enter_number);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView textTips = dialog.findViewById(R.id.tv_tips);
        final TextView textWarning = dialog.findViewById(R.id.tv_warning);

        String unity = NumberParser.parseIntUnity(txView.getText().toString());
        final int number = NumberParser.parseInt(txView.getText().toString());
        ((TextView) dialog.findViewById(R.id.tv_unit)).setText(unity);
        editText.setText("" + number);
        textWarning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + unity, max + " " + unity, step + " " + unity));

        dialog.findViewById(R.id.bt_save).setOnClickListener(arg0 -> {
            if (editText.getText().toString().equals(""))
                return;

            int nro = NumberParser.parseInt(editText.getText().toString());

            // The linked adjustment below runs only on an accepted value, before the dialog
            // closes.
            if (nro >= min && nro <= max && (nro % step == 0)) {
                txView.setText(nro + " " + unity);
                //cálculo para auto ajuste simultâneo de outro TextView
                int nextNro = NumberParser.parseInt(linkedValue.getText().toString());
                // New upper bound for the linked view, cut to int, e.g. nro 40 with factor 0.5
                // gives 20.
                int newNextNro = (int) ((float)nro * factor);
                // linkedValue is only ever lowered, never raised. With bound 20, a linked 30
                // becomes 20 and a linked 15 stays. A bound of 22 with step 5 is rounded down to
                // 20.
                if (nextNro > newNextNro) {
                    nextNro = ((newNextNro / step) * step);
                    // The linked view is written with txView's unit.
                    linkedValue.setText(nextNro + " " + unity);
                }
                dialog.dismiss();
            } else {
                textWarning.setTextColor(activity.getResources().
                        getColor(R.color.warning));

                if (max > min) {
                    int suggestedDown = nro - (nro % step);
                    if (suggestedDown >= max)
                        suggestedDown = max - step;
                    else if (suggestedDown < min)
                        suggestedDown = min;


                    int suggestedUp = suggestedDown + step;

                    textTips.setVisibility(View.VISIBLE);
                    textTips.setText(activity.getString(R.string.did_you_mean_x_or_y, suggestedDown + " " + unity, suggestedUp + " " + unity));
                }

            }
        });

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(arg0 -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        dialog.show();

    }

    
    /**
     * Conexiona o Dialog no Button clicado
     * @param button
     * @param txView
     * @param min
     * @param max
     * @param step
     */
    public void btnNumberPicker(final Button button, final TextView txView, final int min, final int max, final int step) {

        // The bounds are captured now; each click opens a new dialog that reads txView's text as
        // it is at that moment.
        button.setOnClickListener(view -> pickNumber(txView, min, max, step));
        
    }

    /**
     * Conexiona o Dialog na ImageButton clickada
     * @param button
     * @param txView
     * @param min
     * @param max
     * @param step
     */
    public void btnNumberPicker(final ImageButton button, final TextView txView, final int min, final int max, final int step) {
    
        // Same wiring as the Button overload, for an ImageButton.
        button.setOnClickListener(v -> pickNumber(txView, min, max, step));
        
    }

/**
     * Conexiona o Dialog na ImageButton clickada
     * @param button
     * @param txView
     * @param linkedValue
     * @param min
     * @param max
     * @param step
     */
    public void btnNumberPicker(final ImageButton button, final TextView txView, final TextView linkedValue, final int min, final int max, final int step, float factor) {

        // Opens the fixed-range picker that also lowers linkedValue after a save.
        button.setOnClickListener(v -> pickNumber(txView, linkedValue, min, max, step, factor));
        
    }

    /**
     * Conexiona o Dialog na ImageButton clickada
     * @param button
     * @param txView
     * @param min
     * @param linkedValue
     * @param step
     * @param factor
     */
    public void btnNumberPicker(final ImageButton button, final TextView txView, final int min, final TextView linkedValue, final int step, float factor) {

        // Opens the derived-max picker, so max is recomputed from linkedValue's text on every
        // click.
        button.setOnClickListener(v -> pickNumber(txView, min, linkedValue, step, factor));
        
    }

    

     /**
     * Mostra um dialog para input de um número inteiro em Ohm (separado dos prefixos <br>
     * @param textView - Text view de destino do dialog
     * @param min - O valor mínimo aceitável
     * @param max - O valor máximo aceitável
     */
    public void pickOhm(final TextView textView, final double min, final double max) {
        // Uses the layout with a unit spinner; the value is held as a whole number of ohms.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number_unity_selector);
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.minimum_resistance);
        
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.ic_options));

        
        final EditText editText = dialog.findViewById(R.id.et_number);
        final TextView textWarning = dialog.findViewById(R.id.tv_warning);
        // The unit suffix is used only to preselect the spinner below.
        String unity = NumberParser.parseIntUnity(textView.getText().toString());
        
        // min and max are cut to long for the formatted range text.
        textWarning.setText(activity.getString(R.string.ohm_range, NumberParser.getOhmFormattedString((long)min), NumberParser.getOhmFormattedString((long)max)));
        textWarning.setVisibility(View.VISIBLE);
        final Spinner spUnity = dialog.findViewById(R.id.spManualLimUnity);
        // Checked in the order T, G, M; anything else, including a bare unit, selects position 0.
        if (unity.contains("T"))
            spUnity.setSelection(3);
        else if (unity.contains("G"))
            spUnity.setSelection(2);
        else if (unity.contains("M"))
            spUnity.setSelection(1);
        else //if K or unity
            spUnity.setSelection(0);
        // Prefill is only the number part; the spinner carries its scale.
        editText.setText("" + NumberParser.parseInt(textView.getText().toString()));


        dialog.findViewById(R.id.bt_save).setOnClickListener(arg0 -> {
            String nroText = editText.getText().toString();
            if (nroText.equals(""))
                return;
            // Decimal separators make the save do nothing, so only whole numbers are taken.
            if (nroText.contains(".") || nroText.contains(","))
                return;

            // Parsed with Long.parseLong so that large values fit.
            long nro;
            try {
                // A parse failure turns the hint to the warning colour and keeps the dialog open.
                nro = Long.parseLong(nroText);
            } catch (NumberFormatException e) {
                textWarning.setTextColor(activity.getResources().
                        getColor(R.color.warning));
                return;
            }
            // Spinner position p multiplies by 1000^(p+1): position 0 gives ×1e3, position 3 gives
            // ×1e12, e.g. 47 at position 1 gives 47,000,000. The product goes through double.
            nro = (long)((double)nro * Math.pow(1000, ((spUnity.getSelectedItemPosition()+1))));

            // Inclusive range check with no step rule.
            if (nro >= min && nro <= max ) {
                // Stored as the formatted ohm string, which the next opening parses for its number
                // and prefix.
                textView.setText(NumberParser.getOhmFormattedString(nro));
                dialog.dismiss();
            } else {
                textWarning.setTextColor(activity.getResources().
                        getColor(R.color.warning));
            }
        });

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(arg0 -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        dialog.show();

    }

    /**
     * Conexiona o pickOhm.dialog no ImageButton clickado
     * @param button
     * @param textView
     * @param min - valor mínimo em Ohm
     * @param max - valor máximo em Ohm
     */
    public void btnOhmPicker(final ImageButton button, final TextView textView, final double min, final double max) {
    
        // Each click opens a fresh pickOhm dialog with these bounds in ohms.
        button.setOnClickListener(v -> pickOhm(textView, min, max));
        
    }

    
    
    
    
    /**
     * Mostra um dialog para input de um tempo ao TextView<br>
     * @param textView - Text view de destino do dialog
     * @param min - O valor mínimo aceitável em segundos
     * @param max - O valor máximo aceitável em segundos
     */
    public void pickTimer(final TextView textView, final int min, final int max) {
        // Bounds are in seconds; the user types minutes and seconds in two fields.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.test_duration);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.ic_crono));

        final EditText editTextMinute = dialog.findViewById(R.id.et_number_mm);
        final EditText editTextSecond = dialog.findViewById(R.id.et_number_ss);
        final TextView textWarning = dialog.findViewById(R.id.tv_warning);

        // Integer division turns second bounds into whole minutes, e.g. 30 s gives 0 and 600 s
        // gives 10.
        int minimumMinuteRange = (min/60);
        int maximumMinuteRange = max/60;
        // The minute field gets a filter built from the minute bounds, and the seconds field one
        // built from 0..59.
        editTextMinute.setFilters(new InputFilter[] { new InputFilterMinMax(minimumMinuteRange, maximumMinuteRange)});
        editTextSecond.setFilters(new InputFilter[] { new InputFilterMinMax(0, 59)});


        // The hint shows whole-minute bounds only.
        textWarning.setText(activity.getString(R.string.ohm_range, minimumMinuteRange + " min", maximumMinuteRange + " min"));


        // The current text is split into minutes and seconds for the prefill.
        editTextMinute.setText("" + NumberParser.parseTimeMin(textView.getText().toString()));
        editTextSecond.setText("" + NumberParser.parseTimeSec(textView.getText().toString()));
        



        dialog.findViewById(R.id.bt_save).setOnClickListener(view -> {
            // If either field is empty, the click is ignored.
            if (editTextMinute.getText().toString().equals("") || editTextSecond.getText().toString().equals(""))
                return;

            String mm = editTextMinute.getText().toString().trim();
            String ss = editTextSecond.getText().toString().trim();

            // Total seconds, e.g. "2" and "30" give 150. The check below uses the second bounds
            // exactly, finer than the minute hint.
            int time = ((Integer.parseInt(mm)*60) + Integer.parseInt(ss));
            if (time >= min && time <= max) {
                // Written in the shared time format that parseTimeMin and parseTimeSec read back.
                textView.setText(NumberParser.getTimeFormattedString(time));
                dialog.dismiss();
            } else {
                textWarning.setTextColor(activity.getResources().getColor(R.color.warning));
            }
        });

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(view -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        dialog.show();

    }

    /**
     * Each click opens a fresh timer picker with these second bounds.
     */
    public void btnTimerPicker(final ImageButton btn, final TextView txView, final int min_seconds, final int max_seconds) {
        
        btn.setOnClickListener(v -> pickTimer(txView, min_seconds, max_seconds));
        
    }
    
    
    
    

    /**
     * Asks for confirmation before a test; the listener runs only when the user confirms.
     */
    public void startTest(final View.OnClickListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no_white);
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.md_warning_test_start);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

        ((TextView) dialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.want_start_test).toUpperCase());

        // "No" and the close icon only dismiss, and the listener is not called.
        dialog.findViewById(R.id.btn_no).setOnClickListener(view -> dialog.dismiss());

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());

        ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(v1 -> {
            // The listener gets the yes button's view, and it runs before the dismiss.
            listener.onClick(v1);
            dialog.dismiss();
        });

        dialog.show();
    } 
        
    
    
    
    
    
    /*===================================================================
        Dialog finished
    * ===================================================================
     */
    private void createDialogFinished() {

        // Built only once; setCancelable(false) blocks back-button dismissal, so the yes button is
        // the only way out.
        if (dlg_finished == null) {

            dlg_finished = new Dialog(activity);
            dlg_finished.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg_finished.setCanceledOnTouchOutside(false);
            dlg_finished.setCancelable(false);
            dlg_finished.setContentView(R.layout.dialog_message_white);
            if (dlg_finished.getWindow() != null) 
                dlg_finished.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((ImageView) dlg_finished.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) dlg_finished.findViewById(R.id.dlg_title)).setText(R.string.finished);

            // View lookups are done once and kept in fields for finishedTest to update.
            dlg_finished_ico_warning =  dlg_finished.findViewById(R.id.ui_iv_warning);// Aviso de que está gravando PDF
            dlg_finished_txw_observation = dlg_finished.findViewById(R.id.observation);
            dlg_finished_txw_message = dlg_finished.findViewById(R.id.message);
            dlg_finished_btn_close = dlg_finished.findViewById(R.id.btn_yes);

            // The close icon is hidden so it cannot bypass the button.
            dlg_finished.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
            dlg_finished_txw_observation.setText("");
            // Starts hidden; finishedTest sets it on each call.
            dlg_finished_ico_warning.setVisibility(View.GONE); //INVICIVEL
            // Dismiss keeps the instance, so a later call shows the same dialog again.
            dlg_finished_btn_close.setOnClickListener(view ->
                    dlg_finished.dismiss());
        }

        // Shown only if not already visible, so repeated calls update it instead of stacking.
        if (!dlg_finished.isShowing())
            dlg_finished.show();
    }


    /**
     * Each call also updates the dialog's text while it is on screen.
     */
    public void finishedTest(boolean isSaving, String observation, String...messages) {
        // Must come first: it creates the dialog fields that the lines below write to.
        createDialogFinished();

        // With no messages, the text from an earlier call is left as it was.
        if (messages != null && messages.length > 0) {
            // Lines are joined with CRLF, then the final pair is cut off, e.g. ("A","B") gives
            // "A\r\nB\r\n" and then "A\r\nB".
            String message = "";
            for (String mm: messages) {
                message += (mm + "\r\n");
            }
            try {
                message = message.substring(0, message.length()-2); // remove os últimos 2 caracteres \r\n
            } catch (Exception e) {
                log.error("finishedTest", e);
            }

            dlg_finished_txw_message.setText(message);
        }

        // The observation is overwritten on every call.
        dlg_finished_txw_observation.setText(observation);
        // When not saving, the icon is INVISIBLE rather than GONE, so it keeps its space.
        dlg_finished_ico_warning.setVisibility(isSaving ? View.VISIBLE : View.INVISIBLE);
        // The label shows "wait" while saving and "ok" otherwise; the button dismisses in both
        // cases.
        dlg_finished_btn_close.setText(isSaving ? R.string.wait : R.string.ok);

    }

    
    
    
    
    /*===================================================================
        Progress bar
    * ===================================================================
     */

    /**
     * Mostra ou esconde o progress bar (status indefinido), para apenas o Dialog ficar indefinidamente na tela do usuário durante tarefas críticas.
     *
     * @param show o boolean
     */
    public void showProgress(boolean show) {
        // Created on the first call with either flag and kept for reuse.
        if (ui_dlg_progress == null) {
            ui_dlg_progress = new Dialog(activity);
            ui_dlg_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ui_dlg_progress.setCanceledOnTouchOutside(false);

            ui_dlg_progress.setContentView(R.layout.progress_bar);
            if (ui_dlg_progress.getWindow() != null) {
                ui_dlg_progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            

            ((TextView) ui_dlg_progress.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
            ((TextView) ui_dlg_progress.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
            // The icon and close button are hidden, so this dialog is closed only by
            // showProgress(false) or by a cancel action the window still allows.
            ui_dlg_progress.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
            ui_dlg_progress.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        }

        // Show and dismiss act on the same cached instance.
        if (show) {
           ui_dlg_progress.show();
        } else {
           ui_dlg_progress.dismiss();
       }
    }

    
    
    /**
     * Writes into the cached progress dialog, so showProgress must have run at least once before,
     * because the field stays null until then.
     */
    public void updateProgressBar(String texto){
        ((TextView) ui_dlg_progress.findViewById(R.id.status)).setText(texto);
    }




    /**
     * Notice with a single OK button that only dismisses.
     */
    public void autoPilot(){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no_white);
        if (dialog.getWindow() != null) 
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

        ((TextView) dialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));

        // "No" and the close icon are hidden, so OK is the only button.
        dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

        final Button button = dialog.findViewById(R.id.btn_yes);
        button.setText(R.string.ok);
        button.setOnClickListener(v1 -> {
            dialog.dismiss();
        });

        dialog.show();
    }
    
    

    /**
     * Show alert.
     *
     * @param message the message
     */
    public void alert(int message) {
        // Plain AlertDialog; the OK handler is empty, and the positive button dismisses it by
        // default.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, id) -> {});
        // Create the AlertDialog object
        AlertDialog dialog = builder.create();
        // The dialog is shown only when the builder returned one.
        if (dialog != null) {
            dialog.show();
        }
    }


    /**
     * Show alert.
     *
     * @param message the message
     */
    public void alert(String message) {
        // Same as the resource-id overload, but takes the message as literal text.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, id) -> {});
        // Create the AlertDialog object
        AlertDialog dialog = builder.create();
        if (dialog != null) {
            dialog.show();
        }
    }


    
}
