/*
 * Robolectric tests drive the start screen's About tab, the About and exit dialogs of an
 * instrument screen, and the error screen through their views. They check the started Intents, the
 * shown dialogs and the files in the app's files dir. Each test first resets logback and clears
 * the default uncaught handler, then starts the Host stub and builds a Launcher. Teardown switches
 * file logging off and clears the handler again, so that no test inherits the previous test's log
 * state or the handler the app installed.
 */
package com.soldarix.bluelogg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.exceptions.DisplayExceptionDataActivity;
import com.soldarix.bluelogg.logger.LogManager;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;

/**
 * The About tab of the start screen (version, log, licences), the About dialog and exit of an
 * instrument's screen, and the error screen that an uncaught error leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends CoreTestBase {
    /**
     * Built anew in start for each test; the text and log helpers and the Intent checks all read
     * from it.
     */
    private Launcher launcher;

    /**
     * The app's process starts: logback reads assets/logback.xml with this app's data dir, no
     * handler is set yet.
     */
    @Before
    public void start() throws Exception {
        // The cast holds only while slf4j is bound to logback classic; reset drops the appenders
        // that an earlier test's configuration attached, before setupProperties and autoConfig
        // load the configuration again.
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        logback.reset();
        new AndroidContextUtil().setupProperties(logback);
        new ContextInitializer(logback).autoConfig();
        // Cleared before the Launcher is built, so the uncaught-error tests only pass if the app
        // installs its own handler; they call getDefaultUncaughtExceptionHandler directly and
        // would fail with a NullPointerException if none were set.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Host.start();
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    @After
    public void logOff() {
        // Switching file logging off keeps a test that enabled it from leaving it on for the next
        // test.
        LogManager.setEnabled(launcher, false);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    /**
     * Log files sit directly in the files dir; the erase test shows that applog.1.txt counts as
     * one of them and notes.txt does not.
     */
    private File log(String name) {
        return new File(launcher.getFilesDir(), name);
    }

    private static void write(File file, String text) throws IOException {
        // FileWriter truncates an existing file, and try-with-resources closes it so that its
        // length is final before the click that follows.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void showsTheVersionThirdPartyTextAndLicences() {
        assertEquals("1.29.3", text(R.id.ui_txv_version));
        assertEquals("Copyright © Soldarix. All rights reserved.", text(R.id.ui_txv_copyright));
        // The third-party button opens a dialog holding the licence text, while the native-libs
        // button starts the OSS licences activity instead.
        launcher.findViewById(R.id.ui_btn_third_part).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) licences.findViewById(R.id.lbl_content)).getText().toString().startsWith("## achartengine-1.2.0 ##"));
        launcher.findViewById(R.id.ui_btn_native_libs).performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logSwitchWritesTheLogFileOrNot() {
        // This is logged while the switch is still off, so no applog.txt may exist yet; the file
        // appears only once the switch is turned on.
        LoggerFactory.getLogger(AboutTest.class).info("before");
        assertFalse(log("applog.txt").exists());
        launcher.findViewById(R.id.ui_swt_enable_log).performClick();
        assertTrue(log("applog.txt").length() > 0);

        // A second click turns logging off: a message logged afterwards must leave the file's
        // length unchanged.
        launcher.findViewById(R.id.ui_swt_enable_log).performClick();
        long length = log("applog.txt").length();
        LoggerFactory.getLogger(AboutTest.class).info("after");
        assertEquals(length, log("applog.txt").length());
        assertFalse(LogManager.isEnabled());
    }

    @Test
    public void shareLogSendsTheFileThroughTheProvider() {
        // The log is shared as an ACTION_SEND wrapped in a chooser, and its stream is a content
        // Uri served by the app's provider under its files path.
        launcher.findViewById(R.id.ui_btn_share_log).performClick();
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.soldarix.bluelogg/files/applog.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("App log", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eraseLogEmptiesEveryLogFile() throws Exception {
        write(log("applog.txt"), "line");
        // 1536 bytes are listed as 1536 / 1024 = 1.50 KB, with two decimals.
        write(log("applog.1.txt"), "x".repeat(1536));
        write(log("notes.txt"), "kept");
        launcher.findViewById(R.id.ui_btn_erase_log).performClick();
        Dialog erase = ShadowDialog.getLatestDialog();
        String listed = ((TextView) erase.findViewById(R.id.message)).getText().toString();
        assertTrue(listed, listed.contains("applog.1.txt (1.50 KB)"));
        assertFalse(listed.contains("notes.txt"));
        // After confirming, each listed file has length 0, while notes.txt, which was never
        // listed, keeps its text.
        erase.findViewById(R.id.btn_yes).performClick();
        assertEquals(0, log("applog.txt").length());
        assertEquals(0, log("applog.1.txt").length());
        assertEquals("kept", Files.readString(log("notes.txt").toPath()));
    }

    @Test
    public void uncaughtErrorShowsTheErrorScreenWithItsReport() throws Exception {
        // This calls the handler the app installed, as the runtime would for an uncaught error on
        // this thread; the Launcher answers by starting the error screen.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent shown = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DisplayExceptionDataActivity.class.getName(), shown.getComponent().getClassName());

        // no log file yet: nothing to share
        DisplayExceptionDataActivity screen = Robolectric.buildActivity(DisplayExceptionDataActivity.class, shown).setup().get();
        String report = ((TextView) screen.findViewById(R.id.error)).getText().toString();
        assertTrue(report, report.contains("Launcher") && report.contains("IllegalStateException: boom"));
        assertFalse(screen.findViewById(R.id.btn_share_log).isEnabled());

        write(log("applog.txt"), "line");
        // A fresh screen is built after the log file exists, so that its share button is enabled
        // and opens a chooser.
        screen = Robolectric.buildActivity(DisplayExceptionDataActivity.class, shown).setup().get();
        screen.findViewById(R.id.btn_share_log).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorOnAnInstrumentScreenIsReportedFromThatScreenOnce() {
        // While an instrument screen is open, that screen starts the error activity with an
        // "error" extra naming Main as the location, and the Launcher starts nothing, so the error
        // is reported once.
        Main main = open(new Instrument("MD10KVR", "123456"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String report = shadowOf(main).getNextStartedActivity().getStringExtra("error");
        assertTrue(report, report.contains("LOCATION OF ERROR ************\n\nMain\n"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    private Main open(Instrument instrument) {
        // Host.open with the same model and serial yields a controller whose get returns the Main
        // activity.
        return Host.open(instrument, "MD10KVR", "123456").get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void instrumentScreenMenuAboutLeadsToTheLogOptions() {
        Main main = open(new Instrument("MD10KVR", "123456"));
        ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.29.3", text(about, R.id.lbl_version));
        assertEquals("Copyright © Soldarix. \r\nAll rights reserved.", text(about, R.id.lbl_copyright));
        about.findViewById(R.id.btn_log_dlg).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        Spinner level = options.findViewById(R.id.spn_log_level);
        // The level spinner starts at position 1; choosing position 0 and saving closes the dialog
        // and leaves a non-empty applog.txt behind.
        assertEquals(1, level.getSelectedItemPosition());
        // no log file yet: nothing to share or erase
        assertFalse(options.findViewById(R.id.btn_share_log).isEnabled());
        assertFalse(options.findViewById(R.id.btn_erase_log).isEnabled());
        level.setSelection(0);
        options.findViewById(R.id.btn_save).performClick();
        assertFalse(options.isShowing());
        assertTrue(log("applog.txt").length() > 0);
    }

    @Test
    public void instrumentScreenAsksBeforeClosingOnBack() {
        Instrument instrument = new Instrument("MD10KVR", "123456");
        Main main = open(instrument);
        // Back does not close the screen at once: it shows a confirmation dialog, and No keeps the
        // activity running.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.closing_app), text(exit, R.id.dlg_title));
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(main.isFinishing());
        // The frame count is taken after the screen has finished, and Host.run(1000) then lets
        // time pass; an unchanged count shows that no frames reach the instrument after closing.
        int sent = instrument.frames().size();
        Host.run(1000);
        assertEquals(sent, instrument.frames().size());
    }
}
