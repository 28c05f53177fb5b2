package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user of a failed check; posted to the main thread.
 */
public class ReportFailureRunnable implements Runnable {

    private final Context context;
    private final String subject;
    private final String message;

    public ReportFailureRunnable(Context context, String subject, String message) {
        this.context = context;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, subject + ": " + message, Toast.LENGTH_LONG).show();
    }
}
