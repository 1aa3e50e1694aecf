/*
 * Switches the app's logging on and off by setting the Logback root logger to DEBUG or OFF, and
 * saves the choice under one key in private SharedPreferences. The static isLogEnabled flag and
 * the cached preferences instance are shared by checkIsEnabled, setEnabled and the options
 * dialog's save button, and all three follow the same store-then-apply sequence. Turning logging
 * on also writes a header with the app, library, device and Play Services versions and the sizes
 * of the .txt files in the app's files directory. Other methods share the log file through a
 * FileProvider URI, truncate log files after a confirmation dialog, and shorten package names in
 * stack traces.
 */
package com.soldarix.bluelogg.logger;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.qos.logback.classic.Level;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.HostManager;
import com.soldarix.modbus.Version;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unused", "WeakerAccess", "RedundantSuppression"})
public class LogManager {

    private final static Logger log =
        LoggerFactory.getLogger(LogManager.class);
    public static final String LOG_FILE_NAME = "applog.txt";
    private static final String logFileNamePreffix = "applog";
    // Filled on the first call to getSharedPreferences and reused afterwards, even when a later
    // call passes a different Context.
    private static SharedPreferences sharedPreferences;
    private static final String PREFS_LOG_ENABLED = "PREFS_LOG_ENABLED";
    /**
     * Enable or disable the log
     */
    private static boolean isLogEnabled = false;

    // Restores the saved choice, which defaults to false, and applies it to the logger. A null
    // Context returns early, leaving both the flag and the logger level unchanged.
    public static void checkIsEnabled(Context ctx) {
        if (null == ctx) return;
        isLogEnabled = getSharedPreferences(ctx).getBoolean(PREFS_LOG_ENABLED, false);
        enable(ctx, isLogEnabled);
    }

    public static boolean isEnabled() {
        return isLogEnabled;
    }

    // Unlike checkIsEnabled, this has no null check, so a null Context fails when the preferences
    // are first loaded.
    public static void setEnabled(Context ctx, boolean enable) {
        isLogEnabled = enable;
        getSharedPreferences(ctx).edit().putBoolean(PREFS_LOG_ENABLED, isLogEnabled).apply();
        enable(ctx, isLogEnabled);
    }

    protected static void enable(Context context, boolean enable) {
        if (enable) {
            enableLog(context);
        } else {
            disableLog();
        }
    }

    // Uses the package name as the preferences file name, opened with MODE_PRIVATE.
    private static SharedPreferences getSharedPreferences(Context context) {
        if (null == sharedPreferences)
            sharedPreferences = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences;
    }


    // The cast requires Logback to be the SLF4J backend, because setLevel exists only on Logback's
    // Logger. "ROOT" is the root logger's name in Logback, so the level is inherited by every
    // logger that has no level of its own.
    public static void setLogLevel(Level level) {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory
                .getLogger("ROOT")).setLevel(level);
    }

    public static void disableLog() {
        // OFF is above every level, so each later log call, including errors, is dropped until
        // enableLog runs again.
        setLogLevel(Level.toLevel("OFF"));
    }

    public static void enableLog(Context ctx) {


        // The level is raised before the header lines are logged, because under OFF those info
        // calls would be discarded.
        setLogLevel(Level.toLevel("DEBUG"));

        log.info("START ###############################");

        try {
            // A failed package lookup is logged and does not stop the rest of the header.
            String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            log.info("App version: {}", versionName);
        } catch (Exception e) {
            log.error("enableLog", e);
        }

        HostManager hostManager = HostManager.getInstance();
        log.info("Modbus lib version: {}", Version.get());
        log.info("Host device: {} - {}", hostManager.getManufacturer(), hostManager.getModel());
        log.info("Android SDK: {}", hostManager.getSdkVersion());
        log.info("Google Play Services: available={} v={}",
                hostManager.isGooglePlayServicesAvailable(ctx),
                hostManager.getGooglePlayServicesVersion(ctx));
        FileFilter txtFileFilter = pathname -> pathname.getName().endsWith(".txt");
        // Returns before the file listing when the files directory or its listing is null. The
        // version lines above have already been written by then.
        if (ctx.getFilesDir() == null) return;
        if (ctx.getFilesDir().listFiles() == null) return;

        // Sizes are whole kilobytes rounded down by integer division, so a 2,560-byte file is
        // reported as 2 KB.
        for (File f : Objects.requireNonNull(ctx.getFilesDir().listFiles(txtFileFilter)))
            log.info("Log files: {} - {} KB", f.getName(), Integer.parseInt(String.valueOf(f.length() / 1024)));

    }

    public static Throwable maskThrowable(Throwable t) {
        if (null == t) return null;
        try {
            // Rewrites only the class names, so "com.soldarix.bluelogg.logger.LogManager" becomes
            // "c.m.b.logger.LogManager". The given throwable is changed in place and returned. If
            // anything fails, it comes back with its stack unchanged.
            StackTraceElement[] maskedStackTraceArray = new StackTraceElement[t.getStackTrace().length];
            for (int i = 0; i < maskedStackTraceArray.length; i++) {
                StackTraceElement original = t.getStackTrace()[i];
                maskedStackTraceArray[i] =
                        new StackTraceElement(
                                original.getClassName().replace("com.soldarix.bluelogg",
                                        "c.m.b"),
                                original.getMethodName(),
                                original.getFileName(),
                                original.getLineNumber());
            }
            t.setStackTrace(maskedStackTraceArray);
        } catch (Exception ignored) {
        }
        return t;
    }

    public static void shareLog(Context ctx) {
        // Always shares applog.txt in the files directory, whether or not that file exists.
        shareLogFile(ctx, new File(ctx.getFilesDir(), LOG_FILE_NAME));
    }

    public static void shareLogFile(Context ctx, File file) {
        if (null == ctx) return;
        if (null == file) return;
        // The provider authority is the application's package name. The file must lie under a path
        // that this provider is configured to serve.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName(), file);

        Intent emailIntent;
        emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/plain");
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.support_email_subject));
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        String emailSupport = ctx.getString(R.string.email_support);
        // A recipient is filled in only when the support string contains "@". Otherwise the user
        // chooses the address.
        if (null != emailSupport && emailSupport.contains("@"))
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailSupport}); // optional
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.setDataAndType(uri, "text/plain");
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is built on the send intent, and the view intent is added as an extra first
        // option through EXTRA_INITIAL_INTENTS.
        Intent openInChooser = Intent.createChooser(emailIntent, "Logger send...");
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{viewIntent});
        try {
            // Every app that resolves the send intent gets an explicit read/write grant on the URI,
            // since the intent flag alone may not reach the app finally picked.
            List<ResolveInfo> resInfoList =
                    ctx.getPackageManager().queryIntentActivities(emailIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                ctx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Only ActivityNotFoundException is caught and logged. Any other exception from the
            // grants or the launch reaches the caller.
            ctx.startActivity(openInChooser);
        } catch (ActivityNotFoundException e) {
            log.error("shareLogFile", e);
        }
    }

    public static void uiDlgOptions(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logger_options);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent background lets the custom layout's own shape show instead of the default
        // dialog frame.
        if (null != dialog.getWindow())
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.log_options);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_logger_settings);

        dialog.setOnCancelListener(dialog1 -> dialog.dismiss());

        Spinner logLevelSpinner = dialog.findViewById(R.id.spn_log_level);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.enable_disable, android.R.layout.simple_list_item_activated_1);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_hint);
        logLevelSpinner.setAdapter(adapter);

        // Spinner entry 0 means enabled and entry 1 means disabled. The save button reads the
        // selection with the same mapping.
        logLevelSpinner.setSelection(isLogEnabled ? 0: 1);

        File myLogFile = new File(activity.getFilesDir(), LOG_FILE_NAME);
        // The existence check runs once, when the dialog is built. The share and erase buttons do
        // not change state if the file appears or disappears while the dialog is open.
        dialog.findViewById(R.id.btn_share_log).setEnabled(myLogFile.exists());
        dialog.findViewById(R.id.btn_share_log).setOnClickListener(v -> shareLogFile(activity, myLogFile));

        dialog.findViewById(R.id.btn_erase_log).setEnabled(myLogFile.exists());
        // The erase dialog lists every file whose name starts with "applog", not only applog.txt,
        // even though this button's state depends on applog.txt alone.
        dialog.findViewById(R.id.btn_erase_log).setOnClickListener(v -> uiDlgEraseLogFiles(activity));

        dialog.findViewById(R.id.btn_save).setOnClickListener(v -> {
            // Does the same as setEnabled, but uses the selected spinner position.
            isLogEnabled = logLevelSpinner.getSelectedItemPosition() == 0;
            getSharedPreferences(activity).edit().putBoolean(PREFS_LOG_ENABLED, isLogEnabled).apply();
            enable(activity, isLogEnabled);
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    public static void uiDlgEraseLogFiles(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no_white);
        dialog.setCanceledOnTouchOutside(false);
        if (null != dialog.getWindow())
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.erase);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_trash_50);
        dialog.setOnCancelListener(dialog1 -> dialog.dismiss());

        // Collects the matching files, plus one line of text per file to show as the confirmation
        // message.
        StringBuilder fileList = new StringBuilder();
        List<File> files = new ArrayList<>();
        if (null != activity.getFilesDir()) {
            for (File file : Objects.requireNonNull(activity.getFilesDir().listFiles())) {
                if (file.getName().startsWith(logFileNamePreffix)) {
                    // Sizes are shown in kilobytes with two decimals, so a 1,536-byte file appears
                    // as "applog.txt (1.50 KB)".
                    float result = file.length() / (float) 1024;
                    DecimalFormat df = new DecimalFormat("0.00");
                    files.add(file);
                    fileList.append(file.getName()).append(" (").append(df.format(result)).append(" KB").append(")").append("\r\n");
                }

            }
        }

        ((TextView) dialog.findViewById(R.id.message)).setText(fileList.toString());


        // Opening a FileWriter without append mode cuts each file to zero length, so the files
        // stay in place but become empty. An error on one file is swallowed, and the loop moves on
        // to the next file.
        dialog.findViewById(R.id.btn_yes).setOnClickListener(v -> {
            for (File file : files)
                try {
                    FileWriter fw = new FileWriter(file);
                    fw.write("");
                    fw.flush();
                    fw.close();
                } catch (Exception ignored) {
                }
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btn_no).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

}
