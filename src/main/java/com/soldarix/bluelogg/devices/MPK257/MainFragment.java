/*
 * Shows a test's live readings: a dial gauge whose needle tracks the measured current, text labels
 * for voltage, elapsed time, current, resistance and temperature, and status icons for the device
 * settings. onCreateView inflates the layout and keeps an application context. onStart builds the
 * dial through prepareGauge and setCurrentGauge from the stored range, tick and unit fields, then
 * hides the optional indicators. Callers push data through update, which formats values and calls
 * updateParameters for the icons, and through updatePrintQueue, updateTestNumber, reset and
 * disconnected. Text and visibility changes made through setTextViewText and setVisible skip the
 * write when the view already holds that value.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.CustomDialChart;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.FormatData;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.Protocol;

import java.util.Objects;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MainFragment extends Fragment {
    /**
     * Values returned by getGaugeType; the field starts at TYPE_VOLTAGE and setCurrentGauge
     * switches it to TYPE_CURRENT once it has built a chart.
     */
    static final int TYPE_VOLTAGE = 0;
    static final int TYPE_CURRENT = 1;

    /**
     * Name of the single series entry whose value positions the needle; setCurrentGauge and
     * updateGauge address it at index 0.
     */
    private final String CATEGORY_NAME = "VOLTAGE";

    private View view;
    private Context context;
    private LinearLayout layout;

    private CategorySeries category;
    private DialRenderer renderer;
    private GraphicalView graphicalView;

    private int GAUGE_TYPE = TYPE_VOLTAGE;
    /**
     * Last gauge settings; setCurrentGauge overwrites them and onStart rebuilds the dial from
     * them, so a restarted fragment keeps the scale that was set before.
     */
    private double gaugeRange = 11.0;
    private double gaugeMinorTickSpacing = 0.11;
    private int gaugeMajorTickRatio = 11;
    private String gaugeUnit = "A";
    /**
     * Print queue prefix, built from a string resource plus a space on the first call to
     * updatePrintQueue.
     */
    private String mQueueText = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the resource and string lookups made by the later update methods; the
        // application context outlives this fragment's view.
        context = inflater.getContext().getApplicationContext();
        view = inflater.inflate(R.layout.mpk257_fgr_main, container, false);
        // The transparent background lets whatever lies behind the fragment show through.
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dial is rebuilt on each start from the stored settings and the needle is reset to
        // zero; the status icons stay hidden until updateParameters shows them.
        prepareGauge();
        setCurrentGauge(gaugeRange, gaugeMinorTickSpacing, gaugeMajorTickRatio, gaugeUnit);
        updateGauge(0);

        setVisible(R.id.icon_temp_ref, View.INVISIBLE);
        setVisible(R.id.icon_metal, View.INVISIBLE);
        getIV(R.id.icon_filter).setVisibility(View.INVISIBLE);
        getIV(R.id.icon_autosave).setVisibility(View.INVISIBLE);

        setVisible(R.id.ln_resistance_comp, View.GONE);
        setVisible(R.id.ll_voltage, View.GONE);
        setVisible(R.id.icon_auto_current, View.GONE);
        setVisible(R.id.icon_auto_timet, View.GONE);
        setVisible(R.id.icon_prod_line, View.GONE);
    }

    public void disconnected() {
        // Returns the dial to an 11 A scale with 0.11 minor spacing and major ratio 11, the same
        // values as the field defaults, and parks the needle at zero.
        setCurrentGauge(11.0, 0.11, 11, "A");
        updateGauge(0);

        setVisible(R.id.icon_mode, View.INVISIBLE);
        setVisible(R.id.icon_temp_ref, View.INVISIBLE);
        setVisible(R.id.icon_metal, View.INVISIBLE);
        setVisible(R.id.icon_filter, View.INVISIBLE);
        setVisible(R.id.icon_autosave, View.INVISIBLE);

        setVisible(R.id.ln_resistance_comp, View.GONE);
        setVisible(R.id.ll_voltage, View.GONE);
        setVisible(R.id.icon_auto_current, View.GONE);
        setVisible(R.id.icon_auto_timet, View.GONE);
        setVisible(R.id.icon_prod_line, View.GONE);

        // Position 0 hides the print queue label and resets its text.
        updatePrintQueue(0, 0);
        setTextViewText(R.id.tv_voltage, "");
        setTextViewText(R.id.lb_elapsed, "");
        setTextViewText(R.id.lb_current, "");
        setTextViewText(R.id.lb_resistance, "");
        setTextViewText(R.id.lb_resistance_comp, "");
        setTextViewText(R.id.lb_temperature, "");
        setTextViewText(R.id.lb_test_number, "");
    }

    /**
     * Builds a fresh series and renderer but no chart view, which setCurrentGauge adds later; it
     * does nothing before onCreateView has set view.
     */
    private void prepareGauge() {
        if (view != null) {
            layout = view.findViewById(R.id.gauge);
            // Clears any dial left from an earlier start so that chart views do not pile up in the
            // container.
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }

            category = new CategorySeries(CATEGORY_NAME);
            category.add(CATEGORY_NAME, 0);

            renderer = new DialRenderer();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            int pixelsFont = (int) context.getResources().getDimension(R.dimen.mpk257_dial_title_font);
            // The dial font dimens are given in px, so getDimension returns the number as it is,
            // and it is scaled once by density as dp. For example, 12px at density 2.0 becomes 24.
            float scaledFont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelsFont, displayMetrics);
            renderer.setChartTitleTextSize(scaledFont);

            // The dial text takes the typeface of the resistance label so the two match; getTV
            // yields null when that id is not a TextView.
            if (getTV(R.id.lb_resistance) != null) {
                if (Objects.requireNonNull(getTV(R.id.lb_resistance)).getTypeface() != null) {
                    renderer.setTextTypeface(Objects.requireNonNull(getTV(R.id.lb_resistance)).getTypeface());
                }
            }

            pixelsFont = (int) context.getResources().getDimension(R.dimen.mpk257_dial_label_font);
            scaledFont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelsFont, displayMetrics);
            renderer.setLabelsTextSize(scaledFont);
            // Zero margins let the dial fill its container, and in-scroll mode suits a chart
            // inside a scrolling parent; pan and zoom are turned off below so touches do not move
            // the dial.
            renderer.setMargins(new int[]{0,0,0,0});
            renderer.setInScroll(true);

            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(Color.RED);
            renderer.addSeriesRenderer(r);

            renderer.setLabelsColor(Color.WHITE);
            // The needle sweeps between these two angles, and setMinValue(0) below fixes the low
            // end of the scale at zero.
            renderer.setAngleMin(270);
            renderer.setAngleMax(72);
            renderer.setShowLabels(true);
            renderer.setLegendHeight(0);
            renderer.setShowLegend(false);
            renderer.setVisualTypes(new DialRenderer.Type[]{DialRenderer.Type.NEEDLE});

            renderer.setMinValue(0);
            renderer.setPanEnabled(false);
            renderer.setZoomEnabled(false);
        }
    }

    /**
     * The major tick count goes to CustomDialChart together with the renderer, and the chart
     * receives the context through setContext before being wrapped in the view that the layout
     * hosts.
     */
    private GraphicalView getDialChartView(Context context, CategorySeries category, DialRenderer renderer, int majorTicks) {
        CustomDialChart chart = new CustomDialChart(category, renderer, majorTicks);
        chart.setContext(context);
        return new GraphicalView(context, chart);
    }

    /**
     * Writes the needle value into entry 0 of the series the current chart was built with, then
     * redraws; both null checks make this a no-op until the gauge exists.
     */
    private void updateGauge(double value) {
        if (category != null) {
            category.set(0, CATEGORY_NAME, value);
        }

        if (graphicalView != null) {
            graphicalView.repaint();
        }
    }

    /**
     * pos is the item being printed and count the total, so pos 2 of 5 makes the label read the
     * prefix followed by 2/5. Only pos 1 makes the label visible, so later positions rely on that
     * earlier call; pos 0 or below hides the label and sets its text to 0/count.
     */
    public void updatePrintQueue(int pos, int count) {
        if(mQueueText == null){
            mQueueText = context.getString(R.string.print_queue) + " ";
        }

        if (pos == 1) {
            setVisible(R.id.icon_print_queue, View.VISIBLE);
            setTextViewText(R.id.icon_print_queue, mQueueText + pos + "/" + count);
        } else if( pos > 1) {
            setTextViewText(R.id.icon_print_queue, mQueueText + pos + "/" + count);
        } else {
            setVisible(R.id.icon_print_queue, View.GONE);
            setTextViewText(R.id.icon_print_queue, mQueueText + "0/" + count);
        }
    }

    /**
     * The labels change only while the device reports a running test, but the gauge and the
     * parameter icons are updated on every call.
     */
    public void update(Device device, Measurement measurement, float voltage) {
        if(device.statusTestRunning()) {
            String resistance, resistance_compensated;

            // Resistance uses the MPK257 formatter when Main.equipmentId is 257 and the MPK256
            // formatter for any other id; both take the current range as well as the value.
            if(Main.equipmentId == 257) {
                resistance = FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistance());
                resistance_compensated = FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistanceCompensated());
            } else {
                resistance = com.soldarix.modbus.MPK256.FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistance());
                resistance_compensated = com.soldarix.modbus.MPK256.FormatData.formatResistance(measurement.getCurrentRange(), measurement.getResistanceCompensated());
            }

            String elapsed = FormatData.formatElapsedTime(measurement.getElapsedTime());
            String current = FormatData.formatCurrent(measurement.getCurrentRange(), measurement.getCurrent());
            String temperature = FormatData.formatTemperature(device.getTempUnity(), measurement.getTemperature());

            // A temperature of zero or below, or above Protocol.TEMP_MAX, blanks the temperature
            // and also the compensated resistance, which is derived from it.
            if (measurement.getTemperature() <= 0 || measurement.getTemperature() > Protocol.TEMP_MAX) {
                resistance_compensated = temperature = "";
            }

            // With Controller.firmware above Controller.minFirmwareVersion, a positive measurement
            // status replaces both resistances with dashes; on other firmware, dashes show when
            // the current is below the device minimum.
            if (Controller.firmware > Controller.minFirmwareVersion) {
                if (measurement.getStatus() > 0) {
                    resistance = resistance_compensated = "- - -";
                }
            } else {
                if (measurement.getCurrent() < device.getMinCurrent()) {
                    resistance = resistance_compensated = "- - -";
                }
            }

            setTextViewText(R.id.tv_voltage, FormatData.voltage(voltage));
            setTextViewText(R.id.lb_elapsed, elapsed);
            setTextViewText(R.id.lb_current, current);
            setTextViewText(R.id.lb_resistance, resistance);
            setTextViewText(R.id.lb_resistance_comp, resistance_compensated);
            setTextViewText(R.id.lb_temperature, temperature);
        }

        // A gauge titled in mA shows the current in milliamps
        if (renderer.getChartTitle().contains("mA")) {
            // For example, a current of 0.0125 moves the needle to 12.5 on a mA scale.
            updateGauge(measurement.getCurrent() * 1000.0);
        } else {
            updateGauge(measurement.getCurrent());
        }

        updateParameters(device);
    }

    void updateTestNumber(int testNumber) {
        setTextViewText(R.id.lb_test_number, "" + testNumber);
    }

    @SuppressLint("SetTextI18n")
    void updateParameters(Device device) {
        if (Controller.hasAutoMode(Controller.firmware, Controller.hardware)) {
            // The array is indexed by test mode: modes 1 and 2 pick their own entries, and any
            // other value falls back to entry 0.
            String[] mode = context.getResources().getStringArray(R.array.mpk257_mode_manual_auto);

            if (device.getTestMode() == 1) {
                setTextViewText(R.id.icon_mode, mode[1]);
                setVisible(R.id.icon_mode, View.VISIBLE);

                setVisible(R.id.icon_auto_current, View.VISIBLE);
                setVisible(R.id.icon_auto_timet, View.VISIBLE);
                setVisible(R.id.icon_prod_line, View.GONE);

                setTextViewText(R.id.icon_auto_current, device.getAutoCurrent() + " %");
                // In mode 1 the auto current is shown as a percent, and the auto duration is cast
                // to short before being formatted as a time.
                setTextViewText(R.id.icon_auto_timet, FormatData.formatElapsedTime((short)device.getAutoDuration()));

            } else if (device.getTestMode() == 2) {
                setTextViewText(R.id.icon_mode, mode[2]);
                setVisible(R.id.icon_mode, View.VISIBLE);

                setVisible(R.id.icon_auto_current, View.GONE);
                setVisible(R.id.icon_auto_timet, View.GONE);
                setVisible(R.id.icon_prod_line, View.VISIBLE);

                // A positive last PWM shows the play text; zero or below shows the record text.
                if(device.getLastPWM() > 0){
                    setTextViewText(R.id.icon_prod_line, R.string.play);
                } else {
                    setTextViewText(R.id.icon_prod_line, R.string.record);
                }

            } else {
                setTextViewText(R.id.icon_mode, mode[0]);
                setVisible(R.id.icon_mode, View.VISIBLE);

                setVisible(R.id.icon_auto_current, View.GONE);
                setVisible(R.id.icon_auto_timet, View.GONE);
                setVisible(R.id.icon_prod_line, View.GONE);
            }

        } else {
            setVisible(R.id.icon_auto_current, View.GONE);
            setVisible(R.id.icon_auto_timet, View.GONE);
            setVisible(R.id.icon_prod_line, View.GONE);
        }

        if (device.statusTemperatureCompensation()) {
            setVisible(R.id.icon_temp_ref, View.VISIBLE);
            setVisible(R.id.icon_metal, View.VISIBLE);

            setVisible(R.id.ln_resistance_comp, View.VISIBLE);

        } else {
            setVisible(R.id.icon_temp_ref, View.INVISIBLE);
            setVisible(R.id.icon_metal, View.INVISIBLE);

            setVisible(R.id.ln_resistance_comp, View.GONE);
        }

        String unity = "";

        // Reference temperature label: range 0 gives 20 ℃ or 68 ℉ and range 1 gives 25 ℃ or 77 ℉,
        // with unit 0 giving the Celsius text; any other range, or compensation turned off, leaves
        // the label empty.
        if (device.statusTemperatureCompensation()) {
            if (device.getTempRange() == 0) {
                if (device.getTempUnity() == 0) {
                    unity = "(20 ℃)";
                } else {
                    unity = "(68 ℉)";
                }
            } else if (device.getTempRange() == 1) {
                if (device.getTempUnity() == 0) {
                    unity = "(25 ℃)";
                } else {
                    unity = "(77 ℉)";
                }
            }
        }

        setTextViewText(R.id.icon_temp_text, unity);

        if(device.getAutoSave()) {
            setVisible(R.id.icon_autosave, View.VISIBLE);
        } else {
            setVisible(R.id.icon_autosave, View.INVISIBLE);
        }

        String[] metals = context.getResources().getStringArray(R.array.metals_short);
        // An out-of-range metal index leaves the label with its previous text instead of indexing
        // past the array.
        if (device.getMetalType() >= 0 && device.getMetalType() < metals.length) {
            setTextViewText(R.id.icon_metal, metals[device.getMetalType()]);
        }

        if (device.statusFilter()) {
            setVisible(R.id.icon_filter, View.VISIBLE);
        } else {
            setVisible(R.id.icon_filter, View.INVISIBLE);
        }
    }

    /**
     * Resolves the string resource first and writes it only when the label text differs; a missing
     * id is ignored.
     */
    private void setTextViewText(int id, int text) {
        TextView tv = view.findViewById(id);

        String stext = context.getString(text);

        if (tv != null && !tv.getText().toString().equals(stext)) {
            tv.setText(stext);
        }
    }

    private void setTextViewText(int id, String text) {
        TextView tv = view.findViewById(id);

        if (tv != null && !tv.getText().toString().equals(text)) {
            tv.setText(text);
        }
    }

    /**
     * Ignores a missing view or id, and calls setVisibility only when the state actually changes.
     */
    private void setVisible(int resId, int visibility) {
        if (view != null) {
            View iv = view.findViewById(resId);
            if (iv != null) {
                if(iv.getVisibility() != visibility) {
                    iv.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Builds the renderer on demand if onStart has not done so. While the view does not exist yet,
     * it returns early and the arguments are not stored. Otherwise it replaces the chart with a
     * new one over a fresh zero-valued series, so updateGauge writes to the series this chart
     * draws. Range and spacing share units, so a range of 11.0 with spacing 0.11 gives 100 minor
     * intervals.
     */
    void setCurrentGauge(double gauge_range, double gauge_minor_tick_spacing, int gauge_major_tick_ratio, String gauge_unit) {
        if (layout == null) {
            prepareGauge();
        }

        if (layout == null) {
            return;
        }

        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }

        gaugeRange = gauge_range;
        gaugeMinorTickSpacing = gauge_minor_tick_spacing;
        gaugeMajorTickRatio = gauge_major_tick_ratio;
        gaugeUnit = gauge_unit;

        category.clear();
        category = new CategorySeries(CATEGORY_NAME);
        category.add(CATEGORY_NAME, 0);

        renderer.setMinorTicksSpacing(gaugeMinorTickSpacing);
        renderer.setChartTitle(gaugeUnit);
        renderer.setMaxValue(gaugeRange);

        if (view != null) {
            graphicalView = getDialChartView(context, category, renderer, gaugeMajorTickRatio);
            layout.addView(graphicalView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            GAUGE_TYPE = TYPE_CURRENT;
        }
    }

    /**
     * Clears the reading labels but, unlike disconnected, leaves the voltage, the gauge and the
     * icons as they are.
     */
    public void reset() {
        setTextViewText(R.id.lb_test_number, "");
        setTextViewText(R.id.lb_elapsed, "");
        setTextViewText(R.id.lb_current, "");
        setTextViewText(R.id.lb_resistance, "");
        setTextViewText(R.id.lb_resistance_comp, "");
        setTextViewText(R.id.lb_temperature, "");
    }

    int getGaugeType() {
        return GAUGE_TYPE;
    }

    /**
     * Returns null when the view is missing or the id names something other than a TextView, so
     * callers must check the result.
     */
    private TextView getTV(int id) {
        TextView tv = null;

        if (view != null && view.findViewById(id) instanceof TextView) {
            tv = view.findViewById(id);
        }

        return tv;
    }

    private ImageView getIV(int id) {
        return view.findViewById(id);
    }
}
