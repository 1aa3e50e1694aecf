/*
 * Fragment that shows the current TM25R reading: test number, mode, resistance, compensated
 * resistance, capacitance, inductance, site and object. onCreateView inflates the layout and
 * onStart binds the text views, so the setters that write to views work only after onStart. Until
 * then the fields are null, and the reset methods swallow the resulting exceptions. The impedance
 * flag is stored on each call and applied again in onStart, so a value set before the views exist
 * still takes effect.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.R;
import com.soldarix.modbus.TM25R.Device;
import com.soldarix.modbus.TM25R.Measurement;

public class MainScreen extends Fragment {

    /**
     * Public so a caller can set another layout before the view is created; it must contain the
     * same view ids.
     */
    public int layoutID = R.layout.tm25r_fgr_main;

    private Context context;
    private View view;

    private TextView tv_number,
            tv_mode,
            tv_resistance,
            tv_resistanceC,
            tv_capacitance,
            tv_inductance,
            tv_site_name,
            tv_object,
            tv_label_resistance,
            tv_label_resistanceC;

    /**
     * Three states: null blanks both resistance labels, true labels them Z and R, false labels
     * them R and Rc.
     */
    private Boolean isImpedance = null;

    /**
     * setMode needs this to read its strings; without it the mode shows "ERR 1".
     */
    public void setContext(Context c) {
        this.context = c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(layoutID, container, false);
        view.setBackgroundColor(inflater.getContext().getResources().getColor(R.color.transparent));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Falls back to the fragment's view when onCreateView's reference is missing, because the
        // lookups below need it.
        if (view==null) view = getView();
        tv_number = (TextView) view.findViewById(R.id.tv_number);
        tv_mode =  (TextView) view.findViewById(R.id.tv_mode);
        tv_resistance =  (TextView) view.findViewById(R.id.tv_resistance);
        tv_resistanceC =  (TextView) view.findViewById(R.id.tv_resistanceC);
        tv_capacitance =  (TextView) view.findViewById(R.id.tv_capacitance);
        tv_inductance =  (TextView) view.findViewById(R.id.tv_inductance);
        tv_site_name =  (TextView) view.findViewById(R.id.tv_site_name);
        tv_object =  (TextView) view.findViewById(R.id.tv_object);
        tv_label_resistance = (TextView) view.findViewById(R.id.tv_label_resistance);
        tv_label_resistanceC = (TextView) view.findViewById(R.id.tv_label_resistanceC);
        isImpedance(isImpedance);
    }

    public void isImpedance(Boolean isImpedance) {

        this.isImpedance = isImpedance;

        // Before onStart binds the labels the value is only stored; onStart calls this again with
        // it.
        if (tv_label_resistance!=null && tv_label_resistanceC!=null) {
            if (isImpedance==null) {
                tv_label_resistanceC.setText("");
                tv_label_resistance.setText("");
                return;
            }
            if (isImpedance) {
                tv_label_resistanceC.setText("R");
                tv_label_resistance.setText("Z");
            } else {
                tv_label_resistanceC.setText("Rc");
                tv_label_resistance.setText("R");
            }

        }

    }

    /**
     * Zero or negative means no test, shown as "- - -"; for example 7 shows "7" and 0 shows
     * dashes.
     */
    public void setTestNumber(int number) {
        String num = "- - -";
        if (number>0) num = "" + number;
        tv_number.setText(num);
    }

    /**
     * Mode 1 is compensation mode and any other value is normal mode. Changing mode also clears
     * every reading, so values from the old mode don't stay on screen.
     */
    public void setMode(int mode) {
        String result;
        if (context!=null) {
            if (mode==1) result = context.getString(R.string.compensation_mode);
            else result = context.getString(R.string.normal_mode);
        } else {
            result = "ERR 1";
        }

        tv_mode.setText(result);

        tv_number.setText("- - -");
        tv_resistance.setText("- - -");
        tv_resistanceC.setText("- - -");
        tv_capacitance.setText("- - -");
        tv_inductance.setText("- - -");
    }

    public void setTestSite(String site) {
        tv_site_name.setText(site);
    }

    public void setObject(String object_name) {
        tv_object.setText(object_name);
    }

    /**
     * The catch covers calls made before onStart, when tv_object is still null.
     */
    public void resetObject() {
        try {
            tv_object.setText("- - -");
        } catch (Exception err) {
        }
    }

    public void reset() {
        try {
            tv_number.setText("- - -");
            tv_mode.setText("- - -");
            tv_resistance.setText("- - -");
            tv_resistanceC.setText("- - -");
            tv_capacitance.setText("- - -");
            tv_inductance.setText("- - -");
            tv_site_name.setText("- - -");
            tv_object.setText("- - -");
        } catch (Exception err) {
        }
    }

    /**
     * Clears only the readings and keeps mode, site and object; a failure on any view skips the
     * rest.
     */
    public void resetMeasurement() {
        try {
            tv_number.setText("- - -");
            tv_resistance.setText("- - -");
            tv_resistanceC.setText("- - -");
            tv_capacitance.setText("- - -");
            tv_inductance.setText("- - -");
        } catch (Exception err) {
        }
    }

    /**
     * Only checks view, so it still needs onStart to have bound the text views. Compensated
     * resistance, capacitance and inductance are shown only in mode 1; otherwise they show dashes.
     */
    public void update(Device device, Measurement measure, boolean shortedCables) {
        if (view==null) {
            return;
        }

        String number = "" + measure.getTestNumber();
        tv_number.setText(number);
        tv_resistance.setText(measure.getResistance());

        if (device.getMode() == 1) {
            tv_resistanceC.setText(measure.getResistanceCompensated());
            tv_capacitance.setText(measure.getCapacitance());

            // With shorted cables the inductance stays as dashes even in mode 1.
            String text = "- - -";
            if (!shortedCables) text = measure.getInductance();
            tv_inductance.setText(text);
        } else {
            tv_resistanceC.setText("- - -");
            tv_capacitance.setText("- - -");
            tv_inductance.setText("- - -");
        }
    }
}
