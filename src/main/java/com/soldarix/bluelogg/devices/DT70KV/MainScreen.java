/*
 * Fragment that shows one test: its settings (mode, standard, glove class, duration, voltage and
 * current limits), live readings, a progress bar, ramp direction icons and result and alarm
 * indicators. onStart looks up the view references. The owner then pushes values through the
 * setters, which route through updateTextView and updateVisibility. These helpers skip null views
 * and change a view only when its value differs, so text and indicator setters do nothing before
 * onStart has run. resetRT clears only per-test readings and indicators, while resetAll also
 * clears the settings labels.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;

public class MainScreen extends Fragment {

    private Context context;
    private View view;

    private ImageView ic_ramp, ic_ramp_fix, ic_ramp_up, ic_ramp_down;
    private ProgressBar ui_pbr_test;
    private String[] modes;
    private TextView ui_imn_aborted, ui_imn_pass, ui_imn_fail, ui_imn_invalid, ui_imn_lock, ui_imn_overcurrent
            , ui_imn_emergency, ui_imn_spark, ui_imn_protection;
    private TextView ui_txw_mode, ui_txw_standard, ui_txw_glove_class, ui_txw_timer
            , ui_txw_max_voltage, ui_txw_max_current
            , def_ramp_up, def_ramp_down;
    private TextView ui_txw_rt_elapsed, ui_txw_rt_ramp_elapsed, ui_txw_rt_volts, ui_txw_rt_amps, tvTestNumber;

    private final FormatData formatData = new FormatData();

    public MainScreen() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Keeps the application context; it is used only to read the glove class string array.
        context = inflater.getContext().getApplicationContext();
        view = inflater.inflate(R.layout.dt70kv_fgr_main, container, false);
        view.setBackgroundColor(inflater.getContext().getResources().getColor(R.color.transparent));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // No view means onCreateView produced nothing, so no references are looked up.
        if (view == null) return;

        // Glove class names, indexed by setGloveClass.
        modes = context.getResources().getStringArray(R.array.glove_class);

        ui_imn_pass = view.findViewById(R.id.result_pass);
        ui_imn_fail = view.findViewById(R.id.result_fail);
        ui_imn_invalid = view.findViewById(R.id.result_invalid);
        ui_imn_aborted = view.findViewById(R.id.result_aborted);
        ui_imn_lock = view.findViewById(R.id.result_lock);
        ui_imn_protection = view.findViewById(R.id.result_protection);
        ui_imn_overcurrent = view.findViewById(R.id.result_overcurrent);
        ui_imn_emergency = view.findViewById(R.id.result_emergency);
        ui_imn_spark = view.findViewById(R.id.result_spark);
        tvTestNumber = view.findViewById(R.id.lb_test_number);
        ui_txw_mode = view.findViewById(R.id.lb_mode);
        ui_txw_standard = view.findViewById(R.id.lb_standard);
        ui_txw_glove_class = view.findViewById(R.id.lb_glove_class);
        ui_txw_timer = view.findViewById(R.id.lb_timer);
        ui_txw_max_voltage = view.findViewById(R.id.lb_max_voltage);
        ui_txw_max_current = view.findViewById(R.id.lb_max_current);
        def_ramp_up = view.findViewById(R.id.lb_ramp_up);
        def_ramp_down = view.findViewById(R.id.lb_ramp_down);
        ui_txw_rt_elapsed = view.findViewById(R.id.lb_time_elapsed);
        ui_txw_rt_ramp_elapsed = view.findViewById(R.id.lb_time_ramp);
        ui_txw_rt_volts = view.findViewById(R.id.lb_voltage);
        ui_txw_rt_amps = view.findViewById(R.id.lb_current);
        ic_ramp = view.findViewById(R.id.ic_ramp);
        ic_ramp_fix = view.findViewById(R.id.ic_ramp_fix);
        ic_ramp_up = view.findViewById(R.id.ic_ramp_up);
        ic_ramp_down = view.findViewById(R.id.ic_ramp_down);
        ui_pbr_test = view.findViewById(R.id.ui_pbr_test);

        setProgress(0);
    }
    /**
     * Placeholder text shown for any value not yet known.
     */
    private final String NONE = " - - - ";

    /**
     * Zero or negative numbers show the placeholder instead of a number.
     */
    public void setTestNumber(int num_test) {
        if (num_test <= 0)
            updateTextView(tvTestNumber, NONE);
        else
            updateTextView(tvTestNumber, num_test);
    }

    void setMode(String mode) {
        updateTextView(ui_txw_mode,mode);
    }

    void setStandard(String standard) {
        updateTextView(ui_txw_standard,standard);
    }

    void setTestDuration(String timer) {
        updateTextView(ui_txw_timer,timer);
    }

    /**
     * Reloads the names if called before onStart has filled modes. With three names, index 2 shows
     * the third and index 3 or more shows the placeholder.
     */
    void setGloveClass(int index) {
        if(modes == null)
            modes = context.getResources().getStringArray(R.array.glove_class);
        if (index < modes.length)
            updateTextView(ui_txw_glove_class,modes[index]);
        else
            updateTextView(ui_txw_glove_class,NONE);
    }

    void setMaxVoltage(String max_voltage) {
        updateTextView(ui_txw_max_voltage,max_voltage);
    }

    void setMaxAmp(String max_amp) {
        updateTextView(ui_txw_max_current,max_amp);
    }

    /**
     * max is the length of the current phase in the same units as getElapsed. The ramp label shows
     * the remaining time, for example max 60 and elapsed 45 show 15. Once elapsed passes max the
     * label keeps its last value, while total elapsed, volts and amps update on every call. The
     * bar's maximum is reset only when max changes, then the bar is filled to elapsed.
     */
    void setMeasurement (Measurement measurement, int max) {
        int time = (max - measurement.getElapsed());
        if(time >= 0)
            updateTextView(ui_txw_rt_ramp_elapsed, formatData.elapsed(time));

        updateTextView(ui_txw_rt_elapsed, formatData.elapsed((measurement.getElapsedTotal())));
        updateTextView(ui_txw_rt_volts, formatData.volts(measurement.getVolt()));
        updateTextView(ui_txw_rt_amps,formatData.amps(measurement.getAmpRT()));

        if (ui_pbr_test.getMax() != max)
            ui_pbr_test.setMax(max);

        setProgress(measurement.getElapsed());
    }

    /**
     * Null-guarded so it can run before onStart has found the bar.
     */
    public void setProgress(int pbr_step) {
        if(ui_pbr_test == null) return;
        ui_pbr_test.setProgress(pbr_step);
    }

    /**
     * Converts the int to its decimal text and reuses the String version.
     */
    private void updateTextView(TextView txw_ui_view, int text) {
        updateTextView(txw_ui_view, "" + text);
    }

    private void updateTextView(TextView txw_ui_view, String text) {
        if(txw_ui_view == null) return;
        // setText runs only when the shown text differs from the new value.
        if(!txw_ui_view.getText().equals(text))
            txw_ui_view.setText(text);
    }

    private void updateVisibility(View imn_ui_view, int visibility) {
        if(imn_ui_view == null) return;
        // setVisibility runs only when the visibility actually changes.
        if(imn_ui_view.getVisibility() != visibility)
            imn_ui_view.setVisibility(visibility);
    }

    /**
     * Each ramp state shows one of the direction icons and hides the others; rampHide hides them
     * all.
     */
    void rampUp () {
        updateVisibility(ic_ramp, View.GONE);
        updateVisibility(ic_ramp_up, View.VISIBLE);
        updateVisibility(ic_ramp_fix, View.GONE);
        updateVisibility(ic_ramp_down, View.GONE);
    }

    void rampDown () {
        updateVisibility(ic_ramp, View.GONE);
        updateVisibility(ic_ramp_up, View.GONE);
        updateVisibility(ic_ramp_fix, View.GONE);
        updateVisibility(ic_ramp_down, View.VISIBLE);
    }

    void rampFix () {
        updateVisibility(ic_ramp, View.GONE);
        updateVisibility(ic_ramp_up, View.GONE);
        updateVisibility(ic_ramp_fix, View.VISIBLE);
        updateVisibility(ic_ramp_down, View.GONE);
    }

    void rampHide () {
        updateVisibility(ic_ramp, View.GONE);
        updateVisibility(ic_ramp_up, View.GONE);
        updateVisibility(ic_ramp_fix, View.GONE);
        updateVisibility(ic_ramp_down, View.GONE);
    }

    /**
     * The alarm and result indicators below map true to VISIBLE and false to GONE, so a hidden
     * indicator takes no space in the layout.
     */
    void isEmergencyStop (boolean active) {
        updateVisibility(ui_imn_emergency, active ? View.VISIBLE : View.GONE);
    }

    void isGenerationLock (boolean active) {
        updateVisibility(ui_imn_lock, active ? View.VISIBLE : View.GONE);
    }

    void isSpark (boolean active) {
        updateVisibility(ui_imn_spark, active ? View.VISIBLE : View.GONE);
    }

    void isOvercurrent (boolean active) {
        updateVisibility(ui_imn_overcurrent, active ? View.VISIBLE : View.GONE);
    }

    void isInternalProtection (boolean active) {
        updateVisibility(ui_imn_protection, active ? View.VISIBLE : View.GONE);
    }

    void isResultPass (boolean active) {
        updateVisibility(ui_imn_pass, active ? View.VISIBLE : View.GONE);
    }


    void isResultFail (boolean active) {
        updateVisibility(ui_imn_fail, active ? View.VISIBLE : View.GONE);
    }

    void isResultInvalid (boolean active) {
        updateVisibility(ui_imn_invalid, active ? View.VISIBLE : View.GONE);
    }

    void isResultAborted (boolean active) {
        updateVisibility(ui_imn_aborted, active ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the test number, live readings, progress and every indicator, but keeps the settings
     * labels.
     */
    public void resetRT() {

        updateTextView(tvTestNumber, NONE);
        updateTextView(ui_txw_rt_elapsed, NONE);
        updateTextView(ui_txw_rt_ramp_elapsed, NONE);
        updateTextView(ui_txw_rt_volts, NONE);
        updateTextView(ui_txw_rt_amps, NONE);

        updateVisibility(ui_imn_pass, View.GONE);
        updateVisibility(ui_imn_fail, View.GONE);
        updateVisibility(ui_imn_invalid, View.GONE);
        updateVisibility(ui_imn_aborted, View.GONE);
        updateVisibility(ui_imn_lock, View.GONE);
        updateVisibility(ui_imn_overcurrent, View.GONE);
        updateVisibility(ui_imn_emergency, View.GONE);
        updateVisibility(ui_imn_spark, View.GONE);
        updateVisibility(ui_imn_protection, View.GONE);

        setProgress(0);
    }

    /**
     * Clears everything resetRT clears, plus the settings labels and the ramp definition labels.
     */
    public void resetAll() {

        updateTextView(tvTestNumber, NONE);
        updateTextView(ui_txw_glove_class, NONE);
        updateTextView(ui_txw_max_voltage, NONE);
        updateTextView(ui_txw_max_current, NONE);
        updateTextView(ui_txw_standard, NONE);
        updateTextView(ui_txw_timer, NONE);
        updateTextView(ui_txw_rt_elapsed, NONE);
        updateTextView(ui_txw_rt_ramp_elapsed, NONE);
        updateTextView(ui_txw_rt_volts, NONE);
        updateTextView(ui_txw_rt_amps, NONE);
        updateTextView(def_ramp_up, NONE);
        updateTextView(def_ramp_down, NONE);

        updateVisibility(ui_imn_pass, View.GONE);
        updateVisibility(ui_imn_fail, View.GONE);
        updateVisibility(ui_imn_invalid, View.GONE);
        updateVisibility(ui_imn_aborted, View.GONE);
        updateVisibility(ui_imn_lock, View.GONE);
        updateVisibility(ui_imn_overcurrent, View.GONE);
        updateVisibility(ui_imn_emergency, View.GONE);
        updateVisibility(ui_imn_spark, View.GONE);
        updateVisibility(ui_imn_protection, View.GONE);

        setProgress(0);
    }
}
