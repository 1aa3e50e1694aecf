/*
 * Shows live readings and settings from a connected device as text fields and as a needle dial
 * drawn with AChartEngine. onCreateView inflates the layout and blanks every field. onStart builds
 * the dial renderer in prepareGauge, then builds the dial itself in setCurrentGauge, with a range
 * that depends on deviceId. updateMeasurement and updateParameters copy values from a DeviceOld
 * into the views, and disconnected returns everything to the blank start state. The gauge methods
 * use the layout, renderer and series that prepareGauge sets, so they need onStart to have run
 * first.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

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

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.MPKXX5R.DeviceOld;
import com.soldarix.modbus.MPKXX5R.FormatData;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MainFragment extends Fragment {

    /**
     * Name of the series and of its single entry, whose value sets the needle position.
     */
    private final String CATEGORY_NAME = "ANALOG";

    private Context context;

    private View view;

    /**
     * Dial view currently in the gauge layout. setCurrentGauge replaces it each time it rebuilds
     * the chart, and updateGauge repaints it.
     */
    private GraphicalView graphicalView;

    private DialRenderer renderer;

    private CategorySeries category;

    private LinearLayout layout;

    /**
     * Chooses the dial scale: 105 gives a 0 to 110 dial and any other id a 0 to 220 dial. Stays
     * 105 until setDeviceId changes it.
     */
    private int deviceId = 105;

    /**
     * The three status icons are hidden, and the mode label takes no space until updateParameters
     * shows it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext();
        view = inflater.inflate(R.layout.mpkxx5r_fgr_main, container, false);
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        getIV(R.id.ui_main_iv_bsg).setVisibility(View.INVISIBLE);
        getIV(R.id.ui_main_iv_autosave).setVisibility(View.INVISIBLE);
        getIV(R.id.ui_main_iv_fan).setVisibility(View.INVISIBLE);
        getTV(R.id.ui_main_tv_mode).setVisibility(View.GONE);
        getTV(R.id.ui_main_tv_mode).setText("");
        getTV(R.id.ui_main_tv_auto_current).setText("");
        getTV(R.id.ui_main_tv_auto_timer).setText("");
        getTV(R.id.ui_main_tv_test_number).setText("");
        getTV(R.id.ui_main_tv_ohm).setText("");
        getTV(R.id.ui_main_tv_amp).setText("");
        getTV(R.id.ui_main_tv_loop).setText("");
        getTV(R.id.ui_main_tv_elapsed).setText("");
        getTV(R.id.ui_main_tv_record_name).setText("");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        prepareGauge();
        // Runs after prepareGauge because setCurrentGauge changes the renderer and layout that
        // prepareGauge creates. updateGauge then puts the needle at zero.
        if(deviceId == 105) {
            setCurrentGauge(110,1,11,"A");
        } else {
            setCurrentGauge(220,2,11,"A");
        }
        updateGauge(0);
    }

    /**
     * Does nothing when the fragment has no view. Otherwise it clears any old dial and makes a
     * one-entry series and a renderer with a fixed look, leaving range, tick spacing and title to
     * setCurrentGauge.
     */
    private void prepareGauge() {
        if(getView() != null) {
            layout = getView().findViewById(R.id.gauge);
            if(layout.getChildCount() > 0)
                layout.removeAllViews();
            category = new CategorySeries(CATEGORY_NAME);
            category.add(CATEGORY_NAME, 0);
            renderer = new DialRenderer();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The dial font dimens are given in px, so getDimension returns the number as it is,
            // which is cut to int and scaled once as dp. A 12px value at density 2 gives 24.
            renderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) context.getResources().getDimension(R.dimen.mpk257_dial_title_font), displayMetrics));
            renderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) context.getResources().getDimension(R.dimen.mpk257_dial_label_font), displayMetrics));
            renderer.setMargins(new int[]{0, 0, 0, 0});
            renderer.setInScroll(true);
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(Color.RED);
            renderer.addSeriesRenderer(r);
            renderer.setLabelsColor(Color.WHITE);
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
     * Hands the context to a CustomDialChart, then wraps the chart in a GraphicalView that can be
     * added to a layout.
     */
    private GraphicalView getDialChartView(Context context, CategorySeries series, DialRenderer renderer, int mSpeed) {
        final CustomDialChart chart = new CustomDialChart(series, renderer, mSpeed);
        chart.setContext(context);
        return new GraphicalView(context, chart);
    }

    /**
     * Moves the needle by setting the single series entry, so it needs the graphicalView and
     * category from an earlier setCurrentGauge.
     */
    private void updateGauge(double value) {
        category.set(0, CATEGORY_NAME, value);
        graphicalView.repaint();
    }

    /**
     * The test number is refreshed on every call. The four reading fields and the needle change
     * only when the device has a live measurement, so with none they keep their last values. The
     * loop text is formatted using the BSG flag.
     */
    public void updateMeasurement(DeviceOld device) {
        setTVText(R.id.ui_main_tv_test_number, device.getRTTestNumber());
        if(device.getRtMeasurement() != null) {
            setTVText(R.id.ui_main_tv_ohm, device.getRtMeasurement().getOhmString());
            setTVText(R.id.ui_main_tv_amp, device.getRtMeasurement().getAmpString());
            setTVText(R.id.ui_main_tv_loop, device.getRtMeasurement().getClampAmpString(device.getBSG()));
            setTVText(R.id.ui_main_tv_elapsed, device.getRtMeasurement().getElapsedString());
            updateGauge(device.getRtMeasurement().getAmp());
        }
    }

    /**
     * Mode 1 shows manual with no set current. Any other mode shows auto with the configured
     * current in amps, so 25 shows "25 A". The timer field shows the configured time only when the
     * timer is on. The fan icon is visible only for device ID 215 when the cooler is not on auto.
     */
    public void updateParameters(DeviceOld device) {
        getTV(R.id.ui_main_tv_mode).setVisibility(View.VISIBLE);
        if (device.getMode() == 1 /* Manual */) {
            setTVText(R.id.ui_main_tv_mode, getString(R.string.manual));
            setTVText(R.id.ui_main_tv_auto_current, "- - -");
        } else {
            setTVText(R.id.ui_main_tv_mode, getString(R.string.auto));
            setTVText(R.id.ui_main_tv_auto_current, device.getConfAmp() + " A");
        }

        if(device.getTimer()) {
            setTVText(R.id.ui_main_tv_auto_timer, FormatData.elapsed(device.getConfTimer()));
        } else {
            setTVText(R.id.ui_main_tv_auto_timer, "- - -");
        }

        if (device.getBSG()) {
            getIV(R.id.ui_main_iv_bsg).setVisibility(View.VISIBLE);
        } else {
            getIV(R.id.ui_main_iv_bsg).setVisibility(View.INVISIBLE);
        }

        if(device.getAutoSave()) {
            getIV(R.id.ui_main_iv_autosave).setVisibility(View.VISIBLE);
        } else {
            getIV(R.id.ui_main_iv_autosave).setVisibility(View.INVISIBLE);
        }

        getIV(R.id.ui_main_iv_fan).setVisibility(device.getCoolerAuto() || device.getID() != 215 ? View.INVISIBLE : View.VISIBLE);

        setTVText(R.id.ui_main_tv_record_name, device.getRecordName());

    }

    /**
     * Rebuilds the dial for the new id at once, so it must only be called after onStart has set
     * layout, category and renderer.
     */
    public void setDeviceId(int id) {
        deviceId = id;
        if(deviceId == 105) {
            setCurrentGauge(110,1,11,"A");
        } else {
            setCurrentGauge(220,2,11,"A");
        }
    }

    /**
     * Removes the old dial and starts a fresh series at zero. It then sets tick spacing, maximum
     * and title on the shared renderer and builds a new chart, passing labels as the chart's third
     * argument. While view is still null, no chart is built and graphicalView keeps the previous
     * dial.
     */
    public void setCurrentGauge(double range, double ticks, int labels, String unit) {
        if(layout.getChildCount() > 0)
            layout.removeAllViews();
        category.clear();
        category = new CategorySeries(CATEGORY_NAME);
        category.add(CATEGORY_NAME, 0);
        renderer.setMinorTicksSpacing(ticks);
        renderer.setChartTitle(unit);
        renderer.setMaxValue(range);
        if(view != null) {
            graphicalView = getDialChartView(context, category, renderer, labels);
            layout.addView(graphicalView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Clears only the reading fields, so mode, timer, icons and record name stay as they are.
     */
    public void reset() {
        getTV(R.id.ui_main_tv_test_number).setText("");
        getTV(R.id.ui_main_tv_ohm).setText("");
        getTV(R.id.ui_main_tv_amp).setText("");
        getTV(R.id.ui_main_tv_loop).setText("");
        getTV(R.id.ui_main_tv_elapsed).setText("");
    }

    public void resetGauge() {
        updateGauge(0);
    }

    /**
     * Restores the same blank state as onCreateView, and also rebuilds the dial for the current
     * deviceId with the needle at zero.
     */
    public void disconnected() {

        if(deviceId == 105) {
            setCurrentGauge(110,1,11,"A");
        } else {
            setCurrentGauge(220,2,11,"A");
        }

        updateGauge(0);

        getIV(R.id.ui_main_iv_bsg).setVisibility(View.INVISIBLE);
        getIV(R.id.ui_main_iv_autosave).setVisibility(View.INVISIBLE);
        getIV(R.id.ui_main_iv_fan).setVisibility(View.INVISIBLE);
        getTV(R.id.ui_main_tv_mode).setVisibility(View.GONE);
        getTV(R.id.ui_main_tv_mode).setText("");
        getTV(R.id.ui_main_tv_auto_current).setText("");
        getTV(R.id.ui_main_tv_auto_timer).setText("");
        getTV(R.id.ui_main_tv_test_number).setText("");
        getTV(R.id.ui_main_tv_ohm).setText("");
        getTV(R.id.ui_main_tv_amp).setText("");
        getTV(R.id.ui_main_tv_loop).setText("");
        getTV(R.id.ui_main_tv_elapsed).setText("");
        getTV(R.id.ui_main_tv_record_name).setText("");
    }

    /**
     * Looks the id up in the view inflated by onCreateView, so it needs that view to exist.
     */
    private TextView getTV(int id) {
        return view.findViewById(id);
    }

    /**
     * Calls setText only when the shown text differs, so repeated identical values leave the view
     * untouched.
     */
    private void setTVText(int id, String text) {
        if(getTV(id).getText().equals(text)) return;
        getTV(id).setText(text);
    }

    /**
     * Shows the number in decimal, so 7 becomes "7".
     */
    private void setTVText(int id, int number) {
        setTVText(id, number + "");
    }

    private ImageView getIV(int id) {
        return view.findViewById(id);
    }
}
