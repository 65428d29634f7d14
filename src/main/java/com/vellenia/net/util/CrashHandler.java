/*
 * Records uncaught exceptions. init makes the single instance the default handler and remembers
 * the one it replaces. Each crash is then written to logcat, appended with a timestamp and thread
 * name to crash.log in the app's files directory, and finally passed to that earlier handler.
 */
package com.vellenia.net.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler: logs the crash, appends it to files/crash.log, then hands it on
 * to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would store this handler as its own predecessor, and
        // each crash would be passed back to itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " thread " + thread.getName() + "\n" + trace + "\n";
        Log.e(TAG, text);
        // The file is opened in append mode, so each crash adds to the earlier ones. A write
        // failure is only logged, so the crash still reaches the earlier handler.
        try (FileWriter writer = new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e(TAG, "crash.log not written", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
