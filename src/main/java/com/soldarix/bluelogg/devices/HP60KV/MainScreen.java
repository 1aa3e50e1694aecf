/*
 * A Fragment showing one high-voltage tester run: result and alarm flags at the top, the
 * configured test parameters bottom-left, and live readings bottom-right. onCreateView inflates
 * the layout and onStart binds every view field and hides the mode-specific ones, so
 * setTestNumber, setTestParameters and waitonDisplay, which use those fields without null checks,
 * need onStart to have run first. All values pass through one shared FormatData, whose device id
 * comes from setDeviceID. update and updateStatus are meant for repeated calls; they go through
 * null-tolerant helpers that only touch a view when its text or visibility actually changes, and
 * reset puts everything back to placeholders.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;

public class MainScreen extends Fragment {
    /**
     * Placeholder text for a missing value: used for a test number of zero or less, a max current
     * of zero or less, and for every field on reset.
     */
    private final String NONE = " - - - ";
    /**
     * One instance serves every format call, so the device id set through setDeviceID applies to
     * all values formatted afterwards.
     */
    private final FormatData formatData = new FormatData();
    /**
     * Captured in onCreateView and used only by setTestParameters to read a string array; it is
     * null until the view has been created.
     */
    private Context context;

    // Top screen
    private TextView result_pass, result_fail, result_lock, result_overcurrent, result_emergency, result_aborted, result_protection, result_spark;

    // Left bottom corner
    private TextView tvTestNumber;
    private TextView def_mode, def_voltage;
    private TextView def_max_current;
    private TextView def_max_voltage;
    private TextView def_timer, def_ramp_up, def_ramp_down, def_svt_step, def_svt_time;

    // Right bottom corner
    private TextView tvElapsed, tvRampElapsed; // Elapsed total test execution, elapsed ramp
    private TextView tvVoltage, ui_tv_resistance, tvCurrent; // Voltage, resistance, current
    private ImageView ic_ramp, ic_ramp_fix, ic_ramp_up, ic_ramp_down; // Ramp up and down indication

    private TableLayout colResults; // column on the right - displayed only in ramp mode

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keep the inflater's context so setTestParameters can read resources later.
        context = inflater.getContext();

        // attachToRoot is false because the fragment host attaches the returned view itself.
        View view = inflater.inflate(R.layout.hp60kv_fgr_main, container, false);
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent)); // Transparent background
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // guard: view must exist
        if (getView() == null) return;

        // TOP screen
        result_pass =       getView().findViewById(R.id.result_pass);
        result_fail =       getView().findViewById(R.id.result_fail);
        result_aborted =    getView().findViewById(R.id.result_aborted);
        result_lock =       getView().findViewById(R.id.result_lock);
        result_protection = getView().findViewById(R.id.result_protection);
        result_overcurrent= getView().findViewById(R.id.result_overcurrent);
        result_emergency =  getView().findViewById(R.id.result_emergency);
        result_spark =      getView().findViewById(R.id.result_spark);

        // LEFT screen definitions
        tvTestNumber =      getView().findViewById(R.id.lb_test_number);

        def_mode =          getView().findViewById(R.id.lb_mode);
        def_voltage =       getView().findViewById(R.id.lb_defined_voltage);
        def_max_voltage =   getView().findViewById(R.id.lb_defined_max_voltage);
        def_max_current =   getView().findViewById(R.id.lb_max_current);
        def_timer =         getView().findViewById(R.id.lb_timer);
        def_ramp_up =       getView().findViewById(R.id.lb_ramp_up);
        def_ramp_down =     getView().findViewById(R.id.lb_ramp_down);
        def_svt_step =      getView().findViewById(R.id.lb_svt_step);
        def_svt_time =      getView().findViewById(R.id.lb_svt_time);

        tvElapsed =         getView().findViewById(R.id.lb_time_elapsed);
        tvRampElapsed =     getView().findViewById(R.id.lb_time_ramp);
        tvVoltage =         getView().findViewById(R.id.lb_voltage);
        ui_tv_resistance =  getView().findViewById(R.id.lb_resistance);
        tvCurrent =         getView().findViewById(R.id.lb_current);

        // RIGHT screen procedures
        colResults =        getView().findViewById(R.id.col_results);

        // RIGHT screen Image view
        ic_ramp =           getView().findViewById(R.id.ic_ramp);
        ic_ramp_fix =       getView().findViewById(R.id.ic_ramp_fix);
        ic_ramp_up =        getView().findViewById(R.id.ic_ramp_up);
        ic_ramp_down =      getView().findViewById(R.id.ic_ramp_down);

        // ** Set view and hide until specific update occurs
        tvRampElapsed.setVisibility(View.GONE);                          // Hidden view
        ui_tv_resistance.setVisibility(View.GONE);                       // Hidden view
        def_svt_step.setVisibility(View.GONE);                           // Hidden view
        def_svt_time.setVisibility(View.GONE);                           // Hidden view
    }

    /**
     * Looks the view up by id, so a caller can toggle any view in this layout. It returns silently
     * when there is no view yet or the id is not in it.
     */
    public void setVisibility(int id, int vs) {
        if (getView() == null || getView().findViewById(id) == null) return;
        getView().findViewById(id).setVisibility(vs);
    }

    /**
     * Sets the device id used for formatting values
     */
    void setDeviceID(int device) {
        formatData.setDeviceId(device);
    }

    public void setTestNumber(int test) {
        String tst;
        // For example, 0 or -3 shows the placeholder and 7 shows "7".
        if (test <= 0) tst = NONE;
        else tst = test + "";
        tvTestNumber.setText(tst);
    }

    /**
     * Shows the parameters of the device's current operation mode.
     */
    void setTestParameters(Device device, int range) {
        // The operation mode is used directly as an index into this array, so it must be a valid
        // index or the lookup throws.
        String[] param_modes = context.getResources().getStringArray(R.array.hp60kv_op_modes_v2);

        def_mode.setText(param_modes[device.getOperationMode()]);

        // Each case returns early if its parameter block is null, leaving the mode label already
        // updated but every other field as it was. A mode outside 0 to 3 changes only the label.
        switch (device.getOperationMode()) {
            case 0 -> { // Manual
                if (device.getParamManual() == null) return; // Abort

                def_max_voltage.setVisibility(View.VISIBLE);        // r1_c2 (Max Voltage)
                ((View) def_voltage.getParent()).setVisibility(View.VISIBLE); // r1_c1 (Voltage) and its label: the row
                def_timer.setVisibility(View.GONE);                 // Hidden view
                def_ramp_up.setVisibility(View.GONE);               // Hidden view
                def_ramp_down.setVisibility(View.GONE);             // Hidden view
                colResults.setVisibility(View.GONE);                // Right column hidden

                def_voltage.setText(formatData.formatVoltage(device.getTestVoltage()));
                def_max_voltage.setText(formatData.formatVoltage(device.getParamManual().getMaxVoltage()));
                setMaxCurrent(device.getParamManual().getMaxCurrent(), range);

                ic_ramp.setVisibility(View.GONE);
                ic_ramp_fix.setVisibility(View.GONE);
                ic_ramp_up.setVisibility(View.GONE);
                ic_ramp_down.setVisibility(View.GONE);
                def_svt_step.setVisibility(View.GONE);      // Hidden view
                def_svt_time.setVisibility(View.GONE);      // Hidden view
            }
            case 1 -> { // Auto
                if (device.getParamAuto() == null) return; // abort

                def_max_voltage.setVisibility(View.VISIBLE);        // r1_c2 (Max Voltage)
                ((View) def_voltage.getParent()).setVisibility(View.GONE); // r1_c1 (Voltage) and its label: the row
                def_timer.setVisibility(View.VISIBLE);
                def_ramp_up.setVisibility(View.GONE);               // Hidden view
                def_ramp_down.setVisibility(View.GONE);             // Hidden view
                colResults.setVisibility(View.GONE);                // Right column hidden

                def_max_voltage.setText(formatData.formatVoltage(device.getParamAuto().getVoltage()));
                setMaxCurrent(device.getParamAuto().getMaxCurrent(), range);
                def_timer.setText(formatData.formatElapsedTime(device.getParamAuto().getDuration()));

                ic_ramp.setVisibility(View.GONE);
                ic_ramp_fix.setVisibility(View.GONE);
                ic_ramp_up.setVisibility(View.GONE);
                ic_ramp_down.setVisibility(View.GONE);

                def_svt_step.setVisibility(View.GONE);      // Hidden view
                def_svt_time.setVisibility(View.GONE);      // Hidden view
            }
            // Only Ramp mode shows the results column and the neutral ramp icon; update then
            // switches between the four ramp icons from the status bits.
            case 2 -> { // Ramp
                if (device.getParamRamp() == null) return; // abort

                def_max_voltage.setVisibility(View.VISIBLE);             // r1_c2 (Max Voltage)
                ((View) def_voltage.getParent()).setVisibility(View.GONE); // r1_c1 (Voltage) and its label: the row
                def_timer.setVisibility(View.VISIBLE);
                def_ramp_up.setVisibility(View.VISIBLE);
                def_ramp_down.setVisibility(View.VISIBLE);
                colResults.setVisibility(View.VISIBLE);                  // Right column shown

                def_max_voltage.setText(formatData.formatVoltage(device.getParamRamp().getVoltage()));
                setMaxCurrent(device.getParamRamp().getMaxCurrent(), range);
                def_timer.setText(formatData.formatElapsedTime(device.getParamRamp().getDuration()));

                // Ramp rates are not passed through FormatData; the raw value gets a " V/s"
                // suffix.
                def_ramp_up.setText(String.format("%s V/s", device.getParamRamp().getRampUpVoltage()));
                def_ramp_down.setText(String.format("%s V/s", device.getParamRamp().getRampDownVoltage()));

                ic_ramp.setVisibility(View.VISIBLE);
                ic_ramp_fix.setVisibility(View.GONE);
                ic_ramp_up.setVisibility(View.GONE);
                ic_ramp_down.setVisibility(View.GONE);

                def_svt_step.setVisibility(View.GONE);      // Hidden layout
                def_svt_time.setVisibility(View.GONE);      // Hidden layout
            }
            case 3 -> { // SVT
                if (device.getParamSVT() == null) return; // abort

                // SVT puts the final voltage in the max-voltage slot and shows step voltage and
                // step time with plain unit suffixes.
                setMaxCurrent(device.getParamSVT().getMaxCurrent(), range);

                def_max_voltage.setVisibility(View.VISIBLE);        // r1_c2 (Max Voltage)
                ((View) def_voltage.getParent()).setVisibility(View.GONE); // r1_c1 (Voltage) and its label: the row
                def_timer.setVisibility(View.GONE);                 // Hidden view
                def_ramp_up.setVisibility(View.GONE);               // Hidden view
                def_ramp_down.setVisibility(View.GONE);             // Hidden view
                colResults.setVisibility(View.GONE);                // Right column hidden

                def_max_voltage.setText(formatData.formatVoltage(device.getParamSVT().getFinalVolts()));

                ic_ramp.setVisibility(View.GONE);
                ic_ramp_fix.setVisibility(View.GONE);
                ic_ramp_up.setVisibility(View.GONE);
                ic_ramp_down.setVisibility(View.GONE);

                def_svt_step.setVisibility(View.VISIBLE);
                def_svt_time.setVisibility(View.VISIBLE);

                def_svt_step.setText(device.getParamSVT().getStepVolts() + " V");
                def_svt_time.setText(device.getParamSVT().getStepTime() + " s");
            }
        }
    }

    /**
     * A positive limit is formatted against the current range; zero or a negative value shows the
     * placeholder.
     */
    private void setMaxCurrent(int max_current, int range) {
        if (max_current > 0) def_max_current.setText(formatData.formatCurrentConfig(max_current, range));
        else def_max_current.setText(NONE);
    }

    /**
     * Setting text only when it differs avoids redundant redraws on frequent updates, and the null
     * check lets callers use it before views are bound.
     */
    private void updateTextView(TextView textView, String str) {
        if (textView == null) return;
        if (!textView.getText().equals(str)) textView.setText(str);
    }

    /**
     * Same pattern as updateTextView: null-tolerant and only writes a changed visibility.
     */
    private void updateVisibility(View view, int sv) {
        if (view == null) return;
        if (view.getVisibility() != sv) view.setVisibility(sv);
    }

    /**
     * Shows the wait text on all three live readings, including the resistance view even while it
     * is hidden.
     */
    void waitonDisplay() {
        tvVoltage.setText(R.string.wait);
        tvCurrent.setText(R.string.wait);
        ui_tv_resistance.setText(R.string.wait);
    }

    /**
     * 1. Updates spot values for voltage and current
     * 2. Adjusts ramp indication based upon device status
     *
     * @param measure   Measuring data
     * @param device    Device data
     * @param range     Current range
     */
    public void update(Measurement measure, Device device, int range) {
        // Current uses the same range as the configured max current; resistance also takes the
        // measurement's stats into its formatting.
        updateTextView(tvCurrent, formatData.formatCurrentRT(measure.getCurrent(), range));
        updateTextView(tvVoltage, formatData.formatVoltage(measure.getVoltage()));
        updateTextView(ui_tv_resistance, formatData.formatResistance(measure.getResistance(), measure.getStats()));

        // Condition for ramp mode only
        if (device.getOperationMode() == 2) {
            // Ramp mode shows the total elapsed time, while other modes show the plain elapsed
            // value.
            updateTextView(tvElapsed, formatData.formatElapsedTime(measure.getElapsedTotal()));

            // Ramp state from status bits 0, 1 and 2
            if (!device.getStatusTwo(0) && !device.getStatusTwo(1) && !device.getStatusTwo(2)) {
                updateVisibility(ic_ramp, View.VISIBLE);        // ramp icon - yes
                updateVisibility(ic_ramp_fix, View.GONE);       // n
                updateVisibility(ic_ramp_up, View.GONE);        // n
                updateVisibility(ic_ramp_down, View.GONE);      // n
            } else if (device.getStatusTwo(0) && !device.getStatusTwo(1) && !device.getStatusTwo(2)) {
                updateVisibility(ic_ramp, View.GONE);           // n
                updateVisibility(ic_ramp_fix, View.GONE);       // n
                updateVisibility(ic_ramp_up, View.VISIBLE);     // ramp up - yes
                updateVisibility(ic_ramp_down, View.GONE);      // n
            } else if (!device.getStatusTwo(0) && device.getStatusTwo(1) && !device.getStatusTwo(2)) {
                updateVisibility(ic_ramp, View.GONE);           // n
                updateVisibility(ic_ramp_fix, View.VISIBLE);    // fixed state - yes
                updateVisibility(ic_ramp_up, View.GONE);        // n
                updateVisibility(ic_ramp_down, View.GONE);      // n
            } else if (device.getStatusTwo(0) && device.getStatusTwo(1) && !device.getStatusTwo(2)) {
                updateVisibility(ic_ramp, View.GONE);           // n
                updateVisibility(ic_ramp_fix, View.GONE);       // n
                updateVisibility(ic_ramp_up, View.GONE);        // n
                updateVisibility(ic_ramp_down, View.VISIBLE);   // ramp down - yes
            } else if (!device.getStatusTwo(0) && !device.getStatusTwo(1) && device.getStatusTwo(2)) {
                updateVisibility(ic_ramp, View.VISIBLE);        // ramp icon - yes
                updateVisibility(ic_ramp_fix, View.GONE);       // n
                updateVisibility(ic_ramp_up, View.GONE);        // n
                updateVisibility(ic_ramp_down, View.GONE);      // n
            }
        }
        else {
            // Default mode
            updateTextView(tvElapsed, formatData.formatElapsedTime(measure.getElapsed()));

            // Outside Ramp mode all four ramp icons are hidden.
            updateVisibility(ic_ramp, View.GONE);
            updateVisibility(ic_ramp_fix, View.GONE);
            updateVisibility(ic_ramp_up, View.GONE);
            updateVisibility(ic_ramp_down, View.GONE);
        }
    }

    /**
     * Shown TOP of the screen.
     *
     * @param status Status flags of the device
     */
    void updateStatus(boolean[] status) {
        updateVisibility(result_lock, (status[2]) ? View.VISIBLE : View.GONE);
        updateVisibility(result_emergency, (status[3]) ? View.VISIBLE : View.GONE);
        updateVisibility(result_spark, (status[4]) ? View.VISIBLE : View.GONE);
        updateVisibility(result_overcurrent, (status[5]) ? View.VISIBLE : View.GONE);
        updateVisibility(result_protection, (status[9]) ? View.VISIBLE : View.GONE);

        // Indices 6 and 7 together pick the outcome: both set means pass, 7 alone fail, 6 alone
        // aborted, and neither shows no result. At most one of the three is visible.
        if (status[6] && status[7]) { // status[6] && status[7] -> PASS
            updateVisibility(result_pass, View.VISIBLE);
            updateVisibility(result_fail, View.GONE);
            updateVisibility(result_aborted, View.GONE);
        } else if (!status[6] && status[7]) { // only status[7] -> FAIL
            updateVisibility(result_pass, View.GONE);
            updateVisibility(result_fail, View.VISIBLE);
            updateVisibility(result_aborted, View.GONE);
        }
        else if (status[6]) { // only status[6] -> ABORTED
            updateVisibility(result_pass, View.GONE);
            updateVisibility(result_fail, View.GONE);
            updateVisibility(result_aborted, View.VISIBLE);
        }
        else { // neither -> no result shown
            updateVisibility(result_pass, View.GONE);
            updateVisibility(result_fail, View.GONE);
            updateVisibility(result_aborted, View.GONE);
        }
    }

    /**
     * Start all text as NONE
     * Remove top screen indicators
     */
    public void reset() {
        // Everything goes through the null-tolerant helpers, so calling reset before onStart has
        // bound the views does nothing instead of throwing. The SVT step and time texts and the
        // mode-specific row visibility are not reset here.
        updateTextView(tvTestNumber, NONE);
        updateTextView(def_mode, NONE);
        updateTextView(def_voltage, NONE);
        updateTextView(def_max_voltage, NONE);
        updateTextView(def_max_current, NONE);
        updateTextView(def_timer, NONE);
        updateTextView(tvElapsed, NONE);
        updateTextView(tvRampElapsed, NONE);
        updateTextView(tvVoltage, NONE);
        updateTextView(ui_tv_resistance, NONE);
        updateTextView(tvCurrent, NONE);
        updateTextView(def_ramp_up, NONE);
        updateTextView(def_ramp_down, NONE);

        // Top screen indicators
        updateVisibility(result_pass, View.GONE);
        updateVisibility(result_fail, View.GONE);
        updateVisibility(result_aborted, View.GONE);
        updateVisibility(result_lock, View.GONE);
        updateVisibility(result_overcurrent, View.GONE);
        updateVisibility(result_emergency, View.GONE);
        updateVisibility(result_spark, View.GONE);
        updateVisibility(result_protection, View.GONE);
    }
}
