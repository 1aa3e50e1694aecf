/*
 * Each test puts a Soldarix folder on external storage with one test file, a temp file and a
 * report, opens an MD10KVR screen and answers the migration question that open() finds. Answers
 * are checked by where files land under StorageManager's root: the instrument's folder is copied,
 * temp and reports are not, and dataMigrated.cfg records that the question was dealt with, so a
 * later open does not ask again. The last test covers missing read permission, where the copy
 * waits for the permission result.
 */
package com.soldarix.bluelogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;

import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Tests kept by an older version of the app in its own folder on the phone's storage, offered to
 * the app's folder when an instrument's screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest extends CoreTestBase {
    private File old;
    private Main main;

    @Before
    public void oldDataOnThePhone() throws IOException {
        Host.start();
        old = new File(Environment.getExternalStorageDirectory(), "Soldarix");
        write(new File(old, "MD10KVR/test1.xml"), "<test/>");
        write(new File(old, "temp/part.xml"), "<part/>");
        write(new File(old, "reports/report.pdf"), "%PDF");
    }

    /**
     * Parent folders are created first, since Files.writeString fails when the folder does not
     * exist.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** The instrument's screen opens; returns the migration question, or null if not asked. */
    private Dialog open() {
        main = Host.open(new Instrument("MD10KVR", "123456"), "MD10KVR", "123456").get();
        // The migration question is told apart from other dialogs by its remember checkbox, and
        // only one still showing counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.cb_remember) != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private File root(String name) {
        return new File(StorageManager.getRootDir(main), name);
    }

    @Test
    public void yesCopiesTheOldTestsOnce() throws IOException {
        // Yes also writes dataMigrated.cfg, which is why the second open() below finds no
        // question.
        open().findViewById(R.id.btn_yes).performClick();
        assertEquals("<test/>", Files.readString(root("MD10KVR/test1.xml").toPath()));
        assertFalse(root("temp").exists());
        assertFalse(root("reports/report.pdf").exists());
        assertTrue(root("dataMigrated.cfg").exists());
        assertNull(open());
    }

    @Test
    public void noWithRememberWritesTheFlagOnly() {
        Dialog ask = open();
        ((CheckBox) ask.findViewById(R.id.cb_remember)).setChecked(true);
        ask.findViewById(R.id.btn_no).performClick();
        assertTrue(root("dataMigrated.cfg").exists());
        assertFalse(root("MD10KVR/test1.xml").exists());
    }

    @Test
    public void yesWithoutReadAccessAsksForItFirst() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The field is static and lives as long as the process, so it is set here rather than left
        // as an earlier test left it.
        Main.permissionToMemoryReadAccepted = false;
        open().findViewById(R.id.btn_yes).performClick();
        assertEquals(Main.REQUEST_MEMORY_READ, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(root("MD10KVR/test1.xml").exists());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test calls onRequestPermissionsResult itself, with the request code and permission
        // list Main asked with; only then does the copy run.
        main.onRequestPermissionsResult(Main.REQUEST_MEMORY_READ, Main.permissionsMemoryRead,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("<test/>", Files.readString(root("MD10KVR/test1.xml").toPath()));
    }
}
