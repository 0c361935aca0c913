/*
 * Uncaught-exception handler that builds a text report of the throwable and its direct cause, logs
 * it, sends it with user and device details as a "CRASH" Firebase Analytics event, and then passes
 * the crash on to the previously installed handler.
 */
package com.jalratix.shopnow.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.core.Manager;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private Context context = null;

    public CrashReporter(Context context) {
        // Captures whichever handler is the default at construction time. That is the handler the
        // crash is forwarded to at the end.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] arr = e.getStackTrace();
        String report = e.toString() + "\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i = 0; i < arr.length; i++) {
            report += "    " + arr[i].toString() + "\n";
        }
        report += "-------------------------------\n\n";

        // Append the cause and its stack trace, if any
        report += "--------- Cause ---------\n\n";
        Throwable cause = e.getCause();
        if (cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                report += "    " + arr[i].toString() + "\n";
            }
        }

        report += "-------------------------------\n\n";

        String errorText = "com.jalratix.shopnow.utils.TopExceptionHandler Crash : " +
                Manager.getInstance().getDeviceBrand() + " : " +
                Manager.getInstance().getDeviceModel() + " : " +
                Manager.getInstance().getOsVersion() + ": " + report;
        DebugLogger.log("TopExceptionHandler", errorText);

        Bundle bundle = new Bundle();
        bundle.putString("INFO", errorText);
        // These values come from the preference store through Manager at crash time, so they
        // reflect whatever user and kitchen were stored last.
        bundle.putInt("KITCHEN", Manager.getInstance().getPrefsStore().getKitchenId());
        bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " +
                Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
        bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
        FirebaseAnalytics.getInstance(context).logEvent("CRASH", bundle);

        // Forwarding last lets the earlier handler's normal crash handling run after the event has
        // been queued.
        defaultHandler.uncaughtException(t, e);
    }
}
