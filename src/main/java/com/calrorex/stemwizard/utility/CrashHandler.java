package com.calrorex.stemwizard.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Debug-mode handler for uncaught exceptions: appends the stack trace to crash_report.txt in the
 * app's files folder and logs it, then hands the exception on to the handler that was in place
 * before, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String REPORT_FILE = "crash_report.txt";
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public CrashHandler(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Every screen installs a new handler; chaining them would write one report per screen.
        mPreviousHandler = previous instanceof CrashHandler ? ((CrashHandler) previous).mPreviousHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        Log.e("CrashHandler", trace.toString());
        try (FileWriter writer = new FileWriter(new File(mContext.getFilesDir(), REPORT_FILE), true)) {
            writer.write(new Date() + " " + thread.getName() + "\n" + trace + "\n");
        } catch (IOException e) {
            Log.e("CrashHandler", "Could not write the crash report", e);
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }
}
