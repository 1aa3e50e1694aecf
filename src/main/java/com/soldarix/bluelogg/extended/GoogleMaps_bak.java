/*
 * Shows a list of located points on a Google map inside a full-screen dialog, or a saved snapshot
 * image instead when the snapshot file already exists. Each showMap call stores the list and goes
 * through selectAction, which first checks for a connected network and for Play services; if
 * either check fails, a settings or error dialog is shown and nothing else happens.
 * createMapDialog builds the dialog once and requests the map asynchronously, and onMapReady keeps
 * the map and draws the markers with zoom. The snapshot button writes the visible map to the
 * snapshot file as a JPEG and opens a preview, where the file can be deleted. The markers dialog
 * sets the shared iconMap field, and its dismissal redraws the markers in the chosen style without
 * moving the camera.
 */
package com.soldarix.bluelogg.extended;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleMaps_bak implements OnMapReadyCallback {
    private final Logger log = LoggerFactory.getLogger(GoogleMaps_bak.class);
    /**
     * Request code handed to the Play services error dialog; the activity gets it back with the
     * result of the resolution.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final FragmentActivity activity;
    /**
     * Set only in onMapReady, so it is null until the asynchronous map load completes; the button
     * listeners and the redraw path all read it.
     */
    private GoogleMap map;
    /**
     * Created on the first createMapDialog call and reused by every later call.
     */
    private Dialog mapDialog;
    /**
     * Target of map snapshots and source of the preview image; it is replaced only when
     * selectAction's checks pass.
     */
    private File snapshotFile;
    /**
     * List from the latest showMap call; onMapReady and the markers button both read it from here.
     */
    private ArrayList<MapData> mapData;
    // -1: no markers, 0: default marker, > 0: drawable resource used as marker icon
    private int iconMap = 0;

    /**
     * The activity provides the context for dialogs and toasts, the connectivity service and the
     * fragment manager that holds the map fragment.
     */
    public GoogleMaps_bak(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Wraps the single point in a new one-element list, so both overloads share the same
     * list-based path.
     */
    public void showMap(File snapshot, MapData data) {
        this.mapData = new ArrayList<>();
        this.mapData.add(data);
        selectAction(snapshot, mapData);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list appear when the
     * markers button redraws.
     */
    public void showMap(File snapshot, ArrayList<MapData> data) {
        this.mapData = data;
        selectAction(snapshot, data);
    }

    /**
     * The snapshot file is stored only after the checks pass. An existing file takes priority over
     * the live map, so a saved snapshot is shown without loading the map.
     */
    private void selectAction(File snapshot, ArrayList<MapData>data) {
        if (checkBeforeShowMap()) {
            this.snapshotFile = snapshot;
            if (snapshot.exists()) {
                previewSnapshot();
            } else {
                createMapDialog(data);
            }
        }
    }

    /**
     * Returns true only when an active network is connected and Play services report SUCCESS. When
     * offline it offers the settings screen; when Play services report a problem it shows Google's
     * resolution dialog. requireNonNull throws if no error dialog is available for the code.
     */
    private boolean checkBeforeShowMap() {
        if (isInternetOnline()) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int errorCode = api.isGooglePlayServicesAvailable(this.activity);
            if (errorCode != ConnectionResult.SUCCESS) {
                Dialog error = api.getErrorDialog(this.activity, errorCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                Objects.requireNonNull(error).show();
                return false;
            }
        } else {
            askForWifi();
            return false;
        }
        return true;
    }

    /**
     * Called when the map fragment finishes loading. Zoom is true here, so the camera goes to the
     * points.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        showMarkers(googleMap, this.mapData, true);
    }

    /**
     * The dialog and its listeners are built only on the first call. Later calls redraw markers on
     * the existing map and show the dialog again. The markers button uses the list from the latest
     * showMap call.
     */
    private void createMapDialog(ArrayList<MapData>data) {
        if (mapDialog == null) {
            // The dialog fills the window (MATCH_PARENT for width and height), has no title,
            // ignores taps outside and does not dim the activity behind it.
            this.mapDialog = new Dialog(this.activity, R.style.MyThemeCompat);
            this.mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.mapDialog.setCanceledOnTouchOutside(false);
            this.mapDialog.setContentView(R.layout.dialog_map);
            if (mapDialog.getWindow() != null) {
                this.mapDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                this.mapDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                this.mapDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            TextView title = this.mapDialog.findViewById(R.id.dlg_title);
            title.setText(R.string.map);
            ImageView icon = this.mapDialog.findViewById(R.id.dlg_icon);
            icon.setImageResource(R.drawable.ic_map);

            // The same toast object is shown again each time the map type is switched.
            Toast message = Toast.makeText(this.activity.getApplicationContext(), activity.getResources().getString(R.string.wait_map), Toast.LENGTH_SHORT);
            message.setGravity(Gravity.BOTTOM, 0, 120);
            message.show();
            final Button cancel = this.mapDialog.findViewById(R.id.btn_cancel);
            final ImageButton normal_map = mapDialog.findViewById(R.id.btn_map);
            final ImageButton satellite_map = mapDialog.findViewById(R.id.btn_satellite);
            ImageButton showMarkers = mapDialog.findViewById(R.id.btn_show_markers);
            ImageButton snapshot = mapDialog.findViewById(R.id.btn_snapshot);
            // The map fragment is looked up in the activity's fragment manager, not inside the
            // dialog. If it is not found, getMapAsync is never called and onMapReady does not run.
            SupportMapFragment mapFragment = (SupportMapFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }

            // Runs once the map bitmap is ready. It writes the bitmap as a JPEG at quality 100 to
            // snapshotFile, and try-with-resources closes the stream. It then closes the map
            // dialog and previews the file just written. The file is opened before the null check,
            // so a null bitmap still leaves an empty file. Any exception is printed and the map
            // dialog stays open.
            GoogleMap.SnapshotReadyCallback callback = bitmap -> {
                try {
                    try (FileOutputStream out = new FileOutputStream(snapshotFile)) {
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                    }
                    mapDialog.dismiss();
                    previewSnapshot();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // The snapshot is taken of the map as it is shown when the button is clicked, and the
            // callback runs later.
            snapshot.setOnClickListener(l -> map.snapshot(callback));

            // Reads the mapData field at click time, so the list from the latest showMap is used,
            // not the list from the first call.
            showMarkers.setOnClickListener(l -> markersDialog(map, mapData));

            cancel.setOnClickListener(l -> mapDialog.dismiss());

            mapDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(l -> mapDialog.dismiss());

            // The two map-type buttons swap visibility, so only the button for the other map type
            // is ever visible. Pressing "normal" hides itself and shows "satellite", and the
            // reverse.
            normal_map.setOnClickListener(l -> {
                message.show();
                normal_map.setVisibility(View.GONE);
                satellite_map.setVisibility(View.VISIBLE);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            });
            satellite_map.setOnClickListener(l -> {
                message.show();
                normal_map.setVisibility(View.VISIBLE);
                satellite_map.setVisibility(View.GONE);
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            });
        } else {
            // When the dialog is reused, the markers are redrawn from the new list with zoom
            // before the dialog is shown again.
            showMarkers(map, data, true);
        }
        this.mapDialog.show();
    }

    /**
     * Builds a new preview dialog on every call and decodes the whole snapshot file into memory
     * for the image view.
     */
    private void previewSnapshot() {
        Dialog previewDialog = new Dialog(this.activity, R.style.MyThemeCompat);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.setCanceledOnTouchOutside(false);
        previewDialog.setContentView(R.layout.dialog_snapshot);
        if (previewDialog.getWindow() != null) {
            previewDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            previewDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        TextView title = previewDialog.findViewById(R.id.dlg_title);
        title.setText(this.activity.getString(R.string.snapshot));
        ImageView icon = previewDialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_picture);

        Button delete = previewDialog.findViewById(R.id.btn_new_picture);
        delete.setText(R.string.delete_snapshot);
        // Once the file is gone, the next showMap with the same file finds nothing and opens the
        // live map instead of this preview.
        delete.setOnClickListener(l -> {
            if (snapshotFile.exists()) {
                snapshotFile.delete();
            }
            previewDialog.dismiss();
            Toast last_chk = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.snapshot_deleted), Toast.LENGTH_SHORT);
            last_chk.setGravity(Gravity.CENTER, 0, 0);
            last_chk.show();
        });

        ImageView preview = previewDialog.findViewById(R.id.img_preview);
        // decodeFile returns null for a missing, empty or undecodable file, and the image view
        // then shows nothing.
        preview.setImageBitmap(BitmapFactory.decodeFile(snapshotFile.getAbsolutePath()));

        previewDialog.findViewById(R.id.btn_cancel).setOnClickListener(l -> previewDialog.dismiss());
        previewDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(l -> previewDialog.dismiss());

        previewDialog.show();
    }

    /**
     * Each button sets iconMap: one of three tower drawables gives icon markers, 0 gives the
     * default pin and -1 hides the markers. The choice stays in effect for all later redraws,
     * including calls to showMap.
     */
    private void markersDialog(GoogleMap mMap, ArrayList<MapData> data) {
        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_markers);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        final Button tower_big = dialog.findViewById(R.id.btn_tower_big);
        final Button tower_medium = dialog.findViewById(R.id.btn_tower_medium);
        final Button tower_small = dialog.findViewById(R.id.btn_tower_small);
        final Button marker = dialog.findViewById(R.id.btn_marker);
        final Button no_markers = dialog.findViewById(R.id.btn_no_markers);
        tower_big.setOnClickListener(v -> {
            iconMap = R.drawable.ic_tower;
            dialog.dismiss();
        });
        tower_medium.setOnClickListener(v -> {
            iconMap = R.drawable.ic_tower_m;
            dialog.dismiss();
        });
        tower_small.setOnClickListener(v -> {
            iconMap = R.drawable.ic_tower_s;
            dialog.dismiss();
        });
        marker.setOnClickListener(v -> {
            iconMap = 0;
            dialog.dismiss();
        });
        no_markers.setOnClickListener(v -> {
            iconMap = -1;
            dialog.dismiss();
        });
        // Cancelling with back also dismisses the dialog, so a redraw happens even when no choice
        // was made, and it keeps the current iconMap. Zoom is false, so the camera stays where the
        // user left it.
        dialog.setOnDismissListener(dialog1 -> showMarkers(mMap, data, false));
        dialog.show();
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it for use as a
     * marker icon. Returns null when the resource cannot be loaded.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(activity, vectorResId);
        if (vectorDrawable != null) {
            vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return null;
    }

    /**
     * Clears the map, then handles each point in turn: it draws a text label bitmap, adds the
     * markers and extends the bounds. With zoom, each kept point moves the camera to zoom 20. From
     * the second kept point on, the camera is also fitted to the bounds with 150 px padding, so
     * the last camera move decides the final view.
     */
    private void showMarkers(final GoogleMap map, ArrayList<MapData> data, boolean zoom) {
        map.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int n = 0;
        for (MapData mapData : data) {
            // Only the longitude is range-checked. A point outside [-180, 180] is skipped
            // entirely: it gets no markers, is not counted in n and is not added to the bounds.
            if (mapData.getLongitude() >= -180 && mapData.getLongitude() <= 180) {
                LatLng latLng = new LatLng(mapData.getLatitude(), mapData.getLongitude());
                // The label bitmap uses a 40 px text size. It is the measured text width plus 10
                // wide and the text size plus 10 high, which leaves a 5 px margin. Example: text
                // measuring 120 px gives a 130×50 bitmap, with the text centered at x = 65 and the
                // baseline at y = 40.
                Paint textPaint = new Paint();
                Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
                textPaint.getFontMetrics(fontMetrics);
                textPaint.setTextSize(40);
                float textWidth = textPaint.measureText(mapData.getName());
                float textHeight = textPaint.getTextSize();
                Bitmap textBm = Bitmap.createBitmap(((int) (textWidth + 10)), ((int) (textHeight + 10)), Bitmap.Config.ARGB_8888);
                Canvas textCanvas = new Canvas(textBm);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setFakeBoldText(true);
                // The name is drawn twice: first a white outline with a 5 px stroke, then black
                // fill on top. This keeps the label readable on both normal and satellite maps.
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(5);
                textPaint.setColor(Color.WHITE);
                textCanvas.drawText(mapData.getName(), 5 + (textWidth / 2), textHeight, textPaint);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(0);
                textPaint.setColor(Color.BLACK);
                textCanvas.drawText(mapData.getName(), 5 + (textWidth / 2), textHeight, textPaint);
                // The adapter is set again for each point, but each one is the same, so only the
                // last remains. It splits the snippet on newlines into latitude, longitude,
                // altitude and accuracy, so every snippet needs at least four lines. Returning
                // null from getInfoWindow keeps the default window frame, with getInfoContents
                // inside it.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoContents(Marker marker) {
                        String str = Objects.requireNonNull(marker.getSnippet());
                        String[] arr = str.split("\n");
                        @SuppressLint("InflateParams")
                        View view = activity.getLayoutInflater().inflate(R.layout.infoview, null);
                        TextView latitude = view.findViewById(R.id.latitude);
                        latitude.setText(arr[0]);
                        TextView longitude = view.findViewById(R.id.longitude);
                        longitude.setText(arr[1]);
                        TextView altitude = view.findViewById(R.id.altitude);
                        altitude.setText(arr[2]);
                        TextView accuracy = view.findViewById(R.id.accuracy);
                        accuracy.setText(arr[3]);
                        return view;
                    }

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }
                });

                // This four-line format is what getInfoContents parses. The label marker carries
                // the same snippet, so tapping the label shows the same details.
                String text = mapData.getLatitude() + "\n" + mapData.getLongitude() + "\n" +
                        mapData.getAltitude() + "\n" + mapData.getAccuracy();
                MarkerOptions marker = new MarkerOptions();
                marker.draggable(true);
                marker.title(mapData.getName());
                marker.position(latLng);
                marker.snippet(text);
                // A positive iconMap uses the drawable as the icon, 0 keeps the default pin, and
                // -1 adds no markers at all. With -1 the point still counts toward the bounds and
                // the camera moves.
                if (iconMap > 0) marker.icon(bitmapDescriptorFromVector(iconMap));
                if (iconMap > -1) {
                    map.addMarker(marker);
                    // The label marker is anchored at its top center (0.5, 0), so the text hangs
                    // just below the point.
                    map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(.5f, 0f)
                            .snippet(text)
                            .icon(BitmapDescriptorFactory.fromBitmap(textBm)));
                }
                builder = builder.include(latLng);
                // With a single point, the camera ends here at zoom 20 on that point.
                if (zoom) map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20.0f));
                n++;
            }
            // Any exception from building the bounds or from the camera move is logged. The camera
            // then stays at the last zoom-20 move.
            if (n > 1 && zoom) {
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                } catch (Exception e) {
                    log.error("showMarkers", e);
                }
            }
        }
    }

    /**
     * Any connected active network counts, not only Wi-Fi. With no ConnectivityManager or no
     * active network, the result is false.
     */
    private boolean isInternetOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * "Yes" opens the system settings screen and closes the dialog, while "No" and the close icon
     * only dismiss it. The map is not retried afterwards; the caller has to call showMap again.
     */
    private void askForWifi() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.no_internet);
        ImageView icon = dialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_wifi);
        TextView message = dialog.findViewById(R.id.message);
        message.setText(R.string.no_internet_message);

        Button yes = dialog.findViewById(R.id.btn_yes);
        yes.setText(R.string.open_settings);
        yes.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
            dialog.dismiss();
        });

        Button no = dialog.findViewById(R.id.btn_no);
        no.setText(R.string.close);
        no.setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(l -> dialog.dismiss());

        dialog.show();
    }

}
