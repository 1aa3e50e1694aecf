/*
 * Acquires one location fix from the GPS and network providers, keeps the most accurate reading,
 * and reports it to a callback and in a dialog. getDataGPS checks permissions and that GPS is on,
 * sends WAIT, registers one listener on both providers and posts a 30-second timeout. Each update
 * replaces the stored strings only when its accuracy beats lastAccuracy. Reaching 20 m or better,
 * or timing out with any fix stored, runs onFoundGpsData, which unregisters, resets state, sends
 * RESULT and shows the values. A timeout with no fix asks the user to wait again or give up;
 * gpsRunning and lastAccuracy are reset on each path that ends a request.
 */
package com.soldarix.bluelogg.extended;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.soldarix.bluelogg.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPS  {
    private final Logger mLog = LoggerFactory.getLogger(GPS.class);

    /**
     * State codes passed as the first argument of GpsData: WAIT with null when a request starts,
     * RESULT with the four strings, CANCELLED with null when the user gives up after a timeout or
     * getDataGPS throws; RESULT is also the request code used when opening location settings.
     */
    public static final int WAIT = 0;
    public static final int RESULT = 1;
    public static final int CANCELLED = 2;

    /**
     * Fetched lazily by isSensorEnabled and getProviders and fetched again in getDataGPS, so
     * cancel must allow it to be null.
     */
    private LocationManager locationManager;
    /**
     * Replaced on each getDataGPS call that passes the checks; every removeUpdates call
     * unregisters whatever listener this field holds at that moment.
     */
    private LocationListener locationListener;
    public interface GpsInterface {
        void GpsData(int state, String[] data);
    }
    private final Activity activity;
    private final GPS.GpsInterface mInterface;
    private final Handler handler;
    /**
     * Milliseconds per wait period (30 s); the Wait button in the timeout dialog rearms the same
     * length.
     */
    private final int GPSTIMEOUT = 30000;
    private final DecimalFormatSymbols separator;
    private final DecimalFormat coordenatesFormat;
    private final DecimalFormat altitudeFormat;
    private boolean gpsRunning = false;
    /**
     * Index 0 longitude, 1 latitude, 2 altitude, 3 accuracy radius, all as formatted strings
     * without units.
     */
    private String[] gps;
    /**
     * Float.MAX_VALUE means no fix stored yet; any real accuracy is smaller, so the first fix
     * always gets stored, and gpstimeout uses this value to tell "nothing found" from "found but
     * not good enough".
     */
    private float lastAccuracy = Float.MAX_VALUE;

    // The activity itself must implement GpsInterface
    public GPS(Activity activity) {
        this.activity = activity;
        // The no-argument Handler binds to the constructing thread's Looper, so the timeout
        // runnable runs on that thread.
        handler = new Handler();
        // Throws ClassCastException at construction if the activity does not implement
        // GpsInterface.
        mInterface = (GPS.GpsInterface) activity;
        separator = new DecimalFormatSymbols(Locale.getDefault());
        // The decimal separator is forced to '.' whatever the locale, so a German locale still
        // yields 12.345678 rather than 12,345678.
        separator.setDecimalSeparator('.');
        coordenatesFormat = new DecimalFormat("#.######", separator);
        // DOWN truncates toward zero instead of rounding: 41.1234567 becomes "41.123456",
        // -8.6543219 becomes "-8.654321", and with the "#" pattern altitude 123.9 becomes "123".
        coordenatesFormat.setRoundingMode(RoundingMode.DOWN);
        altitudeFormat = new DecimalFormat("#");
        altitudeFormat.setRoundingMode(RoundingMode.DOWN);

        mLog.info("GPS initialized!");
    }

    /**
     * Lets a separate object receive callbacks, and logs whether GPS hardware exists and every
     * provider the system reports.
     */
    public GPS(GPS.GpsInterface gpsInterface, Activity activity) {
        this.activity = activity;
        handler = new Handler();
        mInterface = gpsInterface;
        separator = new DecimalFormatSymbols(Locale.getDefault());
        separator.setDecimalSeparator('.');
        coordenatesFormat = new DecimalFormat("#.######", separator);
        coordenatesFormat.setRoundingMode(RoundingMode.DOWN);
        altitudeFormat = new DecimalFormat("#");
        altitudeFormat.setRoundingMode(RoundingMode.DOWN);

        mLog.info("GPS initialized!");
        mLog.info("GPS sensor: {}", sensorExists());
        mLog.info("GPS provider:");
        for (String provider : getProviders())
            mLog.info("∟ {}", provider);
    }

    /**
     * Posted for GPSTIMEOUT after listening starts; with a stored fix it delivers it even when
     * worse than the 20 m target, e.g. a best reading of 35.0 m.
     */
    private final Runnable gpstimeout = () -> {
        if (lastAccuracy == Float.MAX_VALUE)
            dlgCancelGPS();
        else
            onFoundGpsData();
    };

    private boolean sensorExists() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    private boolean isSensorEnabled() {
        if (locationManager == null)
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private List<String> getProviders() {
        if (locationManager == null)
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.getAllProviders();
    }

    /**
     * Returns false after opening the system location settings when the GPS provider is off;
     * getDataGPS then starts nothing, so the request must be made again after the user returns.
     */
    private boolean enableSensor() {
        boolean enabled = true;
        if(!isSensorEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, RESULT);
            enabled = false;
        }
        return enabled;
    }

    public boolean getDataGPS() {
        try {
            mLog.info("User requested GPS tracking...");

            // At least one of fine or coarse permission is required; with neither, the call
            // returns false without any callback.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (enableSensor()) {
                // While a request is running, another call returns false and leaves the existing
                // listener and timeout in place.
                if(gpsRunning)
                    return false;
                else {
                    mInterface.GpsData(WAIT, null);
                    gpsRunning = true;
                }

                // A new array per request keeps later fixes from writing into the array already
                // handed to an earlier RESULT callback.
                gps = new String[4];
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(@NonNull Location location) {
                        Double latitude = location.getLatitude();
                        Double longitude = location.getLongitude();
                        float accuracy = location.getAccuracy();
                        Double altitude = location.getAltitude();

                        mLog.info("GPS location founded - {}", (location.getProvider() != null) ? location.getProvider() : "");

                        // A fix is stored only when its accuracy radius is smaller than that of
                        // the best fix stored so far.
                        if (accuracy < lastAccuracy) {
                            // Longitude is stored before latitude; accuracy uses String.valueOf,
                            // so 12.5f is kept as "12.5".
                            gps[0] = coordenatesFormat.format(longitude);
                            gps[1] = coordenatesFormat.format(latitude);
                            gps[2] = altitudeFormat.format(altitude);
                            gps[3] = String.valueOf(accuracy);
                            mLog.info("GPS data stored... ({})", accuracy);
                            lastAccuracy = accuracy;
                        }
                        // Checked after every update, so a stored fix of 20 m or better ends the
                        // request at once instead of waiting for the timeout.
                        if(lastAccuracy <= 20) {
                            onFoundGpsData();
                        }
                    }

                    @Override
                    public void onProviderEnabled(@NonNull String provider) {
                        mLog.info("GPS Provider Enabled: {}", provider);
                    }

                    @Override
                    public void onProviderDisabled(@NonNull String provider) {
                        mLog.info("GPS Provider Disabled: {}", provider);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        mLog.info("GPS Status Changed: {}", status);
                    }
                };
                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    mLog.info("GPS sensor enabled: {}", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    // Zero minimum time and distance deliver every update from both providers to
                    // the same listener, so the two sources compete on accuracy alone.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    mLog.info("Adding GPS listener...");
                    // The timeout is posted only once updates are registered, so a failed
                    // registration leaves no pending timeout.
                    handler.postDelayed(gpstimeout, GPSTIMEOUT);
                    return true;
                } else
                    mLog.info("No location service was found!");
            }
        }
        catch(Exception e) { mLog.error("getDataGPS", e); cancel(); mInterface.GpsData(CANCELLED, null); return false;}
        // Reached when the GPS provider was off and settings were opened, or when no location
        // service was returned.
        return false;
    }

    private void onFoundGpsData() {
        // Removing the timeout first keeps it from firing and opening the timeout dialog after a
        // result is delivered.
        handler.removeCallbacks(gpstimeout);

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
            mLog.info("Removing GPS listener...");
        }
        // Resetting lets the next getDataGPS call start and makes its first fix compare against
        // the sentinel again; the gps array itself is kept and passed to the callback.
        gpsRunning = false;
        lastAccuracy = Float.MAX_VALUE;

        mInterface.GpsData(RESULT, gps);

        dialogShowResult();
    }

    /**
     * Shown when the timeout fires with no fix stored; the user can wait another period or cancel
     * the request.
     */
    private void dlgCancelGPS() {
        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(R.layout.dialog_yes_no);
        TextView title = dlg.findViewById(R.id.dlg_title);
        title.setText(R.string.gps_timeout);
        ImageView icon = dlg.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_warning);

        View.OnClickListener close_yes_btn = v -> {
            // CANCELLED is sent only if the request is still running, so closing the dialog after
            // a request ended does not report a cancellation.
            if (gpsRunning) mInterface.GpsData(CANCELLED, null);

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);

            gpsRunning = false;
            lastAccuracy = Float.MAX_VALUE;
            dlg.dismiss();
        };
        // The top-right close button and the No button share one handler, so both cancel the
        // request.
        View btn_TopRight_No = dlg.findViewById(R.id.btn_close_dlg);
        btn_TopRight_No.setOnClickListener(close_yes_btn);

        View btn_No = dlg.findViewById(R.id.btn_no);
        btn_No.setOnClickListener(close_yes_btn);

        TextView message = dlg.findViewById(R.id.message);
        message.setText(R.string.gps_timeout_message);

        Button btn_wait = dlg.findViewById(R.id.btn_yes);
        btn_wait.setOnClickListener(v -> {
            // Wait posts a fresh full timeout only while the request is still running; if it has
            // ended, the dialog just closes.
            if(gpsRunning) handler.postDelayed(gpstimeout, GPSTIMEOUT);
            dlg.dismiss();
        });
        dlg.show();
    }

    /**
     * Shows previously saved values and lets the user start a new request to replace them;
     * gps_data needs at least four non-null entries.
     */
    public void dialogConfirmReplace(String[] gps_data) {
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);

        dlg.setContentView(R.layout.dialog_gps_details);

        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = dlg.findViewById(R.id.dlg_title);
        title.setText(R.string.gps_data);

        ImageView icon = dlg.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_about_gray);

        TextView longitude = dlg.findViewById(R.id.longitude);
        longitude.setText(gps_data[0]);

        TextView latitude = dlg.findViewById(R.id.latitude);
        latitude.setText(gps_data[1]);

        String alt;
        // Values that already carry units are shown as they are: "123 m" stays, "123" becomes "123
        // m"; accuracy "5.0" becomes "±5.0 m".
        if(gps_data[2].contains("m"))
            alt = gps_data[2];
        else
            alt = gps_data[2] + " m";
        TextView altitude = dlg.findViewById(R.id.altitude);
        altitude.setText(alt);

        String acc;
        if(gps_data[3].contains("±"))
            acc = gps_data[3];
        else
            acc = "±" + gps_data[3] + " m";
        TextView accuracy = dlg.findViewById(R.id.accuracy);
        accuracy.setText(acc);

        //Close
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlg.dismiss());

        //Cancel
        Button btn_no = dlg.findViewById(R.id.btn_no);
        btn_no.setText(R.string.close);
        btn_no.setOnClickListener(v -> dlg.dismiss());

        //Yes
        Button btn_yes = dlg.findViewById(R.id.btn_yes);
        btn_yes.setText(R.string.replace);
        // The return value of getDataGPS is ignored, so the dialog closes even when no request
        // started (no permission, GPS off or already running).
        btn_yes.setOnClickListener(v -> {
            getDataGPS();
            dlg.dismiss();
        });
        dlg.show();
    }

    /**
     * Uses the same layout as dialogConfirmReplace but only as a notice: the No button is hidden
     * and Yes becomes OK.
     */
    private void dialogShowResult() {
        mLog.info("Displaying GPS data");
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);

        dlg.setContentView(R.layout.dialog_gps_details);

        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = dlg.findViewById(R.id.dlg_title);
        title.setText(R.string.gps_data);

        ImageView icon = dlg.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_about_gray);

        TextView longitude = dlg.findViewById(R.id.longitude);
        longitude.setText(gps[0]);

        TextView latitude = dlg.findViewById(R.id.latitude);
        latitude.setText(gps[1]);

        TextView altitude = dlg.findViewById(R.id.altitude);
        // Units are appended unconditionally because gps holds bare numbers from the formatters.
        altitude.setText(gps[2] + " m");

        TextView accuracy = dlg.findViewById(R.id.accuracy);
        accuracy.setText("±" + gps[3] + " m");

        //Close
        dlg.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dlg.dismiss());

        //Cancel
        Button btn_no = dlg.findViewById(R.id.btn_no);
        btn_no.setVisibility(View.GONE);

        //Yes
        Button btn_yes = dlg.findViewById(R.id.btn_yes);
        btn_yes.setText("OK");
        btn_yes.setOnClickListener(v -> dlg.dismiss());

        dlg.show();
    }

    /**
     * Stops listening and drops any pending timeout without calling GpsData or showing a dialog;
     * each step checks its own precondition, so calling it before any request or more than once
     * does nothing harmful.
     */
    public void cancel() {
        if(locationManager != null) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);
            }
        }

        if(handler != null)
            handler.removeCallbacks(gpstimeout);
        gpsRunning = false;
        lastAccuracy = Float.MAX_VALUE;
    }
}
