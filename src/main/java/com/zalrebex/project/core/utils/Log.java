package com.zalrebex.project.core.utils;

import com.zalrebex.project.MainApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to android.util.Log and is appended to the day's log file, which
 * the More screen can send or remove.
 */
public final class Log {
    private static final String LOG_DIR = "logs";
    /** Debug builds show extra rows (message ids, host lists); this is a release build. */
    private static final boolean DEBUG_BUILD = false;

    private Log() {
    }

    public static boolean isDebugMode() {
        return DEBUG_BUILD;
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
        toFile("D", tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
        toFile("I", tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
        toFile("W", tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
        toFile("E", tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        android.util.Log.e(tag, String.valueOf(message), error);
        toFile("E", tag, message + "\n" + android.util.Log.getStackTraceString(error));
    }

    public static String getTodayLogName() {
        return getTodayLogName("");
    }

    /** The path of today's log file; a suffix names a copy of it (for example "tmp"). */
    public static String getTodayLogName(String suffix) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return new File(logDir(), "log_" + day + suffix + ".txt").getAbsolutePath();
    }

    public static void deleteAllLogsFile() {
        File[] files = logDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File logDir() {
        File dir = new File(MainApplication.Companion.getMainContext().getFilesDir(), LOG_DIR);
        dir.mkdirs();
        return dir;
    }

    private static synchronized void toFile(String level, String tag, String message) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(getTodayLogName(), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException ignored) {
            // A log line that can't be written is dropped.
        }
    }
}
