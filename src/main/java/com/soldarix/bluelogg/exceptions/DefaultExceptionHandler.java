/*
 * Builds a plain-text crash report for an uncaught exception, logs it, opens
 * DisplayExceptionDataActivity with it, then passes the exception on. build reads the current
 * default handler so the report can be chained to it, unwrapping one of this class so a crash is
 * reported once rather than once per screen. uncaughtException joins the simple class name of the
 * activity the handler was built for, the stack trace, and device and firmware fields from Build
 * into one string, which goes both to the log and to the "error" extra. Installing the returned
 * handler is up to the caller of build.
 */
package com.soldarix.bluelogg.exceptions;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity activity;
	/**
	 * Default handler at the time build ran, with any handler of this class unwrapped; null when
	 * none was set, and then nothing is chained.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Captures the current default handler before this one is installed, so the crash can still be
	 * chained to it. An earlier screen's handler is replaced, not chained: one error, one report.
	 */
	public static DefaultExceptionHandler build(Activity activity) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Example: if one screen's handler wraps the platform handler P and a second screen calls
		// build, previous becomes P rather than the first handler, so P still runs exactly once.
		if (previous instanceof DefaultExceptionHandler)
			previous = ((DefaultExceptionHandler) previous).defaultHandler;
		return new DefaultExceptionHandler(activity, previous);
	}

	protected DefaultExceptionHandler(Activity activity,
			Thread.UncaughtExceptionHandler defaultHandler) {
		this.activity = activity;
		this.defaultHandler = defaultHandler;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		exception.printStackTrace(printWriter);
		String livePoint = activity.getClass().getSimpleName();
		final StringBuilder errReport = new StringBuilder();
		errReport.append("************ LOCATION OF ERROR ************\n\n");
		errReport.append(livePoint);
		errReport.append("\n");
		errReport.append("\n************ CAUSE OF ERROR ************\n\n");
		errReport.append(writer.toString());
		errReport.append("\n");
		errReport.append("\n************ DEVICE INFORMATION ***********\n");
		errReport.append("Brand: ");
		errReport.append(Build.BRAND);
		errReport.append("\n");
		errReport.append("Device: ");
		errReport.append(Build.DEVICE);
		errReport.append("\n");
		errReport.append("Model: ");
		errReport.append(Build.MODEL);
		errReport.append("\n");
		errReport.append("Id: ");
		errReport.append(Build.ID);
		errReport.append("\n");
		errReport.append("Product: ");
		errReport.append(Build.PRODUCT);
		errReport.append("\n");
		errReport.append("\n************ FIRMWARE ************\n");
		errReport.append("SDK: ");
		errReport.append(Build.VERSION.SDK_INT);
		errReport.append("\n");
		errReport.append("Release: ");
		errReport.append(Build.VERSION.RELEASE);
		errReport.append("\n");
		errReport.append("Incremental: ");
		errReport.append(Build.VERSION.INCREMENTAL);
		errReport.append("\n");
		Log.e("Exception Captured", errReport.toString());

		// The report travels as the "error" string extra, the key DisplayExceptionDataActivity
		// reads back.
		Intent intent = new Intent(activity, DisplayExceptionDataActivity.class);
		intent.putExtra("error", errReport.toString());
		activity.startActivity(intent);

		// Comparing against this stops the handler from calling itself again if it were ever its
		// own predecessor.
		if (defaultHandler != null && defaultHandler != this) {
			defaultHandler.uncaughtException(thread, exception);
		}
	}
}
