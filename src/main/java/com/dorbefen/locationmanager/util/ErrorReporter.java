/*
 * A Runnable that shows one long toast with the title and the error on separate lines. It must run
 * on the main thread because a Toast needs a thread with a Looper.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's title and text to the user. Post it to the main thread.
 */
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String title;
    private final String error;

    public ErrorReporter(Context context, String title, String error) {
        this.context = context;
        this.title = title;
        this.error = error;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + error, Toast.LENGTH_LONG).show();
    }
}
