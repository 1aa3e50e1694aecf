/*
 * Shows one or more located points on a Google map in a full-screen dialog, and saves and previews
 * a JPEG snapshot of that map. Both showMap overloads store the point list in a field and call
 * selectAction. selectAction checks connectivity and Play services, then either previews an
 * existing snapshot file or builds or reuses the map dialog. The map fragment's asynchronous
 * callback, onMapReady, draws markers from the stored list, and the marker-style dialog sets the
 * shared iconMap field that showMarkers reads when it redraws.
 */
package com.soldarix.bluelogg.extended;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;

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
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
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

/**
 * Registers itself with MapsInitializer for the renderer callback and with the map fragment for
 * the map-ready callback.
 */
public class GoogleMaps implements OnMapsSdkInitializedCallback, OnMapReadyCallback {
    private final FragmentActivity activity;
    private final Logger log = LoggerFactory.getLogger(GoogleMaps.class);
    /**
     * Replaced on every showMap call; both onMapReady and the markers button draw from this field
     * rather than from a parameter.
     */
    private ArrayList<MapData> mapData;
    private GoogleMap map;
    /**
     * Marker style read by showMarkers: a value above 0 is a vector drawable id used as the pin
     * icon, 0 keeps the default pin, and -1 adds no markers at all, so only the camera bounds use
     * the points.
     */
    private int iconMap = 0;
    /**
     * Built once on the first live-map request and reused afterwards, so the button listeners and
     * the map fragment are wired up only once.
     */
    private Dialog mapDialog;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set only after the checks pass; the snapshot callback, the preview and the delete button all
     * read this same file.
     */
    private File snapshotFile;

    public GoogleMaps(FragmentActivity activity) {
        log.info("GoogleMaps initializing...");
        this.activity = activity;
        // Asks for the LATEST renderer; onMapsSdkInitialized later logs which renderer was
        // actually given.
        MapsInitializer.initialize(this.activity, MapsInitializer.Renderer.LATEST, this);
    }

    /**
     * Wraps the single point in a fresh list, which discards any list shown before.
     */
    public void showMap(File snapshotFile, MapData mapData) {
        this.mapData = new ArrayList<>();
        this.mapData.add(mapData);
        selectAction(snapshotFile, this.mapData);
    }

    /**
     * Keeps the caller's list itself, so a later redraw from the markers dialog uses that list as
     * it is at that moment.
     */
    public void showMap(File snapshotFile, ArrayList<MapData> mapData) {
        this.mapData = mapData;
        selectAction(snapshotFile, mapData);
    }

    private void selectAction(File snapshotFile, ArrayList<MapData> mapData) {
        if (checkBeforeShowMap()) {
            this.snapshotFile = snapshotFile;
            // An existing snapshot takes priority over the live map; the map comes back only after
            // the preview's delete button removes the file.
            if (snapshotFile.exists()) {
                previewSnapshot();
            } else {
                createMapDialog(mapData);
            }
        }
    }

    /**
     * Checks connectivity before Play services, so a device that is offline only sees the settings
     * prompt; either failure shows a dialog and returns false.
     */
    private boolean checkBeforeShowMap() {
        if (!isInternetOnline()) {
            askForWifi();
            return false;
        }
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            // requireNonNull throws if Play services offers no resolution dialog for this result
            // code.
            Objects.requireNonNull(googleAPI.getErrorDialog(activity, result,
                    PLAY_SERVICES_RESOLUTION_REQUEST)).show();
            return false;
        }
        return true;
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // There is no default branch, so any other renderer value logs nothing.
        switch (renderer) {
            case LATEST:
                log.info("GoogleMaps: New SDK!");
                break;
            case LEGACY:
                log.info("GoogleMaps: Legacy SDK!");
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.map = googleMap;
        // Passes firstShow as true so the camera moves to the data when the map first becomes
        // ready.
        showMarkers(map, mapData, true);
    }

    private void createMapDialog(ArrayList<MapData> mapData) {
        // A reused dialog redraws markers for the new list, with firstShow set so the camera
        // recenters on the new data. Until the map is ready, onMapReady draws the stored list.
        if (mapDialog != null) { //If already created only show dialog
            // While the map is still loading, nothing is drawn here, and onMapReady draws the
            // stored list later.
            if (map != null) showMarkers(map, mapData, true);
            mapDialog.show();
            return;
        }
        mapDialog = new Dialog(activity, R.style.MyThemeCompat);
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mapDialog.setCanceledOnTouchOutside(false);
        mapDialog.setContentView(R.layout.dialog_map);
        if (mapDialog.getWindow() != null) {
            mapDialog.getWindow().getAttributes().width = MATCH_PARENT;
            mapDialog.getWindow().getAttributes().height = MATCH_PARENT;
            // Removes the dim flag so the content behind the dialog is not darkened.
            mapDialog.getWindow().clearFlags(FLAG_DIM_BEHIND); //Disable dimmed the background
        }
        ((TextView) mapDialog.findViewById(R.id.dlg_title)).setText(R.string.map);
        ((ImageView) mapDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_map);
        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.wait_map), Toast.LENGTH_SHORT);
        // From Android R onward, setGravity no longer moves text toasts, so the bottom offset is
        // applied only below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            toast.setGravity(Gravity.BOTTOM, 0, 120);
        toast.show();
        Button btnCancel = mapDialog.findViewById(R.id.btn_cancel);
        ImageButton btnMap = mapDialog.findViewById(R.id.btn_map);
        ImageButton btnSatellite = mapDialog.findViewById(R.id.btn_satellite);
        ImageButton btnShowMarkers = mapDialog.findViewById(R.id.btn_show_markers);
        ImageButton btnSnapshot = mapDialog.findViewById(R.id.btn_snapshot);
        // The fragment is looked up in the activity's fragment manager; if it is not found,
        // getMapAsync is never called and onMapReady never runs.
        SupportMapFragment mapFragment =
                (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        // Writes the bitmap at JPEG quality 100 and closes the stream in finally before it
        // dismisses the map and opens the preview. Any exception is logged and leaves the map
        // dialog open.
        GoogleMap.SnapshotReadyCallback mapSnapshot = bitmap -> {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(snapshotFile);
                try {
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                } finally {
                    fos.close();
                }
                mapDialog.dismiss();
                previewSnapshot();
            } catch (Exception e) {
                log.error("GoogleMap.SnapshotReadyCallback", e);
            }
        };
        // Uses the map field set by onMapReady when the button is clicked.
        btnSnapshot.setOnClickListener(view -> map.snapshot(mapSnapshot));
        // Reads this.mapData at click time, so it picks up the most recent list passed to showMap.
        btnShowMarkers.setOnClickListener(view -> markersDialog(map, this.mapData));
        btnCancel.setOnClickListener(view -> mapDialog.dismiss());
        mapDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> mapDialog.dismiss());
        // The map and satellite buttons swap visibility, so only the button for the other map type
        // is shown.
        btnMap.setOnClickListener(view -> {
            toast.show();
            btnMap.setVisibility(View.GONE);
            btnSatellite.setVisibility(View.VISIBLE);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        });
        btnSatellite.setOnClickListener(view -> {
            toast.show();
            btnMap.setVisibility(View.VISIBLE);
            btnSatellite.setVisibility(View.GONE);
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        });
        mapDialog.show();
    }

    /**
     * Builds a new dialog on every call and shows the image currently stored in snapshotFile.
     */
    private void previewSnapshot() {
        Dialog snapDialog = new Dialog(activity, R.style.MyThemeCompat);
        snapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        snapDialog.setCanceledOnTouchOutside(false);
        snapDialog.setContentView(R.layout.dialog_snapshot);
        if (snapDialog.getWindow() != null) {
            snapDialog.getWindow().getAttributes().width = MATCH_PARENT;
            snapDialog.getWindow().getAttributes().height = MATCH_PARENT;
        }
        ((TextView) snapDialog.findViewById(R.id.dlg_title)).setText(activity.getString(R.string.snapshot));
        ((ImageView) snapDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_picture);
        Button btnDelete = snapDialog.findViewById(R.id.btn_new_picture);
        btnDelete.setText(R.string.delete_snapshot);
        btnDelete.setOnClickListener(view -> {
            // Removing the file means the next showMap builds the live map instead of opening this
            // preview.
            if (snapshotFile.exists()) { // if file exists delete it
                snapshotFile.delete();
            }
            snapDialog.dismiss();
            Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.snapshot_deleted), Toast.LENGTH_SHORT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
        ImageView imgPreview = snapDialog.findViewById(R.id.img_preview);
        // decodeFile returns null if the file cannot be decoded, and the preview then shows no
        // image.
        Bitmap image = BitmapFactory.decodeFile(snapshotFile.getAbsolutePath());
        imgPreview.setImageBitmap(image);
        snapDialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> snapDialog.dismiss());
        snapDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> snapDialog.dismiss());
        snapDialog.show();
    }

    /**
     * Each button stores a style in iconMap and dismisses the dialog. The dismiss listener then
     * redraws with firstShow false, so the camera stays where the user left it.
     */
    private void markersDialog(GoogleMap map, ArrayList<MapData> mapData) {
        Dialog iconDialog = new Dialog(activity);
        iconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iconDialog.setContentView(R.layout.dialog_markers);
        if (iconDialog.getWindow() != null) {
            iconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button btnTowerBig = iconDialog.findViewById(R.id.btn_tower_big);
        Button btnTowerMedium = iconDialog.findViewById(R.id.btn_tower_medium);
        Button btnTowerSmall = iconDialog.findViewById(R.id.btn_tower_small);
        Button btnMarker = iconDialog.findViewById(R.id.btn_marker);
        Button btnNoMarkers = iconDialog.findViewById(R.id.btn_no_markers);
        // For example, tapping the big tower button sets iconMap to the ic_tower id, which is
        // greater than 0, so each pin uses that vector icon.
        btnTowerBig.setOnClickListener(view -> {
            iconMap = R.drawable.ic_tower;
            iconDialog.dismiss();
        });
        btnTowerMedium.setOnClickListener(view -> {
            iconMap = R.drawable.ic_tower_m;
            iconDialog.dismiss();
        });
        btnTowerSmall.setOnClickListener(view -> {
            iconMap = R.drawable.ic_tower_s;
            iconDialog.dismiss();
        });
        btnMarker.setOnClickListener(view -> {
            iconMap = 0;
            iconDialog.dismiss();
        });
        btnNoMarkers.setOnClickListener(view -> {
            iconMap = -1;
            iconDialog.dismiss();
        });
        // This also runs when the dialog is closed with back, and then redraws with the style left
        // unchanged.
        iconDialog.setOnDismissListener(dialog -> showMarkers(map, mapData, false));
        iconDialog.show();
    }

    /**
     * @param vectorResId the Drawable of the vector
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int vectorResId) {
        // Rasterizes the vector at its intrinsic size into an ARGB bitmap for use as a marker
        // icon, and returns null if the resource cannot be loaded.
        Drawable vectorDrawable = ContextCompat.getDrawable(activity, vectorResId);
        if (vectorDrawable != null) {
            vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return null;
    }

    private void showMarkers(GoogleMap map, ArrayList<MapData> mapData, boolean firstShow) {
        // Clears everything first so that repeated redraws replace the markers instead of stacking
        // them.
        map.clear();
        int cont = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapData data : mapData) {
            // Skips points whose longitude lies outside -180..180, including NaN, because both
            // comparisons fail for it; latitude is not checked.
            if (!((data.getLongitude() >= -180) && (data.getLongitude() <= 180))) continue;
            LatLng latLng = new LatLng(data.getLatitude(), data.getLongitude());
            Bitmap b;
            Paint p = new Paint();
            Paint.FontMetrics font_metrics = new Paint.FontMetrics();
            p.getFontMetrics(font_metrics);
            p.setTextSize(40);
            float textWidth = p.measureText(data.getName());
            float textHeight = p.getTextSize();
            // The label bitmap is 10 px larger than the text in each direction; for example, a
            // name 100 px wide at text size 40 gives a 110×50 bitmap.
            b = Bitmap.createBitmap((int) (textWidth + 10), (int) (textHeight + 10), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            p.setTextAlign(Paint.Align.CENTER);
            p.setAntiAlias(true);
            p.setFakeBoldText(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5);
            p.setColor(Color.WHITE);
            // The same text is drawn twice at the same spot, first as a white 5 px stroke and then
            // as a black fill, which gives outlined text. With CENTER alignment, x = textWidth/2 +
            // 5 centres it in the padded bitmap.
            canvas.drawText(data.getName(), textWidth / 2 + 5, textHeight, p);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(0);
            p.setColor(Color.BLACK);
            canvas.drawText(data.getName(), textWidth / 2 + 5, textHeight, p);
            // A new adapter is set for each point, but they are all identical and the last one set
            // stays active for every marker, including the label markers.
            GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
                // Use default InfoWindow frame
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                // Defines the contents of the InfoWindow
                @Override
                public View getInfoContents(Marker marker) {
                    // Splits the snippet built below back into its four lines: latitude,
                    // longitude, altitude and accuracy.
                    String[] arrString = Objects.requireNonNull(marker.getSnippet()).split("\n");
                    // Getting view from the layout file infoview
                    View v = activity.getLayoutInflater().inflate(R.layout.infoview, null);
                    ((TextView) v.findViewById(R.id.latitude)).setText(arrString[0]);
                    ((TextView) v.findViewById(R.id.longitude)).setText(arrString[1]);
                    ((TextView) v.findViewById(R.id.altitude)).setText(arrString[2]);
                    ((TextView) v.findViewById(R.id.accuracy)).setText(arrString[3]);
                    return v;
                }
            };
            map.setInfoWindowAdapter(infoWindowAdapter);
            // For example, a point at 45.1, 7.2, altitude 230.0 and accuracy 5.0 gives
            // "45.1\n7.2\n230.0\n5.0".
            String snippet = data.getLatitude() + "\n" + data.getLongitude() + "\n" + data.getAltitude() + "\n"
                    + data.getAccuracy();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.draggable(true);
            markerOptions.title(data.getName());
            markerOptions.position(latLng);
            markerOptions.snippet(snippet);
            // An iconMap of 0 leaves the icon unset, so the map's default pin is used.
            if (iconMap > 0)
                markerOptions.icon(bitmapDescriptorFromVector(iconMap));
            if (iconMap > -1) {
                map.addMarker(markerOptions);
                // A second marker carries the name bitmap, anchored at its top centre, so the
                // label hangs just below the point and shows the same info window.
                map.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.0f).snippet(snippet).icon(BitmapDescriptorFactory.fromBitmap(b)));
            }
            builder.include(latLng);
            // On first show, each point moves the camera to zoom 20 on itself, so a single point
            // stays at that close view.
            if (firstShow) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
            }
            cont++;
            // From the second point onward, the camera fits all included points with 150 px of
            // padding. If that fails, the error is logged and the last zoom-20 view stays.
            if ((cont > 1) && firstShow) {
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                } catch (Exception e) {
                    log.error("showMarkers", e);
                }
            }
        }
    }

    /**
     * Returns false when there is no connectivity service or no active network, or when the active
     * network is not connected.
     */
    private boolean isInternetOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (conMgr != null) {
            netInfo = conMgr.getActiveNetworkInfo();
        }
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * The yes button opens the general system settings screen; nothing here retries the map, so
     * showMap has to be called again afterwards.
     */
    private void askForWifi() {
        Dialog msgDialog = new Dialog(activity);
        msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        msgDialog.setCanceledOnTouchOutside(false);
        msgDialog.setContentView(R.layout.dialog_yes_no);
        if (msgDialog.getWindow() != null) {
            msgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) msgDialog.findViewById(R.id.dlg_title)).setText(R.string.no_internet);
        ((ImageView) msgDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_wifi);
        ((TextView) msgDialog.findViewById(R.id.message)).setText(R.string.no_internet_message);
        Button btnYes = msgDialog.findViewById(R.id.btn_yes);
        btnYes.setText(R.string.open_settings);
        btnYes.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
            msgDialog.dismiss();
        });
        Button btnNo = msgDialog.findViewById(R.id.btn_no);
        btnNo.setText(R.string.close);
        btnNo.setOnClickListener(view -> msgDialog.dismiss());
        msgDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> msgDialog.dismiss());
        msgDialog.show();
    }

}
