/*
 * Exercises the helpers an instrument screen reaches from its toolbar (GPS fix, camera and picture
 * preview, voice note and map) on one HP60KV test that the setup runs and saves. Each test clicks
 * toolbar buttons or dialog views, lets posted work run through Host or the main looper, and
 * checks dialogs, button drawables, location listeners, files and started activities. Files kept
 * beside the saved test are found by reading the test's time out of the register database. The map
 * is checked through the markers and camera moves that MapHost records.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.bluelogg.stub.MapHost;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The helpers an instrument screen's toolbar reaches (GPS, picture, voice note, map), on a test
 * that the HP60KV screen ran against the stand-in and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends CoreTestBase {
    private Main main;
    private LocationManager location;

    @Before
    public void aSavedTest() {
        Host.start();
        Instrument instrument = new Instrument("HP60KV", "123456");
        instrument.set(0x0016, 5);
        instrument.set(0x0352, 100);
        instrument.set(0x2010, 300);
        instrument.set(0x2011, 5000);
        main = Host.open(instrument, "HP60KV", "123456").get();
        // 4000 ms lets the screen connect before the result registers are filled.
        Host.run(4000);
        // 0x035C carries the test number that the voice dialog later shows as "42".
        instrument.set(0x035C, 42);
        instrument.set(0x0353, 20);
        instrument.set(0x035D, 50);
        instrument.setFloat(0x0354, 12000f);
        instrument.setFloat(0x0356, 0.0012f);
        instrument.setFloat(0x0358, 5e9f);
        // The status register moves to 0x0002 and then to 0x00C0, each value held across a run, so
        // the screen runs the test and then ends it; the latest dialog is answered yes before the
        // test is saved.
        instrument.set(0x0350, 0x0002);
        Host.run(6000);
        instrument.set(0x0350, 0x00C0);
        Host.run(3000);
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        click(R.id.bt_save);
        location = main.getSystemService(LocationManager.class);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Each click is followed by 100 ms of host time so work the click posted has run before
        // the next check.
        Host.run(100);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Host.run(100);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // The resource id the button's drawable was created from, so icons compare as R.drawable
        // ids.
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void fix(float accuracy, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Altitude is always 100.7, which the result dialog shows as "100 m", with the fraction
        // dropped.
        fix.setAltitude(100.7);
        fix.setAccuracy(accuracy);
        shadowOf(location).simulateLocation(fix);
        Host.run(100);
    }

    private boolean listening() {
        return !shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    /** A file the screen keeps beside the saved test (named by serial, test time and kind). */
    private File file(String kind) {
        // The register database has a table per saved test whose name starts with mHP60KV; the
        // fourth underscore-separated part of the first match is the time. For example,
        // mHP60KV_x_y_T with kind ".jpg" gives 123456_T.jpg, and a name with fewer than four parts
        // throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("HP60KV_123456_REGISTERS.db").getPath(), null, 0);
        try (Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE ?", new String[]{"mHP60KV%"})) {
            table.moveToFirst();
            String time = table.getString(0).split("_")[3];
            return new File(new File(StorageManager.getRootDir(main), "HP60KV"), "123456_" + time + kind);
        } finally {
            db.close();
        }
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock, firing delayed work such as the GPS timeout, which
        // each test reaches within 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void gpsKeepsTheBestFixAndHandsItToTheTest() {
        click(R.id.bt_gps);
        assertEquals(R.drawable.ic_wait, image(R.id.bt_gps));
        // Of fixes at 50, 80 and 60 m the one with the smallest accuracy value is kept, so the
        // result shows 41.15, -8.61 and ±50.0 m; none is under 20 m, so the result waits for the
        // timeout.
        fix(50f, 41.15, -8.61);
        fix(80f, 41.25, -8.71);
        fix(60f, 41.35, -8.81);
        idle(30);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("-8.61", text(result, R.id.longitude));
        assertEquals("41.15", text(result, R.id.latitude));
        assertEquals("100 m", text(result, R.id.altitude));
        assertEquals("±50.0 m", text(result, R.id.accuracy));
        // When the result appears, GPS listening has stopped and the button shows its normal icon
        // again.
        assertFalse(listening());
        assertEquals(R.drawable.ic_gps_states, image(R.id.bt_gps));
        click(result, R.id.btn_yes);

        // With a fix stored, a new request first shows that fix, with the yes button labelled
        // replace.
        click(R.id.bt_gps);
        Dialog stored = ShadowDialog.getLatestDialog();
        assertEquals("41.15", text(stored, R.id.latitude));
        assertEquals("±50.0 m", text(stored, R.id.accuracy));
        assertEquals(main.getString(R.string.replace), text(stored, R.id.btn_yes));
    }

    @Test
    public void gpsTimeoutWithoutAFixAsksToWaitOrCancel() {
        click(R.id.bt_gps);
        idle(30);
        Dialog timeout = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.gps_timeout), text(timeout, R.id.dlg_title));
        // Yes on the timeout keeps listening.
        click(timeout, R.id.btn_yes);
        // a fix within 20 m ends the wait at once
        fix(15f, 41.15, -8.61);
        assertEquals("±15.0 m", text(ShadowDialog.getLatestDialog(), R.id.accuracy));

        // The stored 15 m fix is shown first and yes starts a new request; No on the next timeout
        // stops listening.
        click(R.id.bt_gps);
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        assertTrue(listening());
        idle(30);
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        assertFalse(listening());
        assertEquals(R.drawable.ic_gps_states, image(R.id.bt_gps));
    }

    @Test
    public void gpsCancelledAfterAPoorFixStartsTheNextRequestWithNoFix() {
        click(R.id.bt_gps);
        idle(30);
        // a fix worse than 20 m comes in while the timeout dialog is open, then the user cancels
        fix(50f, 41.15, -8.61);
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);

        // The poor fix is not carried into the next request: that wait ends with a timeout again
        // rather than with a result.
        click(R.id.bt_gps);
        idle(30);
        assertEquals(main.getString(R.string.gps_timeout), text(ShadowDialog.getLatestDialog(), R.id.dlg_title));
    }

    @Test
    public void gpsAsksForLocationFirst() {
        String[] gps = Main.permissionsGPS;
        shadowOf(main.getApplication()).denyPermissions(gps);
        // The accepted flag lives in a static field on Main, so it is cleared here along with the
        // denied permissions.
        Main.permissionToGPSAccepted = false;
        // both declined before: the screen leads to the app's settings
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(gps[0], true);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(gps[1], true);
        click(R.id.bt_gps);
        click(ShadowDialog.getLatestDialog(), R.id.btn_open);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // With no rationale for the first permission, the screen requests both under
        // REQUEST_GPS_PERMISSION.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(gps[0], false);
        click(R.id.bt_gps);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Main.REQUEST_GPS_PERMISSION, request.requestCode);
        assertArrayEquals(gps, request.requestedPermissions);
        // refused, then a request the user left: nothing starts
        main.onRequestPermissionsResult(202, gps, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(202, new String[0], new int[0]);
        assertFalse(listening());

        // All-denied and empty results start nothing, while a result with only the second
        // permission granted is enough to set the flag and start listening.
        shadowOf(main.getApplication()).grantPermissions(gps[1]);
        main.onRequestPermissionsResult(202, gps, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Main.permissionToGPSAccepted);
        assertTrue(listening());
        assertEquals(R.drawable.ic_wait, image(R.id.bt_gps));
    }

    @Test
    public void pictureOpensTheCameraOrPreviewsTheOneTaken() throws Exception {
        click(R.id.bt_picture);
        Dialog camera = ShadowDialog.getLatestDialog();
        assertTrue(camera.isShowing());
        assertEquals(R.drawable.ic_picture_states, image(R.id.bt_picture));
        assertTrue(main.findViewById(R.id.bt_picture).isEnabled());
        // the host's TextureView gives no surface, so the camera stays closed: the shutter sounds
        // and the buttons swap
        click(camera, R.id.button_capture);
        assertEquals(View.GONE, camera.findViewById(R.id.button_capture).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_preview).getVisibility());
        // a phone without a camera: the surface offered, the app says so
        ((TextureView) camera.findViewById(R.id.texture)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Host.run(100);
        assertEquals(main.getString(R.string.internal_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        click(camera, R.id.btn_close);
        assertFalse(camera.isShowing());

        File picture = file(".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 48x64 JPEG written at the screen's picture path for this test is what Picture then
            // previews; the unequal sides let the height check tell width from height.
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(R.id.bt_picture);
        Dialog preview = ShadowDialog.getLatestDialog();
        ImageView shown = preview.findViewById(R.id.img_preview);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
        // a new picture replaces it: the old one goes, the camera opens
        click(preview, R.id.btn_new_picture);
        // The new picture deletes the old file and opens the camera dialog with its texture view.
        assertFalse(picture.exists());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.texture));
    }

    @Test
    public void voiceNoteRecordsPlaysAndShowsItsLength() {
        // The player reports 4700 ms for any source, shown as "4 s"; the later Host.run(5000)
        // outlasts it, so playback has ended and Play is enabled again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4700, 0));
        click(R.id.bt_record);
        Dialog voice = ShadowDialog.getLatestDialog();
        assertEquals("42", text(voice, R.id.txt_object_name));
        assertFalse(voice.findViewById(R.id.btn_play).isEnabled());
        click(voice, R.id.btn_record);
        // While recording, Stop is the way out and closing the dialog is disabled.
        assertTrue(voice.findViewById(R.id.btn_stop_recording).isEnabled());
        assertFalse(voice.findViewById(R.id.btn_close_dlg).isEnabled());
        click(voice, R.id.btn_stop_recording);
        assertEquals("4 s", text(voice, R.id.txt_duration));

        click(voice, R.id.btn_play);
        assertTrue(voice.findViewById(R.id.btn_stop).isEnabled());
        assertFalse(voice.findViewById(R.id.btn_play).isEnabled());
        Host.run(5000);
        assertTrue(voice.findViewById(R.id.btn_play).isEnabled());
        assertFalse(voice.findViewById(R.id.btn_stop).isEnabled());
        click(voice, R.id.btn_close_dlg);
        assertFalse(voice.isShowing());
    }

    @Test
    public void mapWithoutPlayServicesGivesTheirMessageOrAsksForTheNetwork() {
        click(R.id.bt_gps);
        // A fix within 20 m gives the result at once and yes stores it.
        fix(10f, 41.15, -8.61);
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        click(R.id.btn_map);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        AlertDialog expected = (AlertDialog) api.getErrorDialog(main, api.isGooglePlayServicesAvailable(main), 0);
        // Map shows the Play Services error dialog that GoogleApiAvailability builds for the
        // current status, compared by message.
        assertEquals(shadowOf(expected).getMessage(), shadowOf(shown).getMessage());

        // With no active network, Map asks for the network instead, and yes opens the system
        // settings.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.btn_map);
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_internet), text(offline, R.id.dlg_title));
        click(offline, R.id.btn_yes);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void mapMarksEachTestWithAPosition() {
        ArrayList<MapData> tests = new ArrayList<>();
        // MapData takes name, longitude, latitude, altitude and accuracy in that order, as the pin
        // position and snippet below show.
        tests.add(new MapData("41", -8.61, 41.15, "100", "5.0"));
        tests.add(new MapData("42", 200, 0, "0", "0"));
        tests.add(new MapData("43", -8.62, 41.16, "90", "8.0"));
        GoogleMaps maps = new GoogleMaps(main);
        maps.showMap(new File(main.getCacheDir(), "snapshot.jpg"), tests);
        // the map the SDK hands over once it is ready
        MapHost host = new MapHost();
        // The markers and camera moves are checked on the map handed to onMapReady.
        maps.onMapReady(host.map);

        // Each placed test gets two markers, a pin and a label anchored by its top at the same
        // position; test 42, with longitude 200 and latitude 0, gets none, so three tests give
        // four markers and the third marker is 43's pin.
        assertEquals(4, host.markers.size());
        MarkerOptions pin = host.markers.get(0);
        assertEquals("41", pin.getTitle());
        assertEquals(new LatLng(41.15, -8.61), pin.getPosition());
        // The snippet lists latitude, longitude, altitude and accuracy, one per line.
        assertEquals("41.15\n-8.61\n100\n5.0", pin.getSnippet());
        MarkerOptions label = host.markers.get(1);
        assertEquals(pin.getPosition(), label.getPosition());
        assertEquals(0f, label.getAnchorV(), 0f);
        assertEquals("43", host.markers.get(2).getTitle());
        // The camera makes two zoom moves and then one bounds move.
        assertEquals(List.of("newLatLngZoom", "newLatLngZoom", "newLatLngBounds"), host.camera);
    }
}
