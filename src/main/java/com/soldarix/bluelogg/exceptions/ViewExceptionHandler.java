/*
 * Handles an exception raised while an activity sets up its view: it enables app logging, logs a
 * masked form of the exception through SLF4J, and opens DisplayExceptionDataActivity showing that
 * same throwable's stack trace.
 */
package com.soldarix.bluelogg.exceptions;

import android.app.Activity;
import android.content.Intent;

import com.soldarix.bluelogg.logger.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(ViewExceptionHandler.class);

    public static void handle(Activity activity, Exception ex) {
        // Enable the log
        LogManager.enableLog(activity);

        // Mask the exception, falling back to the original one
        Throwable throwable = LogManager.maskThrowable(ex);
        if (throwable == null) {
            throwable = ex;
        }

        // Log the stacktrace
        log.error("setContentView ", throwable);

        // Write it on DisplayExceptionDataActivity
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);

        Intent intent = new Intent(activity, DisplayExceptionDataActivity.class);
        intent.putExtra("error", writer.toString());
        activity.startActivity(intent);
        // Finishing after starting the error screen closes the failing activity, so Back does not
        // return to a half-built screen.
        activity.finish();
    }
}
